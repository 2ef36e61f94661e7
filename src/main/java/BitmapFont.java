import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public int lineHeight;
	public int spaceWidth;
	public int[] offsetX;
	public int[] offsetY;
	public int[] advances;
	public Image atlas;
	public int atlasWidth;
	public int charCount;
	public int lineSpacing;

	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	private static char scratchChar;

	/**
	 * Loads a bitmap font from a data file, parsing glyph metrics and creating the atlas image.
	 */
	public BitmapFont(String path) 
	{
		try
		{
			InputStream in = GameCore.openResource(path);
			String atlasPath = GameCore.readString(in);

			lineHeight = GameCore.readByte(in);
			spaceWidth = GameCore.readByte(in);

			// The stored byte is the highest glyph index, so 255 gives 256 slots; a char at or
			// above charCount is drawn as a space.
			charCount = (GameCore.readByte(in) & 0xff) + 1;

			offsetX = new int[charCount];
			offsetY = new int[charCount];
			advances = new int[charCount];

			boolean endFound = false;
			int index;

			do
			{
				index = GameCore.readByte(in);

				// A zero index ends the glyph table, so glyph 0 can never be defined; each other
				// entry is an index byte followed by x, y and advance bytes.
				if (index == (byte)0)
				{
					endFound = true;
				}
				else
				{
					index &= 0xff;
					offsetX[index] = GameCore.readByte(in) & 0xff;
					offsetY[index] = GameCore.readByte(in) & 0xff;
					advances[index] = GameCore.readByte(in) & 0xff;
				}
			}
			while (!endFound);

			// atlasWidth is still 0 here because the atlas is loaded only below, so the space
			// glyph's offsetX works out to -spaceWidth - 1; the space glyph uses spaceWidth as its
			// advance.
			offsetX[' '] = atlasWidth - spaceWidth - 1;
			offsetY[' '] = 0x0;
			advances[' '] = spaceWidth;
			GameCore.closeStream(in);

			atlas = Image.createImage(atlasPath);
			atlasWidth = atlas.getWidth();
			atlas.getHeight();
			// Adds two pixels between lines on top of the text height.
			lineSpacing = getTextHeight() + 2;
		}
		catch (Exception ex) { }

		System.gc();
	}

	/**
	 * Draws a multi-line string, one line per '|' separated segment.
	 * Only lines whose y position lies between 'top' and 'bottom' are drawn.
	 */
	public final int drawWrapped(Graphics gfx, String text, int x, int y, int top, int bottom, byte align)
	{
		int scanPos = 0x0;
		int lineStartX = x;
		int lineStart = 0x0;
		int lineEnd = 0x0;
		int textLen = text.length();

		while (scanPos < textLen)
		{
			scratchChar = text.charAt(scanPos);

			if (scanPos == textLen - 1)
			{
				// On the final character the line end is one past it, so the last segment is
				// included even without a trailing '|'.
				lineStart = lineEnd;
				lineEnd = scanPos + 1;
				scratchChar = ' ';
			}
			else if (scratchChar == '|')
			{
				lineStart = lineEnd;
				lineEnd = scanPos;
				scratchChar = ' ';
			}

			if (scratchChar >= charCount)
			{
				scratchChar = ' ';
			}

			if (lineStart != lineEnd)
			{
				// Lines outside the top..bottom band are skipped but still advance y, so the
				// returned y counts every line.
				if (y >= top && y <= bottom - (getTextHeight() + 2))
				{
					String line = text.substring(lineStart, lineEnd);
					drawAligned(gfx, line, lineStartX, y, align);
				}

				y += lineSpacing;
				// Scanning resumes at the separator, which then makes lineStart equal lineEnd and
				// is stepped over.
				scanPos = lineEnd;
				continue;
			}

			scanPos++;
		}

		return y;
	}

	/**
	 * Draws a string with alignment: 0 = left, bit0 = center X, bit1 = right X
	 */
	public final int drawAligned(Graphics gfx, String text, int x, int y, byte align)
	{
		if ((align & 1) != 0)
		{
			return drawString(gfx, text, x - (getTextWidth(text) >> 1), y);
		}
		else
		{
			if ((align & 2) != 0)
			{
				return drawString(gfx, text, x - getTextWidth(text), y);
			}
			else
			{
				return drawString(gfx, text, x, y);
			}
		}
	}

	/**
	 * Draws a string at the specified position, clipped to the current graphics clip rectangle.
	 */
	public final int drawString(Graphics gfx, String text, int x, int y)
	{
		clipX = gfx.getClipX();
		clipY = gfx.getClipY();
		clipWidth = gfx.getClipWidth();
		clipHeight = gfx.getClipHeight();

		if (y > clipY + clipHeight)
		{
			return -1;
		}
		else
		{
			int startX = x;
			int textLen = text.length();
			char ch = 0x0;

			for (int i = 0; i < textLen && x <= clipX + clipWidth; i++)
			{
				ch = text.charAt(i);

				if (ch >= charCount)
				{
					ch = ' ';
				}

				// A leading space is cancelled by the advance added below, so a line starting with
				// a space does not shift right.
				if (ch == ' ' && x == startX)
				{
					x -= advances[ch];
				}
				else if (x + advances[ch] >= clipX && ch != '|')
				{
					// A glyph above the top edge is clipped from y 0 with its height reduced by
					// how far it sits above.
					if (y < 0x0)
					{
						gfx.clipRect(x, 0x0, advances[ch], lineHeight + y);
						// Anchor 0x14 is Graphics.TOP | Graphics.LEFT.
						gfx.drawImage(atlas, x - offsetX[ch], y - offsetY[ch], 0x14);
					}
					else
					{
						gfx.clipRect(x, y, advances[ch], lineHeight);
						gfx.drawImage(atlas, x - offsetX[ch], y - offsetY[ch], 0x14);
					}
				}

				x += advances[ch];
				// clipRect only narrows the clip, so the saved clip must be restored after each
				// glyph.
				gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			return x;
		}
	}

	/**
	 * Returns the character height in pixels.
	 */
	public final int getTextHeight()
	{
		return lineHeight - 2;
	}

	/**
	 * Returns the pixel width of a string using the current font.
	 */
	public final int getTextWidth(String text)
	{
		int totalWidth = 0x0;

		for (int i = 0x0; i < text.length(); i++)
		{
			scratchChar = text.charAt(i);

			if (scratchChar >= charCount)
			{
				scratchChar = ' ';
			}

			totalWidth += advances[scratchChar];
		}

		return totalWidth;
	}

	/**
	 * Returns the pixel width of a substring.
	 */
	public final int getSubstringWidth(String text, int start, int length)
	{
		return getTextWidth(text.substring(start, start + length));
	}

	/**
	 * Returns the total height of a string containing '|' line breaks.
	 */
	public final int getLineBreakHeight(String text)
	{
		int height = 0x0;
		int textLen = text.length();

		for (int i = 0; i < textLen; i++)
		{
			if (text.charAt(i) == '|')
			{
				height += lineSpacing;
			}
		}

		return height;
	}
}
