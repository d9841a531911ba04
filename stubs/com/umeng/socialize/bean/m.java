// Stands in for the share/sign-in SDK's authorization result (obfuscated name com.umeng.socialize.bean.m): b_3 = the token.
package com.umeng.socialize.bean;

public class m {
	public final g a;
	public final String b_3;

	public m(g platform) {
		a = platform;
		b_3 = "token-" + platform.name().toLowerCase() + "-" + Long.toHexString(System.nanoTime());
	}
}
