// Stands in for the share/sign-in SDK's share listener: a() when the post starts, a(code, entity) with its outcome (200 = ok).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.f;

public interface SocialSnsPostListener {
	void a();

	void a(int code, f entity);
}
