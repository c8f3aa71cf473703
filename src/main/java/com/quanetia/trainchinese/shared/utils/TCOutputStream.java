/*
 * Wraps a stream, optionally in a BufferedOutputStream. Ints are written as the ASCII text from
 * TCStringUtils.encodedStringFromInt, bytes are written raw, and strings are written as UTF-8 with
 * no length or terminator.
 */
package com.quanetia.trainchinese.shared.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the base-92 ints, bytes and UTF-8 text of the store files.
 */
public class TCOutputStream {

	private final OutputStream out;

	/**
	 * With buffering, bytes reach the wrapped stream only on flush or close, and close also closes
	 * the wrapped stream.
	 */
	public TCOutputStream(OutputStream stream, boolean buffered) {
		out = buffered ? new BufferedOutputStream(stream) : stream;
	}

	public void writeEncodedInt(int value) throws IOException {
		out.write(TCStringUtils.encodedStringFromInt(value).getBytes(StandardCharsets.US_ASCII));
	}

	public void writeByte(byte b) throws IOException {
		out.write(b);
	}

	/**
	 * A null string writes nothing at all.
	 */
	public void writeUTF8(String s) throws IOException {
		if (s != null) {
			out.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
