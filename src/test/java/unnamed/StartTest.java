package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.tordetix.sanguo.SanguoMIDlet;

public class StartTest {
    static {
        Host.init();
    }

    @Test
    public void midletStartsLoopPaintsAndQuits() throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        SanguoMIDlet midlet = new SanguoMIDlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        long until = System.currentTimeMillis() + 5000;
        while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        GameConfig canvas = (GameConfig) Display.getDisplay(midlet).getCurrent();
        assertNotNull(canvas);
        while (GameConfig.frameCounter < 3 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue("the loop runs", GameConfig.frameCounter >= 3);
        assertNotNull("game_world is loaded at start", Script.findByName("game_world"));
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals("the background is painted", 0xFF000000, pixel[0]);
        SanguoMIDlet.quit();
        SanguoMIDlet.gameThread.join(2000);
        assertFalse("quit stops the loop", SanguoMIDlet.gameThread.isAlive());
    }
}
