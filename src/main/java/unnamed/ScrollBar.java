package unnamed;

public final class ScrollBar extends Widget implements Activatable {
    public int value;
    public int hitCount;
    public int maxValue;
    public boolean enabled2;
    public int timer;
    public int mode;

    public ScrollBar(Script vm, int id, int[] layout, String label) {
        super(vm, id, layout, label);
    }

    public final Widget copy(Script vm) {
        ScrollBar copy = new ScrollBar(vm, 0, getName(), name);
        copyStateTo(copy);
        copy.value = value;
        copy.hitCount   = hitCount;
        copy.maxValue = maxValue;
        copy.enabled2   = enabled2;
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

    public final boolean isActive() { return enabled2; }

    public final void setActive(boolean b) {
        enabled2 = b;
    }
}
