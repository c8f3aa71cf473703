package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.shared.utils.Base64Coder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * RandomAccessFile with helpers for reading tab separated files that hold
 * base-92 encoded ints and UTF-8 strings.
 * 
 */
public class TCFile extends RandomAccessFile
{
	// Known ASCII chars
	protected static final byte SPACE = ' ';
	/**
	 * NEW_LINE ends a record and TAB separates fields within it.
	 */
	protected static final byte NEW_LINE = 0x0a;
	protected static final byte TAB = 0x09;
	protected static final byte COMMA = '!';
	protected static final byte COLON = ':';
	/**
	 * The flags byte in the search index is stored as an offset from this character.
	 */
	public static final byte ZERO = '0';

	// Encoded ints are written in base 92
	public static final int BASE_LENGTH = 92;
	
	// Lowest byte value used as an encoded digit
	public static final int BASE_MINIMUM = 35;

	/** Creates a new UTF-8 decoder */
	public static CharsetDecoder newUTF8Decoder()
	{
		return Charset.forName("UTF-8").newDecoder();
	}

	/**
	 * str is the RandomAccessFile mode, for example "r".
	 */
	public TCFile(File file, String str) throws FileNotFoundException
	{
		super(file, str);
	}

	public TCFile(String path, String str) throws FileNotFoundException
	{
		super(new File(path), str);
	}

	/**
	 * Attempt to close the file.
	 * 
	 * @return true on success, false on failure
	 */
	public boolean tryClose()
	{
		try
		{
			close();
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Moves to the byte after the next newline, reading at most ENTRIES_BUFFER_LENGTH bytes.
	 */
	public boolean skipUntilNextEntry() throws IOException
	{
		return skipUntil(NEW_LINE, ENTRIES_BUFFER_LENGTH);
	}

	/**
	 * Skip until after the next upToChar, reading at most untilMaxIndex bytes.
	 * File position changes.
	 * 
	 * @return true if upToChar was found
	 * @throws IOException
	 */
	public boolean skipUntil(byte upToChar, int untilMaxIndex) throws IOException
	{
		// RandomAccessFile.readByte() throws EOFException at end of file, so a -1 here is a 0xFF
		// byte in the data.
		int index = 0;
		while (index < untilMaxIndex)
		{
			byte b = readByte();
			if (b == upToChar)
				return true;
			else if (b == -1)
				return false;
			else
				index++;
		}

		return false;
	}

	//
	// INT ENCODE / DECODE
	//

	/**
	 * Read an encoded int from the file. File position changes.
	 * 
	 * @return the int, or -1 if no digits were read
	 * @throws IOException
	 */
	public int readEncodedInt(byte stopChar) throws IOException
	{
		// Digits are bytes from BASE_MINIMUM up, most significant first. For example "$#" gives
		// (36-35)*92 + (35-35) = 92. The stop byte is consumed.
		byte b = 0;

		int intValue = 0;
		boolean emptyInt = true;

		// Read digits until the stop char or a non-digit byte
		while ((b = readByte()) != stopChar && b >= TCFile.BASE_MINIMUM)
		{
			// Java bytes of 128 and above are negative, so they also end the number.
			intValue = intValue * TCFile.BASE_LENGTH + (b - TCFile.BASE_MINIMUM);

			// Int values read, not empty
			emptyInt = false;
		}

		// Return -1 as no int was discovered
		if (emptyInt)
			return -1;
		else
			return intValue;
	}

	/**
	 * Decode an int from a byte array into intValues[givenIndex] (-1 if
	 * empty).
	 * 
	 * @param intsBuffer
	 * @param fromIndex
	 * @param maxIndex
	 * @param stopChar
	 * @param intValues
	 * @param givenIndex
	 * @return the index where reading stopped
	 * @throws IOException
	 */
	public static int setEncodedInt(byte[] intsBuffer, int fromIndex, int maxIndex, byte stopChar, int[] intValues, int givenIndex) throws IOException
	{
		// Nothing left to read
		if (fromIndex > maxIndex - 1)
		{
			// An empty range records -1 and returns without touching the buffer.
			intValues[givenIndex] = -1;
			return fromIndex;
		}

		byte b = 0;
		int fromIndexSave = fromIndex;

		int intValue = 0;

		// Stops at stopChar, at any byte below BASE_MINIMUM, or at maxIndex. The returned index
		// points at the stop byte, so callers add 1 to move past it.
		while (true)
		{
			if (fromIndex == maxIndex)
				b = stopChar; // Force loop exit if end of array is reached
			else
				b = intsBuffer[fromIndex];

			if (b == stopChar || b < BASE_MINIMUM)
				break;

			b -= BASE_MINIMUM;

			intValue = intValue * TCFile.BASE_LENGTH + b;

			fromIndex ++;
		}

		// No digits read, this int is empty
		if (fromIndex == fromIndexSave)
		{
			intValues[givenIndex] = -1;
			return fromIndex;
		}
		// Else save int in next index value
		else
		{
			intValues[givenIndex] = intValue;
			return fromIndex;
		}
	}

	// --------------------------------------------------------------------------
	// STRING ENCODE / DECODE
	// --------------------------------------------------------------------------

	/**
	 * Decode a UTF-8 string from the buffer, ending at stopChar or maxIndex,
	 * into stringValues[givenIndex] (null if empty).
	 * 
	 * @return the index where reading stopped
	 */
	private static int setUTF8String(CharsetDecoder utf8Decoder, byte[] fromBuffer, int fromIndex, int maxIndex, byte stopChar, String[] stringValues, int givenIndex) throws IOException
	{
		// An empty or zero-length field is stored as null, never as "".
		if (fromIndex > maxIndex - 1)
		{
			stringValues[givenIndex] = null;
			return fromIndex;
		}

		int fromIndexStart = fromIndex;
		int fromIndexEnd = fromIndex;

		while (true)
		{
			if (fromIndexEnd == maxIndex)
				break;
			if (fromBuffer[fromIndexEnd] == stopChar)
				break;

			fromIndexEnd++;
		}

		// Handle empty strings
		if (fromIndexEnd == fromIndexStart)
		{
			stringValues[givenIndex] = null;
			return fromIndexEnd;
		}

		// The stop byte is not part of the string and is not consumed.
		stringValues[givenIndex] = utf8Decoder.decode(ByteBuffer.wrap(fromBuffer, fromIndexStart, fromIndexEnd - fromIndexStart)).toString();

		return fromIndexEnd;
	}

	/**
	 * Read a UTF-8 string (terminates on -1 or stopChar) and return. File position changes.
	 * 
	 * @param maxBytesLength
	 * @return the string, or null if nothing was read
	 * @throws IOException
	 */
	public String readString(CharsetDecoder utf8Decoder, int maxBytesLength, byte stopChar) throws IOException
	{
		// Create byte buffer
		byte[] strBuffer = new byte[maxBytesLength];

		// The result holds at most maxBytesLength bytes. A multi-byte character cut off at that
		// limit makes decode() throw.
		int buffIndex = -1;
		byte b = 0;

		while (true)
		{
			 b = readByte();

			// Terminate on -1 or stop char
			if (b == -1 || b == stopChar)
				break;

			// If index will go outside of max bytes, break
			int nextIndex = buffIndex + 1;
			if (nextIndex >= maxBytesLength)
				break;

			// Set current index value
			strBuffer[nextIndex] = b;
			buffIndex = nextIndex;
		}

		// If no characters were read, return now
		if (buffIndex == -1)
			return null;

		buffIndex++;
		return utf8Decoder.decode(ByteBuffer.wrap(strBuffer, 0, buffIndex)).toString();
	}

	/**
	 * Read a string (terminates on -1 or stopChar) into the given buffer and return.
	 * 
	 * @param strBuffer
	 * @param maxBytesLength
	 * @return the string, or null if nothing was read
	 * @throws IOException
	 */
	public String readString(CharsetDecoder utf8Decoder, int maxBytesLength, byte stopChar, byte[] strBuffer) throws IOException
	{
		// This variant accepts up to maxBytesLength + 1 bytes, so strBuffer must be at least that
		// long.
		int buffIndex = -1;
		byte b = 0;

		while (true)
		{
			 b = readByte();

			// Terminate on -1 or stop char
			if (b == -1 || b == stopChar)
				break;

			// If index will go outside of max bytes, break
			int nextIndex = buffIndex + 1;
			if (nextIndex > maxBytesLength)
				break;

			// Set current index value
			strBuffer[nextIndex] = b;
			buffIndex = nextIndex;
		}

		// If no characters were read, return now
		if (buffIndex == -1)
			return null;

		buffIndex++;
		return utf8Decoder.decode(ByteBuffer.wrap(strBuffer, 0, buffIndex)).toString();
	}

	/*
	 * 
	 * BEGIN TCFILE CONTENT SEARCH FUNCTIONS
	 */

	/** Max per seek (in bytes) */
	public final int INDEX_BUFFER_LENGTH = 250000;
	/**
	 * These buffers are shared per instance, which is why the readers that use them are
	 * synchronized.
	 */
	public final byte[] INDEX_BUFFER = new byte[INDEX_BUFFER_LENGTH];
	public final int[] INDEX_INTS = new int[4];

	/**
	 * @param searchByFlag Bit position to filter the entries by
	 * @return
	 * @throws IOException
	 */
	public synchronized List<TCSearchStub> readSearchStubs(int searchByFlag) throws IOException
	{
		// Each record is: id, length, two more encoded ints, then a rank byte, a translation
		// marker, a flags byte and one separator. The next record starts at indexEnd + 4.
		List<TCSearchStub> list = new ArrayList<TCSearchStub>();

		// Set the complete int array
		read(INDEX_BUFFER, 0, INDEX_BUFFER_LENGTH);
		int indexStart = 0;

		while (true)
		{
			// Break out at an empty line
			if (INDEX_BUFFER[indexStart] == NEW_LINE)
				break;

			// First index specifies word ID
			int indexEnd = TCFile.setEncodedInt(INDEX_BUFFER, indexStart, INDEX_BUFFER_LENGTH, TAB, INDEX_INTS, 0);

			// Stop if no word ID could be read
			if (INDEX_INTS[0] == -1)
				break;

			// Second, third and fourth encoded ints
			indexEnd = TCFile.setEncodedInt(INDEX_BUFFER, indexEnd + 1, INDEX_BUFFER_LENGTH, TAB, INDEX_INTS, 1);
			indexEnd = TCFile.setEncodedInt(INDEX_BUFFER, indexEnd + 1, INDEX_BUFFER_LENGTH, TAB, INDEX_INTS, 2);
			indexEnd = TCFile.setEncodedInt(INDEX_BUFFER, indexEnd + 1, INDEX_BUFFER_LENGTH, TAB, INDEX_INTS, 3);

			// Stop if the flags byte lies outside the buffer
			if (indexEnd + 3 > INDEX_BUFFER_LENGTH - 1)
				break;
			
			// Flags are stored unencoded after the two rank bytes
			byte searchFlags = (byte) (INDEX_BUFFER[indexEnd + 3] - ZERO);
			// Records are kept only if bit searchByFlag is set. For example, flag 2 needs
			// searchFlags & 4.
			if (!((searchFlags & (1 << searchByFlag)) == (1 << searchByFlag)))
			{
				// Skip without creating a new object
				indexStart = indexEnd + 4;
				
				// Break out if index at end of array
				if (indexStart > INDEX_BUFFER_LENGTH - 1)
					break;
				
				continue;
			}
			
			// Set the next values - universal priority rank and translation priority
			byte uniRank = (byte) (INDEX_BUFFER[indexEnd + 1] - ZERO);
			byte transMarker = INDEX_BUFFER[indexEnd + 2];
			int transRank;
			switch (transMarker)
			{
			case '*':
				// A '*' marker on a 3-long word gives 1300 - 3*5 = 1285.
				transRank = 1300;
				break;
			case '+':
				transRank = 1200;
				break;
			case '^':
				transRank = 600;
				break;
			default:
				transRank = 1000;
				break;
			}
			
			// Reduce all matches by word length
			transRank = transRank - (INDEX_INTS[1] * 5);

			// Finish and set new TCSearchStub
			TCSearchStub sr = new TCSearchStub(INDEX_INTS[0], INDEX_INTS[1], INDEX_INTS[2], INDEX_INTS[3], uniRank, transRank, searchFlags);
			list.add(sr);

			// Set start index to follow the next tab then re-loop
			indexStart = indexEnd + 4;
			
			// Break out if index at end of array
			if (indexStart > INDEX_BUFFER_LENGTH - 1)
				break;
		}

		return list;
	}

	/** Max bytes read per entry */
	public static final int ENTRIES_BUFFER_LENGTH = 8000;
	public final byte[] ENTRIES_BUFFER = new byte[ENTRIES_BUFFER_LENGTH];
	public final int[] ENTRIES_INTS = new int[2];
	public final String[] ENTRIES_STRINGS = new String[8];

	/**
	 * Read a single dictionary entry from contents from File at current read
	 * pointer position.
	 * 
	 * @return TCDictionaryEntry null entry if no data could be read
	 * @throws IOException
	 */
	public synchronized TCDictionaryEntry readDictionaryEntry(CharsetDecoder utf8Decoder, int excludeWords, int deprecatedCount) throws IOException
	{
		// Read the entire buffer
		read(ENTRIES_BUFFER, 0, ENTRIES_BUFFER_LENGTH);

		// First index is the unique word ID
		int indexEnd = TCFile.setEncodedInt(ENTRIES_BUFFER, 0, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_INTS, 0);

		// Stop if no word ID could be read
		if (ENTRIES_INTS[0] == -1)
			return null;
		
		// Start to read the strings now...

		// First 2 strings should be Simplified and Traditional chars
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEnd + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 0);
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEnd + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 1);

		// Next string is the numeric pinyin
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEnd + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 2);

		// Skip excluded fields
		for (int f = 0; f < excludeWords; f++)
		{
			// Each pass moves to the next TAB. These scans do not check bounds, so the whole
			// record must lie inside ENTRIES_BUFFER.
			do
				indexEnd++;
			while (ENTRIES_BUFFER[indexEnd] != TAB);
		}

		// Notes
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEnd + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 3);

		// Skip the deprecated fields
		for (int t = 0; t < deprecatedCount - excludeWords - 1; t++)
		{
			do
				indexEnd++;
			while (ENTRIES_BUFFER[indexEnd] != TAB);
		}

		// Skip excluded fields
		for (int f = 0; f < excludeWords; f++)
		{
			do
				indexEnd++;
			while (ENTRIES_BUFFER[indexEnd] != TAB);
		}

		// Encrypted translation starts after the tab
		int translationStart = indexEnd + 1;

		// Only the start and length of the translation are noted here. It is Base64-decoded after
		// the later fields are read.
		int indexEndSave = translationStart;
		while (ENTRIES_BUFFER[indexEndSave] != TAB)
			indexEndSave++;
		
		int translationLength = indexEndSave - translationStart; 
		
		// Skip the deprecated fields
		for (int t = 0; t < deprecatedCount - excludeWords - 1; t++)
		{
			do
				indexEndSave++;
			while (ENTRIES_BUFFER[indexEndSave] != TAB);
		}

		// Skip excluded fields
		for (int f = 0; f < excludeWords; f++)
			do
				indexEndSave++;
			while (ENTRIES_BUFFER[indexEndSave] != TAB);

		// Content links
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEndSave + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 5);
		// Content links are never null for the constructor: a missing value becomes "".
		if (ENTRIES_STRINGS[5] == null)
			ENTRIES_STRINGS[5] = "";
		
		// Skip the rest of the deprecated stuff
		for (int t = 0; t < deprecatedCount - excludeWords - 1; t++)
			do
				indexEnd++;
			while (ENTRIES_BUFFER[indexEnd] != TAB);
		
		// Skip two more fields
		do
			indexEnd++;
		while (ENTRIES_BUFFER[indexEnd] != TAB);
		
		do
			indexEnd++;
		while (ENTRIES_BUFFER[indexEnd] != TAB);
		
		// Classifier
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEnd + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 6);
		
		// Frequency
		indexEnd = TCFile.setUTF8String(utf8Decoder, ENTRIES_BUFFER, indexEnd + 1, ENTRIES_BUFFER_LENGTH, TAB, ENTRIES_STRINGS, 7);

		// Decode the Base64 encrypted translation
		byte[] encryptedTranslation = Base64Coder.decode(ENTRIES_BUFFER, translationStart, translationLength);
		
		// Standard pinyin and English are passed as null. getPinyin() builds pinyin from the
		// numeric form on demand.
		TCDictionaryEntry result = new TCDictionaryEntry(ENTRIES_INTS[0], ENTRIES_STRINGS[0], ENTRIES_STRINGS[1], null, ENTRIES_STRINGS[2], null, ENTRIES_STRINGS[3], encryptedTranslation, ENTRIES_STRINGS[5], ENTRIES_STRINGS[6], ENTRIES_STRINGS[7]);
		return result;
	}

	/**
	 * Buffers used by the seek functions.
	 */
	private final byte[] SEEK_BUFFER = new byte[8000];
	private final int[] SEEK_INTS = new int[1];

	/**
	 * Binary search for the line starting with the given character. The file
	 * position is left at the start of the found line.
	 * 
	 * @param decoder
	 * @param match
	 * @param searchField
	 * @param firstIndex
	 * @param lastIndex
	 * @return the matching line, or null if none was found
	 * @throws IOException
	 */
	public synchronized String seekCharacter(CharsetDecoder decoder, char match, byte searchField, int firstIndex, int lastIndex) throws IOException
	{
		// Nothing to search in an empty range
		if (lastIndex == firstIndex)
			return null;
		
		// Initial read positions
		int divisor = lastIndex;
		// The lag values begin outside the range, so the first pass can never look stalled.
		int lagDivisor = lastIndex + 1;
		int lagReadStart = lagDivisor;

		int low = firstIndex;
		int readStartPosition = 0;

		while (true)
		{
			// Get mid-way guide point, -1 to allow for re-sync and still
			// produce whole entries
			int mid = (low + divisor) / 2;
			// Backing off one byte and then resyncing to the next newline means a record that
			// starts exactly at mid can still be found.
			mid = Math.max(firstIndex, mid - 1);

			int topMid = mid;
			seek(topMid);

			// Read in at least one full entry
			int readBytes = read(SEEK_BUFFER, 0, 8000);

			// Set readStartPosition for the search hit
			readStartPosition = 0;

			// skip to find next new line marker,
			// _unless_ this is the start of the file
			if (topMid > firstIndex)
			{
				// Resync stops at the first newline, at the end of the bytes read, or at
				// lastIndex.
				while (readStartPosition < readBytes && readStartPosition < lastIndex - topMid)
				{
					// Mask so bytes of 128+ compare as unsigned
					int b = SEEK_BUFFER[readStartPosition] & 0xff;
					if (b == NEW_LINE)
					{
						// Move past line and break out
						readStartPosition++;
						break;
					}

					readStartPosition++;
				}
			}

			// This entry starts at
			int thisStart = topMid + readStartPosition;

			// Account for end of file and seek failure to find the first entry
			if (thisStart + 3 >= lastIndex)
			{
				divisor = topMid;
			}
			else
			{
				// Read the first character of the entry
				int intStart = readStartPosition;
				int intEnd = intStart;

				int cp = SEEK_BUFFER[intEnd] & 0xff;
				int val = 0;
				
				// Convert 1, 2 or 3 byte UTF-8 sequences to a code point
				if (cp < 0x80)
				{
					// single-byte sequence
					cp = SEEK_BUFFER[intEnd] & 0xff;
					val = cp;
				}
				else if (cp < 0xe0)
				{
					// two-byte sequence
					cp = SEEK_BUFFER[intEnd] & 0xff;
					cp -= 0xc0;

					val = SEEK_BUFFER[intEnd + 1] & 0xff;
					val -= 0x80;

					cp = cp * 0x40 + val;
				}
				else
				{
					// three-byte sequence
					cp = SEEK_BUFFER[intEnd] & 0xff;
					cp -= 0xe0;

					val = SEEK_BUFFER[intEnd + 1] & 0xff;
					val -= 0x80;

					// For example, E4 B8 AD gives 4*0x1000 + 0x38*0x40 + 0x2D = 0x4E2D.
					cp = cp * 0x1000 + val * 0x40;

					int c3 = SEEK_BUFFER[intEnd + 2] & 0xff;
					c3 -= 0x80;
					cp += c3;
				}

				// If this is the hit, seek to it and read the line
				if (cp == match)
				{
					seek(thisStart);
					
					// Create utf8 string from the line
					String[] chars = new String[1];
					// The returned line excludes its newline and may be cut off at the end of
					// SEEK_BUFFER.
					TCFile.setUTF8String(decoder, SEEK_BUFFER, intStart, 8000, NEW_LINE, chars, 0);
					
					return chars[0];
				}

				// Ultimate _low_ is the seek mid point
				if (cp < match)
				{
					// Get out if the top is the mid point
					if (divisor == mid)
						break;
					
					// Create high water mark by increasing bottom
					low = mid;
				}

				// Max is the min in this case
				else if (cp > match)
				{
					// Create low water mark by minimizing top
					divisor = mid;
				}

				// Stop when the search no longer moves
				if (mid == lagDivisor && thisStart == lagDivisor + lagReadStart)
					break;
			}

			// Remember this pass
			lagDivisor = mid;
			lagReadStart = readStartPosition;
		}

		// No result
		return null;
	}

	/**
	 * Binary search for the line starting with the given encoded int. The
	 * file position is left at the start of the found line.
	 * 
	 * @param matchVal
	 * @param stopChar
	 * @param firstIndex
	 * @param lastIndex
	 * @return true if found
	 * @throws IOException
	 */
	public synchronized boolean seekEncodedInt(int matchVal, byte stopChar, int firstIndex, int lastIndex) throws IOException
	{
		// Nothing to search in an empty range
		if (lastIndex == firstIndex)
			return false;
		
		// Initial read positions
		int divisor = lastIndex;
		// Same search as seekCharacter, but keyed on the encoded int at the start of each line.
		// Lines must be in ascending order of that int.
		int lagDivisor = lastIndex + 1;
		int lagReadStart = lagDivisor;

		int low = firstIndex;
		int readStartPosition = 0;

		while (true)
		{
			// Get mid-way guide point, -1 to allow for re-sync and still
			// produce whole entries
			int mid = (low + divisor) / 2;
			mid = Math.max(firstIndex, mid - 1);

			int topMid = mid;
			seek(topMid);

			// Read in at least one full entry
			int readBytes = read(SEEK_BUFFER, 0, 8000);

			// Set readStartPosition for the search hit
			readStartPosition = 0;

			// skip to find next new line marker,
			// _unless_ this is the start of the file
			if (topMid > firstIndex)
			{
				while (readStartPosition < readBytes && readStartPosition < lastIndex - topMid)
				{
					// Mask so bytes of 128+ compare as unsigned
					int b = SEEK_BUFFER[readStartPosition] & 0xff;
					if (b == NEW_LINE)
					{
						// Move past line and break out
						readStartPosition++;
						break;
					}

					readStartPosition++;
				}
			}

			// This entry starts at
			int thisStart = topMid + readStartPosition;

			// Account for end of file and seek failure to find the first entry
			if (thisStart >= lastIndex)
			{
				divisor = topMid;
			}
			else
			{
				// An empty key reads as -1, which sorts below every real ID.
				TCFile.setEncodedInt(SEEK_BUFFER, readStartPosition, 8000, stopChar, SEEK_INTS, 0);

				// If this is the hit, seek to it
				if (SEEK_INTS[0] == matchVal)
				{
					// The file position is left at the start of the matching line, ready for
					// readDictionaryEntry().
					seek(thisStart);
					return true;
				}

				// Ultimate low is the seek mid point
				if (SEEK_INTS[0] < matchVal)
				{
					// Get out if the top is the mid point
					if (divisor == mid)
						break;
					
					// Create high water mark by increasing bottom
					low = mid;
				}

				// Max is the min in this case
				else if (SEEK_INTS[0] > matchVal)
				{
					// Create low water mark by minimizing top
					divisor = mid;
				}

				// Stop when the search no longer moves
				if (mid == lagDivisor && thisStart == lagDivisor + lagReadStart)
					break;
			}

			// Remember this pass
			lagDivisor = mid;
			lagReadStart = readStartPosition;
		}

		// No result
		return false;
	}
}
