package com.wd.jni;

import com.wd.nio.DataPacket;

/**
 * Callbacks a ConnectorMgr drives for one connection; DispatchFace and JniConnectFace each
 * implement them.
 */
public abstract interface IConnectFace
{
	public abstract void setConnectorMgr(ConnectorMgr connectorMgr);

	public abstract void onConnect(Connector connector);

	public abstract void onDisconnect(Connector connector);

	public abstract void onReconnect();

	public abstract void onNetworkFail(Connector connector, int error);

	public abstract void onPacket(Connector connector, DataPacket packet);

}
