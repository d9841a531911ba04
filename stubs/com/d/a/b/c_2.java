// Stands in for the image loader's display options under their obfuscated name (com.d.a.b.c_2, builder a_2): a thin
// adapter onto universal-image-loader's DisplayImageOptions.
package com.d.a.b;

import com.d.a.b.a.e;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class c_2 {
	final DisplayImageOptions a;

	c_2(DisplayImageOptions options) {
		a = options;
	}

	public static class a_2 {
		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		/** Image while loading. */
		public a_2 b(int resId) {
			builder.showImageOnLoading(resId);
			return this;
		}

		/** Image for an empty uri. */
		public a_2 c(int resId) {
			builder.showImageForEmptyUri(resId);
			return this;
		}

		/** Image when loading fails. */
		public a_2 d(int resId) {
			builder.showImageOnFail(resId);
			return this;
		}

		/** Cache in memory. */
		public a_2 b(boolean cache) {
			builder.cacheInMemory(cache);
			return this;
		}

		/** Cache on disk. */
		public a_2 c(boolean cache) {
			builder.cacheOnDisk(cache);
			return this;
		}

		public a_2 a(e scaleType) {
			builder.imageScaleType(ImageScaleType.valueOf(scaleType.name()));
			return this;
		}

		public a_2 a(BitmapDisplayer displayer) {
			builder.displayer(displayer);
			return this;
		}

		public c_2 d() {
			return new c_2(builder.build());
		}
	}
}
