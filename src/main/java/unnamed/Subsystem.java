package unnamed;

/* A part of the engine that the scripts drive through its own methods. */
public interface Subsystem {
}
