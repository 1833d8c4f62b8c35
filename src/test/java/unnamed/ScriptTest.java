/*
 * Tests how scripts are loaded, stacked, updated, painted and destroyed through Script's static
 * methods, reading each ScriptVM's recorded calls and event counters. Each test first boots the
 * engine through Host, which leaves a game_world script whose VM receives notifications from the
 * others. Modules are put into GameConfig.cacheStore before loading so loadScript finds them
 * there, except in the download test, which feeds the bytes back through loadFromBytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    static {
        // Runs once when the class loads, before any @Before method.
        Host.init();
    }

    private ScriptVM world;

    @Before
    public void start() throws Exception {
        Host.engine();
        // Kept so tests can check the notifications game_world receives.
        world = Script.findByName("game_world").vm;
    }

    @Test
    public void importsLoadFirstFromTheJarThenInitRuns() throws Exception {
        GameConfig.cacheStore.put("quest.etf", Host.module("import quest_lib\nfunction init\n"), 1);
        assertTrue(Script.loadScript("quest", (byte)0, true) > 0);
        Script quest = Script.findByName("quest");
        Script library = Script.findByName("quest_lib");
        assertNotNull(library);
        Object[] stack = Script.getScripts().toArray();
        // getScripts lists scripts newest last, so the library sitting just below quest shows it
        // was loaded before quest.
        assertTrue("the import is loaded first", stack[stack.length - 2] == library && stack[stack.length - 1] == quest);
        assertEquals("init", quest.vm.calls.firstElement());
        assertFalse("a library gets no init", library.vm.calls.contains("init"));
        assertTrue("the import's functions are linked", quest.vm.hasFunction("Reward"));
    }

    @Test
    public void theTopWindowTakesInputAndPaintsOverTheOnesBelow() throws Exception {
        GameConfig.cacheStore.put("bag.etf", Host.module("function init\n"), 1);
        GameConfig.cacheStore.put("map.etf", Host.module("function init\n"), 1);
        Script.loadScript("bag", (byte)1, true);
        Script.loadScript("map", (byte)1, true);
        ScriptVM bag = Script.findByName("bag").vm;
        ScriptVM map = Script.findByName("map").vm;
        // Both windows receive event 1 once, but only the top one, map, receives the input event
        // 3.
        Script.updateAll();
        assertEquals(1, bag.eventCounts[1]);
        assertEquals(1, map.eventCounts[1]);
        assertEquals("a critical window above stops input below", 0, bag.eventCounts[3]);
        assertEquals(1, map.eventCounts[3]);
        Script.paintAll(Image.createImage(10, 10).getGraphics(), 0, 0);
        assertEquals(0, bag.eventCounts[4]);
        assertEquals(1, map.eventCounts[4]);
        assertEquals("game_world paints under no window", 0, world.eventCounts[4]);

        // After map is suspended, the next update destroys it and passes input down to bag.
        Script.findByName("map").suspend();
        Script.updateAll();
        assertNull("a suspended window is destroyed", Script.findByName("map"));
        assertEquals("the window below takes input", 1, bag.eventCounts[3]);
    }

    @Test
    public void aScriptMissingFromTheCacheIsDownloaded() throws Exception {
        // A name missing from the cache returns 0 and sets state 1, and game_world is told through
        // a LoadEtfStart call.
        assertEquals(0, Script.loadScript("shop", (byte)1, true));
        assertEquals(1, Script.state);
        assertTrue(world.calls.lastElement().toString().startsWith("LoadEtfStart("));
        Script.loadFromBytes("shop", Host.module("function init\n"));
        Script shop = Script.findByName("shop");
        assertNotNull(shop);
        assertTrue(shop.vm.calls.contains("init"));
        // The expected LoadEtfEnd1 call is built from the text after the first 12 characters of
        // the call just before the closing LoadEtfEnd().
        assertTrue(world.calls.contains("LoadEtfEnd1(" + world.calls.elementAt(world.calls.size() - 2).toString().substring(12)));
        assertEquals("LoadEtfEnd()", world.calls.lastElement());
        assertEquals(-1, Script.state);
    }

    @Test
    public void destroyTellsGameWorldAndReleasesHandles() throws Exception {
        GameConfig.cacheStore.put("chat.etf", Host.module("function destroy\n"), 1);
        Script.loadScript("chat", (byte)1, true);
        Script chat = Script.findByName("chat");
        ScriptVM vm = chat.vm;
        // The handle must resolve to nothing once destroy has run.
        int handle = vm.registerObject("note");
        chat.destroy();
        assertTrue(vm.calls.contains("destroy"));
        assertNull(vm.resolveObject(handle));
        assertNull(Script.findByName("chat"));
        assertTrue(world.calls.lastElement().toString().startsWith("VMGameDestroyNotify("));
    }
}
