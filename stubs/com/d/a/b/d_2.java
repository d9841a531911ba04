// Stands in for the image loader under its obfuscated name (com.d.a.b.d_2): a thin adapter onto universal-image-loader's
// ImageLoader.
package com.d.a.b;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class d_2 extends ImageLoader {
	private static d_2 instance;

	/** The loader, set up with the default configuration on first use. */
	public static synchronized d_2 getInstance(Context context) {
		if (instance == null) {
			instance = new d_2();
			instance.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return instance;
	}

	/** Shows the image at uri in view. */
	public void a(String uri, ImageView view, c_2 options) {
		displayImage(uri, view, options.a);
	}
}
