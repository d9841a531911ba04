// Stands in for the share/sign-in SDK's service (com.umeng.socialize.controller.UMSocialService). Nothing leaves the
// device: sign-in authorizes at once and answers the platform's user (one per platform); a share reports 200 when it has
// text or an image to post, else 40000.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.f;
import com.umeng.socialize.bean.g;
import com.umeng.socialize.bean.m;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.controller.listener.SocialSnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {
	private final String descriptor;
	private String text;
	private UMediaObject media;
	private g authorized;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	/** The text to share. */
	public void a(String text) {
		this.text = text;
	}

	/** The image to share. */
	public void a(UMediaObject media) {
		this.media = media;
	}

	/** Posts the text and image to the platform. */
	public void b(Context context, g platform, SocialSnsPostListener listener) {
		listener.a();
		listener.a(text != null || media != null ? 200 : 40000, new f(descriptor, platform, text, media));
	}

	/** Signs in to the platform. */
	public void a(Context context, g platform, SocializeListeners.SocializeClientListener listener) {
		authorized = platform;
		listener.a();
		listener.a(200, new m(platform));
	}

	/** The user of the platform signed in last. */
	public void a(Context context, SocializeListeners.FetchUserListener listener) {
		listener.a();
		listener.a(authorized == null ? 40000 : 200, authorized == null ? null : new n(authorized));
	}

	/** Binds the signed-in platform account to this app. */
	public void b(Context context, g platform, SocializeListeners.SocializeClientListener listener) {
		listener.a();
		listener.a(platform == authorized ? 200 : 40000, new m(platform));
	}
}
