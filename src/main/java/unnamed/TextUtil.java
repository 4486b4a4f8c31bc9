/*
 * Measures and shapes text with a Font: fitLength finds the longest prefix that fits a width,
 * wrapText splits text into lines at whitespace or newlines, and scrollText rotates text for a
 * scrolling marquee. All widths come from Font.substringWidth.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {

	private TextUtil() {}
	
	public static final int fitLength(String text, int width, Font font) {
		int l = text.length();
		// Shrinks one character at a time and returns 0 if not even the first character fits.
		while (l > 0 && font.substringWidth(text, 0, l) > width) {
			l--;
		}

		return l;
	}

	public static final Vector wrapText(String text, int width, Font font) {
		// lines hold at least one character to avoid endless loops
		int lineStart = 0;
		int lastWordStart = 0;
		int lineLength = 1;

		Vector result = new Vector();

		text = text.trim();

		// i only advances while the current line still fits; when a line ends it jumps to the
		// start of the next one.
		for (int i = 0, l = text.length(); i < l; ) {
			if (isBreakChar(text.charAt(i))) {
				lastWordStart = i;
			}

			int w = font.substringWidth(text, lineStart, lineLength);

			// An explicit newline ends the line without including the newline itself.
			if (text.charAt(i) == '\n') {
				String line = text.substring(lineStart, i);
				result.addElement(line);

				lineStart = i + 1;
				lineLength = 1;
				i = lineStart;
				lastWordStart = 0;
			} else if (w >= width) { // next line found
				// word longer than width
				if (lastWordStart == 0) {
					// With no break character seen on this line, the word is cut at the current
					// length.
					lastWordStart = lineStart + lineLength;
				}

				// The line ends before the last break character; the loop below then skips the
				// whitespace.
				String line = text.substring(lineStart, lastWordStart);
				result.addElement(line);

				lineStart = lastWordStart;

				// skip whitespace
				while (lineStart < text.length() && isBreakChar(text.charAt(lineStart))) {
					lineStart++;
				}

				i = lineStart;
				lineLength = 1;
				lastWordStart = 0;
			} else {
				lineLength++;
				i++;
			}
		}

		// Adds whatever text remains after the last full line.
		if (lineStart < text.length()) {
			result.addElement(text.substring(lineStart));
		}

		return result;
	}

	private static boolean isBreakChar(char c) {
		return " \t\r\n\f".indexOf(c) != -1;
	}

	/**
	 * A non-zero offset appends the separator and rotates the text left, e.g. "abc" with " - " and
	 * offset 2 gives "c - ab", then cuts it to width.
	 */
	public static final String scrollText(String text, int offset, String separator, int width, Font font) {
		if (offset == 0) {
			return text.substring(0, fitLength(text, width, font));
		} else {
			text += separator;
			text = text.substring(offset, text.length()) + text.substring(0, offset);
			return text.substring(0, fitLength(text, width, font));
		}
	}
}
