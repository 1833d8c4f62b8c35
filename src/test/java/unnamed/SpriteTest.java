/*
 * Tests the Sprite, SpriteSheet, AnimPlayer, SpriteInstance and actor effect code by painting onto
 * fresh MIDP images and reading single pixels back. Every image comes from quarters, a generated
 * 16 by 16 PNG of four coloured squares, stored in GameConfig.cacheStore so Sprite can load it by
 * name. frameTable and sheet write binary layouts with DataOutputStream in the order the
 * constructors read them, and play steps a Unit frame by frame to sample which part is shown.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    static {
        Host.init();
    }

    /**
     * Indexed like the squares: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
     */
    static final int[] COLORS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

    /* 16 x 16: four 8 x 8 squares, red, green / blue, yellow. */
    static byte[] quarters() throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // The colour index is (y / 8) * 2 + x / 8; for x = 12, y = 4 that is 0 * 2 + 1 =
                // 1, green.
                image.setRGB(x, y, 0xFF000000 | COLORS[(y / 8) * 2 + x / 8]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare directly with the 24-bit COLORS values.
        return rgb[0] & 0xFFFFFF;
    }

    @Before
    public void start() {
        Host.engine();
    }

    @Test
    public void aPngSplitIntoAGridPaintsEachFrame() throws Exception {
        GameConfig.cacheStore.put("quarters.png", quarters(), 1);
        // A 2 by 2 grid over the 16-pixel image gives four 8 by 8 frames.
        Sprite sprite = new Sprite("quarters.png", 2, 2);
        assertEquals(4, sprite.getFrameCount());
        assertEquals(8, sprite.getFrameWidth(3));
        for (int frame = 0; frame < 4; frame++) {
            Image canvas = Image.createImage(8, 8);
            sprite.paint(canvas.getGraphics(), frame, 0, 0);
            assertEquals(COLORS[frame], pixel(canvas, 4, 4));
        }
        Image centered = Image.createImage(20, 20);
        // Centring an 8-pixel frame on (10, 10) puts its top left at (6, 6), the first pixel
        // inside it.
        sprite.paint(centered.getGraphics(), 1, 10, 10, 0, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(COLORS[1], pixel(centered, 6, 6));
    }

    static byte[] frameTable(boolean plain) throws Exception {
        byte[] png = quarters();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first byte is 1 for the plain form, where the test expects no animation object.
        out.writeByte(plain ? 1 : 0);
        out.writeByte(1);
        out.writeInt(png.length);
        out.write(png);
        // Two frames follow, each written as x << 16 | y then width << 16 | height, as the frame
        // widths asserted below bear out.
        out.writeShort(2);
        out.writeInt(8 << 16 | 8); // yellow square
        out.writeInt(8 << 16 | 8);
        out.writeInt(0 << 16 | 0); // a 16 x 8 strip: red, green
        out.writeInt(16 << 16 | 8);
        return bytes.toByteArray();
    }

    @Test
    public void frameTableSpritesPaint() throws Exception {
        for (int i = 0; i < 2; i++) {
            Sprite sprite = new Sprite(frameTable(i == 0));
            assertEquals(i == 0, sprite.animation == null);
            assertEquals(2, sprite.getFrameCount());
            assertEquals(16, sprite.getFrameWidth(1));
            Image canvas = Image.createImage(16, 8);
            // Frame 1 is the red-green strip, so x = 12 falls in its green half; frame 0 then
            // paints the yellow square over the left corner.
            sprite.paint(canvas.getGraphics(), 1, 0, 0);
            assertEquals(COLORS[1], pixel(canvas, 12, 4));
            sprite.paint(canvas.getGraphics(), 0, 0, 0);
            assertEquals(COLORS[3], pixel(canvas, 4, 4));
        }
    }

    /* Part p shows sub-frame p of the quarters grid at (0, 0); sequence 0 is part 0 then part 1,
       two frames each; sequence 1 is part 3 at (4, 4) for one frame. */
    static SpriteSheet sheet() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four parts come first, then two sequences; each sequence entry packs a part index in its
        // top byte and a tick count in its low bits.
        out.writeShort(4);
        for (int part = 0; part < 4; part++) {
            out.writeByte(1);
            out.writeInt(part << 21);
        }
        out.writeByte(2);
        out.writeByte(2);
        out.writeInt(0 << 24 | 2);
        out.writeInt(1 << 24 | 2);
        out.writeByte(1);
        // Sequence 1's single entry packs part 3, the offsets 4 and 4, and one tick.
        out.writeInt(3 << 24 | 4 << 14 | 4 << 4 | 1);
        out.writeByte(1);
        out.writeUTF("quarters.png");
        // The sheet's last bytes name the image, and the sprite array supplies the loaded grid.
        return new SpriteSheet(new Sprite[] { new Sprite("quarters.png", 2, 2) }, bytes.toByteArray());
    }

    private int[] play(Unit unit, int mode) {
        // Starts sequence 0 in the given mode with the unit as listener, then samples pixel (0, 0)
        // before each of six updates.
        unit.actor.applySpriteAction("body", 0, mode, 1, unit, false);
        int[] seen = new int[6];
        for (int frame = 0; frame < seen.length; frame++) {
            Image canvas = Image.createImage(16, 16);
            unit.actor.draw(canvas.getGraphics(), 0, 0);
            seen[frame] = pixel(canvas, 0, 0);
            unit.update();
        }
        return seen;
    }

    @Test
    public void compositeFramesPlayThroughAnimPlayerLoopingOrHoldingAndTellTheListener() throws Exception {
        GameConfig.cacheStore.put("quarters.png", quarters(), 1);
        SpriteSheet sheet = sheet();
        assertEquals(2, sheet.getPieceCount());
        // Sequence 0 lasts 4 ticks, its two parts holding 2 ticks each.
        assertEquals(4, sheet.getPieceLength(0));
        Unit unit = new Unit(6, 0, 5);
        unit.vm = new ScriptVM(null);
        AnimPlayer player = new AnimPlayer("body");
        player.setSheet(sheet);
        unit.actor.addSprite(player);
        unit.actor.showSprite("body");
        unit.actor.setPosition(0, 0);
        unit.actor.visible = true;

        int r = COLORS[0], g = COLORS[1];
        // Mode 0 loops: after red, red, green, green it starts over with red.
        assertArrayEquals(new int[] { r, r, g, g, r, r }, play(unit, 0));
        // Counts calls whose text holds ",10080," after the first character; the total rises by
        // one per completed run.
        assertEquals("the listener hears the end once", 1, count(unit.vm, ",10080,"));
        unit.actor.applySpriteAction("body", 1, 0, -1, null, false);
        // Mode 1 holds the last part, so green stays after the fourth tick.
        assertArrayEquals(new int[] { r, r, g, g, g, g }, play(unit, 1));
        assertEquals(2, count(unit.vm, ",10080,"));

        Image canvas = Image.createImage(16, 16);
        new SpriteInstance(sheet, null, 1, 0, 0, 0, 0).paint(canvas.getGraphics(), 0, 0);
        assertEquals("sequence 1: part 3 at (4, 4)", COLORS[3], pixel(canvas, 5, 5));
        // An untouched pixel stays white, the colour a new mutable MIDP image starts with.
        assertEquals(0xFFFFFF, pixel(canvas, 2, 2));
        new SpriteInstance(null, new Sprite("quarters.png", 2, 2), 2, 4, 2, 16, 16).paint(canvas.getGraphics(), 0, 0);
        assertEquals("a standalone instance: frame 2 at (4, 2)", COLORS[2], pixel(canvas, 4, 2));
    }

    static int count(ScriptVM vm, String part) {
        int n = 0;
        for (int i = 0; i < vm.calls.size(); i++) {
            if (vm.calls.elementAt(i).toString().indexOf(part) > 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void anEffectQueuedOnAnActorDrawsOverItsFramesThenExpires() {
        Unit unit = new Unit(6, 0, 5);
        unit.actor.visible = true;
        unit.actor.setPosition(20, 40);
        unit.actor.addEffect((byte)1, "99", 0, 0xFF0000, 20, 4, 1, 0);
        unit.update();
        // The effect needs two updates before the actor reports itself busy.
        assertFalse("it waits a frame or two", unit.actor.isBusy());
        unit.update();
        assertTrue(unit.actor.isBusy());
        int[] lowest = new int[4];
        for (int frame = 0; frame < 4; frame++) {
            Image canvas = Image.createImage(60, 60);
            unit.actor.draw(canvas.getGraphics(), 0, 0);
            lowest[frame] = -1;
            for (int y = 0; y < 60; y++) {
                for (int x = 0; x < 60; x++) {
                    // Keeps the last, and so lowest, row holding a red pixel, or -1 when none was
                    // drawn.
                    if (pixel(canvas, x, y) == 0xFF0000) {
                        lowest[frame] = y;
                    }
                }
            }
            unit.update();
        }
        assertTrue("drawn", lowest[0] > 0);
        // A smaller lowest row on the fourth frame means the effect moved up the canvas.
        assertTrue("it rises as it plays", lowest[3] < lowest[0]);
        // One more draw after the last frame, after which the actor must no longer be busy.
        unit.actor.draw(Image.createImage(60, 60).getGraphics(), 0, 0);
        assertFalse("gone after its frames", unit.actor.isBusy());
    }
}
