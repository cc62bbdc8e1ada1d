package com.garsario.channel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

	private static int scrollOffset;
	private static long scrollStartTime;
	private static String scrollText;

	public static final Image loadImage(String imageName) {

		Image retval = null;
		try {
			retval = Image.createImage("/com/garsario/channel/bin/" + imageName + ".png");
		} catch (Exception e) {
			retval = null;
		}

		return retval;
	}

	/**
	 * Check whether the point lies inside the zone.
	 * 
	 * @param zone
	 *            [x0, y0, x1, y1]
	 * @return point is inside
	 */
	public final static boolean isPointInside(int x, int y, short zone[]) {

		final int width = (zone[2] - zone[0]);
		final int height = (zone[3] - zone[1]);

		boolean visible = true;

		if ((width | height) < 0 || (x < zone[0] || y < zone[1])) {

			visible = false;

		} else {

			final int endX = zone[0] + width;
			final int endY = zone[1] + height;
			if ((endX < zone[0] || endX > x) && (endY < zone[1] || endY > y)) {

				visible = true;

			} else {

				visible = false;
			}
		}

		return visible;
	}

	/**
	 * Draw outlined text inside the given area, wrapping lines and scrolling
	 * upwards when it does not fit. '\r' toggles red, '\t' toggles green and
	 * '\b' toggles underline.
	 * 
	 * @return [right edge, bottom of the text]
	 */
	public final static int[] drawScrollingText(final Graphics g, final String txt, final int x, final int y, final int width, final int height,
			final int anchor, int color, boolean scroll) {

		/** action parameters are invalid */
		if (txt == null || txt.equals("")) {
			throw new IllegalArgumentException();
		}

		if (scroll && (scrollText == null || !scrollText.equals(txt))) {
			/** reset scrolling parameters */
			scrollOffset = 0;
			scrollStartTime = System.currentTimeMillis();

			scrollText = txt;
		}

		final int caps = g.getFont().charWidth('\u5bbd');
		final int charHeight = g.getFont().getHeight();
		int textX = x;
		int textY = y;
		if (scroll) {
			textY += scrollOffset;
		}
		int row = 0;
		int index = 0;
		int originalColor = color;

		g.setClip(x, y, width, height);

		textLoop: while (index != txt.length()) {

			final char ch = txt.charAt(index);
			switch (ch) {
			case 13:
				if (color == 0xff0000) {
					color = originalColor;
				} else {
					color = 0xff0000;
				}
				index++;
				continue;
			case 9:
				if (color == 0xff00) {
					color = originalColor;
				} else {
					color = 0xff00;
				}
				index++;
				continue;
			case 8:
				final Font font = g.getFont();
				if (font.getStyle() == Font.STYLE_UNDERLINED) {
					g.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN, font.getSize()));
				} else {
					g.setFont(Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()));
				}
				index++;
				continue;
			case 10:
				textX = x;
				row++;
				break;
			default:
				if ((textX + caps) >= (x + width)) {
					textX = x;
					row++;
				}

				if (textY + (row * (charHeight + 5)) <= y + height) {

					g.setColor(0);

					g.drawString(String.valueOf(ch), textX, textY + (row * (charHeight + 5)) + 1, anchor);
					g.drawString(String.valueOf(ch), textX + 1, textY + (row * (charHeight + 5)), anchor);
					g.drawString(String.valueOf(ch), textX + 1, textY + (row * (charHeight + 5)) + 1, anchor);

					g.setColor(color);
					g.drawString(String.valueOf(ch), textX, textY + (row * (charHeight + 5)) + 1, anchor);

					if (ch < 127) {
						textX += (caps >> 1);
					} else {
						textX += caps;
					}
				} else {
					/** below the visible area, stop drawing */
					break textLoop;
				}
				break;
			}
			index++;
		}

		if ((row + 1) * (charHeight + 5) + 1 > height && System.currentTimeMillis() - scrollStartTime > (0x3e8)) {
			scrollOffset--;
		}
		if (textY + (row + 1) * (charHeight + 5) + 1 <= y) {
			scrollOffset = 0;
		}
		g.setClip(0, 0, PaymentCanvas.screenWidth, PaymentCanvas.screenHeight);

		return new int[] { x + width, textY + (row + 1) * (charHeight + 5) + 1 };
	}

	/**
	 * Extract the first link of the text.
	 * 
	 * @return [text with the link replaced by its marked label, link target,
	 *         link label], or null if there is no link
	 */
	public static String[] parseLink(String text) {

		String[] retval = null;
		try {

			final int startTag = text.indexOf("<a href=\"");
			if (startTag != -1) {

				retval = new String[3];
				StringBuffer buffer = new StringBuffer();

				buffer.append(text.substring(0, startTag));

				final int middleTag = text.indexOf("\">", startTag);
				retval[1] = text.substring(startTag + 9, middleTag);

				final int endTag = text.indexOf("</a>");
				retval[2] = text.substring(middleTag + 2, endTag);

				buffer.append('\r');
				buffer.append('\b');
				buffer.append(retval[2]);
				buffer.append('\b');
				buffer.append('\r');

				if ((endTag + 4) != text.length()) {
					buffer.append(text.substring(endTag + 4));
				}

				retval[0] = buffer.toString();
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
}
