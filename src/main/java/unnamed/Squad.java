/*
 * Holds a count and an array of ListNode units, empty at first.
 */
package unnamed;

public final class Squad {
    public int count;
    public ListNode[] units = new ListNode[0];
}
