/*
 * Runs a framed binary protocol over a StreamConnection. The connecting instance starts a worker
 * whose run creates two child links: the one with role 0 loops in receive and hands each packet to
 * KeyInput, and the one with role 1 drains the static queue through send. Each frame is the two
 * protocolMagic bytes, a big-endian length covering header, length field and payload, then the
 * payload. When either loop fails while the parent is still connected, input is reset and the game
 * world script's "DisConnected" function is called. close clears connected, which ends both loops.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkLink implements Runnable {
	private boolean forceDrop;
	public DataInputStream input;
	public DataOutputStream output;
	public StreamConnection connection;
	public NetworkLink sender;
	public NetworkLink receiver;
	public boolean connected;
	/**
	 * Shared by every link: enqueue adds packets, and the writing child removes them oldest first.
	 */
	public static Vector queue = new Vector();
	private Thread worker;
	/**
	 * While set, send still calls prepare on each packet but writes nothing.
	 */
	public static boolean isStopped = false;
	public final byte[] protocolMagic;
	public final byte[] protocolMarker;
	private NetworkLink parent;
	private byte role;  // 0=reader, 1=writer

	public NetworkLink(String address) throws IOException {
		super();
		this.worker = null;
		GameUtil.yieldThread();
		GameUtil.yieldThread();
		this.protocolMagic = new byte[]{85,65};
		this.protocolMarker = new byte[]{85};
		// Text after '#' is a hexadecimal token. After connecting, its bits above 16 go out as an
		// int and its low 16 bits as a short. For example 0x123456789A sends 0x00123456 and then
		// 0x789A.
		int hashAt = address.indexOf("#");
		long token = 0;
		if(hashAt != -1) {
			String hex = address.substring(hashAt + 1);
			address = address.substring(0,hashAt);
			token= Long.parseLong(hex,16);
		}

		// Mode 3 is Connector.READ_WRITE, and the true argument asks for timeout exceptions.
		this.connection = ((StreamConnection)Connector.open(address,3,true));
		this.input = this.connection.openDataInputStream();
		this.output = this.connection.openDataOutputStream();
		this.connected = true;
		// Packets queued before this connection are discarded.
		NetworkLink.queue.removeAllElements();
		if (token != 0) {
		    this.output.writeInt((int)(token>>16));
		    this.output.writeShort((short)(token));
		    this.output.flush();
		}
	}

	public NetworkLink(NetworkLink parent, byte role) {
		super();
		this.worker = null;
		GameUtil.yieldThread();
		GameUtil.yieldThread();
		this.protocolMagic = new byte[]{85,65};
		this.protocolMarker = new byte[]{85};
		this.parent = parent;
		this.role = role;
	}

	public final void run() {
		if(this.parent == null) {
			// The child kept in sender has role 0 and so runs readLoop; receiver has role 1 and
			// runs writeLoop. Both read the parent's streams and connected flag.
			this.sender = new NetworkLink(this,(byte)0);
			new Thread(this.sender).start();
			this.receiver = new NetworkLink(this,(byte)1);
			new Thread(this.receiver).start();
		}
		else {
			if(this.role == 0) {
				this.readLoop();
			}
			else {
				this.writeLoop();
			}

			return;
		}
	}

	public final void startWorker() {
		this.worker = new Thread(this);
		this.worker.start();
	}

	public static final void enqueue(Packet packet) {
		NetworkLink.queue.addElement(packet);
	}

	public final void send(Packet packet) throws IOException {
		packet.prepare();
		if(NetworkLink.isStopped) {
			return;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(this.protocolMagic);
		// The length counts the 2 magic bytes, the 4-byte length and the payload, so a 10-byte
		// payload is sent with length 16.
		out.writeInt(packet.payload.length + this.protocolMagic.length + 4);
		out.write(packet.payload);
		out.flush();
		this.output.write(bytes.toByteArray());
		this.output.flush();
		out.close();
	}

	/**
	 * Reads until the buffer is full and returns its length. If the stream ends first, it throws,
	 * and the finally block zero-fills the unread remainder.
	 */
	public static final int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		try {
			while(total < buffer.length) {
				int n = in.read(buffer,total,buffer.length - total);
				if (n < 0) {
				    throw new IOException("Wrong protocol");
				}
				total+=n;
			}
		}
		finally {
			while(total < buffer.length) {
				buffer[total] = 0;
				++total;
			}
		}

		return total;
	}

	private static byte[] readPayload(InputStream in, int length) throws IOException {
		// Reads in chunks of up to 4096 bytes and throws if the stream ends before length bytes
		// arrive.
		byte[] chunk = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while(remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0) {
				throw new IOException("Wrong protocol");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	public static final long readBigEndian(byte[] data, int offset, int length) {
		long value = 0;
		int i;
		for(i = 0; i < length; ++i) {
			// Bytes {0x01, 0x02} with length 2 give 258.
			value = (value << 8) + (data[offset + i] & 255);
		}

		return value;
	}

	public final Packet receive() throws IOException {
		byte[] header = new byte[2];
		if(NetworkLink.readFully(this.input,header) != header.length) {
			return null;
		}

		int i = 0;
		// Only as many leading bytes as protocolMarker holds, one, are compared with
		// protocolMagic.
		while(i < this.protocolMarker.length) {
			if(this.protocolMagic[i] != header[i]) {
				throw new IOException("Wrong protocol");
			}

			++i;
		}

		int frameLength = 0;
		byte[] lengthBytes;
		// The second header byte selects the width of the length field: 66 for 2 bytes, 67 for 1
		// byte, 65 for 4 bytes. The 65 case matches what send writes.
		switch(header[1]) {
			case 66: {
				lengthBytes = new byte[2];
				break;
			}
			case 67: {
				lengthBytes = new byte[1];
				break;
			}
			case 65: {
				lengthBytes = new byte[4];
				break;
			}
			default: {
				throw new IOException("Wrong protocol");
			}
		}

		if(NetworkLink.readFully(this.input,lengthBytes) != lengthBytes.length) {
			return null;
		}

		switch(header[1]) {
			case 66: {
				frameLength = ((int)NetworkLink.readBigEndian(lengthBytes, 0, 2) & 65535);
				break;
			}
			case 67: {
				frameLength = ((int)NetworkLink.readBigEndian(lengthBytes, 0, 1) & 255);
				break;
			}
			case 65: {
				frameLength = ((int)NetworkLink.readBigEndian(lengthBytes, 0, 4));
				break;
			}
		}

		// The length includes the header and length field. A 4-byte-length frame of 16 leaves a
		// 10-byte body; a result of 0 or less gives a Packet with a null body.
		int bodyLength = frameLength - (header.length + lengthBytes.length);
		byte[] body = null;
		if(bodyLength > 0) {
			body = NetworkLink.readPayload(this.input, bodyLength);
			if(body.length != bodyLength) {
				throw new IOException("Not enough input");
			}
		}

		return new Packet(body);
	}

	public final void dispatch(Packet packet) throws IOException {
		KeyInput.handlePacket(packet);
	}

	public final void reset() {
		KeyInput.reset();
	}

	public final void close() {
		this.connected = false;
		if(this.input != null) {
			try {
				this.input.close();
			}
			catch(IOException e) {
			}
		}

		if(this.output != null) {
			try {
				this.output.close();
			}
			catch(IOException e) {
			}
		}

		if(this.connection != null) {
			try {
				this.connection.close();
			}
			catch(IOException e) {
			}
		}

		this.input = null;
		this.output = null;
		this.connection = null;
	}

	public final void readLoop() {
		int skipped = 0;
		while(this.parent.connected) {
			try {
				if(this.parent.forceDrop) {
					throw new Exception("断网测试");
				}

				// When throttled, the loop sleeps 10 ms on two passes and reads only on every
				// third.
				if(GameConfig.throttleReceive) {
					if(skipped < 2) {
						++skipped;
						try {
							Thread.sleep(10);
						}
						catch(Exception e) {
						}

						continue;
					}
					else {
						skipped = 0;
					}
				}

				Packet packet = this.parent.receive();
				if(packet == null) {
					continue;
				}

				GameUtil.yieldThread();
				this.parent.dispatch(packet);
				continue;
			}
			catch(Exception e) {
				// Disconnect handling runs only while the parent still counts as connected. The
				// script call is made while holding the VM's lock, and the loop then ends.
				try {
					if(this.parent.connected) {
						KeyInput.onDisconnect();
						this.parent.reset();
						ScriptVM vm = Script.findById(Script.gameWorldHandle).vm;
						synchronized(vm) {
							vm.callByName("DisConnected", null);
							return;
						}
					}

					return;
				}
				catch(Exception ignored) {
					return;
				}
			}
		}
	}

	public final void writeLoop() {
		while(this.parent.connected) {
			try {
				if(this.parent.forceDrop) {
					throw new Exception("断网测试");
				}

				// Sends everything queued before sleeping, so packets leave in the order they were
				// enqueued.
				while(NetworkLink.queue.size() != 0) {
					Packet packet = ((Packet)NetworkLink.queue.elementAt(0));
					NetworkLink.queue.removeElementAt(0);
					this.parent.send(packet);
					GameUtil.yieldThread();
				}
			}
			catch(Exception e) {
				try {
					if(this.parent.connected) {
						KeyInput.onDisconnect();
						this.parent.reset();
						ScriptVM vm = Script.findById(Script.gameWorldHandle).vm;
						synchronized(vm) {
							vm.callByName("DisConnected", null);
						}
					}
				}
				catch(Exception ignored) {}

				return;
			}
			finally {
				try {
					Thread.sleep(50);
				}
				catch(Exception e) {
				}
			}
		}
	}
}
