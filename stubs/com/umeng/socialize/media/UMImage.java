// Stands in for the share/sign-in SDK's image to share (com.umeng.socialize.media.UMImage).
package com.umeng.socialize.media;

import java.io.File;

import android.content.Context;

public class UMImage implements UMediaObject {
	public final File file;

	public UMImage(Context context, File file) {
		this.file = file;
	}
}
