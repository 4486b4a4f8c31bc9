package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class MessageBundle {

    // -- factory --

    public static final MessageBundle load(String name, String locale)
            throws IOException {

        final Class loader = Runtime.getRuntime().getClass();
        InputStream clazzStream = null;

        // For name "/messages.properties" and locale "es-AR" it tries
        // "/messages_es_AR.properties", then "/messages_es.properties", then the bare name; null
        // locales or locales shorter than two characters go straight to the bare name.
        if (locale != null && locale.length() >= 2) {
            final int dot = name.lastIndexOf('.');
            final String base = name.substring(0, dot);
            final String type = name.substring(dot);
            locale = locale.replace('-', '_');
            clazzStream = loader.getResourceAsStream(base+"_"+locale+type);
            if (clazzStream == null) {
                locale = locale.substring(0, 2);
                clazzStream = loader.getResourceAsStream(base+"_"+locale+type);
            }
        }

        if (clazzStream == null) {
            // locale is cleared only so the log line reports that the default resource was used.
            locale = null; // loaded default
            clazzStream = loader.getResourceAsStream(name);
        }

        if (clazzStream == null) {
            throw new IOException("No messages found");
        }

        System.out.println("Loaded messages for locale " + locale);

        // The finally block closes the stream whether parsing succeeds or throws.
        try {
            return new MessageBundle(parse(clazzStream));
        } finally {
            clazzStream.close();
        }
    }

    // -- constructors --

    private MessageBundle(Hashtable table) {
        messages = table;
    }

    // -- public methods --

    public final String get(String key) {
        return format(key, null);
    }

    /**
     * Copies text outside braces and replaces each outermost {...} with formatArg of its contents;
     * e.g. "Hi {0}, {1}!" with args {"a","b"} gives "Hi a, b!". Nesting is counted, so "{{0}}"
     * passes "{0}" to formatArg and yields "???".
     */
    public final String format(String key, Object[] args) {

        final StringBuffer formatted = new StringBuffer();

        final String format = (String) messages.get(key);
        if (format == null) {
            return "???";
        }

        int depth = 0;
        int fieldStart = -1;
        int textStart = 0;

        final int length = format.length();

        for (int index = 0; index < length; ++index) {
            if (format.charAt(index) == '{') {
                // Only a brace that opens depth 1 starts a field; inner braces are just counted.
                if (++depth == 1) {
                    fieldStart = index;
                    formatted.append(format.substring(textStart, index));
                    textStart = index;
                }
            }
            if (format.charAt(index) == '}') {
                if (depth == 1) {
                    formatted.append(
                            formatArg(format.substring(
                                    fieldStart+1, index),
                                    args));
                    fieldStart = -1;
                    textStart = index + 1;
                }
                --depth;
            }
        }

        // An unclosed field at the end is still formatted from its start to the end of the string,
        // so "a {0" gives "a " followed by argument 0.
        if (depth > 0) {
            formatted.append(formatArg(format.substring(fieldStart+1),
                                       args));
        }
        else {
            formatted.append(format.substring(textStart));
        }

        return formatted.toString();
    }

    // -- private data --

    private final Hashtable messages;

    // -- parsing --

    private static Hashtable parse(InputStream stream) throws IOException {

        final Hashtable table = new Hashtable();
        final InputStreamReader reader = new InputStreamReader(
                stream, "ISO-8859-1");

        String line;

        while ((line = readLine(reader)) != null) {

            if (line.length() <= 0) {
                continue;
            }

            int length = line.length();

            // find the first non-white position
            int index = 0;
            while (index < length) {
                if (" \t\r\n\f".indexOf(line.charAt(index)) == -1) {
                    break;
                }
                ++index;
            }

            // skip blank lines
            if (index == length) {
                continue;
            }

            // ignore comments
            char ch = line.charAt(index);
            // '#' or '!' as the first non-blank character marks a whole-line comment; elsewhere
            // these characters are ordinary text.
            if (ch == '#' || ch == '!') {
                continue;
            }

            // read on if there is a continuation
            while (isContinued(line)) {
                String more = readLine(reader);
                if (more == null) {
                    more = "";
                }
                final String head = line.substring(0, length - 1);
                int nonWhite = 0;
                while (nonWhite < more.length()) {
                    if (" \t\r\n\f".indexOf(more.charAt(nonWhite)) == -1) {
                        break;
                    }
                    ++nonWhite;
                }
                final String tail = more.substring(
                        nonWhite, more.length());
                line = new String(new StringBuffer(head).append(tail));
                length = line.length();
            }

            // split the line
            int key = index;
            // The key runs to the first unescaped '=', ':' or whitespace; a backslash makes the
            // loop skip the next character, so "a\=b=c" has the key "a\=b" before unescaping.
            while (key < length) {
                ch = line.charAt(key);
                if (ch == '\\') {
                    ++key;
                }
                else if ("=: \t\r\n\f".indexOf(ch) != -1) {
                    break;
                }
                ++key;
            }
            // After the key, whitespace and at most one '=' or ':' are skipped, so "greeting =
            // Hello" and "greeting:Hello" both give the value "Hello".
            int value = key;
            while (value < length) {
                if (" \t\r\n\f".indexOf(line.charAt(value)) == -1) {
                    break;
                }
                ++value;
            }
            if (value < length && "=:".indexOf(line.charAt(value)) != -1) {
                ++value;
            }
            while (value < length) {
                if (" \t\r\n\f".indexOf(line.charAt(value)) == -1) {
                    break;
                }
                ++value;
            }

            final String k = line.substring(index, key);
            // A key that runs to the end of the line gets an empty value, and a repeated key
            // replaces the earlier entry.
            final String v = (key < length) ? line.substring(value, length) : "";
            table.put(unescape(k), unescape(v));
        }

        return table;
    }

    /**
     * Reads one char at a time; an empty line inside the file comes back as "", and null means end
     * of input with nothing buffered, so a last line without '\n' is still returned.
     */
    private static String readLine(InputStreamReader reader) throws IOException {
        final StringBuffer buffer = new StringBuffer("");
        int b;
        while ((b = reader.read()) != -1) {
            // '\n' ends a line and '\r' is dropped, so "\r\n" ends one line too.
            if ((char)b == '\r') {
                continue;
            }
            if ((char)b == '\n') {
                return buffer.toString();
            }
            buffer.append((char)b);
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Counts trailing backslashes; an odd count means the last one is not itself escaped and
     * continues the line, while two trailing backslashes form an escaped backslash and do not.
     */
    private static boolean isContinued(String string) {
        int slashCount = 0;
        int i = string.length() - 1;
        while (i >= 0 && string.charAt(i--) == '\\') {
            ++slashCount;
        }
        if (slashCount % 2 == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    private static String unescape(String string) {
        final int length = string.length();
        final StringBuffer s = new StringBuffer(length);
        int i = 0;
        while (i < length) {
            char c = string.charAt(i++);
            if (c == '\\') {
                c = string.charAt(i++);
                if (c == 'u') {
                    int x = 0;
                    int j = 0;
                    while (j < 4) {
                        switch (c = string.charAt(i++)) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            x = (x << 4) + c - '0';
                            break;
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            x = (x << 4) + 10 + c - 'A';
                            break;
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            x = (x << 4) + 10 + c - 'a';
                            break;
                        default:
                            return "???";
                        }
                        ++j;
                    }
                    s.append((char)x);
                    continue;
                }
                else if (c == 't') {
                    c = '\t';
                }
                else if (c == 'r') {
                    c = '\r';
                }
                else if (c == 'n') {
                    c = '\n';
                }
                else if (c == 'f') {
                    c = '\f';
                }
                // Any other escaped character, such as '=', ':' or a backslash, is kept as itself.
                s.append(c);
            }
            else {
                s.append(c);
            }
        }
        return s.toString();
    }

    /**
     * Returns the argument's toString for a numeric in-range index; a non-number, a negative or
     * too-large index, a null array or a null element all give "???".
     */
    private static String formatArg(String token, Object[] a) {
        try {
            final int index = Integer.parseInt(token);
            if (a != null && index >= 0 && index < a.length && a[index] != null) {
                return a[index].toString();
            }
        }
        catch (NumberFormatException e) {
        }
        return "???";
    }

}
