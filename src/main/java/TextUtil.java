import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    public static final byte charWidth(char c) {
        if (c < 127) {
            return (byte) (BitmapFont.height >> 1);
        }
        return BitmapFont.height;
    }

    public static final short stringWidth(String text) {
        return BitmapFont.stringWidth(text);
    }

    public static final void drawString(Graphics g, String text, int x, int y, int anchor, int justify) {
        drawStringPlain(g, text, x, y, anchor, justify);
    }

    public static final void drawStringAligned(Graphics g, String text, int x, int y, int anchor, int justify, int colorMode) {
        BitmapFont.drawString(g, text, x, y, anchor, justify, colorMode, (byte) (colorMode == -1 ? 0 : 1));
    }

    public static final void drawStringPlain(Graphics g, String text, int x, int y, int anchor, int justify) {
        BitmapFont.drawString(g, text, x, y, anchor, justify, -1, (byte) 0);
    }

    public static final void drawStringBordered(Graphics g, String text, int x, int y, int anchor, int justify, int colorMode) {
        BitmapFont.drawString(g, text, x, y, anchor, justify, colorMode, (byte) 3);
    }
}
