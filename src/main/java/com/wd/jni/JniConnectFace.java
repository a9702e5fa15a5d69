/*
 * Drives the gateway connection. On connect it clears JniMgr.gatewayDown, notifies native code and
 * sends a login (msg 1) with the client type, account, password and the dispatch session. Login
 * result 1 sets gateReady and JniMgr.ready, which SendData requires; any other result goes to
 * OnAccessDenied. Other packets are forwarded to native OnCommand under the sn taken from the
 * packet flags, except msg 3 and 4, which go to OnOutPlay. On disconnect after a login, unless
 * JniMgr.closing is set, it redials the dispatch server.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

/**
 * 网关连接回调
 * 
 */
public class JniConnectFace implements IConnectFace {
	private static String logPrefix = "lobbygs";
	
	/**
	 * Static and read by DispatchFace; it becomes true on a successful gateway login and false on
	 * an out-player notice for sn 100.
	 */
	public static boolean gateReady = false;

	/**
	 * 设置连接管理器 (不使用)
	 */
	@Override
	public final void setConnectorMgr(ConnectorMgr mgr) {

	}

	/**
	 * 网络连接异常
	 */
	@Override
	public final void onNetworkFail(Connector conn, int error) {
		logger.debug(logPrefix+"[网关]OnNetworkFail");
		// SendData refuses to send until the next successful login sets ready again.
		JniMgr.ready = false;
		conn.reconnect = true;
		JniMgr.OnNetworkFail(0);
		try {
			JniMgr.OnConnect();
		} catch (Exception e) {
			logger.error(logPrefix + "not find native");
		}
	}

	/**
	 * 重连回调
	 */
	@Override
	public final void onReconnect() {
		logger.debug(logPrefix+"[网关]OnReconnect");
		JniMgr.OnReconnect();
		try {
			JniMgr.OnConnect();
		} catch (Exception e) {
			logger.error(logPrefix + "not find native");
		}
	}

	/**
	 * 断线回调
	 */
	@Override
	public final void onDisconnect(Connector conn) {
		logger.error(logPrefix+"[网关]OnDisconnect");
		// DispatchFace reads this flag to decide whether a dispatch drop or failure should
		// schedule a reconnect.
		JniMgr.gatewayDown = true;
		JniMgr.ready = false;
		try {
			JniMgr.OnDisconnect();
			logger.error(logPrefix+"[网关]OnDisconnect 调用本地JniMgr.OnDisconnect结束");
		} catch (Exception e) {
			logger.error(logPrefix + "not find native");
		}
		// No redial during Close, which sets closing, or when no gateway login has succeeded.
		if (JniMgr.closing || !gateReady) {
			logger.error(logPrefix + "网关断开 不重连分派");
			return;
		} else {
			conn.reconnect = true;
			logger.error(logPrefix + "网关断开 重连分派");
			// The gateway connector carries the dispatch connector's id, so this returns the
			// dispatch connector that JniMgr.Connect0 stored, with its original host and port.
			Connector dconn = JniMgr.getDisCon(conn.connectorId);
			// Going through Connect also records these parameters as the last connect, which
			// doReConnect replays.
			JniMgr.Connect(dconn.typeId, dconn.userName, dconn.password, dconn.host, dconn.port, JniMgr.reconnectDispatch);
			return;
		}
	}

	/**
	 * 连接成功
	 */
	@Override
	public final void onConnect(Connector conn) {
		JniMgr.gatewayDown = false;
		logger.error(logPrefix+"[网关]OnConnect");
		try {
			JniMgr.OnConnect();
		} catch (Exception e) {
			logger.error(logPrefix + "not find native");
		}
		requestGateLogin(conn);
	}

	/**
	 * 请求网关登陆
	 */
	private static boolean requestGateLogin(Connector conn) {
		logger.debug(logPrefix+"requestGateLogin");
		NioByteBuffer out = BufferPool.getInstance().takeBuffer();
		try {
			// The body holds a byte 0, a short 0, the type id, the account, the password, the
			// session from dispatch (0 until a dispatch reply sets it) and an int 0.
			out.setMsgId(1);
			out.writeByte((byte) 0);
			out.writeShort((short) 0);
			out.writeInt(conn.typeId);
			out.writeString(conn.userName);
			out.writeString(conn.password);
			out.writeInt(JniMgr.serverSession);
			out.writeInt(0);
			out.encode();
			conn.writeDirect(out.getBuffer());
		} catch (Exception e) {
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
		// The packet flags carry the connection sn that native callbacks receive.
		int sn = packet.flags;
		int msgId = packet.msgId;
		switch (msgId) {
		case 1:
			int logRet = conn.readByte();
			String info = null;
			// The result code only selects the log text; the branch below looks at 1 alone.
			switch (logRet) {
			case 1:
				info = "登录成功";
				break;
			case 2:
				info = "无此账号";
				break;
			case 3:
				info = "此账号已在线";
				break;
			case 4:
				info = "不合法用户";
				break;
			case 5:
				info = "用户或密码错误";
				break;
			case 6:
				info = "Can not keep conection.";
				break;
			case 7:
				info = "Credit points not enough";
				break;
			case 8:
				info = "玩家已满，请稍候再试";
				break;
			case 9:
				info = "版本号不对";
				break;
			case 10:
				info = "您的账号已被停用";
				break;
			case 11:
				info = "您的账号锁定";
				break;
			case 12:
				info = "您的账号异常";
				break;
			case 13:
				info = "客户端id错误";
				break;
			default:
				if (logRet == 14) {
					info = "异常:" + logRet;
				} else {
					info = "未知错误" + logRet;
				}
				break;
			}
			logger.debug(logPrefix+info);
			// Only result 1 counts as logged in; every other code, known or not, is reported as
			// access denied.
			if (logRet == 1) {
				conn.loggedIn = true;
				gateReady =true;
				try {
					JniMgr.ready = true;
					JniMgr.OnReady();
				} catch (Exception e) {
					logger.error(logPrefix + "not find native");
				}
			} else {
				try {
					JniMgr.OnAccessDenied(logRet);
					logger.debug(logPrefix+"[gate]OnAccessDenied "+logRet);
				} catch (Exception e) {
					logger.error(logPrefix + "not find native");
				}
			}

			break;
		// Msg 4 returns at once, so it never reaches OnCommand; the kind field is only logged.
		case 4:{
			int csType = packet.kind;
			logger.error(logPrefix + "OnOutPlay NotFindServer (连线id" + sn+" 客户端类型:"+csType + ")");
			JniMgr.OnOutPlay(sn);
			return;
		}
		
		default:
			break;
		}
		// Login replies (msg 1) also get here and are forwarded after their result byte has been
		// read.
		if (msgId != 3) {
			try {
				JniMgr.OnCommand(sn, msgId, conn.readBytes());
			} catch (Exception e) {
				logger.error(logPrefix + "not find native");
			}
		} else {
			logger.error(logPrefix+" OnOutPlayer (" + sn + ")");
			try {
				JniMgr.OnOutPlay(sn);
			} catch (Exception e) {
				logger.error(logPrefix + "not find native");
			}
			// An out-player notice for sn 100 clears gateReady, so a later gateway drop will not
			// redial dispatch.
			if (sn == 100) {
				gateReady = false; 
			}
		}
	}

}
