/*
 * Holds UI layout rows read from one binary resource and draws their sprites through a shared
 * Animation instance. loadAnimations reads a name and part-list section, then the row section from
 * the same stream, so the two readers must run in that order; initSprites then binds sprite set 0.
 * Each row is 18 shorts, and the getters read fixed columns, with columns 9 to 12 forming an x, y,
 * width, height box. The draw methods centre a sprite in that box, optionally shifted, and either
 * play it using a per-sprite two-short row or show one fixed frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.util.ContextHolder;

public final class AnimationData {
   /**
    * Indexed as [group][item][column]; readFrames gives every row exactly 18 shorts.
    */
   public static short[][][] animations;
   public static String[] animNames;
   public static short[][] partLists;
   public static Animation sprites;
   /**
    * One two-short row per sprite layer, handed to drawAnimated when a row's column 4 is -1. It is
    * allocated only on the first initSprites call and kept across later calls.
    */
   private static short[][] palettes;

   public static final short getAniId(int group, int item) {
      return animations[group][item][2];
   }

   /**
    * The layer count of animation set 0 sizes palettes, so any sprite id that reaches drawAnimated
    * must be below that count.
    */
   public static final void initSprites() {
      Game.loadAnimation((short)0);
      sprites = Animation.instances[0];
      if (palettes == null) {
         palettes = new short[sprites.layerCount][2];
      }

   }

   /**
    * Section layout: a short entry count, then for each entry a short part count, that many
    * shorts, and a UTF name.
    */
   private static void readNames(DataInputStream dis) throws IOException {
      short count = (short)dis.readShort();
      animNames = new String[count];
      partLists = new short[count][];

      for(int index = 0; index < count; ++index) {
         short partCount;
         partLists[index] = new short[partCount = (short)dis.readShort()];

         for(int part = 0; part < partCount; ++part) {
            partLists[index][part] = (short)dis.readShort();
         }

         animNames[index] = dis.readUTF();
      }

   }

   public static final void loadAnimations(String path) {
      try {
         DataInputStream stream;
         // stream and input are the same object, so readNames and readFrames read consecutive
         // sections, and swapping the calls would misread both. Any exception is printed and
         // swallowed, leaving whatever was read so far.
         DataInputStream input = stream = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(), path));
         readNames(stream);
         readFrames(input);
         initSprites();
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws nothing when column 2 is negative. The draw point is the box centre: for box {20, 40,
    * 60, 30}, x = 20 + 30 = 50 and y = 40 + 15 = 55.
    */
   public static final void drawAnim(Graphics g, int group, int item) {
      short aniId = getAniId(group, item);
      short spriteId = getSpriteId(group, item);
      short paletteId = getPaletteId(group, item);
      if (aniId < 0) {
         System.out.println("动画ID不存在");
      } else {
         short[] bounds;
         int halfWidth = (bounds = getBounds(group, item))[2] >> 1;
         int y = bounds[3] >> 1;
         int x = bounds[0] + halfWidth;
         y += bounds[1];
         // A column 4 value of -1 selects animated playback with the sprite's two-short row; any
         // other value is passed to drawFrame.
         if (paletteId == -1) {
            sprites.drawAnimated(g, spriteId, palettes[spriteId], x, y, false);
         } else {
            sprites.drawFrame(g, spriteId, paletteId, x, y, false);
         }
      }

   }

   /**
    * Uses the same centring as drawAnim, then adds the offsets: box {20, 40, 60, 30} with offsets
    * 5 and -10 draws at 55, 45.
    */
   public static final void drawAnimAt(Graphics g, int group, int item, short offsetX, short offsetY) {
      short aniId = getAniId(group, item);
      short spriteId = getSpriteId(group, item);
      short paletteId = getPaletteId(group, item);
      if (aniId < 0) {
         System.out.println("动画ID不存在");
      } else {
         short[] bounds;
         int x = (bounds = getBounds(group, item))[2] >> 1;
         int y = bounds[3] >> 1;
         x = offsetX + bounds[0] + x;
         y += offsetY + bounds[1];
         if (paletteId == -1) {
            sprites.drawAnimated(g, spriteId, palettes[spriteId], x, y, false);
         } else {
            sprites.drawFrame(g, spriteId, paletteId, x, y, false);
         }
      }

   }

   /**
    * Centres on the caller's box {x, y, w, h} instead of the row's own box; for example, {0, 0,
    * 100, 50} draws at 50, 25.
    */
   public static final void drawAnimBox(Graphics g, int group, int item, short[] box) {
      drawAnimFixed(g, group, item, (short)(box[0] + (box[2] >> 1)), (short)(box[1] + (box[3] >> 1)));
   }

   /**
    * Items whose column 2 is negative are skipped silently inside drawUiAnim.
    */
   public static final void drawAllAnims(Graphics g, short group) {
      for(short item = 0; item < animations[group].length; ++item) {
         drawUiAnim(g, group, item);
      }

   }

   /**
    * Validity comes from column 15 and the sprite index from column 16, not from columns 2 and 3.
    * Halving uses / 2, which rounds toward zero, so a width of -5 gives -2 where the shift in
    * drawAnim gives -3.
    */
   public static final void drawAnimPart(Graphics g, short group, int item) {
      short anchorX = getAnchorX(group, item);
      short anchorY = getAnchorY(group, item);
      short paletteId = getPaletteId(group, item);
      if (anchorX < 0) {
         System.out.println("动画ID不存在");
      } else {
         short[] bounds;
         int halfWidth = (bounds = getBounds(group, item))[2] / 2;
         int y = bounds[3] / 2;
         int x = bounds[0] + halfWidth;
         y += bounds[1];
         if (paletteId == -1) {
            sprites.drawAnimated(g, anchorY, palettes[anchorY], x, y, false);
         } else {
            sprites.drawFrame(g, anchorY, paletteId, x, y, false);
         }
      }

   }

   public static final void drawAnimPartAt(Graphics g, short group, int item, short offsetX, short offsetY) {
      short anchorX = getAnchorX(group, item);
      short anchorY = getAnchorY(group, item);
      short paletteId = getPaletteId(group, item);
      if (anchorX < 0) {
         System.out.println("动画ID不存在");
      } else {
         short[] bounds;
         int x = (bounds = getBounds(group, item))[2] / 2;
         int y = bounds[3] / 2;
         x = offsetX + bounds[0] + x;
         y += offsetY + bounds[1];
         if (paletteId == -1) {
            sprites.drawAnimated(g, anchorY, palettes[anchorY], x, y, false);
         } else {
            sprites.drawFrame(g, anchorY, paletteId, x, y, false);
         }
      }

   }

   /**
    * An item of -1 only prints a message, and a row with a negative column 2 is skipped without
    * any output.
    */
   public static final void drawUiAnim(Graphics g, short group, short item) {
      if (item == -1) {
         System.out.println("ui数据已经被逻辑删除");
      } else if (getAniId(group, item) >= 0) {
         drawAnim(g, group, item);
      }

   }

   public static final void drawAllUiAnims(Graphics g, short group, short offsetX, short offsetY) {
      for(short item = 0; item < animations[group].length; ++item) {
         drawUiAnimAt(g, group, item, offsetX, offsetY);
      }

   }

   public static final void drawUiAnimAt(Graphics g, short group, short item, short offsetX, short offsetY) {
      if (item == -1) {
         System.out.println("ui数据已经被逻辑删除");
      } else if (getAniId(group, item) >= 0) {
         drawAnimAt(g, group, item, offsetX, offsetY);
      }

   }

   public static final short getSpriteId(int group, int item) {
      return animations[group][item][3];
   }

  /**
   * Section layout: a short group count, then for each group a short item count followed by 18
   * shorts per item.
   */
  private static void readFrames(DataInputStream stream) throws IOException {
      short count = (short)stream.readShort();
      animations = new short[count][][];

      for(int group = 0; group < count; ++group) {
         short itemCount = (short)stream.readShort();
         animations[group] = new short[itemCount][];

         for(int item = 0; item < itemCount; ++item) {
            animations[group][item] = new short[18];

            for(int field = 0; field < 18; ++field) {
               animations[group][item][field] = (short)stream.readShort();
            }

            if (group != 3 && group != 4 && group != 5 && group != 7 && group != 22 && group != 21) {
               short[] row = animations[group][item];
               short[] target = row;
               short shifted = (short)(row[9] + 0);
               target[9] = shifted;
               row = animations[group][item];
               target = row;
               shifted = (short)(row[10] + 0);
               target[10] = shifted;
            }
         }
      }

   }

   /**
    * Draws like drawAnimAt, then returns true only when both shorts of the sprite's row are zero
    * after the draw. A negative column 2 returns false without drawing.
    */
   public static final boolean drawAnimIsBlank(Graphics g, int group, int item, short offsetX, short offsetY) {
      boolean finished;
      short aniId = getAniId(group, item);
      short spriteId = getSpriteId(group, item);
      short paletteId = getPaletteId(group, item);
      if (aniId < 0) {
         System.out.println("动画ID不存在");
         finished = false;
      } else {
         short[] bounds;
         int x = (bounds = getBounds(group, item))[2] / 2;
         int y = bounds[3] / 2;
         x = offsetX + bounds[0] + x;
         y += offsetY + bounds[1];
         if (paletteId == -1) {
            sprites.drawAnimated(g, spriteId, palettes[spriteId], x, y, false);
         } else {
            sprites.drawFrame(g, spriteId, paletteId, x, y, false);
         }

         finished = palettes[spriteId][0] == 0 && palettes[spriteId][1] == 0;
      }

      return finished;
   }

   public static final short getPaletteId(int group, int item) {
      return animations[group][item][4];
   }

   /**
    * Draws at exactly the given point and ignores the row's box. A negative column 2 is reported
    * through Log instead of standard output.
    */
   public static final void drawAnimFixed(Graphics g, int group, int item, short x, short y) {
      short aniId = getAniId(group, item);
      short spriteId = getSpriteId(group, item);
      short paletteId = getPaletteId(group, item);
      if (aniId < 0) {
         Log.print("UIdata.drawUIAni(),aniID < 0 ; 请检查是否选中框关联");
      } else if (paletteId == -1) {
         sprites.drawAnimated(g, spriteId, palettes[spriteId], x, y, false);
      } else {
         sprites.drawFrame(g, spriteId, paletteId, x, y, false);
      }

   }

   /**
    * Returns a new array holding columns 9 to 12. An item index at or past the group's length
    * yields null.
    */
   public static final short[] getBounds(int group, int item) {
      short[] bounds = new short[4];
      if (item >= animations[group].length) {
         bounds = null;
      } else {
         System.arraycopy(animations[group][item], 9, bounds, 0, 4);
      }

      return bounds;
   }

   /**
    * Box left plus half the width: x 10 and width 31 give 10 + 15 = 25.
    */
   public static final short getCenterX(int group, int item) {
      return (short)(animations[group][item][9] + (animations[group][item][11] >> 1));
   }

   public static final short getX(int group, int item) {
      return animations[group][item][9];
   }

   /**
    * The right edge is x plus width, for example 10 + 31 = 41.
    */
   public static final short getRight(int group, int item) {
      return (short)(animations[group][item][9] + animations[group][item][11]);
   }

   public static final short getCenterY(int group, int item) {
      return (short)(animations[group][item][10] + (animations[group][item][12] >> 1));
   }

   public static final short getY(int group, int item) {
      return animations[group][item][10];
   }

   public static final short getBottom(int group, int item) {
      return (short)(animations[group][item][10] + animations[group][item][12]);
   }

   public static final short getTextMode(int group, int item) {
      return animations[group][item][14];
   }

   public static final short getAnchorX(int group, int item) {
      return animations[group][item][15];
   }

   public static final short getAnchorY(int group, int item) {
      return animations[group][item][16];
   }
}
