package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Responsible for transitions among screens.
 */
public final class ScreenManager extends Canvas
{
	/* fields */

	// fonts offered to screens
	public final Font smallFont;
	public final Font plainFont;
	public final Font mediumFont;
	public final Font boldFont;
	public final Font largeFont;

	// soft key codes
	private final boolean useAltSoftKeys;
	private final int leftSoftKey;
	private final int rightSoftKey;

	// command bar font and height
	private final Font commandFont;
	private final int commandBarHeight;

	// backward navigation history
	private final Stack screenStack;

	// the screen being displayed by this canvas
	private ScreenBase currentScreen;

	private Command leftCommand, rightCommand;

	private boolean flashPending;

	/* static fields */

	// the singleton instance of screen manager
	private static final ScreenManager instance;

	/* static initializer */

	static
	{
		// create singleton instance
		instance = new ScreenManager();
	}

	/* static getter */

	public static final ScreenManager getInstance()
	{
		return instance;
	}

	/* initializer */

	private ScreenManager()
	{
		// create screen history
		screenStack = new Stack();

		// set soft keys
		int leftKey = -6;
		int rightKey = -7;
		try
		{
			// use the alternate soft key codes where -6 is a game action
			boolean altLayout = (getGameAction(-6) == Canvas.DOWN);
			if (altLayout)
			{
				leftKey = -21;
				rightKey = -22;
			}
		}
		catch (IllegalArgumentException ignored)
		{
		}
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		useAltSoftKeys = (leftKey != -6);

		// create canvas fonts
		if (useAltSoftKeys)
		{
			smallFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL
			);
			plainFont = smallFont;
			boldFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL
			);
			mediumFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM
			);
			largeFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_LARGE
			);
		}
		else
		{
			smallFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL
			);
			plainFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM
			);
			mediumFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_MEDIUM
			);
			boldFont = mediumFont;
			largeFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_LARGE
			);
		}

		// create command bar font
		commandFont = mediumFont;
		commandBarHeight = lineHeight(commandFont);

		// configure canvas
		setFullScreenMode(true);
	}

	/* methods */

	public final int lineHeight(Font ff)
	{
		// The alternate layout trims line heights. A 20 px font gives 18, and 26 px gives 23.
		int size = ff.getHeight();
		if (useAltSoftKeys)
		{
			if (size <= 23)
			{
				size -= 2;
			}
			else
			{
				size -= 3;
			}
		}
		return size;
	}

	/* screen manager navigation */

	public final void show(ScreenBase s)
	{
		show(s, false);
	}

	/**
	 * Pushes the current screen even when it is null, so backing out to it shows the splash.
	 */
	public final void show(ScreenBase s, boolean triggerFlash)
	{
		// notify currently showing screen
		notifyHidden();

		// push reference to currently showing screen
		screenStack.push(currentScreen);

		// notify new screen to be shown
		currentScreen = s;
		notifyShown();

		// update screen
		flashPending = triggerFlash;
		repaint();
	}

	public final void back()
	{
		// notify screen from which we are leaving
		notifyHidden();

		// pop the previous screen from the stack
		if (screenStack.empty())
		{
			currentScreen = null;
		}
		else
		{
			// take the previous screen off the stack
			ScreenBase backward = (ScreenBase) screenStack.pop();
			currentScreen = backward;
		}

		// notify screen to which we are returning
		notifyShown();

		// update screen
		repaint();
	}

	private void notifyShown()
	{
		if (currentScreen != null)
		{
			currentScreen.onShow();
		}
	}

	private void notifyHidden()
	{
		if (currentScreen != null)
		{
			currentScreen.onHide();
		}
	}

	/* command methods */

	public final void addCommand(Command cmd)
	{
		// SCREEN, OK, HELP and ITEM commands take the left soft key, and all others the right. A
		// later add replaces the command on that side.
		switch (cmd.getCommandType())
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
				leftCommand = cmd;
				break;

			default:
				rightCommand = cmd;
				break;
		}
	}

	public final void removeCommand(Command cmd)
	{
		if (cmd == leftCommand)
		{
			leftCommand = null;
		}
		if (cmd == rightCommand)
		{
			rightCommand = null;
		}
	}

	/* canvas methods */

	public final int getHeight()
	{
		// Usable height excludes the command bar and is never negative. paint uses super.getHeight
		// for the full area.
		int h = super.getHeight() - commandBarHeight;
		if (h > 0)
		{
			return h;
		}
		return 0;
	}

	public final void sizeChanged(int w, int h)
	{
		if (currentScreen != null)
		{
			currentScreen.onSizeChanged(w, getHeight());
		}
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
	}

	public final void keyPressed(int key)
	{
		if (currentScreen == null)
		{
			return;
		}

		// translate soft keys into commands
		if (key == leftSoftKey)
		{
			// left soft key was pressed
			if (leftCommand != null)
			{
				currentScreen.onCommand(leftCommand);
			}
		}
		else if (key == rightSoftKey)
		{
			// right soft key was pressed
			if (rightCommand != null)
			{
				currentScreen.onCommand(rightCommand);
			}
		}
		else
		{
			// normal key was pressed
			currentScreen.onKeyPressed(key);
		}
	}

	public final void keyRepeated(int key)
	{
		// Soft keys do not repeat, so a held key fires its command only once.
		if (key != leftSoftKey && key != rightSoftKey)
		{
			keyPressed(key);
		}
	}

	public final void paint(Graphics g)
	{
		// calculate canvas size
		final int w = getWidth();
		int h = super.getHeight();

		// draw command bar
		if ((leftCommand != null) || (rightCommand != null))
		{
			g.setColor(0xafeeee);
			g.fillRect(0, h - commandBarHeight, w, commandBarHeight);

			g.setColor(0x000000);
			g.setFont(commandFont);
			if (leftCommand != null)
			{
				g.drawString(
					leftCommand.getLabel(),
					1,
					h - commandBarHeight,
					Graphics.TOP | Graphics.LEFT
				);
			}
			if (rightCommand != null)
			{
				g.drawString(
					rightCommand.getLabel(),
					w - 1,
					h - commandBarHeight,
					Graphics.TOP | Graphics.RIGHT
				);
			}

			// recalculate canvas size
			h = getHeight();
		}

		// clear drawing canvas
		g.setClip(0, 0, w, h);
		if (flashPending)
		{
			// Cleared at once, so the overlay appears on one paint only.
			flashPending = false;

			// translucent white overlay
			fillTranslucent(g, 0, 0, w, h, 0x99ffffff);
		}

		// call inner method depending upon state
		if (currentScreen != null)
		{
			currentScreen.paintContent(g);
			return;
		}

		// fill canvas with background color
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);

		// The splash is reloaded on every paint with no screen. A load failure is only logged.
		try
		{
			// load default image background
			Image background = Image.createImage("/mplay_splash.png");

			// draw background image
			g.drawImage(
				background,
				w / 2, h / 2,
				Graphics.VCENTER | Graphics.HCENTER
			);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/* helpers */

	private static void fillTranslucent(Graphics g, int x, int y, int w, int h, int color)
	{
		// create temporary row of mask
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			row[i] = color;
		}

		// apply transparent mask row-by-row
		while (--h >= 0)
		{
			g.drawRGB(row, 0, w, x, y, w, 1, true);
			++y;
		}
	}
}
