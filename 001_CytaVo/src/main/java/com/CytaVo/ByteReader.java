/*
 * Keeps one byte record per named RecordStore. createRecord adds a zero-filled record once,
 * writeRecord replaces record 1 and readRecord returns it. Each static method opens and closes the
 * store within the call, so no store stays open between calls. writeRecord and readRecord give up
 * on any store that recordExists reports as absent, so createRecord must run first.
 */
package com.CytaVo;

import javax.microedition.rms.RecordStore;

public final class ByteReader {
	protected byte[] data;
	protected int position;
	protected int size;
	/**
	 * Keeps the given array itself, not a copy, and starts position at 0; size is stored apart
	 * from the array length.
	 */
	protected ByteReader(byte[] bytes, int size) {
		data = bytes;
		position = 0;
		this.size = size;
	}
	public ByteReader() {
	}
	/**
	 * Returns -1 for zero size or any failure, 0 if the store already holds records, 1 after
	 * adding one zero-filled record.
	 */
	public static int createRecord(String name, int size) {
		if (size == 0) return -1;
		if (recordExists(name)) return 0;
		byte[] data = new byte[size];
		RecordStore store = null;
		try {
			// Passing true creates the store when missing, so an existing but empty store also
			// gets a record.
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, size);
			store.closeRecordStore();
		} catch (Exception e) {
			// Closes the store if it was opened before the failure, so a failed add does not leave
			// it open.
			closeQuietly(store);
			return -1;
		}
		return 1;
	}
	public static boolean recordExists(String name) {
		int records = 0;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			records = store.getNumRecords();
			store.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		// A store that opens but holds no records counts as absent.
		if (records == 0) return false;
		return true;
	}
	public static boolean writeRecord(String name, byte[] data) {
		if (!recordExists(name)) return false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Replaces record 1, the record createRecord added.
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			closeQuietly(store);
			return false;
		}
		return true;
	}
	private static void closeQuietly(RecordStore store) {
		if (store == null) return;
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
	public static byte[] readRecord(String name) {
		if (!recordExists(name)) return null;
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Always reads id 1, however many records the store holds.
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			return null;
		}
		return data;
	}
}
