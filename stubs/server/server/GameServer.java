package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/*
 * STAND-IN for the game server: a plain loopback server that speaks the client's framing. It logs
 * every packet the client sends and sends the packets it is given; it has no game logic.
 *
 * Frames: 'U', then 'A' + 4-byte, 'B' + 2-byte or 'C' + 1-byte length (of the whole frame), then the
 * payload: a 2-byte opcode and the body.
 *
 * Packet lines (a file on the command line, then standard input):
 *   [A|B|C] OPCODE HEX...    send a packet (form: the length field, by default the shortest;
 *                            the body in hex, spaces allowed)
 *   wait MS                  pause
 *   close                    drop the client
 *   # ...                    a comment
 *
 * Usage: java -cp target/test-classes server.GameServer [port] [packet-file]
 */
public final class GameServer {
    public final ServerSocket listener;
    private Socket client;
    private OutputStream out;
    // "form opcode hexbody" of each packet the client sent
    public final Vector received = new Vector();
    public volatile boolean connected;

    public GameServer(int port) throws IOException {
        listener = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
    }

    public final synchronized void waitForClient() throws IOException {
        client = listener.accept();
        out = client.getOutputStream();
        connected = true;
        final DataInputStream in = new DataInputStream(client.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        int[] form = new int[1];
                        byte[] payload = readFrame(in, form);
                        String line = (char) form[0] + " " + ((payload[0] & 0xFF) << 8 | payload[1] & 0xFF) + " " + hex(payload, 2);
                        synchronized (received) {
                            received.addElement(line);
                            received.notifyAll();
                        }
                        System.out.println("recv " + line);
                    }
                } catch (IOException e) {
                    connected = false;
                    System.out.println("client gone");
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    static byte[] readFrame(DataInputStream in, int[] formRead) throws IOException {
        if (in.readByte() != 'U') {
            throw new IOException("bad frame");
        }
        int form = formRead[0] = in.readByte();
        int length = form == 'A' ? in.readInt() : form == 'B' ? in.readUnsignedShort() : in.readUnsignedByte();
        byte[] payload = new byte[length - (form == 'A' ? 6 : form == 'B' ? 4 : 3)];
        in.readFully(payload);
        return payload;
    }

    public final synchronized void send(char form, int opcode, byte[] body) throws IOException {
        int size = (form == 'A' ? 6 : form == 'B' ? 4 : 3) + 2 + body.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write('U');
        frame.write(form);
        if (form == 'A') {
            frame.write(size >> 24);
            frame.write(size >> 16);
        }
        if (form != 'C') {
            frame.write(size >> 8);
        }
        frame.write(size);
        frame.write(opcode >> 8);
        frame.write(opcode);
        frame.write(body);
        out.write(frame.toByteArray());
        out.flush();
        System.out.println("sent " + form + " " + opcode + " " + hex(body, 0));
    }

    /* Runs one packet line; false for close. */
    public final boolean perform(String line) throws IOException, InterruptedException {
        String[] words = line.trim().split("\\s+");
        if (words[0].length() == 0 || words[0].startsWith("#")) {
            return true;
        }
        if (words[0].equals("wait")) {
            Thread.sleep(Long.parseLong(words[1]));
            return true;
        }
        if (words[0].equals("close")) {
            close();
            return false;
        }
        char form = 0;
        int at = 0;
        if (words[0].matches("[ABC]")) {
            form = words[0].charAt(0);
            at = 1;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = at + 1; i < words.length; i++) {
            hex.append(words[i]);
        }
        byte[] body = unhex(hex.toString());
        if (form == 0) {
            form = body.length + 5 <= 255 ? 'C' : body.length + 6 <= 65535 ? 'B' : 'A';
        }
        send(form, Integer.parseInt(words[at]), body);
        return true;
    }

    public final void run(Reader lines) throws IOException, InterruptedException {
        BufferedReader reader = new BufferedReader(lines);
        String line;
        while ((line = reader.readLine()) != null) {
            if (!perform(line)) {
                return;
            }
        }
    }

    public final void close() throws IOException {
        if (client != null) {
            client.close();
        }
        listener.close();
    }

    static String hex(byte[] bytes, int from) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < bytes.length; i++) {
            text.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return text.toString();
    }

    static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("game server stand-in on 127.0.0.1:" + server.listener.getLocalPort());
        server.waitForClient();
        System.out.println("client connected");
        if (args.length > 1) {
            server.run(new FileReader(args[1]));
        }
        server.run(new InputStreamReader(System.in));
        while (!server.listener.isClosed()) {
            Thread.sleep(1000);
        }
    }
}
