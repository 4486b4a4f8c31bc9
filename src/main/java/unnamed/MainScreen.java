/*
 * Shows one shared screen that lists genres taken from RegistryHolder.instance and offers an
 * options menu. The list's item count and item texts come from that shared predictive input once
 * genrePattern is set on it. Choosing an item opens ShopScreen with the item's title, and a back
 * command from that screen reinstalls the pattern through showList. The menu's select reaches
 * handleMenuAction, which opens the genre, fills textPanel with about or help text, or shows a
 * RegisterScreen built on first use. Exit goes back and is then reported to the listener given by
 * the latest show call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MainScreen shows the genre list from which the
 * user may select a genre, along with the options menu.
 */
public final class MainScreen extends ScreenBase implements ScreenListener, ListCallback {

	/**
	 * The one instance that show creates and then reuses.
	 */
	private static MainScreen instance;
	private ScrollableList genreList;
	private ScrollableList activeList;
	private PreviewHeader header;
	private PopUpMenu menu;

	/**
	 * Set on the shared input so that its candidates are the genres; showList sets it again.
	 */
	private ItemList genrePattern;

	/**
	 * Holds the screen opened by openSelectedGenre, so commandChosen can recognise a back command
	 * coming from it.
	 */
	private ScreenBase nextScreen;
	private ScreenListener listener;
	private RegisterScreen registerScreen;
	private final PromptScreen textPanel;

	public MainScreen() {
		
		PatternNode myTunes = PatternNode.ofNamed(0, "My Tunes", RegistryHolder.instance);
		this.genrePattern = new ItemList();
		genrePattern.addItem(ContentKinds.genreKind);
		genrePattern.addItem(myTunes);
		genrePattern.addItem(ContentKinds.notNode);
		genrePattern.addItem(ContentKinds.andNode);
		
		int x = 0;
		int y = 0;
		Font listFont = display.plainFont;

		int listHeight = display.lineHeight(listFont);

		header = new PreviewHeader(display);
		
		// Content starts below the header plus the 10-pixel band that paintContent fills.
		y += header.height;
	    y+=10;
		
		int w = display.getWidth();
		int h = display.getHeight();
		
		// Build the genre list
		{
		  PredictiveInput ir = RegistryHolder.instance;
		  ir.setPattern(genrePattern);
		  // The item count is read once here and passed to the list.
		  int c = ir.getCandidateCount();
		  // A height of h - y leaves room for the header and the band.
		  this.genreList = new ScrollableList(this, c, w, (h - y), listFont, listHeight, 0x000000, 0x00FFFFFF, 0x000000, 0x00FFFF00);
		}
		
		// Build the about and help box
		this.textPanel = new PromptScreen(this);
		
		this.activeList = genreList;
		
		// The ids 1 to 4 match the cases in handleMenuAction.
		this.menu = new PopUpMenu(this)
			.addItem(Messages.getMessage("FN_SELECT"), 1, null)
			.addItem(Messages.getMessage("ABOUT"), 2, null)
			.addItem(Messages.getMessage("HELP"), 3, null)
			.addItem(Messages.getMessage("REGISTER"), 4, null);

	}

	/**
	 * Shows the shared main screen, creating it on first use.
	 * 
	 * @param listener the screen listener
	 * @return the main screen
	 */
	public static final ScreenBase show(ScreenListener listener) {
		if(instance == null) {
			instance = new MainScreen();
		}
		// The listener is replaced on each call, so only the latest caller hears about exit.
		instance.listener = listener;
		ScreenManager.getInstance().show(instance);
		return instance;
	}

	public final String toString() {
		return "MainScreen";
	}

	public final void onHide() {
		display.removeCommand(Commands.optionsCommand);
		display.removeCommand(Commands.exitCommand);
	}

	public final void onShow() {
		display.addCommand(Commands.optionsCommand);
		display.addCommand(Commands.exitCommand);
	}

	public final void onCommand(Command command) {
		if(command == Commands.optionsCommand) {
			// Show the options menu
			menu.show();
		}
		else if(command == Commands.exitCommand) {
			// The screen goes back first, then the listener is notified.
			display.back();
			if(this.listener != null) {
				listener.commandChosen(command, this);
			}
		}
	}

	/**
	 * Only UP, DOWN and FIRE are handled, matched by game action; every other key is ignored.
	 */
	public final void onKeyPressed(int key) {
		int action = display.getGameAction(key);
		switch(action) {
			case Canvas.UP:
				activeList.selectPrevious(false);
				break;
			case Canvas.DOWN:
				activeList.selectNext(false);
				break;
			case Canvas.FIRE:
				openSelectedGenre();
				break;
		}
	}

	public final void paintContent(Graphics g) {
		int x = 0;
		int y = 0;
		int w;

		// Draw the title
		header.title = "mPlay";
		header.drawAt(g, x, y);
		y += header.height;
		w = display.getWidth();

		g.setColor(0x0000FF);
		g.fillRect(x, y, w, 10);

		y += 10;

		// Paint the selected list
		activeList.paint(g, x, y);
	}

	/**
	 * Only the genre list is resized, to the height left below the header.
	 */
	public final void onSizeChanged(int w, int h) {
		int y = 0;
		header.setSize(w, h);
		y += header.height;
		h = h - y;

		genreList.resize(w, h);
	}

	public final void listChanged(ScrollableList list, int x, int y, int width, int height) {
		display.repaint();
	}

	public final String itemText(ScrollableList list, int item) {
		// Texts are supplied only while the genre list is active; otherwise null is returned.
		if(activeList != genreList) return null;
		return RegistryHolder.instance.getCandidate(item);
	}

	public final Image itemImage(ScrollableList list, int item) {
		return null;
	}

	public final void commandChosen(Command command, ScreenBase screen) {
		if(command == Commands.selectCommand) {
			// Only a select from the menu does anything; a select from another screen is ignored.
			if(screen == menu) {
				int index = menu.getSelectedIndex();
				handleMenuAction(index);
			}
		}
		else if(command == Commands.cancelCommand) {
			if(screen == menu) {
				// No action required
			}
			else if(screen == registerScreen) {
				// Nothing to do
			}
		}
		else if(command == Commands.backCommand) {
			// A back command from any screen other than nextScreen is ignored.
			if(screen == nextScreen) {
				showList();
			}
		}
	}

	/**
	 * Sets genrePattern again and calls undoAll(true) on the shared input so the list reads genre
	 * candidates, then restores the options command and repaints.
	 */
	private void showList() {
		PredictiveInput ir = RegistryHolder.instance;
		ir.setPattern(this.genrePattern);
		activeList = genreList;
		display.addCommand(Commands.optionsCommand);
		ir.undoAll(true);
		display.repaint();
	}

	private void handleMenuAction(int index) {
		switch(index) {
			case 1: // FN_SELECT
				openSelectedGenre();
				break;

			case 2: // ABOUT
				Image logo = ImageCache.load("/cymeza_about_logo.png");
				textPanel.titleText = Messages.getMessage("ABOUT");
				// The application version and agent name from ClientController.instance fill the
				// placeholders of ABOUT_TEXT.
				textPanel.configure(null, Commands.backCommand, display.smallFont, 0x00C0C0C0, 0x006A5ACD, 0, Messages.formatMessage("ABOUT_TEXT", new Object[]{"mPlay", ClientController.instance.appVersion, ClientController.instance.agentName}), logo);
				break;

			case 3: // HELP
				textPanel.titleText = Messages.getMessage("HELP");
				textPanel.configure(null, Commands.backCommand, display.smallFont, 0x00C0C0C0, 0x006A5ACD, 0, Messages.getMessage("HELP_TEXT"), null);
				break;

			case 4: // REGISTER
				// Built on first use and reused afterwards, so it keeps its state between visits.
				if(registerScreen == null) {
					registerScreen = new RegisterScreen();
				}
				registerScreen.show(this);
				break;
		}
	}

	private void openSelectedGenre() {
		// A negative index means nothing is selected, and if getWordAt returns null nothing opens.
		int active = genreList.getActiveIndex();
		Song t = null;
		if(active >= 0) {
			t = RegistryHolder.instance.getWordAt(active);
		}
		if (t != null) {
			// Stored so that commandChosen can recognise a back command from the shop screen.
			this.nextScreen = ShopScreen.open(this, t.title);
		}
	}
}
