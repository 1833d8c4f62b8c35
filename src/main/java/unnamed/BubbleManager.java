package unnamed;

import java.util.Hashtable;

/* The timers of the speech bubbles: a bubble of type n stays up for n seconds (at least two). */
public final class BubbleManager {
    private static Hashtable endTimes = new Hashtable();
    private static int nextId = 1;

    public static final synchronized int create(int type) {
        int id = nextId++;
        // Types 0 and 1 still get two seconds. A bubble of type 5 ends 5000 ms from now.
        endTimes.put(new Integer(id), new Integer(KeyInput.now() + Math.max(type, 2) * 1000));
        return id;
    }

    public static final synchronized void release(int id) {
        endTimes.remove(new Integer(id));
    }

    /* Milliseconds the bubble has left; 0 once it is gone. */
    public static final synchronized int getRemaining(int id) {
        Integer end = (Integer) endTimes.get(new Integer(id));
        if (end == null) {
            return 0;
        }
        int remaining = end.intValue() - KeyInput.now();
        if (remaining <= 0) {
            // An expired bubble is dropped when read, so later calls find no entry and return 0
            // too.
            endTimes.remove(new Integer(id));
            return 0;
        }
        return remaining;
    }
}
