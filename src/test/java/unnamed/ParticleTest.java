/*
 * Drives ParticleEmitter through the engine's frame loop: an emitter placed in
 * GameConfig.pendingEmitter is advanced by tick() and drawn by paint(). Private fields are read by
 * reflection to follow the particles, with particleData row 0 holding x and row 1 holding y, and
 * to count the bursts in activeParticles. painted() renders a whole frame and counts the pixels of
 * one colour to show that the particles were drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ParticleTest {
    static {
        Host.init();
    }

    private GameConfig canvas;

    @Before
    public void start() {
        canvas = Host.engine();
    }

    static Object field(ParticleEmitter emitter, String name) throws Exception {
        // The name must match the private field exactly, or getDeclaredField throws.
        Field field = ParticleEmitter.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(emitter);
    }

    private int painted(int color) {
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        int count = 0;
        int[] row = new int[GameConfig.screenWidth];
        for (int y = 0; y < GameConfig.screenHeight; y++) {
            frame.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                // Alpha is masked off, so only the RGB value is compared.
                count += (row[x] & 0xFFFFFF) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void rainFallsWrapsAndBurstsThroughTheFrameLoop() throws Exception {
        ParticleEmitter rain = new ParticleEmitter(0, 6, 20, 8, 50, 1, 0x00FFFF, 6, 10, -1);
        GameConfig.pendingEmitter = rain;
        short[][] data = (short[][]) field(rain, "particleData");
        short y0 = data[1][0];
        canvas.tick();
        // A drop either moves down or wraps back up from the bottom, which leaves it more than
        // half the height above where it started.
        assertTrue("it falls", data[1][0] > y0 || data[1][0] < y0 - GameConfig.height / 2);
        assertTrue(painted(0x00FFFF) > 0);
        boolean burst = false;
        // Over 200 frames some drops land. Each frame also checks that all 20 drops stay within
        // the height plus 8 plus 14.
        for (int i = 0; i < 200; i++) {
            canvas.tick();
            burst |= ((Vector) field(rain, "activeParticles")).size() > 0;
            for (int p = 0; p < 20; p++) {
                assertTrue("wrapped inside the screen", data[1][p] <= GameConfig.height + 8 + 14);
            }
        }
        assertTrue("drops burst when they land", burst);
        // Setting parameter 1 to 5 rebuilds particleData with five particles, so the array is
        // fetched again below.
        rain.setParameter(1, 5);
        assertEquals(5, ((short[][]) field(rain, "particleData"))[0].length);
        rain.setParameter(4, -3);
        data = (short[][]) field(rain, "particleData");
        short x0 = data[0][0];
        canvas.tick();
        // With parameter 4 at -3, x moves 3 to the left each frame unless it wraps around to a
        // larger value.
        assertTrue("the wind now blows left", data[0][0] == x0 - 3 || data[0][0] > x0);
        rain.setParameter(6, 6);
        rain.setParameter(7, 2);
        // After parameters 6 and 7 change, 200 frames are enough for the burst list to settle at
        // 2.
        for (int i = 0; i < 200; i++) {
            canvas.tick();
        }
        assertEquals("at most two bursts at once", 2, ((Vector) field(rain, "activeParticles")).size());
    }

    @Test
    public void snowDriftsAndTheEmitterExpires() throws Exception {
        // The last argument is an expiry time 500 ms from now.
        ParticleEmitter snow = new ParticleEmitter(1, 4, 10, 2, 0, 0, 0xFFFFFF, 0, 0, KeyInput.now() + 500);
        GameConfig.pendingEmitter = snow;
        short[][] data = (short[][]) field(snow, "particleData");
        int y0 = data[1][3];
        canvas.tick();
        // Compared modulo the height because a flake can wrap between frames.
        assertEquals("falls at its speed", (y0 + 2) % GameConfig.height, data[1][3] % GameConfig.height);
        assertTrue(painted(0xFFFFFF) > 0);
        snow.setParameter(2, 5);
        y0 = data[1][3];
        canvas.tick();
        assertEquals("a new speed takes effect", (y0 + 5) % GameConfig.height, data[1][3] % GameConfig.height);
        assertSame(snow, GameConfig.pendingEmitter);
        // Sleeping 550 ms passes the 500 ms expiry, so the next tick drops the emitter.
        Thread.sleep(550);
        canvas.tick();
        assertNull("expired", GameConfig.pendingEmitter);
    }
}
