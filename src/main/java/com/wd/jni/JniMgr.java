/*
 * Static bridge between native code and the Java connectors. loadLibrary can load the native
 * library, builds the dispatch and gateway faces and the ConnectorMgr, starts the heartbeat thread
 * and sets up the buffer pool. It must run before the other methods, which use those fields
 * without checks. Connect records its arguments for doReConnect and opens the dispatch connector
 * as id 0. The dispatch reply then opens the gateway under the same id, and SendData writes to id
 * 0 only after OnReady. MainProcess runs the reconnect checks and polls connector events, while
 * the heartbeat thread checks heartbeats.
 */
package com.wd.jni;

import com.wd.buyu.JniMgr2;
import com.wd.nio.BufferPool;

import java.util.HashMap;

public class JniMgr {


	/**
	 * Written only by Connect0, always under key 0; getDisCon reads it back.
	 */
	private static HashMap<Integer, Connector> connectors = new HashMap<>();
	/**
	 * Saved by Connect0 and passed as the reconnect flag when JniConnectFace.onDisconnect redials
	 * dispatch.
	 */
	public static boolean reconnectDispatch;
	public static boolean closing; 
	public static boolean gatewayDown = false;
	/**
	 * Set by a successful gateway login and cleared on a gateway disconnect or network failure;
	 * both SendData variants require it.
	 */
	public static boolean ready = false;
	/**
	 * Filled from the dispatch reply and sent in the gateway login.
	 */
	public static int serverSession = 0 ;
	
	private static JniConnectFace jniConnectFace ;
	private static ConnectorMgr connectorMgr;
	private static Thread  mainThread;
	public static boolean unusedFlag = false;
	

	/**
	 * 初始化
	 */
	public static native void init(int nt);
	/**
	 * 连接成功时候回调
	 */
	public static native void OnConnect();
	/**
	 * 连接超时时候回调
	 */
	public static native void OnTimeout();
	/**
	 * 连接网络异常时候回调
	 */
	public static native void OnNetworkFail(int code);
	/**
	 * 重连时候回调
	 */
	public static native void OnReconnect();
	/**
	 * 连接成功完成时候回调 登陆成功,验证成功
	 */
	public static native void OnReady();
	/**
	 * 断线时候回调
	 */
	public static native void OnDisconnect();
	/**
	 * 验证失败时候回调
	 */
	public static native void OnAccessDenied(int type);
	/**
	 * 玩家下线或找不到服务器时候回调
	 */
	public static native void OnOutPlay(int sn);

	/**
	 * 收到数据时候回调
	 */
	
	public static native void OnCommand(int sn, int msgId, byte[] data);
	

	public static void loadLibrary0(boolean nt, String name) {
		System.out.println("-------loadLibrary-----111-");
		
		System.out.println("-------loadLibrary-----222-");
	}
	public static void loadLibrary(boolean nt, String name) {
		System.out.println("-------loadLibrary-----111-");
		try {

			logger.debug("当前目录:" + System.getProperty("user.dir"));
			// With nt false, no library is loaded here, so the native methods work only if the
			// library was loaded some other way.
			if (nt) {
				try {
					System.loadLibrary(name);
					System.err.println("加载dll成功->" + name);
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("加载dll失败->" + name);
				}
				
			}
			
			dispatchFace = new DispatchFace();
			jniConnectFace = new JniConnectFace();
			
			// The manager is built with the gateway face; dispatchFace receives the manager so it
			// can create the gateway connector itself.
			connectorMgr = new ConnectorMgr(jniConnectFace, false, "JniMgr");
			ConnectorMgr.setDebug(logger.enabled);
			dispatchFace.setConnectorMgr(connectorMgr);

			mainThread = new HeartbeatThread("MainProcess-java");
			mainThread.start();
			
			BufferPool.getInstance().init(1000, 1024);
			logger.info("[Server] buffer" + BufferPool.getInstance().getPoolSize() + " size:" + BufferPool.getInstance().getDataSize());
			JniMgr2.loadLibrary(connectorMgr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("-------loadLibrary-----222-");
	}
	/**
	 * 设置日志级别
	 * 
	 * @param nt
	 */
	public static void setDebug(boolean nt) {
		logger.enabled = nt;
	}

	// ////////////////////// 操作方法 ///////////////////////
	private static DispatchFace dispatchFace;
	private static int lastType;
	private static String lastName;
	private static String lastPass;
	private static String lastAddr;
	private static int lastPort;
	private static boolean lastFlag;
	/**
	 * Replays the arguments of the last Connect; DispatchFace.checkReconnect calls it.
	 */
	public static boolean doReConnect() {
		return Connect(lastType, lastName, lastPass, lastAddr, lastPort, lastFlag );
	}

	/**
	 * 连接服务器
	 * 
	 * @param type
	 *            服务类型
	 * @param name
	 *            账户
	 * @param pass
	 *            密码
	 * @param addr
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @param flag
	 *            是否重连
	 * @return true 连接中<br>
	 *         false 错误<br>
	 */
	public static boolean Connect(int type, String name, String pass, String addr, int port, boolean flag) {
		// Recorded before Connect0 runs, so doReConnect replays even a failed attempt, and
		// ConnectBuyu reuses the type, account and password.
		lastType = type;
		lastName = name;
		lastPass = pass;
		lastAddr = addr;
		lastPort = port;
		lastFlag = flag;
		System.out.println("-------Connect-----111-");
		boolean ret = false;
		try {
			ret = Connect0(type, name, pass, addr, port, flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 以上次的账户连接捕鱼服务器
	 * 
	 * @param addr
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @param reconnect
	 *            是否重连
	 * @return true 连接中<br>
	 *         false 错误<br>
	 */
	public static boolean ConnectBuyu(String addr, int port, boolean reconnect) {
		System.out.println("-------Connect-----buyu-");
		boolean ret = false;
		try {
			// Uses the last Connect's type, account and password with a new address.
			ret = JniMgr2.Connect0(lastType, lastName, lastPass, addr, port, reconnect);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static boolean Connect0(int type, String name, String pass, String addr, int port, boolean reconnect) {
		logger.debug("-----Connect-start--");
		// closing is cleared, so a later gateway drop may re-dispatch again.
		closing = false;
		// Connect0 turns logging on even if setDebug turned it off.
		logger.enabled = true;
		ConnectorMgr.setDebug(logger.enabled);
		// Id 0 is the dispatch connector; the gateway connector created from its reply reuses id
		// 0, and that is the id SendData targets.
		Connector conn = connectorMgr.createConnector(0, type, name, pass, addr, (short) port, true, 3000, dispatchFace);
		conn.name = "分派连线";
		reconnectDispatch = reconnect;
		conn.logMode = 1;
		// Replaces any earlier entry, so getDisCon(0) always returns the most recent dispatch
		// connector.
		connectors.put(0, conn);
		logger.debug("-----Connect-over--");
		conn.setAttribute("isDispatch", true);
		return conn.connected;
	}

	public static boolean Close() {
		logger.debug("--------Close-by C-------");
		// clearConnectors closes every connection without disconnect callbacks; closing is set
		// first so nothing re-dispatches.
		closing = true;

		connectorMgr.clearConnectors();
		connectorMgr.shutdown();
		return true;
	}

	/**
	 * The sn is the connector id given to createConnector.
	 */
	public static boolean CloseCon(int sn) {
		logger.debug("--------Close-by C-------"+sn);
		connectorMgr.removeConnector(sn);
		return true;
	}

	public static Connector getDisCon(int sn) {
		return connectors.get(sn);
	}

	/**
	 * 发送数据
	 */
	public static boolean SendData(int cmd, int type, int target, byte[] bytes) {
		// Sending needs connector 0 connected and logged in to the gateway (ready); connector 0
		// must also have type 0.
		if (!connectorMgr.isConnected(0) || !ready) {
			logger.error("发送失败,没有OnReady");
			return false;
		}
		if( connectorMgr.getType(0) != 0){
			logger.error("禁止向非网关发数据");
			return false;
		}
		return connectorMgr.sendData(0, cmd, type, target, bytes);
	}
	
	
	/**
	 * 发送数据
	 */
	public static boolean SendData0(int target, int flagId, byte[] bytes) {
		if (!connectorMgr.isConnected(0) || !ready) {
			logger.debug("发送失败,没有OnReady");
			return false;
		}
		if( connectorMgr.getType(0) != 0){
			logger.debug("禁止向网关发数据");
			return false;
		}
		
		// Maps onto sendData's (id, cmd, type, target, bytes) slots: target becomes cmd, flagId
		// becomes type, and the target slot gets 0.
		return connectorMgr.sendData(0, target, flagId, 0, bytes);
	}

	/**
	 * java主线程处理
	 */
	public static void MainProcess() {
		// Both dispatch faces check their pending reconnect before this poll handles connector
		// events.
		JniMgr2.dispatchFace.checkReconnect();
		
		dispatchFace.checkReconnect();
		connectorMgr.pollEvents();

	}

	/**
	 * HeartbeatThread calls this in a tight loop.
	 */
	public static void MainProcessHeart() {
		connectorMgr.checkHeartbeats();
	}
	

	/**
	 * Loads the native library, runs native init with 0, then ends the process.
	 */
	public static void main(String[] args) {
		loadLibrary(true, "JniMgr");
		logger.debug("准备init");
		init(0);
		System.exit(0);
	}

}
