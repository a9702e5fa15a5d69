/*
 * Drives the dispatch-server connection. On connect it sends a dispatch request (msg 11) with the
 * account and password. The msg 11 reply either creates a gateway connector from the returned
 * address and session, or reports a denial to native code. `responded` records whether a reply
 * came since the last request, and that decides what a disconnect does. While the gateway is down
 * after a successful login, disconnects and failed dispatches only mark a pending reconnect.
 * checkReconnect, polled from JniMgr.MainProcess, later replays the last JniMgr.Connect.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

/**
 * 分派服务器连接回调
 * 
 */
public class DispatchFace implements IConnectFace{
	private static String logPrefix = "lobbygs";
	private ConnectorMgr connectorMgr;
	/**
	 * Cleared when a request is sent and set when the reply arrives; onDisconnect notifies native
	 * code only while it is still false.
	 */
	private boolean responded = false;
	// 断线重连
	private boolean reconnectPending = false;
	/**
	 * Time in milliseconds of the last markReconnect; checkReconnect measures the delay from here.
	 */
	private long reconnectTime = 0;
	// 重连间隔 (毫秒)
	private int reconnectDelay = 2000;

	/**
	 * 设置连接管理器
	 */
	@Override
	public final void setConnectorMgr(ConnectorMgr connectorMgr) {
		this.connectorMgr = connectorMgr;
	}

	/**
	 * 网络连接异常
	 */
	@Override
	public final void onNetworkFail(Connector conn, int error) {
		logger.error(logPrefix + "[DispatchFace]OnNetworkFail");
		// A network failure turns the connector's reconnect flag off, whereas onDisconnect turns
		// it on.
		conn.reconnect = false;
		try {
			JniMgr.OnNetworkFail(0);
		} catch (Exception e) {
			logger.error(logPrefix + "not find native");
		}
	}

	/**
	 * 重连回调
	 */
	@Override
	public final void onReconnect() {
		logger.debug(logPrefix + "[DispatchFace]OnReconnect");
		try {
			JniMgr.OnReconnect();
		} catch (Exception e) {
			logger.error(logPrefix + "not find native");
		}
	}

	/**
	 * 断线回调
	 * 
	 * 网关已断开且网关曾登录成功时, 标记重连分派
	 */
	@Override
	public final void onDisconnect(Connector conn) {
		logger.error(logPrefix + "---------[DispatchFace]OnDisconnect-----------");
		conn.reconnect = true;
		// Re-dispatch only when the gateway went down after having logged in: gatewayDown is set
		// by JniConnectFace.onDisconnect and gateReady by a successful gateway login.
		if (JniMgr.gatewayDown && JniConnectFace.gateReady)
		{

			logger.error(logPrefix + "---------[DispatchFace]OnDisconnect-----重连------");
			markReconnect(conn.connectorId);
		} else if (!responded) {
			logger.error(logPrefix + "---------[DispatchFace]OnDisconnect-----不重连--not Response----");
			JniMgr.OnDisconnect();
		} else {
			logger.error(logPrefix + "---------[DispatchFace]OnDisconnect-----不重连--not Response----");
		}
	}

	/**
	 * 连接成功
	 */
	@Override
	public final void onConnect(Connector conn) {
		logger.error(logPrefix+"[DispatchFace]OnConnect");
		requestDispatch(conn);
	}

	/**
	 * 请求分派服务器
	 */
	private boolean requestDispatch(Connector conn) {
		logger.error(logPrefix + "requestDispatch");
		// Reset before sending, so a disconnect before this request's reply is treated as
		// unanswered.
		responded = false;
		NioByteBuffer out = BufferPool.getInstance().takeBuffer();
		try {
			// The body is two bytes followed by the account and password strings; onPacket matches
			// the reply by the same id 11.
			out.setMsgId(11);
			out.writeByte((byte) 11);
			out.writeByte((byte) 0);
			out.writeString(conn.userName);
			out.writeString(conn.password);
			out.encode();
			conn.writeDirect(out.getBuffer());
		} catch (Exception e) {
			// A failed send returns false; the buffer is released in finally either way.
			e.printStackTrace();
			return false;
		} finally {
			out.release();
		}
		return true;
	}
	/**
	 * 通信
	 */
	@Override
	public final void onPacket(Connector conn, DataPacket packet) {
		// The reply body is read from the connector.
		int msgId = packet.msgId;
		logger.error(logPrefix + "-----------分派服务器通信-------------:" + msgId);
		switch (msgId) {
		case 11:
			System.out.println("DISPATCH isResponse");
			this.responded = true;
			// Both outcomes start with a type byte and a text; only type 1 is followed by gateway
			// sn, address, port and session.
			byte type = conn.readByte();
			String text = conn.readString();
			conn.reconnect = false;
			if (type == 1) {
				conn.close(true);
				int gatewaySn = conn.readInt();
				String gatewayIp = conn.readString();
				int gatewayPort = conn.readInt();
				// Stored globally because JniConnectFace.requestGateLogin sends it in the gateway
				// login.
				JniMgr.serverSession = conn.readInt();
				logger.error(logPrefix + "--分派成功---");

				// The gateway port is cast to short, so ports above 32767 are stored negative and
				// read back unsigned when connecting; the dispatch sn, type, account and timeout
				// carry over.
				Connector nconn = connectorMgr.createConnector(conn.connectorId, conn.typeId, conn.userName, conn.password, gatewayIp, (short) gatewayPort, false, conn.reconnectInterval, null);
				nconn.name = "网关连线";
			} else {
				logger.error(logPrefix + "--分派失败---" + type + "-><" + text);
				conn.close(true);
				// Same condition as in onDisconnect: a failed dispatch while re-dispatching after
				// a gateway drop schedules another try instead of reporting a denial.
				if (JniMgr.gatewayDown && JniConnectFace.gateReady) {
					markReconnect(conn.connectorId);
				} else {
					try {
						JniMgr.OnAccessDenied(type);
						logger.debug(logPrefix+"[DispatchFace]OnAccessDenied");
					} catch (Exception e) {
						logger.error(logPrefix + "not find native");
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The sn argument is not used; a single pending flag and timestamp serve every caller.
	 */
	private void markReconnect(int sn) {
		System.out.println("setReconnect");
		this.reconnectPending = true;
		this.reconnectTime = System.currentTimeMillis();

	}

	public final void checkReconnect() {
		// The delay must be strictly exceeded: if marked at t=10000, the first poll after t=12000
		// fires. The flag is cleared, so each mark triggers at most one redial.
		if (this.reconnectPending && System.currentTimeMillis() - this.reconnectTime > this.reconnectDelay) {
			this.reconnectPending = false;
			this.reconnectTime = System.currentTimeMillis();
			System.out.println("重连分派");
			JniMgr.doReConnect();
		}
	}

	public static void close() {
	}

}
