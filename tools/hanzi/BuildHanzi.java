// Builds src/main/assets/hanzi.mp3 (hanzi.index) and decomp.mp3 (simpl_ and trad_decomposition.list) from
// characters.txt and strokes.txt (each character's stroke count) beside this file and the dictionary's
// tools/dictionary/words.tsv. Each stroke is drawn as one plain straight line (see stroke()).
// Not part of the app. From the project root:
//
//   mvn -q -o compile
//   java -cp target/classes tools/hanzi/BuildHanzi.java [--words FILE]
//
// --words FILE reads the dictionary's word list from FILE instead of tools/dictionary/words.tsv.
// The archives are checked afterwards with the app's own readers (TCFileUtils, TCFile.seekCharacter).

import com.quanetia.trainchinese.shared.model.TCFile;
import com.quanetia.trainchinese.shared.utils.TCFileUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

/**
 * Reads the dictionary word list, characters.txt and strokes.txt, gathers every Chinese character
 * they mention, and writes two gzip-compressed tar assets: a stroke index with one JSON line per
 * character, and simplified and traditional decomposition lists. main runs the steps in order:
 * parse the files with rows, build index lines from notes and stroke, build decomposition lines
 * keyed by character, pack them with gzipTar, then reread each asset through check. A character
 * lacking notes, strokes or a layout throws before any asset is written. The TreeSet and TreeMaps
 * keep every list in ascending char order.
 */
public class BuildHanzi {
	static final Path SRC = Paths.get("tools/hanzi"), ASSETS = Paths.get("src/main/assets");
	static final int WIDTH = 90; // stroke width in thousandths of the square

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new TreeMap<>();
		// Arguments are taken in name/value pairs; an odd trailing argument is ignored and a
		// repeated name keeps its last value.
		for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
		// One-character words of the dictionary: id, simplified, traditional, numeric pinyin, types, frequency, translations.
		List<String[]> words = new ArrayList<>();
		TreeSet<Character> characters = new TreeSet<>();
		for (String[] f : rows(Paths.get(options.getOrDefault("--words", "tools/dictionary/words.tsv")))) {
			if (f[1].length() == 1) words.add(f);
			// Characters come from the simplified and traditional forms of every word, not only
			// the one-character ones.
			for (char c : (f[1] + f[2]).toCharArray()) if (TCStringUtils.containsChinese(c + "")) characters.add(c);
		}
		Map<Character, String[]> listed = new LinkedHashMap<>();
		for (String[] f : rows(SRC.resolve("characters.txt"))) {
			// Columns used later: 1 radical, 2 layout, 3 space-separated parts or "-", 4 to 8
			// fallback notes; a repeated character keeps its last row.
			listed.put(f[0].charAt(0), f);
			characters.add(f[0].charAt(0));
			// Only the first char of each part is collected.
			if (!f[3].equals("-")) for (String part : f[3].split(" ")) characters.add(part.charAt(0));
		}
		Map<Character, Integer> strokes = new TreeMap<>();
		for (String[] f : rows(SRC.resolve("strokes.txt"))) strokes.put(f[0].charAt(0), Integer.parseInt(f[1]));

		// Frequency ranks: the one-character words by descending frequency, 1 the most frequent.
		List<String[]> byFrequency = new ArrayList<>(words);
		// List.sort is stable, so words of equal frequency keep their file order and get
		// consecutive ranks.
		byFrequency.sort((a, b) -> Integer.parseInt(b[8]) - Integer.parseInt(a[8]));

		StringBuilder index = new StringBuilder(), simplified = new StringBuilder(), traditional = new StringBuilder();
		Map<Character, StringBuilder> simpLines = new TreeMap<>(), tradLines = new TreeMap<>();
		for (char c : characters) {
			String[] row = listed.get(c);
			StringBuilder notes = new StringBuilder();
			for (String[] w : words) {
				// A word counts when its simplified or its traditional form is c, so one character
				// can collect notes from several words.
				if (w[1].charAt(0) != c && w[2].charAt(0) != c) continue;
				// Each notes() result starts with "|", so two pronunciations join as "|…|…||…|…".
				notes.append(notes.length() > 0 ? "|" : "").append(notes(w[3], w[4], w[9], w[10], w[11]));
			}
			// Falls back to the characters.txt notes only when no word matched and the row has all
			// nine fields.
			if (notes.length() == 0 && row != null && row.length > 8) notes.append(notes(row[4], row[5], row[6], row[7], row[8]));
			if (notes.length() == 0) throw new IllegalStateException("No notes for " + c);
			if (!strokes.containsKey(c)) throw new IllegalStateException("No strokes for " + c + " (add its stroke count to strokes.txt)");
			// The same notes fill both sN and tN.
			StringBuilder json = new StringBuilder("{\"mX\":\"#\",\"iX\":\"#\",\"tU\":1,\"sN\":").append(quote(notes.toString()))
					.append(",\"tN\":").append(quote(notes.toString())).append(",\"sS\":[");
			for (int i = 0, n = strokes.get(c); i < n; i++) {
				// Every stroke gets the same encoded WIDTH.
				json.append(i > 0 ? "," : "").append("{\"p\":").append(quote(stroke(i, n))).append(",\"w\":").append(quote(enc(WIDTH))).append("}");
			}
			index.append(c).append('\t').append(json).append("]}\n");
		}
		for (String[] w : words) {
			// indexOf compares arrays by identity, so it finds this very row; rank is 1-based.
			int rank = byFrequency.indexOf(w) + 1;
			decomposition(simpLines, listed, w[1].charAt(0), w[0], rank);
			decomposition(tradLines, listed, w[2].charAt(0), w[0], rank);
		}
		for (StringBuilder line : simpLines.values()) simplified.append(line).append('\n');
		for (StringBuilder line : tradLines.values()) traditional.append(line).append('\n');

		Map<String, byte[]> hanzi = Map.of("hanzi.index", utf8(index.toString()));
		Map<String, byte[]> decomp = new TreeMap<>(Map.of("simpl_decomposition.list", utf8(simplified.toString()), "trad_decomposition.list", utf8(traditional.toString())));
		Files.write(ASSETS.resolve("hanzi.mp3"), gzipTar(hanzi));
		Files.write(ASSETS.resolve("decomp.mp3"), gzipTar(decomp));
		check("hanzi.mp3", "hanzi.index", characters);
		check("decomp.mp3", "simpl_decomposition.list", simpLines.keySet());
		check("decomp.mp3", "trad_decomposition.list", tradLines.keySet());
		System.out.println(characters.size() + " characters, " + simpLines.size() + " simplified and " + tradLines.size() + " traditional decompositions");
	}

	/** A line of a decomposition list: character, word ids, HSK level (blank), frequency rank, radical, layout, parts,
	 *  one blank field, then the YouTube ids of en, es and ru (blank). A character of several words gets all their ids. */
	static void decomposition(Map<Character, StringBuilder> lines, Map<Character, String[]> listed, char c, String id, int rank) {
		StringBuilder line = lines.get(c);
		if (line != null) {
			// Searching from index 2 skips the tab after the character and finds the one closing
			// the id field; "好\tA\t\t3…" becomes "好\tA B\t\t3…". The rank stays that of the first
			// word.
			line.insert(line.indexOf("\t", 2), " " + enc(Integer.parseInt(id)));
			return;
		}
		String[] row = listed.get(c);
		// Only the first word of a character reaches this check; later words take the early
		// return.
		if (row == null || row[2].equals("-")) throw new IllegalStateException("No layout for " + c);
		// The four closing tabs leave the blank field and the three blank video-id fields.
		lines.put(c, new StringBuilder().append(c).append('\t').append(enc(Integer.parseInt(id))).append("\t\t").append(rank)
				.append('\t').append(row[1]).append('\t').append(row[2]).append('\t').append(row[3]).append("\t\t\t\t"));
	}

	/** One pronunciation of the notes: HSK level (blank), pinyin with tone marks, "[type] meaning" in en, es and ru. */
	static String notes(String numericPinyin, String types, String en, String es, String ru) {
		// types must hold at least three "|"-separated entries, one per language.
		String[] type = types.split("\\|");
		// The leading "|" leaves the level field blank.
		return "|" + TCStringUtils.getPinyinFromNumeric(numericPinyin) + "|[" + type[0] + "] " + en + "|[" + type[1] + "] " + es + "|[" + type[2] + "] " + ru;
	}

	/** Stroke i of n as TCPath reads it ("x y x y", encoded thousandths of the square, y up): the even strokes are
	 *  evenly spaced horizontal lines from left to right, top first, the odd ones vertical lines from top to bottom. */
	static String stroke(int i, int n) {
		// lines is how many strokes share this parity: ceil(n/2) horizontals, floor(n/2)
		// verticals. For n = 3, stroke 0 gets at = 100 + 800/3 = 366, stroke 2 gets 633, stroke 1
		// gets 100 + 800/2 = 500.
		int lines = i % 2 == 0 ? (n + 1) / 2 : n / 2, at = 100 + 800 * (i / 2 + 1) / (lines + 1);
		// Horizontals use 1000 - at because y points up, so the first one is highest; verticals
		// run from y 850 down to 150.
		int[] xy = i % 2 == 0 ? new int[] { 150, 1000 - at, 850, 1000 - at } : new int[] { at, 850, at, 150 };
		StringBuilder path = new StringBuilder();
		for (int v : xy) path.append(path.length() > 0 ? " " : "").append(enc(v));
		return path.toString();
	}

	/** Unpacks the asset as the app does and finds each character's line with TCFile.seekCharacter. */
	static void check(String asset, String file, Iterable<Character> characters) throws IOException {
		Path dir = Files.createTempDirectory("hanzi");
		// The trailing "/" lets the extraction path be built by plain concatenation.
		TCFileUtils.inflateCompressedTarStream(new ByteArrayInputStream(Files.readAllBytes(ASSETS.resolve(asset))), dir + "/");
		try (TCFile in = new TCFile(dir.resolve(file).toFile(), "r")) {
			for (char c : characters) {
				// Searches the whole file with tab as the key terminator; a returned line must
				// also begin with c.
				String line = in.seekCharacter(TCFile.newUTF8Decoder(), c, (byte) '\t', 0, (int) in.length());
				if (line == null || line.charAt(0) != c) throw new IllegalStateException(file + ": " + c + " not found");
			}
		}
	}

	static String enc(int value) { return TCStringUtils.encodedStringFromInt(value); }

	static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

	/**
	 * Backslashes are escaped first so the ones added for quotes are not doubled.
	 */
	static String quote(String text) { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			// The -1 limit keeps trailing empty fields, so blank columns still count toward a
			// row's length.
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
		}
		return rows;
	}

	/** A ustar archive (name, mode, size, checksum, type '0') of the files, gzip-compressed. */
	static byte[] gzipTar(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				byte[] header = new byte[512], data = file.getValue();
				// Header fields at their ustar offsets: name 0, mode 100, uid 108, gid 116.
				put(header, 0, file.getKey()); put(header, 100, "0000644"); put(header, 108, "0000000"); put(header, 116, "0000000");
				// Size is 11 octal digits; mtime is zero.
				put(header, 124, String.format("%011o", data.length)); put(header, 136, "00000000000");
				// The checksum field is summed as eight spaces, as ustar requires, before the real
				// value replaces it.
				put(header, 148, "        "); header[156] = '0'; put(header, 257, "ustar"); put(header, 263, "00");
				int sum = 0;
				for (byte b : header) sum += b & 0xff;
				// The checksum is written as six octal digits followed by NUL and space.
				put(header, 148, String.format("%06o", sum)); header[154] = 0; header[155] = ' ';
				gzip.write(header);
				gzip.write(data);
				// Pads data to a 512-byte boundary: 1000 bytes get 24 zeros, 1024 get none.
				gzip.write(new byte[(512 - data.length % 512) % 512]);
			}
			// Two zero blocks mark the end of the archive.
			gzip.write(new byte[1024]);
		}
		return bytes.toByteArray();
	}

	static void put(byte[] header, int offset, String text) {
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		// No terminator is copied; the untouched header bytes are already zero, so every field
		// ends NUL-padded.
		System.arraycopy(b, 0, header, offset, b.length);
	}
}
