// Stands in for the share/sign-in SDK's platforms (obfuscated name com.umeng.socialize.bean.g).
package com.umeng.socialize.bean;

public enum g {
	SINA, TENCENT, QZONE
}
