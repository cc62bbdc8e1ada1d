/*
 * Keeps a fixed set of slots and draws the filled ones through Animation every frame. Each slot is
 * null when free, or a short array of 5-value records [animation id, frame, x, y, flags].
 * addAnimation and addText take the first free slot. draw frees a slot when its animation is not
 * loaded or when a one-shot play has ended.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 播放器
 */
public final class AnimationPlayer
{
	public short[][] playLists = (short[][]) null;
	public short[][] offsets = (short[][]) null;

	public static final AnimationPlayer create( byte numAnims )
	{
		AnimationPlayer player = new AnimationPlayer();
		player.allocate( numAnims );
		return player;
	}

	/**
	 * Returns the slot index, or -1 when every slot is full. Flag 0x1 keeps the slot after its
	 * play ends. Flag 0x2 is passed to Animation as the draw boolean. Flag 0x4 makes x and y world
	 * positions that draw shifts by the camera.
	 */
	public final byte addAnimation(short animType, short frame, short x, short y, short flags)
	{
		byte index = 0;
		while (index < playLists.length) {
			if (playLists[index] == null) {
				playLists[index] = new short[5];
				offsets[index] = new short[2]; 
			    playLists[index][0] = animType;
				playLists[index][1] = frame;
				playLists[index][2] = x;
				playLists[index][3] = y;
				playLists[index][4] = flags;

				return (byte) index;
			}

			index = (byte) (index + 1);
		}
		Log.print("AniPlayer >> playList 已满!");
		return -1;
	}

	public final void removeAnimation(int index) {
		if ((index >= 0) && (index < playLists.length)) {
			playLists[index] = null;
			offsets[index] = null;
		}
	}

	/**
	 * Writes one record per character, with frame = offset + digit, and centres the row on x. For
	 * "123" with offset 0 and x 100, dx is 11, so x becomes 100 - (33 >> 1) = 84 and the digits
	 * land at 84, 95 and 106. A character that is not a digit makes Short.parseShort throw.
	 */
	public final void addText(String text, byte offset, short x, short y)
	{
		byte index = 0;
		while (index < playLists.length) {
			if (playLists[index] == null) {
				playLists[index] = new short[5 * text.length()];
				offsets[index] = new short[2];

				int dx = (offset == 27) ? 12 : 11;
				x = (short) (x - (dx * text.length() >> 1));
				for (byte i = 0; i < text.length(); i = (byte) (i + 1)) {
					playLists[index][(i * 5 + 0)] = Game.digitAnimId;
					playLists[index][(i * 5 + 1)] = (short) (offset + Short.parseShort(text.substring(i, i + 1)));
					playLists[index][(i * 5 + 2)] = (short) (x + dx * i);
					playLists[index][(i * 5 + 3)] = y;
					playLists[index][(i * 5 + 4)] = 4;
				}
				return;
			}

			index = (byte) (index + 1);
		}
		Log.print("AniPlayer >> playList 已满!");
	}

	public final void draw(Graphics g) {
		for (byte i = 0; i < playLists.length; i = (byte) (i + 1)) {
			if (playLists[i] != null) {
				short[] items = playLists[i];
				Animation anim = Animation.instances[items[0]];
				if (anim == null) {
					Log.print("AniPlayer >> 动画没有载入！animationID = "+items[0]);
					removeAnimation(i);
				} else {
					if ((items[4] & 0x4) != 0) {     
						if( items.length > 5 )
						{
							// All digits share the progress in offsets[i][0], which advances once
							// per slot. The first record's flags apply to every digit.
							for (byte j = 0; j < items.length; j = (byte) (j + 5))
							{
								anim.drawFrame( g, items[(1 + j)],offsets[i][0], items[(2 + j)] - Game.cameraX,
										items[(3 + j)] - Game.cameraY,
										(items[4] & 0x2) != 0);
							}
							anim.advanceFrame( items[1], offsets[i]);
					    }
						else
						{
							anim.drawAnimated( g, items[1],offsets[i], items[2] - Game.cameraX,
									items[3] - Game.cameraY,
									(items[4] & 0x2) != 0);
						}
					}
					else
					{
						anim.drawAnimated( g, items[1], offsets[i], items[2],
								items[3], (items[4] & 0x2) != 0);
					}
					if (((items[4] & 0x1) == 0) && (offsets[i][0] == 0)
							&& (offsets[i][1] == 0))
						removeAnimation(i);
				}
			}
		}
	}

	/**
	 * Arrays that already exist are kept, so the first call fixes the capacity.
	 */
	public final void allocate(byte capacity) {
		if (playLists == null) playLists = new short[capacity][];

		if (offsets == null)
			offsets = new short[capacity][];
	}
}
