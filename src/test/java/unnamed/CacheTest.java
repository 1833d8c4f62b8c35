/*
 * Tests RecordStorage, a cache of named byte arrays that each carry an int value, and the GameUtil
 * record-store helpers, against the in-memory record stores that Host sets up. The cases cover
 * recycling when every slot is full, replacing an entry, falling back to jar resources, saving and
 * reloading the index with a version check, and reset. Each test uses its own store name, so
 * entries from one test never show up in another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheTest {
    static {
        // Calling this forces Host's static setup of the emulator and its record stores to run
        // before any test.
        Host.init();
    }

    @Test
    public void theSlotWithTheMostRoomIsRecycledWhenAllAreFull() {
        RecordStorage cache = new RecordStorage((byte)2, 100, "full", false);
        cache.put("a", new byte[60], 1);
        cache.put("a", new byte[60], 2);
        cache.put("b", new byte[30], 3);
        cache.put("c", new byte[60], 4);
        // The storage was built with 100 as its slot size, so these assertions show what survives
        // once c needs room: both a and c remain, and b is dropped together with the slot that
        // held the replaced copy of a.
        assertEquals(60, cache.get("a").length);
        assertEquals("the replaced copy's slot was recycled: b went with it", null, cache.get("b"));
        assertEquals(60, cache.get("c").length);
        assertEquals(4, cache.getValue("c"));
        assertFalse(cache.contains("b"));
        assertTrue(cache.keys().contains("a"));
        // A 101-byte entry is one byte over the 100 given to the constructor, so it is refused
        // instead of evicting anything.
        cache.put("big", new byte[101], 5);
        assertFalse("larger than a slot is not kept", cache.contains("big"));
    }

    /* Each slot's size and use, as the saved index holds them. */
    private static int[] slotCounts(RecordStorage cache, String name) throws Exception {
        // save(true) writes the index to the record store named name plus "info" under tag 0. Past
        // its first four bytes and a UTF string come four ints, a size-and-use pair for each of
        // the two slots.
        cache.save(true);
        byte[] index = GameUtil.findTaggedRecord(name + "info", (byte)0);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(index, 4, index.length - 4));
        in.readUTF();
        return new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
    }

    @Test
    public void replacingAnEntryTakesTheOldRecordOffItsSlot() throws Exception {
        RecordStorage cache = new RecordStorage((byte)2, 100, "replace", true);
        cache.put("a", new byte[60], 1);
        cache.put("a", new byte[10], 2);
        // After shrinking a from 60 to 10 bytes, slot 0 reads 10 and 10, so the old 60 bytes are
        // no longer counted. Growing to 70 replaces the record the same way.
        assertArrayEquals(new int[] { 10, 10, 0, 0 }, slotCounts(cache, "replace"));
        cache.put("a", new byte[70], 3);
        assertArrayEquals(new int[] { 70, 70, 0, 0 }, slotCounts(cache, "replace"));
    }

    @Test
    public void getFallsBackToTheJarAndStaleEntriesAreNotRead() {
        RecordStorage cache = new RecordStorage((byte)2, 1000, "jar", true);
        // Nothing is cached under this name yet, so the non-null result comes from the jar's
        // resource.
        assertNotNull("not cached: the jar's copy", cache.get("quest_lib.etf"));
        cache.put("quest_lib.etf", new byte[] { 7 }, 1);
        assertArrayEquals(new byte[] { 7 }, cache.get("quest_lib.etf"));
        // Once the entry is marked stale, the cached one-byte copy is ignored and the jar's longer
        // copy is read again.
        cache.markStale("quest_lib.etf");
        assertTrue(cache.get("quest_lib.etf").length > 1);
        assertNull(cache.get("nowhere.png"));
    }

    @Test
    public void theIndexIsSavedAndLoadedAndAVersionChangeClearsIt() {
        RecordStorage cache = new RecordStorage((byte)2, 1000, "index", true);
        cache.put("a.png", new byte[] { 1, 2 }, 9);
        cache.save(true);
        RecordStorage again = new RecordStorage((byte)2, 1000, "index", true);
        // A second instance on the same name picks up the saved index. load() returns false while
        // the index is kept and true below, where the version change has cleared it.
        assertFalse(again.load());
        assertEquals(9, again.getValue("a.png"));
        assertArrayEquals(new byte[] { 1, 2 }, again.get("a.png"));

        // Host answers getAppProperty from this table, so a new MIDlet-Version looks like an
        // upgraded app. The finally block puts back 1.0.0 for the tests that follow.
        Host.properties.put("MIDlet-Version", "1.0.1");
        try {
            RecordStorage upgraded = new RecordStorage((byte)2, 1000, "index", true);
            assertTrue(upgraded.load());
            assertFalse(upgraded.contains("a.png"));
        } finally {
            Host.properties.put("MIDlet-Version", "1.0.0");
        }
    }

    @Test
    public void resetEmptiesTheCache() {
        RecordStorage cache = new RecordStorage((byte)2, 1000, "reset", true);
        cache.put("a.png", new byte[] { 1 }, 1);
        cache.save(true);
        cache.reset();
        assertFalse(cache.contains("a.png"));
        assertNull(cache.get("a.png"));
    }

    @Test
    public void recordHelpersAddReadTagFindAndDelete() {
        int id = GameUtil.addRecord("records", new byte[] { 5 });
        assertArrayEquals(new byte[] { 5 }, GameUtil.getRecord("records", id));
        // Both upserts use tag 3, so the second one overwrites the record the first one created
        // instead of adding another.
        assertTrue(GameUtil.upsertTaggedRecord("records", new byte[] { 1 }, (byte)3));
        assertTrue(GameUtil.upsertTaggedRecord("records", new byte[] { 2 }, (byte)3));
        assertArrayEquals("the tagged record is updated in place", new byte[] { 2 }, GameUtil.findTaggedRecord("records", (byte)3));
        assertTrue(GameUtil.deleteRecord("records", id));
        assertNull(GameUtil.getRecord("records", id));
        // Deleting the whole store leaves nothing for the tagged lookup to find.
        GameUtil.deleteStore("records");
        assertNull(GameUtil.findTaggedRecord("records", (byte)3));
    }
}
