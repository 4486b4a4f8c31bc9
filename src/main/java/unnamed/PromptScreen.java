/*
 * Shows a full-screen message with a title bar, a blue separator, the text wrapped into a
 * non-highlighting scrollable list, and an optional image centred below it. configure sets the two
 * soft-key commands, the font, the text and the image, then lays the screen out and shows it.
 * paintContent depends on that layout, since the list only exists after onSizeChanged. Choosing
 * either command pops the screen and passes the command to the listener, and up and down move the
 * text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromptScreen
        extends ScreenBase implements ListCallback {

    // layout data
    private ScreenListener listener;
    private Font font;
    private String text;
    /**
     * Public so callers can retitle the screen; paintContent copies it into the title bar on every
     * paint.
     */
    public String titleText;
    private PreviewHeader titleBar;
    private Image image;
    private Command leftCommand;
    private Command rightCommand;

    private int imageWidth;
    private int imageHeight;

    private Vector items; // Vector<String>
    private ScrollableList list;

    public PromptScreen(ScreenListener listener) {
        this.listener = listener;
        titleText = "mPlay";
        titleBar = new PreviewHeader(display);
    }

    public final String toString() {
        return "PromptScreen";
    }

    /**
     * The three int parameters are ignored. Either command may be null, and onShow then leaves it
     * out.
     */
    public final void configure(
            Command left, Command right, Font font,
            int unused1, int unused2, int unused3, String text,
            Image image) {
        leftCommand = left;
        rightCommand = right;
        this.font = font;
        this.text = text;
        this.image = image;
        onSizeChanged(display.getWidth(), display.getHeight());
        display.show(this);
    }

    public final void paintContent(Graphics g) {

        int x = 0;
        int y = 0;
        final int width = display.getWidth();
        final int height = display.getHeight();

        // fill the background
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, width, height);

        // draw the title bar
        titleBar.title = titleText;
        titleBar.drawAt(g, x, y);
        y += titleBar.height;

        // draw the separator bar
        g.setColor(0x000000FF);
        g.fillRect(x, y, width, 10);
        y += 10; // bar height

        // draw the text list
        list.paint(g, x, y);
        y += list.height;

        // draw the image (if any)
        y += 6;
        if (image != null) {
            // The image is centred horizontally on the screen and vertically between the list
            // bottom and the screen bottom.
            g.drawImage(
                    image,
                    x + (width-imageWidth)/2,
                    (y + height-imageHeight)/2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onCommand(Command command) {
        // Only the two configured commands are handled; the screen is popped before the listener
        // is told.
        if (command == leftCommand || command == rightCommand) {
            display.back();
            if (listener != null) {
                listener.commandChosen(command, this);
            }
        }
    }

    public final void onHide() {
        display.removeCommand(leftCommand);
        display.removeCommand(rightCommand);
    }

    public final void onShow() {
        if (leftCommand != null) {
            display.addCommand(leftCommand);
        }
        if (rightCommand != null) {
            display.addCommand(rightCommand);
        }
    }

    public final void onSizeChanged(int width, int height) {

        int y = 0;

        // title bar initialisation
        titleBar.setSize(width, height);
        y += titleBar.height;

        // separator bar
        y += 10; // separator bar height

        // text list initialisation
        y += 6; // padding below the list
        final int rowHeight = display.lineHeight(font);
        imageWidth = 0;
        imageHeight = 0;
        if (image != null) {
            // shrink the image if necessary
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // imageWidth and imageHeight only steer centring and the list height, and the image
            // itself is drawn unscaled. The height is capped so four text rows and 12 pixels of
            // padding still fit below the header.
            final int textHeight = rowHeight*4;
            final int textAndPaddingHeight = textHeight + (3*4);
            if (imageWidth > width) {
                imageWidth = width;
            }
            if (imageHeight > height-y-textAndPaddingHeight) {
                imageHeight = height-y-textAndPaddingHeight;
            }
        }
        // Wrapping leaves a 14-pixel margin, falling back to the full width on screens narrower
        // than that.
        int wrapWidth = width - 14;
        if (wrapWidth < 0) {
            wrapWidth = width;
        }
        items = TextUtil.wrapText(text, wrapWidth, font);
        // The list gets the height left after y, 6 more pixels and the image, and shrinks to rows
        // times rowHeight plus 6 when that is smaller, so short text leaves no empty list area.
        int listHeight = (height-y);
        listHeight -= 6; // padding below the list
        listHeight -= imageHeight;
        final int preferredListHeight = items.size()*rowHeight + 6;
        if (preferredListHeight <= listHeight) {
            listHeight = preferredListHeight;
        }
        list = new ScrollableList(this,
                items.size(), width, listHeight,
                font, rowHeight,
                0x00000000, 0x00FFFFFF,
                0x00000000, 0x00FFFF00);
        list.highlightActive = false;

    }

    /**
     * Up and down move the visible window one row through pageUp and pageDown; other keys are
     * ignored.
     */
    public final void onKeyPressed(int keyCode) {
        switch (display.getGameAction(keyCode)) {
        case Canvas.UP:
            list.pageUp();
            break;
        case Canvas.DOWN:
            list.pageDown();
            break;
        }
    }

    // -- ListCallback --

    public final void listChanged(
            ScrollableList sender,
            int x, int y, int width, int height) {
        display.repaint();
    }

    public final String itemText(ScrollableList sender, int index) {
        return (String) items.elementAt(index);
    }

    public final Image itemImage(ScrollableList sender, int index) {
        return null;
    }

}
