/*
 * Thin wrappers over BitmapFont for measuring and drawing text. The drawing variants differ only
 * in the background colour and mode byte they pass. Plain passes -1 and 0, outlined passes mode 1
 * unless back is -1, and the background variant passes mode 3.
 */
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    /**
     * Characters below 127 count as half the font height and all others as the full height, e.g.
     * height 12 gives 6 or 12.
     */
    public static final byte charWidth(char c) {
        if (c < 127) {
            return (byte) (BitmapFont.height >> 1);
        }
        return BitmapFont.height;
    }

    public static final short stringWidth(String text) {
        return BitmapFont.stringWidth(text);
    }

    /**
     * drawString always delegates to the plain style.
     */
    public static final void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        drawStringPlain(g, text, x, y, anchor, color);
    }

    public static final void drawStringOutlined(Graphics g, String text, int x, int y, int anchor, int color, int back) {
        BitmapFont.drawString(g, text, x, y, anchor, color, back, (byte) (back == -1 ? 0 : 1));
    }

    public static final void drawStringPlain(Graphics g, String text, int x, int y, int anchor, int color) {
        BitmapFont.drawString(g, text, x, y, anchor, color, -1, (byte) 0);
    }

    public static final void drawStringOnBackground(Graphics g, String text, int x, int y, int anchor, int color, int back) {
        BitmapFont.drawString(g, text, x, y, anchor, color, back, (byte) 3);
    }
}
