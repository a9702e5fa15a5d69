package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wd.nio.DataPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;

/** Frames as parsePacket takes them from a connector's receive buffer, and as DataPacket writes them. */
public class ConnectorMgrTest {
	private final ConnectorMgr mgr = new ConnectorMgr(new JniConnectFace(), false, "test");
	private final Connector conn = new Connector(mgr, 0, 0, "alice", "secret", "127.0.0.1", (short) 0, false, 3000);

	private static byte[] frame(int msgId, int flags, String text) {
		DataPacket packet = new DataPacket(0, 256);
		packet.flags = flags;
		packet.setMsgId(msgId);
		packet.writeString(text);
		packet.encode();
		ByteBuffer buffer = packet.getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	/** One read of the socket, as readChannel hands it on. */
	private boolean receive(byte[]... reads) {
		for (byte[] read : reads) {
			conn.recvBuffer.put(read);
		}
		conn.setReadPending(true);
		return mgr.parsePacket(conn);
	}

	@Test
	public void encodeMasksTheBodyWithTheInvertedMsgId() {
		byte[] bytes = frame(5, 7, "ab");
		ByteBuffer head = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(GameData.gatewayPort, head.getShort());
		assertEquals(24, head.getInt());
		assertEquals(5, head.getInt());
		assertEquals(7, head.getInt());
		assertEquals((byte) (2 ^ 0xFA), bytes[18]);
		assertEquals((byte) ('a' ^ 0xFA), bytes[22]);
	}

	@Test
	public void frameSplitOverTwoReadsIsParsedWhenComplete() {
		byte[] bytes = frame(5, 7, "网关连线");
		assertFalse(receive(Arrays.copyOf(bytes, 12)));
		assertTrue(receive(Arrays.copyOfRange(bytes, 12, bytes.length)));
		assertEquals(5, conn.getRecvPacket().msgId);
		assertEquals(7, conn.getRecvPacket().flags);
		assertEquals("网关连线", conn.readString());
	}

	@Test
	public void twoFramesInOneReadAreParsedInTurn() {
		assertTrue(receive(frame(5, 1, "first"), frame(6, 2, "second")));
		assertEquals("first", conn.readString());
		assertTrue(mgr.parsePacket(conn));
		assertEquals(6, conn.getRecvPacket().msgId);
		assertEquals("second", conn.readString());
		assertFalse(mgr.parsePacket(conn));
	}

	@Test
	public void wrongMagicDropsWhatWasBuffered() {
		byte[] bad = frame(5, 1, "bad");
		bad[0]++;
		assertFalse(receive(bad, frame(6, 1, "lost")));
		assertEquals(0, conn.recvBuffer.position());
		assertTrue(receive(frame(7, 1, "good")));
		assertEquals("good", conn.readString());
	}

	@Test
	public void heartbeatIsConsumedAndTheNextFrameFollows() {
		ByteBuffer heartbeat = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		heartbeat.putShort(GameData.gatewayPort).putInt(10).putInt(2);
		assertFalse(receive(heartbeat.array(), frame(5, 1, "after")));
		assertTrue(conn.lastRecvTime > 0);
		assertTrue(mgr.parsePacket(conn));
		assertEquals("after", conn.readString());
	}
}
