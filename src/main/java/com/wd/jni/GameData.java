/*
 * Holds a static default gateway port of 9001, stored as a short.
 */
package com.wd.jni;

public class GameData {
	// 网关端口
	public static short gatewayPort = 9001;

}
