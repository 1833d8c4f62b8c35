/*
 * Keeps a keyed cache of byte blobs spread over a fixed set of numbered slot stores, plus one info
 * store that records where each key lives. put picks the first slot with room and writes the blob
 * as a record through the abstract backend methods, then updates per-slot byte counters. get reads
 * the record back and falls back to GameUtil.readResource. save writes the version string, the
 * counters and the entry table into the info store behind a 4-byte length, and load rebuilds the
 * same state from it. The dirty flag links the two: put sets it and save writes only while it is
 * set, unless forced.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses supply the storage backend by implementing the abstract methods at the end; all
 * bookkeeping lives here.
 */
public abstract class CacheStore
{
    /**
     * Held as a byte, so at most 127 slots; slot indices are also stored as bytes in Entry.slot.
     */
    private byte slotCount;

    /**
     * Serves both as the largest blob put accepts and as each slot's capacity in findSlot.
     */
    private int      maxBytes;
    /**
     * Maps each key string to its Entry; clearSlot replaces this table with a filtered copy rather
     * than editing it in place.
     */
    private Hashtable entries;             // for entries reference
    public String[] slotNames; // for slot names
    private String            infoKey;         // for info entries names
    /**
     * Bytes counted against each slot's capacity; with trackSizes off, replaced blobs stay counted
     * here.
     */
    private int               slotSizes[];     // for slots data sizes
    /**
     * Bytes belonging to current entries, so slotSizes minus slotUsed is the bytes of replaced
     * blobs still occupying a slot.
     */
    private int               slotUsed[];      // for slots data used
    private boolean           trackSizes;      // removes replaced entries from their slot
    /**
     * Set by put, cleared by load and by a successful save.
     */
    public boolean            dirty;           // for data update

    public CacheStore( byte slotCount, int maxBytes, String name, boolean trackSizes )
    {
        this.slotCount = slotCount;
        this.maxBytes = maxBytes;
        this.trackSizes = trackSizes;
        dirty = false;
        entries = new Hashtable();
        this.slotNames = new String[slotCount];
        infoKey = name + "info";
        slotSizes = new int[slotCount];
        slotUsed = new int[slotCount];
        // Store names get the 1-based slot number zero-padded to the digit count of slotCount,
        // e.g. slotCount 12 gives name01 to name12, while slotCount 5 gives name1 to name5.
        int nslotcountdigits = String.valueOf(slotCount).length();
        for ( int i = 0; i < slotCount; i++ )
        {
            slotNames[i] = name;
            slotSizes[i] = 0;
            slotUsed[i] = 0;
            String s = "0000" + (i + 1);
            int nslotnumdigits = s.length();
            slotNames[i] = slotNames[i] + s.substring(nslotnumdigits - nslotcountdigits);
        }

    }

    /**
     * Removes the info store and every slot store but leaves the in-memory table and counters as
     * they are.
     */
    public final synchronized void deleteAll()
    {
        GameUtil.deleteStore(infoKey);
        for ( int i = 0; i < slotCount; i++ )
        {
            GameUtil.deleteStore(slotNames[i]);
        }

    }

    /**
     * Returns true when saved data was discarded because its length or version did not match, and
     * false otherwise, including when readSlot finds no info store.
     */
    public final synchronized boolean load()
    {
        boolean invalidate = false;
        // Reset first so that a missing, rejected or partly read record leaves an empty or partial
        // table rather than entries from before.
        entries.clear();
        for ( int i = 0; i < slotCount; i++ )
        {
            slotSizes[i] = 0;
            slotUsed[i] = 0;
        }

        byte[] data = readSlot(infoKey);
        if ( data != null )
        {
            // the first 4 bytes hold the total record length
            int length = GameUtil.readIntBE(data, 0);
            // The length prefix counts its own 4 bytes, as save writes it, so a truncated or
            // padded record fails this check.
            if ( length != data.length )
            {
                deleteAll();
                invalidate = true;
            }
            else
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data, 4, data.length - 4);
                DataInputStream dis = new DataInputStream(bais);
                // Read errors are swallowed; entries read before the failure stay in the table and
                // load still reports no invalidation.
                try
                {
                    String s = GameUtil.readUtf8(dis);
                    // A different version string deletes all stores, so blobs saved under another
                    // version are dropped.
                    if ( !GameConfig.getVersion().equals(s) )
                    {
                        GameUtil.deleteStore(infoKey);
                        for ( int i = 0; i < slotCount; i++ )
                            GameUtil.deleteStore(slotNames[i]);

                        invalidate = true;
                    }
                    else
                    {
                        // Fields are read in the order save writes them: per-slot size and used
                        // counts, the entry count, then key, slot, offset and value for each
                        // entry.
                        for ( int i = 0; i < slotCount; i++ )
                        {
                            slotSizes[i] = dis.readInt();
                            slotUsed[i] = dis.readInt();
                        }

                        int count = dis.readInt();
                        for ( int i = 0; i < count; i++ )
                        {
                            Entry entry = new Entry();
                            entry.key = GameUtil.readUtf8(dis);
                            entry.slot = dis.readByte();
                            entry.offset = dis.readInt();
                            entry.value = dis.readInt();
                            entries.put(entry.key, entry);
                        }

                    }
                }
                catch ( Exception e )
                {
                }
                finally
                {
                    try
                    {
                        dis.close();
                    }
                    catch ( Exception ignored )
                    {
                    }
                }
            }
        }
        // Freshly loaded state matches the stores, so there is nothing to save yet.
        dirty = false;
        return invalidate;
    }

    /**
     * forceSave writes even when nothing changed since the last load or save.
     */
    public final synchronized void save( boolean forceSave )
    {
        if ( !dirty && !forceSave )
            return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeUTF(GameConfig.getVersion());
            for ( int i = 0; i < slotCount; i++ )
            {
                dos.writeInt(slotSizes[i]);
                dos.writeInt(slotUsed[i]);
            }

            dos.writeInt(entries.size());
            for ( Enumeration e = entries.elements(); e.hasMoreElements(); )
            {
                Entry entry = (Entry) e.nextElement();
                dos.writeUTF(entry.key);
                dos.writeByte(entry.slot);
                dos.writeInt(entry.offset);
                dos.writeInt(entry.value);
            }

            // The record is a 4-byte big-endian total length, including those 4 bytes, followed by
            // the stream; e.g. 60 stream bytes give a 64-byte record whose prefix is 64.
            byte[] data = baos.toByteArray();
            int dataSize = data.length + 4;
            byte[] sizedData = new byte[dataSize];
            System.arraycopy(data, 0, sizedData, 4, data.length);
            GameUtil.writeIntBE(sizedData, 0, sizedData.length);
            writeSlot(infoKey, sizedData);
            // Reached only when every write succeeded; after an exception dirty stays true, so a
            // later save tries again.
            dirty = false;
        }
        catch ( Exception e )
        {
        }
        finally
        {
            try
            {
                dos.close();
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    /**
     * Blobs larger than maxBytes are ignored without any signal to the caller.
     */
    public final synchronized void put( String key, byte[] data, int value )
    {
        if ( data.length > maxBytes )
            return;

        Entry entry = (Entry) entries.get(key);
        if ( entry != null )
        {
            // The old blob is read back only to learn its length; a missing record counts as 0
            // bytes.
            byte[] old = readEntry(slotNames[entry.slot], entry.offset);
            int oldLength = old == null ? 0 : old.length;
            slotUsed[entry.slot] -= oldLength;
            // Without trackSizes the old record stays in its slot and its bytes remain in
            // slotSizes, so that slot keeps filling up.
            if ( trackSizes )
            {
                slotSizes[entry.slot] -= oldLength;
                removeEntry(slotNames[entry.slot], entry.offset);
            }
        }
        else
        {
            entry = new Entry();
            entry.key = key;
        }

        entry.slot = findSlot(data.length);
        entry.value = value;
        entry.stale = false;

        // A slot index of -1 from findSlot means no slot can take the blob.
        if ( entry.slot < 0 )
        {
            // no slot has room: recycle the one with the most free space
            entry.slot = findLargestSlot();
            // The whole slot store is deleted and every entry in it is dropped from the table,
            // including this key if it lived there; it is re-added below once written.
            deleteSlot(slotNames[entry.slot]);
            clearSlot(entry.slot);
        }

        slotSizes[entry.slot] += data.length;
        slotUsed[entry.slot] += data.length;

        // writeEntry returns the new record id; a negative id is taken as a failed write and the
        // key is forgotten.
        entry.offset = writeEntry(slotNames[entry.slot], data);
        if ( entry.offset >= 0 )
            entries.put(key, entry);
        else
            entries.remove(key);

        dirty = true;
    }

    /**
     * Unknown keys, stale entries and unreadable records all fall back to GameUtil.readResource,
     * so a key that was never put can still yield data.
     */
    public final synchronized byte[] get( String key )
    {
        byte[] data = null;
        Entry entry = (Entry) entries.get(key);
        if ( entry != null && !entry.stale )
            data = readEntry(slotNames[entry.slot], entry.offset);

        // entry missing or unreadable - load from the fallback loader
        if ( data == null )
            data = GameUtil.readResource(key);

        return data;
    }

    /**
     * Copies the current keys into a new Vector, in Hashtable enumeration order, so later puts do
     * not change the result.
     */
    public final Vector keys()
    {
        Vector keys = new Vector();
        for ( Enumeration e = entries.keys(); e.hasMoreElements(); )
            keys.addElement(e.nextElement());

        return keys;
    }

    /**
     * Returns 0 for unknown keys, so 0 cannot tell a missing key from a stored 0.
     */
    public final int getValue( String key )
    {
        Entry entry = (Entry) entries.get(key);
        if ( entry != null )
            return entry.value;
        return 0;
    }

    /**
     * The entry keeps its record and value; only get ignores it, until the next put for the key
     * clears the flag.
     */
    public final void markStale( String key )
    {
        Entry entry = (Entry) entries.get(key);
        if ( entry != null )
            entry.stale = true;
    }

    /**
     * Also true for stale entries.
     */
    public final boolean contains( String key )
    {
        Entry entry = (Entry) entries.get(key);
        if ( entry != null )
            return true;
        return false;
    }

    /**
     * Takes the first slot in index order whose counted bytes plus the request fit in maxBytes,
     * e.g. maxBytes 1000, slotSizes {900, 400} and a 200-byte blob gives slot 1.
     */
    private byte findSlot( int requiredBytes )
    {
        byte index = -1;
        for ( int i = 0; i < slotCount; i++ )
        {
            if ( slotSizes[i] + requiredBytes <= maxBytes )
            {
                index = (byte) i;
                break;
            }
        }
        return index;
    }

    /**
     * Picks the slot with the most counted-but-unused bytes, with ties going to the lower index;
     * when no slot has any, slot 0 is chosen.
     */
    private byte findLargestSlot()
    {
        byte index = 0;
        int maxFree = 0;
        for ( int i = 0; i < slotCount; i++ )
        {
            int currFree = slotSizes[i] - slotUsed[i];
            if ( currFree > maxFree )
            {
                index = (byte) i;
                maxFree = currFree;
            }
        }
        return index;
    }

    /**
     * Drops every entry in the slot from the table and zeroes its counters; the caller deletes the
     * store itself.
     */
    private void clearSlot( int slot )
    {
        Hashtable alive = new Hashtable();
        for ( Enumeration e = entries.elements(); e.hasMoreElements(); )
        {
            Entry entry = (Entry) e.nextElement();
            if ( entry.slot != slot )
                alive.put(entry.key, entry);
        }
        entries = alive;
        slotSizes[slot] = 0;
        slotUsed[slot] = 0;
    }

    /**
     * Deletes every store, then reloads, which empties the table and counters in memory.
     */
    public final synchronized void reset()
    {
        GameUtil.deleteStore(infoKey);
        for ( int recordId = 0; recordId < slotCount; recordId++ )
            GameUtil.deleteStore(slotNames[recordId]);

        load();
    }

    /**
     * load treats a null result as no saved state.
     */
    public abstract byte[] readSlot( String storeName );

    public abstract void writeSlot( String storeName, byte data[] );

    /**
     * A null result counts as 0 bytes in put and makes get fall back to GameUtil.readResource.
     */
    public abstract byte[] readEntry( String storeName, int recordId );

    /**
     * Must return the new record's id, which becomes Entry.offset; put treats a negative result as
     * a failed write.
     */
    public abstract int writeEntry( String storeName, byte data[] );

    public abstract void removeEntry( String storeName, int recordId );

    public abstract void deleteSlot( String storeName );
}
