package com.garsario.channel;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

	/** current keyboard state */
	public static int currentKeys;
	/** key states before/after update */
	private static int changedKeys, clickedKeys, prevKeys;
	/** frames since the last new press, and that press */
	private static int holdFrames, lastPressed;
	private static int queueHead, queueTail;
	/** key queue for storing pressed keys */
	private static int[] keyQueue = new int[6];

	/**
	 * Update key pressing status.
	 */
	public final static void update() {

		int keys;

		/** Use keyboard state if event queue is empty. */
		if (queueHead == queueTail) {
			keys = currentKeys;
		} else {
			keys = keyQueue[queueTail];
			queueTail = (queueTail + 1) % keyQueue.length;
		}

		changedKeys = (~prevKeys) & keys;
		prevKeys = keys;
		holdFrames++;

		/** check pressing status changes and set values accordingly */
		if (changedKeys != 0) {
			if (lastPressed == 0 || holdFrames >= 4 || lastPressed != changedKeys) {
				holdFrames = 0;
				clickedKeys = 0;
				lastPressed = changedKeys;
			} else {
				clickedKeys = changedKeys;
				lastPressed = 0;
			}
		} else if (clickedKeys != 0) {
			clickedKeys = 0;
		}
	}

	/**
	 * Add a key event to queue.
	 * 
	 * @param key
	 *            code of key
	 * @return add operation successful or not
	 */
	public final static boolean enqueueKey(int key) {
		if (((queueHead + 1) % keyQueue.length) == queueTail)
			return false;
		keyQueue[queueHead] = key;
		queueHead = (queueHead + 1) % keyQueue.length;
		return true;
	}

	/**
	 * Check whether specified key(s) has been pressed. If <code>key</code> is
	 * <code>0</code>, <code>isPressed</code> returns whether no key was
	 * pressed.
	 * 
	 * @param key
	 *            key to check for
	 * @return key(s) was pressed or not
	 */
	public final static boolean isPressed(int key) {
		return key == 0 && changedKeys == 0 ? true : (changedKeys & key) != 0;
	}

	/**
	 * Convert specified game action or key code to a key mask.
	 * 
	 * @param code
	 *            game action or key code
	 * @return 0 if there is no mask for the code
	 */
	public final static int keyToMask(int code) {

		int retval = 0;

		switch (code) {
		case Canvas.UP:
			retval = 1;
			break;
		case Canvas.LEFT:
			retval = 4;
			break;
		case Canvas.RIGHT:
			retval = 8;
			break;
		case Canvas.DOWN:
			retval = 2;
			break;
		case Canvas.FIRE:
			retval = 262144;
			break;
		case Canvas.KEY_POUND:
			retval = 32768;
			break;
		case Canvas.KEY_STAR:
			retval = 16384;
			break;
		}

		return retval;
	}
}
