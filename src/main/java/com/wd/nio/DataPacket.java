/*
 * Builds and reads binary messages in a ByteBuffer using a process-wide charset, default size and
 * byte order set once by init. Outgoing packets start with writeHeader, which lays down an 18-byte
 * header (gateway port, length, msgId, flags, a zero int). The write calls then append fields, and
 * encode flips the buffer, stores the total length at offset 2 and XORs the body with a mask
 * derived from msgId. Incoming packets are flipped by prepareRead and consumed with the read
 * methods; strings travel as an int byte count followed by charset-encoded bytes.
 */
package com.wd.nio;

import com.wd.jni.GameData;
import com.wd.jni.logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DataPacket {

	public int msgId = -1;

	public int flags = 0;
	private int position = 0;

	private ByteBuffer buffer;

	private int bufferSize;

	private byte mask;

	public short code;
	public byte kind;
	public byte version;

	private static String charsetName = "GB2312";
	private static Charset charset = Charset.forName(DataPacket.charsetName);
	private static int size = 20480;
	private static ByteOrder order = ByteOrder.LITTLE_ENDIAN;

	private boolean flipped = false;

	private static boolean inited = false;

	static {
		logger.debug("############DataPacket charsetName:" + charsetName + " DataPacketSize:" + size + " order:" + order);
	}

	/**
	 * Only the first call takes effect; later calls return at once, so packets made before it use
	 * the static defaults.
	 */
	public static void init(String charsetName, int size, boolean isLittleEndian) {
		if (DataPacket.inited) {
			return;
		}
		DataPacket.charsetName = charsetName;
		DataPacket.charset = Charset.forName(DataPacket.charsetName);
		DataPacket.size = size;
		DataPacket.order = isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

		logger.debug("############DataPacket charsetName:" + charsetName + " DataPacketSize:" + size + " order:" + order);
		DataPacket.inited = true;
	}

	public final ByteBuffer getBuffer() {
		return this.buffer;
	}

	private byte[] emptyBytes = new byte[1];

	public DataPacket() {
		bufferSize = DataPacket.size;
		buffer = ByteBuffer.allocate(bufferSize);
		buffer.order(DataPacket.order);
	}

	public DataPacket(int msgId, int bufferSize) {
		buffer = ByteBuffer.allocate(bufferSize);
		this.msgId = msgId;
		buffer.order(DataPacket.order);
	}

	public final void setMsgId(int msgId) {
		this.msgId = msgId;
		this.writeHeader();
	}

	public final void writeHeader() {
		this.flipped = false;
		if (buffer == null) {
			buffer = ByteBuffer.allocate(1024);
			this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			buffer.clear();
		}
		this.buffer.putShort(GameData.gatewayPort);// 网关端口
		// Written as 18, the header size; encode later overwrites this int at offset 2 with the
		// full packet length.
		this.buffer.putInt(8 + 10);// 网关消息体
		this.buffer.putInt(this.msgId);
		this.buffer.putInt(this.flags);
		this.buffer.putInt(0);
	}

	public final void clear() {
		if (buffer == null) {
			buffer = ByteBuffer.allocate(1024);
			this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			buffer.clear();
		}
	}

	public final void writeByte(byte value) {
		try {
			buffer.put(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void writeByteAt(int index, byte value) {
		try {
			this.buffer.put(index, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void writeBytes(byte[] value) {
		buffer.put(value, 0, value.length);
	}

	public final void writeShort(short aShort) {
		buffer.putShort(aShort);
	}

	public final void writeShortAt(int index, short value) {
		try {
			this.buffer.putShort(index, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void writeInt(int aInt) {
		try {
			buffer.putInt(aInt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void writeString(String value) {
		if (value == null) {
			value = "null";
		}
		// The prefix counts encoded bytes rather than characters, which is the count readString
		// reads back.
		final ByteBuffer temp = DataPacket.charset.encode(value);
		try {
			this.buffer.putInt(temp.remaining());
			this.buffer.put(temp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static String getBytes(ByteBuffer buffer, int begin, int end) {
		if (buffer.capacity() < end) {
			return "length less";
		}

		StringBuilder str = new StringBuilder("[");
		for (int i = begin; i < end; i++) {
			str.append(buffer.get(i)).append(",");
			// Index 17 is the last header byte, so the extra bracket marks where the body starts.
			if ((i + 1) == 18) {
				str.append("[");
			}
		}
		str.append("]]");
		return str.toString();
	}

	/**
	 * 包体异或
	 */
	public final void encode() {
		// Guarding on flipped stops a second call from flipping again and XORing the body back.
		if (this.flipped) {
			return;
		}
		this.flipped = true;
		this.buffer.flip();

		// After flip, remaining equals the whole packet length, header included; for example, 18
		// header bytes plus a 12-byte body store 30 at offset 2.
		this.buffer.putInt(2, this.buffer.remaining());
		// Only the low byte of msgId matters: msgId 5 gives mask 0xFA, and each body byte from
		// offset 18 is XORed with it.
		this.mask = (byte) (0xFF ^ this.msgId);
		int limit = this.buffer.limit();
		for (int i = 8 + 10; i < limit; ++i) {
			this.buffer.put(i, (byte) (this.buffer.get(i) ^ this.mask));
		}
	}

	/**
	 * 切换为读模式并计算异或掩码
	 */
	public final void prepareRead() {
		this.buffer.flip();
		this.flipped = true;
		this.mask = (byte) (0xFF ^ this.msgId);
	}

	public final byte readByte() {
		return this.buffer.get();
	}

	public final int readInt() {
		return this.buffer.getInt();
	}

	public final String readString() {
		String str = "";
		try {
			int len = this.buffer.getInt();
			// If fewer than len bytes remain, the length int is still consumed and an empty string
			// is returned.
			if (this.buffer.remaining() >= len) {
				int limit = this.buffer.limit();
				int position = this.buffer.position();
				// Narrowing the limit makes decode stop after exactly len bytes; the old limit and
				// an advanced position are then restored.
				this.buffer.limit(this.buffer.position() + len);
				if (len > 0) {
					str = DataPacket.charset.decode(this.buffer).toString();
				}
				this.buffer.limit(limit);
				this.buffer.position(position + len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}

		return str;
	}

	public final byte[] readBytes() {
		if (this.buffer.remaining() <= 0) {
			// An empty remainder yields this packet's shared one-byte array, not a zero-length
			// one.
			return this.emptyBytes;
		}
		byte[] ret = new byte[this.buffer.remaining()];
		this.buffer.get(ret);
		return ret;
	}

}
