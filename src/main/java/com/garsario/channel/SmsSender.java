package com.garsario.channel;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

	/** result of the last send: 0 sent, 2 failed */
	public static byte sendStatus;
	public static MessageConnection connection = null;

	/**
	 * Send a text message.
	 * 
	 * @param smsNumber
	 *            receiver number
	 * @param messageStr
	 *            message text
	 * @return the number, or "false" if sending failed
	 */
	public final static String sendMessage(String smsNumber, String messageStr) {

		String retval = smsNumber;
		{
			try {

				Thread.sleep(100);
				connection = (MessageConnection) Connector.open("sms://" + smsNumber);

				TextMessage message = (TextMessage) connection.newMessage("text");
				message.setPayloadText(messageStr);

				connection.send(message);
				sendStatus = 0;

				connection.close();

			} catch (Exception e) {
				e.printStackTrace();
				sendStatus = 2;
				retval = "false";
			}
		}
		return retval;
	}
}
