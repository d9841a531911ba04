// Stands in for the usage analytics SDK (obfuscated name com.umeng.a.b_2): screen resume (b) and pause (a) are reported
// here and nothing is sent anywhere.
package com.umeng.a;

import android.content.Context;

public class b_2 {
	public static void a(Context context) {
	}

	public static void b(Context context) {
	}
}
