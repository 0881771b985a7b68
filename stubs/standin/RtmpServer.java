/*
 * Stand-in for the RTMP server that voip.init hands out (ApiServer runs it), for the tests and the
 * start under Robolectric: on 127.0.0.1 (port 0). It does the handshake, answers connect,
 * createStream, play, publish and deleteStream with _result (any other call with _error), and
 * relays the audio, video and data messages of a published stream to the players of its name.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmpServer {
	private final ServerSocket server;
	private final List<Connection> connections = new ArrayList<Connection>();

	public RtmpServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Connection c = new Connection(server.accept());
					synchronized (connections) {
						connections.add(c);
					}
					new Thread(c, "RTMP stand-in").start();
				}
			} catch (IOException x) {
				// closed by stop()
			}
		}).start();
	}

	/** The server's address, for an application's name to follow. */
	public String url() {
		return "rtmp://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException x) {
		}
		List<Connection> open;
		synchronized (connections) {
			open = new ArrayList<Connection>(connections);
		}
		for (Connection c : open)
			c.close();
	}

	/** One client: its chunk streams, and the names that its message streams publish and play. */
	private class Connection implements Runnable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		int chunkSize = 128, lastStream = 0;
		final Map<Integer, int[]> headers = new HashMap<Integer, int[]>(); // timestamp, length, type, stream
		final Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
		final Map<Integer, String> published = new HashMap<Integer, String>(), played = new HashMap<Integer, String>();

		Connection(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		}

		public void run() {
			try {
				// C0 C1, then S0 S1 S2 (S2 echoes C1), then C2
				byte[] c1 = new byte[1536];
				in.readByte();
				in.readFully(c1);
				synchronized (out) {
					out.write(3);
					out.write(new byte[1536]);
					out.write(c1);
					out.flush();
				}
				in.readFully(new byte[1536]);
				while (true)
					readChunk();
			} catch (IOException x) {
				close();
			}
		}

		void readChunk() throws IOException {
			int b = in.readUnsignedByte(), fmt = b >> 6, cs = b & 0x3f;
			if (cs == 0)
				cs = 64 + in.readUnsignedByte();
			else if (cs == 1)
				cs = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
			int[] h = headers.computeIfAbsent(cs, k -> new int[4]);
			ByteArrayOutputStream body = bodies.computeIfAbsent(cs, k -> new ByteArrayOutputStream());
			// A timestamp field of 0xFFFFFF is taken as it stands, unlike RTMP, where it signals
			// an extended 4-byte timestamp that follows the header.
			if (fmt <= 2)
				h[0] = (fmt == 0 ? 0 : h[0]) + int24();
			if (fmt <= 1) {
				h[1] = int24();
				h[2] = in.readUnsignedByte();
			}
			if (fmt == 0)
				h[3] = Integer.reverseBytes(in.readInt());
			byte[] part = new byte[Math.min(chunkSize, h[1] - body.size())];
			in.readFully(part);
			body.write(part);
			if (body.size() == h[1]) {
				byte[] msg = body.toByteArray();
				body.reset();
				onMessage(h[2], h[3], h[0], msg);
			}
		}

		int int24() throws IOException {
			return in.readUnsignedByte() << 16 | in.readUnsignedShort();
		}

		void onMessage(int type, int stream, int time, byte[] msg) throws IOException {
			DataInputStream m = new DataInputStream(new ByteArrayInputStream(msg));
			if (type == 0x01) {
				chunkSize = m.readInt();
			} else if (type == 0x14) {
				String name = (String) amf(m);
				double transaction = (Double) amf(m);
				List<Object> args = new ArrayList<Object>();
				while (m.available() > 0)
					args.add(amf(m));
				call(stream, name, transaction, args);
			} else if (type == 0x08 || type == 0x09 || type == 0x0f || type == 0x12) {
				String name = published.get(stream);
				synchronized (connections) {
					for (Connection c : connections)
						for (Map.Entry<Integer, String> e : c.played.entrySet())
							if (e.getValue().equals(name))
								c.send(type == 0x08 ? 4 : type == 0x09 ? 5 : 6, type, e.getKey(), time, msg);
				}
			}
		}

		void call(int stream, String name, double transaction, List<Object> args) throws IOException {
			Object result = null;
			String code = null;
			synchronized (connections) {
				if (name.equals("connect")) {
					code = "NetConnection.Connect.Success";
				} else if (name.equals("createStream")) {
					result = (double) ++lastStream;
				} else if (name.equals("play") && args.size() > 1) {
					played.put(stream, (String) args.get(1));
					code = "NetStream.Play.Start";
				} else if (name.equals("publish") && args.size() > 1) {
					published.put(stream, (String) args.get(1));
					code = "NetStream.Publish.Start";
				} else if (name.equals("deleteStream") && args.size() > 1) {
					int id = ((Double) args.get(1)).intValue();
					published.remove(id);
					played.remove(id);
				} else {
					name = null;
				}
			}
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("level", name == null ? "error" : "status");
			info.put("code", name == null ? "NetConnection.Call.Failed" : code);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream b = new DataOutputStream(body);
			writeAmf(b, name == null ? "_error" : "_result");
			writeAmf(b, transaction);
			writeAmf(b, null);
			// a call with no result (deleteStream) is answered with the command object alone
			Object answer = code == null && name != null ? result : info;
			if (answer != null)
				writeAmf(b, answer);
			send(3, 0x14, stream, 0, body.toByteArray());
		}

		/** One message, as a type 0 chunk and type 3 chunks of 128 bytes. */
		void send(int cs, int type, int stream, int time, byte[] msg) throws IOException {
			synchronized (out) {
				out.write(cs);
				out.write(time >> 16);
				out.writeShort(time);
				out.write(msg.length >> 16);
				out.writeShort(msg.length);
				out.write(type);
				out.writeInt(Integer.reverseBytes(stream));
				// Outgoing chunks stay at 128 bytes, the protocol's default, whatever size the
				// client sets, and no Set Chunk Size is ever sent.
				for (int off = 0; off < msg.length; off += 128) {
					if (off > 0)
						out.write(0xc0 | cs);
					out.write(msg, off, Math.min(128, msg.length - off));
				}
				out.flush();
			}
		}

		void close() {
			synchronized (connections) {
				connections.remove(this);
			}
			try {
				socket.close();
			} catch (IOException x) {
			}
		}
	}

	/** An AMF0 value: number, boolean, string, object (as a Map), or null. */
	static Object amf(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		if (type == 0)
			return in.readDouble();
		if (type == 1)
			return in.readUnsignedByte() != 0;
		if (type == 2)
			return in.readUTF();
		if (type == 3) {
			Map<String, Object> obj = new HashMap<String, Object>();
			for (String key = in.readUTF(); !key.isEmpty(); key = in.readUTF())
				obj.put(key, amf(in));
			in.readUnsignedByte();
			return obj;
		}
		if (type == 5 || type == 6)
			return null;
		// AMF0 ECMA arrays, strict arrays and dates end up here, so such an argument closes the
		// connection, where RTMP servers decode them.
		throw new IOException("AMF0 type " + type);
	}

	static void writeAmf(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.write(5);
		} else if (v instanceof Double) {
			out.write(0);
			out.writeDouble((Double) v);
		} else if (v instanceof String) {
			out.write(2);
			out.writeUTF((String) v);
		} else {
			out.write(3);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				out.writeUTF((String) e.getKey());
				writeAmf(out, e.getValue());
			}
			out.writeShort(0);
			out.write(9);
		}
	}
}
