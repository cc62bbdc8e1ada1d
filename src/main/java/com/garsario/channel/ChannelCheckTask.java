/*
 * Runs as a worker that loads the payment channel for a canvas and turns the outcome into the
 * canvas state. It calls the shared callback's loadChannel, then rejects any result whose status
 * is neither "1" nor "3", or whose price is zero, recording why through setInitResult. An accepted
 * channel sets totalCount and sentCount in price units, is cached to RMS, and moves the canvas to
 * state 2. Anything else moves it to state 1, and both paths call disableRetry(canvas, false)
 * first.
 */
package com.garsario.channel;

public final class ChannelCheckTask implements Runnable {

	private PaymentCanvas canvas;
	private boolean useProxy;

	public ChannelCheckTask(PaymentCanvas canvas, boolean useProxy) {
		this.canvas = canvas;

		PaymentCanvas.resetPlatformLink(false);

		this.useProxy = useProxy;
	}

	public void run() {

		boolean success = false;

		try {
			// A denied network permission comes out of loadChannel as a SecurityException. Here it
			// is mapped to the restart result, so it does not escape the thread.
			success = PaymentCanvas.callback.loadChannel(useProxy);
		} catch (SecurityException e) {
			success = false;
			PaymentCanvas.setInitResult(canvas, PaymentCanvas.getResultRestart());
		}

		if (success) {
			if (PaymentCanvas.callback != null && PaymentCanvas.callback.status != null) {

				// Status "2" yields the ok result and stops. Status "1" or "3" with price 0 yields
				// the none result.
				if (!PaymentCanvas.callback.status.equals("1") && !PaymentCanvas.callback.status.equals("3")) {

					success = false;
					PaymentCanvas.setInitResult(canvas, PaymentCanvas.getResultOk());

				} else if (PaymentCanvas.callback.price == 0) {

					success = false;
					PaymentCanvas.setInitResult(canvas, PaymentCanvas.getResultNone());
				}
			} else {

				success = false;
				PaymentCanvas.setInitResult(canvas, PaymentCanvas.getResultNone());
			}
		}

		/** loading channel info succeeded */
		if (success) {

			// Price was checked nonzero above. For example, channelCode 10 at price 2 gives 5,
			// while channelCode 1 at price 2 gives 0, which is raised to 1.
			PaymentCanvas.totalCount = (PaymentCanvas.channelCode / PaymentCanvas.callback.price);
			if (PaymentCanvas.totalCount <= 0) {
				PaymentCanvas.totalCount = 1;
			}

			RmsStore.loadRecord("RMS_LT_SMS", 1);

			// The RMS reload just before this makes the stored total current. A stored 6 at price
			// 2 gives sentCount 3.
			PaymentCanvas.sentCount = (LTSMS.getSentCount(LTSMS.currentId) / PaymentCanvas.callback.price);

			/** store channel info */
			final ChannelInfo channel = PaymentCanvas.callback;

			if (channel != null && channel.price != 0 && channel.status != null && (channel.status.equals("1") || channel.status.equals("3"))) {

				RmsStore.cachedChannel = channel;
				RmsStore.storeRecord("RMS_LT_CHANNEL", 1);
			}

			PaymentCanvas.disableRetry(canvas, false);
			canvas.state = 2;

			/** channel failed */
		} else {

			PaymentCanvas.disableRetry(canvas, false);
			canvas.state = 1;
		}
	}
}
