package unnamed;

/* A widget that holds a layout of its own beside its children. */
public abstract class Container extends Widget {
    /**
     * The constructor leaves this null until the layout is assigned.
     */
    public LayoutContainer layout;

    protected Container(Script script, int id, int[] bounds, String name) {
        super(script, id, bounds, name);
    }
}
