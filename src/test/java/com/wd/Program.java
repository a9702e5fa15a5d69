package com.wd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * A process started as the README starts it: lines are typed into it, and what it prints on either
 * stream is kept for awaiting.
 */
public class Program implements AutoCloseable {
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private final Process process;
	private final PrintWriter input;
	private final List<String> lines = new ArrayList<>();
	/**
	 * Counts how often each text was awaited since the last skip: the nth await of a text returns
	 * its nth matching line.
	 */
	private final Map<String, Integer> awaited = new HashMap<>();
	/**
	 * Index of the first line that await and count look at; skip moves it to the end.
	 */
	private int from;

	public Program(String... command) throws IOException {
		process = new ProcessBuilder(command).start();
		input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
		collect(process.getInputStream());
		// Both streams feed one list, so lines from stdout and stderr interleave as their reader
		// threads get them.
		collect(process.getErrorStream());
	}

	/** The stand-in game running JniMgr.main. */
	public static Program client() throws IOException {
		return new Program(JAVA, "-Djava.library.path=target", "-cp", "target/classes", "com.wd.jni.JniMgr");
	}

	/** The stand-in servers on the given dispatch port and the port after it, with two accounts. */
	public static Program server(int dispatchPort) throws Exception {
		Program server = new Program(JAVA, "stubs/GameServer.java", "" + dispatchPort, "" + (dispatchPort + 1),
				"alice:secret", "bob:pw");
		server.await("listening");
		return server;
	}

	/** A port that is free together with the next one. */
	public static int freePorts() throws IOException {
		Random random = new Random();
		while (true) {
			// Ports fall in 20000 to 31999, so port + 1 is at most 32000 and both fit in a
			// positive short.
			int port = 20000 + random.nextInt(12000);
			// Both sockets are closed when the try ends, before the port is returned.
			try (ServerSocket a = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
					ServerSocket b = new ServerSocket(port + 1, 1, InetAddress.getLoopbackAddress())) {
				return port;
			} catch (IOException e) {
				// taken, try another
			}
		}
	}

	private void collect(InputStream stream) {
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		// Daemon threads, so a reader blocked on a live process never keeps the test JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	public Program type(String... typed) {
		for (String line : typed) {
			input.println(line);
		}
		return this;
	}

	/** Forgets what was printed so far. */
	public void skip() {
		synchronized (lines) {
			from = lines.size();
			awaited.clear();
		}
	}

	/** Waits for the next line, not awaited before, that contains text. */
	public String await(String text) throws InterruptedException {
		// The count goes up before waiting and stays up even if this await times out.
		int wanted = awaited.merge(text, 1, Integer::sum);
		long end = System.currentTimeMillis() + 20000;
		synchronized (lines) {
			while (true) {
				int found = 0;
				for (int i = from; i < lines.size(); i++) {
					if (lines.get(i).contains(text) && ++found == wanted) {
						return lines.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					// The message lists every line kept, including those before from.
					throw new AssertionError("no line " + wanted + " with \"" + text + "\" in:\n" + String.join("\n", lines));
				}
				// Releases the lock so the reader threads can add lines; each added line wakes
				// this wait.
				lines.wait(left);
			}
		}
	}

	public int count(String text) {
		synchronized (lines) {
			return (int) lines.subList(from, lines.size()).stream().filter(line -> line.contains(text)).count();
		}
	}

	/** Ends the input and returns the exit code. */
	public int exit() throws InterruptedException {
		// Closing standard input is the end of input the program must reach by itself within 20
		// seconds.
		input.close();
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			throw new AssertionError("still running");
		}
		return process.exitValue();
	}

	@Override
	public void close() throws InterruptedException {
		// Waits for the forced kill, so the process is gone before the next test starts.
		process.destroyForcibly().waitFor();
	}
}
