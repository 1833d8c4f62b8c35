/*
 * Tests GameUtil's text routines: rich-text wrapping and drawing, outlined text, CJK wrapping and
 * message boxes. Each check either paints into a new image and looks for a colour in a range of
 * columns, or compares returned lines and widths exactly. The @Before method registers the
 * quarters sprite under the name gem so {#gem,n} tokens have an icon to draw.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TextTest {
    static {
        Host.init();
    }

    private Font font;

    @Before
    public void start() throws Exception {
        Host.engine();
        font = KeyInput.font;
        GameConfig.cacheStore.put("quarters.png", SpriteTest.quarters(), 1);
        GameUtil.putValue("gem", new Sprite("quarters.png", 2, 2));
    }

    /**
     * Scans every row, columns x0 up to but not including x1.
     */
    private static boolean has(Image image, int color, int x0, int x1) {
        for (int y = 0; y < image.getHeight(); y++) {
            if (has(image, color, y, x0, x1)) {
                return true;
            }
        }
        return false;
    }

    private static boolean has(Image image, int color, int y, int x0, int x1) {
        for (int x = x0; x < x1; x++) {
            if (SpriteTest.pixel(image, x, y) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void richTextKeepsColoursIconsAndLineBreaksWhenWrapped() {
        // The markup stays inside its line, and only the newline splits the text.
        String[] lines = GameUtil.wrapLines("<cff0000>red</c> {#gem,1} end\nnext", 1000, font);
        assertArrayEquals(new String[] { "<cff0000>red</c> {#gem,1} end", "next" }, lines);
        // A width of exactly "abc" breaks the six letters after three.
        String[] narrow = GameUtil.wrapLines("abcdef", font.stringWidth("abc"), font);
        assertArrayEquals(new String[] { "abc", "def" }, narrow);
        // An unclosed < or { at the end is kept as plain text.
        assertArrayEquals("a bracket that ends the text is text", new String[] { "a <" }, GameUtil.wrapLines("a <", 1000, font));
        assertArrayEquals(new String[] { "b {" }, GameUtil.wrapLines("b {", 1000, font));
    }

    @Test
    public void richTextDrawsColouredRunsAndIcons() {
        Image image = Image.createImage(120, 30);
        int red = font.stringWidth("red");
        int end = GameUtil.drawText(image.getGraphics(), "<cff0000>red</c>{#gem,1}", 0, 0, 0x0000FF, 0, false, 20);
        // The returned x is the red run's width plus the 8-pixel width of gem's frame 1.
        assertEquals(red + 8, end);
        assertTrue("the coloured run", has(image, 0xFF0000, 0, red));
        // Frame 1 of gem is the green square, drawn just right of the red run.
        assertTrue("the icon, frame 1 of gem", has(image, 0x00FF00, red, red + 8));
        assertEquals("a glyph number is two glyphs of the icon sheet and a gap", 18, GameUtil.drawText(null, "<i>12</i>", 0, 0, 0, 0, false, 0));
    }

    @Test
    public void outlinedTextDrawsItsBorder() {
        GameConfig.outlineStyle = 1;
        Image image = Image.createImage(60, 30);
        image.getGraphics().setColor(0x808080);
        image.getGraphics().fillRect(0, 0, 60, 30);
        // Anchor 36 is LEFT | BOTTOM in MIDP Graphics.
        GameUtil.drawOutlinedText(image.getGraphics(), "W", 10, 20, 0xFFFFFF, 0x000000, 36);
        assertTrue(has(image, 0xFFFFFF, 0, 60));
        assertTrue(has(image, 0x000000, 0, 60));

        Image plain = Image.createImage(60, 30), outlined = Image.createImage(60, 30);
        outlined.getGraphics().fillRect(0, 0, 60, 30);
        Graphics g = plain.getGraphics();
        g.fillRect(0, 0, 60, 30);
        g.setColor(0xFF0000);
        g.drawString("W", 10, 5, 20);
        // Anchor 20 is TOP | LEFT, as in the plain drawString above; the black outline vanishes
        // into the black background, so the rows holding red must match the plain text row by row.
        GameUtil.drawOutlinedText(outlined.getGraphics(), "W", 10, 5, 0xFF0000, 0x000000, 20);
        for (int y = 0; y < 30; y++) {
            assertEquals("row " + y + " as plain text", has(plain, 0xFF0000, y, 0, 60), has(outlined, 0xFF0000, y, 0, 60));
        }
    }

    @Test
    public void cjkTextWrapsAtTheWidthAndKeepsPunctuationOffTheLineStart() {
        String text = "这是一个测试，句子很长很长。";
        // Six full-width characters fit on each line.
        int width = font.charWidth('这') * 6;
        String[] lines = GameUtil.wrapCjk(text, width, font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals("这是一个测", lines[0]);
        assertEquals("试，句子很长", lines[1]);
    }

    @Test
    public void aMessageBoxFramesItsLines() {
        Image image = Image.createImage(120, 80);
        GameUtil.drawMessageBox(image.getGraphics(), 60, 70, new String[] { "hello" }, GameConfig.iconSheet);
        assertTrue(has(image, 0x4f0900, 0, 120));
    }
}
