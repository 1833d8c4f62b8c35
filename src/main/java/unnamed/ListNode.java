/*
 * Plain node carrying an int key and byte kind set at construction, a next link for chaining, and
 * general-purpose numeric and object fields that callers fill in.
 */
package unnamed;

public final class ListNode {
    public int key;
    public ListNode next;
    public byte kind;
    public int value;
    public byte level;
    public byte flags;
    public short width;
    public short height;
    public short slot;
    public short count;
    public int hash;
    public int size;
    public Object payload;
    public Object extra;
    public Object tag;
    public int left;
    public int weight;
    public boolean dirty = false;

    public ListNode(int key, byte kind) {
        this.key = key;
        this.kind = kind;
    }
}
