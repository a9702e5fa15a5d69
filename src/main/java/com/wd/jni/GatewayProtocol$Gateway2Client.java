package com.wd.jni;

/**
 * Empty class with no fields or methods.
 */
public class GatewayProtocol$Gateway2Client
{
}
