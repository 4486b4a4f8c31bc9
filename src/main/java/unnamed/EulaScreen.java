/*
 * Shows the licence prompt as a full-screen canvas: a title bar, a blue separator, the prompt text
 * wrapped into a non-highlighting scrollable list, and an optional image centred in the space
 * below it. onSizeChanged builds the list and the image geometry, and it must run before
 * paintContent, which reads both. The options menu offers accept and read-licence items, and
 * accept reaches the listener as acceptCommand. Exit pops the screen and forwards exitCommand. Up
 * and down keys move the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EulaScreen
        extends ScreenBase implements ScreenListener, ListCallback {

    // layout data
    private ScreenListener listener;
    private Font font;
    private String message;
    private String titleText;
    private PreviewHeader titleBar;
    private Image image;

    private PopUpMenu menu;
    private int imageWidth;
    private int imageHeight;

    private Vector items; // Vector<String>
    private ScrollableList list;

    /**
     * The menu numbers 5 and 7 passed to addItem are the values handleMenuAction switches on, so
     * both places must change together.
     */
    public EulaScreen(ScreenListener listener) {
        this.listener = listener;
        titleText = "mPlay";
        titleBar = new PreviewHeader(display);
        font = display.plainFont;
        message = Messages.getMessage("EULA_PROMPT");
        image = ImageCache.load("/movistar_cymeza_eula.png");
        menu = new PopUpMenu(this)
                .addItem(Messages.getMessage("FN_ACCEPT"),
                        5,
                        null)
                .addItem(Messages.getMessage("FN_READ_LICENSE"),
                        7,
                        null);
    }

    public final String toString() {
        return "EulaScreen";
    }

    public final void showScreen() {
        // Laying out first creates the list that paintContent dereferences, so showing the screen
        // before this call would fail on the first paint.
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
            // The image is centred between the list bottom and the screen bottom: with y 100,
            // height 320 and imageHeight 120 its top is (100+320-120)/2 = 150, leaving 50 pixels
            // above and below.
            g.drawImage(
                    image,
                    x + (width-imageWidth)/2,
                    (y + height-imageHeight)/2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onCommand(Command command) {
        if (command == Commands.optionsCommand) {
            menu.show();
            return;
        }
        if (command == Commands.exitCommand) {
            // Exit pops this screen first and then passes the same exit command to the listener,
            // if one was given.
            display.back();
            if (listener != null) {
                listener.commandChosen(command, this);
            }
        }
    }

    public final void onHide() {
        display.removeCommand(Commands.optionsCommand);
        display.removeCommand(Commands.exitCommand);
    }

    /**
     * Commands added here are removed again in onHide, so these soft keys are present only while
     * this screen is shown.
     */
    public final void onShow() {
        display.addCommand(Commands.optionsCommand);
        display.addCommand(Commands.exitCommand);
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
            // imageWidth and imageHeight only steer centring and the list height, and the image is
            // drawn unscaled. The height is capped to leave four text rows plus 12 pixels of
            // padding below the header; e.g. height 320, y 36 and rowHeight 16 cap it at
            // 320-36-(64+12) = 208.
            final int textHeight = rowHeight*4;
            final int textAndPaddingHeight = textHeight + (3*4);
            if (imageWidth > width) {
                imageWidth = width;
            }
            if (imageHeight > height-y-textAndPaddingHeight) {
                imageHeight = height-y-textAndPaddingHeight;
            }
        }
        // Text wraps 14 pixels narrower than the screen, falling back to the full width on screens
        // narrower than that.
        int wrapWidth = width - 14;
        if (wrapWidth < 0) {
            wrapWidth = width;
        }
        items = TextUtil.wrapText(message, wrapWidth, font);
        // The list gets what remains after y, 6 more pixels and the image, but shrinks to its
        // preferred height when that fits; e.g. 320-36-6-200 = 78 pixels for ten 16-pixel rows
        // (preferred 166) keeps 78, so the list scrolls.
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

    // -- ScreenListener --

    public final void commandChosen(Command command, ScreenBase source) {
        // The menu reports a choice through this listener method with itself as source; only its
        // select command is acted on.
        if (command == Commands.selectCommand && source == menu) {
            handleMenuAction(menu.getSelectedIndex());
        }
    }

    private void handleMenuAction(int index) {
        switch (index) {
        case 5:
            listener.commandChosen(Commands.acceptCommand, this);
            break;
        case 7:
            ClientController.instance.openLicenseUrl();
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
