/*
 * Runs the engine against a local GameServer to check the socket link: that requests are framed,
 * that resource packets sent in three length forms reach the cache and the game_world script, and
 * that a closed connection is reported to that script. Each test gets its own server and engine.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

public class LinkTest {
    static {
        Host.init();
    }

    private GameServer server;
    private GameConfig canvas;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system choose a free port. It is read back into Server-Address before
        // engine() so the link connects to this server.
        server = new GameServer(0);
        Host.properties.put("Server-Address", "socket://127.0.0.1:" + server.listener.getLocalPort());
        canvas = Host.engine();
        // Waits for the engine's link to connect before the test body runs.
        server.waitForClient();
    }

    @After
    public void disconnect() throws Exception {
        KeyInput.shutdown();
        server.close();
        // Removing the address keeps engines built by other test classes from opening a link.
        Host.properties.remove("Server-Address");
    }

    /**
     * The body of a 187 packet: a UTF name, an int value, then the raw data, which is the same
     * name, value and bytes that the cache assertions check.
     */
    static byte[] storeSave(String name, int value, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeInt(value);
        out.write(data);
        return bytes.toByteArray();
    }

    @Test
    public void requestsGoOutFramedWithFourByteLength() throws Exception {
        GameUtil.requestUnit(77);
        GameUtil.sendChat("hi");
        // 77 is 0x4d, so the request to opcode 196 should carry it as four big-endian bytes,
        // 0000004d.
        assertTrue(Host.pump(null, () -> server.received.contains("A 196 0000004d")));
        assertTrue(Host.pump(null, () -> server.received.contains("A 191 0064" + "00026869")));
    }

    @Test
    public void packetsInEveryLengthFormReachTheWorldAndTheScripts() throws Exception {
        server.send('A', 187, storeSave("a.png", 1, new byte[] { 1 }));
        server.send('B', 187, storeSave("b.png", 2, new byte[300]));
        server.send('C', 187, storeSave("c.png", 3, new byte[] { 3 }));
        ScriptVM world = Script.findByName("game_world").vm;
        // The three packets go out with the letters A, B and C, one for each length form, and the
        // 300-byte body exercises a longer length. The count at index 2 reaching 3 shows that all
        // three arrived.
        assertTrue(Host.pump(canvas, () -> world.eventCounts[2] == 3));
        assertTrue(GameConfig.cacheStore.contains("a.png"));
        assertTrue(GameConfig.cacheStore.get("b.png").length == 300);
        assertTrue(GameConfig.cacheStore.getValue("c.png") == 3);
    }

    @Test
    public void aBrokenLinkTellsGameWorld() throws Exception {
        // Closing the server's side breaks the link from outside the engine.
        server.close();
        ScriptVM world = Script.findByName("game_world").vm;
        assertTrue(Host.pump(canvas, () -> world.calls.contains("DisConnected()")));
    }
}
