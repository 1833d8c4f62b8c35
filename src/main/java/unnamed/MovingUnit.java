/*
 * Builds kind-1 units wired to the game_role script's VM and announces each one to that script.
 */
package unnamed;

/* Another player in the world (kind 1). */
public final class MovingUnit extends Unit {
    public boolean active;
    public boolean stored;
    public boolean pinned;
    public int priority;
    public long lastSeen;

    public MovingUnit(int packedCell, int id) {
        super(1, packedCell, id);
    }

    public static final MovingUnit create(int packedCell, int id) {
        MovingUnit unit = new MovingUnit(packedCell, id);
        // Set before sendCommand, which returns without acting while vm is null.
        unit.vm = Script.findByName("game_role").vm;
        unit.sendCommand(10005, new Integer(id));
        unit.lastSeen = GameUtil.now();
        return unit;
    }
}
