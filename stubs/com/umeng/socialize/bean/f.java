// Stands in for the share/sign-in SDK's posted entity (obfuscated name com.umeng.socialize.bean.f): what was shared, and where.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMediaObject;

public class f {
	public final String a;
	public final g b;
	public final String c;
	public final UMediaObject d;

	public f(String descriptor, g platform, String text, UMediaObject media) {
		a = descriptor;
		b = platform;
		c = text;
		d = media;
	}
}
