/*
 * Turns an array of longs back into text. The first long seeds java.util.Random, and each later
 * long is XORed with the next random long and written into a byte buffer. The buffer is decoded as
 * UTF-8 and cut at the first NUL character.
 */
package com.quanetia.content;

import java.io.UnsupportedEncodingException;
import java.util.Random;

final class SeededString {
	private final long[] seeds;
	public SeededString(Content content, long[] seedData) {
		seeds = seedData.clone();
		seeds[0] = seedData[0];
	}
	@Override public final String toString() {
		long[] seeds3 = this.seeds;
		int seeds2 = seeds3.length;
		// Eight bytes per long after the seed, so an array of five longs gives a 32-byte buffer.
		byte[] bytes = new byte[(seeds2 - 1) * 8];
		long seed = seeds3[0];
		Random random = new Random(seed);
		for (int i = 1; i < seeds2; i++) {
			long l = random.nextLong() ^ this.seeds[i];
			int startByte = (i - 1) * 8;
			int endByte = Math.min(bytes.length, startByte + 8);
			// Write the long into the buffer, least significant byte first.
			for (int n = startByte; n < endByte; ++n) {
				bytes[n] = (byte) l;
				l >>= 8;
			}
		}
		String s = null;
		try {
			s = new String(bytes, Content.CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		// A zero char ends the text, so the text can be shorter than the buffer.
		int nullTerminatorPosition = s.indexOf((char) 0);
		if (-1 == nullTerminatorPosition) {
			return s;
		}
		return s.substring(0, nullTerminatorPosition);
	}
}
