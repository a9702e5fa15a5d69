/*
 * Stand-in for the game's dispatch and gateway servers; it is not the game's server. It speaks the
 * frames of com.wd.jni.ConnectorMgr.parsePacket and com.wd.nio.DataPacket, listens on 127.0.0.1
 * only and prints one line for each request and its answer.
 *   java stubs/GameServer.java DISPATCH_PORT GATEWAY_PORT NAME:PASS...
 * A line "drop" on standard input closes every gateway connection.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
	static final short MAGIC = 9001;
	static final Charset GB2312 = Charset.forName("GB2312");
	static final Map<String, String> accounts = new ConcurrentHashMap<>();
	static final Map<Integer, String> sessions = new ConcurrentHashMap<>();
	static final Set<Socket> gateways = ConcurrentHashMap.newKeySet();
	static final AtomicInteger lastSession = new AtomicInteger(1000);
	static int gatewayPort;

	public static void main(String[] args) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket dispatch = new ServerSocket(Integer.parseInt(args[0]), 50, local);
		gatewayPort = Integer.parseInt(args[1]);
		ServerSocket gateway = new ServerSocket(gatewayPort, 50, local);
		for (int i = 2; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			accounts.put(account[0], account[1]);
		}
		accept(dispatch, "dispatch");
		accept(gateway, "gateway");
		System.out.println("listening dispatch " + args[0] + " gateway " + args[1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("drop")) {
				System.out.println("drop " + gateways.size() + " gateway connections");
				for (Socket s : gateways) {
					s.close();
				}
			}
		}
	}

	static void accept(ServerSocket server, String role) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s, role)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	static void serve(Socket s, String role) {
		if (role.equals("gateway")) {
			gateways.add(s);
		}
		System.out.println(role + " connected");
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				byte[] frame = new byte[10];
				in.readFully(frame);
				ByteBuffer head = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
				short magic = head.getShort();
				int length = head.getInt();
				int msgId = head.getInt();
				if (magic != MAGIC || length < 10) {
					System.out.println(role + " bad frame -> close");
					return;
				}
				frame = Arrays.copyOf(frame, length);
				in.readFully(frame, 10, length - 10);
				if (msgId == 2) {
					System.out.println(role + " heartbeat -> heartbeat");
					out.write(frame);
				} else if (role.equals("dispatch") && msgId == 11) {
					out.write(dispatch(body(frame, msgId)));
				} else if (role.equals("gateway") && msgId == 1) {
					out.write(login(body(frame, msgId)));
				} else if (role.equals("gateway")) {
					int flags = length >= 18 ? ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(10) : 0;
					System.out.println("gateway msg " + msgId + " flags " + flags + " length " + length + " -> echo");
					out.write(frame);
				} else {
					System.out.println(role + " msg " + msgId + " -> ignored");
				}
			}
		} catch (IOException e) {
			System.out.println(role + " closed");
		} finally {
			gateways.remove(s);
		}
	}

	/** Message 11 (byte, byte, name, pass): the gateway and a new session, or a refusal. */
	static byte[] dispatch(ByteBuffer in) {
		in.get();
		in.get();
		String name = readString(in);
		ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		if (!accounts.containsKey(name)) {
			System.out.println("dispatch " + name + " -> 2 no such account");
			out.put((byte) 2);
			writeString(out, "no such account");
			return frame(11, out);
		}
		int session = lastSession.incrementAndGet();
		sessions.put(session, name);
		System.out.println("dispatch " + name + " -> 1 gateway 127.0.0.1:" + gatewayPort + " session " + session);
		out.put((byte) 1);
		writeString(out, "ok");
		out.putInt(1);
		writeString(out, "127.0.0.1");
		out.putInt(gatewayPort);
		out.putInt(session);
		return frame(11, out);
	}

	/** Message 1 (byte, short, type, name, pass, session, int): one result byte. */
	static byte[] login(ByteBuffer in) {
		in.get();
		in.getShort();
		int type = in.getInt();
		String name = readString(in);
		String pass = readString(in);
		int session = in.getInt();
		byte result = 1;
		if (!accounts.containsKey(name)) {
			result = 2;
		} else if (!name.equals(sessions.get(session))) {
			result = 4;
		} else if (!accounts.get(name).equals(pass)) {
			result = 5;
		}
		System.out.println("gateway login " + name + " type " + type + " session " + session + " -> " + result);
		ByteBuffer out = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
		out.put(result);
		return frame(1, out);
	}

	/** The unmasked bytes after the 18-byte header. */
	static ByteBuffer body(byte[] frame, int msgId) {
		byte mask = (byte) (0xFF ^ msgId);
		byte[] body = Arrays.copyOfRange(frame, Math.min(18, frame.length), frame.length);
		for (int i = 0; i < body.length; i++) {
			body[i] ^= mask;
		}
		return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] frame(int msgId, ByteBuffer body) {
		body.flip();
		byte mask = (byte) (0xFF ^ msgId);
		ByteBuffer out = ByteBuffer.allocate(18 + body.remaining()).order(ByteOrder.LITTLE_ENDIAN);
		out.putShort(MAGIC).putInt(18 + body.remaining()).putInt(msgId).putInt(0).putInt(0);
		while (body.hasRemaining()) {
			out.put((byte) (body.get() ^ mask));
		}
		return out.array();
	}

	static String readString(ByteBuffer in) {
		byte[] bytes = new byte[in.getInt()];
		in.get(bytes);
		return new String(bytes, GB2312);
	}

	static void writeString(ByteBuffer out, String text) {
		byte[] bytes = text.getBytes(GB2312);
		out.putInt(bytes.length);
		out.put(bytes);
	}
}
