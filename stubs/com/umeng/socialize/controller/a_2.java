// Stands in for the share/sign-in SDK's request type (obfuscated name com.umeng.socialize.controller.a_2).
package com.umeng.socialize.controller;

public enum a_2 {
	SOCIAL
}
