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
	public static Vector queue = new Vector();
	private Thread worker;
	public static boolean isStopped = false;
	public final byte[] protocolMagic;
	public final byte[] protocolMarker;
	private NetworkLink parent;
	private byte role;  // 0=reader, 1=writer

	public NetworkLink(String arg6) throws IOException {
		super();
		this.worker = null;
		GameUtil.yieldThread();
		GameUtil.yieldThread();
		this.protocolMagic = new byte[]{85,65};
		this.protocolMarker = new byte[]{85};
		int v0 = arg6.indexOf("#");
		long v1 = 0;
		if(v0 != -1) {
			String v6 = arg6.substring(v0 + 1);
			arg6 = arg6.substring(0,v0);
			v1= Long.parseLong(v6,16);
		}

		this.connection = ((StreamConnection)Connector.open(arg6,3,true));
		this.input = this.connection.openDataInputStream();
		this.output = this.connection.openDataOutputStream();
		this.connected = true;
		NetworkLink.queue.removeAllElements();
		if (v1 != 0) {
		    this.output.writeInt((int)(v1>>16));
		    this.output.writeShort((short)(v1));
		    this.output.flush();
		}
	}

	public NetworkLink(NetworkLink arg2, byte arg3) {
		super();
		this.worker = null;
		GameUtil.yieldThread();
		GameUtil.yieldThread();
		this.protocolMagic = new byte[]{85,65};
		this.protocolMarker = new byte[]{85};
		this.parent = arg2;
		this.role = arg3;
	}

	public final void run() {
		if(this.parent == null) {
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

	public static final void enqueue(Packet arg1) {
		NetworkLink.queue.addElement(arg1);
	}

	public final void send(Packet arg6) throws IOException {
		arg6.prepare();
		if(NetworkLink.isStopped) {
			return;
		}

		ByteArrayOutputStream v0 = new ByteArrayOutputStream();
		DataOutputStream v1 = new DataOutputStream(v0);
		v1.write(this.protocolMagic);
		v1.writeInt(arg6.payload.length + this.protocolMagic.length + 4);
		v1.write(arg6.payload);
		v1.flush();
		this.output.write(v0.toByteArray());
		this.output.flush();
		v1.close();
	}

	public static final int readFully(InputStream arg4, byte[] arg5) throws IOException {
		int v0 = 0;
		try {
			while(v0 < arg5.length) {
				int v2 = arg4.read(arg5,v0,arg5.length - v0);
				if (v2 < 0) {
				    throw new IOException("Wrong protocol");
				}
				v0+=v2;
			}
		}
		finally {
			while(v0 < arg5.length) {
				arg5[v0] = 0;
				++v0;
			}
		}

		return v0;
	}

	private static byte[] readPayload(InputStream in, int length) throws IOException {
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

	public static final long readBigEndian(byte[] arg7, int arg8, int arg9) {
		long v0 = 0;
		int v2;
		for(v2 = 0; v2 < arg9; ++v2) {
			v0 = (v0 << 8) + (((long)(arg7[(arg8 + v2)] & 255)));
		}

		return v0;
	}

	public final Packet receive() throws IOException {
		byte[] v0 = new byte[2];
		if(NetworkLink.readFully(this.input,v0) != v0.length) {
			return null;
		}

		int v1 = 0;
		while(v1 < this.protocolMarker.length) {
			if(this.protocolMagic[v1] != v0[v1]) {
				throw new IOException("Wrong protocol");
			}

			++v1;
		}

		int v4 = 0;
		byte[] v2;
		switch(v0[1]) {
			case 66: {
				v2 = new byte[2];
				break;
			}
			case 67: {
				v2 = new byte[1];
				break;
			}
			case 65: {
				v2 = new byte[4];
				break;
			}
			default: {
				throw new IOException("Wrong protocol");
			}
		}

		if(NetworkLink.readFully(this.input,v2) != v2.length) {
			return null;
		}

		switch(v0[1]) {
			case 66: {
				v4 = ((int)NetworkLink.readBigEndian(v2, 0, 2) & 65535);
				break;
			}
			case 67: {
				v4 = ((int)NetworkLink.readBigEndian(v2, 0, 1) & 255);
				break;
			}
			case 65: {
				v4 = ((int)NetworkLink.readBigEndian(v2, 0, 4));
				break;
			}
		}

		int v2_1 = v4 - (v0.length + v2.length);
		byte[] v4_1 = null;
		if(v2_1 > 0) {
			v4_1 = NetworkLink.readPayload(this.input, v2_1);
			if(v4_1.length != v2_1) {
				throw new IOException("Not enough input");
			}
		}

		Packet v0_1 = new Packet(v4_1);
		return v0_1;
	}

	public final void dispatch(Packet arg1) throws IOException {
		KeyInput.handlePacket(arg1);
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
			catch(IOException v1) {
			}
		}

		if(this.output != null) {
			try {
				this.output.close();
			}
			catch(IOException v1) {
			}
		}

		if(this.connection != null) {
			try {
				this.connection.close();
			}
			catch(IOException v1) {
			}
		}

		this.input = null;
		this.output = null;
		this.connection = null;
	}

	public final void readLoop() {
		int v0 = 0;
		while(this.parent.connected) {
			try {
				if(this.parent.forceDrop) {
					throw new Exception("断网测试");
				}

				if(GameConfig.throttleReceive) {
					if(v0 < 2) {
						++v0;
						try {
							Thread.sleep(10);
						}
						catch(Exception v4) {
						}

						continue;
					}
					else {
						v0 = 0;
					}
				}

				Packet v4_1 = this.parent.receive();
				if(v4_1 == null) {
					continue;
				}

				GameUtil.yieldThread();
				this.parent.dispatch(v4_1);
				continue;
			}
			catch(Exception v1) {
				try {
					if(this.parent.connected) {
						KeyInput.onDisconnect();
						this.parent.reset();
						ScriptVM v4_2 = Script.findById(Script.gameWorldHandle).vm;
						synchronized(v4_2) {
							v4_2.callByName("DisConnected", (int[])null);
							return;
						}
					}

					return;
				}
				catch(Exception v4_3) {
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

				while(NetworkLink.queue.size() != 0) {
					Packet v1 = ((Packet)NetworkLink.queue.elementAt(0));
					NetworkLink.queue.removeElementAt(0);
					this.parent.send(v1);
					GameUtil.yieldThread();
				}
			}
			catch(Exception v1_1) {
				try {
					if(this.parent.connected) {
						KeyInput.onDisconnect();
						this.parent.reset();
						ScriptVM v1_2 = Script.findById(Script.gameWorldHandle).vm;
						synchronized(v1_2) {
							v1_2.callByName("DisConnected", (int[])null);
						}
					}
				}
				catch(Exception v1_3) {}

				return;
			}
			finally {
				try {
					Thread.sleep(50);
				}
				catch(Exception v2) {
				}
			}
		}
	}
}
