/*
 * Holds a search pattern as a stack of Characters and finds its first occurrence in a byte buffer.
 * Two 256-entry tables, loaded once from the "/mlkymtch.bin" resource when the class is
 * initialised, decide whether a byte matches a pattern char. Pattern chars can be built with
 * pushChar, popped with popChar and duplicated with copy. match, or matchString for text, returns
 * an ElementStack holding one MatchRange, or null when nothing matches.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

// The class is looked up by its full name "unnamed.KeyPattern" to load the table resource
public final class KeyPattern extends Stack {
    /**
     * Maps each byte value to a char; a byte matches an ordinary pattern char when both map to the
     * same entry.
     */
    private static final char[] charTable = new char[256];
    /**
     * 16-bit flag word per byte value, built low byte first, so the bytes 0x34 then 0x12 give
     * 0x1234.
     */
    private static final int[] flagTable = new int[256];

    static {
        try {
            // The resource must supply 256 char bytes followed by 256 byte pairs; a short read or
            // absent resource raises IllegalStateException, so class initialisation fails.
            DataInputStream table = new DataInputStream(Class.forName(
                    "unnamed.KeyPattern").getResourceAsStream("/mlkymtch.bin"));
            try {
                int i;
                for (i = 0; i < charTable.length; ++i) {
                    charTable[i] = (char) table.readUnsignedByte();
                }
                for (i = 0; i < flagTable.length; ++i) {
                    flagTable[i] = table.readUnsignedByte() +
                            (table.readUnsignedByte() << 8);
                }
            } finally {
                table.close();
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Missing or invalid bin resource");
        }
    }

    public final char pushChar(char c) {
        push(new Character(c));
        return c;
    }

    public final char popChar() {
        return ((Character) pop()).charValue();
    }

    public final char charAt(int i) {
        return ((Character) elementAt(i)).charValue();
    }

    /**
     * Pattern chars 1 to 12 test flag bit 0x10 shifted left by group minus one, so group 3 tests
     * 0x40; a space tests bit 1; any other char compares the charTable entries.
     */
    private static boolean matchesClass(char c, char group) {
        switch (group) {
            case 0x1: case 0x2: case 0x3:
            case 0x4: case 0x5: case 0x6:
            case 0x7: case 0x8: case 0x9:
            case 0xa: case 0xb: case 0xc:
                if ((flagTable[c] & (0x10 << (group - 1))) != 0) return true;
                return false;
            case ' ':
                if ((flagTable[c] & 1) != 0) return true;
                return false;
            default:
                if (charTable[c] == charTable[group]) return true;
                return false;
        }
    }

    /**
     * Returns null for null bytes or no match, an empty ElementStack for an empty pattern,
     * otherwise one MatchRange of the match offset from start and the pattern length.
     */
    public final ElementStack match(byte[] bytesArray, int start,
            int numBytes) {
        char c;
        int i, j;
        boolean newBreakpoint;
        if (bytesArray == null) return null;
        if (size() <= 0) return new ElementStack();
        // A negative count means the input is zero-terminated, so the length is measured up to the
        // first zero byte.
        if (numBytes < 0) {
            numBytes = 0;
            while (bytesArray[start + numBytes] != 0) ++numBytes;
        }
        for (i = 0; i < numBytes; ) {
            j = 0;
            newBreakpoint = false;
            c = charAt(0);
            if ((flagTable[c] & 4) != 0) newBreakpoint = true;
            if ((flagTable[c] & 8) != 0) newBreakpoint = true;
            // When the first pattern char has flag bit 4 or 8, skip forward to a byte that has one
            // of those bits or matches that char; reaching the end means no match.
            if (newBreakpoint) {
                while (i < numBytes) {
                    if ((flagTable[bytesArray[start + i] & 0xff] & 0xc) == 0 &&
                            !matchesClass((char) (bytesArray[start + i] & 0xff),
                            c)) ++i;
                    else break;
                }
                if (i >= numBytes) return null;
            }
            // Compares pattern chars against bytes from offset i; j ends equal to size() only if
            // every pattern char matched.
            for (int ic = i; j < size(); ++j) {
                // Fail if past end of bytes
                if (ic >= numBytes) break;
                // Convert byte to char value
                c = (char) (bytesArray[start + ic++] & 0xff);
                if (!matchesClass(c, charAt(j))) break;
            }
            if (j >= size()) {
                ElementStack result = new ElementStack();
                result.pushElement(new MatchRange(i, j));
                return result;
            }
            // After a failed attempt move one byte on; when the first pattern char has flag bit 4
            // or 8, also skip to the next byte with flag bit 2.
            ++i;
            // Jump to next valid c passing word break
            while ((newBreakpoint) && (i < numBytes) &&
                    ((flagTable[bytesArray[start + i] & 0xff] & 2) == 0)) ++i;
        }
        return null;
    }

    /**
     * ISO-8859-1 turns each char into one byte, so offsets in the result equal string indices.
     */
    public final ElementStack matchString(String s) {
        byte[] buf;
        if (s != null) {
            try {
                buf = s.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("matchKeysInString: encoding error");
                return null;
            }
            return match(buf, 0, buf.length);
        }
        return null;
    }

    /**
     * Pushes the chars bottom first, so the copy keeps the same order.
     */
    public final KeyPattern copy() {
        final int sz = size();
        KeyPattern klone = new KeyPattern();
        for (int i = 0; i < sz; ++i) klone.pushChar(((Character)
                elementAt(i)).charValue());
        return klone;
    }
}
