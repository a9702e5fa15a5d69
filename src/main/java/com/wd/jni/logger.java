/*
 * Static logger writing to stderr: error always prints, while debug, trace, info and warn print
 * only when enabled is true. JniMgr.setDebug and JniMgr.Connect0 set enabled.
 */
package com.wd.jni;

public class logger {
	public static boolean enabled=false;
	
	public static void debug(String msg) {
		if(enabled){
		System.err.println(msg);}
	}
	public static void trace(String msg) {
		if(enabled){
		System.err.println(msg);}
	}
	public static void info(String msg) {
		if(enabled){
			System.err.println(msg);}
	}
	public static void warn(String msg) {
		if(enabled){
		System.err.println(msg);}
	}
	public static void error(String msg) {
		System.err.println(msg);
	}
}
