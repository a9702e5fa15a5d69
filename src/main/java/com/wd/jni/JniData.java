package com.wd.jni;

/**
 * One packet waiting in a connector's send queue.
 */
public class JniData {
	public int msgId;
	public int flags;
	/**
	 * Fields stay public and mutable for the send queue to change.
	 */
	public byte kind;
	public int code;
	public byte[] data;

	public JniData(int msgId, int flags, byte kind, int code, byte[] data) {
		this.msgId = msgId;
		this.flags = flags;
		this.kind = kind;
		this.code = code;
		// Keeps the caller's array itself, so later changes to it show here.
		this.data = data;
	}
}
