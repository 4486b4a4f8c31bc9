/*
 * Shows a context menu as a ScrollableList, half the screen wide and anchored to the bottom left,
 * over entries kept in a Vector. The menu acts as the list's callback, giving text and image by
 * row index from those entries. Callers chain addItem, call show, and on select or cancel the menu
 * returns to the previous screen and notifies its listener, which can read the chosen entry's
 * value through getSelectedIndex.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PopUpMenu is a context menu implementation.
 */
public final class PopUpMenu extends ScreenBase implements ListCallback
{
  /** Handler of UI events */
  private final ScreenListener listener;
  /** Font used by menu items */
  private final Font font;
  /** Height of one row */
  private final int lineHeight;

  /** Menu entries */
  private final Vector items = new Vector();
  /** List component for menu item management */
  private final ScrollableList menu;

  public PopUpMenu(ScreenListener listener)
  {
    this.listener = listener;
    font = display.mediumFont;
    lineHeight = display.lineHeight(font);
    // The list starts half the screen wide and full height; show later sets its height from the
    // entry count.
    menu = new ScrollableList(this, 0,
                              display.getWidth() / 2, display.getHeight(),
                              font, lineHeight,
                              0, 0xffffff,
                              0, 0xffff00);
  }

  public String toString() {
    return "PopUpMenu";
  }

  public final PopUpMenu addItem(String text, int value, Image image)
  /* Creates a new menu item */
  {
    TextUtil.fitLength(text, menu.width, font);
    items.addElement(new Entry(text, value, image));
    return this;
  }

  /**
   * setCount runs before resize; the height is count times lineHeight capped at the screen: 5
   * entries of 20 pixels give 100, cut to 80 on an 80 pixel screen.
   */
  public final void show()
  /* Prepares menu items with the list component and shows context menu */
  {
    int count = items.size();
    menu.setCount(count);
    int height = count * lineHeight;
    if (height > display.getHeight()) {
      height = display.getHeight();
    }
    menu.resize(display.getWidth() / 2,
                height);
    display.show(this, true);
  }

  /**
   * Returns the value stored with the active entry, not its position; an active index of -1 means
   * nothing is selected and throws.
   */
  public final int getSelectedIndex() 
  /* 
   * Returns the value of the menu item that is currently selected.
   * Throws NoSuchElementException if no item is selected.
   */
  {
    int i = menu.getActiveIndex();
    if (i == -1) {
      throw new NoSuchElementException();
    }
    Entry e = (Entry) items.elementAt(i);
    return e.value;
  }


  public void paintContent(Graphics gc)
  {
    int w = display.getWidth();
    int h = display.getHeight();
    
    // Bottom-aligns the list: on a 200 pixel screen a 100 pixel list starts at y 100, and a list
    // taller than the screen starts at 0.
    int y = h - menu.height;
    if (y < 0) 
      y = 0;
    menu.paint(gc, 0, y);
   
    gc.setStrokeStyle(Graphics.SOLID);
    gc.setColor(0x000000);
    gc.drawRect(0, y, menu.width, menu.height - 1);
  }

  public void onCommand(Command cmd)
  {  
    // The menu goes back before the listener runs, so a listener that shows another screen does so
    // from the previous screen; other commands are ignored.
    if (cmd == Commands.selectCommand || cmd == Commands.cancelCommand) {
      display.back();
      if (listener != null)
        listener.commandChosen(cmd, this);
    }
  }

  public void onHide() {
    display.removeCommand(Commands.selectCommand);
    display.removeCommand(Commands.cancelCommand);
  }
  public void onShow() {
    display.addCommand(Commands.selectCommand);
    display.addCommand(Commands.cancelCommand);
  }
  public void onSizeChanged(int width, int height)
  {
    // Unlike show, this resizes the list to the full width and height given.
    menu.resize(width, height);
  }
  public void onKeyPressed(int key)
  {
    // UP and DOWN move the selection, and FIRE acts like the select command.
    int keyCode=display.getGameAction(key);
    switch (keyCode) {
    case Canvas.UP:
      menu.selectPrevious(false);
      break;
    case Canvas.DOWN:
      menu.selectNext(false);
      break;
    case Canvas.FIRE:
      onCommand(Commands.selectCommand);
      break;
    }
  }

  public void listChanged(ScrollableList list, int x, int y, int width, int height)
  {
    // Any change in the list repaints the whole canvas, not just the reported area.
    display.repaint();
  }
  public String itemText(ScrollableList list, int i)
  {
    Entry e = (Entry) items.elementAt(i);
    return e.text;
  }

  public Image itemImage(ScrollableList list, int i)
  {
    Entry e = (Entry) items.elementAt(i);
    return e.image;
  }

  /**
   * Immutable pairing of a row's text and image with the value getSelectedIndex returns.
   */
  private static final class Entry
  {
    final String text;
    final int value;
    final Image image;

    Entry(String text, int value, Image image)
    {
      this.text = text;
      this.value = value;
      this.image = image;
    }
  }
}
