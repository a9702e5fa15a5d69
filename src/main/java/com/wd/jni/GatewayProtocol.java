package com.wd.jni;

/**
 * Empty holder class; it declares no members.
 */
public class GatewayProtocol {

}
