/*
 * Keeps its own byte position beside a marked stream, so callers can seek to any offset: forward
 * by skipping, backward by resetting to the start mark and skipping again. The position counts
 * every byte that the read methods consume.
 */
package com.quanetia.trainchinese.shared.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the base-92 ints and UTF-8 text of the store files, and can go back to the start of the
 * stream and on to any offset (for the searches in TCFileUtils).
 */
public class TCInputStream {

	private static final int BASE_LENGTH = 92;
	private static final int BASE_MINIMUM = 35;

	private final InputStream in;
	private long position;

	public TCInputStream(InputStream stream, boolean buffered) {
		in = (buffered || !stream.markSupported()) ? new BufferedInputStream(stream) : stream;
		// The mark covers the whole stream. A BufferedInputStream keeps every byte read since the
		// mark, which lets reset go back to offset 0.
		in.mark(Integer.MAX_VALUE);
	}

	/** The next byte, or -1 at the end of the stream. */
	public byte readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			return -1;
		}
		position++;
		return (byte) b;
	}

	/**
	 * Reads digits up to the stop byte or the first byte that is no digit, and consumes that
	 * byte. Returns -1 when no digit was read; throws EOFException when the stream has ended.
	 */
	public int readEncodedInt(byte stop) throws IOException {
		int value = 0;
		boolean empty = true;
		while (true) {
			int b = in.read();
			if (b < 0) {
				if (empty) {
					throw new EOFException();
				}
				return value;
			}
			position++;
			// Bytes below 35 or above 126 end the number and are consumed. Example: "$%" reads 1 ×
			// 92 + 2 = 94.
			if (b == (stop & 0xff) || b < BASE_MINIMUM || b > 126) {
				// -1 tells an empty field apart from 0, which is written as byte 35.
				return empty ? -1 : value;
			}
			value = value * BASE_LENGTH + (b - BASE_MINIMUM);
			empty = false;
		}
	}

	/** UTF-8 text up to the stop byte (consumed) or at most maxLength bytes; null when empty. */
	public String readString(int maxLength, byte stop) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// When maxLength is reached first, the stop byte is left unread.
		while (bytes.size() < maxLength) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			position++;
			if (b == (stop & 0xff)) {
				break;
			}
			bytes.write(b);
		}
		return bytes.size() == 0 ? null : new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Goes back to the start of the stream. */
	public void reset() throws IOException {
		in.reset();
		in.mark(Integer.MAX_VALUE);
		position = 0;
	}

	long getPosition() {
		return position;
	}

	void seek(long offset) throws IOException {
		// Going back means starting over from offset 0 and skipping forward.
		if (offset < position) {
			reset();
		}
		while (position < offset) {
			long skipped = in.skip(offset - position);
			// A stalled skip is followed by reading one byte. If the stream ends before the
			// offset, EOFException is thrown and the position stays at the last byte reached.
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			position += skipped;
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
