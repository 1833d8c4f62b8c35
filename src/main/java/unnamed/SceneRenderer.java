/*
 * Keeps the world's units in a depth-sorted array and paints from it. update() walks
 * GameWorld.entities, compares each unit's position with the camera rectangle and reports any
 * change against the actor's visible flag, then insertion-sorts the units by posY into order.
 * render() paints that array from smaller to larger posY, then the effects, then the level
 * overlay, so update() must run first for the order to be current. The view height is kept in
 * GameConfig rather than here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/* Draws the world's units in depth order and keeps the player's item lists; tells units when they enter or leave the view. */
public final class SceneRenderer {
    public Inventory inventory;
    public Inventory bag;
    public int loaded;
    /**
     * Units sorted by ascending posY. It is reused between frames and rebuilt only when the entity
     * count changes; every slot up to the count is rewritten on each update.
     */
    private Unit[] order = new Unit[0];

    public final void init() {
        inventory = new Inventory();
        bag = new Inventory();
        loaded = 0;
    }

    /* The height of the world's view; a full-screen window takes it all. */
    public final int getViewHeight() {
        return GameConfig.viewHeight;
    }

    public final void setViewHeight(int viewHeight) {
        GameConfig.viewHeight = viewHeight;
    }

    public final void update() {
        int size = GameWorld.entities.size();
        if (order.length != size) {
            order = new Unit[size];
        }
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) GameWorld.entities.elementAt(i);
            int[] box = unit.actor.getWorldBounds();
            // The horizontal range is widened by box[2] on both sides, so with cameraX 100,
            // viewWidth 240 and box[2] 20 a unit counts as in view for posX 80 to 360. The
            // vertical range starts exactly at cameraY and reaches box[3] below the view's bottom.
            boolean inView = unit.actor.posX >= GameWorld.cameraX - box[2] && unit.actor.posX <= GameWorld.cameraX + GameConfig.viewWidth + box[2]
                    && unit.actor.posY >= GameWorld.cameraY && unit.actor.posY <= GameWorld.cameraY + GameConfig.viewHeight + box[3];
            if (inView != unit.actor.visible) {
                unit.onVisibilityChanged(inView);
            }
            int at = i;
            // The strict comparison keeps units with equal posY in entity order. For entities with
            // posY 50 and then 30, the second one shifts the first up to slot 1 and takes slot 0.
            while (at > 0 && order[at - 1].actor.posY > unit.actor.posY) {
                order[at] = order[at - 1];
                at--;
            }
            order[at] = unit;
        }
    }

    public final void render(Graphics g, int cameraX, int cameraY) {
        Unit[] units = order;
        for (int i = 0; i < units.length; i++) {
            // Units with attachedTo set are left out of this pass, and so are empty slots.
            if (units[i] != null && units[i].attachedTo == null) {
                units[i].paint(g, cameraX, cameraY);
            }
        }
        // Effects come after all units so they paint over them, and the overlay is painted last,
        // on top of everything.
        for (int i = 0; i < GameWorld.effects.size(); i++) {
            ((ParticleEmitter) GameWorld.effects.elementAt(i)).paint(g);
        }
        GameWorld.levelView.paintOverlay(g);
    }
}
