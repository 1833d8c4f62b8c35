/*
 * A widget holding a value, a maximum, a hit counter, a timer, a mode and an active flag, and it
 * ignores events. release only increments the counter. reset zeros value, counter and timer but
 * leaves maximum, mode and active as they are.
 */
package unnamed;

public final class ScrollBar extends Widget implements Activatable {
    public int value;
    public int hitCount;
    public int maxValue;
    public boolean active;
    public int timer;
    public int mode;

    public ScrollBar(Script owner, int id, int[] initialBounds, String name) {
        super(owner, id, initialBounds, name);
    }

    /**
     * Copies every field except timer, so the clone's timer starts at zero; the copy is created
     * with id 0.
     */
    public final Widget copy(Script owner) {
        ScrollBar copy = new ScrollBar(owner, 0, copyBounds(), name);
        copyStateTo(copy);
        copy.value = value;
        copy.hitCount   = hitCount;
        copy.maxValue = maxValue;
        copy.active   = active;
        copy.mode      = mode;
        return copy;
    }

    public final void reset() {
        value = 0;
        hitCount   = 0;
        timer      = 0;
    }

    public final void onEvent(int eventId) {}

    public final void release() {
        hitCount++;
    }

    public final boolean isActive() { return active; }

    public final void setActive(boolean on) {
        active = on;
    }
}
