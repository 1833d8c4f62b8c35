/*
 * Builds a unit that cannot take focus. The factory takes the slot's item id from the current
 * level, shares the VM of the script named "game_exit", then sends command 10005 with x and y and
 * command 10010 with no arguments.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ExitButton extends Unit {
    public boolean exitPending;

    public ExitButton(int id, int slotIndex, int itemId) {
        super(id, slotIndex, itemId);
        exitPending = false;
    }

    public static final ExitButton createExitItem(String label, int x, int y, int index) {
        ExitButton btn = new ExitButton(99, index, GameWorld.currentLevel.itemIds[index]);
        btn.setName(label);
        btn.vm = Script.findByName("game_exit").vm;
        btn.sendCommand(10005, new int[] { x, y });
        btn.sendCommand(10010, null);
        return btn;
    }

    public final boolean isFocusable() { return false; }

    public final void update() {
        super.update();
        actor.clearLabels();
    }

    /**
     * Draws in three passes so the actor sits between the layer painted with true and the one
     * painted with false.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        paintLayer(g, offsetX, offsetY, true);
        actor.draw(g, offsetX, offsetY);
        paintLayer(g, offsetX, offsetY, false);
    }
}
