// Stands in for the share/sign-in SDK's platform profile (obfuscated): c() name, d() gender, e() picture url, f() platform uid.
// The stand-in platform has one user per platform, whose picture the file server stand-in serves.
package com.umeng.socialize.bean;

import twitter4j.LeadServer;

public class p {
	private final g platform;

	p(g platform) {
		this.platform = platform;
	}

	public String c() {
		return platform.name().charAt(0) + platform.name().substring(1).toLowerCase() + " reader";
	}

	public c d() {
		return platform == g.QZONE ? c.FEMALE : c.MALE;
	}

	public String e() {
		return LeadServer.getInstance().getBaseUrl() + "/avatars/" + f() + ".png";
	}

	public String f() {
		return platform.name().toLowerCase() + "-1001";
	}
}
