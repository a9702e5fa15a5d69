/*
 * Types lobby commands into the client process and checks its printed callbacks against the server
 * log. GameCase starts a fresh client for each test and hides earlier server output. Account
 * alice/secret logs in; bob exists with password pw.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wd.GameCase;
import com.wd.Program;
import org.junit.Test;

/** The lobby jobs, run through the stand-in game and the stand-in servers. */
public class JniMgrTest extends GameCase {
	@Test
	public void startLoadsTheGameAndEndsWithItsInput() throws Exception {
		// With no commands, closing the input should end the program with code 0. The library-load
		// line is printed on startup.
		assertEquals(0, client.exit());
		client.await("-------loadLibrary-----222-");
	}

	@Test
	public void loginEndsInOnConnectAndOnReady() throws Exception {
		login();
		client.await("connect -> true");
		client.await("OnConnect");
		server.await("dispatch alice -> 1");
		server.await("gateway login alice type 0 session");
	}

	@Test
	public void refusalsAndFailedConnectsReachTheGame() throws Exception {
		// carol is not among the server's accounts, so dispatch refuses with code 2.
		client.type("connect 0 carol secret 127.0.0.1 " + port + " 1", "wait 1000");
		client.await("OnAccessDenied 2");
		// bob exists, but the gateway answers the wrong password with 5.
		client.type("connect 0 bob wrong 127.0.0.1 " + port + " 1", "wait 2000");
		client.await("OnAccessDenied 5");
		// freePorts returns a port nobody listens on, so the connect fails with OnNetworkFail 0.
		client.type("connect 0 alice secret 127.0.0.1 " + Program.freePorts() + " 1", "wait 500");
		client.await("OnNetworkFail 0");
		client.await("connect -> false");
	}

	@Test
	public void sendsReachTheGatewayOnlyAfterOnReady() throws Exception {
		client.type("send 5 7 9 early", "send0 6 8 early");
		client.await("send -> false");
		client.await("send0 -> false");
		login();
		// msgIds 4 and 3 are expected to come back as OnOutPlay with their second argument, and
		// the text of msg 4 is never printed.
		client.type("send 5 7 9 hello", "send0 6 8 world", "send 4 9 0 gone", "send 3 100 0 out", "wait 1000");
		client.await("OnCommand 7 5 hello");
		client.await("OnCommand 8 6 world");
		client.await("OnOutPlay 9");
		client.await("OnOutPlay 100");
		assertEquals(0, client.count(" 4 gone"));
		server.await("gateway msg 5 flags 7");

		// connector 0 of another type than 0 is not the gateway
		client.type("connect 1 alice secret 127.0.0.1 " + port + " 1", "wait 2000");
		client.await("OnReady");
		client.type("send 5 7 9 refused");
		client.await("send -> false");
	}

	@Test
	public void heartbeatAtConnectAndEveryFiveSeconds() throws Exception {
		login();
		client.type("wait 8000");
		server.await("gateway heartbeat");
		long first = System.currentTimeMillis();
		Thread.sleep(1000);
		server.skip();
		// No heartbeat may appear from 1 to 4 seconds after the first one, and the next must
		// follow within 7 seconds of it.
		Thread.sleep(3000);
		assertEquals(0, server.count("gateway heartbeat"));
		server.await("gateway heartbeat");
		assertTrue(System.currentTimeMillis() - first < 7000);
	}

	@Test
	public void gatewayDropRedispatchesAndSendsWorkAgain() throws Exception {
		login();
		server.type("drop");
		client.type("wait 4000");
		client.await("OnDisconnect");
		client.await("OnReady");
		// Two dispatch lines: one for the first login and one for the re-dispatch after the drop.
		server.await("dispatch alice -> 1");
		server.await("dispatch alice -> 1");
		client.type("send 5 7 9 again", "wait 1000");
		client.await("OnCommand 7 5 again");
	}

	@Test
	public void closeConAndCloseEndTheConnections() throws Exception {
		login();
		client.type("closecon 0", "send 5 7 9 closed");
		client.await("closecon -> true");
		client.await("send -> false");
		server.await("gateway closed");
		login();
		client.type("close");
		client.await("close -> true");
		server.await("gateway closed");

		// the manager outlives Close: a fresh connect logs in and sends again
		login();
		client.type("send 5 7 9 again", "wait 1000");
		client.await("OnCommand 7 5 again");
	}

	@Test
	public void setDebugTurnsTheDebugLogOffAndOn() throws Exception {
		// With debug off, closing connector 5 prints no debug line. Closing 6 after debug is back
		// on does.
		client.type("debug 0", "closecon 5", "debug 1", "closecon 6");
		client.await("--------Close-by C-------6");
		assertEquals(0, client.count("--------Close-by C-------5"));
	}
}
