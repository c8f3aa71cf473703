// Builds the bundled dictionary in src/main/assets from the readable lists beside this file
// (words.tsv, groups.tsv, variants.tsv, similar.tsv). Not part of the app. From the project root:
//
//   mvn -q -o compile
//   java -cp target/classes:$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.78.1/bcprov-jdk18on-1.78.1.jar \
//        tools/dictionary/BuildDictionary.java
//
// Translations are encrypted as TCPlatformCryptoUtils.decryptStringBytes reads them, under the key
// that the app's own Content.content() gives; the key is only held in memory, never written out.
// The files are checked afterwards with the app's own readers (TCFile, TCFileUtils).

import com.quanetia.content.Content;
import com.quanetia.trainchinese.shared.model.TCFile;
import com.quanetia.trainchinese.shared.utils.TCFileUtils;
import com.quanetia.trainchinese.shared.utils.TCInputStream;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Builds every asset in memory, writes the files, and only then runs check, so a failing check
 * throws after the new files are already written.
 */
public class BuildDictionary {
	static final Path SRC = Paths.get("tools/dictionary"), ASSETS = Paths.get("src/main/assets");
	static final String[] LANGUAGE_INDEXES = {"offline.enindex", "offline.esindex", "offline.ruindex"};
	/**
	 * 1 + 2 + 4 = 7, so every stub carries the digit '7', marking all three languages.
	 */
	static final char ALL_LANGUAGES = '0' + 7; // the stub's language bits: en 1, es 2, ru 4

	/**
	 * One words.tsv row: id, simplified, traditional, pinyin, "|"-separated types and measure
	 * words, link ids (kept already encoded), list ids, frequency, and translations in
	 * LANGUAGE_INDEXES order.
	 */
	record Entry(int id, String simp, String trad, String pinyin, String[] types, String[] measureWords,
			String links, List<Integer> lists, int frequency, String[] translations) {
		/**
		 * The slashes make "m" match only a whole tag: "n/m" gives "/n/m/", which contains "/m/",
		 * while "nm" does not match.
		 */
		boolean isMeasureWord() { return ("/" + types[0] + "/").contains("/m/"); }
	}

	public static void main(String[] args) throws Exception {
		List<Entry> entries = new ArrayList<>();
		for (String[] f : rows("words.tsv")) {
			List<Integer> lists = new ArrayList<>();
			for (String list : f[7].split(" ")) if (!list.isEmpty()) lists.add(Integer.parseInt(list));
			StringBuilder links = new StringBuilder();
			for (String link : f[6].split(" ")) if (!link.isEmpty()) links.append(links.length() > 0 ? " " : "").append(enc(Integer.parseInt(link)));
			// An empty measure-word cell becomes two empty fields; a filled cell must hold both
			// parts around "|", because index 1 is read later.
			entries.add(new Entry(Integer.parseInt(f[0]), f[1], f[2], f[3], f[4].split("\\|"), f[5].isEmpty() ? new String[] {"", ""} : f[5].split("\\|"),
					links.toString(), lists, Integer.parseInt(f[8]), new String[] {f[9], f[10], f[11]}));
		}
		entries.sort((a, b) -> Integer.compare(a.id, b.id));

		// offline.entries: one empty-key line first (it reads as -1, below every id), so that
		// every entry's byte offset is above its id (TCDictionaryStore seeks an id from byte = id).
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding());
		// AES accepts only 16-, 24- or 32-byte keys, so init throws if the UTF-8 bytes of
		// Content.content() have any other length.
		cipher.init(true, new ParametersWithIV(new KeyParameter(Content.content().getBytes(StandardCharsets.UTF_8)), new byte[16]));
		ByteArrayOutputStream entriesFile = new ByteArrayOutputStream();
		// This line is 42 bytes, so the first entry starts at byte 42 and its id must be below 42.
		write(entriesFile, "\tbundled dictionary entries, sorted by id\n");
		Map<Integer, Integer> offsets = new LinkedHashMap<>();
		for (Entry e : entries) {
			// The offset is taken before writing, so it points at the line's first byte, where its
			// encoded id starts.
			offsets.put(e.id, entriesFile.size());
			StringBuilder line = new StringBuilder();
			field(line, enc(e.id)); field(line, e.simp); field(line, e.trad); field(line, e.pinyin);
			for (String type : e.types) field(line, type);
			// Each translation is encrypted on its own and Base64-encoded, which keeps tabs and
			// newlines out of the field; an empty translation still gives one 16-byte block.
			for (String translation : e.translations) field(line, Base64.getEncoder().encodeToString(encrypt(cipher, translation)));
			for (int l = 0; l < 3; l++) field(line, e.links);
			field(line, ""); field(line, ""); // two fields the reader skips
			field(line, e.measureWords[0]); field(line, e.measureWords[1]);
			write(entriesFile, line.append('\n').toString());
		}

		// The search indexes: per word, the stubs of the entries holding it, then a newline; the
		// .offsets JSON gives the sorted words and where each word's stubs start.
		Map<String, byte[]> archive = new LinkedHashMap<>();
		archive.put("offline.entries", entriesFile.toByteArray());
		List<Map<String, Map<Integer, String>>> indexes = new ArrayList<>();
		// The five indexes follow the order of names: characters, pinyin, then the three
		// translations. Each TreeMap sorts its words, which fixes the order in .offsets.
		for (int i = 0; i < 5; i++) indexes.add(new TreeMap<>());
		for (Entry e : entries) {
			int offset = offsets.get(e.id), length = e.simp.codePointCount(0, e.simp.length());
			List<String> chars = new ArrayList<>(), tradChars = new ArrayList<>();
			e.simp.codePoints().forEach(cp -> chars.add(new String(Character.toChars(cp))));
			e.trad.codePoints().forEach(cp -> tradChars.add(new String(Character.toChars(cp))));
			// The simplified form goes first, so a character found in both forms keeps the
			// simplified form's stub, because addStub keeps the first stub per offset.
			for (List<String> form : List.of(chars, tradChars))
				for (String c : form)
					if (Character.UnicodeScript.of(c.codePointAt(0)) == Character.UnicodeScript.HAN)
						addStub(indexes.get(0), c, offset, length, form, e.frequency, length == 1 ? '*' : null, form);
			List<String> syllables = List.of(e.pinyin.toLowerCase(Locale.ROOT).split(" ")), toneless = new ArrayList<>();
			// Only a final tone digit 1–5 is removed, so "ni3" is indexed under both "ni3" and
			// "ni".
			for (String s : syllables) toneless.add(s.replaceAll("[1-5]$", ""));
			for (List<String> form : List.of(syllables, toneless))
				for (String s : form) addStub(indexes.get(1), s, offset, length, form, e.frequency, form.size() == 1 ? '*' : null, form);
			for (int l = 0; l < 3; l++) {
				String text = e.translations[l].toLowerCase(Locale.ROOT);
				// Only the Spanish text (l == 1) has its accented vowels and ñ folded, so
				// "canción" is indexed as "cancion".
				if (l == 1) text = text.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u").replace("ñ", "n");
				List<String> all = words(text);
				// Occurrences count over the whole translation, while positions come from the
				// sense; a word found in several senses keeps the stub from its first sense.
				for (String sense : text.split("[;,]")) {
					List<String> senseWords = words(sense);
					for (String w : senseWords) {
						// A one-word sense gets '*'; otherwise any measure word gets '^', the
						// sense's first word '+' and the rest '-'. In "to eat; meal", "meal" gets
						// '*', "to" gets '+' and "eat" gets '-'.
						Character marker = senseWords.size() == 1 ? '*' : e.isMeasureWord() ? '^' : senseWords.get(0).equals(w) ? '+' : '-';
						addStub(indexes.get(2 + l), w, offset, length, senseWords, e.frequency, marker, all);
					}
				}
			}
		}
		String[] names = {"offline.cindex", "offline.pindex", LANGUAGE_INDEXES[0], LANGUAGE_INDEXES[1], LANGUAGE_INDEXES[2]};
		for (int i = 0; i < 5; i++) {
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			// Builds [["w1","w2"],[0,37]]; the length tests skip the comma before each list's
			// first item, because "[[" is 2 characters and "],[" is 3.
			StringBuilder words = new StringBuilder("[["), starts = new StringBuilder("],[");
			for (Map.Entry<String, Map<Integer, String>> word : indexes.get(i).entrySet()) {
				words.append(words.length() > 2 ? "," : "").append('"').append(word.getKey().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				starts.append(starts.length() > 3 ? "," : "").append(index.size());
				// Stubs follow one another in ascending offset with no separator, and a newline
				// ends each word's group.
				for (String stub : word.getValue().values()) write(index, stub);
				write(index, "\n");
			}
			archive.put(names[i], index.toByteArray());
			archive.put(names[i] + ".offsets", words.append(starts).append("]]").toString().getBytes(StandardCharsets.UTF_8));
		}
		// Writes the entry count and the highest id (the list is sorted), each followed by a
		// space; an empty words.tsv makes get(-1) throw.
		archive.put("public.info", (enc(entries.size()) + " " + enc(entries.get(entries.size() - 1).id) + " ").getBytes(StandardCharsets.UTF_8));

		// Folders and lists, read in place from the APK: public.structure.mp3 and public.stubs.mp3.
		StringBuilder structure = new StringBuilder(enc(1) + " "), stubs = new StringBuilder(enc(1) + " ");
		// Columns are: id, parent id, a flag where "1" marks a list holding words, one more
		// number, and text copied as is to the end of the line.
		List<String[]> groups = rows("groups.tsv");
		Map<Integer, List<Integer>> listWords = new TreeMap<>();
		for (String[] g : groups) if (g[2].equals("1")) listWords.put(Integer.parseInt(g[0]), new ArrayList<>());
		// Entries run in id order, so each list's ids ascend; a list id not flagged "1" in
		// groups.tsv gives null here and stops the build.
		for (Entry e : entries) for (int list : e.lists) listWords.get(list).add(e.id);
		for (String[] g : groups) {
			int id = Integer.parseInt(g[0]);
			structure.append(enc(id)).append(' ').append(enc(Integer.parseInt(g[1]))).append(' ').append(enc(count(id, groups, listWords))).append(' ')
					.append(enc(Integer.parseInt(g[2]))).append(' ').append(enc(Integer.parseInt(g[3]))).append(' ').append(enc(0)).append(' ').append(g[4]).append('\n');
		}
		for (Map.Entry<Integer, List<Integer>> list : listWords.entrySet()) {
			stubs.append(enc(list.getKey())).append(' ');
			for (int id : list.getValue()) stubs.append(enc(id)).append(' ');
			stubs.append('\n');
		}

		// variants.mp3 (a character, then the one the dictionary uses) and similarChars.mp3 (a
		// character, then the ones often mistaken for it), both sorted by code point.
		TreeMap<Integer, String> variants = new TreeMap<>(), similar = new TreeMap<>();
		// Only the first code point of each cell is used, and a later row for the same character
		// replaces the earlier line.
		for (String[] v : rows("variants.tsv")) variants.put(v[0].codePointAt(0), enc(v[0].codePointAt(0)) + " " + enc(v[1].codePointAt(0)) + " \n");
		for (String[] s : rows("similar.tsv")) {
			// For a row of three characters A, B, C, A's line gains B and C, B's line gains A and
			// C, and so on.
			int[] cps = s[0].codePoints().toArray();
			for (int cp : cps) {
				// Extends the character's line built so far, so a character in several rows
				// gathers all its partners; setLength drops the newline first.
				StringBuilder line = new StringBuilder(similar.getOrDefault(cp, enc(cp) + " \n"));
				line.setLength(line.length() - 1);
				for (int other : cps) if (other != cp) line.append(enc(other)).append(' ');
				similar.put(cp, line.append('\n').toString());
			}
		}

		Files.createDirectories(ASSETS);
		Files.write(ASSETS.resolve("public.mp3"), gzipTar(archive));
		Files.writeString(ASSETS.resolve("public.structure.mp3"), structure);
		Files.writeString(ASSETS.resolve("public.stubs.mp3"), stubs);
		Files.writeString(ASSETS.resolve("variants.mp3"), String.join("", variants.values()));
		Files.writeString(ASSETS.resolve("similarChars.mp3"), String.join("", similar.values()));
		check(archive.get("offline.entries"), offsets, listWords, variants.keySet(), similar.keySet());
		System.out.println("Wrote " + entries.size() + " entries, " + groups.size() + " groups, " + variants.size() + " variants, "
				+ similar.size() + " similar-character lines to " + ASSETS);
	}

	/** Adds an entry's stub under word: offset, length, position, frequency, then occurrences, marker and language bits. */
	static void addStub(Map<String, Map<Integer, String>> index, String word, int offset, int length, List<String> component,
			int frequency, Character exactMarker, List<String> all) {
		// Stubs are keyed by entry offset in a TreeMap, so they come out in file order whatever
		// order they were added in.
		Map<Integer, String> stubs = index.computeIfAbsent(word, w -> new TreeMap<>());
		if (stubs.containsKey(offset)) return; // the first (best placed) sense or form wins
		int occurrences = (int) all.stream().filter(word::equals).count();
		char marker = exactMarker != null ? exactMarker : component.indexOf(word) == 0 ? '+' : '-';
		// For example, offset 42, length 2, position 0, frequency 5, one occurrence and '+' give
		// enc(42), enc(2), enc(0) and enc(5), each followed by a tab, then "1+7". Counts above 9
		// are written as 9.
		stubs.put(offset, enc(offset) + "\t" + enc(length) + "\t" + enc(component.indexOf(word)) + "\t" + enc(frequency) + "\t"
				+ (char) ('0' + Math.min(occurrences, 9)) + marker + ALL_LANGUAGES);
	}

	/**
	 * A flagged list counts its own words; any other group counts the distinct word ids in every
	 * group below it, so sublists holding {1,2} and {2,3} give 3.
	 */
	static int count(int group, List<String[]> groups, Map<Integer, List<Integer>> listWords) {
		if (listWords.containsKey(group)) return listWords.get(group).size();
		java.util.Set<Integer> words = new java.util.TreeSet<>();
		for (String[] g : groups) if (Integer.parseInt(g[1]) == group && Integer.parseInt(g[0]) != group) collect(Integer.parseInt(g[0]), groups, listWords, words);
		return words.size();
	}

	/**
	 * Follows child groups depth first without a visited set, so groups.tsv must form a tree below
	 * the start group.
	 */
	static void collect(int group, List<String[]> groups, Map<Integer, List<Integer>> listWords, java.util.Set<Integer> words) {
		if (listWords.containsKey(group)) words.addAll(listWords.get(group));
		for (String[] g : groups) if (Integer.parseInt(g[1]) == group) collect(Integer.parseInt(g[0]), groups, listWords, words);
	}

	static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		// (?U) makes \w Unicode-aware, so Cyrillic and accented letters stay inside words: "to
		// (be) well-off" gives to, be, well, off.
		for (String w : text.split("(?U)[^\\w]+")) if (!w.isEmpty()) words.add(w);
		return words;
	}

	static byte[] encrypt(PaddedBufferedBlockCipher cipher, String text) throws Exception {
		// With PKCS7, the ciphertext length is the UTF-8 length rounded up to the next multiple of
		// 16: 5 bytes give 16, and 16 bytes give 32.
		byte[] in = text.getBytes(StandardCharsets.UTF_8), out = new byte[cipher.getOutputSize(in.length)];
		int length = cipher.processBytes(in, 0, in.length, out, 0);
		// doFinal also resets the cipher, so every translation is encrypted from the same initial
		// state.
		length += cipher.doFinal(out, length);
		return java.util.Arrays.copyOf(out, length);
	}

	static String enc(int value) { return TCStringUtils.encodedStringFromInt(value); }

	static void field(StringBuilder line, String value) { line.append(value).append('\t'); }

	/**
	 * size() counts UTF-8 bytes, so a Chinese character adds three to every later offset.
	 */
	static void write(ByteArrayOutputStream out, String text) { out.writeBytes(text.getBytes(StandardCharsets.UTF_8)); }

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(SRC.resolve(file), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			// Limit -1 keeps trailing empty columns, so a row ending in tabs still has every
			// index.
			String[] fields = line.split("\t", -1);
			for (int i = 0; i < fields.length; i++) if (fields[i].equals("-")) fields[i] = "";
			rows.add(fields);
		}
		return rows;
	}

	/** A ustar archive (name, mode, size, checksum, type '0') of the files, gzip-compressed. */
	static byte[] gzipTar(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				byte[] header = new byte[512], data = file.getValue();
				put(header, 0, file.getKey()); put(header, 100, "0000644"); put(header, 108, "0000000"); put(header, 116, "0000000");
				// The size is written in 11 octal digits, so 1000 bytes give "00000001750".
				put(header, 124, String.format("%011o", data.length)); put(header, 136, "00000000000");
				// The checksum field holds eight spaces while the sum is taken, as ustar requires;
				// type '0' marks a regular file.
				put(header, 148, "        "); header[156] = '0'; put(header, 257, "ustar"); put(header, 263, "00");
				int sum = 0;
				for (byte b : header) sum += b & 0xff;
				// Writes six octal digits, a NUL, and the eighth space kept from before, so a sum
				// of 4000 gives "007640".
				put(header, 148, String.format("%06o", sum)); header[154] = 0;
				gzip.write(header);
				gzip.write(data);
				// Pads the data to a 512-byte boundary: 1000 bytes get 24 zeros and 1024 get none,
				// because the outer % 512 turns 512 into 0.
				gzip.write(new byte[(512 - data.length % 512) % 512]);
			}
			gzip.write(new byte[1024]);
		}
		return bytes.toByteArray();
	}

	static void put(byte[] header, int at, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, header, at, b.length);
	}

	/** Finds every entry, list and character again with the app's own readers. */
	static void check(byte[] entries, Map<Integer, Integer> offsets, Map<Integer, List<Integer>> lists, Iterable<Integer> variants,
			Iterable<Integer> similar) throws Exception {
		Path temp = Files.createTempFile("offline", ".entries");
		Files.write(temp, entries);
		try (TCFile file = new TCFile(temp.toFile(), "r")) {
			// Each id is sought from byte 0 and from byte id, and must land exactly on its
			// recorded offset. The id < offset test comes first, because the second search needs
			// the entry to lie beyond byte id.
			for (Map.Entry<Integer, Integer> e : offsets.entrySet())
				for (int from : new int[] {0, e.getKey()})
					if (e.getKey() >= e.getValue() || !file.seekEncodedInt(e.getKey(), (byte) 9, from, entries.length) || file.getFilePointer() != e.getValue())
						throw new IllegalStateException("entry " + e.getKey() + " is not found from byte " + from);
		} finally {
			Files.delete(temp);
		}
		seekAll("public.stubs.mp3", lists.keySet(), 2);
		seekAll("variants.mp3", variants, 0);
		seekAll("similarChars.mp3", similar, 0);
	}

	static void seekAll(String asset, Iterable<Integer> keys, int start) throws IOException {
		int length = (int) Files.size(ASSETS.resolve(asset));
		for (int key : keys) {
			// Opens a fresh stream for each key; a key counts as found only when the seek succeeds
			// and the number read there equals it.
			TCInputStream in = new TCInputStream(new FileInputStream(ASSETS.resolve(asset).toFile()), true);
			boolean found = TCFileUtils.seekEncodedIntInInputStream(key, in, (byte) ' ', (byte) '\n', start, length) && in.readEncodedInt((byte) ' ') == key;
			in.close();
			if (!found) throw new IllegalStateException(asset + ": " + key + " is not found");
		}
	}
}
