/*
 * Manages one non-blocking TCP client connection registered with a ConnectorMgr's selector. It
 * connects in blocking or non-blocking mode, finishes a pending connect on OP_CONNECT, stages
 * outgoing frames in a 10240-byte sendBuffer and flushes them, sends a periodic heartbeat and
 * retries after failures. The manager's poll loop calls dispatchPackets, flushPendingWrites and
 * checkReconnect on each pass, and checkHeartbeat from checkHeartbeats. Meanwhile readChannel
 * fills recvBuffer and parsePacket decodes frames into recvPacket. The flags online,
 * connectPending, connectFailed and reconnecting decide which retry path runs, and IConnectFace
 * callbacks report connect, disconnect, failure, reconnect and each packet.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Connection to one host and port, registered with the manager's selector. Outgoing packets are
 * staged in sendBuffer under bufferLock, the heartbeat too, and every socket write goes through
 * writeLock, so a heartbeat never lands inside a half-written packet.
 */
public class Connector {
    /**
     * Packets accepted by sendPacket in sendprocess3 mode wait here until flushPendingWrites
     * stages them on the polling thread.
     */
    private final LinkedBlockingQueue<JniData> sendQueue;
    /**
     * Kept in write mode between calls; writeSendBuffer flips, writes and compacts it so unsent
     * bytes stay at the front, and its capacity bounds how much can be pending.
     */
    private final ByteBuffer sendBuffer;
    private final ReentrantLock bufferLock;
    /**
     * Set while sendBuffer holds bytes not yet written; flushPendingWrites reads it without the
     * lock to skip idle connectors.
     */
    private AtomicBoolean pendingWrite;
    /**
     * True while flushPendingWrites replays the queue, so sendPacket encodes the packet instead of
     * queueing it again.
     */
    private boolean draining;

    public SocketChannel channel;
    public SelectionKey selectionKey;
    private ConnectorMgr mgr;
    public String name;
    public int connectorId;
    public int typeId;
    public String userName;
    public String password;
    public String host;
    public short port;
    public byte statusCode;

    /**
     * connected is set only in onConnected and cleared in releaseResources; online is also taken
     * straight from the connect result and is what the send, heartbeat and retry paths test.
     */
    public boolean connected;
    public boolean loggedIn;
    public int logMode;
    public boolean reconnect;
    public int reconnectInterval;
    private int heartbeatInterval;
    public long lastRecvTime;
    private long lastHeartbeatTime;
    private long lastRetryTime;
    /**
     * Set by doReconnect when reconnect is on; checkReconnect then retries once reconnectInterval
     * has passed since lastRetryTime, and onConnected clears it.
     */
    private boolean reconnecting;
    private long serverTimeout;
    private boolean heartbeatEnabled;
    private int retryCount;
    public boolean online;
    /**
     * True from a non-blocking connect that did not finish at once until onConnected or
     * releaseResources; checkReconnect does nothing while it is set.
     */
    private boolean connectPending;

    public final ByteBuffer recvBuffer;
    /**
     * Tells parsePacket whether recvBuffer may hold unparsed bytes; readChannel sets it after each
     * read that returned data.
     */
    private final AtomicBoolean readPending;
    private DataPacket recvPacket;
    /**
     * One encoding buffer reused by every sendPacket call, so it is only touched under bufferLock.
     */
    private DataPacket outgoingPacket;

    /**
     * Set when finishConnect throws; checkReconnect then calls connect again after
     * reconnectInterval.
     */
    private boolean connectFailed;
    /**
     * Fair lock around every channel.write in writeSendBuffer and writeDirect, so bytes from the
     * two paths never interleave.
     */
    private final ReentrantLock writeLock;

    private final DataPacket heartbeatPacket;
    /**
     * When true, connect waits for the TCP handshake in blocking mode before switching the channel
     * to non-blocking.
     */
    private boolean blockingConnect;
    private final HashMap<String, Object> attributes;
    public IConnectFace callback;
    /**
     * True only while connect handles an exception, so the close it triggers reports onNetworkFail
     * instead of onDisconnect.
     */
    private boolean notifyError;
    public short statusFlags;
    public int sequence;

    public final DataPacket getRecvPacket() {
        return this.recvPacket;
    }

    public final void close(boolean manual) {
        closeConnection(manual, true);
    }

    /**
     * manual means the caller asked for the close: it turns reconnect off and reports
     * onNetworkFail only during a failed connect, while a passive close reports onNetworkFail or
     * onDisconnect. Callbacks and removal run only while a selection key is held; removeConnection
     * nulls that key, so a second call just releases resources.
     */
    public final void closeConnection(boolean manual, boolean notify) {
        logger.debug(name + "------close连线-----" + (manual ? "手动" : "被动"));
        online = false;
        if (selectionKey != null) {
            if (notify) {
                if (!manual) {
                    if (notifyError) {
                        callback.onNetworkFail(this, 0);
                    } else {
                        callback.onDisconnect(this);
                    }
                } else {
                    reconnect = false;
                    if (notifyError) {
                        callback.onNetworkFail(this, 0);
                    }
                }
            }
            // removeConnection drops this connector from the map only when reconnect is false,
            // which keeps a reconnecting connector visible to checkReconnect.
            mgr.removeConnection(this);
        }
        releaseResources();
    }

    /**
     * Every step checks for null first, so running it again after a close only resets the flags.
     */
    private void releaseResources() {
        connected = false;
        online = false;
        connectPending = false;
        if (selectionKey != null) {
            selectionKey.cancel();
            selectionKey = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            channel = null;
        }
    }

    /**
     * Returns true only when the connection completed inside this call. A non-blocking connect
     * still in progress returns false with connectPending set, and onConnected finishes it on
     * OP_CONNECT. Any exception reports onNetworkFail and returns doReconnect's result.
     */
    public final boolean connect() {
        try {
            logger.error("================try connect:" + host + ":" + port);
            retryCount++;
            // Bytes staged for an earlier connection, perhaps a partial frame, must not reach this
            // one.
            lockSendBuffer();
            sendBuffer.clear();
            pendingWrite.set(false);
            bufferLock.unlock();
            channel = SocketChannel.open();
            // port is a short; ports above 32767 are stored negative and read back unsigned here.
            InetSocketAddress address = new InetSocketAddress(host, port & 0xFFFF);
            // SocketChannel.register rejects a blocking channel, so the blocking path registers
            // only after switching back; the other path registers first so the key exists before
            // OP_CONNECT is added.
            if (blockingConnect) {
                channel.configureBlocking(true);
                online = channel.connect(address);
                channel.configureBlocking(false);
                registerChannel();
            } else {
                channel.configureBlocking(false);
                registerChannel();
                online = channel.connect(address);
            }
            if (online) {
                onConnected(false);
            } else {
                // Still connecting: OP_CONNECT joins OP_READ, and lastRetryTime records when the
                // attempt began.
                int interestOps = selectionKey.interestOps() | SelectionKey.OP_CONNECT;
                selectionKey.interestOps(interestOps);
                connectPending = true;
                lastRetryTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onNetworkFail(this, 0);
            this.connectPending = false;
            this.notifyError = true;
            boolean result = doReconnect();
            this.notifyError = false;
            return result;
        }
        return online;
    }

    /**
     * Called from connect when the socket connected at once and from pollEvents on OP_CONNECT. If
     * finishConnect throws, the channel is released and connectFailed lets checkReconnect retry
     * after reconnectInterval; on success OP_CONNECT is dropped and onConnect is reported.
     */
    public final void onConnected(boolean retry) {
        try {
            channel.finishConnect();
        } catch (Exception e) {
            if (logger.enabled) {
                e.printStackTrace();
            }
            releaseResources();
            connectFailed = true;
            lastRetryTime = System.currentTimeMillis();
            return;
        }
        logger.debug(name + "onConnected");
        try {
            channel.socket().setKeepAlive(true);
            channel.socket().setSoTimeout(1000);
            channel.socket().setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        online = true;
        connected = true;
        connectFailed = false;
        connectPending = false;
        reconnecting = false;
        int interestOps = selectionKey.interestOps() & ~SelectionKey.OP_CONNECT;
        selectionKey.interestOps(interestOps);
        lastRecvTime = System.currentTimeMillis();
        // Zero makes the first checkHeartbeat after connecting send a heartbeat at once.
        lastHeartbeatTime = 0L;
        callback.onConnect(this);
    }

    /**
     * Both branches close passively, which reports onDisconnect or onNetworkFail and releases the
     * channel; with reconnect on it also marks reconnecting so checkReconnect connects again
     * later. It returns online as the close left it.
     */
    public final boolean doReconnect() {
        if (reconnect) {
            logger.error("将重连服务器->" + host + ":" + port);
            lastRetryTime = System.currentTimeMillis();
            reconnecting = true;
            closeConnection(false, true);
            // spread reconnect attempts by up to two seconds
            lastRetryTime = (long) (lastRetryTime + Math.random() * 2000.0);
            return online;
        } else {
            closeConnection(false, true);
            return online;
        }
    }

    /**
     * The key carries this connector as its attachment, which pollEvents and readChannel cast
     * back; OP_READ is the only interest at first. A ClosedChannelException is printed and leaves
     * selectionKey unchanged.
     */
    private void registerChannel() {
        try {
            selectionKey = channel.register(mgr.selector, SelectionKey.OP_READ, this);
        } catch (ClosedChannelException e) {
            e.printStackTrace();
        }
    }

    public final AtomicBoolean getReadPending() {
        return readPending;
    }

    public final void setReadPending(boolean value) {
        readPending.set(value);
    }

    /**
     * The heartbeat is staged in sendBuffer behind the unsent bytes and flushed with them, so it
     * never splits a partly written frame; it is skipped when sendBuffer has no room for it.
     */
    public final void checkHeartbeat() {
        if (!online || !heartbeatEnabled) {
            return;
        }
        // With heartbeatInterval 5000, a heartbeat is due once more than 5000 ms have passed since
        // the last one; the first writeSendBuffer drains pending bytes to make room.
        if (System.currentTimeMillis() - lastHeartbeatTime > heartbeatInterval) {
            lockSendBuffer();
            try {
                writeSendBuffer();
                if (sendBuffer.remaining() >= heartbeatPacket.getBuffer().remaining()) {
                    sendBuffer.put(heartbeatPacket.getBuffer());
                    // Rewinds the prebuilt heartbeat so the next put copies it whole again.
                    heartbeatPacket.getBuffer().position(0);
                    writeSendBuffer();
                }
            } finally {
                bufferLock.unlock();
            }
            lastHeartbeatTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - lastRecvTime > serverTimeout) {
            lastRecvTime = System.currentTimeMillis();
        }
    }

    /**
     * Two retry paths, each waiting until reconnectInterval has passed since lastRetryTime: after
     * a failed finishConnect it calls connect directly, and after doReconnect set reconnecting it
     * closes again, reports onReconnect and connects if reconnect is still on.
     */
    public final void checkReconnect() {
        if (connectPending) {
            return;
        }
        if (connectFailed && System.currentTimeMillis() - lastRetryTime > reconnectInterval) {
            lastRetryTime = System.currentTimeMillis();
            connect();
        }
        if (!connectPending && !online) {
            if (reconnecting && System.currentTimeMillis() - lastRetryTime > reconnectInterval) {
                retryCount++;
                closeConnection(false, true);
                if (reconnect) {
                    callback.onReconnect();
                    connect();
                }
                lastRetryTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Each parsePacket that returns true refills the one shared recvPacket, so onPacket must
     * finish with it before the loop continues.
     */
    public final void dispatchPackets() {
        while (mgr.parsePacket(this)) {
            callback.onPacket(this, recvPacket);
        }
    }

    public final byte[] readBytes() {
        return recvPacket.readBytes();
    }

    private void lockSendBuffer() {
        bufferLock.lock();
    }

    /**
     * In sendprocess3 mode the packet is only queued, with kind forced to 0, and sendBuffer is
     * untouched until flushPendingWrites stages it. Otherwise it is encoded into the shared
     * outgoingPacket, so the whole build stays under bufferLock. A true result means staged, not
     * yet written to the socket.
     */
    public final boolean sendPacket(int msgId, int flags, byte kind, int code, byte[] data) {
        if (mgr.sendType == ConnectorMgr.SendType.sendprocess3 && !draining) {
            if (!online) {
                return false;
            }
            return sendQueue.add(new JniData(msgId, flags, (byte) 0, code, data));
        } else {
            lockSendBuffer();
            try {
                boolean result;
                try {
                    outgoingPacket.msgId = msgId;
                    outgoingPacket.flags = flags;
                    outgoingPacket.writeHeader();
                    // These offsets match what parsePacket reads: flags at 10, kind at 14, version
                    // at 15, code at 16 and payload from 18.
                    outgoingPacket.writeByteAt(14, (byte) 0);
                    outgoingPacket.writeShortAt(16, (short) code);
                    outgoingPacket.writeBytes(data);
                    outgoingPacket.encode();
                    ByteBuffer buffer = outgoingPacket.getBuffer();
                    sendBuffer.limit(sendBuffer.capacity());
                    // When the frame does not fit, writeSendBuffer runs first to free space; if
                    // room is still short, put throws and the catch returns false.
                    if (sendBuffer.remaining() >= buffer.remaining() || writeSendBuffer()) {
                        sendBuffer.put(buffer);
                        pendingWrite.set(true);
                        buffer.position(0);
                        // A packet staged while offline still reports false.
                        result = online;
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            } finally {
                bufferLock.unlock();
            }
        }
    }

    /**
     * Stages the packets queued in sendprocess3 mode, in their order, then writes. pendingWrite
     * lets idle connectors skip the lock entirely.
     */
    public final void flushPendingWrites() {
        draining = true;
        // Each replayed call sees draining set and encodes straight into sendBuffer, keeping queue
        // order.
        for (JniData queued; (queued = sendQueue.poll()) != null;) {
            sendPacket(queued.msgId, queued.flags, queued.kind, queued.code, queued.data);
        }
        draining = false;
        if (pendingWrite.get()) {
            lockSendBuffer();
            try {
                writeSendBuffer();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                bufferLock.unlock();
            }
        }
    }

    /**
     * Caller must hold bufferLock. Flips sendBuffer to read mode, writes until the socket accepts
     * no more bytes, then compacts so unsent bytes move to the front and the buffer is back in
     * write mode. Returns true even after a partial write; pendingWrite tells whether bytes
     * remain. When offline it returns false without flipping; a write error while online starts a
     * reconnect and returns false.
     */
    private boolean writeSendBuffer() {
        int count;
        if (!online) {
            return false;
        }
        if (channel == null) {
            return false;
        }
        if (selectionKey == null) {
            return false;
        }
        sendBuffer.flip();
        writeLock.lock();
        try {
            while (sendBuffer.remaining() > 0) {
                try {
                    count = channel.write(sendBuffer);
                    if (count > 0) {
                        continue;
                    }
                    // A zero-byte write means the socket's buffer is full; the rest stays in
                    // sendBuffer for a later flush.
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (online) {
                        doReconnect();
                    }
                    // Returns without compacting, so sendBuffer stays flipped; connect clears it
                    // before the next connection.
                    return false;
                }
            }
        } catch (Exception e2) {
            sendBuffer.compact();
            pendingWrite.set(sendBuffer.hasRemaining());
            return true;
        } finally {
            writeLock.unlock();
        }
        sendBuffer.compact();
        pendingWrite.set(sendBuffer.hasRemaining());
        return true;
    }

    /**
     * Formats the bytes from offset up to length-1 as signed decimals for logging, with an extra
     * bracket after index 17, where the 18-byte header ends. length is an end index, not a count:
     * offset 16 and length 20 print indices 16 to 19 as "[b16,b17,[b18,b19,]]".
     */
    public static String getBytes(ByteBuffer buffer, int offset, int length) {
        if (buffer.capacity() < length) {
            return "length less";
        }
        StringBuilder builder = new StringBuilder("[");
        int i = offset;
        while (i < length) {
            builder.append(buffer.get(i)).append(",");
            if (i + 1 == 18) {
                builder.append("[");
            }
            i++;
        }
        builder.append("]]");
        return builder.toString();
    }

    /**
     * Writes until done or until the socket stops accepting bytes, then rewinds to 0 so the same
     * buffer can be sent again. Returns false on a partial write; the unsent rest is not retried.
     * An IOException while online starts a reconnect.
     */
    public final boolean writeDirect(ByteBuffer buffer) {
        int count;
        if (channel == null) {
            return false;
        }
        if (this.selectionKey == null) {
            return false;
        }
        writeLock.lock();
        try {
            while (buffer.remaining() > 0) {
                try {
                    count = channel.write(buffer);
                    if (count > 0) {
                        continue;
                    }
                    break;
                } catch (IOException e) {
                    logger.error("doReconnect" + e.getStackTrace());
                    // Rewinds before reconnecting, as every other exit does.
                    buffer.position(0);
                    if (online) {
                        doReconnect();
                        return false;
                    }
                    return false;
                }
            }
        } catch (Exception e2) {
            boolean complete = !buffer.hasRemaining();
            buffer.position(0);
            return complete;
        } finally {
            writeLock.unlock();
        }
        boolean complete = !buffer.hasRemaining();
        buffer.position(0);
        return complete;
    }

    public final byte readByte() {
        return recvPacket.readByte();
    }

    public final int readInt() {
        return recvPacket.readInt();
    }

    public final String readString() {
        return recvPacket.readString();
    }

    public final void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * recvBuffer is little-endian, so parsePacket's header reads use that order. The heartbeat is
     * built once as a bare 10-byte frame: the header value GameData.gatewayPort, total length 10
     * and message id 2, the id parsePacket treats as a heartbeat reply.
     */
    public Connector(ConnectorMgr manager, int connectorId, int typeId, String userName, String password, String host, short port, boolean reconnect, int reconnectInterval) {
        this.sendQueue = new LinkedBlockingQueue<>();
        this.sendBuffer = ByteBuffer.allocate(10240);
        this.bufferLock = new ReentrantLock();
        this.pendingWrite = new AtomicBoolean(false);
        this.channel = null;
        this.connected = false;
        this.heartbeatInterval = 5000;
        this.lastRecvTime = 0L;
        this.lastHeartbeatTime = 0L;
        this.lastRetryTime = 0L;
        this.reconnecting = false;
        this.serverTimeout = 120000L;
        this.heartbeatEnabled = true;
        this.retryCount = 0;
        this.recvBuffer = ByteBuffer.allocate(10240);
        this.readPending = new AtomicBoolean(false);
        this.recvPacket = new DataPacket(0, 10240);
        this.outgoingPacket = new DataPacket(0, 10240);
        this.connectFailed = false;
        this.writeLock = new ReentrantLock(true);
        this.blockingConnect = true;
        this.attributes = new HashMap<>();
        this.notifyError = false;
        this.statusFlags = 0;
        this.sequence = 0;
        this.mgr = manager;
        this.connectorId = connectorId;
        this.typeId = typeId;
        this.userName = userName;
        this.password = password;
        this.host = host;
        this.port = port;
        this.reconnect = reconnect;
        this.reconnectInterval = reconnectInterval;
        this.recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.heartbeatPacket = new DataPacket(2, 10);
        this.heartbeatPacket.writeShort(GameData.gatewayPort);
        this.heartbeatPacket.writeInt(10);
        this.heartbeatPacket.writeInt(2);
        this.heartbeatPacket.encode();
        logger.debug("连线心跳包情况: 发心跳(ms)" + this.heartbeatInterval + " 服务器超时(ms)" + this.serverTimeout);
    }
}
