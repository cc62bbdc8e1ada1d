/*
 * The scene's tile map, all static. bin/map/<scene>.bin: short cols, short rows, short sheetId (index into
 * sprites, sheet file bin/tile/<sheetId>m.bin), then cols x rows tiles row by row, each short clip (-1 none),
 * byte transform 0-7, byte collision. Tiles are 16 pixels; positions passed in are world pixels.
 * Layer 0 is the collision byte (non-zero blocked), layer 1 the occupancy byte (-1 free).
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Grid {
    public static final byte tileSize = 16;
    // tile sheets, sized by Game.loadConfig and filled by load
    public static SpriteModule[] sprites;
    private static short cols;
    private static short rows;
    private static short sheetId;
    private static short[] clips;
    private static byte[] transforms;
    private static byte[][] layers;

    // Nothing to set up: sprites is allocated by Game.loadConfig, the map by load.
    public static final void init() {
    }

    public static final void load(byte scene) {
        release();
        try {
            DataInputStream stream = GfxUtil.openResourceStream("map/" + scene + ".bin");
            cols = stream.readShort();
            rows = stream.readShort();
            sheetId = stream.readShort();
            clips = new short[cols * rows];
            transforms = new byte[clips.length];
            layers = new byte[2][clips.length];
            for (int i = 0; i < clips.length; i++) {
                clips[i] = stream.readShort();
                transforms[i] = stream.readByte();
                layers[0][i] = stream.readByte();
                layers[1][i] = -1;
            }
            stream.close();
            stream = GfxUtil.openResourceStream("tile/" + sheetId + "m.bin");
            sprites[sheetId] = SpriteModule.read(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void release() {
        cols = 0;
        rows = 0;
        clips = null;
        transforms = null;
        layers = null;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
    }

    public static final void shutdown() {
        release();
    }

    // Map size in world pixels.
    public static final int getWidth() {
        return cols << 4;
    }

    public static final int getHeight() {
        return rows << 4;
    }

    // Tile index of a world point, -1 outside the map.
    private static int indexOf(short x, short y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return -1;
        }
        return (y >> 4) * cols + (x >> 4);
    }

    public static final byte getCell(byte layer, short x, short y) {
        int i = indexOf(x, y);
        return i < 0 ? -1 : layers[layer][i];
    }

    public static final void setCell(byte layer, short x, short y, byte value) {
        int i = indexOf(x, y);
        if (i >= 0) {
            layers[layer][i] = value;
        }
    }

    // Non-zero when the point is outside the map, on a wall, or on an occupied tile.
    public static final int tileFlags(short x, short y) {
        int i = indexOf(x, y);
        return i < 0 || layers[0][i] != 0 || layers[1][i] != -1 ? 1 : 0;
    }

    // Nothing is cached: each paint draws the visible tiles anew.
    public static final void invalidate() {
    }

    // Draws the 240x320 view whose top-left world point is (camX, camY); black outside the map.
    public static final void paint(Graphics graphics, int camX, int camY) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (clips == null || sprites[sheetId] == null) {
            return;
        }
        for (int row = Math.max(camY >> 4, 0); row < rows && row <= (camY + 319) >> 4; row++) {
            for (int col = Math.max(camX >> 4, 0); col < cols && col <= (camX + 239) >> 4; col++) {
                int i = row * cols + col;
                if (clips[i] >= 0) {
                    sprites[sheetId].drawModule(graphics, clips[i], (col << 4) - camX, (row << 4) - camY, 20, transforms[i]);
                }
            }
        }
    }
}
