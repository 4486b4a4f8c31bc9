/*
 * Builds a small little-endian catalog by hand, with one entry and a string area, and checks what
 * MenuCatalog reads from it and how string lookups and list links behave. It also checks that
 * rewriting any of four header words makes the constructor throw CatalogException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/** The catalog format: header checks, names, several-name lists and how entries link. */
public class MenuCatalogTest {
    /** Strings: "Rock" at 1, "Amy" at 6, "Bo" at 10, the list [Amy, Bo] at 13. */
    private static final byte[] STRINGS = "\0Rock\0Amy\0Bo\0\u001f\6\0\12\0\0\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

    private static ByteBuffer catalog() {
        // 84 header bytes, one 20-byte entry at 84, and the strings from 104.
        ByteBuffer b = ByteBuffer.allocate(84 + 20 + STRINGS.length).order(ByteOrder.LITTLE_ENDIAN);
        // getSerialNumber returns the 3 at 24; the faults below rewrite the words at 4, 12 and 16
        // set here, and the zero word at 20.
        b.putInt(4, b.capacity() - 8).putInt(12, 15).putInt(16, 0x12345678).putInt(24, 3);
        b.putInt(68, 1).putInt(72, 84).putInt(76, 1).putInt(80, 104);
        // Entry 0 holds id 105 at 84, data offset 1 (Rock) at 88, duration 214 at 92, and at 94
        // price 99 in the low byte with discount 10 in the high byte: 99 | 10 << 8 = 2659.
        b.putInt(84, 105).putShort(88, (short) 1).put(90, (byte) 0x45).putShort(92, (short) 214).putShort(94, (short) (99 | 10 << 8));
        // The artist offset 13 points at the two-name list.
        b.putShort(96, (short) 13);
        b.position(104);
        b.put(STRINGS);
        return b;
    }

    @Test
    public void entriesNamesAndLinks() throws Exception {
        MenuCatalog c = new MenuCatalog(catalog().array());
        assertEquals(3, c.getSerialNumber());
        assertEquals(105, c.getEntryId(0));
        assertEquals(5, c.getEntryType(0));
        assertTrue(c.isSelectable(0));
        assertFalse(c.isVisible(0));
        assertEquals(214, c.getDuration(0));
        assertEquals(99, c.getPrice(0));
        assertEquals(10, c.getDiscount(0));
        assertEquals(Arrays.asList("Rock"), c.getStrings(c.getDataOffset(0)));
        assertEquals(Arrays.asList("Amy", "Bo"), c.getStrings(c.getArtistOffset(0)));
        // Offset 0 is the leading zero byte, so it gives an empty list, and indexOfString("")
        // finds it.
        assertTrue(c.getStrings(0).isEmpty());

        assertEquals(1, c.indexOfString("Rock"));
        assertEquals(10, c.indexOfString("Bo"));
        assertEquals(-1, c.indexOfString("Jazz"));
        assertEquals(0, c.indexOfString(""));

        // isLinked(list, name) holds when the name's offset is in the list or equals it; a name
        // never contains the list, and offset 0 links to nothing.
        assertTrue(c.isLinked(13, 6));
        assertTrue(c.isLinked(13, 10));
        assertFalse(c.isLinked(13, 1));
        assertTrue(c.isLinked(6, 6));
        assertFalse(c.isLinked(6, 13));
        assertFalse(c.isLinked(0, 6));
    }

    @Test
    public void badHeadersAreRefused() {
        // Each pair is an offset and a value written over a valid catalog: 14 at 12, a zero size,
        // the word at 16 with its bytes reversed, and 1 at 20.
        int[][] faults = {{12, 14}, {4, 0}, {16, 0x78563412}, {20, 1}};
        for (int[] fault : faults) {
            ByteBuffer b = catalog();
            b.putInt(fault[0], fault[1]);
            try {
                new MenuCatalog(b.array());
                fail("offset " + fault[0]);
            } catch (CatalogException expected) {
            }
        }
    }
}
