package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton screen with three tabs. The artist tab shows itemList, while the album and song tabs
 * share searchList and rebuild it on every switch.
 */
public final class ShopScreen extends ScreenBase implements ScreenListener, ListCallback
{
	private static ShopScreen instance;

	private final TabBar tabBar;
	private final int albumTabIndex, artistTabIndex, songTabIndex;

	/**
	 * Holds the artist-list query so replayTyped can restore it when the user returns to the
	 * artist tab.
	 */
	private final ItemList itemBuffer;
	/**
	 * Reused for every album and song query; populateListWithFourth clears it first.
	 */
	private final ItemList pendingItems;

	private final ScrollableList itemList, searchList;
	private final PreviewHeader titleBar;

	private char[] typedChars;
	private String title, selectedArtist, selectedAlbum, savedTitle;
	private PatternNode genreItem, artistItem, albumItem;
	private Song matchResult;

	private ScrollableList activeList;
	private ScreenListener listener;

	{
		pendingItems = new ItemList();
	}

	private ShopScreen()
	{
		// create item buffers
		itemBuffer = new ItemList();

		int h = 0;

		// create title bar
		Font font = display.plainFont;
		final int lineHeight = display.lineHeight(font);
		titleBar = new PreviewHeader(display);
		h += titleBar.height;

		// create tab strip
		TabBar.TabStyle style = TabBar.newStyle();
		style.font = font;
		style.textHeight = lineHeight;
		style.backgroundColor = 0x696969;
		style.borderColor = 0xffff00;
		style.selectedColor = 0x778899;
		style.textColor = 0;
		style.unselectedColor = 0;
		tabBar = new TabBar(display, style);

		// define tabs in this screen
		albumTabIndex = tabBar.addPage(Messages.getMessage("ALBUM"));
		artistTabIndex = tabBar.addPage(Messages.getMessage("ARTIST"));
		songTabIndex = tabBar.addPage(Messages.getMessage("SONG"));

		h += tabBar.getBarHeight();

		int w = display.getWidth();
		// Height left for either list below the title bar and tabs. display.getHeight already
		// excludes the command bar.
		h = display.getHeight() - h;

		// create search results item list
		searchList = new ScrollableList(
			this, 0,
			w, h,
			font, lineHeight,
			0x000000, 0xffffff,
			0x000000, 0xffff00
		);

		// create item list
		itemList = new ScrollableList(
			this, 0,
			w, h,
			font, lineHeight,
			0x000000, 0xffffff,
			0x000000, 0xffff00
		);
	}

	public final String toString()
	{
		return "ShopScreen";
	}

	/**
	 * Every call reuses the one instance and pushes it onto the screen stack again. It resets the
	 * listener, title, header item and artist list, and selects the artist tab.
	 */
	public static final ScreenBase open(ScreenListener caller, String genreTitle)
	{
		// lazy initialize singleton
		if (instance == null)
		{
			instance = new ShopScreen();
		}

		// associate us with caller
		instance.listener = caller;
		instance.title = genreTitle;
		instance.titleBar.title = instance.title;

		// ensure refreshed header item
		instance.genreItem = null;
		instance.genreItem = PatternNode.ofNamed(2, genreTitle, RegistryHolder.instance);

		// load content list
		instance.itemList.clear();
		// Cleared so a later tab switch does not replay typed text left over from an earlier open.
		instance.typedChars = null;
		instance.populateList(ContentKinds.artistKind, instance.genreItem, instance.itemList, instance.itemBuffer);

		// initialize state
		instance.tabBar.setSelectedIndex(instance.artistTabIndex);
		instance.activeList = instance.itemList;

		// show screen
		ScreenManager.getInstance().show(instance);

		return instance;
	}

	public final void onHide()
	{
		display.removeCommand(Commands.selectCommand);
		display.removeCommand(Commands.backCommand);
	}

	public final void onShow()
	{
		// register commands
		display.addCommand(Commands.selectCommand);
		display.addCommand(Commands.backCommand);
	}

	public final void onCommand(Command c)
	{
		if (c == Commands.selectCommand)
		{
			dispatchSelection(tabBar.selectedIndex);
		}
		else if (c == Commands.backCommand)
		{
			// while matching typed text, remove the last typed character
			if (RegistryHolder.instance.getTextLength() > 0)
			{
				// Routes through the same backspace path as the -8 key case, so the list and title
				// refresh too.
				onKeyPressed(-8);
				return;
			}

			// leave this screen
			display.back();
			if (listener != null)
			{
				listener.commandChosen(c, this);
			}
		}
	}

	public final void onKeyPressed(int keyCode)
	{
		// get status
		boolean noResults = (RegistryHolder.instance.getCandidateCount() == 0);

		switch (keyCode)
		{
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if (noResults)
				{
					// ignore lack of results
					break;
				}
				// type character
				RegistryHolder.instance.addKey((char) (1 + keyCode - '1'), 0);
				refreshView();
				return;

			case '0':
				if (noResults)
				{
					// ignore lack of results
					break;
				}
				// type character
				RegistryHolder.instance.addKey((char) (10), 0);
				refreshView();
				return;

			case '*':
				if (noResults)
				{
					// ignore lack of results
					break;
				}
				// type character
				RegistryHolder.instance.addKey((char) (11), 0);
				refreshView();
				return;

			case '#':
				if (noResults)
				{
					// ignore lack of results
					break;
				}
				// type character
				RegistryHolder.instance.addKey((char) (12), 0);
				refreshView();
				return;

			case -8:
				// remove last typed character
				RegistryHolder.instance.undoStep();
				refreshView();
				return;

			default:
				// translate key message
				switch (display.getGameAction(keyCode))
				{
					case Canvas.UP:
						// select previous item
						activeList.selectPrevious(false);
						break;

					case Canvas.DOWN:
						// select next item
						activeList.selectNext(false);
						break;

					case Canvas.LEFT:
						{
							// select previous tab
							final int i = tabBar.selectedIndex;
							if (tabBar.selectPrevious(false))
							{
								onSelect(i);
							}
						}
						break;

					case Canvas.RIGHT:
						{
							// select next tab
							final int i = tabBar.selectedIndex;
							if (tabBar.selectNext(false))
							{
								onSelect(i);
							}
						}
						break;

					case Canvas.FIRE:
						// activate the selection
						dispatchSelection(tabBar.selectedIndex);
						break;
				}
				break;
		}
	}

	public final void paintContent(Graphics g)
	{
		int x = 0, y = 0;

		// paint title bar
		titleBar.drawAt(g, 0, 0);
		y += titleBar.height;

		// paint content list
		activeList.paint(g, x, y + tabBar.getBarHeight());

		// paint tabs
		tabBar.paint(g, x, y);
	}

	public final void commandChosen(Command c, ScreenBase d)
	{
	}

	public final void listChanged(
		ScrollableList list, int x, int y, int width, int height)
	{
		// repaint
		display.repaint();
	}

	public final String itemText(ScrollableList list, int index)
	{
		return RegistryHolder.instance.getCandidate(index);
	}

	public final Image itemImage(ScrollableList list, int index)
	{
		return null;
	}

	/**
	 * ScreenManager.sizeChanged calls this with the new width and usable height. Each part gets
	 * whatever height is left after the parts above it.
	 */
	public final void onSizeChanged(int width, int height)
	{
		int h = 0;

		// resize title bar
		titleBar.setSize(width, height);
		h += titleBar.height;

		// resize tab strip
		tabBar.setSize(width, height - h);
		h += tabBar.getBarHeight();

		// resize both item lists
		searchList.resize(width, height - h);
		itemList.resize(width, height - h);
	}

	/**
	 * tabIndex is the tab being left, and the new tab is read from tabBar. If artistItem or
	 * albumItem stays null, the populate call leaves the list empty.
	 */
	private void onSelect(int tabIndex)
	{
		// examine current tab
		int selectedTab = tabBar.selectedIndex;
		if (selectedTab == albumTabIndex)
		{
			// album tab selected
			searchList.clear();
			if (tabIndex == songTabIndex)
			{
				// coming from the song tab
				populateListWithThird(
					ContentKinds.albumKind,
					artistItem, genreItem,
					searchList, pendingItems);
			}
			else if (tabIndex == artistTabIndex)
			{
				// coming from the artist tab
				artistItem = null;
				// Typed text is captured only on the first move away from the artist tab. It is
				// kept until the artist tab is shown again.
				if (typedChars == null)
				{
					typedChars = RegistryHolder.instance.getTextChars();
				}
				String value = selectedText(itemList);
				// With no selection, selectedArtist keeps its old value but artistItem stays null.
				if (value != null)
				{
					selectedArtist = value;
					artistItem = PatternNode.ofNamed(
						3, selectedArtist, RegistryHolder.instance);
				}
				populateListWithThird(
					ContentKinds.albumKind,
					artistItem, genreItem,
					searchList, pendingItems);
			}
			activeList = searchList;
			titleBar.title = selectedArtist;
		}
		else if (selectedTab == songTabIndex)
		{
			// song tab selected
			if (tabIndex == artistTabIndex)
			{
				// coming from the artist tab
				artistItem = null;
				if (typedChars == null)
				{
					typedChars = RegistryHolder.instance.getTextChars();
				}
				String value = selectedText(itemList);
				if (value != null)
				{
					selectedArtist = value;
					artistItem = PatternNode.ofNamed(
						3, selectedArtist, RegistryHolder.instance);
				}
				titleBar.title = selectedArtist;
				searchList.clear();
				populateListWithThird(
					ContentKinds.songKind,
					artistItem, genreItem,
					searchList, pendingItems);
			}
			else if (tabIndex == albumTabIndex)
			{
				// coming from the album tab
				albumItem = null;
				// The album choice comes from searchList, which still holds the album results at
				// this point.
				String value = selectedText(searchList);
				if (value != null)
				{
					selectedAlbum = value;
					albumItem = PatternNode.ofNamed(
						4, selectedAlbum, RegistryHolder.instance);
				}
				titleBar.title = selectedAlbum;
				searchList.clear();
				populateListWithFourth(
					ContentKinds.songKind,
					artistItem, genreItem, albumItem,
					searchList, pendingItems);
			}
			activeList = searchList;
		}
		else if (selectedTab == artistTabIndex)
		{
			// artist tab selected
			replayTyped(itemBuffer, typedChars);
			activeList = itemList;
			titleBar.title = title;
			if (typedChars != null)
			{
				refresh(false);
				typedChars = null;
			}
		}

		// repaint all
		display.repaint();
	}

	/**
	 * Returns null when the list has no active index.
	 */
	private String selectedText(ScrollableList list)
	{
		// get selected index
		final int index = list.getActiveIndex();
		if (index < 0)
		{
			return null;
		}
		// get selected text
		return RegistryHolder.instance.getCandidate(index);
	}

	private void populateList(PatternNode result0, PatternNode result1, ScrollableList list, ItemList itemBuffer)
	{
		populateListWithFourth(result0, result1, null, null, list, itemBuffer);
	}

	private void populateListWithThird(PatternNode result0, PatternNode result1, PatternNode result2, ScrollableList list, ItemList itemBuffer)
	{
		populateListWithFourth(result0, result1, result2, null, list, itemBuffer);
	}

	/**
	 * Buffer layout is result0, result1, andNode, and then each present extra followed by
	 * andNode. Three arguments give five entries: r0, r1, and, r2, and. result3 is used only
	 * when result2 is present. A null result0 or result1 leaves the search state untouched and the
	 * list at zero items.
	 */
	private void populateListWithFourth(PatternNode result0, PatternNode result1, PatternNode result2, PatternNode result3, ScrollableList list, ItemList itemBuffer)
	{
		int n = 0;

		// populate list if there is content
		if ((result0 != null) && (result1 != null))
		{
			// populate item buffer
			itemBuffer.removeAllElements();
			itemBuffer.addItem(result0);
			itemBuffer.addItem(result1);
			itemBuffer.addItem(ContentKinds.andNode);
			if (result2 != null)
			{
				itemBuffer.addItem(result2);
				itemBuffer.addItem(ContentKinds.andNode);
				if (result3 != null)
				{
					itemBuffer.addItem(result3);
					itemBuffer.addItem(ContentKinds.andNode);
				}
			}

			// populate search state
			RegistryHolder.instance.setPattern(itemBuffer);
			RegistryHolder.instance.undoAll(true);
			n = RegistryHolder.instance.getCandidateCount();
		}

		// set new item count
		list.clear();
		list.setCount(n);
	}

	private void replayTyped(ItemList itemBuffer, char[] typedChars)
	{
		// set items
		RegistryHolder.instance.setPattern(itemBuffer);
		RegistryHolder.instance.undoAll(true);

		// replay old typed text
		if (typedChars != null)
		{
			final int n = typedChars.length;
			for (int i = 0; i < n; i++)
			{
				RegistryHolder.instance.addKey(typedChars[i], 0);
			}
		}
	}

	private Song currentMatch()
	{
		final int index = activeList.getActiveIndex();
		if (index < 0)
		{
			return null;
		}
		return RegistryHolder.instance.getWordAt(index);
	}

	private void refreshView()
	{
		refresh(true);
	}

	/**
	 * The title is saved only on the first match and restored once matches drop to zero. While
	 * matching, it shows the first matched span plus "_". For title "Abcdef" with span start 1 and
	 * length 3, it shows "bcd_".
	 */
	private void refresh(boolean resetList)
	{
		if (resetList)
		{
			// reset item display for results
			activeList.clear();
			activeList.setCount(RegistryHolder.instance.getCandidateCount());
		}

		// save title on new matches
		final int n = RegistryHolder.instance.getTextLength();
		if ((n > 0) && (savedTitle == null))
		{
			savedTitle = titleBar.title;
		}

		// render matches
		if (n > 0)
		{
			Song m = currentMatch();
			if ((m == null) || (m.matches == null) || (m.matches.size() <= 0))
			{
				titleBar.title = Messages.getMessage("NO_MATCH");
			}
			else
			{
				// get first match span
				MatchRange span = (MatchRange) m.matches.elementAt(0);

				// build string
				StringBuffer buf = new StringBuffer();
				buf.append(m.title.substring(
					span.start, span.start + span.length));
				buf.append("_");
				titleBar.title = buf.toString();
			}
		}
		else
		{
			// restore saved title
			if (savedTitle != null)
			{
				titleBar.title = savedTitle;
				savedTitle = null;
			}
		}

		// repaint title strip
		display.repaint();
	}

	/**
	 * On the song tab this opens BuyScreen for the current match. From any other tab it switches
	 * to the song tab, and onSelect gets the old tab index.
	 */
	private void dispatchSelection(int tabIndex)
	{
		if (tabIndex == songTabIndex)
		{
			// open the selected match
			matchResult = currentMatch();
			if (matchResult != null)
			{
				BuyScreen.open(this, matchResult);
			}
		}
		else
		{
			// switch to the song tab
			tabBar.setSelectedIndex(songTabIndex);
			onSelect(tabIndex);
		}
	}
}
