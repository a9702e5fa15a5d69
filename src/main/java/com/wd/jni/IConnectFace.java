/*
 * Callbacks that DispatchFace and JniConnectFace implement for connection lifecycle events and
 * received packets, plus a way to receive the connector manager.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

public interface IConnectFace
{
	void setConnectorMgr(ConnectorMgr connectorMgr);

	void onConnect(Connector connector);

	void onDisconnect(Connector connector);

	void onReconnect();

	void onNetworkFail(Connector connector, int error);

	void onPacket(Connector connector, DataPacket packet);

}
