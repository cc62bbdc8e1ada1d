/*
 * Fetches payment channel parameters (SMS number, message prefix, price, status) over HTTP and
 * keeps a one-day copy in RMS. loadChannel first reloads the stored record through RmsStore and
 * copies it into this object if it is at most 24 hours old; otherwise it calls requestChannel up
 * to three times. requestChannel opens a GET with openConnection, sends the ids as request
 * headers, reads the body with readResponse and splits it on '|' into the public fields.
 * SecurityException is rethrown at every level, while IO failures become null or false.
 */
package com.garsario.channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ChannelInfo {

	public int price;

	public String gameId;
	public String status;
	public String channelId;
	public String supplierId;
	public String extraInfo;
	public String smsNumber;
	public String messagePrefix;

	public boolean prefixOnly;
	/**
	 * versionStamp only moves between this object and the RMS record; the response parse never
	 * sets it. cacheTime is sent as the "oid" header.
	 */
	public long versionStamp, cacheTime;

	/** the time when the last response was requested */
	public static long lastResponseTime;

	/** number of time that operation has failed */
	private int retryCount;

	public ChannelInfo(String channelId, String supplierId, String gameId) {

		this.channelId = channelId;
		this.supplierId = supplierId;
		this.gameId = gameId;

		this.retryCount = 0;
		this.cacheTime = 0L;
		lastResponseTime = 0L;
	}

	/**
	 * Used when decoding the RMS record, so the three ids stay null.
	 */
	public ChannelInfo() {
		this.cacheTime = 0L;
	}

	/**
	 * Open an HTTP connection.
	 * 
	 * @param url
	 *            url to connect
	 * @param useProxy
	 *            use proxy or not
	 * @return opened connection
	 */
	private final static HttpConnection openConnection(String url, boolean useProxy) {

		HttpConnection connection = null;

		try {
			if (!useProxy) {

				connection = (HttpConnection) Connector.open(url);

				Thread.yield();
				connection.setRequestMethod(HttpConnection.GET);
				setCommonHeaders(connection);

			} else {

				// The proxy path sends the request to a fixed gateway address, keeps the path, and
				// carries the real host in X-Online-Host.
				StringBuffer urlBuffer = new StringBuffer();
				urlBuffer.append("http://10.0.0.172");

				url = url.substring(7);

				String host = url;
				if (url.indexOf('/') >= 0) {
					host = url.substring(0, url.indexOf('/'));
				}
				url = (url.indexOf('/') >= 0 ? url.substring(url.indexOf('/')) : url);

				urlBuffer.append(url);

				connection = (HttpConnection) Connector.open(urlBuffer.toString());

				connection.setRequestMethod(HttpConnection.GET);
				setCommonHeaders(connection);
				connection.setRequestProperty("X-Online-Host", host);
			}
		} catch (IOException e) {

			e.printStackTrace();
			// A null here makes requestChannel throw when it sets headers. Its generic catch then
			// counts the attempt as failed.
			connection = null;

		} catch (SecurityException e) {

			throw e;
		}

		return connection;
	}

	/**
	 * Read response of specified connection.
	 * 
	 * @param connection
	 *            HttpConnection
	 * @return response data bytes
	 */
	private static final byte[] readResponse(HttpConnection connection) {

		InputStream inputStream = null;
		int contentLength;
		byte[] retval = null;

		try {

			// Taken before getResponseCode, which is the call that sends the request and waits.
			lastResponseTime = System.currentTimeMillis();

			final int responseCode = connection.getResponseCode();
			System.out.println("response code = " + responseCode);
			
			final String contentType = connection.getHeaderField("Content-Type");
			// A WML page in reply is treated as not being the data. The same URL is reopened
			// through the proxy, and only the local variable switches, so the body is read from
			// the proxied connection.
			if (contentType.indexOf("text/vnd.wap.wml") != -1) {

				/** a WAP page came back, request again through the proxy */
				final String url = connection.getURL();

				connection.close();

				try {
					connection = openConnection(url, true);
				} catch (SecurityException e) {
					throw e;
				}
				if (connection == null) {
					return null;
				}

				final int code = connection.getResponseCode();
				System.out.println("response code = " + code);
			}

			inputStream = connection.openInputStream();
			// When the stream reports bytes available, one read fills a buffer of that size.
			// Otherwise bytes are copied one by one until end of stream.
			contentLength = inputStream.available();
			if (contentLength > 0) {

				retval = new byte[contentLength];
				inputStream.read(retval);

			} else {

				ByteArrayOutputStream baos = null;
				int ch = 0;

				baos = new ByteArrayOutputStream();
				while ((ch = inputStream.read()) != -1) {
					baos.write(ch);
				}
				retval = baos.toByteArray();
			}

		} catch (IOException e) {
			e.printStackTrace();
			retval = null;

		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	/**
	 * Set common HTTP headers for a connection.
	 * 
	 * @param connection
	 *            HttpConnection
	 * @throws IOException
	 *             if a header cannot be set
	 */
	private final static void setCommonHeaders(HttpConnection connection) throws IOException {

		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("User-Agent", "LT_MINI_BROWSER");
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setRequestProperty("Accept", "application/octet-stream");
		connection.setRequestProperty("Connection", "close");
	}

	/**
	 * Request channel info from server.
	 * 
	 * @return request succeed
	 */
	private final boolean requestChannel(boolean useProxy) {

		boolean retval = false;

		/** open the connection */
		HttpConnection connection;
		try {
			// All parameters go in request headers rather than the query string. They must be set
			// before readResponse, because the request is sent there.
			connection = openConnection("http://data.channel.example/wlist.php",
					useProxy);
		} catch (SecurityException e) {
			throw e;
		}

		try {
			/** set parameters */
			{
				connection.setRequestProperty("supcpid",
						String.valueOf(supplierId));
				connection
						.setRequestProperty("gameid", String.valueOf(gameId));
				connection.setRequestProperty("channelid",
						String.valueOf(channelId));
				// This is 0 for a new instance.
				connection.setRequestProperty("oid", String.valueOf(cacheTime));
			}

			/** phone id */
			try {
				// phoneid is added only when the device defines this property. Any error here is
				// printed and the request goes ahead without it.
				final String phoneId = System
						.getProperty("wireless.messaging.sms.smsc");
				if (phoneId != null) {
					connection.setRequestProperty("phoneid", phoneId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			/** read data */
			byte[] data = readResponse(connection);

			if (data != null && data.length != 0) {

				String response = new String(data, "UTF-8");
				System.out.println("data:" + response);

				int firstSeperator, nextSeperator;

				// The body is status|smsNumber|messagePrefix|flag|price|extraInfo.
				// "1|12345|AB|0|2|hi" gives status "1", prefix "AB", prefixOnly true (flag "0"),
				// price 2 and extraInfo "hi". With fewer than five separators, substring throws
				// and the attempt fails.
				firstSeperator = response.indexOf("|");
				status = response.substring(0, firstSeperator);
				nextSeperator = response.indexOf("|", firstSeperator + 1);
				smsNumber = response.substring(firstSeperator + 1, nextSeperator);
				firstSeperator = response.indexOf("|", nextSeperator + 1);
				messagePrefix = response.substring(nextSeperator + 1, firstSeperator);
				nextSeperator = response.indexOf("|", firstSeperator + 1);
				prefixOnly = "0".equals(response.substring(firstSeperator + 1, nextSeperator));
				firstSeperator = response.indexOf("|", nextSeperator + 1);
				price = Integer.parseInt(response.substring(nextSeperator + 1, firstSeperator));
				extraInfo = response.substring(firstSeperator + 1, response.length());

				// The connection is closed only after a full parse.
				connection.close();

				retval = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}

		return retval;
	}

	/**
	 * Load channel info.
	 * 
	 * @param tryProxy
	 *            try using proxy or not
	 * @return load succeed
	 */
	public final boolean loadChannel(boolean tryProxy) {

		RmsStore.loadRecord("RMS_LT_CHANNEL", 1);

		final ChannelInfo cachedChannel = RmsStore.cachedChannel;
		// A stored copy counts when its cacheTime is in the past and at most 86,400,000 ms old. A
		// copy saved 3 hours ago is used; one saved 25 hours ago, or stamped in the future, is
		// not.
		if (cachedChannel != null && System.currentTimeMillis() > cachedChannel.cacheTime
				&& (System.currentTimeMillis() - cachedChannel.cacheTime) <= (24 * 60 * 60 * 1000L)) {

			smsNumber = cachedChannel.smsNumber;
			messagePrefix = cachedChannel.messagePrefix;
			extraInfo = cachedChannel.extraInfo;
			status = cachedChannel.status;
			price = cachedChannel.price;
			prefixOnly = cachedChannel.prefixOnly;
			cacheTime = cachedChannel.cacheTime;
			versionStamp = cachedChannel.versionStamp;

			return true;
		}

		boolean retval = false;

		retryCount = 0;

		// Stops at the first successful request. A SecurityException ends the loop at once.
		while (retryCount < 3) {

			try {
				retval = requestChannel(tryProxy);
			} catch (SecurityException e) {
				throw e;
			}

			if (retval) {
				break;
			}
			retryCount++;
		}

		return retval;
	}
}
