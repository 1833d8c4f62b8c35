/*
 * Tests widgets built the way a script builds them: a ui module with four handler functions is
 * loaded, and a 200 by 200 window at (10, 10) is created and activated before each test. Helpers
 * attach LayoutContainer boxes and AnimatedSprite items to that window and read positions from the
 * bounds array, where slots 3 to 6 hold relative x, y, width and height. The tests cover layouts,
 * scrolling, focus, hit tests, handler calls recorded by the ui VM, text paging, scrolling labels
 * and painting through GameConfig's paint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/* A window built through Script's methods, as a script builds it. */
public class UiTest {
    static {
        Host.init();
    }

    private GameConfig canvas;
    private Script ui;
    private Root window;

    @Before
    public void openWindow() throws Exception {
        canvas = Host.engine();
        GameConfig.cacheStore.put("ui.etf", Host.module("function init\nfunction OnTouch\nfunction OnDrag\nfunction OnSelect\nfunction OnRelease\n"), 1);
        Script.loadScript("ui", (byte)1, true);
        ui = Script.findByName("ui");
        window = ui.createSprite(1, new int[36], false, "window");
        // Every screen position below is this window's origin (10, 10) plus the widget's own
        // offsets.
        window.setBounds(10, 10, 200, 200);
        ui.activateSprite(window);
    }

    private LayoutContainer container(int width, int height) {
        LayoutContainer box = new LayoutContainer(ui, 0, new int[36], "box");
        ui.attachPage(window, box);
        box.setBounds(0, 0, width, height);
        return box;
    }

    private AnimatedSprite item(LayoutContainer parent, int width, int height) {
        AnimatedSprite item = new AnimatedSprite(ui, 0, new int[36], "item");
        item.setImageSize(width, height);
        ui.attachPage(parent, item);
        return item;
    }

    private static void assertAt(Widget w, int x, int y, int width, int height) {
        // Compares slots 3 to 6 as one list so a failure shows all four values.
        assertEquals(Arrays.asList(x, y, width, height), Arrays.asList(w.bounds[3], w.bounds[4], w.bounds[5], w.bounds[6]));
    }

    @Test
    public void layoutsPlaceTheChildren() {
        LayoutContainer row = container(0, 0);
        AnimatedSprite a = item(row, 20, 10), b = item(row, 30, 10);
        // With a gap of 5, b starts at a's width plus the gap: 20 + 5 = 25.
        row.setRowLayout(5, 0);
        row.layout();
        assertAt(a, 0, 0, 20, 10);
        assertAt(b, 25, 0, 30, 10);
        // Slot 7 adds the window's x of 10 to b's 25.
        assertEquals("absolute x counts the parents", 10 + 25, b.bounds[7]);

        LayoutContainer column = container(0, 0);
        AnimatedSprite c = item(column, 20, 10), d = item(column, 20, 12);
        column.setColumnLayout(4, 0);
        column.layout();
        assertAt(c, 0, 0, 20, 10);
        // d starts below c's 10 pixels plus the gap of 4: y = 14.
        assertAt(d, 0, 14, 20, 12);

        LayoutContainer grid = container(100, 100);
        AnimatedSprite[] cells = { item(grid, 5, 5), item(grid, 5, 5), item(grid, 5, 5) };
        // A 2 by 2 grid in 100 by 100 gives 50-pixel cells filled row by row, so cell 1 is at (50,
        // 0) and cell 2 wraps to (0, 50).
        grid.setGridLayout(2, 2);
        grid.layout();
        assertAt(cells[1], 50, 0, 50, 50);
        assertAt(cells[2], 0, 50, 50, 50);

        LayoutContainer docked = container(100, 100);
        AnimatedSprite top = new AnimatedSprite(ui, 0, new int[36], "top"), left = new AnimatedSprite(ui, 0, new int[36], "left");
        AnimatedSprite bottom = new AnimatedSprite(ui, 0, new int[36], "bottom"), fill = new AnimatedSprite(ui, 0, new int[36], "fill");
        top.setImageSize(0, 10);
        bottom.setImageSize(0, 10);
        left.setImageSize(20, 0);
        // The second argument picks the dock slot: 0 top, 1 bottom, 2 left and 4 the remaining
        // area, as the positions below show.
        docked.addChildOrdered(top, 0);
        docked.addChildOrdered(bottom, 1);
        docked.addChildOrdered(left, 2);
        docked.addChildOrdered(fill, 4);
        docked.setBoxLayout(0, 0, 0, 0);
        docked.layout();
        // Top and bottom take the full width at their 10-pixel heights; left gets the 80 rows
        // between them, and fill the rest, 100 - 20 = 80 wide.
        assertAt(top, 0, 0, 100, 10);
        assertAt(bottom, 0, 90, 100, 10);
        assertAt(left, 0, 10, 20, 80);
        assertAt(fill, 20, 10, 80, 80);
        // Setting slot 9 to 5 moves left in by 5 and shrinks fill to 75, as the next asserts
        // expect.
        docked.bounds[9] = 5;
        docked.layout();
        assertAt(left, 5, 10, 20, 80);
        assertAt(fill, 25, 10, 75, 80);

        LayoutContainer empty = container(100, 10);
        empty.setRowLayout(0, 256);
        // A layout with no children must simply complete.
        empty.layout();

        LayoutContainer constrained = container(100, 100);
        AnimatedSprite spanning = item(constrained, 5, 5);
        // The asserted result matches column 1, row 0, one column wide and two rows high in a 2 by
        // 2 stack of 50-pixel cells.
        spanning.setGeometry(1, 0, 1, 2, 0, 0, 0, 0);
        constrained.setStackLayout(2, 2);
        constrained.layout();
        assertAt(spanning, 50, 0, 50, 100);
    }

    @Test
    public void aContainerWithMoreThanFitsScrolls() {
        LayoutContainer list = container(0, 0);
        // With slot 15 at 30 and five 10-pixel rows totalling 50, the bar's maximum becomes 50 -
        // 30 = 20.
        list.bounds[15] = 30;
        ScrollBar bar = new ScrollBar(ui, 0, new int[36], "bar");
        list.setScrollBar(bar);
        AnimatedSprite[] rows = new AnimatedSprite[5];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = item(list, 20, 10);
        }
        list.setColumnLayout(0, 0);
        list.layout();
        assertTrue(list.overflowing);
        assertEquals(20, bar.maxValue);
        // Row 3 starts at y = 30, the first row past the 30 pixels, so it is left out.
        assertTrue("past the first page", rows[3].excluded);
        for (int i = 0; i < 20; i++) {
            Script.updateAll();
        }
        assertEquals("idle frames leave the offset", 0, bar.value);
        // One step scrolls by a row height of 10: row 0 moves to -10 and is dropped, and rows 1 to
        // 3 come into view.
        list.scrollForward();
        assertEquals(10, bar.value);
        assertEquals(-10, rows[0].bounds[4]);
        assertTrue(rows[0].excluded);
        assertFalse(rows[3].excluded);
        assertEquals(1, list.firstVisible);
        assertEquals(3, list.lastVisible);
        list.scrollForward();
        assertEquals("the last row in view", 4, list.lastVisible);
        list.scrollBackward();
        list.scrollBackward();
        assertEquals(0, bar.value);
        assertFalse(rows[0].excluded);
    }

    @Test
    public void focusingARowBelowTheListScrollsItInAndScrolledOffRowsAreNotHit() {
        LayoutContainer list = container(0, 0);
        // Rows 14 high with a gap of 2 start every 16 pixels, so row 4 runs from 64 to 78.
        list.bounds[15] = 62;
        list.setScrollBar(new ScrollBar(ui, 0, new int[36], "bar"));
        AnimatedSprite[] rows = new AnimatedSprite[6];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = item(list, 20, 14);
        }
        list.setColumnLayout(2, 0);
        list.layout();
        window.setFocusedChild(rows[3]);
        window.setFocusedChild(rows[4]);
        assertTrue("row 4 lies inside the list", rows[4].bounds[4] >= 0 && rows[4].bounds[4] + 14 <= list.bounds[6]);
        // Focusing row 4 scrolls by one step of 16, moving it to 48 to 62 so its bottom fits the
        // 62 set in slot 15.
        assertEquals(16, list.scrollBar.value);
        // Row 0 now sits 16 pixels above the list, so a point 8 pixels above slot 8 would hit it
        // if scrolled-off rows counted.
        assertEquals("above the list, where row 0 lies", null, Script.pageAt(window, 15, list.bounds[8] - 8));
    }

    private List<String> args(String call) {
        // Splits the text between the parentheses on commas.
        return Arrays.asList(call.substring(call.indexOf('(') + 1, call.length() - 1).split(","));
    }

    private Object[] targets(String name) {
        // Keeps the last matching call, so the newest one is checked.
        String call = null;
        for (Object c : ui.vm.calls) {
            if (c.toString().startsWith(name + "(")) {
                call = c.toString();
            }
        }
        assertTrue(name + " was called", call != null);
        // The second argument is a handle that the ui VM resolves to the array of widgets passed
        // to the handler.
        return (Object[]) ui.vm.resolveObject(Integer.parseInt(args(call).get(1)));
    }

    @Test
    public void touchDragSelectAndReleaseReachTheWindowsHandlers() throws Exception {
        ui.setSpriteHandler(1, window, "OnTouch");
        ui.setSpriteHandler(2, window, "OnDrag");
        ui.setSpriteHandler(3, window, "OnSelect");
        ui.setSpriteHandler(4, window, "OnRelease");
        LayoutContainer box = container(100, 100);
        AnimatedSprite touchable = item(box, 10, 10), draggable = item(box, 10, 10), selectable = item(box, 10, 10);
        // Each slot holds a handler index set above: slot 18 for touch (1), 21 for drag (2) and 19
        // for select (3).
        touchable.bounds[18] = 1;
        draggable.bounds[21] = 2;
        selectable.bounds[19] = 3;
        window.setFocusedChild(selectable);

        Script.updateAll();
        assertEquals(Arrays.asList((Object) touchable), Arrays.asList(targets("OnTouch")));
        assertEquals(Arrays.asList((Object) selectable), Arrays.asList(targets("OnSelect")));
        Packet packet = new Packet(120);
        packet.seal();
        // Drag handlers are expected only after this packet is dispatched, not on the update.
        Script.dispatchEvent(packet);
        assertEquals(Arrays.asList((Object) draggable), Arrays.asList(targets("OnDrag")));
        canvas.paint(Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight).getGraphics());
        // Release handlers are reached by painting, with each painted widget in the array.
        assertEquals("every painted widget", 3, targets("OnRelease").length);
    }

    @Test
    public void hitTestsFindTheWidgetUnderAPoint() {
        LayoutContainer box = container(100, 100);
        AnimatedSprite a = item(box, 10, 10), b = item(box, 10, 10);
        box.setRowLayout(0, 0);
        box.layout();
        b.bounds[27] = 1;
        // On screen the window covers 10 to 210, a covers 10 to 20 and b 20 to 30.
        assertSame(window, Script.findSpriteAt(15, 15));
        assertSame(a, Script.pageAt(window, 12, 12));
        assertSame(b, Script.pageAt(window, 25, 15));
        // Slot 27 marks b as interactive; a is not, so picking at (12, 12) finds nothing.
        assertSame("only interactive widgets are picked", b, Script.pickPageAt(25, 15));
        assertEquals(null, Script.pickPageAt(12, 12));
    }

    @Test
    public void aTextBoxPagesThroughWrappedText() throws Exception {
        TextBox text = new TextBox(ui, 0, new int[36], "text");
        ui.attachPage(window, text);
        int line = text.font.getHeight();
        text.setText("word word word word word word word");
        text.setBounds(0, 0, text.font.stringWidth("word word"), line * 2);
        // Seven words at two per line make four lines; two are shown at a time, so there are two
        // pages.
        assertEquals(4, text.lineCount);
        assertEquals(2, text.visibleLines);
        assertEquals(2, text.scrollPages);
        text.onUpdate();
        // Each update advances one page of two lines, wrapping back to 0 after the last.
        assertEquals(2, text.scrollOffset);
        text.onUpdate();
        assertEquals("after the last page the first", 0, text.scrollOffset);

        GameConfig.cacheStore.put("quarters.png", SpriteTest.quarters(), 1);
        GameUtil.putValue("gem", new Sprite("quarters.png", 2, 2));
        text.setIcon(null, "gem", 1);
        TextBox copy = (TextBox) text.copy(ui);
        ui.attachPage(window, copy);
        // At (100, 100) inside the window at (10, 10), the copy's corner is near screen (110,
        // 110), where gem's green frame 1 is expected.
        copy.setBounds(100, 100, 40, 40);
        window.collapsed = true;
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        assertEquals("a copy draws the icon in its corners", SpriteTest.COLORS[1], SpriteTest.pixel(frame, 112, 112));
    }

    @Test
    public void aScrollingLabelThatOverflowsScrollsEachFrame() {
        LayoutContainer box = container(100, 100);
        ScrollingLabel label = new ScrollingLabel(ui, 0, new int[36], "label");
        ui.attachPage(box, label);
        label.setTextStyle("a label longer than its box", true, 0xFFFFFF, 0x000000, 0);
        label.setBounds(0, 0, 30, 20);
        label.setActive(true);
        assertTrue(label.isActive());
        Script.updateAll();
        // An overflowing label shifts its text 3 pixels left per update.
        assertEquals(-3, label.scrollPixel);

        window.collapsed = true;
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        boolean shown = false;
        for (int y = 10; y < 30; y++) {
            for (int x = 10; x < 40; x++) {
                shown |= SpriteTest.pixel(frame, x, y) == 0xFFFFFF;
            }
        }
        // The label's box spans screen x 10 to 40 and y 10 to 30.
        assertTrue("the outlined text inside its box", shown);

        label.setTextStyle("short", false, 0x00FF00, 0x000000, 6);
        label.setBounds(0, 0, 100, 40);
        canvas.paint(frame.getGraphics());
        int top = 40, bottom = 0;
        for (int y = 10; y < 50; y++) {
            for (int x = 10; x < 110; x++) {
                if (SpriteTest.pixel(frame, x, y) == 0x00FF00) {
                    top = Math.min(top, y - 10);
                    bottom = Math.max(bottom, y - 10);
                }
            }
        }
        // Green rows are measured from the box top at y 10; top + bottom near 40 puts the text's
        // middle near 20, the centre of the 40-pixel height.
        assertTrue("drawn, and centred on the height", bottom >= top && Math.abs(top + bottom - 40) < 4);
    }

    @Test
    public void theWindowPaintsThroughTheFrameLoop() {
        LayoutContainer box = container(100, 100);
        AnimatedSprite red = item(box, 20, 20);
        // The item, at screen (10, 10) to (30, 30), is expected to paint opaque red at (15, 15).
        red.setFrameData(new int[] { 0xFF0000 }, null, 0, 0, 0);
        box.setRowLayout(0, 0);
        box.layout();
        window.collapsed = true;
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 15, 15, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
        frame.getRGB(pixel, 0, 1, 50, 150, 1, 1);
        // (50, 150) lies inside the window but below the 100-pixel box, so it shows the panel
        // colour palette[0].
        assertEquals("the window's panel", 0xFF000000 | GameUtil.palette[0], pixel[0]);
    }
}
