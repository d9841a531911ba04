// Stands in for the image loader's scale type under its obfuscated name (com.d.a.b.a.e), mapped by name onto
// universal-image-loader's ImageScaleType.
package com.d.a.b.a;

public enum e {
	NONE
}
