package unnamed;

/* A widget that paints itself: update() draws it with KeyInput.graphics. */
public interface Paintable {
    /**
     * Takes no Graphics argument: it draws through KeyInput.graphics, so that field must already
     * be set.
     */
    public abstract void update();
}
