package com.adbs.utils;

/**
 * Replacement of the outside query-builder library's Base64 helper (the library is served by no registry), with
 * the member the project calls; it hands the work to the JDK's MIME decoder, which skips line breaks and other
 * characters outside the alphabet.
 */
public final class Base64 {
	private Base64() {
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
