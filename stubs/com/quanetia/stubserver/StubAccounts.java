// Part of the stand-in for the app's server (see StubServer): the accounts, each user's cards, lists
// and user fields, kept from what the app uploads, and the replies to registration and synch in the
// reply lines that TCParseUpdateTask reads. Everything is in memory for the life of the process.
//
// Upload forms read here (written by TCLogUpdatesTask and TCCardStore's group log):
//  user changes: "?:<name>" + TAB "key:value" fields (TCServerConstants' user parameter names),
//                "S:<fruitless searches>", "M:<word IDs without audio, comma separated>";
//  card changes: "+:<wordID>" (new on the device), "~:<wordID>" (changed) with TAB "key:value" synch
//                fields (TCCard's and TCAbstractContent's SynchField names, lMd = change time in ms),
//                "=:<wordID>" (unchanged; the device has it);
//  group log:    TCCardStore's, one change a line, fields separated by TAB: "G" gid parent behaviour name
//                (a list or folder made, moved or renamed), "D" gid (deleted), "+" gid wid,wid... (cards put
//                in), "-" gid wid,wid... (cards taken out); other lines ("N" notes asked, "#" traces) are kept.
package com.quanetia.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class StubAccounts {
    static final long DAY = 86400000L;
    /** The bundled dictionary's list (id, simplified, ...), read from the project's folder on first use. */
    static final String DICTIONARY = "tools/dictionary/words.tsv";
    private Map<Integer, String> dictionary;
    /** New cards a free account may add in one week (Monday to Monday, UTC). */
    static final int FREE_CARDS_PER_WEEK = 20;
    static final int FREE_MAX_LISTS = 2;
    static final String[] USER_SETTINGS = {"masterTrainingMode", "startTrainingMode", "learningCondition", "charType",
            "flexTraining", "chineseLevel", "daysBetweenRep"};

    public static class Card {
        public final Map<String, String> fields = new HashMap<>();
        final long created;
        long modified, deleted;
        /** (time, 0 unlearned / 1 sleeping / 2 learned) whenever the status class changed. */
        final List<long[]> history = new ArrayList<>();

        Card(long now) { created = modified = now; }

        void setStatus(long now, int status) {
            fields.put("ST", "" + status);
            int c = statusClass(status);
            if (history.isEmpty() || history.get(history.size() - 1)[1] != c) history.add(new long[]{now, c});
        }

        /** The status class at time t, or -1 if the card did not exist then. */
        int classAt(long t) {
            if (created > t || (deleted != 0 && deleted <= t)) return -1;
            int c = 0;
            for (long[] h : history) if (h[0] <= t) c = (int) h[1];
            return c;
        }
    }

    public static class Group {
        public int id, parent, behaviour, premium, icon;
        public String name;
        public final Set<Integer> words = new TreeSet<>();
    }

    public static class Account {
        public final String name, email;
        public String password;
        public final int id;
        public int kind, maxLists = FREE_MAX_LISTS;
        /** Subscription end in seconds since 1970 (0: none). */
        public long expiry;
        final long created;
        public final Map<String, String> settings = new HashMap<>();
        public final Map<Integer, Card> cards = new TreeMap<>();
        public final Map<Integer, Group> groups = new TreeMap<>();
        public final List<String> fruitlessSearches = new ArrayList<>(), groupTraces = new ArrayList<>();
        int structureVersion;

        Account(int id, String name, String email, String password, long now) {
            this.id = id; this.name = name; this.email = email; this.password = password; this.created = now;
            putGroup(1, 0, 0, "");
            putGroup(2, 1, 2, "Мои слова"); // in the app's language
        }

        /** Makes or changes a folder (behaviour 0), list (1) or default list (2). */
        public Group putGroup(int gid, int parent, int behaviour, String name) {
            Group g = groups.get(gid);
            if (g == null) groups.put(gid, g = new Group());
            g.id = gid; g.parent = parent; g.behaviour = behaviour; g.name = name;
            structureVersion++;
            return g;
        }

        /** Stores a card as a synch would, with its synch fields (wID, CH, PY, T, ST...). */
        public Card putCard(Map<String, String> synchFields, long now) {
            int wid = Integer.parseInt(synchFields.get("wID"));
            Card c = cards.get(wid);
            if (c == null || c.deleted != 0) cards.put(wid, c = new Card(now));
            c.fields.putAll(synchFields);
            c.modified = now;
            int st = parseInt(synchFields.get("ST"), 0);
            c.setStatus(now, st == 16 ? 6 : st == 18 ? 28 : st);
            return c;
        }

        Card liveCard(int wid) {
            Card c = cards.get(wid);
            return c == null || c.deleted != 0 ? null : c;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();

    public synchronized Account account(String name) { return accounts.get(name); }

    synchronized Account accountWithID(String id) {
        for (Account a : accounts.values()) if (("" + a.id).equals(id)) return a;
        return null;
    }

    /** A word's Chinese: from a card that carries it, else from the bundled dictionary's own list, every word of which the server knows. */
    synchronized String chineseOfWord(int wid) throws IOException {
        for (Account a : accounts.values()) {
            Card c = a.cards.get(wid);
            if (c != null && c.fields.get("CH") != null) return c.fields.get("CH");
        }
        if (dictionary == null) {
            dictionary = new HashMap<>();
            for (String line : Files.readAllLines(Path.of(DICTIONARY), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length > 1) dictionary.put(parseInt(f[0], -1), f[1]);
            }
        }
        return dictionary.get(wid);
    }

    /** Null when the name and password match an account. */
    synchronized String refusalForLogin(String name, String password) {
        Account a = accounts.get(name);
        if (a == null) return "UserPasswordFailure";
        return a.password.equals(password) ? null : "WRONG_PASSWORD";
    }

    /** Registration (register.php): the user line of the new account, or an abort line naming the refusal. */
    public synchronized byte[] register(Map<String, String> p, long now) {
        String name = trim(p.get("uname")), email = trim(p.get("email")), pw = p.get("pw") == null ? "" : p.get("pw");
        String refusal = null;
        Account same = accounts.get(name);
        if (name.length() < 3) refusal = "NICKNAME_TOO_SHORT";
        else if (name.length() > 34) refusal = "NICKNAME_TOO_LONG";
        else if (name.matches(".*[&%\"'@\\t|].*")) refusal = "WRONG_NICKNAME";
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) refusal = "WRONG_EMAIL";
        else if (same != null && same.email.equalsIgnoreCase(email) && same.password.equals(pw) && now - same.created < 600000)
            refusal = "REGISTRATION_IN_PROCESS";
        else if (same != null) refusal = "NICKNAME_ALREADY_USED";
        else for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) refusal = "EMAIL_ALREADY_USED";
        if (refusal == null && pw.length() < 5) refusal = "WRONG_PASSWORD";
        Reply r = new Reply();
        if (refusal != null) {
            r.line(">:" + refusal);
        } else {
            Account a = new Account(accounts.size() + 1, name, email, pw, now);
            accounts.put(name, a);
            r.line(userLine(a, now));
        }
        return r.bytes();
    }

    /** A synch (synchiPhone5.91.php): applies the uploaded changes and answers what the device lacks. */
    public synchronized byte[] synch(Map<String, String> p, Map<String, byte[]> files, StubServer server, long now) throws IOException {
        Reply r = new Reply();
        String refusal = refusalForLogin(p.get("uname"), p.get("pw"));
        if (refusal != null) return r.line(">:" + refusal).bytes();
        Account a = accounts.get(p.get("uname"));

        long lastSynch = 0;
        List<Integer> missingAudio = new ArrayList<>();
        for (String[] l : lines(files.get("userChanges"))) {
            Map<String, String> f = fields(l);
            if (l[0].startsWith("?:")) {
                for (String key : USER_SETTINGS) if (f.containsKey(key)) a.settings.put(key, f.get(key));
                lastSynch = 1000 * parseInt(f.get("lastSuccessfulSynchDate"), 0);
            } else if (l[0].startsWith("S:") && l[0].length() > 2) {
                a.fruitlessSearches.add(l[0].substring(2));
            } else if (l[0].startsWith("M:")) {
                for (String id : l[0].substring(2).split(",")) if (!id.isEmpty()) missingAudio.add(Integer.parseInt(id));
            }
        }

        Set<Integer> onDevice = new HashSet<>(), sent = new HashSet<>();
        List<Integer> processed = new ArrayList<>(), deleted = new ArrayList<>();
        for (String[] l : lines(files.get("cardChanges"))) {
            if (l[0].length() < 3 || l[0].charAt(1) != ':') continue;
            char verb = l[0].charAt(0);
            int wid = Integer.parseInt(l[0].substring(2));
            onDevice.add(wid);
            Card c = a.liveCard(wid);
            if (verb == '=') {
                if (c == null) deleted.add(wid);
                continue;
            }
            Map<String, String> f = fields(l);
            sent.add(wid);
            // A change older than the server's own (from elsewhere) loses: the device gets the server's card back.
            if (c != null && verb == '~' && parseLong(f.get("lMd"), now) < c.modified) continue;
            if (c == null && verb == '~') { deleted.add(wid); continue; }
            f.remove("lMd");
            f.put("wID", "" + wid);
            if ("19".equals(f.get("ST"))) {
                if (c != null) c.deleted = now;
                deleted.add(wid);
                continue;
            }
            a.putCard(f, now);
            processed.add(wid);
        }
        for (String[] l : lines(files.get("groupChanges"))) applyGroupChange(a, l);

        r.line(userLine(a, now));
        r.payload("T:" + a.structureVersion, structure(a));
        r.payload("U:" + a.structureVersion, contents(a));
        if (!deleted.isEmpty()) r.line("-:" + join(deleted));
        for (Card c : a.cards.values()) {
            int wid = Integer.parseInt(c.fields.get("wID"));
            if (c.deleted != 0 || processed.contains(wid)) continue;
            if (!onDevice.contains(wid)) r.line("+:" + wid + tabbed(c.fields));
            else if (sent.contains(wid) || c.modified >= lastSynch) r.line("~:" + wid + tabbed(c.fields));
        }
        if (!processed.isEmpty()) r.line("P:" + join(processed));
        r.line("Q:1");
        statistics(a, now, r);
        for (int wid : missingAudio) {
            Card c = a.liveCard(wid);
            byte[] mp3 = c == null ? null : server.audio(chineseOfWord(wid));
            if (mp3 != null && mp3.length > 0) r.payload("A:" + wid, mp3);
        }
        return r.bytes();
    }

    private static void applyGroupChange(Account a, String[] l) {
        try {
            switch (l[0]) {
                case "G":
                    a.putGroup(Integer.parseInt(l[1]), Integer.parseInt(l[2]), Integer.parseInt(l[3]), l.length > 4 ? l[4] : "");
                    return;
                case "D":
                    a.groups.remove(Integer.parseInt(l[1]));
                    a.structureVersion++;
                    return;
                case "+":
                case "-":
                    Group g = a.groups.get(Integer.parseInt(l[1]));
                    for (String wid : l[2].split(",")) {
                        if (g == null) break;
                        if (l[0].equals("+")) g.words.add(Integer.parseInt(wid));
                        else g.words.remove(Integer.parseInt(wid));
                    }
                    return;
                default:
                    a.groupTraces.add(String.join("\t", l));
            }
        } catch (RuntimeException e) {
            a.groupTraces.add(String.join("\t", l));
        }
    }

    private String userLine(Account a, long now) {
        StringBuilder s = new StringBuilder("?:" + a.name);
        s.append("\tuserId:").append(a.id).append("\tlastSuccessfulSynchDate:").append(now / 1000)
                .append("\tuseHttps:1\tsubscExpiration:").append(a.expiry).append("\tuserKind:").append(a.kind)
                .append("\tmaxNumberLists:").append(a.maxLists).append("\tmoreSynchs:0");
        if (!a.settings.containsKey("flexTraining")) s.append("\tflexTraining:1");
        for (Map.Entry<String, String> e : a.settings.entrySet()) s.append('\t').append(e.getKey()).append(':').append(e.getValue());
        if (a.kind == 0) {
            // This week's allowance of new cards, less those added since the week began, then next week's.
            long weekStart = (now / DAY - (now / DAY + 3) % 7) * DAY;
            int added = 0;
            for (Card c : a.cards.values()) if (c.created >= weekStart) added++;
            s.append("\ttimeWk0:").append((weekStart + 7 * DAY) / 1000).append("\tcardsWk0:").append(Math.max(0, FREE_CARDS_PER_WEEK - added))
                    .append("\ttimeWk1:").append((weekStart + 14 * DAY) / 1000).append("\tcardsWk1:").append(FREE_CARDS_PER_WEEK);
        }
        return s.toString();
    }

    /** The card store's structure file: version, then a line per group, the root first. */
    static byte[] structure(Account a) {
        StringBuilder s = new StringBuilder(enc(a.structureVersion)).append(' ');
        for (Group g : a.groups.values()) {
            int count = 0;
            for (int wid : g.words) if (a.liveCard(wid) != null) count++;
            s.append(enc(g.id)).append(' ').append(enc(g.parent)).append(' ').append(enc(count)).append(' ').append(enc(g.behaviour))
                    .append(' ').append(enc(g.premium)).append(' ').append(enc(g.icon)).append(' ').append(g.name).append('\n');
        }
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The card store's contents file: version, then for each group in ascending ID order its word IDs. */
    static byte[] contents(Account a) {
        StringBuilder s = new StringBuilder(enc(a.structureVersion)).append(' ');
        for (Group g : a.groups.values()) {
            s.append(enc(g.id)).append(' ');
            for (int wid : g.words) if (a.liveCard(wid) != null) s.append(enc(wid)).append(' ');
            s.append('\n');
        }
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Learned, sleeping and unlearned card counts for the last 7 days, 8 weeks and 6 months, from each card's history. */
    private static void statistics(Account a, long now, Reply r) {
        long today = now / DAY * DAY;
        int[][] ranges = {{4, 7, 1}, {5, 8, 7}, {6, 6, 30}};
        for (int[] range : ranges) {
            for (int i = range[1] - 1; i >= 0; i--) {
                long t = Math.min(now, range[0] == 4 ? today + DAY - 1 - i * DAY : now - i * range[2] * DAY);
                int[] n = new int[3];
                for (Card c : a.cards.values()) if (c.classAt(t) >= 0) n[c.classAt(t)]++;
                r.line("@:" + t / 1000 + "\tT:" + range[0] + "\tL:" + n[2] + "\tP:" + n[1] + "\tU:" + n[0]);
            }
        }
    }

    static int statusClass(int status) {
        return status == 6 || status == 16 ? 1 : status == 18 || status == 28 ? 2 : 0;
    }

    /** Base-92 digits (bytes 35..126), most significant first, as TCFile reads them. */
    static String enc(int i) {
        String s = "";
        do s = (char) (i % 92 + 35) + s; while ((i /= 92) != 0);
        return s;
    }

    /** The lines of an uploaded file, each split at TABs. */
    static List<String[]> lines(byte[] file) {
        List<String[]> out = new ArrayList<>();
        if (file == null) return out;
        for (String line : new String(file, StandardCharsets.UTF_8).split("\n")) if (!line.isEmpty()) out.add(line.split("\t"));
        return out;
    }

    static Map<String, String> fields(String[] line) {
        Map<String, String> f = new HashMap<>();
        for (int i = 1; i < line.length; i++) {
            int colon = line[i].indexOf(':');
            if (colon > 0) f.put(line[i].substring(0, colon), line[i].substring(colon + 1));
        }
        return f;
    }

    static String tabbed(Map<String, String> f) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet())
            s.append('\t').append(e.getKey()).append(':').append(e.getValue().replace('\t', ' ').replace('\n', '|'));
        return s.toString();
    }

    static String join(List<Integer> ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(s.length() > 0 ? "," : "").append(id);
        return s.toString();
    }

    static String trim(String s) { return s == null ? "" : s.trim(); }

    static long parseLong(String s, long otherwise) {
        try { return Long.parseLong(s); } catch (RuntimeException e) { return otherwise; }
    }

    static int parseInt(String s, int otherwise) {
        try { return Integer.parseInt(s); } catch (RuntimeException e) { return otherwise; }
    }

    /** Reply lines "verb:main TAB key:value...", and binary payloads announced by a header ending in "{". */
    static class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Reply line(String line) {
            out.writeBytes((line + "\n").getBytes(StandardCharsets.UTF_8));
            return this;
        }

        void payload(String header, byte[] data) {
            line(header + "\tS:" + data.length + "{");
            out.writeBytes(data);
            out.writeBytes("\n\n".getBytes(StandardCharsets.UTF_8));
        }

        byte[] bytes() { return out.toByteArray(); }
    }
}
