/*
 * Wraps the raw bytes of a menu catalog. The constructor checks the header once, and the getters
 * then read little-endian fields straight from the array. Entries are fixed 20-byte records whose
 * 16-bit offset fields are multiplied by a header scale and point into a string table. A
 * string-table record is either a zero-terminated ISO-8859-1 string or a 0x1f byte followed by a
 * zero-terminated list of scaled offsets to other records; collectStrings, indexOfString and
 * isLinked walk these lists.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

// The MLmenuData file data structure version 15

public final class MenuCatalog
{
	public final byte[] data;
	/**
	 * The multiplier for every 16-bit offset: with a scale of 4, a stored 10 means 40 bytes.
	 */
	private final int offsetScale;
	private final int entryTableOffset;
	public final int stringTableOffset;
	public final int entryCount;
	
	public MenuCatalog(final byte[] data) throws CatalogException
	{
		this.data = data;
		// read file header
		final int dataVersion = readInt(12);
		System.out.println("Catalog version: "+dataVersion);
		if (dataVersion != 0xF) {
			throw new CatalogException("MLmenuData version is "+dataVersion);
		}
		// The int at byte 4 counts the bytes after the first 8, so a 100-byte array must store 92.
		if (readInt(4)+8 != this.data.length) {
			throw new CatalogException("MLmenuData length is "+this.data.length+" not "+readInt(4));
		}
		if (0x12345678 != readInt(16)) {
			throw new CatalogException("MLmenuData endian test is "+readInt(16));
		}
		if (readInt(20) != 0) {
			throw new CatalogException("MLmenuData options are "+readInt(20));
		}
		// Header bytes 68 to 80 give the scale, the start of the entry table, the entry count (at
		// 76) and the start of the string table.
		this.offsetScale = readInt(68);
		this.entryTableOffset = readInt(72);
		this.stringTableOffset = readInt(80);
		this.entryCount = readInt(76);
	}
	
	private int readByte(int offset) {
		return data[offset] & 0xff;
	}
	
	private int readShort(int offset) {
		// The low byte comes first: the bytes 0x34 0x12 give 0x1234.
		final int a = (data[offset++] & 0xff) << 0;
		final int b = (data[offset++] & 0xff) << 8;
		return a+b;
	}
	
	private int readInt(int offset) {
		final int a = (data[offset++] & 0xff) << 0;
		final int b = (data[offset++] & 0xff) << 8;
		final int c = (data[offset++] & 0xff) << 16;
		final int d = (data[offset++] & 0xff) << 24;
		return a+b+c+d;
	}
	
	private int readScaledOffset(int offset) {
		return readShort(offset)*offsetScale;
	}
	
	/**
	 * Each entry is 20 bytes. Id at 0, data offset at 4, flags at 6 (type in bits 0-2, 0x20
	 * visible, 0x40 selectable, 0x80 expanded), level and link bit at 7, duration at 8, price word
	 * at 10, then artist, album, genre and album line offsets at 12 to 18.
	 */
	private int entryOffset(int entry) {
		return entryTableOffset+entry*20;
	}
	
	public final int getSerialNumber() {
		return readInt(24);
	}
	
	public final int getEntryId(final int entry) {
		// Entries out of range give 0 here; most getters below test only for negative entries.
		if (entry<0 || entry>=entryCount) {
			return 0;
		}
		return readInt(entryOffset(entry));
	}
	
	public final int getEntryType(final int entry) {
		if (entry<0 || entry>=entryCount) {
			return 0;
		}
		return data[entryOffset(entry)+6]&0x7;
	}
	
	public final boolean isExpanded(final int entry) {
		if (entry<0) {
			return false;
		}
		return (data[entryOffset(entry)+6]&0x80)!=0;
	}
	
	public final boolean isSelectable(final int entry) {
		if (entry<0) {
			return false;
		}
		return (data[entryOffset(entry)+6]&0x40)!=0;
	}
	
	public final boolean isVisible(final int entry) {
		if (entry<0) {
			return false;
		}
		return (data[entryOffset(entry)+6]&0x20)!=0;
	}
	
	public final int getEntryLevel(final int entry) {
		if (entry<0) {
			return 0;
		}
		return (data[entryOffset(entry)+7]&0x7);
	}
	
	public final boolean hasLink(final int entry) {
		if (entry<0) {
			return false;
		}
		return (data[entryOffset(entry)+7]&0x80)!=0;
	}
	
	public final int getLinkType(final int entry) {
		if (hasLink(entry)) {
			return getEntryType(entry);
		} else {
			return 0;
		}
	}

	public final int getDataOffset(final int entry) {
		// Returns -1 for a negative entry and 0 past the end; otherwise the scaled offset at byte
		// 4 of the entry.
		if (entry<0) {
			return -1;
		} else if (entry>=entryCount) {
			return 0;
		}
		return readScaledOffset(entryOffset(entry)+4);
	}

	public final int getArtistOffset(final int entry) {
		if (entry<0) {
			return -1;
		}
		return readScaledOffset(entryOffset(entry)+12);
	}

	public final int getAlbumOffset(final int entry) {
		if (entry<0) {
			return -1;
		}
		return readScaledOffset(entryOffset(entry)+14);
	}
	
	public final int getGenreOffset(final int entry) {
		if (entry<0) {
			return -1;
		}
		return readScaledOffset(entryOffset(entry)+16);
	}

	public final int getAlbumLineOffset(final int entry) {
		if (entry<0) {
			return -1;
		}
		return readScaledOffset(entryOffset(entry)+18);
	}
	
	public final int getDuration(final int entry) {
		if (entry<0) {
			return 0;
		}
		return readShort(entryOffset(entry)+8);
	}
	
	public final int getPriceWord(final int entry) {
		if (entry<0) {
			return 0;
		}
		return readShort(entryOffset(entry)+10);
	}
	
	public final int getPrice(final int entry) {
		return getPriceWord(entry)&0xff;
	}

	/**
	 * The high byte of the price word: 0x1234 gives discount 0x12 and price 0x34.
	 */
	public final int getDiscount(final int entry) {
		return (getPriceWord(entry)&0xff00)>>8;
	}
	
	public final void collectStrings(final Vector strs, final int offset) {
		// An offset of 0 or below means no string and adds nothing.
		if (offset>0) {
			int off = stringTableOffset+offset;
			// A 0x1f record lists scaled offsets at off+1, off+3 and onward, up to a zero. Each
			// one is expanded recursively, so nested lists flatten into one Vector in order.
			if (readByte(off)==0x1f) {
				collectStrings(strs, readScaledOffset(off+1));
				int altStr;
				while ((altStr=readScaledOffset(off+3)) != 0) {
					collectStrings(strs, altStr);
					off += 2;
				}
				strs.trimToSize();
				return;
			} else {
				int str_len = 0;
				while (data[off+str_len]!=0) {
					str_len++;
				}
				try {
					strs.addElement(new String(data,off,str_len,"ISO-8859-1"));
				} catch (UnsupportedEncodingException e) {
					strs.addElement("**Encoding Error**");
				}
			}
		}
		strs.trimToSize();
		return;
	}
	
	public final Vector getStrings(final int offset) {
		Vector vec = new Vector();
		collectStrings(vec, offset);
		return vec;
	}
	
	private int measureString(int off) {
		int len=0;
		// For a 0x1f list, the length counts two bytes per offset including the closing zero. Two
		// offsets give 6, and the caller's +1 then also skips the marker byte, 7 bytes in all.
		if (readByte(off)==0x1f) {
			off++;
			while (true) {
				len+=2;
				if (readScaledOffset(off) == 0) {
					return len;
				}
				off += 2;
			}
		} else {
			while (data[off++]!=0) len++;
			return len;
		}
	}
	
	private boolean matchesAt(final int startOffset, final String str) {
		int off = startOffset;
		final int len = str.length();
		for (int i=0; i<len; i++) {
			if (data[off++] != (byte)str.charAt(i)) {
				return false;
			}
		}
		return true;
	}
	
	public final int indexOfString(final String str) {
		// an empty string maps to offset 0
		if (str.length() == 0) {
			return 0;
		}
		final int tableLength = data.length;
		int off = stringTableOffset;
		int length;
		while (off < tableLength) {
			// Zero bytes between records are skipped one at a time.
			if (data[off]==0) {
				off++;
				continue;
			}
			if ((length=measureString(off)) == str.length()) {
				if (matchesAt(off, str)) {
					// The result is relative to the string table, the same form the entry offset
					// getters return and collectStrings takes.
					return off-stringTableOffset;
				}
			}
			off += length+1;
		}
		return -1;
	}
	
	/**
	 * a and b are string-table offsets. The first loop returns true if b is a itself or is reached
	 * through a's nested 0x1f lists; the last member of each list is followed by the loop rather
	 * than by recursion. If that fails and b is a list, the second loop returns true only if every
	 * member of b is linked from a, with b's last member opened in place when it is a list itself;
	 * an empty list gives false.
	 */
	public final boolean isLinked(final int a, final int b) {
		// Offset 0 means no string, which is linked to nothing.
		if (a == 0) {
			return false;
		}
		int aStr = a;
		int bStr = b;
		int alt;
		fetchA:
		while (true) {
			if (aStr == b) {
				return true;
			}
			int off = stringTableOffset+aStr;
			if (readByte(off) != 0x1f) {
				break fetchA;
			}
			alt = readScaledOffset(off+1);
			off += 3;
			if (alt == 0) {
				break fetchA;
			}
			do {
				aStr = alt;
				alt = readScaledOffset(off);
				off += 2;
				if (alt == 0) {
					continue fetchA;
				}
			} while (isLinked(aStr, b) == false);
			return true;
		}
		if (readByte(stringTableOffset+b) != 0x1f) {
			return false;
		}
		fetchB:
		while (true) {
			int off = stringTableOffset+bStr;
			if (readByte(off) != 0x1f) {
				return isLinked(a, bStr);
			}
			alt = readScaledOffset(off+1);
			off += 3;
			if (alt == 0) {
				return false;
			}
			do {
				bStr = alt;
				alt = readScaledOffset(off);
				off += 2;
				if (alt == 0) {
					continue fetchB;
				}
			} while (isLinked(a,bStr) == true);
			return false;
		}
	}
	
}
