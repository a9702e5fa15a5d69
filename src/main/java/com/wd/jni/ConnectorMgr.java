/*
 * Owns one selector and a map of Connector objects keyed by connector id, and drives them from the
 * caller's thread. pollEvents selects with a 1 ms timeout, finishes pending connects and reads
 * ready channels into each connector's recvBuffer. Then, for every connector, it dispatches parsed
 * frames, flushes queued writes unless sendInSeparateThread is set, and runs the retry check;
 * checkHeartbeats is called separately. parsePacket decodes the frame layout the connectors send.
 * The constructor swaps in an array-backed selected-key set through reflection when the JDK
 * selector allows it.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectorMgr {
    /**
     * Connector.sendPacket checks for sendprocess3, in which packets are queued for
     * flushPendingWrites rather than encoded at once.
     */
    public enum SendType {
        mainprocess,
        sendprocess2,
        sendprocess3
    }

    /**
     * A ConcurrentHashMap, so the iterations in pollEvents and clearConnectors tolerate removals
     * made during the loop by closes and callbacks.
     */
    private Map<Integer, Connector> connectors;
    public Selector selector;
    private IConnectFace defaultCallback;
    public boolean notifyOnDisconnect;
    private final BufferPool bufferPool;
    private int maxRetry;
    private int maxBufferSize;
    private static int idSeed = 0;
    private boolean sendInSeparateThread;
    /**
     * True once the reflective key-set swap succeeded; pollEvents then walks selectedKeySet's
     * array instead of the selector's Set.
     */
    private boolean optimizedKeys;
    private SelectionKeySet selectedKeySet;
    public SendType sendType;
    private String mgrName;
    private int wakeupRequested;
    private int selectedCount;
    private Set<SelectionKey> selectedKeys;
    private SelectionKey[] selectedKeyArray;
    private Iterator<SelectionKey> selectedIterator;
    private SelectionKey currentKey;

    public final BufferPool getBufferPool() {
        return bufferPool;
    }

    /**
     * Registers itself with the default callback, then opens the selector; if opening fails,
     * selector stays null and createConnector returns null. Any exception during the reflective
     * swap, including a null selector, leaves optimizedKeys false and the standard Set path in
     * use.
     */
    public ConnectorMgr(IConnectFace callback, boolean isListener, String name) {
        this.connectors = new ConcurrentHashMap<>();
        this.selector = null;
        this.notifyOnDisconnect = false;
        this.bufferPool = new BufferPool();
        this.maxRetry = 5;
        this.maxBufferSize = 1024;
        this.sendInSeparateThread = false;
        this.optimizedKeys = false;
        this.selectedKeySet = null;
        this.wakeupRequested = 0;
        this.selectedCount = 0;
        this.currentKey = null;
        this.defaultCallback = callback;
        this.defaultCallback.setConnectorMgr(this);
        this.mgrName = name;
        try {
            this.selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // replace the selector's key sets with an array-backed set when the JDK implementation allows it
        try {
            // The class is looked up without initialising it, through the system class loader,
            // which is fetched via SystemClassLoaderAction in a privileged action when a security
            // manager is present.
            Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl", false, System.getSecurityManager() == null ? ClassLoader.getSystemClassLoader() : 
            AccessController.doPrivileged(new SystemClassLoaderAction(this)));
            if (!selectorImplClass.isAssignableFrom(this.selector.getClass())) {
                this.optimizedKeys = false;
                logger.trace("Failed 1to instrument an optimized java.util.Set 1 into: " + this.selector);
            } else {
                this.optimizedKeys = true;
                Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
                Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");
                selectedKeysField.setAccessible(true);
                publicSelectedKeysField.setAccessible(true);
                this.selectedKeySet = new SelectionKeySet();
                // Both fields point at the same set, because select fills selectedKeys while the
                // selector's selectedKeys() method returns publicSelectedKeys.
                selectedKeysField.set(this.selector, this.selectedKeySet);
                publicSelectedKeysField.set(this.selector, this.selectedKeySet);
                logger.trace("Instrumented an optimized java.util.Set into: " + this.selector);
            }
        } catch (Exception e) {
            this.optimizedKeys = false;
            logger.error(e.getMessage());
        }

        logger.debug("1 _isOptimizedKey:" + this.optimizedKeys);
    }

    /**
     * An existing connector with the same id is closed as manual, which turns its reconnect off,
     * before the new one replaces it in the map. A null callback falls back to the manager's
     * default. The returned connector may still be connecting.
     */
    public final Connector createConnector(int connectorId, int typeId, String userName, String password, String ip, short port, boolean reconnect, int reconnectInterval, IConnectFace callback) {
        if (this.selector == null) {
            return null;
        } else {
            Connector conn = connectors.get(connectorId);
            if (conn != null) {
                conn.close(true);
            }

            Connector newConn = new Connector(this, connectorId, typeId, 
            userName, password, ip, port, reconnect, reconnectInterval);
            this.connectors.put(newConn.connectorId, newConn);
            logger.debug("--------------->加入连线" + newConn.host);
            if (callback == null) {
                newConn.callback = defaultCallback;
            } else {
                newConn.callback = callback;
            }

            // Ports 0 and 1 create the connector without connecting; port is a short, so values
            // above 32767 arrive negative and are read back unsigned.
            if ((port & 0xFFFF) > 1) {
                newConn.connect();
            }

            return newConn;
        }
    }

    /**
     * The manual close turns reconnect off so removeConnection drops the connector from the map;
     * the explicit remove covers a connector with no selection key, whose close skips that step.
     * Returns the removed connector or null.
     */
    public final Connector removeConnector(int connectorId) {
        Connector conn = this.connectors.get(connectorId);
        if (conn != null) {
            conn.closeConnection(true, true);
            this.connectors.remove(connectorId);
        }

        return conn;
    }

    public final boolean isConnected(int connectorId) {
        Connector conn = this.connectors.get(connectorId);
        return conn == null ? false : conn.connected;
    }

    /**
     * Returns -1 for an unknown id.
     */
    public final byte getConnectorStatus(int connectorId) {
        Connector conn = this.connectors.get(connectorId);
        return conn == null ? -1 : conn.statusCode;
    }

    /**
     * The connector's typeId, or -1 for an unknown id.
     */
    public final int getType(int connectorId) {
        Connector conn = this.connectors.get(connectorId);
        return conn == null ? -1 : conn.typeId;
    }

    /**
     * Returns false for an unknown id or when sendPacket throws; true means staged or queued, not
     * yet written to the socket.
     */
    public final boolean sendData(int connectorId, int msgId, int flags, int code, byte[] data) {
        Connector conn = this.connectors.get(connectorId);
        if (conn == null) {
            return false;
        } else {
            try {
                return conn.sendPacket(msgId, flags, (byte) 0, code, data);
            } catch (Exception e) {
                logger.debug("SendData失败");
                return false;
            }
        }
    }

    /**
     * The 1 ms select timeout keeps the per-connector checks running when no socket is ready.
     * Connect readiness is handled before read readiness on the same key, and isValid skips a key
     * that onConnected cancelled after a failed finishConnect.
     */
    public final void pollEvents() {
        this.selectedCount = 0;

        Connector conn;
        try {
            this.selectedCount = this.selector.select(1L);
            if (this.selectedCount > 0) {
                if (this.optimizedKeys) {
                    // The loop stops at the first null slot and nulls each slot it reads.
                    this.selectedKeyArray = this.selectedKeySet.swapAndClear();
                    int i = 0;

                    while (true) {
                        this.currentKey = this.selectedKeyArray[i];
                        if (this.currentKey == null) {
                            break;
                        }

                        this.selectedKeyArray[i] = null;

                        try {
                            if (this.currentKey.isConnectable()) {
                                try {
                                    conn = (Connector) this.currentKey.attachment();
                                    conn.onConnected(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (this.currentKey.isValid() && this.currentKey.isReadable()) {
                                readChannel(this.currentKey);
                            }
                        } catch (Exception e) {
                            // A failure on one key restarts that connector through doReconnect,
                            // and the loop moves on to the next key.
                            logger.error("[SessionMgr] receive内部错误");
                            conn = (Connector) this.currentKey.attachment();
                            conn.doReconnect();
                        }

                        ++i;
                    }
                } else {
                    this.selectedKeys = this.selector.selectedKeys();
                    this.selectedIterator = this.selectedKeys.iterator();

                    while (this.selectedIterator.hasNext()) {
                        this.currentKey = null;

                        try {
                            this.currentKey = this.selectedIterator.next();
                            // The selector never removes keys from its selected set, so without
                            // this the key would be handled again on the next pass.
                            this.selectedIterator.remove();
                            if (this.currentKey.isConnectable()) {
                                try {
                                    conn = (Connector) this.currentKey.attachment();
                                    conn.onConnected(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (this.currentKey.isValid() && this.currentKey.isReadable()) {
                                readChannel(this.currentKey);
                            }
                        } catch (IOException e) {
                            logger.error("[SessionMgr] receive内部错误");
                            conn = (Connector) this.currentKey.attachment();
                            conn.doReconnect();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(String.format("[service]acceptor select() error%s ,break out", e));
        }

        // Runs for every mapped connector on each pass, offline ones included, so checkReconnect
        // can retry them.
        Iterator<Connector> it = this.connectors.values().iterator();
        if (!this.sendInSeparateThread) {
            while (it.hasNext()) {
                conn = it.next();
                conn.dispatchPackets();
                conn.flushPendingWrites();
                conn.checkReconnect();
            }
        } else {
            while (it.hasNext()) {
                conn = it.next();
                conn.dispatchPackets();
                conn.checkReconnect();
            }
        }

    }

    /**
     * pollEvents does not call this; the caller decides how often it runs, and each connector
     * applies its own heartbeatInterval.
     */
    public final void checkHeartbeats() {
        Iterator<Connector> it = this.connectors.values().iterator();

        while (it.hasNext()) {
            Connector conn = it.next();
            conn.checkHeartbeat();
        }

    }

    /**
     * Undoes parsePacket's flip when a frame is incomplete: position moves to the old end of the
     * data and limit goes back to capacity, so the next read appends after the partial frame.
     */
    private static void updateReadFlag(Connector conn) {
        ByteBuffer buf = conn.recvBuffer;
        if (buf.position() == 0 && buf.limit() == buf.capacity()) {
            conn.setReadPending(false);
        } else {
            if (buf.remaining() > 0) {
                conn.setReadPending(true);
            } else {
                conn.setReadPending(false);
            }

            buf.position(buf.limit());
            buf.limit(buf.capacity());
        }

    }

    /**
     * Frame layout, little-endian: a 2-byte header value equal to GameData.gatewayPort, a 4-byte
     * total length that includes the header, and a 4-byte message id. Most messages then carry
     * flags (4 bytes), kind and version (1 each) and code (2), with the payload from offset 18.
     * Returns true only after copying one frame into recvPacket. A heartbeat reply (id 2) only
     * refreshes lastRecvTime and returns false, which ends dispatchPackets; any following frames
     * wait for the next pass, since readPending stays set.
     */
    public final boolean parsePacket(Connector session) {
        if (!session.getReadPending().get()) {
            return false;
        } else {
            ByteBuffer buf = session.recvBuffer;
            // Fewer than 2 buffered bytes cannot hold the header value, so parsing waits for more
            // data.
            if (buf.position() < 2) {
                session.setReadPending(false);
                return false;
            } else {
                buf.flip();
                int payloadSize;
                // All 10 header bytes are needed before the length and id can be read;
                // updateReadFlag restores write mode so more bytes append.
                if (buf.limit() < 10) {
                    updateReadFlag(session);
                    return false;
                } else {
                    short magic = buf.getShort();
                    if (magic != GameData.gatewayPort) {
                        // A wrong header value discards everything buffered; the next call finds
                        // the buffer empty and clears readPending.
                        buf.clear();
                        return false;
                    } else {
                        payloadSize = buf.getInt();
                        // A length below the 10-byte header or above the buffer's capacity can
                        // never complete, so the buffer is discarded.
                        if (payloadSize < 10 || payloadSize > buf.capacity()) {
                            buf.clear();
                            session.setReadPending(false);
                            return false;
                        } else if (payloadSize > buf.limit()) {
                            updateReadFlag(session);
                            logger.debug("[SessionMgr]包长度没有发完 getPacketData>> RecvBuffer");
                            session.setReadPending(false);
                            return false;
                        } else {
                            int msgId = buf.getInt();
                            if (msgId == 2) {
                                session.setReadPending(buf.hasRemaining());
                                buf.compact();
                                session.lastRecvTime = System.currentTimeMillis();
                                return false;
                            } else {
                                // Message id 3 is accepted even below 18 bytes; every other id
                                // needs the full 18-byte header.
                                if (msgId == 3) {
                                    if (this.notifyOnDisconnect) {
                                        logger.debug("-------断线前的通知!");
                                    }
                                } else if (payloadSize < 18) {
                                    buf.clear();
                                    session.setReadPending(false);
                                    logger.debug("--------这个包小于18不合法!");
                                    return false;
                                }

                                DataPacket packet = session.getRecvPacket();
                                packet.msgId = msgId;
                                // For a 30-byte frame, dataSize is 12, covering bytes 18 to 29.
                                int dataSize = payloadSize - 18;
                                packet.clear();
                                if (payloadSize >= 18) {
                                    packet.flags = buf.getInt();
                                    packet.kind = buf.get();
                                    packet.version = buf.get();
                                    packet.code = buf.getShort();
                                    buf.position(18);
                                    byte[] data = buf.array();
                                    // payload bytes are masked with the inverted message id
                                    byte mask = (byte) (255 ^ packet.msgId);

                                    // Unmasks in place in recvBuffer's backing array; this relies
                                    // on the frame starting at index 0, which holds after every
                                    // flip, since clear and compact keep data at the front. For
                                    // example, message id 16 gives mask 239 (0xEF).
                                    for (int i = 18; i < payloadSize; ++i) {
                                        data[i] ^= mask;
                                    }

                                    packet.getBuffer().put(buf.array(), buf.position(), dataSize);
                                } else {
                                    // A short id-3 frame has no body; position 10 is just past its
                                    // header.
                                    buf.position(10);
                                }

                                packet.prepareRead();
                                // Skips to the frame's end; compact then moves any following bytes
                                // to the front, and readPending records whether there are any.
                                buf.position(payloadSize);
                                session.setReadPending(buf.hasRemaining());
                                buf.compact();
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends whatever is available to recvBuffer, which stays in write mode between calls. A
     * positive count marks data to parse. A read error or end of stream (-1) restarts the
     * connector through doReconnect. A zero-byte read shuts down the socket's output, and if that
     * throws it is treated like end of stream.
     */
    private static boolean readChannel(SelectionKey key) throws IOException {
        int len = 0;
        boolean result = false;
        Connector conn = (Connector) key.attachment();
        SocketChannel sc = (SocketChannel) key.channel();
        ByteBuffer buf = conn.recvBuffer;

        try {
            len = sc.read(buf);
        } catch (NotYetConnectedException e) {
            logger.error("NotYetConnectedException" + conn.host + ":" + conn.port + " " + e.getMessage());
            return false;
        } catch (Exception e) {
            len = -1;
            logger.error("强制关闭 read->" + conn.host + ":" + conn.port + " " + e.getMessage());
        }

        if (len > 0) {
            result = true;
            conn.setReadPending(true);
        } else {
            if (len == 0) {
                logger.error(conn.name + "---收到shutdownOutput");
                try {
                    conn.channel.socket().shutdownOutput();
                } catch (IOException e) {
                    len = -1;
                }
            }

            if (len == -1) {
                try {
                    conn.doReconnect();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Nulls conn.selectionKey before cancelling it, which stops a later closeConnection from
     * running callbacks again. The identity check keeps the map entry when the id now belongs to a
     * different connector.
     */
    public final void removeConnection(Connector conn) {
        try {
            SelectionKey skey;
            if ((skey = conn.selectionKey) != null) {
                logger.debug("closeSessionKey: cancel " + conn.name);
                conn.selectionKey = null;
                skey.cancel();
            }

            if (!conn.reconnect) {
                if (this.connectors.get(conn.connectorId) == conn) {
                    this.connectors.remove(conn.connectorId);
                }

                logger.debug("--------------->移除连接 id" + conn.connectorId + conn.name + "--->" + conn.host);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Turns reconnect off before closing so checkReconnect cannot bring the connector back, and
     * removeConnection drops it from the map. notify false skips callbacks. Connectors with no
     * selection key stay mapped until shutdown.
     */
    public final void clearConnectors() {
        Iterator<Connector> it = this.connectors.values().iterator();

        while (it.hasNext()) {
            Connector conn = it.next();
            conn.reconnect = false;
            conn.closeConnection(false, false);
        }

    }

    /**
     * Prints bytes low to high-1 as two-digit lowercase hex, with an extra bracket after index 17.
     * For example, bytes 10 and 255 at indices 17 and 18, with low 17 and high 19, print as
     * "[0a,[ff,]]".
     */
    public static String getBytesHex(ByteBuffer buf, int low, int high) {
        if (buf.capacity() < high) {
            return "length less";
        } else {
            StringBuilder buff = new StringBuilder("[");

            String hex;
            for (int i = low; i < high; ++i) {
                hex = Integer.toHexString(buf.get(i) & 255);
                if (hex.length() < 2) {
                    hex = '0' + hex;
                }

                buff.append(hex).append(",");
                if (i + 1 == 18) {
                    buff.append("[");
                }
            }

            buff.append("]]");
            return buff.toString();
        }
    }

    /**
     * Signed decimal form of getBytesHex, so a byte 255 prints as -1.
     */
    public static String getBytes(ByteBuffer buf, int low, int high) {
        if (buf.capacity() < high) {
            return "length less";
        } else {
            StringBuilder buff = new StringBuilder("[");

            for (int i = low; i < high; ++i) {
                buff.append(buf.get(i)).append(",");
                if (i + 1 == 18) {
                    buff.append("[");
                }
            }

            buff.append("]]");
            return buff.toString();
        }
    }

    /**
     * Hex without zero padding and without the header bracket, so a byte 5 prints as "5".
     */
    public static String getBytes(byte[] bytes) {
        StringBuilder buff = new StringBuilder("[");

        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 255);
            buff.append(hex).append(",");
        }

        buff.append("]");
        return buff.toString();
    }

    /**
     * Drops the connectors that clearConnectors left mapped, so none of them connects again; the
     * selector stays open, since the game may connect again and keeps calling MainProcess.
     */
    public final void shutdown() {
        this.connectors.clear();
    }

    public final void wakeup() {
        this.wakeupRequested = 1;
    }

    /**
     * logger.enabled also controls whether Connector.onConnected prints the stack trace of a
     * failed finishConnect.
     */
    public static void setDebug(boolean enable) {
        logger.enabled = enable;
    }
}
