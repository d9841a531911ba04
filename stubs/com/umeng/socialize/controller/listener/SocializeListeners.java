// Stands in for the share/sign-in SDK's listener types (com.umeng.socialize.controller.listener.SocializeListeners).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.m;
import com.umeng.socialize.bean.n;

public class SocializeListeners {
	/** Sign-in or bind: a() when it starts, a(status, result) when done (200 = ok). */
	public interface SocializeClientListener {
		void a();

		void a(int status, m result);
	}

	/** Fetching the platform user: a() when it starts, a(status, user) when done. */
	public interface FetchUserListener {
		void a();

		void a(int status, n user);
	}
}
