/*
 * A progress screen painting a header, a color band, a centered one-line message and a progress
 * bar, with an optional action command. show stores the message and command, sizes the bar and
 * displays the screen, and setProgress updates the bar or, when negative, stops it and goes back.
 * onShow and onHide add or remove the command and start or stop the bar. The active flag keeps
 * display.back from being called twice.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressScreen extends ScreenBase {
    private final ScreenListener listener;
    private final ProgressBar indicator;
    private final PreviewHeader header;
    private Font messageFont;
    private int messageColor;
    private String message;
    private Command actionCommand;
    /**
     * True from show until a negative progress or the action command dismisses the screen.
     */
    private boolean active;

    public ProgressScreen(ScreenListener listener) {
        this.listener = listener;
        this.indicator = new ProgressBar(display);
        this.header = new PreviewHeader(display);
    }

    public final String toString() {
        return "ProgressScreen";
    }

    /**
     * Leaves 10 pixels each side: 240 gives 220, while a width under 20, such as 15, is kept as
     * is.
     */
    private static final int clampWidth(int width) {
        int adjusted = width - 20;
        return adjusted >= 0 ? adjusted : width;
    }

    public final void show(Font font, int unused1, int unused2, int color, String text, Command cancelAction, boolean manageProgress) {
        this.messageFont = font;
        this.messageColor = color;
        this.message = text;
        this.actionCommand = cancelAction;
        int screenWidth = this.display.getWidth();
        int screenHeight = this.display.getHeight();
        // The bar is 10 pixels high; manageProgress is passed through to the bar.
        this.indicator.configure(clampWidth(screenWidth), 10, 255, 0xFFFFFF, 0, manageProgress);
        // Layout is set before display.show so the first paint uses the current size.
        onSizeChanged(screenWidth, screenHeight);
        this.display.show(this);
        this.active = true;
    }

    public final boolean isRunning() {
        return this.indicator.animating;
    }

    /**
     * Resets to zero and restarts with the new animating flag, which isRunning reports.
     */
    public final void setIndeterminate(boolean indeterminate) {
        this.indicator.stop();
        this.indicator.setPercent(0);
        this.indicator.animating = indeterminate;
        this.indicator.start();
        this.display.repaint();
    }

    public final void setProgress(int progress) {
        // A negative value means done or aborted: the bar stops and, if the screen is still
        // active, the display goes back once.
        if (progress < 0) {
            this.indicator.stop();
            this.indicator.setPercent(0);
            if (this.active) {
                this.active = false;
                this.display.back();
            }
        } else {
            this.indicator.setPercent(progress);
        }
        this.display.repaint();
    }

    /**
     * Fills white, draws the header, then a 10-pixel band in 0x0000FF and a 10-pixel gap, the
     * message, and the bar one line and 10 pixels lower at x 10.
     */
    public final void paintContent(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        int screenWidth = this.display.getWidth();
        int screenHeight = this.display.getHeight();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
        this.header.title = "mPlay";
        this.header.drawAt(graphics, offsetX, offsetY);
        offsetY += this.header.height;
        graphics.setColor(255);
        graphics.fillRect(offsetX, offsetY, screenWidth, 10);
        offsetY += 10;
        offsetY += 10;
        // TextUtil.fitLength gives how many leading characters fit the width; only those are
        // drawn, centered.
        int visibleChars = TextUtil.fitLength(this.message, screenWidth, this.messageFont);
        graphics.setColor(this.messageColor);
        graphics.setFont(this.messageFont);
        graphics.drawSubstring(this.message, offsetX, visibleChars, offsetX + screenWidth / 2, offsetY, Graphics.TOP | Graphics.HCENTER);
        offsetY += this.display.lineHeight(this.messageFont) + 10;
        this.indicator.paint(graphics, 10, offsetY);
    }

    /**
     * Only the stored action command reacts; clearing active first stops a later negative
     * setProgress from going back a second time.
     */
    public final void onCommand(Command command) {
        if (command == this.actionCommand) {
            this.active = false;
            this.display.back();
            this.indicator.setPercent(0);
            if (this.listener != null) {
                this.listener.commandChosen(command, this);
            }
        }
    }

    /**
     * Stops the bar and removes the command so it does not stay on the next screen.
     */
    public final void onHide() {
        this.indicator.stop();
        this.display.removeCommand(this.actionCommand);
    }

    public final void onShow() {
        if (this.actionCommand != null) {
            this.display.addCommand(this.actionCommand);
        }
        this.indicator.start();
    }

    /**
     * The header takes the full size and the bar keeps its 10-pixel side margins.
     */
    public final void onSizeChanged(int width, int height) {
        this.header.setSize(width, height);
        this.indicator.fitWithin(clampWidth(width), 10);
    }
}
