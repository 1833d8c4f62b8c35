package unnamed;

/* Told when an animation played with a repeat count reaches its last frame. */
public interface FrameListener {
    public abstract void onFrame(int repeatCount, int playerId);
}
