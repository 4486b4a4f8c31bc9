/*
 * Types digit strings into a KeyPattern and checks which part of a text they match, then builds
 * pattern-node lists to check which ones PredictiveInput accepts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keypad search: typed keys match letter groups at the start of a word, under a well-formed filter pattern. */
public class KeypadMatchTest {
    private static String match(String keys, String text) {
        KeyPattern typed = new KeyPattern();
        for (char key : keys.toCharArray()) {
            // Digits 1 to 9 are pushed as 1 to 9, and 0, * and # as 10, 11 and 12.
            typed.pushChar((char) (key == '0' ? 10 : key == '*' ? 11 : key == '#' ? 12 : key - '0'));
        }
        ElementStack found = typed.matchString(text);
        if (found == null) {
            return null;
        }
        // Only the first range is used; its start and length cut the matched text out.
        MatchRange range = (MatchRange) found.elementAt(0);
        return text.substring(range.start, range.start + range.length);
    }

    @Test
    public void keysMatchLetterGroupsAtWordStarts() {
        assertEquals("D", match("3", "Delta Echo"));
        assertEquals("Ec", match("32", "Delta Echo"));
        assertEquals("L", match("5", "Amber Lane"));
        // Two keys can match successive letters of one word, here a and m of amber.
        assertEquals("am", match("26", "amber"));
        // Key 6 has no letter that starts a word in Amber, so there is no match.
        assertNull(match("6", "Amber"));
        assertNull(match("329", "Delta Echo"));
        // A letter after ( or - also counts as a word start.
        assertEquals("B", match("2", "(Bo)"));
        assertEquals("R", match("7", "Rock-Roll"));
        // A digit key also matches that digit, and in the next case key 0 matches the space
        // between D and 7.
        assertEquals("7", match("7", "Hit 77"));
        assertEquals("D 7", match("307", "D 7"));
        // An empty pattern yields an empty stack, not null.
        assertEquals(0, new KeyPattern().matchString("Any").size());
    }

    /**
     * Builds nodes from the given type numbers and returns whether setPattern accepts the list.
     */
    private static boolean pattern(int... types) {
        ItemList list = new ItemList();
        for (int type : types) {
            list.addItem(PatternNode.ofType(type));
        }
        return new PredictiveInput().setPattern(list);
    }

    @Test
    public void patternOperatorsNeedTheirOperands() {
        // The same types 14, 11 and 13 are refused in another order, and 10 followed by 14 is
        // refused.
        assertTrue(pattern(14, 13, 11, 10));
        assertFalse(pattern(14, 11, 13));
        assertFalse(pattern(10, 14));
    }
}
