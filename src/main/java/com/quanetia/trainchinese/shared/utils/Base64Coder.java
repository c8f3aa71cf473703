/*
 * Thin wrappers over Android's Base64 decoder with DEFAULT flags, for either a whole string or a
 * slice of a byte array.
 */
package com.quanetia.trainchinese.shared.utils;

import android.util.Base64;

/**
 * Decodes the Base64 text of dictionary translations and notification images.
 */
public class Base64Coder {

	public static byte[] decode(byte[] input, int offset, int length) {
		return Base64.decode(input, offset, length, Base64.DEFAULT);
	}

	public static byte[] decode(String input) {
		return Base64.decode(input, Base64.DEFAULT);
	}
}
