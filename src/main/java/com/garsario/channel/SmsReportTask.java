/*
 * Sends one payment SMS and records it. The text is the callback's messagePrefix, followed by
 * supplierId, gameId and channelId unless prefixOnly is set. It goes to smsNumber through
 * SmsSender. When sendStatus is 0, price is added to both counters stored under LTSMS.currentId,
 * the counters are saved to RMS, and PaymentCanvas.sentCount is incremented. The canvas moves to
 * state 4 either way.
 */
package com.garsario.channel;

import java.util.Hashtable;

public final class SmsReportTask implements Runnable {

	private PaymentCanvas canvas;

	public SmsReportTask(PaymentCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {

		/** construct command string */
		final StringBuffer command = new StringBuffer();
		{
			command.append(PaymentCanvas.callback.messagePrefix);
			// Prefix "AB" with ids "123", "456" and "7890123" gives "AB1234567890123".
			if (!PaymentCanvas.callback.prefixOnly) {

				command.append(PaymentCanvas.callback.supplierId);
				command.append(PaymentCanvas.callback.gameId);
				command.append(PaymentCanvas.callback.channelId);
			}
		}

		/** send sms message */
		SmsSender.sendMessage(PaymentCanvas.callback.smsNumber, command.toString());

		/** message was sent, update the counters */
		if (SmsSender.sendStatus == 0) {

			final int code = LTSMS.currentId;
			final int price = PaymentCanvas.callback.price;

			if (LTSMS.counts == null) {
				LTSMS.counts = new Hashtable();
			}

			String data = null;
			int sent = 0, deliver = 0;

			data = (String) LTSMS.counts.get(String.valueOf(code));
			sent = (data == null ? 0 : Integer.parseInt(data.substring(0, data.indexOf("|"))));
			deliver = (data == null ? 0 : Integer.parseInt(data.substring(data.indexOf("|") + 1)));

			// A stored "4|4" at price 2 becomes "6|6". Both counters always advance together here.
			sent += price;
			deliver += price;

			LTSMS.counts.put(String.valueOf(code), new StringBuffer().append(String.valueOf(sent)).append("|").append(String.valueOf(deliver))
					.toString());

			RmsStore.storeRecord("RMS_LT_SMS", 1);

			// This counts messages, while the stored totals grow by price, which matches the
			// division in ChannelCheckTask.
			PaymentCanvas.sentCount = PaymentCanvas.sentCount + 1;
		}

		canvas.state = 4;
	}
}
