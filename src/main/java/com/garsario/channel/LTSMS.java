package com.garsario.channel;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LTSMS {

	public static int currentId;
	public static boolean success;
	public static boolean finished;
	public static MIDlet midlet;
	/** id -> "sent|delivered" counters */
	public static Hashtable counts;

	/** predefined channel parameters */
	private static int leftKey, rightKey;
	private static String channelId, gameId, supplierId;

	/**
	 * Shows the payment screen and blocks until it has finished, unless the
	 * sent amount for <code>identify</code> already reaches <code>print</code>.
	 * 
	 * @return purchase succeeded
	 */
	public final static boolean showPurchase(MIDlet midlet, Displayable displayable, int identify, int print, String message) {

		LTSMS.midlet = midlet;
		if (midlet == null || displayable == null || identify < 0 || print <= 0) {
			throw new IllegalArgumentException();
		}
		if (getSentCount(identify) >= print) {
			return true;
		}

		currentId = identify;

		final PaymentCanvas canvas = new PaymentCanvas(new ChannelInfo(channelId, supplierId, gameId), leftKey, rightKey, print, message);
		final Display display = Display.getDisplay(LTSMS.midlet);

		display.setCurrent(canvas);
		{
			success = false;
			finished = false;
			while (!finished) {

				KeyState.update();

				final long startTime = System.currentTimeMillis();

				canvas.repaint();
				canvas.serviceRepaints();

				final long pauseTime = 50 - (System.currentTimeMillis() - startTime);
				if (pauseTime > 0) {
					try {
						Thread.sleep(pauseTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		display.setCurrent(displayable);

		PaymentCanvas.releaseImages();

		return success;
	}

	/**
	 * @return sent amount stored for the id, 0 if none
	 */
	public static final int getSentCount(int id) {

		int sentCount = 0;

		if (counts != null && counts.size() != 0) {

			String data = null;

			data = (String) counts.get(String.valueOf(id));
			sentCount = (data == null ? 0 : Integer.parseInt(data.substring(0, data.indexOf("|"))));
		}

		return sentCount;
	}

	/**
	 * @return delivered amount stored for the id, 0 if none
	 */
	public static final int getDeliveredCount(int id) {

		int sentCount = 0;

		if (counts != null && counts.size() != 0) {

			String data = null;

			data = (String) counts.get(String.valueOf(id));
			sentCount = (data == null ? 0 : Integer.parseInt(data.substring(data.indexOf("|") + 1)));
		}

		return sentCount;
	}

	/**
	 * Sets the channel parameters and loads the stored counters.
	 * 
	 * @param supplierId
	 *            3 characters
	 * @param gameId
	 *            3 characters
	 * @param channelId
	 *            7 characters
	 */
	public final static void configure(String supplierId, String gameId, String channelId, int leftKey, int rightKey) {

		if (supplierId == null || supplierId.length() != 3 || gameId == null || gameId.length() != 3 || channelId == null || channelId.length() != 7) {
			throw new IllegalArgumentException();
		}

		LTSMS.channelId = channelId;
		LTSMS.leftKey = leftKey;
		LTSMS.rightKey = rightKey;
		LTSMS.supplierId = supplierId;
		LTSMS.gameId = gameId;

		RmsStore.loadRecord("RMS_LT_SMS", 1);
	}

}
