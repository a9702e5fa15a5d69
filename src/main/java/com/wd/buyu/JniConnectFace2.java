/*
 * Handles the gate connector that DispatchFace2 opens after a successful dispatch. On connect it
 * clears gateDisconnected and sends login message 1 with the type id, credentials and the gateKey
 * from dispatch. Reply 1 with result 1 sets loggedIn and gateReady, and JniMgr2.SendData requires
 * gateReady; any other result is reported as denied. Messages 3 and 4 report a removed player, and
 * every other message is forwarded through OnCommand. A gate disconnect after a login, unless
 * JniMgr2.closing is set, starts dispatch again with the stored dispatch connector's settings.
 */
package com.wd.buyu;

import com.wd.jni.Connector;
import com.wd.jni.ConnectorMgr;
import com.wd.jni.IConnectFace;
import com.wd.jni.logger;
import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

public class JniConnectFace2 implements IConnectFace {

	private static String TAG = "buyu";

	/**
	 * Set by a successful gate login and cleared by message 3 for connection id 100. Both faces
	 * read it to decide whether losing the gate should trigger a new dispatch.
	 */
	public static boolean loggedIn = false;

	@Override
	public void setConnectorMgr(ConnectorMgr connectorMgr) {
	}

	@Override
	public void onConnect(Connector client) {

		JniMgr2.gateDisconnected = false;
		logger.error(TAG + "[网关]OnConnect");
		try {
			JniMgr2.OnConnect();
		} catch (Exception e) {
			logger.error(TAG + "not find native");
		}
		requestGateLogin(client);
	}

	@Override
	public void onPacket(Connector client, DataPacket packet) {

		// The connection id travels in the packet's flags field and is handed to every callback
		// below.
		int connId = packet.flags;
		int commandId = packet.msgId;

		switch (commandId) {

		case 1: {

			byte result = client.readByte();
			// Codes without a case keep this default, which appends the number, so result 15 still
			// shows 15. The byte is signed, so a sent value of 200 appears as -56.
			String strResult = "未知错误" + result;

			switch (result) {
			case 1:
				strResult = "登录成功";
				break;
			case 2:
				strResult = "无此账号";
				break;
			case 3:
				strResult = "此账号已在线";
				break;
			case 4:
				strResult = "不合法用户";
				break;
			case 5:
				strResult = "用户或密码错误";
				break;
			case 14:
				strResult = "异常:" + result;
				break;
			case 7:
				strResult = "Credit points not enough";
				break;
			case 8:
				strResult = "玩家已满，请稍候再试";
				break;
			case 9:
				strResult = "版本号不对";
				break;
			case 10:
				strResult = "您的账号已被停用";
				break;
			case 11:
				strResult = "您的账号锁定";
				break;
			case 6:
				strResult = "Can not keep conection.";
				break;
			case 12:
				strResult = "您的账号异常";
				break;
			case 13:
				strResult = "客户端id错误";
				break;
			}

			logger.debug(TAG + strResult);

			// Only code 1 counts as success; codes 2 to 14 all go to OnAccessDenied.
			if (result == 1) {
				client.loggedIn = true;
				loggedIn = true;
				try {
					JniMgr2.gateReady = true;
					JniMgr2.OnReady();
				} catch (Exception e) {
					logger.error(TAG + "not find native");
				}
			} else {
				try {
					JniMgr2.OnAccessDenied(result);
					logger.debug(TAG + "[gate]OnAccessDenied " + result);
				} catch (Exception e) {
					logger.error(TAG + "not find native");
				}
			}

			// the login reply is forwarded as a command as well
			try {
				// This runs for success and failure alike, passing whatever readBytes returns
				// after the result byte.
				JniMgr2.OnCommand(connId, commandId, client.readBytes());
			} catch (Exception e) {
				logger.error(TAG + "not find native");
			}
		}
			break;
		case 3:
			logger.error(TAG + " OnOutPlayer (" + connId + ")");
			try {
				JniMgr2.OnOutPlay(connId);
			} catch (Exception e) {
				logger.error(TAG + "not find native");
			}

			// Clearing the flag for id 100 means a later gate disconnect will not restart
			// dispatch.
			if (connId == 100) {
				loggedIn = false;
			}
			break;
		case 4: {
			byte kind = packet.kind;
			logger.error(TAG + "OnOutPlay NotFindServer" + " (连线id" + connId
					+ " 客户端类型:" + kind + ")");
			JniMgr2.OnOutPlay(connId);
		}
			break;
		default:
			try {
				JniMgr2.OnCommand(connId, commandId, client.readBytes());
			} catch (Exception e) {
				logger.error(TAG + "not find native");
			}
			break;
		}
	}

	@Override
	public void onReconnect() {
		logger.debug(TAG + "[网关]OnReconnect");
		JniMgr2.OnReconnect();

		try {
			JniMgr2.OnConnect();
		} catch (Exception e) {
			logger.error(TAG + "not find native");
		}
	}

	@Override
	public void onDisconnect(Connector client) {
		logger.error(TAG + "[网关]OnDisconnect");
		// DispatchFace2 reads gateDisconnected together with loggedIn to choose between retrying
		// and reporting.
		JniMgr2.gateDisconnected = true;
		JniMgr2.gateReady = false;

		try {
			JniMgr2.OnDisconnect();
			logger.error(TAG + "[网关]OnDisconnect 调用本地JniMgr.OnDisconnect结束");
		} catch (Exception e) {
			logger.error(TAG + "not find native");
		}

		// 主动断开和未登录过不需要重连
		if (JniMgr2.closing || !loggedIn) {
			logger.error(TAG + "网关断开 不重连分派");
			return;
		}

		// Unlike DispatchFace2, this re-dispatch starts right away through Connect rather than
		// waiting for checkReconnect.
		client.reconnect = true;
		logger.error(TAG + "网关断开 重连分派");

		// The gate connector carries the dispatch connector's id, so this looks up the connector
		// stored by Connect0. Its dispatch host and port are used, not the gate's.
		Connector disCon = JniMgr2.getDisCon(client.connectorId);
		JniMgr2.Connect(disCon.typeId, disCon.userName, disCon.password, disCon.host, disCon.port,
				JniMgr2.reconnectOnDisconnect);

	}

	@Override
	public void onNetworkFail(Connector client, int errorCode) {
		logger.debug(TAG + "[网关]OnNetworkFail");
		JniMgr2.gateReady = false;
		client.reconnect = true;
		JniMgr2.OnNetworkFail(0);

		try {
			JniMgr2.OnConnect();
		} catch (Exception e) {
			logger.error(TAG + "not find native");
		}
	}

	private static boolean requestGateLogin(Connector client) {

		logger.debug(TAG + "requestGateLogin");

		NioByteBuffer buffer = BufferPool.getInstance().takeBuffer();
		try {

			// The login layout is: a byte 0, a short 0, the int type id, the user name and
			// password strings, the int gateKey, and a trailing int 0.
			buffer.setMsgId(1);
			buffer.writeByte((byte) 0);
			buffer.writeShort((short) 0);

			buffer.writeInt(client.typeId);
			buffer.writeString(client.userName);
			buffer.writeString(client.password);

			// This stays 0 unless a dispatch reply has already set it.
			buffer.writeInt(JniMgr2.gateKey);
			buffer.writeInt(0);

			buffer.encode();

			client.writeDirect(buffer.getBuffer());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			buffer.release();
		}

		return true;
	}
}
