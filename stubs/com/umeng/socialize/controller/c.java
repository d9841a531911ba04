// Stands in for the share/sign-in SDK's service factory (obfuscated name com.umeng.socialize.controller.c).
package com.umeng.socialize.controller;

public class c {
	public static UMSocialService a(String descriptor, a_2 type) {
		return new UMSocialService(descriptor);
	}
}
