package com.wd.jni;

/**
 * Empty class with no fields or methods.
 */
public class GatewayProtocol$LobbyGame2Gateway
{
}
