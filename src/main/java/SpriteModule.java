/*
 * One sprite sheet: a PNG image and its clip rectangles. Read from bin/ani/<id>m.bin (actor parts) and
 * bin/tile/<n>m.bin (map tiles): short n; n x (short x, short y, short w, short h); int len; len bytes of PNG.
 * Transform codes 0-7 are those of the part words: 1, 3, 6 and 7 are the quarter turns, 4 mirrors 0.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteModule {
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_MIRROR_ROT90};
    private Image image;
    // x, y, width, height per clip
    private short[] clips;

    public static final SpriteModule read(DataInputStream stream) throws Exception {
        SpriteModule module = new SpriteModule();
        module.clips = new short[stream.readShort() * 4];
        for (int i = 0; i < module.clips.length; i++) {
            module.clips[i] = stream.readShort();
        }
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        module.image = Image.createImage(png, 0, png.length);
        return module;
    }

    public final void drawModule(Graphics graphics, int clip, int x, int y, int anchor, int transform) {
        clip <<= 2;
        graphics.drawRegion(image, clips[clip], clips[clip + 1], clips[clip + 2], clips[clip + 3],
                TRANSFORMS[transform], x, y, anchor);
    }

    public final int getModuleWidth(int clip) {
        return clips[(clip << 2) + 2];
    }

    public final int getModuleHeight(int clip) {
        return clips[(clip << 2) + 3];
    }

    // An equipment variant without clips of its own cuts its image by the base sheet's clips.
    public final void inheritFrom(SpriteModule base, int bonus) {
        if (clips.length == 0) {
            clips = base.clips;
        }
    }

    public final void release() {
        image = null;
        clips = null;
    }
}
