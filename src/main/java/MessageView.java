/*
 * Lays out and draws a text panel. layoutText splits a string into lines that fit a width,
 * breaking only at ideographic spaces, and records each line's start offset and pixel width plus
 * the total height. setStringById and setFormattedById fetch a string from midlet.texts by its
 * offsets, insert numbers where needed, and lay it out; showMessage turns the result into a speech
 * bubble. paint draws either plain centred lines in mode 0 or, in modes 3 to 5, a bordered bubble
 * beside an optional portrait that scrolls itself after a delay. scrollUp and scrollDown move the
 * text by hand and hold off automatic scrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MessageView implements LayoutMetrics
{

	PoolMIDlet midlet;	
	
	/**
	 * 0 draws plain text and 3 to 5 a bubble; paint draws nothing for any other value, and
	 * getPanelHeight gives mode 2 a fixed 27.
	 */
	byte mode;

	int height;
	int backColor;
	int textColor;
	int align;
	
	int width;
	/**
	 * Index of the last laid-out line, -1 when there is none.
	 */
	int lastLine;
	/**
	 * Entry k is the index of the break before line k, so line k covers chars from lineOffsets[k]
	 * + 1 up to lineOffsets[k + 1]; entry 0 is -1.
	 */
	int[] lineOffsets;
	int[] lineWidths;
	char[] chars;
	
	/**
	 * 0 to 3 pick a portrait cell; 4 or more is clamped to 4 and, like a negative value, draws no
	 * portrait.
	 */
	int portrait;
	int duration;
	int frameTicks;
	Image icon;
	
	public MessageView(PoolMIDlet midlet, boolean modal)
	{
		this.midlet = midlet;
	}

	int progress;
	/**
	 * Kept in quarter pixels; the text is shifted up by scrollPos >> 2.
	 */
	int scrollPos = 0;

	/**
	 * Paints left before automatic scrolling starts.
	 */
	int waitTicks = 0;
	
	public void paint(Graphics g, int x, int y)
	{
		// The caller's clip is saved and restored on every exit.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();	

		g.clipRect(x, y, getWidth(), getPanelHeight());
	
		switch (mode)
		{
		default:
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		case 3:
		case 4:
		case 5:
		{
			Image ico = null;
			int sy = 0;
			int sx = 0;
			int ih = 0;
			int iw = 0;
			int bx = 0;
			int by = 0;

			if (portrait >= 4)
			{
				portrait = 4;
			}
			if (portrait >= 0 && portrait < 4) 
			{
				ico = midlet.view.portraits;
				iw = 60;
				ih = 60;
				// The sheet holds 60x60 cells: bit 0 of portrait picks the column and bit 1 the
				// row, wrapped by how many cells the sheet holds.
				sx = iw * ((portrait & 1) % (ico.getWidth() / iw));
				sy = ih * ((portrait >> 1) % (ico.getHeight() / ih));
				// Offset of the bubble's pointer from the portrait's top left.
				bx = (portrait == 0 ? 48 : 42);
				by = (portrait == 0 ? 2 : 18);
			}
			
			if (ico != null)
			{
				// y is the portrait's bottom edge; the portrait is drawn above it.
				y++;
		
				g.setClip(x, y-ih, iw, ih);
		
				g.drawImage(ico, x - sx, y-ih - sy, Graphics.TOP | Graphics.LEFT);
			}

			int ax = x;
			int ay = y;
			// visible height of the message box
			int h;
			
			// Portrait 0 puts the box above the portrait, limited to the space left there. Other
			// portraits place it beside the pointer, centred on it vertically. Both keep it 8 px
			// from the screen edges.
			if (portrait == 0)
			{
				h = height > ay- ih - 8 ? ay- ih - 8 : height;
	
				x += 8;
						
				y -= (ih + h);
				
				if (y < 8)
				{
					y = 8;
				}
				else if (y + h > ay)
				{
					y = ay - h;
				}
			}
			else
			{
				h = height > midlet.view.height - 16 ? midlet.view.height - 16 : height;
				
				x += bx + (ico == null ? 0 : 10);
				y += by - ih - ((h) >> 1) + 3;
	
				if (y < 8)
				{
					y = 8;
				}
				else if (y + h > midlet.view.height - 8)
				{
					y = midlet.view.height - 8 - h;
				}
			}

			g.setClip(0, 0, midlet.view.width, midlet.view.height);

			g.drawImage(midlet.imgCornerTopLeft, x - 4, y - 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(midlet.imgCornerTopRight, x + width - 2, y - 4, Graphics.TOP | Graphics.LEFT);
	
			g.drawImage(midlet.imgCornerBottomLeft, x - 4, y+ h - 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(midlet.imgCornerBottomRight, x + width - 2, y+ h - 2, Graphics.TOP | Graphics.LEFT);
					
			for (int i = 0; i < 4; i++)
			{
				// Border rows: 0 is the inverse of the background, 1 is (inverse + 3 * background)
				// / 4 per channel, and 2 and 3 are the background. Masking the low two bits of
				// each channel keeps the sums from carrying into neighbouring channels.
				g.setColor(i == 0 ? 0xFFFFFF - backColor : (i == 1 ? (((0xFCFCFC & (0xFFFFFF - backColor)) + (0xFCFCFC & backColor) * 3) >> 2): backColor));

				g.drawLine(x + 2, y + i - 4, x + width - 2, y + i - 4);
				g.drawLine(x + 2, y + h + 3 -i, x + width - 2, y + h + 3 - i);

				g.drawLine(x + i - 4, y + 2, x + i - 4, y + h - 2);
				g.drawLine(x + width + 3 -i, y + 2, x + width + 3 -i, y + h - 2);
			}		
			
			
			if (ico != null)
			{
				
				g.drawImage(portrait == 0 ? midlet.imgPointerAbove : midlet.imgPointerBeside, ax + bx, ay - ih + by, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(clipX, clipY, clipW, clipH);

			g.clipRect(x, y, width, h);
			
			if (waitTicks > 0)
			{
				waitTicks--;
			}
			else
			{
				scrollPos += 2;
			}
				
			// With height 60 and h 40, scrollPos is capped at 80, shifting the text up by at most
			// 20 px.
			if ((scrollPos >> 2) > (height - h))
			{
				scrollPos = ((height - h) << 2);
			}
			
			y -= scrollPos >> 2;
		}
		// falls through to draw the text
		case 0:
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
			g.setFont(midlet.font);
			g.setColor(textColor);
			for (int i = 0; i <= lastLine; i++)
			{
				// lines are always drawn centred
				align = 1;
				// With align 1, the spare width is halved to centre the line.
				int dx = align == 4 ? 0 : 
					(width - lineWidths[i]) >> (align == 1 ? 1 : 0);
					
				// Skips the break char at lineOffsets[i] and draws up to the next offset.
				g.drawChars(chars, lineOffsets[i] + 1, lineOffsets[i + 1] - lineOffsets[i] - 1, x + dx, y, Graphics.TOP | Graphics.LEFT);
				y += midlet.font.getHeight();
			}
			break;
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public int getPanelHeight()
	{
		int h = height;
		
		if (mode == 2)
		{
			h = 27;
		}
		
		return h;
	}

	public int getLineHeight()
	{
		return midlet.font.getHeight() + 2;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setStringById(int stringId, int align, int mode, int textColor, int backColor, int width)
	{
		// The string must contain %n for ids 26, 178 and 179, or substring fails.
		String t = new String(midlet.texts, midlet.textOffsets[stringId], 
				midlet.textOffsets[stringId + 1] - midlet.textOffsets[stringId]);
		switch (stringId)
		{
		case 23:
			t += " " + midlet.level;
			break;
		case 25:
			t += " " + midlet.startLevel;
			break;
		case 26:
			{
				int n = t.indexOf("%n");
				// Half the gap, never below 0: level 50 and start level 20 give 15.
				int turns = ((midlet.level - midlet.startLevel) >> 1);
				if (turns < 0)
				{
					turns = 0;
				}
				t = t.substring(0, n) + turns + t.substring(n+2, t.length());
			}
			break;
		case 178:
		case 179:
			{
				int n = t.indexOf("%n");
				// The absolute value of matchResult is shown.
				int pts = midlet.matchResult;
				if (pts < 0)
				{
					pts = 0 - midlet.matchResult;
				}

				t = "ALEX" + t.substring(0, n) + pts +
				  t.substring(n+2, t.length());
			}
			break;
		default:
			break;
		}
	
		layoutText(t, align, mode, textColor, backColor, width);
	}

	public void layoutText(String text, int align, int mode, int textColor, int backColor, int width)
	{
		chars = text.toCharArray();

		int lineWidth = 0, numChars = chars.length;

		// This first pass only sizes the arrays, counting 9 px per char in modes other than 0 and
		// 4.
		for (int i = 0; i < numChars; i++)
		{
			lineWidth += 
				(mode != 0 && mode != 4 ? 
					9 : midlet.font.charWidth(chars[i]));
		}

		lastLine = -1;

		// ideographic spaces (U+3000) mark the points where lines may break
		int spaceWidth = midlet.font.charWidth('\u3000');
		
		// Leaves room for three lines per width of text plus three; 300 px of text at width 100
		// gives 12 entries.
		lineOffsets = new int[3 * lineWidth / width + 3];
		lineOffsets[0] = -1;
		lineWidths = new int[lineOffsets.length - 1]; 
		lineWidth = 0;

		for (int i = 0; i < numChars; i++)
		{
			// Break chars are not counted in a word's width; spaceWidth is added only when two
			// words join.
			if (chars[i] != 0x3000)
			{
				lineWidth += midlet.font.charWidth(chars[i]); 	
			}

			// A word ends at a break char or at the last char.
			if (i == numChars - 1 || chars[i] == 0x3000)
			{
				// append the word to the current line if it fits, else start a new line
				if (lastLine != - 1 &&
					lineWidths[lastLine] + lineWidth + spaceWidth <= width)	
				{
					lineWidths[lastLine] += spaceWidth;
				}
				else
				{
					lastLine++; 
				}
				lineWidths[lastLine] += lineWidth;
			
				// offset of next line is at the start of this break
				// character if it is not part of the text though
				lineOffsets[lastLine + 1] = (i == numChars - 1 ? i + 1 : i);
				lineWidth = 0;
			}
		}

		this.mode = (byte)mode;

		this.backColor = backColor;
		this.textColor = textColor;
		this.align = align;
		this.width = width;
	
		// Each line takes the font height plus 2, the same amount getLineHeight returns.
		this.height = (midlet.font.getHeight() + 2) * (lastLine + 1);
	}

	public void setFormattedById(int stringId, int width, int portrait, int duration)
	{
		String t = new String(midlet.texts, midlet.textOffsets[stringId], 
				midlet.textOffsets[stringId + 1] - midlet.textOffsets[stringId]);

		switch (stringId)
		{
		case 178:
		case 179:
			{
				int n = t.indexOf("%n");
				int pts = midlet.matchResult;
				if (pts < 0)
				{
					pts = 0 - midlet.matchResult;
				}
				t = t.substring(0, n) + pts +
				  t.substring(n+2, t.length());
			}
			break;
		default:
			break;
		}

		showMessage(t, width, portrait, duration);
	}
	
	public void showMessage(String message, int width, int portrait, int duration)
	{
		// Laid out centred in black on white in mode 0, then switched to the bubble mode 4.
		layoutText(message, 1, 0, 0x000000, 0xFFFFFF, width);
		
		this.portrait = portrait;
		this.duration = duration;
		mode = 4;

		frameTicks = 0;
		progress = 0;
		// Gives the reader 90 paints before automatic scrolling begins.
		waitTicks = 90;
		scrollPos = 0;
	}

	public void scrollDown()
	{
		// A manual step holds off automatic scrolling for 20 paints; paint caps the scroll at the
		// bottom.
		waitTicks = 20;
		scrollPos += 2;
	}
	
	public void scrollUp()
	{
		waitTicks = 20;
		if ((scrollPos -= 2) < 0)
		{
			scrollPos = 0;
		}
	}

}
