/*
 * Draws a window of rows from a ListCallback, which supplies each row's text and optional icon and
 * is told through listChanged whenever the selection, scroll position or size changes. activeIndex
 * is the selected row and topIndex the first visible one. layout derives visibleRows and the
 * scroll-bar width from the height, the row height and the item count, and keeps both indices in
 * range.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableList {

    private ListCallback source;
    private int itemCount;
    private int originX;
    private int originY;
    public int height;
    public int width;
    private final Font font;
    private final int rowHeight;
    private int emptyColor;
    private int backColor;
    private int scrollBarColor;
    private int activeColor;
    private int activeIndex;
    private int topIndex;
    private int scrollBarWidth;
    private int visibleRows;
    /**
     * When false, paint skips the active-row fill, though the active index still moves.
     */
    public boolean highlightActive = true;

    public ScrollableList(ListCallback source,
            int itemCount, int width, int height,
            Font font, int rowHeight,
            int emptyColor, int backColor,
            int scrollBarColor, int activeColor) {
        this.source = source;
        this.itemCount = itemCount;
        this.width = width;
        this.height = height;
        this.font = font;
        this.rowHeight = rowHeight;
        this.emptyColor = emptyColor;
        this.backColor = backColor;
        this.scrollBarColor = scrollBarColor;
        this.activeColor = activeColor;
        layout(this.width, this.height);
    }

    /**
     * Steps down one row and scrolls by one when the active row passes the window; at the last row
     * it stays put unless wrap is set, which returns to the top. The callback is notified even
     * when nothing moved.
     */
    public final boolean selectNext(boolean wrap) {
        if (itemCount > 0) {
            if (activeIndex < itemCount - 1) {
                ++activeIndex;
            }
            else if (wrap) {
                activeIndex = 0;
                topIndex = 0;
            }
            if (activeIndex - topIndex >= visibleRows) {
                ++topIndex;
            }
            source.listChanged(this, originX, originY, width, height);
            return true;
        }
        return false;
    }

    public final boolean selectPrevious(boolean wrap) {
        if (itemCount > 0) {
            if (activeIndex > 0) {
                --activeIndex;
            }
            else if (wrap) {
                // Wrapping to the end puts the last row at the window bottom, e.g. 10 items and 4
                // visible rows give topIndex 6.
                activeIndex = itemCount-1;
                topIndex = activeIndex-visibleRows+1;
                if (topIndex < 0) {
                    topIndex = 0;
                }
            }
            if (activeIndex < topIndex) {
                topIndex = activeIndex;
            }
            source.listChanged(this, originX, originY, width, height);
            return true;
        }
        return false;
    }

    public final int getActiveIndex() {
        if (itemCount > 0) {
            return activeIndex;
        }
        return -1;
    }

    /**
     * Resets the count and indices without calling layout or notifying the callback.
     */
    public final void clear() {
        itemCount = 0;
        topIndex = activeIndex = 0;
    }

    public final void setCount(int count) {
        itemCount = count;
        layout(width, height);
    }

    /**
     * Scrolls one row, not a full page, and makes the new bottom row active: topIndex 0, 4 visible
     * rows and 10 items give topIndex 1 and activeIndex 4.
     */
    public final void pageDown() {
        if (topIndex+visibleRows < itemCount) {
            activeIndex = ++topIndex+visibleRows-1;
            source.listChanged(this, originX, originY, width, height);
        }
    }

    public final void pageUp() {
        if (topIndex > 0) {
            // Likewise scrolls one row up and makes the new top row active.
            activeIndex = --topIndex;
            source.listChanged(this, originX, originY, width, height);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        g.setStrokeStyle(Graphics.SOLID);
        g.setFont(font);
        // The origin is kept so later listChanged calls report where the list was last drawn;
        // before the first paint it is 0,0.
        originX = x;
        originY = y;

        g.setColor(backColor);
        g.fillRect(originX, originY, width, height);
        if (itemCount == 0) {
        	int cx = x+width/2;
        	int cy = y+height/2;
            g.setColor(emptyColor);
            g.drawString(
                    Messages.getMessage("EMPTY"),
                    cx, cy,
                    Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        int last = topIndex + visibleRows;
        if (last > itemCount) {
            last = itemCount;
        }

        for (int i = topIndex; i < last; ++i) {
            int listW = width-scrollBarWidth-1;
            // draw the active item
            if (i == activeIndex && highlightActive) {
                g.setColor(activeColor);
                g.fillRect(x, y, listW, rowHeight);
            }
            // draw the item icon
            int iconW = 0;
            Image image = source.itemImage(this, i);
            if (image != null) {
                iconW = image.getWidth();
                // Icons are clipped to a rowHeight square from their top-left corner, and any icon
                // shifts the text right by a full rowHeight.
                if (iconW > rowHeight) {
                    iconW = rowHeight;
                }
                int iconH = image.getHeight();
                if (iconH > rowHeight) {
                    iconH = rowHeight;
                }
                g.drawRegion(
                        image,
                        0, 0, iconW, iconH,
                        0, x + 5, y, Graphics.TOP | Graphics.LEFT);
                iconW = rowHeight;
            }
            // draw the item text
            final int texW = listW - 5 - iconW;
            String text = source.itemText(this, i);
            if (text == null) {
                text = Messages.getMessage("EMPTY");
            }
            // Only the prefix whose length fitLength returns for texW is drawn.
            final int length = TextUtil.fitLength(text, texW, font);
            g.setColor(emptyColor);
            g.drawSubstring(text,
                    0, length,
                    x + 5 + iconW, y,
                    Graphics.TOP | Graphics.LEFT);
            // next row
            y += rowHeight;
        }


        if (scrollBarWidth > 0) {

            // The thumb's offset and size follow topIndex and visibleRows over itemCount: height
            // 80, 20 items, 5 visible rows and topIndex 10 give offset 40 and height 20, never
            // under 2 pixels.
            final int scrollBarY = originY + (topIndex*height)/itemCount;
            int scrollBarH = (visibleRows*height)/itemCount;
            if (scrollBarH < 2) {
                scrollBarH = 2;
            }

            g.setColor(0xFF4500);
            g.fillRect(originX+width-scrollBarWidth, scrollBarY, scrollBarWidth, scrollBarH);
            g.setColor(scrollBarColor);
            g.drawRect(originX+width-scrollBarWidth, originY, scrollBarWidth, height);
        }

    }

    public final void resize(int width, int height) {
        layout(width, height);
    }

    /**
     * Width and height can only shrink here, so resizing to a larger size keeps the old one.
     */
    private void layout(int width, int height) {
        if (this.width > width) {
            this.width = width;
        }
        if (this.height > height) {
            this.height = height;
        }
        visibleRows = this.height/rowHeight;
        // A 5-pixel scroll bar, never wider than the list, appears only when there are more items
        // than visible rows.
        if (itemCount > visibleRows) {
            scrollBarWidth = 5;
            if (scrollBarWidth > this.width) {
                scrollBarWidth = this.width;
            }
        }
        else {
            scrollBarWidth = 0;
        }
        if (itemCount > 0) {
            // The active row's offset in the window is taken before clamping. If it still fits,
            // topIndex keeps that offset; otherwise the active row goes to the bottom row, e.g.
            // activeIndex 7, topIndex 0 and 4 rows give topIndex 4.
            final int offset = activeIndex-topIndex;
            // keep the active index within the item range
            if (activeIndex < 0) {
                activeIndex = 0;
            }
            else if (activeIndex >= itemCount) {
                activeIndex = itemCount-1;
            }
            int lastRow = visibleRows;
            if (lastRow > itemCount) {
                lastRow = itemCount;
            }
            if (offset >= 0 && offset < lastRow) {
                topIndex = activeIndex-offset;
            }
            else {
                topIndex = (activeIndex-lastRow)+1;
            }
        }
        else {
            topIndex = activeIndex = 0;
        }
        // Layout always ends by notifying the callback, during construction too, with the last
        // painted origin.
        source.listChanged(this, originX, originY, this.width, this.height);
    }

    public final String toString() {
    	return new StringBuffer("ScrollableList")
		    .append(" top:").append(topIndex)
		    .append(" active:").append(activeIndex)
		    .append(" max:").append(itemCount)
		    .toString();
    }

}
