/*
 * Keeps one pending vibration a frame and a static table of byte records keyed by integer id. Any
 * call to vibrate raises the pending duration, and flush hands it to the display and zeroes it.
 * The write methods create a missing record through find and grow its data array as the write
 * needs. readString only looks a record up, and init and clear empty the whole table.
 */
package unnamed;

import java.util.Hashtable;

import com.tordetix.sanguo.SanguoMIDlet;

/*
 * The device's vibration (one a frame, the longest asked for) and the numbered records the scripts
 * keep: a byte and a block of data each.
 */
public final class Haptics {
    private static Hashtable records = new Hashtable();
    private static int pendingVibration;
    public byte recordByte;
    public byte[] data = new byte[0];

    public static final void init(ScriptVM owner) {
        records.clear();
        pendingVibration = 0;
    }

    public static final void vibrate(int millis) {
        // Several requests in one frame become one buzz of the longest: 100 then 300 leaves 300.
        pendingVibration = Math.max(pendingVibration, millis);
    }

    public static final void flush() {
        if (pendingVibration > 0 && SanguoMIDlet.display != null) {
            SanguoMIDlet.display.vibrate(pendingVibration);
        }
        // Cleared even without a display, so a request never carries into a later frame.
        pendingVibration = 0;
    }

    /**
     * With create false a missing id returns null, which readString turns into its fallback.
     */
    public static final Haptics find(int id, boolean create) {
        Haptics record = (Haptics) records.get(new Integer(id));
        if (record == null && create) {
            record = new Haptics();
            records.put(new Integer(id), record);
        }
        return record;
    }

    public static final void clear() {
        records.clear();
    }

    private void ensure(int length) {
        // Grows to exactly the length asked for and keeps the old bytes. Writing four bytes at
        // offset 10 into a 2-byte record gives 14 bytes, with zeros between.
        if (data.length < length) {
            byte[] grown = new byte[length];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
    }

    public static final void writeBlock(int id, byte[] block) {
        // The record takes the caller's array itself, replacing its whole data and length.
        find(id, true).data = block;
    }

    public static final void writeBytes(int id, int offset, int from, int length, byte[] bytes) {
        Haptics record = find(id, true);
        record.ensure(offset + length);
        System.arraycopy(bytes, from, record.data, offset, length);
    }

    public static final void writeInt(int id, int offset, int value) {
        Haptics record = find(id, true);
        record.ensure(offset + 4);
        GameUtil.writeIntBE(record.data, offset, value);
    }

    public static final void writeValue(int id, int offset, int value) {
        Haptics record = find(id, true);
        record.ensure(offset + 1);
        record.data[offset] = (byte) value;
    }

    /* Fills count bytes from offset with value. */
    public static final void writeRect(int id, int offset, int value, int count) {
        Haptics record = find(id, true);
        record.ensure(offset + count);
        for (int i = 0; i < count; i++) {
            record.data[offset + i] = (byte) value;
        }
    }

    /* Notes which unit stands in a cell's record. */
    public static final void pulse(int cell, int unitId) {
        writeInt(cell, 0, unitId);
    }

    public static final String readString(int id, String fallback) {
        Haptics record = find(id, false);
        // An empty record counts as missing, and the bytes decode with the platform's default
        // charset.
        return record == null || record.data.length == 0 ? fallback : new String(record.data);
    }

    public final void apply(int[] values) {
        // Values go in from offset 0, four bytes each, and bytes past them stay as they were.
        ensure(values.length * 4);
        for (int i = 0; i < values.length; i++) {
            GameUtil.writeIntBE(data, i * 4, values[i]);
        }
    }
}
