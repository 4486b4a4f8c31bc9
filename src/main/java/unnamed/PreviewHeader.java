package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The header row has the logo at left and the title centered. The title font steps down from large
 * to medium to small until it fits.
 */
public final class PreviewHeader
{
	/* fields */

	private final ScreenManager screen;
	private final Image logo;

	public String title;
	private int width, maxHeight;
	public int height;

	/* initializer */

	public PreviewHeader(ScreenManager display)
	{
		// save screen manager
		screen = display;

		// load logo
		logo = ImageCache.load("/mplay.png");

		// update size
		setSize(screen.getWidth(), screen.getHeight());
	}

	/* methods */

	public final void drawAt(Graphics g, int x, int y)
	{
		// save preferred style details
		Font font = screen.largeFont;

		// use maximum bounds
		int w = width;
		int h = height;

		// clear logo row
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);

		// calculate logo size
		int logoWidth = 0, logoHeight = 0;
		if (logo != null)
		{
			logoWidth = logo.getWidth();
			if (logoWidth > w)
			{
				logoWidth = w;
			}
			logoHeight = logo.getHeight();
			if (logoHeight > h)
			{
				logoHeight = h;
			}
		}

		int titleWidth = 0, titleIndex = 0;
		int xOffset = 0;
		if (title != null)
		{
			// width left for the title beside the logo
			final int availableWidth = w - logoWidth - 16;

			// calculate use of large font
			titleIndex = TextUtil.fitLength(
				title, availableWidth, font);
			if (titleIndex < title.length())
			{
				// calculate use of medium font
				font = screen.mediumFont;
				titleIndex = TextUtil.fitLength(
					title, availableWidth, font);
				if (titleIndex < title.length())
				{
					// use small font
					font = screen.smallFont;
					// Even the small font may not fit, in which case only titleIndex characters
					// are drawn.
					titleIndex = TextUtil.fitLength(
						title, availableWidth, font);
				}
			}
			titleWidth = font.substringWidth(title, 0, titleIndex);

			// center the title horizontally
			xOffset = (w - titleWidth) / 2;

			// keep the title clear of the logo when needed
			if (xOffset < logoWidth + 8)
			{
				xOffset = logoWidth + 8 +
					(availableWidth - titleWidth) / 2;
			}
		}

		// draw logo on far left side
		if (logo != null)
		{
			// check for overlap
			if (title == null || xOffset >= (logoWidth + 4))
			{
				// draw non-overlapping region
				g.drawRegion(
					logo,
					0, 0, logoWidth, logoHeight,
					0,
					x + 2,
					y,
					Graphics.TOP | Graphics.LEFT
				);
			}
		}

		// vertically center the text
		int titleOffset = y + (h - screen.lineHeight(font)) / 2;
		if (title != null)
		{
			// draw title string in black
			g.setColor(0x000000);
			g.setFont(font);
			g.drawSubstring(title, 0, titleIndex,
				x + xOffset, titleOffset,
				Graphics.TOP | Graphics.LEFT
			);
		}
	}

	public final void setSize(int w, int h)
	{
		width = w;
		maxHeight = h;
		updateHeight();
	}

	/**
	 * Height is the larger of the large font's line height and the logo height, capped at
	 * maxHeight.
	 */
	private void updateHeight()
	{
		// save preferred style details
		Font font = screen.largeFont;

		// calculate line height
		height = screen.lineHeight(font);
		int logoHeight = 0;
		if (logo != null)
		{
			logoHeight = logo.getHeight();
		}
		if (logoHeight > height)
		{
			height = logoHeight;
		}

		// check for maximum size
		if (height > maxHeight)
		{
			height = maxHeight;
		}
	}
}
