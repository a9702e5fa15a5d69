package com.wd;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** A stand-in server for the whole class, and a new stand-in game for each test. */
public abstract class GameCase {
	protected static int port;
	protected static Program server;
	protected Program client;

	@BeforeClass
	public static void startServer() throws Exception {
		port = Program.freePorts();
		server = Program.server(port);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void startClient() throws Exception {
		// Earlier tests' server lines are forgotten, so this test's awaits see only its own.
		server.skip();
		client = Program.client();
	}

	@After
	public void stopClient() throws Exception {
		client.close();
	}

	/** The lobby login as alice, up to OnReady. */
	protected void login() throws Exception {
		client.type("connect 0 alice secret 127.0.0.1 " + port + " 1", "wait 2000");
		client.await("OnReady");
	}
}
