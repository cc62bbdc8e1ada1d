/*
 * Loads the flyer.bin resource into static tables. The stream holds five sections in order:
 * rectangles, frame info, hitboxes, tiles and anchors. Each section starts with a short group
 * count, and each group starts with a short item count. Only the first two sections are kept, in
 * frameRects and frameInfo. Any exception, including a negative count, is printed and ends
 * loading, leaving the fields as assigned so far.
 */
import java.io.DataInputStream;

public final class FlyerData {
	/**
	 * Indexed as [group][rect][0..3].
	 */
	public static short[][][] frameRects = (short[][][]) null;
	/**
	 * Indexed as [group][frame][0..13].
	 */
	public static short[][][] frameInfo = (short[][][]) null;

	public static final void load() {
		try {
			DataInputStream dataInputStream = GfxUtil
					.openResourceStream("flyer.bin");
			frameRects = readRects(dataInputStream);
			frameInfo = readFrameInfo(dataInputStream);
			readHitboxes(dataInputStream);
			readTiles(dataInputStream);
			readAnchors(dataInputStream);
			dataInputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each frame is 14 shorts. Field 4 is wrapped by adding 360 when negative, so -90 becomes 270
	 * and -360 becomes 0.
	 */
	private static short[][][] readFrameInfo(DataInputStream dis) throws Exception {
		short groupCount = dis.readShort();
		short[][][] result = new short[groupCount][][];
		for (int i = 0; i < groupCount; i++) {
			short frameCount = dis.readShort();
			short[][] frameArray = new short[frameCount][];
			for (int j = 0; j < frameCount; j++) {
				short[] frame = new short[14];
				frame[0] = dis.readShort();
				frame[1] = dis.readShort();
				frame[2] = dis.readShort();
				frame[3] = dis.readShort();
				frame[4] = dis.readShort();
				if (frame[4] < 0) {
					frame[4] = (short) (frame[4] + 360);
				}
				frame[5] = dis.readShort();
				frame[6] = dis.readShort();
				frame[7] = dis.readShort();
				frame[8] = dis.readShort();
				frame[9] = dis.readShort();
				frame[10] = dis.readShort();
				frame[11] = dis.readShort();
				frame[12] = dis.readShort();
				frame[13] = dis.readShort();
				frameArray[j] = frame;
			}
			result[i] = frameArray;
		}
		return result;
	}
	
	private static short[][] readTiles(DataInputStream dis) throws Exception {
		short groupCount = dis.readShort();
		short[][] tileData = new short[groupCount][];
		for (int i = 0; i < groupCount; i++) {
			// Stored count is in pairs of bytes
			int tileCount = dis.readShort() << 1;
			short[] tiles = new short[tileCount];
			for (int j = 0; j < tileCount; j++) {
				tiles[j] = dis.readByte();
				tileData[i] = tiles;
			}
		}
		return tileData;
	}

	/**
	 * Each hitbox is 5 shorts per item.
	 */
	private static short[][][] readHitboxes(DataInputStream dis) throws Exception {
		short groupCount = dis.readShort();
		short[][][] result = new short[groupCount][][];
		for (int i = 0; i < groupCount; i++) {
			short hitboxCount = dis.readShort();
			short[][] hitboxArray = new short[hitboxCount][];
			for (int j = 0; j < hitboxCount; j++) {
				short[] hitbox = new short[5];
				hitbox[0] = dis.readShort();
				hitbox[1] = dis.readShort();
				hitbox[2] = dis.readShort();
				hitbox[3] = dis.readShort();
				hitbox[4] = dis.readShort();
				hitboxArray[j] = hitbox;
			}
			result[i] = hitboxArray;
		}
		return result;
	}

	/**
	 * Each rectangle is 4 shorts.
	 */
	private static short[][][] readRects(DataInputStream dis) throws Exception {
		short groupCount = dis.readShort();
		short[][][] result = new short[groupCount][][];
		for (int i = 0; i < groupCount; i++) {
			short rectCount = dis.readShort();
			short[][] rectArray = new short[rectCount][];
			for (int j = 0; j < rectCount; j++) {
				short[] rect = new short[4];
				rect[0] = dis.readShort();
				rect[1] = dis.readShort();
				rect[2] = dis.readShort();
				rect[3] = dis.readShort();
				rectArray[j] = rect;
			}
			result[i] = rectArray;
		}
		return result;
	}

	/**
	 * Each anchor is 3 shorts.
	 */
	private static short[][][] readAnchors(DataInputStream dis) throws Exception {
		short groupCount = dis.readShort();
		short[][][] result = new short[groupCount][][];
		for (int i = 0; i < groupCount; i++) {
			short anchorCount = dis.readShort();
			short[][] anchorArray = new short[anchorCount][];
			for (int j = 0; j < anchorCount; j++) {
				System.out.println("");
				short[] anchor = new short[3];
				anchor[0] = dis.readShort();
				anchor[1] = dis.readShort();
				anchor[2] = dis.readShort();
				anchorArray[j] = anchor;
			}
			result[i] = anchorArray;
		}
		return result;
	}
}
