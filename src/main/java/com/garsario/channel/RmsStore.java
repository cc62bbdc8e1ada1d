package com.garsario.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class RmsStore {

	/** cached version of channel info */
	public static ChannelInfo cachedChannel;

	/**
	 * Read the record data of the named record store.
	 * 
	 * @param recordName
	 *            name of record
	 * @param in
	 *            stream of record data
	 */
	private final static void decodeRecord(String recordName, DataInputStream in) {

		try {

			if ("RMS_LT_CHANNEL".equals(recordName)) {

				cachedChannel = new ChannelInfo();

				cachedChannel.cacheTime = in.readLong();
				cachedChannel.smsNumber = in.readUTF();
				cachedChannel.messagePrefix = in.readUTF();
				cachedChannel.extraInfo = in.readUTF();
				cachedChannel.status = in.readUTF();
				cachedChannel.price = in.readInt();
				cachedChannel.versionStamp = in.readLong();
				cachedChannel.prefixOnly = in.readBoolean();

			} else if ("RMS_LT_SMS".equals(recordName)) {

				LTSMS.counts = new Hashtable();

				final int count = in.readInt();
				for (int i = 0; i < count; i++) {
					LTSMS.counts.put(in.readUTF(), in.readUTF());
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Write the named record to RMS.
	 * 
	 * @return true unless encoding failed with an exception
	 */
	public static final boolean storeRecord(String recordName, int version) {

		boolean retval = false;

		ByteArrayOutputStream baos = null;
		DataOutputStream out = null;
		byte[] data = null;

		try {
			baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);

			data = encodeRecord(recordName, baos, out);

			writeRecordData(recordName, 1, data);

			baos.close();

			retval = true;

		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}

	/**
	 * Write record data to RMS.
	 * 
	 * @param data
	 *            record data
	 * @param recordId
	 *            1 based record id
	 * @return operation was successful
	 */
	private static boolean writeRecordData(String recordName, int recordId, byte[] data) {

		boolean retval = false;
		try {

			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store != null) {

				while (store.getNumRecords() < recordId) {
					store.addRecord(new byte[1], 0, 1);
				}

				store.setRecord(recordId, data, 0, data.length);
				store.closeRecordStore();

				retval = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}

		return retval;
	}

	/**
	 * @return encoded data of the named record
	 */
	private static byte[] encodeRecord(String recordName, ByteArrayOutputStream baos, DataOutputStream out) {

		try {
			if ("RMS_LT_CHANNEL".equals(recordName)) {

				out.writeLong(System.currentTimeMillis());
				out.writeUTF(cachedChannel.smsNumber);
				out.writeUTF(cachedChannel.messagePrefix);
				out.writeUTF(cachedChannel.extraInfo);
				out.writeUTF(cachedChannel.status);
				out.writeInt(cachedChannel.price);
				out.writeLong(cachedChannel.versionStamp);
				out.writeBoolean(cachedChannel.prefixOnly);

			} else if ("RMS_LT_SMS".equals(recordName)) {

				out.writeInt(LTSMS.counts.size());

				final Enumeration keys = LTSMS.counts.keys();
				while (keys.hasMoreElements()) {

					final String key = (String) keys.nextElement(), data = (String) LTSMS.counts.get(key);

					out.writeUTF(key);
					out.writeUTF(data);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Load the named record from RMS.
	 * 
	 * @param recordName
	 *            name of record
	 * @return record was found and read
	 */
	public final static boolean loadRecord(String recordName, int version) {

		boolean retval = false;

		DataInputStream input = null;
		byte[] data = null;

		try {

			data = readRecordData(recordName, 1);
			if (data != null && data.length > 1) {

				retval = true;

				input = new DataInputStream(new ByteArrayInputStream(data));
				decodeRecord(recordName, input);
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}

	/**
	 * Read record data from RMS.
	 * 
	 * @param recordName
	 *            name of record
	 * @param recordId
	 *            1 based record id
	 * @return byte data of record
	 */
	private static byte[] readRecordData(String recordName, int recordId) {

		byte[] data = null;
		try {

			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store != null && store.getNumRecords() >= recordId) {

				data = store.getRecord(recordId);
				store.closeRecordStore();

			} else {
				data = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}
}
