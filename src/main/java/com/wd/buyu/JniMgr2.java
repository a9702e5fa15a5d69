/*
 * Static entry point that ties the two connection handlers together through shared flags.
 * loadLibrary has to run first; it creates both faces and stores the ConnectorMgr. Connect
 * remembers its arguments for doReConnect and opens the dispatch connector, whose reply makes
 * DispatchFace2 open the gate connector. closing, gateDisconnected, gateReady and gateKey carry
 * state between the faces. MainProcess has to be called repeatedly to run delayed re-dispatch and
 * poll connector events. The On* callbacks only log.
 */
package com.wd.buyu;

import com.wd.jni.Connector;
import com.wd.jni.ConnectorMgr;
import com.wd.jni.logger;

import java.util.HashMap;

public class JniMgr2 {

	private static String TAG = "buyu";

	private static ConnectorMgr connectorMgr;

	public static DispatchFace2 dispatchFace;
	public static JniConnectFace2 connectFace;

	/**
	 * Holds the dispatch connector under key 2, and each Connect replaces the previous entry.
	 * JniConnectFace2 reads it on gate loss to reconnect.
	 */
	private static HashMap<Integer, Connector> connectors = new HashMap<Integer, Connector>();

	/**
	 * Copied from the reconnect argument of each Connect, and passed back when a lost gate
	 * triggers a new dispatch.
	 */
	public static boolean reconnectOnDisconnect = false;

	public static boolean closing = false;

	public static boolean gateDisconnected = false;
	public static boolean gateReady = false;

	public static int gateKey = 0;

	/**
	 * These are saved before Connect0 runs, so doReConnect repeats the last attempt's arguments
	 * even if that attempt threw.
	 */
	private static int lastAppId;
	private static String lastAccount;
	private static String lastPassword;
	private static String lastHost;
	private static int lastPort;
	private static boolean lastReconnect;

	public static void OnConnect() {
		logger.debug(TAG + "[OnConnect]");
	}

	public static void OnReady() {
		logger.debug(TAG + "[OnReady]");
	}

	public static void OnAccessDenied(int errcode) {
		logger.debug(TAG + "[OnAccessDenied]" + errcode);
	}

	public static void OnDisconnect() {
		logger.debug(TAG + "[OnDisconnect]");
	}

	public static void OnNetworkFail(int errcode) {
		logger.debug(TAG + "[OnNetworkFail]" + errcode);
	}

	public static void OnReconnect() {
		logger.debug(TAG + "[OnReconnect]");
	}

	public static void OnOutPlay(int connId) {
		logger.debug(TAG + "[OnOutPlay]" + connId);
	}

	public static void OnCommand(int connId, int cmd, byte[] data) {
		logger.debug(TAG + "[OnCommand]" + connId + " cmdid " + cmd);
	}

	public static void loadLibrary(ConnectorMgr acm) {
		System.out.println("-------loadLibrary---111--" + TAG);
		try {

			dispatchFace = new DispatchFace2();
			// connectFace is not given the manager, and its setConnectorMgr does nothing; only the
			// dispatch face creates connectors.
			connectFace = new JniConnectFace2();

			connectorMgr = acm;

			dispatchFace.setConnectorMgr(connectorMgr);

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("-------loadLibrary-----222-" + TAG);
	}

	public static boolean doReConnect() {
		return Connect(lastAppId, lastAccount, lastPassword, lastHost,
				lastPort, lastReconnect);
	}

	public static boolean Connect(int appid, String userName, String userPsw,
			String ip, int port, boolean reconnect) {

		lastAppId = appid;
		lastAccount = userName;
		lastPassword = userPsw;
		lastHost = ip;
		lastPort = port;
		lastReconnect = reconnect;

		System.out.println("-------Connect-----" + TAG + "-");
		try {
			return Connect0(appid, userName, userPsw, ip, port, reconnect);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean Connect0(int appid, String userName, String userPsw,
			String ip, int port, boolean reconnect) {

		logger.debug("-----Connect-start--");

		// closing is cleared, so a fresh connect clears any earlier Close.
		closing = false;

		logger.enabled = true;
		ConnectorMgr.setDebug(logger.enabled);

		// the dispatch connection is registered under type 2
		Connector pClient = connectorMgr.createConnector(2, appid, userName,
				userPsw, ip, (short) port, true, 3000, dispatchFace);
		pClient.name = "分派连线";
		reconnectOnDisconnect = reconnect;

		pClient.logMode = 1;
		connectors.put(2, pClient);
		logger.debug("-----Connect-over--");

		pClient.setAttribute("isDispatch", true);

		// Returns the connector's connected flag as it reads right after creation. Connect turns
		// any exception into false.
		return pClient.connected;
	}

	public static Connector getDisCon(int type) {
		return connectors.get(type);
	}

	public static boolean Close() {

		logger.debug("--------Close-by C-------");
		// clearConnectors closes every connection without disconnect callbacks; closing is set
		// first so nothing re-dispatches.
		closing = true;
		dispatchFace.close();
		connectorMgr.clearConnectors();
		connectorMgr.shutdown();
		return true;
	}

	public static boolean SendData0(int connId, int size, int cmd, byte[] data) {
		// Sending needs connector 2 to be connected, the gate login to have succeeded (gateReady),
		// and getType(2) to return 0.
		if (!connectorMgr.isConnected(2) || !gateReady) {
			logger.error("发送失败,没有OnReady");
			return false;
		}

		if (connectorMgr.getType(2) != 0) {
			logger.error("禁止向非网关发数据");
			return false;
		}

		return connectorMgr.sendData(2, connId,
				size, cmd, data);
	}

	public static boolean SendData(int connId, int size, byte[] data) {

		if (!connectorMgr.isConnected(2) || !gateReady) {
			logger.debug("发送失败,没有OnReady");
			return false;
		}

		if (connectorMgr.getType(2) != 0) {
			logger.debug("禁止向网关发数据");
			return false;
		}

		// The command id is fixed at 0; SendData0 is the variant that passes a caller's command
		// id.
		return connectorMgr.sendData(2, connId, size,
				0, data);
	}

	public static void MainProcess() {
		// The due re-dispatch is checked before events are polled, so a connect it starts is
		// handled in the same call's poll.
		dispatchFace.checkReconnect();
		connectorMgr.pollEvents();
	}

}
