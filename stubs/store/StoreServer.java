/*
 * Each HTTP exchange runs through handle while holding the server's lock, so the session, pending
 * and counter maps are only touched under that lock; a null answer or a caught exception becomes
 * an empty 404. POST bodies go to post, which picks activate, resync or request from the second
 * byte, and only that path saves the sessions afterwards. A code taken by takeCode waits in the
 * pending map until one activation post removes it. A request is accepted only under a counter
 * within eight after the last accepted one; its commands are then answered, and the reply is cut
 * into encrypted, MAC'd chunks.
 */
package store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the music store's content server, which can't be had: a small working replacement
 * that speaks the MIDlet's protocol (activation, resync, MAC'd and encrypted requests) over HTTP on
 * a loopback port, and answers its commands from a readable data file (store.txt). Activation codes
 * come by HTTP GET (/sms?sms=code) or as SMS texts from the phone stand-in (POST /gateway). Sessions, keys,
 * counters and rights live in memory, and in a sessions file when one is named: read at start,
 * written after each request. Billing is a stand-in too: it answers unpaid.
 *
 * <p>Usage: {@code StoreServer <port> [data file [sessions file]]}.
 */
public final class StoreServer {
    /** The stand-in's own data file. */
    public static final Path DATA = Paths.get("stubs/store/store.txt");
    private static final int CHUNK = 2048 - 20;
    private static final int COUNTER_WINDOW = 8;

    /** Billing stand-in: says whether a purchase of the song is paid. It answers unpaid. */
    public volatile IntPredicate billing = songId -> false;
    /** "usermessage" or "disabled" with its text, sent after every reply; null for none. */
    public volatile String[] message;

    private final HttpServer http;
    /** The data's settings (serial, program, programurl, regstr): a test may change them. */
    public final Map<String, String> settings = new HashMap<>();
    private final List<String> regcodes = new ArrayList<>();
    private final Map<Integer, String[]> songs = new LinkedHashMap<>();
    private final byte[] catalog;
    private final SecureRandom random = new SecureRandom();
    /** Pending activations from the code step: SHA1(I) to I | SHA1(T). */
    private final Map<String, byte[]> pending = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Where the sessions are kept, one a line: id, keys, counter, then songid=url for each right; or null. */
    private final Path sessionsFile;

    private static final class Session {
        final byte[] id;
        byte[] send, recv, mac, resync;
        int counter;
        final Map<Integer, String> rights = new LinkedHashMap<>();

        Session(byte[] id, byte[] keys) {
            this.id = id;
            setKeys(keys);
        }

        void setKeys(byte[] keys) {
            send = Arrays.copyOfRange(keys, 0, 16);
            recv = Arrays.copyOfRange(keys, 16, 32);
            mac = Arrays.copyOfRange(keys, 32, 48);
            resync = Arrays.copyOfRange(keys, 48, 64);
            counter = 0;
        }
    }

    public StoreServer(int port, Path data) throws IOException {
        this(port, data, null);
    }

    public StoreServer(int port, Path data, Path sessionsFile) throws IOException {
        this.sessionsFile = sessionsFile;
        if (sessionsFile != null && Files.exists(sessionsFile)) {
            for (String line : Files.readAllLines(sessionsFile, StandardCharsets.ISO_8859_1)) {
                String[] fields = line.split(" ");
                Session session = new Session(HexFormat.of().parseHex(fields[0]), HexFormat.of().parseHex(fields[1]));
                session.counter = Integer.parseInt(fields[2]);
                for (int i = 3; i < fields.length; i++) {
                    int eq = fields[i].indexOf('=');
                    session.rights.put(Integer.valueOf(fields[i].substring(0, eq)), fields[i].substring(eq + 1));
                }
                sessions.put(fields[0], session);
            }
        }
        List<String> genres = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.ISO_8859_1)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String name = line.substring(0, eq), value = line.substring(eq + 1);
            if (name.equals("song")) {
                String[] song = value.split("\\|");
                songs.put(Integer.valueOf(song[4]), song);
            } else if (name.equals("genre")) {
                genres.add(value);
            } else if (name.equals("regcode")) {
                regcodes.add(value);
            } else if (name.equals("usermessage") || name.equals("disabled")) {
                message = new String[] {name, value};
            } else {
                settings.put(name, value);
            }
        }
        catalog = new CatalogWriter(Integer.parseInt(settings.get("serial")), genres, songs.values()).toBytes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Path data = args.length > 1 ? Paths.get(args[1]) : DATA;
        StoreServer server = new StoreServer(Integer.parseInt(args[0]), data, args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("Store server on " + server.url());
    }

    /** The server's address, for Cymeza-Host. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every session, as a server does when they expire. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            synchronized (this) {
                if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/sms")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    answer = takeCode(URLDecoder.decode(query.substring(query.indexOf('=') + 1), "ISO-8859-1"));
                } else if (exchange.getRequestURI().getPath().equals("/gateway")) {
                    answer = sms(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                } else if (exchange.getRequestMethod().equals("POST")) {
                    answer = post(exchange.getRequestBody().readAllBytes());
                    saveSessions();
                } else {
                    answer = null;
                }
            }
        } catch (RuntimeException | IOException | java.security.GeneralSecurityException e) {
            e.printStackTrace();
            answer = null;
        }
        if (answer == null) {
            status = 404;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private void saveSessions() throws IOException {
        if (sessionsFile == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (Session session : sessions.values()) {
            StringBuilder line = new StringBuilder(hex(session.id)).append(' ')
                    .append(hex(concat(session.send, session.recv, session.mac, session.resync))).append(' ').append(session.counter);
            for (Map.Entry<Integer, String> right : session.rights.entrySet()) {
                line.append(' ').append(right.getKey()).append('=').append(right.getValue());
            }
            lines.add(line.toString());
        }
        Files.write(sessionsFile, lines, StandardCharsets.ISO_8859_1);
    }

    /** SMS gateway: a text "ACMECO <code>" from a phone is an activation code. */
    private byte[] sms(String text) throws java.security.GeneralSecurityException {
        return text.startsWith("ACMECO ") ? takeCode(text.substring(7)) : null;
    }

    /**
     * Takes an activation code (each byte as two letters, 'A'+high and 'a'+low nibble) of
     * 01 03 | SHA1(T) | I, and keeps it for the activation post. Null for a malformed code.
     */
    private byte[] takeCode(String code) throws java.security.GeneralSecurityException {
        byte[] bytes = new byte[code.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((code.charAt(2 * i) - 'A') << 4 | (code.charAt(2 * i + 1) - 'a'));
        }
        if (bytes.length != 38 || bytes[0] != 1 || bytes[1] != 3) {
            return null;
        }
        byte[] identity = Arrays.copyOfRange(bytes, 22, 38);
        byte[] entry = concat(identity, Arrays.copyOfRange(bytes, 2, 22));
        pending.put(hex(sha1(identity)), entry);
        return "ok".getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] post(byte[] body) throws IOException, java.security.GeneralSecurityException {
        if (body.length < 2 || body[0] != 1) {
            return null;
        }
        switch (body[1]) {
        case 4:
            return activate(body);
        case 6:
            return resync(body);
        case 1:
            return request(body);
        default:
            return null;
        }
    }

    /** 01 04 | SHA1(I) | AES-CTR(I, block 0)(T): a new session, answered in 62 bytes. */
    private byte[] activate(byte[] body) throws java.security.GeneralSecurityException {
        byte[] entry = pending.remove(hex(Arrays.copyOfRange(body, 2, 22)));
        if (entry == null || body.length != 38) {
            return null;
        }
        byte[] identity = Arrays.copyOfRange(entry, 0, 16);
        byte[] nonce = ctr(identity, new byte[16]).doFinal(body, 22, 16);
        if (!Arrays.equals(sha1(nonce), Arrays.copyOfRange(entry, 16, 36))) {
            return null;
        }
        byte[] id = randomBytes(8), serverNonce = randomBytes(32);
        Session session = new Session(id, mgf("activation", nonce, serverNonce));
        sessions.put(hex(id), session);
        byte[] mac = hmac(session.send, new byte[] {2, 0, 0, 0, 1, 5}, id, serverNonce);
        byte[] block = new byte[16];
        block[11] = 1;
        return concat(new byte[] {1, 5}, id, ctr(identity, block).doFinal(concat(serverNonce, mac)));
    }

    /** 01 06 | id | resync key | MAC: new keys from a fresh nonce, or 01 02 03 when expired. */
    private byte[] resync(byte[] body) throws java.security.GeneralSecurityException {
        Session session = body.length == 46 ? sessions.get(hex(Arrays.copyOfRange(body, 2, 10))) : null;
        if (session == null || !Arrays.equals(Arrays.copyOfRange(body, 10, 26), session.resync)
                || !Arrays.equals(Arrays.copyOfRange(body, 26, 46), hmac(session.mac, new byte[] {1}, Arrays.copyOf(body, 26)))) {
            return new byte[] {1, 2, 3};
        }
        byte[] nonce = randomBytes(32);
        byte[] head = concat(new byte[] {1, 7}, session.id, nonce);
        byte[] answer = concat(head, hmac(session.mac, new byte[] {2}, head));
        session.setKeys(mgf("resynch", session.mac, session.resync, nonce));
        return answer;
    }

    /**
     * 01 01 | id | length | 03 | E(message | MAC): tries the counters after the last one until the
     * MAC holds, then answers in MAC'd, encrypted chunks. What it can't authenticate gets 01 02 03,
     * which fails the client's block check.
     */
    private byte[] request(byte[] body) throws IOException, java.security.GeneralSecurityException {
        Session session = body.length >= 35 ? sessions.get(hex(Arrays.copyOfRange(body, 2, 10))) : null;
        int length = ByteBuffer.wrap(body, 10, 4).getInt();
        if (session == null || length != body.length - 35) {
            return new byte[] {1, 2, 3};
        }
        for (int c = session.counter + 1; c <= session.counter + COUNTER_WINDOW; c++) {
            byte[] plain = ctr(session.recv, block(1, session.id, c)).doFinal(body, 15, length + 20);
            byte[] message = Arrays.copyOf(plain, length);
            byte[] mac = hmac(session.send, new byte[] {1, (byte) (c >> 16), (byte) (c >> 8), (byte) c, 1, 1}, session.id,
                    new byte[] {0, 0, 0, 0, 3}, message);
            if (Arrays.equals(mac, Arrays.copyOfRange(plain, length, length + 20))) {
                session.counter = c;
                return chunks(session, c, answer(session, new String(message, StandardCharsets.ISO_8859_1)));
            }
        }
        return new byte[] {1, 2, 3};
    }

    private byte[] chunks(Session session, int c, byte[] data) throws IOException, java.security.GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(concat(new byte[] {1, 1}, session.id));
        Cipher cipher = ctr(session.recv, block(2, session.id, c));
        int number = 0;
        for (int off = 0; off == 0 || off < data.length; off += CHUNK, number++) {
            byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK));
            byte flags = (byte) (off + CHUNK >= data.length ? 3 : 1);
            byte[] mac = hmac(session.send, new byte[] {2, (byte) (c >> 16), (byte) (c >> 8), (byte) c, 1, 1}, session.id,
                    ByteBuffer.allocate(4).putInt(number).array(), new byte[] {flags}, part);
            out.write(ByteBuffer.allocate(4).putInt(part.length).array());
            out.write(flags);
            out.write(cipher.update(concat(part, mac)));
        }
        return out.toByteArray();
    }

    /** Answers each command of the message, then the server's message if it has one. */
    private byte[] answer(Session session, String message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String command = null;
        Map<String, String> args = new HashMap<>();
        for (String line : (message + "\nend").split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq >= 0 || line.isEmpty()) {
                if (eq >= 0) {
                    args.put(line.substring(0, eq), line.substring(eq + 1));
                }
                continue;
            }
            if (command != null) {
                answer(session, command, args, out);
            }
            command = line.trim();
            args = new HashMap<>();
        }
        String[] note = this.message;
        if (note != null) {
            write(out, "messages", note[0] + "=" + note[1]);
        }
        return out.toByteArray();
    }

    private void answer(Session session, String command, Map<String, String> args, ByteArrayOutputStream out) throws IOException {
        String[] song = args.containsKey("songid") ? songs.get(Integer.valueOf(args.get("songid"))) : null;
        switch (command) {
        case "midpinfo":
            if (settings.get("program").equals(args.get("version"))) {
                write(out, "noprogram");
            } else {
                write(out, "newprogram", "url=" + settings.get("programurl"));
            }
            break;
        case "catinfo":
            write(out, settings.get("serial").equals(args.get("serialnumber")) ? "nocat" : "newcat");
            break;
        case "qcat":
            write(out, "cat", "catid=" + args.get("catid"), "size=" + catalog.length);
            out.write(catalog);
            break;
        case "qclip":
            if (song == null) {
                write(out, "errclip");
            } else {
                byte[] clip = clip(song);
                write(out, "clip", "size=" + clip.length);
                out.write(clip);
            }
            break;
        case "qomabuy":
            if (song != null && billing.test(Integer.parseInt(song[4]))) {
                String url = url() + "/songs/" + song[4] + ".3gp";
                session.rights.put(Integer.valueOf(song[4]), url);
                write(out, "omabuy", "url=" + url);
            } else {
                write(out, "noomabuy");
            }
            break;
        case "qomarights":
            List<String> rights = new ArrayList<>();
            rights.add("omarights");
            for (Map.Entry<Integer, String> right : session.rights.entrySet()) {
                rights.add("right=" + right.getKey() + " " + right.getValue());
            }
            write(out, rights.toArray(new String[0]));
            break;
        case "qregstr":
            write(out, "regstr", "regstr=" + settings.get("regstr"));
            break;
        case "qact":
            write(out, regcodes.contains(args.get("code")) ? "act" : "erract");
            break;
        default:
            write(out, "error");
        }
    }

    /**
     * The preview clip the server makes for a song: a header naming it, then bytes from its id,
     * 30 s long at the 1600 bytes a second the player stand-in counts.
     */
    private static byte[] clip(String[] song) {
        byte[] clip = new byte[30 * 1600];
        byte[] head = ("3gpp stand-in clip of song " + song[4] + " " + song[5] + "\n").getBytes(StandardCharsets.ISO_8859_1);
        new java.util.Random(Integer.parseInt(song[4])).nextBytes(clip);
        System.arraycopy(head, 0, clip, 0, head.length);
        return clip;
    }

    private static void write(ByteArrayOutputStream out, String... lines) throws IOException {
        for (String line : lines) {
            out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    // -- crypto, from the JDK --

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** Counter block: direction | session id | counter (24 bits) | 0 0 0 0. */
    private static byte[] block(int direction, byte[] id, int c) {
        return concat(new byte[] {(byte) direction}, id, new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c, 0, 0, 0, 0});
    }

    private static Cipher ctr(byte[] key, byte[] block) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(block));
        return cipher;
    }

    private static byte[] sha1(byte[]... parts) throws java.security.GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    /** SHA-1 over label | data | i (4 bytes), i = 0, 1, ..., cut to 64 bytes. */
    private static byte[] mgf(String label, byte[]... data) throws java.security.GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = concat(label.getBytes(StandardCharsets.ISO_8859_1), concat(data));
        for (int i = 0; out.size() < 64; i++) {
            out.write(sha1(head, ByteBuffer.allocate(4).putInt(i).array()), 0, 20);
        }
        return Arrays.copyOf(out.toByteArray(), 64);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /**
     * Builds the catalog bytes ("MLmenuData" version 15, little-endian) from the data: genres,
     * then artists, albums and songs of each genre, every distinct name stored once.
     */
    private static final class CatalogWriter {
        private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
        private final Map<String, Integer> offsets = new HashMap<>();
        private final ByteArrayOutputStream entries = new ByteArrayOutputStream();
        private final int serial;
        private int count;

        CatalogWriter(int serial, List<String> extraGenres, Iterable<String[]> songs) {
            this.serial = serial;
            strings.write(0);
            List<String> genres = new ArrayList<>();
            Map<String, String[]> artists = new LinkedHashMap<>(), albums = new LinkedHashMap<>();
            for (String[] song : songs) {
                if (!genres.contains(song[0])) {
                    genres.add(song[0]);
                }
                for (String artist : song[1].split(" & ")) {
                    artists.putIfAbsent(song[0] + "|" + artist, new String[] {song[0], artist});
                }
                albums.putIfAbsent(song[0] + "|" + song[1] + "|" + song[2], song);
            }
            genres.addAll(extraGenres);
            for (String genre : genres) {
                entry(0, 2, name(genre), 0, 0, 0, 0, 0, 0);
            }
            for (String[] artist : artists.values()) {
                entry(0, 3, name(artist[1]), 0, 0, 0, 0, name(artist[0]), 0);
            }
            for (String[] album : albums.values()) {
                entry(0, 4, name(album[2]), 0, 0, artist(album[1]), 0, name(album[0]), 0);
            }
            for (String[] song : songs) {
                entry(Integer.parseInt(song[4]), 5, name(song[5]), Integer.parseInt(song[6]),
                        Integer.parseInt(song[7]) | Integer.parseInt(song[8]) << 8, artist(song[1]), name(song[2]), name(song[0]),
                        name(song[3]));
            }
        }

        /** The offset of a name in the string table, added once. */
        private int name(String name) {
            Integer offset = offsets.get(name);
            if (offset == null) {
                offset = strings.size();
                offsets.put(name, offset);
                byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
                strings.write(bytes, 0, bytes.length);
                strings.write(0);
            }
            return offset;
        }

        /** One artist's name, or for several a 0x1f record listing their names' offsets. */
        private int artist(String artists) {
            String[] names = artists.split(" & ");
            if (names.length == 1) {
                return name(names[0]);
            }
            int[] list = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                list[i] = name(names[i]);
            }
            String key = "\u001f" + artists;
            Integer offset = offsets.get(key);
            if (offset == null) {
                offset = strings.size();
                offsets.put(key, offset);
                strings.write(0x1f);
                for (int name : list) {
                    strings.write(name);
                    strings.write(name >> 8);
                }
                strings.write(0);
                strings.write(0);
            }
            return offset;
        }

        private void entry(int id, int type, int data, int seconds, int price, int artist, int album, int genre, int line) {
            ByteBuffer e = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            e.putInt(id).putShort((short) data).put((byte) type).put((byte) 0).putShort((short) seconds).putShort((short) price)
                    .putShort((short) artist).putShort((short) album).putShort((short) genre).putShort((short) line);
            entries.write(e.array(), 0, 20);
            count++;
        }

        byte[] toBytes() {
            int tableOffset = 84, stringOffset = tableOffset + entries.size();
            ByteBuffer b = ByteBuffer.allocate(stringOffset + strings.size()).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(4, b.capacity() - 8).putInt(12, 15).putInt(16, 0x12345678).putInt(24, serial);
            b.putInt(68, 1).putInt(72, tableOffset).putInt(76, count).putInt(80, stringOffset);
            b.position(tableOffset);
            b.put(entries.toByteArray()).put(strings.toByteArray());
            return b.array();
        }
    }
}
