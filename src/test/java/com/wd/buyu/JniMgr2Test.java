/*
 * Types sub-game commands into the client process and checks its printed callbacks against the
 * server process's log. buyu() logs into the lobby first, then opens the sub-game through the same
 * dispatch port. The sub-game reuses the lobby account.
 */
package com.wd.buyu;

import com.wd.GameCase;
import org.junit.Test;

/** The sub-game jobs, run through the stand-in game and the stand-in servers. */
public class JniMgr2Test extends GameCase {
	private void buyu() throws Exception {
		login();
		client.type("buyu 127.0.0.1 " + port + " 1", "wait 2000");
		client.await("buyu -> true");
		client.await("buyu[OnReady]");
	}

	@Test
	public void buyuLogsInWithTheLobbyAccountAndSends() throws Exception {
		// Both sends come before any sub-game connection exists, so each is expected to return
		// false.
		client.type("buyusend 5 7 early", "buyusend0 6 8 9 early");
		client.await("buyusend -> false");
		client.await("buyusend0 -> false");
		buyu();
		client.await("buyu[OnConnect]");
		server.await("gateway login alice type 0 session");
		// Program.await counts repeats of the same text, so this waits for a second login line:
		// one from the lobby and one from the sub-game.
		server.await("gateway login alice type 0 session");
		client.type("buyusend 5 7 hello", "buyusend0 6 8 9 world", "wait 1000");
		client.await("buyusend -> true");
		client.await("buyusend0 -> true");
		client.await("buyu[OnCommand]7 cmdid 5");
		client.await("buyu[OnCommand]8 cmdid 6");
	}

	@Test
	public void connectLogsInOnItsOwnAndReportsAWrongPassword() throws Exception {
		client.type("buyuconnect 0 bob pw 127.0.0.1 " + port + " 1", "wait 2000");
		client.await("buyuconnect -> true");
		client.await("buyu[OnReady]");
		client.type("buyuconnect 0 bob wrong 127.0.0.1 " + port + " 1", "wait 2000");
		// The server answers a wrong password with result 5, which should reach the game as the
		// OnAccessDenied code.
		client.await("buyu[OnAccessDenied]5");
	}

	@Test
	public void gateDropRedispatchesTheSubGame() throws Exception {
		buyu();
		// "drop" closes every gateway connection on the server, including the sub-game's, which is
		// then expected to reconnect and become ready again.
		server.type("drop");
		client.type("wait 4000");
		client.await("buyu[OnDisconnect]");
		client.await("buyu[OnReady]");
		client.type("buyusend 5 7 again", "wait 1000");
		client.await("buyu[OnCommand]7 cmdid 5");
	}

	@Test
	public void closeEndsItsConnections() throws Exception {
		buyu();
		// The send right after close is expected to fail.
		client.type("buyuclose", "buyusend 5 7 closed");
		client.await("buyuclose -> true");
		client.await("buyusend -> false");
		server.await("gateway closed");
	}
}
