/*
 * Static helpers for a 240x320 screen: random rolls, time splitting, fixed-point angle maths on a
 * 256-step circle, rectangle tests, length-prefixed array I/O over Data streams, and drawing of
 * tagged text, paged text, digit strips, frames and backdrops. Drawing routines share static
 * state: backdropImage is rebuilt by setBackdrop only when lastType or lastParam change, animStep
 * advances drawExpandingFrame and animateTextPanel one frame per call, and pageStarts with
 * pageIndex hold paged-text progress. loadUiImages must run before the frame and panel routines,
 * loadDigitImages before drawDigits, and initPages before drawPagedText or nextPage. Each routine
 * that sets a clip restores the full 0,0,240,320 clip before returning.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.util.ContextHolder;

public final class GfxUtil
{

	public GfxUtil()
	{
	}

	public static final byte randomPercent()
	{
		// Remainder of the absolute random int by 100, used as a percent roll.
		return (byte)(Math.abs(random.nextInt()) % 100);
	}

	public static final byte randomBelow(int i)
	{
		// A zero bound throws ArithmeticException, and results above 127 wrap in the byte cast,
		// e.g. a remainder of 150 becomes -106.
		return (byte)(Math.abs(random.nextInt()) % i);
	}

	/**
	 * Converts milliseconds to whole seconds first; unit 0 gives seconds within the minute, 1
	 * minutes within the hour, 2 total hours, any other unit 0. Example: 3,725,000 ms is 3725 s,
	 * giving 5, 2 and 1.
	 */
	public static final int extractTimeUnit(byte unit, long l)
	{
		l /= 1000L;
		switch(unit)
		{
		case 0: // '\0'
			return (int)(l % 60L);

		case 1: // '\001'
			return (int)((l % 3600L) / 60L);

		case 2: // '\002'
			return (int)(l / 3600L);
		}
		return 0;
	}

	/**
	 * Lays out one character at a time in fixed widths (6 px below 0x7F, 12 px otherwise) with 15
	 * px rows inside rect (x, y, w, h), shifted down by the scroll offset y. Tags [I=n] draw icon
	 * n in a 16 px cell, [C=n] picks a palette colour and [/C] restores col, [N] or [N=n] break
	 * one or n rows, and [T] or [T=n] advance 12 px per step.
	 */
	public static final int drawMarkupText(Graphics g, String s, short y, short rect[], int col)
	{
		g.setColor(col);
		short x = rect[0];

		short y2 = rect[1];
		// These positions persist across tags, so the checks against bracketPos below ignore marks
		// left by earlier tags; when both marks occur, '=' wins because it is tested last.
		short slashPos = 0;
		short equalsPos = 0;
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		for(short i=0 ; i<s.length() ; i++)
		{
			char c = s.charAt(i);
			switch(s.charAt(i))
			{
			case 91: // '['
				// tag of the form [X=n] or [/X]
				char c1 = '\0';
				short k = -1;
				short bracketPos = i;
				// Scans to the closing ']'; an unclosed '[' runs past the end and throws
				// StringIndexOutOfBoundsException.
				do
				{
					i++;
					if(s.charAt(i) == ']')
						break;
					if(s.charAt(i) == '/')
						slashPos = i;
					else
					if(s.charAt(i) == '=')
						equalsPos = i;
				} while(true);
				if(slashPos > bracketPos)
					c1 = s.charAt(slashPos + 1);
				if(equalsPos > bracketPos)
				{
					c1 = s.charAt(equalsPos - 1);
					// The number between '=' and ']' must parse as a short, or
					// NumberFormatException is thrown.
					k = Short.parseShort(s.substring(equalsPos + 1, i));
				}
				switch(c1)
				{
				case 73: // 'I'
					if(k != -1)
					{
						if(x + 16 > rect[0] + rect[2])
						{
							x = rect[0];
							y2 += 15;
						}
						// Icon is positioned at the centre of its 16 px cell, hence the +8 and +6.
						Game.drawPublicIcon(g, k, (short)(x + 8), (short)(y2 + y + 6));
						x += 16;
					}
					break;

				case 67: // 'C'
					if(k != -1)
						g.setColor(palette[k]);
					else
						g.setColor(col);
					break;

				case 78: // 'N'
					if(k != -1)
					{
						for(; k > 0; k--)
							y2 += 15;

					} else
					{
						y2 += 15;
					}
					x = rect[0];
					break;

				case 84: // 'T'
					if(k != -1)
						x += 12 * k;
					else
						x += 12;
					break;
				}
				break;

			default:
				// Only rows whose top lies between 12 px above the rect and its bottom are drawn,
				// but the layout still advances, so the returned height does not depend on
				// scrolling.
				if(y2 + y > rect[1] - 12 && y2 + y < rect[1] + rect[3])
					TextUtil.drawString(g, String.valueOf(c), x, y2 + y, 20, g.getColor());
				x += c >= '\177' ? 12 : 6;
				// Wrapping 12 px before the right edge leaves room for one wide glyph.
				if(x > (rect[0] + rect[2]) - 12)
				{
					x = rect[0];
					y2 += 15;
				}
				break;
			}
		}

		g.setClip(0, 0, 240, 320);
		// Height used, from the rect top to one row below the last row. Example: rect[1] = 50 and
		// two wraps give y2 = 80, so 80 + 15 - 50 = 45, three rows.
		return y2 + 12 + 3 - rect[1];
	}

	/**
	 * Reads j big-endian bytes from offset i, the first byte most significant; masking each byte
	 * stops sign extension. One- and two-byte values are then sign-extended. Example: {0xFF, 0xFE}
	 * with j = 2 builds 0xFFFE, and the short cast gives -2.
	 */
	public static final int readIntBytes(byte bytes[], int i, int j)
	{
		int k = 0;
		for(int l = j - 1; l >= 0; l--)
		{
			// Shift is eight times the byte's distance from the last byte; '-' binds before '<<'.
			int shift = j - l - 1 << 3;
			k |= (bytes[i + l] << shift) & (255 << shift);
		}

		switch(j)
		{
		case 1: // '\001'
			k = (byte)k;
			break;

		case 2: // '\002'
			k = (short)k;
			break;
		}
		return k;
	}

	public static final Image loadImage(String s)
	{
		Image img = null;
		// Loads /bin/<name>.png; any exception leaves the result null.
		try{ img = Image.createImage("/bin/" + s + ".png"); }
		catch(Exception ex) { }
		return img;
	}

	public static final Image cropImage(Image img, int x, int y, int w, int h, int trans)
	{
		return Image.createImage(img,x,y,w,h,trans);
	}

	public static final short randomShortInRange(int min, int max)
	{
		// Both ends inclusive: min 3, max 5 takes a remainder of 0 to 2, then adds 3.
		return (short)(Math.abs(random.nextInt()) % ((max - min) + 1) + min);
	}

	/**
	 * Applies the same widths, wrap margins and '|' line breaks as drawTextUntilOverflow, so the
	 * count matches the page breaks that routine finds; tags take no width.
	 */
	private static final short countPages(String s, short w, short h)
	{
		short pages = 1;
		short currentTextWidth = 0;
		short currentTextHeight = 0;
		for(short i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(s.charAt(i))
			{
			case 91: // '['
				do
					i++;
				while(s.charAt(i) != ']');
				break;

			case 124: // '|'
				currentTextWidth = 12;
				currentTextHeight += 15;
				if(currentTextHeight > h - 12)
				{
					currentTextWidth = 0;
					currentTextHeight = 0;
					pages++;
				}
				break;

			default:
				currentTextWidth += c >= '\177' ? 12 : 6;
				if(currentTextWidth > w - 12)
				{
					currentTextWidth = 0;
					currentTextHeight += 15;
					if(currentTextHeight > h - 12)
					{
						currentTextWidth = 0;
						currentTextHeight = 0;
						pages++;
					}
				}
				break;
			}
		}

		return pages;
	}

	public static final void setBackdrop(byte type, int param)
	{
		// Rebuilds only when the type or parameter changed; an unknown type leaves backdropImage
		// null but is still recorded.
		if(type != lastType || param != lastParam)
		{
			backdropImage = null;
			switch(type)
			{
			case 1: // '\001'
				createSolidImage(param);
				break;

			case 2: // '\002'
				createRadialImage(param);
				break;

			case 3: // '\003'
				createGradientImage(param);
				break;
			}
			lastType = type;
			lastParam = param;
		}
	}

	public static final void writeByteArray(DataOutputStream _os, byte _array[])
		throws Exception
	{
		// Int length prefix, read back by readByteArray.
		_os.writeInt(_array.length);
		for(int _i = 0; _i < _array.length; _i++)
			_os.writeByte(_array[_i]);

	}

	public static final void writeIntArray(DataOutputStream _os, int _array[])
		throws Exception
	{
		// Short length prefix, matching readIntArray; writeShortArray below uses the same format
		// as readShortArray.
		_os.writeShort(_array.length);
		for(short _i = 0; _i < _array.length; _i++)
			_os.writeInt(_array[_i]);

	}

	public static final void writeShortArray(DataOutputStream _os, short _array[])
		throws Exception
	{
		_os.writeShort(_array.length);
		for(short _i = 0; _i < _array.length; _i++)
			_os.writeShort(_array[_i]);

	}

	public static final void initPages(String text, short rect[])
	{
		pageIndex = 0;
		pageStarts = null;
		// pageStarts[0] stays 0 so page one starts at the first character; later entries are
		// filled in as drawPagedText reaches each page.
		pageStarts = new short[countPages(text, rect[2], rect[3])];
	}

	public static final void drawTopBottomBars(Graphics g)
	{
		// The 120x120 backdrop is drawn four times around the screen centre (120,160); each
		// rotation turns the image's top-left corner toward that centre, so a radial backdrop
		// forms one circle. Anchor 0 counts as top-left.
		g.drawImage(backdropImage, 120, 160, 0);
		g.drawRegion(backdropImage, 0, 0, 120, 120, 5, 0, 160, 0);
		g.drawRegion(backdropImage, 0, 0, 120, 120, 3, 0, 40, 0);
		g.drawRegion(backdropImage, 0, 0, 120, 120, 6, 120, 40, 0);
		g.setColor(0);
		g.fillRect(0, 0, 240, 40);
		g.fillRect(0, 280, 240, 40);
	}

	public static final void drawShadowRegion(Graphics g, int x, int y, int w, int h, int i)
	{
		// Replaces the shared backdrop with a solid tile of ARGB colour i, so later backdrop
		// drawing shows this tile until setBackdrop is called with another type.
		setBackdrop((byte)1, i);
		tileImage(g, backdropImage, x, y, w, h);
	}

	/**
	 * Glyph n sits n widths into the strip and '/' uses slot 10. Right anchoring (8) shifts every
	 * glyph left by (len - 1) widths so the last lands at x, and centring (1) shifts half that.
	 * Example: "12", width 6, right: '1' at x - 6, '2' at x.
	 */
	public static final void drawDigits(Graphics g, String s, short x, short y, int anchor, byte i)
	{
		int len = s.length();
		int off = 0;
		if((anchor & 8) != 0)
			off -= digitSizes[i][0] * (len - 1);
		else
		if((anchor & 1) != 0)
			off -= (digitSizes[i][0] * (len - 1)) >> 1;
		int idx = 0;

		while(idx != len)
		{
			int digit = 0;
			switch(s.charAt(idx))
			{
			// Skipped characters still take a slot, because each glyph's position comes from its
			// index.
			case 45: // '-'
			case 32: // ' '
				idx++;
				continue;

			case 47: // '/'
				digit = 10;
				break;

			default:
				digit = s.charAt(idx) - 48;
				break;
			}
			g.drawRegion(numberImages[i], digit * digitSizes[i][0], 0, digitSizes[i][0], digitSizes[i][1], Sprite.TRANS_NONE, x + digitSizes[i][0] * idx + off, y, anchor);
			idx++;
		}
	}

	public static final void drawTextInRect(Graphics gg, String text, short ox, short[] rect, int w, int h)
	{
		gg.setClip(rect[0], rect[1], rect[2], rect[3]);
		short x = rect[0];
		short y = rect[1];
		// Flags 8 and 1 move the anchor point to the right edge or centre, 32 and 2 to the bottom
		// or middle; ox is an extra horizontal offset.
		if((w & 8) != 0)
			x += rect[2];
		else
		if((w & 1) != 0)
			x += rect[2] >> 1;
		if((w & 32) != 0)
			y += rect[3];
		else
		if((w & 2) != 0)
			y += rect[3] >> 1;
		TextUtil.drawString(gg, text, x + ox, y, w, h);
		gg.setClip(0, 0, 240, 320);
	}

	public static final void drawPagedText(Graphics gg, String s, short rect[], int i)
	{
		// Draws page pageIndex from its recorded start and, when a later page exists, stores where
		// drawing stopped as that page's start. A page's start is therefore set only after the
		// page before it has been drawn.
		if(pageIndex < pageStarts.length - 1)
			pageStarts[pageIndex + 1] = drawTextUntilOverflow(gg, s, pageStarts[pageIndex], rect, i);
		else
			drawTextUntilOverflow(gg, s, pageStarts[pageIndex], rect, i);
	}

	public static final void drawAlignedNumber(Graphics g, String s, short rect[], int i, byte font)
	{
		short x = rect[0];
		short y = rect[1];
		if((i & 8) != 0)
			x += rect[2];
		else
		if((i & 1) != 0)
			x += rect[2] >> 1;
		if((i & 32) != 0)
			y += rect[3];
		else
		if((i & 2) != 0)
			y += rect[3] >> 1;
		drawDigits(g, s, x, y, i, font);
	}

	public static final void drawAlignedText(Graphics g, String s, short rect[], int i, int j)
	{
		short x = rect[0];
		short y = rect[1];
		if((i & 8) != 0)
			x += rect[2];
		else
		if((i & 1) != 0)
			x += rect[2] >> 1;
		if((i & 32) != 0)
			y += rect[3];
		else
		if((i & 2) != 0)
			y += rect[3] >> 1;
		TextUtil.drawString(g, s, x, y, i, j);
	}

	public static final void drawFramedText(Graphics gg, String text, short rect[], Image images[], int alpha)
	{
		// The shadow extends 3 px past each side; the caps sit 3 px above the rect, one anchored
		// by its right edge (24) at the left, the other by its left edge (20) at the right.
		drawShadowRegion(gg, rect[0] - 3, rect[1], rect[2] + 6, rect[3], alpha);
		gg.drawImage(images[0], rect[0], rect[1] - 3, 24);
		gg.drawImage(images[1], rect[0] + rect[2], rect[1] - 3, 20);
		gg.setClip(rect[0], rect[1], rect[2], rect[3]);
		// Anchor 3 centres the text both ways, in white.
		drawAlignedText(gg, text, rect, 3, 0xffffff);
		gg.setClip(0, 0, 240, 320);
	}

	public static final void tileImage(Graphics g, Image image, int ox, int oy, int w, int h)
	{
		int itemw = image.getWidth();
		int itemh = image.getHeight();
		short x = 0;
		short y = 0;
		g.setClip(ox, oy, w, h);
		// Tiles whole images in rows from (ox, oy); the clip cuts the last column and row to fit w
		// by h.
		while(y < h)
		{
			for(; x < w; x += itemw)
				g.drawImage(image, ox + x, oy + y, 20);

			x = 0;
			y += Integer.valueOf(itemh).shortValue();
		}
		g.setClip(0, 0, 240, 320);
	}

	public static final void tileColorRect(Graphics g, short ox, short oy, short w, short h, int col)
	{
		// The 32x32 tile is rebuilt only when the ARGB colour changes.
		if(col != patternColor || patternImage == null)
		{
			patternImage = null;
			int pixels[] = new int[patternSize * patternSize];
			for(int idx = pixels.length - 1; idx >= 0; idx--)
				pixels[idx] = col;

			patternImage = Image.createRGBImage(pixels, patternSize, patternSize, true);
			patternColor = col;
		}
		short x = 0;
		short y = 0;
		g.setClip(ox, oy, w, h);
		while(y < h)
		{
			for(; x < w; x += patternSize)
				g.drawImage(patternImage, ox + x, oy + y, 20);

			x = 0;
			y += Integer.valueOf(patternSize).shortValue();
		}
		g.setClip(0, 0, 240, 320);
	}

	public static final void drawBeveledFrame(Graphics gg, short rect[], Image images[], int alpha2)
	{
		// The shadow is inset 3 px; the three 1 px edge lines per side stop 12 px short of each
		// corner, leaving room for the four corner images drawn last.
		drawShadowRegion(gg, rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6, alpha2);
		gg.setColor(6432559);
		gg.drawLine(rect[0] + 12, rect[1], (rect[0] + rect[2]) - 12, rect[1]);
		gg.drawLine(rect[0], rect[1] + 12, rect[0], (rect[1] + rect[3]) - 12);
		gg.drawLine(rect[0] + 12, (rect[1] + rect[3]) - 1, (rect[0] + rect[2]) - 12, (rect[1] + rect[3]) - 1);
		gg.drawLine((rect[0] + rect[2]) - 1, rect[1] + 12, (rect[0] + rect[2]) - 1, (rect[1] + rect[3]) - 12);
		gg.setColor(16762768);
		gg.drawLine(rect[0] + 12, rect[1] + 1, (rect[0] + rect[2]) - 12, rect[1] + 1);
		gg.drawLine(rect[0] + 1, rect[1] + 12, rect[0] + 1, (rect[1] + rect[3]) - 12);
		gg.drawLine(rect[0] + 12, (rect[1] + rect[3]) - 2, (rect[0] + rect[2]) - 12, (rect[1] + rect[3]) - 2);
		gg.drawLine((rect[0] + rect[2]) - 2, rect[1] + 12, (rect[0] + rect[2]) - 2, (rect[1] + rect[3]) - 12);
		gg.setColor(15172200);
		gg.drawLine(rect[0] + 12, rect[1] + 2, (rect[0] + rect[2]) - 12, rect[1] + 2);
		gg.drawLine(rect[0] + 2, rect[1] + 12, rect[0] + 2, (rect[1] + rect[3]) - 12);
		gg.drawLine(rect[0] + 12, (rect[1] + rect[3]) - 3, (rect[0] + rect[2]) - 12, (rect[1] + rect[3]) - 3);
		gg.drawLine((rect[0] + rect[2]) - 3, rect[1] + 12, (rect[0] + rect[2]) - 3, (rect[1] + rect[3]) - 12);
		gg.drawImage(images[0], rect[0], rect[1], 20);
		gg.drawImage(images[1], (rect[0] + rect[2]) - 16, rect[1] - 8, 20);
		gg.drawImage(images[2], (rect[0] + rect[2]) - 12, (rect[1] + rect[3]) - 12, 20);
		gg.drawImage(images[3], rect[0], (rect[1] + rect[3]) - 12, 20);
	}

	public static final void drawColorRect(Graphics g, short rect[], int i, int j)
	{
		drawShadowRegion(g, rect[0], rect[1], rect[2], rect[3], i);
	}

	/**
	 * Shifts both corners, which fits the two-corner rect form used by pointInRect and
	 * rectsOverlap.
	 */
	public static final void offsetRect(short rect[], short _dx, short _dy)
	{
		if(rect != null)
		{
			rect[0] += _dx;
			rect[1] += _dy;
			rect[2] += _dx;
			rect[3] += _dy;
		}
	}

	public static final boolean isInFanRange(int dir, int cx, int cy, int angle, int r, int x, int y)
	{
		int dx = x - cx;
		int dy = y - cy;
		// Squared distances avoid a square root.
		if(dx * dx + dy * dy > r * r)
			return false;
		else
		{
			// The difference is folded into 0 to 128 steps, then compared with half the fan width.
			// Example: dir 0, angle 64, point at 240: |0 - 240| = 240, folded to 16, within 32, so
			// true.
			int ang = dir - atan2Angle(dx, dy);
			if(ang < 0)
				ang = -ang;
			if(ang > 128)
				ang = 256 - ang;
			return ang <= (angle >> 1);
		}
	}

	/**
	 * Grows a frame 6 px larger than rect on each side from its centre: each call below step 4
	 * draws (outer size / 8) * animStep per half-side, at least 12, then increments animStep and
	 * returns false. Example: outer width 200 draws widths 50, 100, 150, then 200 with true.
	 * animStep is shared with animateTextPanel and is never reset here.
	 */
	public static final boolean drawExpandingFrame(Graphics g, short rect[], int col)
	{
		short outer[] = new short[4];
		outer[0] = (short)(rect[0] - 6);
		outer[1] = (short)(rect[1] - 6);
		outer[2] = (short)(rect[2] + 12);
		outer[3] = (short)(rect[3] + 12);
		if(animStep < 4)
		{
			int w = (outer[2] >> 3) * animStep;
			int h = (outer[3] >> 3) * animStep;
			int minw = w >= 12 ? w : 12;
			int minh = h >= 12 ? h : 12;
			drawBeveledFrame(g, new short[] {
				(short)((outer[0] + (outer[2] >> 1)) - minw), (short)((outer[1] + (outer[3] >> 1)) - minh), (short)(minw << 1), (short)(minh << 1)
			}, borderImages, col);
			animStep++;
			return false;
		} else
		{
			drawBeveledFrame(g, outer, borderImages, col);
			return true;
		}
	}

	public static final boolean pointInRect(short _ptX, short _ptY, short _rect[])
	{
		// The rect holds two corners in either order; edges count as inside.
		if(_rect[0] > _rect[2])
		{
			if(_ptX > _rect[0] || _ptX < _rect[2])
				return false;
		}
		else
		if(_ptX < _rect[0] || _ptX > _rect[2])
			return false;
		if(_rect[1] > _rect[3])
		{
			if(_ptY > _rect[1] || _ptY < _rect[3])
				return false;
		}
		else
		if(_ptY < _rect[1] || _ptY > _rect[3])
			return false;
		return true;
	}

	public static final boolean rectsOverlap(short _rectA[], short _rectB[])
	{
		// Corners are compared without swapping, so each rect needs its smaller coordinates first;
		// touching edges overlap.
		if(_rectA == null || _rectB == null)
			return false;
		else
			return _rectA[0] <= _rectB[2] && _rectB[0] <= _rectA[2] && _rectA[1] <= _rectB[3] && _rectB[1] <= _rectA[3];
	}

	public static final byte[] readByteArray(DataInputStream _is)
		throws Exception
	{
		// A negative length prefix throws NegativeArraySizeException.
		byte _array[] = new byte[_is.readInt()];
		for(int _i = 0; _i < _array.length; _i++)
			_array[_i] = _is.readByte();

		return _array;
	}

	public static final short[] computeAnchor(short rect[], int flags)
	{
		short result[] = new short[2];
		result[0] = rect[0];
		result[1] = rect[1];
		// Flag 0x20 moves to the bottom edge and flag 1 centres horizontally, else flag 8 moves to
		// the right edge; vertical centring is not applied.
		if((flags & 0x20) != 0)
			result[1] += rect[3];
		if((flags & 1) != 0)
			result[0] += rect[2] >> 1;
		else
		if((flags & 8) != 0)
			result[0] += rect[2];
		return result;
	}

	// angle in 256ths of a full turn
	public static final int atan2Angle(int x, int y)
	{
		if(y == 0 && x == 0)
			return 0;
		int ax = x >= 0 ? x : -x;
		int ay = y >= 0 ? y : -y;
		int resultA = 0;
		// The smaller coordinate over the larger, in 4096ths, is matched in arcTable to give 0 to
		// 32 steps; steeper directions are mirrored from 64. Example: (10, 10) gives 4096, matches
		// index 32, returns 32; (-10, 10) returns 96.
		if(ax >= ay)
			resultA = searchAngleTable((ay << 12) / ax);
		else
			resultA = 64 - searchAngleTable((ax << 12) / ay);
		if(x >= 0)
		{
			if(y >= 0)
				return resultA;
			else
				return 256 - resultA;
		} else
		if(y >= 0)
			return 128 - resultA;
		else
			return 128 + resultA;
	}

	/**
	 * Breaks text at '&' or '|' (neither drawn) or when the running width exceeds rect[2],
	 * emitting rows 13 px apart starting at rect[1] plus the scroll offset h, placed horizontally
	 * by computeAnchor. Returns the height of all emitted rows, e.g. "AB|CD" gives 26.
	 */
	public static final int drawWrappedText(Graphics g, String s, short h, short rect[], int anchor, int color)
	{
		int nowX = 0;
		short nowY0 = rect[1];

		short w = rect[2];
		String dt = null;
		int yOffset = 0;
		int index = 0;
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		for(int i = 0; i < s.length(); i++)
		{
			if(s.charAt(i) >= '\177')
				nowX += 12;
			else
				nowX += 6;
			if(s.charAt(i) == '&' || s.charAt(i) == '|')
			{
				dt = s.substring(index, (i - 1) + 1);
				index = i + 1;
				nowX = 0;
			} else
			if(nowX > w)
			{
				// Steps back so the character that overflowed starts the next row; the loop
				// increment measures it again from width 0.
				i--;
				dt = s.substring(index, i + 1);
				nowX = 0;
				index = i + 1;
			} else
			if(i == s.length() - 1)
			{
				dt = s.substring(index, i + 1);
				nowX = 0;
			}
			if(dt != null)
			{
				short drawStartX = computeAnchor(rect, anchor)[0];
				short drawStartY = nowY0;
				if(drawStartY + h > rect[1] - 12 && drawStartY + h < rect[1] + rect[3])
					TextUtil.drawString(g, dt, drawStartX, drawStartY + h, anchor, color);
				nowY0 += 13;
				yOffset = nowY0;
				dt = null;
			}
		}

		g.setClip(0, 0, 240, 320);
		return yOffset - rect[1];
	}

	public static final DataInputStream openResourceStream(String _name)
		throws Exception
	{
		// Opens /bin/<name> through ContextHolder, using String's class for the lookup.
		InputStream is = ContextHolder.getResourceAsStream(_name.getClass(), "/bin/" + _name);
		return new DataInputStream(is);
	}

	/**
	 * Draws from start until a new row would fall within 12 px of the rect bottom, returning the
	 * index after the character or '|' that caused it, or the text length when the text ends. Only
	 * colour tags take effect; other tags are skipped.
	 */
	private static final short drawTextUntilOverflow(Graphics g, String s, short start, short rect[], int color)
	{
		short i = start;
		short x = rect[0];
		short y = rect[1];
		short j = 0;
		short k = 0;
		short l = 0;
		g.setColor(color);
		int currentColor = color;
		for(; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch(s.charAt(i))
			{
			case 91: // '['
				// tag of the form [X=n] or [/X]
				char c1 = '\0';
				l = -1;
				short bracketPos = i;
				do
				{
					i++;
					if(s.charAt(i) == ']')
						break;
					if(s.charAt(i) == '/')
						j = i;
					else
					if(s.charAt(i) == '=')
						k = i;
				} while(true);
				if(bracketPos < j)
					c1 = s.charAt(j + 1);
				if(bracketPos < k)
				{
					c1 = s.charAt(k - 1);
					l = Short.parseShort(s.substring(k + 1, i));
				}
				switch(c1)
				{
				case 67: // 'C'
					if(l != -1)
						currentColor = palette[l];
					else
						currentColor = color;
					break;
				}
				break;

			case 124: // '|'
				x = (short)(rect[0] + 12);
				y = (short)(y + 15);
				// i + 1 consumes the '|' so the next page does not begin with a blank row.
				if(y > (rect[1] + rect[3]) - 12)
					return (short)(i + 1);
				break;

			default:
				TextUtil.drawString(g, String.valueOf(ch), x, y, 20, currentColor);
				x = Integer.valueOf(x + (ch >= '\177' ? 12 : 6)).shortValue();
				if(x > (rect[0] + rect[2]) - 12)
				{
					x = rect[0];
					y = (short)(y + 15);
					if(y > (rect[1] + rect[3]) - 12)
						return (short)(i + 1);
				}
				break;
			}
		}

		return i;
	}

	public static final void loadDigitImages()
	{
		if(numberImages == null)
		{
			numberImages = new Image[4];
			digitSizes = new byte[4][2];
			Image img;
			// One strip is cut into four bands, three 5 px high and one 7 px high, each with 6 px
			// glyphs; the null check makes this run once.
			numberImages[0] = cropImage(img = loadImage("num_1"), 0, 0, img.getWidth(), 5, Sprite.TRANS_NONE);
			digitSizes[0][0] = 6;
			digitSizes[0][1] = 5;
			numberImages[1] = cropImage(img, 0, 5, img.getWidth(), 5, Sprite.TRANS_NONE);
			digitSizes[1][0] = 6;
			digitSizes[1][1] = 5;
			numberImages[2] = cropImage(img, 0, 10, img.getWidth(), 5, Sprite.TRANS_NONE);
			digitSizes[2][0] = 6;
			digitSizes[2][1] = 5;
			numberImages[3] = cropImage(img, 0, 15, img.getWidth(), 7, Sprite.TRANS_NONE);
			digitSizes[3][0] = 6;
			digitSizes[3][1] = 7;
		}
	}

	public static final void createGradientImage(int i)
	{
		int pixels[] = new int[14400];
		int n;
		for(int idx = pixels.length - 1; idx >= 0; idx--)
			if((n = (idx * i) / 120) < 255)
				pixels[idx] = n << 24;
			else
				pixels[idx] = 0xff000000;

		backdropImage = Image.createRGBImage(pixels, 120, 120, true);
	}

	/**
	 * Mode 0 widens the framed panel from its centre by rect[2] / 8 per animStep until step 4,
	 * then draws it fully and returns true; mode 1 narrows it while animStep is non-negative,
	 * returning true once it drops below 0. The anchor argument reaches drawFramedText as the
	 * backdrop colour.
	 */
	public static final boolean animateTextPanel(Graphics g, String s, short rect[], int anchor, byte mode)
	{
		switch(mode)
		{
		case 0: // '\0'
			if(animStep < 4)
			{
				int w = (rect[2] >> 3) * animStep;
				drawFramedText(g, s, new short[] {
					(short)((rect[0] + (rect[2] >> 1)) - w), rect[1], (short)(w << 1), rect[3]
				}, borderImages2, anchor);
				animStep++;
				return false;
			} else
			{
				drawFramedText(g, s, rect, borderImages2, anchor);
				return true;
			}

		case 1: // '\001'
			if(animStep >= 0)
			{
				int w2 = (rect[2] >> 3) * animStep;
				drawFramedText(g, s, new short[] {
					(short)((rect[0] + (rect[2] >> 1)) - w2), rect[1], (short)(w2 << 1), rect[3]
				}, borderImages2, anchor);
				animStep--;
				return false;
			} else
			{
				return true;
			}
		}
		return false;
	}

	public static final boolean drawPanelWithIcon(Graphics g, short rect[], int col1)
	{
		boolean flag = false;
		flag = drawExpandingFrame(g, rect, col1);
		// rect carries two extra entries: [4] is the icon's x and [5] is compared with the panel's
		// bottom; the icon is drawn top-centred (17) 3 px below the panel only once the frame is
		// fully open.
		if(flag && rect[4] < 234 && rect[5] > rect[1] + rect[3] + 3)
			g.drawImage(borderImages[4], rect[4], rect[1] + rect[3] + 3, 17);
		return flag;
	}

	public static final short[] readShortArray(DataInputStream _is)
		throws Exception
	{
		// Short length prefix, written by writeShortArray.
		short _array[] = new short[_is.readShort()];
		for(short _i = 0; _i < _array.length; _i++)
			_array[_i] = _is.readShort();

		return _array;
	}

	public static final int cosScaled(int value, int angle)
	{
		// Folds the angle into table index 0 to 64 and negates between 64 and 192. Example: value
		// 100, angle 128 folds to 0, entry 4096, result 100, negated to -100. Angles outside 0 to
		// 256 index past the table.
		int index = angle;
		if(index >= 128)
			index = 256 - index;
		if(index > 64)
			index = 128 - index;
		int res = (value * cosTable[index]) >> 12;
		return angle > 64 && angle < 192 ? -res : res;
	}

	public static final void loadUiImages()
	{
		if(borderImages == null)
		{
			borderImages = new Image[5];
			Image img;
			// The 12x12 corner is reused at three rotations for [0], [2] and [3]; [1] is a 19x20
			// piece and [4] the 11x7 icon.
			borderImages[0] = cropImage(img = loadImage("border"), 0, 8, 12, 12, Sprite.TRANS_NONE);
			borderImages[1] = cropImage(img, 14, 0, 19, 20, Sprite.TRANS_NONE);
			borderImages[2] = cropImage(img, 0, 8, 12, 12, Sprite.TRANS_ROT180);
			borderImages[3] = cropImage(img, 0, 8, 12, 12, Sprite.TRANS_ROT270);
			borderImages[4] = cropImage(img, 0, 1, 11, 7, Sprite.TRANS_NONE);
		}
		if(borderImages2 == null)
		{
			borderImages2 = new Image[2];
			Image img;
			borderImages2[0] = cropImage(img = loadImage("border2"), 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_NONE);
			borderImages2[1] = cropImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR);
		}
		// Reloaded on each call, unlike the guarded arrays.
		noteImage = loadImage("note");
	}

	public static final void createSolidImage(int i)
	{
		int pixels[] = new int[14400];
		for(int idx = pixels.length - 1; idx >= 0; idx--)
			pixels[idx] = i;

		backdropImage = Image.createRGBImage(pixels, 120, 120, true);
	}

	public static final int[] readIntArray(DataInputStream _is)
		throws Exception
	{
		// Short length prefix, written by writeIntArray.
		int _array[] = new int[_is.readShort()];
		for(short _i = 0; _i < _array.length; _i++)
			_array[_i] = _is.readInt();

		return _array;
	}

	public static final int sinScaled(int value, int angle)
	{
		int index = angle;
		if(index >= 128)
			index = 256 - index;
		if(index > 64)
			index = 128 - index;
		int res = (value * sinTable[index]) >> 12;
		// Same folding as cosScaled, negated past 128.
		return angle <= 128 ? res : -res;
	}

	public static final void prevPage()
	{
		if(pageIndex > 0)
			pageIndex--;
		else
			pageIndex = 0;
	}

	public static final void createRadialImage(int i)
	{
		int pixels[] = new int[14400];
		// Integer division makes f zero for i below 120, giving a transparent disc.
		int f = i / 120;
		for(short x = 119; x >= 0; x--)
		{
			for(short y = 119; y >= 0; y--)
			{
				int dd;
				int d = x > y ? x : y;
				// Steps d up from the larger coordinate to the smallest integer not below the
				// distance from corner (0,0). Example: (30,40) gives 50; with i = 240, f = 2 and
				// alpha 100. Beyond 120 the pixel is opaque black.
				for(dd = x * x + y * y; d * d < dd; d++)
					;
				if(d > 120)
					pixels[y * 120 + x] = 0xff000000;
				else
					pixels[y * 120 + x] = (d * f) << 24;
			}

		}

		backdropImage = Image.createRGBImage(pixels, 120, 120, true);
	}

	/**
	 * Binary search over the 33 ascending arcTable entries, returning whichever bracketing index
	 * is nearer to value.
	 */
	private static final int searchAngleTable(int value)
	{
		int idx1 = 0;
		int idx2 = 32;
		int step = 16;
		int idx = idx2 >> 1;
		while(step > 0)
		{
			step >>= 1;
			if(arcTable[idx] > value)
			{
				idx2 = idx;
				idx -= step;
			} else
			{
				idx1 = idx;
				idx += step;
			}
		}
		return (arcTable[idx2] - value) >= (value - arcTable[idx1]) ? idx1 : idx2;
	}

	public static final int approxHypot(int _dx, int _dy)
	{
		_dx = _dx >= 0 ? _dx : -_dx;
		_dy = _dy >= 0 ? _dy : -_dy;
		int _min = _dx <= _dy ? _dx : _dy;
		// Adds 3/8 of the smaller component to the larger. Example: (30, 40) gives 70 - 15 - 7 + 3
		// = 51.
		return _dx + _dy - (_min >> 1) - (_min >> 2) + (_min >> 3);
	}

	public static final void nextPage()
	{
		// Clamps at the last page.
		if(pageIndex < pageStarts.length - 1)
			pageIndex++;
		else
			pageIndex = (byte) (pageStarts.length - 1);
	}

	public static final Random random = new Random();

	public static Image borderImages[];
	public static Image borderImages2[];
	public static Image noteImage;
	/**
	 * Cached 32x32 tile and its colour, used by tileColorRect.
	 */
	private static Image patternImage = null;
	private static int patternColor = 0;

	private static byte patternSize = 32;

	private static final short arcTable[] = {
		0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 
		1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061, 
		2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 
		3712, 3899, 4095
	};

	private static final short sinTable[] = {
		0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 
		995, 1092, 1189, 1284, 1379, 1474, 1567, 1659, 1751, 1841, 
		1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675, 
		2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 
		3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 
		3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 
		4076, 4084, 4091, 4094, 4096
	};

	private static final short cosTable[] = {
		4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996, 
		3973, 3947, 3919, 3889, 3856, 3821, 3784, 3744, 3702, 3658, 
		3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229, 3166, 3101, 
		3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358, 
		2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567, 1474, 
		1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 
		401, 301, 200, 100, 0
	};
	/**
	 * Shared 120x120 backdrop, built by setBackdrop and drawn by drawTopBottomBars and
	 * drawShadowRegion.
	 */
	public static Image backdropImage = null;

	/**
	 * -1 makes the first setBackdrop call build an image.
	 */
	public static byte lastType = -1;
	public static int lastParam = -1;
	public static byte digitSizes[][] = (byte [][])null;
	public static Image numberImages[];
	/**
	 * Frame counter for the opening and closing animations; callers set it before each run.
	 */
	public static int animStep = 1;
	/**
	 * Colours chosen by [C=n] tags.
	 */
	public static final int palette[] = {
		0, 0xffffff, 0xff0000, 4863, 44799, 65472, 65310, 9437439, 16122111, 16770048, 
		16753152
	};
	public static short pageStarts[] = null;

	public static byte pageIndex = 0;
}
