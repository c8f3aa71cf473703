/*
 * Works on byte offsets in raw streams. A binary search finds a keyed line in a sorted file read
 * through TCInputStream, using its seek and position to jump to line starts. The tar unpacker
 * reads 512-byte headers and file data straight from a gzip stream, skipping padding and unknown
 * entries so that each header starts on a block boundary.
 */
package com.quanetia.trainchinese.shared.utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * File helpers: searching sorted files of base-92 keyed lines, deleting, and unpacking the
 * bundled gzip-compressed tar archives.
 */
public class TCFileUtils {

	private static final int TAR_BLOCK = 512;

	/**
	 * Binary search over the lines between startOffset and length, which are sorted by the
	 * encoded int that starts each (ended by fieldStop). On success the stream stands at the start
	 * of the matching line.
	 */
	public static boolean seekEncodedIntInInputStream(int key, TCInputStream stream, byte fieldStop, byte lineStop, int startOffset, int length) throws IOException {
		// low and high are byte offsets, and length is the end offset, not a count from
		// startOffset.
		long low = startOffset;
		long high = length;
		while (low < high) {
			// The midpoint can fall anywhere in a line, so it is moved to the next line start
			// before a key is read.
			long middle = low + (high - low) / 2;
			long lineStart = lineStartAtOrAfter(stream, middle, startOffset, lineStop);
			// No line starts in the upper half, so only the lower half remains.
			if (lineStart >= high) {
				high = middle;
				continue;
			}
			stream.seek(lineStart);
			int found;
			try {
				found = stream.readEncodedInt(fieldStop);
			} catch (EOFException e) {
				high = middle;
				continue;
			}
			if (found == key) {
				stream.seek(lineStart);
				return true;
			}
			if (found < key) {
				// low moves to the start of the line after the one just read. A line with no
				// digits reads as -1 and is passed over for any key of 0 or more.
				low = lineStartAtOrAfter(stream, lineStart + 1, startOffset, lineStop);
			} else {
				high = middle;
			}
		}
		return false;
	}

	private static long lineStartAtOrAfter(TCInputStream stream, long offset, int startOffset, byte lineStop) throws IOException {
		// The first line has no stop byte before it, so any offset at or before startOffset is
		// taken as that line.
		if (offset <= startOffset) {
			return startOffset;
		}
		try {
			// Reading from offset - 1 finds a line that starts exactly at offset, because its stop
			// byte lies just before it.
			stream.seek(offset - 1);
		} catch (EOFException e) {
			return Long.MAX_VALUE;
		}
		while (true) {
			long before = stream.getPosition();
			byte b = stream.readByte();
			// readByte returns -1 at the end without moving the position, so an unchanged position
			// tells the end apart from a real 0xFF byte. Long.MAX_VALUE then lies beyond any high.
			if (stream.getPosition() == before) {
				return Long.MAX_VALUE;
			}
			if (b == lineStop) {
				return stream.getPosition();
			}
		}
	}

	public static boolean deleteFileOrDirectory(File file) {
		// listFiles gives null for a plain file. A child that fails to delete leaves its directory
		// non-empty, so only the top delete's result is returned.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDirectory(child);
			}
		}
		return file.delete();
	}

	/** Unpacks a gzip-compressed tar stream into the directory, and closes the stream. */
	public static void inflateCompressedTarStream(InputStream stream, String directory) throws IOException {
		InputStream in = new GZIPInputStream(new BufferedInputStream(stream));
		try {
			byte[] header = new byte[TAR_BLOCK];
			byte[] buffer = new byte[8192];
			// An all-zero header ends the archive, and so does a stream that ends before a full
			// header.
			while (readFully(in, header) && header[0] != 0) {
				String name = tarString(header, 0, 100);
				String prefix = tarString(header, 345, 155);
				if (!prefix.isEmpty()) {
					name = prefix + "/" + name;
				}
				String octalSize = tarString(header, 124, 12).trim();
				long size = octalSize.isEmpty() ? 0 : Long.parseLong(octalSize, 8);
				byte type = header[156];
				File target = new File(directory, name);
				// An entry whose canonical path lies outside the target directory is refused with
				// an exception.
				if (!target.getCanonicalPath().startsWith(new File(directory).getCanonicalPath())) {
					throw new IOException("Entry outside the directory: " + name);
				}
				if (type == '5') {
					target.mkdirs();
				} else if (type == '0' || type == 0) {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						long left = size;
						while (left > 0) {
							int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
							if (read < 0) {
								throw new EOFException();
							}
							out.write(buffer, 0, read);
							left -= read;
						}
					} finally {
						out.close();
					}
					// Skips to the next 512-byte boundary. Example: 700 bytes leave (512 - 188) %
					// 512 = 324 to skip, and 1024 bytes leave 0.
					skipFully(in, (TAR_BLOCK - size % TAR_BLOCK) % TAR_BLOCK);
				} else {
					// Other entry types are skipped with their data rounded up to whole blocks, so
					// 700 bytes skip 1024.
					skipFully(in, (size + TAR_BLOCK - 1) / TAR_BLOCK * TAR_BLOCK);
				}
			}
		} finally {
			in.close();
		}
	}

	private static String tarString(byte[] header, int offset, int length) {
		int end = offset;
		// A header field ends at its first NUL or at its full width.
		while (end < offset + length && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, StandardCharsets.UTF_8);
	}

	private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int read = in.read(buffer, done, buffer.length - done);
			if (read < 0) {
				return false;
			}
			done += read;
		}
		return true;
	}

	private static void skipFully(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			// skip may return 0 before the end, so reading one byte tells a stall apart from the
			// end. Reaching the end stops skipping quietly.
			if (skipped <= 0) {
				if (in.read() < 0) {
					return;
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}
}
