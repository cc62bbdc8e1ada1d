/*
 * Runs an on-screen prompt that steps through a list of entries, each naming a set of keys that
 * must all be pressed before the cursor moves on. initEntries builds the entries from the actor's
 * state slots, registers the object as Game.buttonSequence and changes the game state. After that,
 * handleKey clears matched key bits and draw shows the current entry's text, scrolling or blinking
 * it. Once the cursor passes the last entry, draw shows a closing string until it removes the
 * prompt and changes the game state to 7.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ButtonSequence extends Actor {
	/**
	 * Bar rectangle as x, y, width, height; bounds[2] is the width that decides scrolling and
	 * centring.
	 */
	private static final short[] bounds = { 0, 37, 240, 22 };
	/**
	 * One row per entry: [0] index of the text in Game.sceneStrings, [1] key bits still to press,
	 * [2] the third state value of the entry.
	 */
	public int[][] entries = null;
	/**
	 * Index of the current entry; equal to entries.length once every entry is done.
	 */
	public byte cursor = 0;
	/**
	 * When true, activate starts the script even if the hero is outside getBounds().
	 */
	public boolean unlocked = false;

	// Turns each key character of the given text into its key bit.
	public static final int parseFlags(int bitFlags) {
		// The argument is an index into Game.sceneStrings; the characters '0'-'9', 'a' and 'b'
		// each OR in one bit, so "28" yields 0x1 | 0x2 = 0x3, and repeated or other characters add
		// nothing.
		int flags = 0;
		String s = Game.sceneStrings[bitFlags];
		for (int i = 0; i < s.length(); i++) {
			s.charAt(i);
			switch (s.charAt(i)) {
			case 48:
				flags |= 0x10;
				break;
			case 49:
				flags |= 0x20;
				break;
			case 50:
				flags |= 0x1;
				break;
			case 51:
				flags |= 0x40;
				break;
			case 52:
				flags |= 0x4;
				break;
			case 53:
				flags |= 0x4000;
				break;
			case 54:
				flags |= 0x8;
				break;
			case 55:
				flags |= 0x100;
				break;
			case 56:
				flags |= 0x2;
				break;
			case 57:
				flags |= 0x200;
				break;
			case 97:
				flags |= 0x1000;
				break;
			case 98:
				flags |= 0x2000;
				break;
			default:
				break;
			}
		}
		return flags;
	}

	@Override
	public final void readState(DataInputStream is) {
	}

	public final void handleKey(int key) {
		// Keys reach KeyState.pendingBits freely only when the sequence is done or state[16] is
		// zero; otherwise only matching keys pass, below.
		if (cursor >= entries.length || state[16] == 0) {
			KeyState.pendingBits |= key;
		}

		// If entry bits are 0x3, key 0x1 leaves 0x2 and the cursor stays; key 0x2 then clears it
		// and the cursor advances. Resetting idleTicks restarts the scroll or blink for the next
		// text.
		if (cursor < entries.length && (key & entries[cursor][1]) != 0) {
			KeyState.pendingBits |= key;
			entries[cursor][1] &= ~key;
			if (entries[cursor][1] == 0) {
				cursor++;
			}
			idleTicks = 0;
		}
	}

	@Override
	public final void writeState(DataOutputStream os) {
	}

	public final void draw(Graphics g) {
		GfxUtil.drawShadowRegion(g, bounds[0], bounds[1], bounds[2], bounds[3],
				-1409286144);
		if (cursor < entries.length) {
			final String currentEntry = Game.sceneStrings[entries[cursor][0]];
			// Width is estimated at 12 pixels per character, so 21 characters (252) exceed the 240
			// bar and scroll.
			int textWidth = currentEntry.length()
					* 12;
			if (textWidth > bounds[2]) {
				// Text wider than the bar scrolls through it
				idleTicks = (short) (idleTicks + 2);
				// idleTicks is the scroll offset: x = 120 - idleTicks, so restarting at -120 puts
				// the text at x 240 and it wraps once fully past the left edge.
				if (idleTicks > (textWidth + (bounds[2] >> 1))) {
					idleTicks = (short) (0 - (bounds[2] >> 1));
				}
				GfxUtil.drawTextInRect(g, currentEntry,
						(short) (0 - idleTicks + (bounds[2] >> 1)), bounds, 6,
						16777215);
			} else {
				// Short text blinks
				if (idleTicks++ >= 10) {
					idleTicks = 0;
				}
				GfxUtil.drawTextInRect(g, currentEntry, (short) 0, bounds, 3,
						idleTicks >= 5 ? -1 : 3143407);
			}
		} else if (idleTicks++ > 15 || state[18] <= 0) {
			vanish();
			Game.buttonSequence = null;
			Game.changeState((byte) 7);
		} else {
			TextUtil.drawString(g, Game.sceneStrings[state[18]], 120,
					275, 17, -1);
		}
	}

	public final boolean isWaiting() {
		return !checkActive();
	}

	/**
	 * Starts script state[1] when unlocked or the hero's position lies in getBounds(), taking the
	 * speaker role from any other actor. When this actor is already speaker, it gives the role
	 * back once the script has finished and the hero has left the bounds. It always returns true.
	 */
	public final boolean activate() {
		if (ScriptRunner.speaker != this) {
			Actor player = Game.hero;
			short[] nameRect = getBounds();

			if ((unlocked)
					|| GfxUtil.pointInRect(player.state[8],
							player.state[9], nameRect)) {
				if ((ScriptRunner.speaker != null) && (ScriptRunner.speaker != this)) {
					ScriptRunner.speaker.trailerTrack = -1;
					setFlag(128);
				}

				ScriptRunner.currentScript = ScriptRunner.getScript(state[1]);
				ScriptRunner.speaker = this;
				ScriptRunner.scriptStep = -1;

				if (Game.hero.hasFlag(8)) {
					Game.hero.setState((short) 0);
				}
				KeyState.reset();
				Game.changeState((byte) 7);
			}
		} else if (ScriptRunner.currentScript == null
				&& !GfxUtil.pointInRect(Game.hero.state[8], Game.hero.state[9], getBounds())) {
			ScriptRunner.speaker = null;
		}
		return true;
	}

	public final boolean canFinish() {
		return true;
	}

	@Override
	public final boolean update() {
		boolean done = true;

		switch (Game.classTypes[state[0]]) {
		case 101:
			done = isWaiting();
			break;
		case 102:
			done = activate();
			break;
		case 104:
			done = canFinish();
		}

		return done;
	}

	public final void initEntries() {
		cursor = 0;
		// state[17] is the entry count; entry i reads state[19 + 3i] to state[21 + 3i], so entry 2
		// uses slots 25-27.
		entries = new int[state[17]][3];
		int baseOffset = 19;

		// Each entry takes three state slots: text, key text, value
		for (int i = 0; i < entries.length; i++) {
			entries[i][0] = state[(baseOffset + (i * 3))];
			entries[i][1] = parseFlags(state[((baseOffset + 1) + (i * 3))]);
			entries[i][2] = state[((baseOffset + 2) + (i * 3))];
		}

		Game.buttonSequence = this;
		Game.changeState((byte) 3);
	}
}
