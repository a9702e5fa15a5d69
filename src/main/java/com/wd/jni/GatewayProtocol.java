package com.wd.jni;

/**
 * Holder of the gateway protocol's message groups; none of them declares members.
 */
public class GatewayProtocol {

	/**
	 * Empty class with no fields or methods.
	 */
	public static class Client2Gateway
	{
	}

	/**
	 * Empty class with no fields or methods.
	 */
	public static class Dispatch2Gateway
	{
	}

	/**
	 * Empty class with no fields or methods.
	 */
	public static class Gateway2Client
	{
	}

	/**
	 * Empty class with no fields or methods.
	 */
	public static class Gateway2Dispatch
	{
	}

	/**
	 * Empty class with no fields or methods.
	 */
	public static class Gateway2LobbyGame
	{
	}

	/**
	 * Empty class with no fields or methods.
	 */
	public static class LobbyGame2Gateway
	{
	}

	/**
	 * Empty class with no fields or methods.
	 */
	public static class all2Gateway
	{
	}

}
