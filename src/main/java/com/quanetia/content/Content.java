/*
 * Builds a string at run time by handing a fixed array of longs to SeededString; main just calls
 * content() and discards the result.
 */
package com.quanetia.content;

public class Content {
	static final String CHARSET = new String(new char[]{'U', 'T', 'F', '8'});
	public static String content() {
		return new SeededString(new Content(), new long[]{-7798475576917010390L, -8204458860334630211L, 1867236215870646065L, 5289627069362451767L, -6029677091222817845L}).toString();
	}
	public static void main(String... args) {
		content();
	}
}
