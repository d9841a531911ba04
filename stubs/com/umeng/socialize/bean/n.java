// Stands in for the share/sign-in SDK's fetched user (obfuscated name com.umeng.socialize.bean.n); c holds the profile.
package com.umeng.socialize.bean;

public class n {
	public final p c;

	public n(g platform) {
		c = new p(platform);
	}
}
