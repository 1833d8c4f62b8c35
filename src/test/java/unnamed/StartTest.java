/*
 * Runs the whole MIDlet end to end under MicroEmulator against a local GameServer: start, wait for
 * the game loop, paint, key and pointer input, then quit. After quit the test saves the cache and
 * reopens it through a new RecordStorage, checking the entry survived and that the server saw the
 * link drop. Host.pump waits for each condition, and the assertion fails if it returns false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.tordetix.sanguo.SanguoMIDlet;

import server.GameServer;

public class StartTest {
    static {
        Host.init();
    }

    @Test
    public void theMidletStartsItsLoopPaintsTakesInputAndQuits() throws Exception {
        // Port 0 lets the system choose a free port, which the Server-Address property then passes
        // to the MIDlet.
        GameServer server = new GameServer(0);
        Host.properties.put("Server-Address", "socket://127.0.0.1:" + server.listener.getLocalPort());
        // MicroEmulator needs a MIDlet context on the calling thread before a MIDlet can be
        // constructed.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        SanguoMIDlet midlet = new SanguoMIDlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(Host.pump(null, () -> Display.getDisplay(midlet).getCurrent() != null));
        GameConfig canvas = (GameConfig) Display.getDisplay(midlet).getCurrent();
        server.waitForClient();
        assertTrue("the loop runs", Host.pump(null, () -> GameConfig.frameCounter >= 3));
        assertNotNull("game_world is loaded at start", Script.findByName("game_world"));

        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        assertEquals("the background is painted", 0x000000, SpriteTest.pixel(frame, 5, 5));

        // Key code -1 maps to held key 0, up; the digit '5' maps to key 16.
        canvas.keyPressed(-1);
        assertTrue("up", KeyInput.isHeld(0, true));
        canvas.keyReleased(-1);
        assertFalse(KeyInput.isHeld(0, false));
        canvas.keyPressed('5');
        assertTrue(KeyInput.isHeld(16, false));
        canvas.pointerPressed(30, 40);
        assertTrue(KeyInput.pointerDown && KeyInput.pointerX == 30 && KeyInput.pointerY == 40);

        SanguoMIDlet.quit();
        // Waits at most two seconds for the game thread to end.
        SanguoMIDlet.gameThread.join(2000);
        assertFalse("quit stops the loop", SanguoMIDlet.gameThread.isAlive());
        GameConfig.cacheStore.put("kept.etf", new byte[] { 1 }, 1);
        GameConfig.cacheStore.save(true); // as the loop's closing save, once quit has let go of the MIDlet
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // A new MIDlet is built under a fresh context before the store is reopened.
        new SanguoMIDlet();
        RecordStorage next = new RecordStorage((byte)4, 60000, "res", true);
        assertFalse("the cache was saved under the version", next.load());
        assertTrue(next.contains("kept.etf"));
        assertNull(KeyInput.link);
        assertTrue("and the link", Host.pump(null, () -> !server.connected));
        server.close();
    }
}
