/*
 * Tests ConnectorMgr and Connector in-process. conn is never connected: receive() puts bytes into
 * its receive buffer and calls parsePacket as a socket read would. live goes through
 * createConnector to a real loopback socket whose buffers are cut to 4096 bytes, so fill() can
 * block sends quickly. Frames are little-endian: a 2-byte magic equal to GameData.gatewayPort, a
 * 4-byte total length, msgId, flags, and more header up to byte 18, then a body.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wd.nio.DataPacket;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Frames as parsePacket takes them from a connector's receive buffer, as DataPacket writes them, and as a connector sends them. */
public class ConnectorMgrTest {
	private final ConnectorMgr mgr = new ConnectorMgr(new JniConnectFace(), false, "test");
	private final Connector conn = new Connector(mgr, 0, 0, "alice", "secret", "127.0.0.1", (short) 0, false, 3000);
	private ServerSocket server;
	private Connector live;

	private final IConnectFace face = new IConnectFace() {
		public void setConnectorMgr(ConnectorMgr connectorMgr) {}
		public void onConnect(Connector connector) {}
		public void onDisconnect(Connector connector) {}
		public void onReconnect() {}
		public void onNetworkFail(Connector connector, int error) {}
		public void onPacket(Connector connector, DataPacket packet) {}
	};

	/** Connects live, through createConnector, to a port above 32767; returns the server's end. */
	private Socket accept() throws IOException {
		// Port 0 lets the system pick the port, and the next line requires one above 32767.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setReceiveBufferSize(4096);
		assertTrue(server.getLocalPort() > Short.MAX_VALUE);
		// Casting such a port to short makes it negative, so a successful accept shows the short
		// port is read as unsigned.
		live = mgr.createConnector(1, 0, "alice", "secret", "127.0.0.1", (short) server.getLocalPort(), true, 3000, face);
		live.channel.socket().setSendBufferSize(4096);
		Socket peer = server.accept();
		peer.setSoTimeout(2000);
		return peer;
	}

	/** Stages 4018-byte frames until the socket is full and sendBuffer holds a partly written one. */
	private int fill() {
		int sent = 0;
		// Each frame is an 18-byte header plus a 4000-byte body, 4018 bytes. sendPacket returns
		// false once nothing more can be staged.
		while (live.sendPacket(5, 0, (byte) 0, 0, new byte[4000])) {
			sent++;
		}
		return sent;
	}

	@After
	public void closeSockets() throws IOException {
		// clearConnectors closes conn and live, so no socket outlives the test.
		mgr.clearConnectors();
		if (server != null) {
			server.close();
		}
	}

	private static byte[] frame(int msgId, int flags, String text) {
		DataPacket packet = new DataPacket(0, 256);
		packet.flags = flags;
		packet.setMsgId(msgId);
		packet.writeString(text);
		// encode completes the header and masks the body. The copy below takes exactly the encoded
		// bytes.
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
		// Marks the read as done before parsing, as readChannel would.
		conn.setReadPending(true);
		return mgr.parsePacket(conn);
	}

	@Test
	public void encodeMasksTheBodyWithTheInvertedMsgId() {
		byte[] bytes = frame(5, 7, "ab");
		ByteBuffer head = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(GameData.gatewayPort, head.getShort());
		// Total length 24 is the 18-byte header plus a 4-byte string length plus the 2 bytes of
		// "ab".
		assertEquals(24, head.getInt());
		assertEquals(5, head.getInt());
		assertEquals(7, head.getInt());
		// The body is XORed with 0xFF ^ msgId, 0xFA for msgId 5. Byte 18 is the low byte of the
		// string length 2, and byte 22 is the first character.
		assertEquals((byte) (2 ^ 0xFA), bytes[18]);
		assertEquals((byte) ('a' ^ 0xFA), bytes[22]);
	}

	@Test
	public void frameSplitOverTwoReadsIsParsedWhenComplete() {
		byte[] bytes = frame(5, 7, "网关连线");
		// Twelve bytes are less than the 18-byte header, so parsing must wait and keep them.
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
		// The second frame is already buffered, so it parses without a new read. The final call
		// finds nothing left.
		assertTrue(mgr.parsePacket(conn));
		assertEquals(6, conn.getRecvPacket().msgId);
		assertEquals("second", conn.readString());
		assertFalse(mgr.parsePacket(conn));
	}

	@Test
	public void wrongMagicDropsWhatWasBuffered() {
		byte[] bad = frame(5, 1, "bad");
		// The changed magic makes the first frame invalid.
		bad[0]++;
		assertFalse(receive(bad, frame(6, 1, "lost")));
		// Position 0 means the whole buffer was dropped, including the valid "lost" frame after
		// the bad one.
		assertEquals(0, conn.recvBuffer.position());
		assertTrue(receive(frame(7, 1, "good")));
		assertEquals("good", conn.readString());
	}

	@Test
	public void heartbeatIsConsumedAndTheNextFrameFollows() {
		ByteBuffer heartbeat = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		// A heartbeat is only 10 bytes: magic, length 10 and msgId 2, with no flags or body.
		heartbeat.putShort(GameData.gatewayPort).putInt(10).putInt(2);
		// The heartbeat is consumed without a packet to hand on, so this call returns false. The
		// frame after it comes from the next call.
		assertFalse(receive(heartbeat.array(), frame(5, 1, "after")));
		assertTrue(conn.lastRecvTime > 0);
		assertTrue(mgr.parsePacket(conn));
		assertEquals("after", conn.readString());
	}

	@Test
	public void writeAtPutsTheValueAtTheGivenIndex() {
		DataPacket packet = new DataPacket(0, 32);
		packet.writeByteAt(20, (byte) 9);
		packet.writeShortAt(22, (short) 300);
		assertEquals(9, packet.getBuffer().get(20));
		assertEquals(300, packet.getBuffer().getShort(22));
		// The shorts at 14 and 16 still sum to zero, so the writes touched only their own indexes.
		assertEquals(0, packet.getBuffer().getShort(14) + packet.getBuffer().getShort(16));
	}

	@Test
	public void queuedSendsGoOutOnThePoll() throws Exception {
		DataInputStream in = new DataInputStream(accept().getInputStream());
		// In this send mode the packet is queued and only written by pollEvents.
		mgr.sendType = ConnectorMgr.SendType.sendprocess3;
		assertTrue(live.sendPacket(5, 7, (byte) 0, 0, "queued".getBytes()));
		mgr.pollEvents();
		byte[] head = new byte[14];
		in.readFully(head);
		ByteBuffer frame = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(GameData.gatewayPort, frame.getShort());
		// Length 24 is the 18-byte header plus the 6 raw bytes of "queued".
		assertEquals(24, frame.getInt());
		assertEquals(5, frame.getInt());
		assertEquals(7, frame.getInt());
	}

	@Test
	public void heartbeatNeverSplitsAPartlyWrittenFrame() throws Exception {
		InputStream in = accept().getInputStream();
		// The expected stream holds every staged frame plus exactly one 10-byte heartbeat.
		byte[] stream = new byte[fill() * 4018 + 10];
		// Draining part of the socket before the heartbeat check lets a half-sent frame still sit
		// in sendBuffer.
		int got = in.read(stream, 0, 8192);
		Thread.sleep(100);
		live.checkHeartbeat();
		while (got < stream.length) {
			live.flushPendingWrites();
			got += in.read(stream, got, stream.length - got);
		}
		ByteBuffer frames = ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN);
		int heartbeats = 0;
		// Walks the stream frame by frame through each length at offset 2. A heartbeat spliced
		// into a frame would break the magic check at some offset.
		for (int at = 0; at < stream.length; at += frames.getInt(at + 2)) {
			assertEquals(GameData.gatewayPort, frames.getShort(at));
			heartbeats += frames.getInt(at + 6) == 2 ? 1 : 0;
		}
		assertEquals(1, heartbeats);
	}

	@Test
	public void aDropLeavesNoStaleBytesForTheNextConnection() throws Exception {
		accept();
		fill();
		// Dropping the connection while sendBuffer holds a partly written frame.
		live.doReconnect();
		live.connect();
		Socket again = server.accept();
		again.setSoTimeout(2000);
		live.sendPacket(6, 0, (byte) 0, 0, new byte[0]);
		live.flushPendingWrites();
		byte[] head = new byte[10];
		new DataInputStream(again.getInputStream()).readFully(head);
		ByteBuffer frame = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(GameData.gatewayPort, frame.getShort());
		// The first bytes on the new socket must be the new empty frame (length 18, msgId 6), not
		// leftovers of the old one.
		assertEquals(18, frame.getInt());
		assertEquals(6, frame.getInt());
	}

	@Test
	public void aFailedFlushDropsTheConnectionForItsReconnect() throws Exception {
		Socket peer = accept();
		// A zero linger makes close reset the connection, so later writes from live fail.
		peer.setSoLinger(true, 0);
		peer.close();
		// Up to 50 rounds about 10 ms apart, stopping as soon as the failure takes live offline.
		for (int i = 0; i < 50 && live.online; i++) {
			live.sendPacket(5, 0, (byte) 0, 0, new byte[100]);
			live.flushPendingWrites();
			Thread.sleep(10);
		}
		assertFalse(live.online);
	}
}
