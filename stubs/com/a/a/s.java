// Stands in for the name (obfuscated com.a.a.s) under which the app catches the QR encoder's failure; zxing's own
// com.google.zxing.WriterException is final, so the encoder hands it on wrapped in this.
package com.a.a;

public class s extends Exception {
	private static final long serialVersionUID = 1L;

	public s(Throwable cause) {
		super(cause);
	}
}
