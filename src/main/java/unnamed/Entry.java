package unnamed;

/* Where a CacheStore keeps one resource: its slot, its record in the slot and the value stored with it. */
public final class Entry {
    public String key;
    /**
     * This is a byte, so slot numbers must stay within -128 to 127.
     */
    public byte slot;
    public int offset;
    public int value;
    public boolean stale;
}
