/*
 * Keeps keys and values in two parallel vectors in insertion order, with a Hashtable for lookup by
 * key. Index i of keys always matches index i of items.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/* A table that keeps its entries in the order they were put. */
public final class Inventory {
    public Vector keys = new Vector();
    public Vector items = new Vector();
    private Hashtable table = new Hashtable();

    public final void put(Object key, Object value) {
        // Putting a key again replaces its value in place, so its position stays.
        int index = keys.indexOf(key);
        if (index >= 0) {
            items.setElementAt(value, index);
        } else {
            keys.addElement(key);
            items.addElement(value);
        }
        table.put(key, value);
    }

    public final Object get(Object key) {
        return table.get(key);
    }

    public final Object remove(Object key) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            keys.removeElementAt(index);
            items.removeElementAt(index);
        }
        // Returns the removed value from the table, or null if the key was absent.
        return table.remove(key);
    }

    public final int indexOf(Object key) {
        return keys.indexOf(key);
    }

    public final int size() {
        return items.size();
    }

    /**
     * A new array of the values in insertion order, so later changes leave it as it was.
     */
    public final Object[] toArray() {
        Object[] array = new Object[items.size()];
        items.copyInto(array);
        return array;
    }

    public final void clear() {
        keys.removeAllElements();
        items.removeAllElements();
        table.clear();
    }
}
