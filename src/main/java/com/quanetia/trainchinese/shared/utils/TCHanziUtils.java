/*
 * Passes both conversions straight to TCStringUtils, so callers here use exactly the same
 * encoding.
 */
package com.quanetia.trainchinese.shared.utils;

/**
 * The base-92 numbers of the stroke and character data, as TCStringUtils reads and writes them.
 */
public class TCHanziUtils {

	public static int intFromEncodedString(String s) {
		return TCStringUtils.intFromEncodedString(s);
	}

	public static String encodedStringFromInt(int i) {
		return TCStringUtils.encodedStringFromInt(i);
	}
}
