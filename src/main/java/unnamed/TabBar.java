/*
 * Draws a row of rounded tabs across a ScreenManager's width and tracks which one is selected. The
 * shared TabStyle is both input and layout output: the caller sets colours, font, textHeight and
 * padding, layout() writes barHeight and tabWidth, paint() writes y, and each TabPage reads those
 * fields when it draws itself. At most three pages can be added, because addPage refuses to grow
 * the Vector beyond its initial capacity. Every selection change and every layout asks the host to
 * repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabBar {

	public static final TabStyle newStyle() {
		return new TabStyle();
	}
	
	public static final class TabStyle {
		public int barHeight;
		public int padding = 2;

		public int tabWidth;

		public int textColor;
		public int backgroundColor;
		public int borderColor;
		public int selectedColor;
		public int unselectedColor;
		
		public int textHeight;
		public Font font;
		
		public int y;
	}

	/**
	 * length is how many leading characters of text fit in the tab; left and textX are positions
	 * set by layout().
	 */
	static final class TabPage {
		public String text;
		public int length;
		public int left = 0;
		public int textX = 0;

		TabPage(String text) {
			this.text = text;
			length = text.length();
		}

		public final void paint(boolean selected, Graphics g, TabStyle style) {
			int bk = style.unselectedColor;
			int y = style.y;
			int h = style.barHeight;

			if (selected) {
				bk = style.selectedColor;
			}

			drawTab(g, left, y, style.tabWidth, h, bk, style.borderColor, selected);
			
			// Redraws the bar's bottom border under the selected tab, from left+1 to
			// left+tabWidth-1, in the tab colour, so the tab looks joined to the page below.
			if (selected) {
				g.setColor(style.selectedColor);
				g.drawLine(left + 1, y + h, left + style.tabWidth - 1, y + h);
			}
			
			g.setColor(style.textColor);
			g.setFont(style.font);
			// Only the first length characters are drawn, centred on textX and placed padding
			// pixels below the top of the bar.
			g.drawSubstring(text, 0, length, textX, style.y + style.padding, Graphics.TOP | Graphics.HCENTER);
		}
		
		private void drawTab(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean pressed) {
			// Unselected tabs start one pixel lower and are one pixel shorter, so the selected tab
			// appears raised.
			if (!pressed) {
				y++;
				h--;
			}
			// The corner radius equals the height: the quarter arcs fill the top corners, and the
			// two rectangles fill the lower half and the top middle. Example: h 15 gives
			// halfheight and halfradius 8.
			int r = h;
			
			int halfheight = (h + 1) / 2;
			int halfradius = (r + 1) / 2;
			
			g.setColor(c1);
			g.fillArc(x + 1, y, r, h + 1, 90, 90);
			g.fillArc(x + (w - r), y, r, h + 1, 0, 90);
			g.fillRect(x, y + halfheight, w, h / 2);
			g.fillRect(x + halfradius, y, w - r, halfheight);
		
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(c2);
			g.drawArc(x, y, r, h, 90, 90);
			g.drawArc(x + (w - r), y, r, h, 0, 90);
			g.drawLine(x, y + h / 2, x, y + h);
			g.drawLine(x + w, y + h, x + w, y + h / 2);
			g.drawLine(x + (r / 2), y, x + (w - r / 2), y);
		}
	}

	private final ScreenManager host;
	private final TabStyle style;

	private final Vector pages = new Vector(3);

	public int selectedIndex = 0;

	private int width = 0;
	private int height = 0;

	public TabBar(ScreenManager host, TabStyle style) {
		this.host = host;
		this.style = style;
		width = host.getWidth();
		height = host.getHeight();
	}

	public final int addPage(String text) {
		// The Vector was created with capacity 3, so a fourth page throws.
		if (pages.size() >= pages.capacity()) {
			throw new IllegalStateException();
		}

		TabPage page = new TabPage(text);
		pages.addElement(page);
		layout();
		
		return pages.size() - 1;
	}

	public final void setSelectedIndex(int index) {
		if (index < 0 || index >= pages.size()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		selectedIndex = index;
		host.repaint();
	}
	
	/**
	 * Returns whether the selection moved; on the last page without wrap nothing changes and no
	 * repaint is requested.
	 */
	public final boolean selectNext(boolean wrap) {
		boolean updated = true;

		if (selectedIndex < pages.size() - 1) {
			selectedIndex++;
		} else if (wrap) {
			selectedIndex = 0;
		} else {
			updated = false;
		}
		
		if (updated) {
			host.repaint();
		}
	
		return updated;
	}

	public final boolean selectPrevious(boolean wrap) {
		boolean updated = true;

		if (selectedIndex > 0) {
			selectedIndex--;
		} else if (wrap) {
			selectedIndex = pages.size() - 1;
		} else {
			updated = false;
		}
		
		if (updated) {
			host.repaint();
		}
		
		return updated;
	}

	public final void paint(Graphics g, int x, int y) {
		if (pages.isEmpty()) {
			return;
		}
		
		// Stored in the shared style so each TabPage paints at this y.
		style.y = y; 
		
		g.setColor(style.backgroundColor);
		g.fillRect(x, y, width, style.barHeight);

		g.setColor(style.borderColor);		
		g.drawRect(x, y, width - 1, style.barHeight);
		
		int size = pages.size();
	
		for (int i = 0; i < size; i++) {
			TabPage page = (TabPage)pages.elementAt(i);
			page.paint(i == selectedIndex, g, style);
		}
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		layout();
	}

	public final int getBarHeight() {
		return style.barHeight;
	}

	private void layout() {
		// The bar is one text line plus padding, capped at the host height.
		style.barHeight = style.textHeight + style.padding;

		// just in case
		if (style.barHeight > height) {
			style.barHeight = height;
		}

		if (pages.isEmpty()) {
			return;
		}

		// Leaves 5 pixels at each side and divides the rest evenly. Example: width 176 with 3
		// pages gives tabWidth 55, tabs at x 5, 60 and 115, and text centres at 32, 87 and 142.
		style.tabWidth = width - 10;
		if (style.tabWidth > width) {
			style.tabWidth = width;
		}
		style.tabWidth /= pages.size();

		// left edge of the first tab
		int x = 5;
		
		int size = pages.size();
	
		for (int i = 0; i < size; i++) {
			TabPage page = (TabPage)pages.elementAt(i);

			int tw = style.tabWidth - 1;
			// Text is cut to fit one pixel less than the tab width.
			page.length = TextUtil.fitLength(page.text, tw, style.font);
			page.left = x;
			page.textX = x + style.tabWidth / 2;

			x += style.tabWidth;
		}
		
		host.repaint();
	}
}
