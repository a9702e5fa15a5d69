/*
 * Drives the dispatch connection, which hands out a gate address. On connect it sends request 11
 * with the user name and password. A reply of 11 with result 1 opens a gate connector that uses
 * JniMgr2.connectFace. Any other result is reported as denied. If the gate was lost after a
 * successful login, a disconnect or a failed dispatch instead calls setReconnect. checkReconnect
 * performs that retry once the interval has passed, and it has to be polled, as
 * JniMgr2.MainProcess does.
 */
package com.wd.buyu;

import com.wd.jni.Connector;
import com.wd.jni.ConnectorMgr;
import com.wd.jni.IConnectFace;
import com.wd.jni.logger;
import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

public class DispatchFace2 implements IConnectFace {

	private static String TAG = "buyu";

	private ConnectorMgr connectorMgr;

	/**
	 * Cleared when a request is sent and set when reply 11 arrives, so onDisconnect reports
	 * OnDisconnect only while no reply has come yet.
	 */
	private boolean dispatchRequested = false;

	/**
	 * Set by setReconnect and cleared by checkReconnect once it fires; reconnectStartTime is the
	 * reference point for the 2000 ms wait.
	 */
	private boolean reconnecting = false;
	private long reconnectStartTime = 0;
	private int reconnectInterval = 2000;

	@Override
	public void setConnectorMgr(ConnectorMgr connectorMgr) {
		this.connectorMgr = connectorMgr;
	}

	@Override
	public void onConnect(Connector client) {
		logger.error(TAG + "[DispatchFace]OnConnect");

		this.requestDispatch(client);
	}

	@Override
	public void onPacket(Connector client, DataPacket packet) {

		int commandId = packet.msgId;

		logger.error(TAG + "-----------分派服务器通信-------------:" + commandId);

		switch (commandId) {

		// The reply is read in this order: a result byte and a message string, then on success an
		// unused int, the gate host, port and key; reads must follow the sender's layout.
		case 11: {
			dispatchRequested = true;
			byte result = client.readByte();
			String resultMsg = client.readString();

			// Turned off so that closing the dispatch link after its reply does not make the
			// connector reconnect it.
			client.reconnect = false;

			if (result == 1) {
				client.close(true);

				@SuppressWarnings("unused")
				int saveId = client.readInt();
				String gateIp = client.readString();
				int gatePort = client.readInt();
				int gateKey = client.readInt();
				// Stored before the gate connector is created, because the gate login request
				// built in JniConnectFace2 writes JniMgr2.gateKey.
				JniMgr2.gateKey = gateKey;

				logger.error(TAG + "--分派成功---");
				// The gate connector reuses the dispatch connector's id, type and credentials,
				// with only the host and port from the reply.
				Connector connector = this.connectorMgr.createConnector(client.connectorId,
						client.typeId, client.userName, client.password, gateIp,
						(short) gatePort, false, client.reconnectInterval, JniMgr2.connectFace);
				connector.name = "网关连线";

			} else {
				logger.error(TAG + "--分派失败---" + result + "->" + resultMsg);
				client.close(true);

				// After a lost gate with an earlier login, a failed dispatch schedules another try
				// rather than reporting access denied.
				if (JniMgr2.gateDisconnected && JniConnectFace2.loggedIn) {
					setReconnect(client.connectorId);
					return;
				}

				try {
					JniMgr2.OnAccessDenied(result);
					logger.debug(TAG + "[DispatchFace]OnAccessDenied");
				} catch (Exception e) {
					logger.error(TAG + "not find native");
				}
			}
		}
			break;
		}
	}

	private boolean requestDispatch(Connector client) {

		logger.error(TAG + "requestDispatch");
		dispatchRequested = false;

		NioByteBuffer buffer = BufferPool.getInstance().takeBuffer();
		try {

			buffer.setMsgId(11);
			// The payload is byte 11, byte 0, then the user name and password strings.
			buffer.writeByte((byte) 11);
			buffer.writeByte((byte) 0);
			buffer.writeString(client.userName);
			buffer.writeString(client.password);

			buffer.encode();

			client.writeDirect(buffer.getBuffer());

		} catch (Exception e) {
			// Returns false when building or sending the request fails.
			e.printStackTrace();
			return false;
		} finally {
			buffer.release();
		}

		return true;
	}

	@Override
	public void onReconnect() {
		logger.debug(TAG + "[DispatchFace]OnReconnect");
		try {
			JniMgr2.OnReconnect();
		} catch (Exception e) {
			logger.error(TAG + "not find native");
		}
	}

	@Override
	public void onDisconnect(Connector client) {
		logger.error(TAG + "---------[DispatchFace]OnDisconnect-----------");
		client.reconnect = true;

		// 需要重连并且已登录过
		if (JniMgr2.gateDisconnected && JniConnectFace2.loggedIn) {
			logger.error(TAG + "---------[DispatchFace]OnDisconnect-----重连------");
			setReconnect(client.connectorId);
		} else {
			logger.error(TAG + "---------[DispatchFace]OnDisconnect-----不重连------");
			if (!dispatchRequested) {
				JniMgr2.OnDisconnect();
			}
		}
	}

	@Override
	public void onNetworkFail(Connector client, int errorCode) {
		logger.error(TAG + "[DispatchFace]OnNetworkFail");
		client.reconnect = false;
		try {
			JniMgr2.OnNetworkFail(0);
		} catch (Exception e) {
			logger.error(TAG + "not find native");
		}
	}

	public static void close() {
	}

	private void setReconnect(int connId) {
		System.out.println("setReconnect");
		reconnecting = true;
		reconnectStartTime = System.currentTimeMillis();
	}

	public final void checkReconnect() {
		if (this.reconnecting) {
			// The wait must strictly exceed the interval: if setReconnect ran at 10000 ms, a check
			// at 12000 does nothing and one at 12001 fires.
			if (System.currentTimeMillis() - this.reconnectStartTime > reconnectInterval) {
				reconnecting = false;
				reconnectStartTime = System.currentTimeMillis();
				System.out.println("重连分派");
				// doReConnect repeats JniMgr2.Connect with the arguments of the last Connect call,
				// starting again from dispatch.
				JniMgr2.doReConnect();
			}
		}
	}
}
