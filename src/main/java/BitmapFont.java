/*
 * Renders text from a bitmap font resource onto an MIDP Graphics by painting glyph bits into an
 * ARGB int buffer and blitting it with drawRGB. load must run first: it fills the sorted code
 * table, the glyph bits and the height that every other method reads. drawString measures the text
 * and converts the anchor point to a top-left corner. It then allocates a fresh buffer through
 * prepareBuffer and hands off to one of four painters (plain, outlined, gradient, boxed) chosen by
 * style. The painters share the static buffer, colors, textLength and textWidth, so they rely on
 * drawString having set those fields for the same string, and two draws must not interleave.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.util.ContextHolder;

public final class BitmapFont {
    /**
     * Classpath location of the font resource read by load.
     */
    private static String fontPath = "/bin/font.bin";

    /**
     * Character codes in the order of their glyphs; indexOf binary-searches it, so the file must
     * list them in ascending order.
     */
    private static short[] charCodes;

    /**
     * Packed one-bit-per-pixel glyph bitmaps, most significant bit leftmost, with rows of
     * bytesPerRow bytes.
     */
    private static byte[] glyphData;

    /**
     * Row-major ARGB scratch buffer, textWidth pixels wide, rebuilt by prepareBuffer on each
     * drawString; zero entries are fully transparent.
     */
    private static int[] pixels;
    /**
     * Glyph height in pixels, which is also the advance of a character at or above code 127; a
     * character below 127 advances half of it.
     */
    public static byte height;

    /**
     * Bytes per glyph row, the height rounded up to whole bytes: height 12 gives 2.
     */
    public static byte bytesPerRow;

    /**
     * Colors of the current draw, always with a nonzero alpha byte after withAlpha, so they never
     * equal an untouched zero pixel.
     */
    private static int textColor;

    private static int backColor;

    /**
     * Length and pixel width of the string being drawn, set by drawString before the painters read
     * them.
     */
    private static int textLength;

    private static int textWidth;

    /**
     * Per-row colors for the gradient style, indexed by glyph row counted from the top.
     */
    private static final int[] gradientColors = {-4456704, -5570799, -6684894, -7798989, -8913084, -10027179, -11141274, -12255369, -13369464, -14483559, -15597654, -16711749};

    /**
     * Forces full opacity on a color given without an alpha byte: 0x00FF0000 becomes 0xFFFF0000,
     * while -1 already has alpha and stays opaque white.
     */
    private static final int withAlpha(int color) {
        return (color & (-16777216)) == 0 ? (-16777216) | color : color;
    }

    /**
     * Horizontal shift from the anchor point to the left edge: bit 1 (Graphics.HCENTER) gives half
     * the width, bit 8 (Graphics.RIGHT) the whole width, anything else 0.
     */
    private static final int anchorOffsetX(int anchor, int width) {
        return (anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0;
    }

    // Binary search over the sorted character codes; returns the last probed index when not found.
    private static final int indexOf(short code) {
        int low = 0;
        int high = charCodes.length - 1;
        // Stays -1 when the table is empty.
        int mid = -1;
        while (low <= high) {
            mid = (low + high) >> 1;
            if (charCodes[mid] == code) {
                break;
            }
            if (charCodes[mid] > code) {
                high = mid - 1;
                continue;
            }
            if (charCodes[mid] < code) {
                low = mid + 1;
            }
        }
        return mid;
    }

    /**
     * Sums advances without looking up glyphs: at height 12, "ab" plus one character at or above
     * 127 measures 6 + 6 + 12 = 24. The short result wraps for very long strings.
     */
    public static final short stringWidth(String str) {
        short width = 0;
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) < 127) {
                width = (short) (width + (height >> 1));
            } else {
                width = (short) (width + height);
            }
        }
        return width;
    }

    public static final void load() {
        // The file holds one height byte, a short count, count shorts of codes, then all glyph
        // bits in one block.
        DataInputStream dataInputStream = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(), fontPath));
        try {
            height = dataInputStream.readByte();
            // ceil(height / 8) without division: height 16 gives (15 >> 3) + 1 = 2, and height 17
            // gives 3.
            bytesPerRow = (byte) (((height - 1) >> 3) + 1);
            short count = dataInputStream.readShort();
            charCodes = new short[count];
            for (int i = 0; i < count; i++) {
                charCodes[i] = dataInputStream.readShort();
            }
            // Each glyph takes height rows of bytesPerRow bytes, recomputed here from height.
            glyphData = new byte[count * (height * (((height - 1) >> 3) + 1))];
            dataInputStream.readFully(glyphData);
            dataInputStream.close();
        } catch (Exception e) {
            // A read failure is only reported; the tables keep whatever was assigned so far,
            // possibly null.
            System.out.println("字库初始化失败！");
        }
    }

    /**
     * A new zero-filled buffer makes every pixel start transparent, which drawOutlined relies on
     * to tell unwritten pixels apart.
     */
    private static final void prepareBuffer(int size, int color, int back) {
        pixels = null;
        pixels = new int[size];
        textColor = withAlpha(color);
        backColor = withAlpha(back);
    }

    /**
     * Sets only glyph pixels, so the gaps stay transparent and the screen shows through.
     */
    private static final void drawPlain(Graphics graphics, String str, int x, int y) {
        int offset = 0;
        for (int i = 0; i < textLength; i++) {
            int charWidth;
            char charAt = str.charAt(i);
            int glyph = indexOf((short) charAt);
            if (charAt < 127) {
                charWidth = height >> 1;
            } else {
                charWidth = height;
            }
            for (int row = height - 1; row >= 0; row--) {
                for (int col = charWidth - 1; col >= 0; col--) {
                    // each glyph occupies (height << 1) bytes in the glyph data
                    if ((glyphData[(glyph * (height << 1)) + (row * bytesPerRow) + (col >> 3)] & (128 >> (col & 7))) != 0) {
                        // Bit test example: col 10 reads byte 1 of the row with mask 128 >> 2 =
                        // 0x20. The offset places each glyph right after the previous one in the
                        // shared buffer row.
                        pixels[(col + (row * textWidth)) + offset] = textColor;
                    }
                }
            }
            // Advance by this character's width so the next glyph starts where this one ends.
            offset += charWidth;
        }
        drawPixels(graphics, pixels, 0, textWidth, x, y, textWidth, height);
    }

    /**
     * style picks the painter: 0 is plain text in color, 1 is text in color outlined with back, 2
     * is gradient text that ignores both colors, and 3 is text in color on a solid back box; any
     * other style draws nothing.
     */
    public static final void drawString(Graphics graphics, String str, int x, int y, int anchor, int color, int back, byte style) {
        // Set first because the painters read textLength and textWidth from the fields.
        textLength = str.length();
        // An empty string returns before any buffer is allocated.
        if (textLength == 0) {
            return;
        }
        textWidth = stringWidth(str);
        // Top-left corner of the block: with anchor 1, width 40 and x = 100, left becomes 80.
        int left = x - anchorOffsetX(anchor, textWidth);
        int top = y - anchorOffsetY(anchor, height);
        switch (style) {
            case 0:
                prepareBuffer(textWidth * height, color, -1);
                drawPlain(graphics, str, left, top);
                return;
            case 1:
                // Two extra rows give the outline room above the first glyph row and below the
                // last.
                prepareBuffer(textWidth * (height + 2), color, back);
                drawOutlined(graphics, str, left, top);
                return;
            case 2:
                prepareBuffer(textWidth * height, -1, -1);
                drawGradient(graphics, str, left, top);
                return;
            case 3:
                prepareBuffer(textWidth * height, color, back);
                drawWithBackground(graphics, str, left, top);
                return;
            default:
                return;
        }
    }

    /**
     * processAlpha is true, so zero pixels leave the screen untouched and only set pixels appear.
     */
    private static final void drawPixels(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int heightInPixels) {
        graphics.drawRGB(rgb, offset, scanLength, x, y, width, heightInPixels, true);
    }

    /**
     * Vertical shift: bit 2 (Graphics.VCENTER) and bit 64 (Graphics.BASELINE) give half the
     * height, bit 32 (Graphics.BOTTOM) the full height, and anything else 0.
     */
    private static final int anchorOffsetY(int anchor, int size) {
        return (anchor & 2) != 0 ? size >> 1 : (anchor & 32) != 0 ? size : (anchor & 64) != 0 ? size >> 1 : 0;
    }

    /**
     * Writes every pixel of each glyph cell, with clear bits in backColor, so the whole text block
     * becomes an opaque box.
     */
    private static final void drawWithBackground(Graphics graphics, String str, int x, int y) {
        int offset = 0;
        for (int i = 0; i < textLength; i++) {
            int charWidth;
            char charAt = str.charAt(i);
            int glyph = indexOf((short) charAt);
            if (charAt < 127) {
                charWidth = height >> 1;
            } else {
                charWidth = height;
            }
            for (int row = height - 1; row >= 0; row--) {
                for (int col = charWidth - 1; col >= 0; col--) {
                    if ((glyphData[(glyph * (height << 1)) + (row * bytesPerRow) + (col >> 3)] & (128 >> (col & 7))) != 0) {
                        pixels[(col + (row * textWidth)) + offset] = textColor;
                    } else {
                        pixels[(col + (row * textWidth)) + offset] = backColor;
                    }
                }
            }
            offset += charWidth;
        }
        drawPixels(graphics, pixels, 0, textWidth, x, y, textWidth, height);
    }

    // Draws the text one row down in a buffer two rows taller, surrounding set pixels with the back color.
    private static final void drawOutlined(Graphics graphics, String str, int x, int y) {
        // Starting one full row in leaves row 0 free for the outline above the glyphs.
        int offset = textWidth;
        for (int i = 0; i < textLength; i++) {
            int charWidth;
            char charAt = str.charAt(i);
            int glyph = indexOf((short) charAt);
            if (charAt < 127) {
                charWidth = height >> 1;
            } else {
                charWidth = height;
            }
            for (int row = height - 1; row >= 0; row--) {
                for (int col = charWidth - 1; col >= 0; col--) {
                    if ((glyphData[(glyph * (height << 1)) + (row * bytesPerRow) + (col >> 3)] & (128 >> (col & 7))) != 0) {
                        int index = (col + (row * textWidth)) + offset;
                        // Text is written unconditionally, so it replaces any outline that a
                        // neighbouring pixel already put here.
                        pixels[index] = textColor;
                        // Side neighbours stay inside this glyph's own cell. Outline goes only
                        // onto still-zero pixels, so it never covers text.
                        if (col > 0 && pixels[index - 1] == 0) {
                            pixels[index - 1] = backColor;
                        }
                        if (col < charWidth - 1 && pixels[index + 1] == 0) {
                            pixels[index + 1] = backColor;
                        }
                        // Vertical neighbours always exist thanks to the extra top and bottom
                        // rows.
                        if (pixels[index - textWidth] == 0) {
                            pixels[index - textWidth] = backColor;
                        }
                        if (pixels[index + textWidth] == 0) {
                            pixels[index + textWidth] = backColor;
                        }
                    }
                }
            }
            offset += charWidth;
        }
        // Blits height + 2 rows, so the glyphs appear one row lower than in the other styles for
        // the same anchor.
        drawPixels(graphics, pixels, 0, textWidth, x, y, textWidth, height + 2);
    }

    /**
     * Each glyph pixel takes its color from gradientColors by row, so each pixel row has one shade
     * across the whole string.
     */
    private static final void drawGradient(Graphics graphics, String str, int x, int y) {
        int offset = 0;
        for (int i = 0; i < textLength; i++) {
            int charWidth;
            char charAt = str.charAt(i);
            int glyph = indexOf((short) charAt);
            if (charAt < 127) {
                charWidth = height >> 1;
            } else {
                charWidth = height;
            }
            for (int row = height - 1; row >= 0; row--) {
                for (int col = charWidth - 1; col >= 0; col--) {
                    if ((glyphData[(glyph * (height << 1)) + (row * bytesPerRow) + (col >> 3)] & (128 >> (col & 7))) != 0) {
                        pixels[(col + (row * textWidth)) + offset] = gradientColors[row];
                    }
                }
            }
            offset += charWidth;
        }
        drawPixels(graphics, pixels, 0, textWidth, x, y, textWidth, height);
    }
}
