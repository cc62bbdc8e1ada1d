/*
 * Reads one packed animation from a stream and draws it. A sequence is a run of steps stored as
 * short pairs in hitboxes, starting at frameIndex[seq]. The first short of a step holds a frame
 * number (bits 0-9) and its delay in ticks (bits 10-14); the second is a flag word split into four
 * nibbles. A frame lists parts in frameData from frameStarts, and each part names a clip in a
 * sprite module. That module is found through keys and slots in the shared modules table, which
 * bindModule can point at another variant. Callers keep a two-short timer (step, ticks) that
 * advanceFrame moves on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	private int[] moduleIds;
	private byte[] paletteIdx;
	private byte[] frameSizes;
	private int[] frameData;
	private byte[] seqIdx;
	public byte[] seqLengths;
	private byte[] cellData;
	private short[] cache;
	public short[] hitboxes;
	private short[] palettesA;
	private short[] palettesB;
	private short hitboxCount;
	private short frameCount;
	private short seqCount;
	public short layerCount;
	private short cellCount;
	public short suitCount;
	private short fx;
	private short fy;
	private short[] slots;
	public short[] keys;
	private short[][] children;
	private short nodeCount;
	private short[][] subsetsA;
	public short[] frameIndex;
	private short[] frameStarts;
	/**
	 * Shared tables indexed by id: animations here, and sprite modules that every animation looks
	 * up through its slots.
	 */
	public static Animation[] instances = null;
	public static SpriteModule[] modules = null;

	/**
	 * Fields are read in a fixed order that the data must match. Each slot starts bound to its own
	 * key, and copyCache is called only to allocate cache; the copy it returns is dropped.
	 */
	public static final Animation read(DataInputStream dis) throws Exception {
		Animation pak = new Animation();
		pak.suitCount = dis.readShort();
		pak.keys = new short[pak.suitCount];
		pak.slots = new short[pak.suitCount];
		pak.subsetsA = new short[pak.suitCount][];
		pak.children = new short[pak.suitCount][];
		for (int i = 0; i < pak.suitCount; i++) {
			pak.keys[i] = dis.readShort();
			pak.slots[i] = pak.keys[i];
		}
		for (int i = 0; i < pak.suitCount; i++) {
			short len = dis.readShort();
			pak.subsetsA[i] = new short[len];
			for (int j = 0; j < len; j++)
				pak.subsetsA[i][j] = dis.readShort();
		}
		for (int i = 0; i < pak.suitCount; i++) {
			byte cnt = dis.readByte();
			pak.children[i] = new short[cnt];
			for (int j = 0; j < cnt; j++)
				pak.children[i][j] = dis.readShort();
		}
		pak.nodeCount = dis.readShort();
		pak.moduleIds = new int[pak.nodeCount];
		for (int i = 0; i < pak.nodeCount; i++) {
			pak.moduleIds[i] = dis.readInt();
		}
		pak.frameCount = dis.readShort();
		// Two palette indices per frame: byte 2f for palettesA, byte 2f+1 for palettesB.
		pak.paletteIdx = new byte[pak.frameCount << 1];
		dis.readFully(pak.paletteIdx);
		pak.frameSizes = new byte[pak.frameCount];
		dis.readFully(pak.frameSizes);
		// Holds one extra start, so frame f's parts begin at frameStarts[f]; drawFrame takes the
		// part count from frameSizes.
		pak.frameStarts = new short[pak.frameCount + 1];
		for (int i = 0; i < pak.frameStarts.length; i++)
			pak.frameStarts[i] = dis.readShort();
		pak.seqCount = dis.readShort();
		pak.frameData = new int[pak.seqCount];
		for (int i = 0; i < pak.seqCount; i++)
			pak.frameData[i] = dis.readInt();
		pak.layerCount = dis.readShort();
		pak.seqIdx = new byte[pak.layerCount];
		dis.readFully(pak.seqIdx);
		pak.seqLengths = new byte[pak.layerCount];
		dis.readFully(pak.seqLengths);
		// Offset of each sequence's first step in hitboxes, counted in shorts, so step n sits at
		// frameIndex[seq] + 2n.
		pak.frameIndex = new short[pak.layerCount + 1];
		for (int i = 0; i < pak.frameIndex.length; i++)
			pak.frameIndex[i] = dis.readShort();
		pak.hitboxCount = dis.readShort();
		pak.hitboxes = new short[pak.hitboxCount << 1];
		for (int i = 0; i < pak.hitboxes.length; i++)
			pak.hitboxes[i] = dis.readShort();
		pak.fx = dis.readShort();
		pak.fy = dis.readShort();
		// Each palette is four shorts, with fx of them in palettesA and fy in palettesB.
		pak.palettesA = new short[pak.fx << 2];
		pak.palettesB = new short[pak.fy << 2];
		for (int i = 0; i < pak.palettesA.length; i++) {
			pak.palettesA[i] = dis.readShort();
		}
		for (int i = 0; i < pak.palettesB.length; i++) {
			pak.palettesB[i] = dis.readShort();
		}
		pak.cellCount = dis.readShort();
		pak.cellData = new byte[pak.cellCount * 5];
		dis.readFully(pak.cellData);
		pak.copyCache();
		return pak;
	}

	/**
	 * Linear search of keys for the module id. The slot at the same position says which module is
	 * bound now, so after bindModule a key resolves to the chosen variant.
	 */
	private SpriteModule findModule(int key) {
		int i = 0;
		while ((i < this.suitCount) && (this.keys[i] != key))
			i++;
		return modules[this.slots[i]];
	}

	public final int getSeqLength(int seq) {
		return this.seqLengths[seq];
	}

	/**
	 * First of the five bytes of the cell record that seqIdx names for this sequence.
	 */
	public final short getCellType(short seq) {
		return (short) this.cellData[(this.seqIdx[seq] * 5)];
	}

	/**
	 * kind 0 binds the slot to its base module and kind k to children[slot][k-1]. The chosen
	 * module is loaded and takes over from the base with suitBonus, then every other loaded child
	 * of the slot is released and its table entry cleared. With kind 0, kind-1 is -1, so all
	 * children are freed.
	 */
	public final void bindModule(int slot, int kind, int suitBonus) {
		this.slots[slot] = (kind == 0 ? this.keys[slot] : this.children[slot][(kind - 1)]);
		Game.loadModule(this.slots[slot]);
		modules[this.slots[slot]].inheritFrom(modules[this.keys[slot]], suitBonus);
		for (byte j = 0; j < this.children[slot].length; j = (byte) (j + 1))
			if ((j != kind - 1) && (modules[this.children[slot][j]] != null)) {
				modules[this.children[slot][j]].release();
				modules[this.children[slot][j]] = null;
			}
	}

	public final void drawFrame(Graphics g, int seq, int frameIdx, int x, int y, boolean flip) {
		// Frame number from the step's first short.
		int layer = this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1))] >> 0 & 0x3FF;
		for (int i = 0; i < this.frameSizes[layer]; i++) {
			int idx = this.frameStarts[layer] + i;
			// Part word: bits 18-27 are the part index into moduleIds, 9-17 the x offset, 0-8 the
			// y offset, 28-30 the draw mode.
			int part = this.frameData[idx] >> 18 & 0x3FF;
			int offX = this.frameData[idx] >> 9 & 0x1FF;
			int offY = this.frameData[idx] & 0x1FF;
			int flipMode = this.frameData[idx] >> 28 & 0x7;
			// offsets are signed 9-bit values
			if ((offX & 0x100) != 0)
				offX |= -512;
			// Worked case for both checks: 0x1F0 (496) has bit 8 set, and OR with -512 gives -16.
			if ((offY & 0x100) != 0)
				offY |= -512;
			// Module id in the high 16 bits, clip index in the low 16.
			int moduleIndex = this.moduleIds[part] >> 16 & 0xFFFF;
			int trans = this.moduleIds[part] & 0xFFFF;
			SpriteModule mlg = findModule(moduleIndex);
			// A missing module is logged and the part skipped, so the rest of the frame still
			// draws.
			if (mlg == null) {
				Log.print("drawFrameWithNoSuit(), mlg = " + mlg + ", MLGID = " + moduleIndex + ", moudleID = " + part);
				continue;
			}
			if (flip) {
				// Mirroring swaps modes 0 and 4 and modes 2 and 5, and sends 1 to 6 and 3 to 7;
				// other modes are kept.
				flipMode = flipMode == 0 ? 4 : flipMode == 4 ? 0 : flipMode == 2 ? 5 : flipMode == 5 ? 2 : flipMode == 1 ? 6 : flipMode == 3 ? 7 : flipMode;
				// Modes 6 and 7 use the clip's height as its drawn width. The offset mirrors
				// around x: offX 5 with width 10 becomes -15, so the part covers -15..-5 instead
				// of 5..15.
				if ((flipMode == 6) || (flipMode == 7))
					offX = -offX - mlg.getModuleHeight(trans);
				else
					offX = -offX - mlg.getModuleWidth(trans);
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			mlg.drawModule(g, trans, x + offX, y + offY, 20, flipMode);
		}
	}

	/**
	 * Draws the current step, then moves the timer on, so each call shows one tick.
	 */
	public final void drawAnimated(Graphics g, int seq, short[] timer, int x, int y, boolean flip) {
		drawFrame(g, seq, timer[0], x, y, flip);
		advanceFrame((short) seq, timer);
	}

	/**
	 * timer[0] is the step and timer[1] the ticks spent on it. With delay 3 the step changes on
	 * the third call and the tick count restarts; past the last step it wraps to 0. A delay of 0
	 * advances on every call.
	 */
	public final void advanceFrame(short seq, short[] timer) {
		timer[1] = (short) (timer[1] + 1);
		if (timer[1] >= (this.hitboxes[(this.frameIndex[seq] + (timer[0] << 1))] >> 10 & 0x1F)) {
			timer[1] = 0;
			timer[0] = (short) (timer[0] + 1);
			if (timer[0] >= this.seqLengths[seq])
				timer[0] = 0;
		}
	}

	/**
	 * Sets one bit per module id that any slot may use, base or variant: id 70 sets bit 6 of
	 * table[1]. table must be long enough for the largest id.
	 */
	public final void markModules(long[] table) {
		for (int i = 0; i < this.keys.length; i++) {
			table[(int) (this.keys[i] / 64)] |= 1L << (int) (this.keys[i] % 64);
			for (int j = 0; j < this.children[i].length; j++)
				table[(int) (this.children[i][j] / 64)] |= 1L << (int) (this.children[i][j] % 64);
		}
	}

	public final boolean isFlagSet(int seq, int frameIdx) {
		return this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1) + 1)] != 0;
	}

	/**
	 * cache is never written here, so the copy is suitCount zeros; the array is created on the
	 * first call.
	 */
	public final short[] copyCache() {
		if (this.cache == null)
			this.cache = new short[this.suitCount];
		short[] out = new short[this.suitCount];
		System.arraycopy(this.cache, 0, out, 0, this.suitCount);
		return out;
	}

	/**
	 * Copies the four-short palette of the step's frame into out and returns out: type 1 takes it
	 * from palettesA, type 2 from palettesB. A palette byte of 0x83 reads as 131 and starts at
	 * 524. Other types return null and leave out unchanged.
	 */
	public final short[] fillPalette(byte type, int seq, int frameIdx, short[] out) {
		short[] result = out;
		int layer = this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1))] >> 0 & 0x3FF;
		switch (type) {
		case 1:
			int p = (this.paletteIdx[(layer << 1)] & 0xFF) << 2;
			System.arraycopy(this.palettesA, p, out, 0, 4);
			break;
		case 2:
			p = (this.paletteIdx[((layer << 1) + 1)] & 0xFF) << 2;
			System.arraycopy(this.palettesB, p, out, 0, 4);
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * getNibble0 to getNibble3 return bits 0-3, 4-7, 8-11 and 12-15 of the step's second short.
	 */
	public final int getNibble0(int seq, int frameIdx) {
		return this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1) + 1)] & 0xF;
	}

	/**
	 * Frees the decoded arrays but keeps keys, slots, children and frameIndex; drawing or timing
	 * this animation afterwards would hit null arrays.
	 */
	public final void release() {
		this.moduleIds = null;
		this.paletteIdx = null;
		this.frameSizes = null;
		this.frameData = null;
		this.seqIdx = null;
		this.seqLengths = null;
		this.hitboxes = null;
		this.palettesA = null;
		this.palettesB = null;
		this.cellData = null;
	}

	public final int getNibble1(int seq, int frameIdx) {
		return (this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1) + 1)] & 0xF0) >> 4;
	}

	public final int getNibble2(int seq, int frameIdx) {
		return (this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1) + 1)] & 0xF00) >> 8;
	}

	public final int getNibble3(int seq, int frameIdx) {
		return (this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1) + 1)] & 0xF000) >> 12;
	}

	/**
	 * Same delay field that advanceFrame compares against.
	 */
	public final int getFrameDelay(int seq, int frameIdx) {
		return this.hitboxes[(this.frameIndex[seq] + (frameIdx << 1))] >> 10 & 0x1F;
	}
}
