// Stands in for the share/sign-in SDK's gender of a platform user (obfuscated name com.umeng.socialize.bean.c).
package com.umeng.socialize.bean;

public enum c {
	MALE, FEMALE
}
