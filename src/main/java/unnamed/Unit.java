package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* Something in the world: the player, other players, NPCs, exits and icons. Its script (vm) gets its events. */
public class Unit implements FrameListener {
    // 0 the player, 1 another player, 3/5/6 NPCs, 99 an exit, 100 an icon
    public byte kind;
    // the unit's template: level id << 12 | index for NPCs
    public int packedCell;
    public int id;
    public String name;
    public int level;
    public int team;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    // bit 0 moving, bit 2 attacking
    public int flags;
    public Actor actor;
    public ScriptVM vm;
    // the first sequence of the walk and the stand animations (a direction is added)
    public int baseX;
    public int baseY = 4;
    public Unit attachedTo;
    public Vector attached = new Vector();
    public Vector pendingMoves = new Vector();
    public boolean selectable = true;
    public boolean alive = true;
    public boolean removed;
    public boolean dead;
    public boolean stopped;
    public boolean disabled;
    public boolean airborne;
    public boolean pendingRemoval;
    public boolean requested;
    public boolean requestSent;
    // the player's own movement
    public boolean frozen;
    public boolean moving;
    public boolean attacking;
    public boolean autoRepeat;
    public boolean hasPendingAttack;
    public int[] pendingArgs;
    public Object path;

    public Unit(int kind, int packedCell, int id) {
        this.kind = (byte)kind;
        this.packedCell = packedCell;
        this.id = id;
        this.actor = new Actor(this);
        actor.active = true;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /* Hands an event and its argument to the unit's script. */
    public final void sendCommand(int command, Object arg) {
        if (vm == null) {
            return;
        }
        synchronized (vm) {
            vm.callByName("UnitCommand", new int[] { vm.registerObject(this), command, vm.registerObject(arg) });
        }
    }

    /* An animation played with this unit as listener reached its end. */
    public void onFrame(int repeatCount, int playerId) {
        sendCommand(10080, new int[] { repeatCount, playerId });
    }

    public void update() {
        actor.update();
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        paintLayer(g, offsetX, offsetY, true);
        actor.draw(g, offsetX, offsetY);
        paintLayer(g, offsetX, offsetY, false);
    }

    /* Paints the attached units behind the unit (behind) or in front of it. */
    public final void paintLayer(Graphics g, int offsetX, int offsetY, boolean behind) {
        for (int i = 0; i < attached.size(); i++) {
            Unit unit = (Unit) attached.elementAt(i);
            if ((unit.actor.posY < actor.posY) == behind) {
                unit.paint(g, offsetX, offsetY);
            }
        }
    }

    public boolean isFocusable() {
        return selectable;
    }

    /* Turns in four directions by axis (true) or by diagonal. */
    public boolean isTargetable() {
        return false;
    }

    public boolean hasFile() {
        return true;
    }

    public final boolean isSettled() {
        return !actor.isBusy();
    }

    public void onVisibilityChanged(boolean visible) {
        actor.visible = visible;
    }

    public void onDetach() {
        for (int i = attached.size() - 1; i >= 0; i--) {
            unlink((Unit) attached.elementAt(i));
        }
    }

    public final void linkTo(Unit unit) {
        if (unit.attachedTo != null) {
            unit.attachedTo.unlink(unit);
        }
        unit.attachedTo = this;
        attached.addElement(unit);
    }

    public final void unlink(Unit unit) {
        attached.removeElement(unit);
        unit.attachedTo = null;
    }

    public final void detach() {
        onDetach();
    }

    public final void destroy() {
        removed = true;
        sendCommand(10020, null);
    }

    public final void moveTo(int x, int y, int walkBase, int standBase, boolean predict, int angle, int startTime, int speed, int fixedTarget) {
        actor.moveToPath(x, y, walkBase, standBase, predict, angle, startTime, speed, this, predict, fixedTarget);
    }

    /* Faces dir and walks or stands, as the keys say. */
    public final void applyMotion(byte dir, boolean moving, boolean attacking, boolean wasMoving) {
        if (dir != actor.dirX || moving != actor.moving) {
            actor.setDirX(dir);
            actor.setZone(dir);
            Actor.startAction(actor, (moving ? baseX : baseY) + dir);
        }
        actor.moving = moving;
        this.moving = moving;
        this.attacking = attacking;
    }

    public final void resetAttack() {
        hasPendingAttack = false;
        pendingArgs = null;
    }

    public final void resetState() {
        resetAttack();
        actor.halt();
        actor.moving = false;
        moving = false;
        attacking = false;
        flags &= 0xfffa;
        pendingMoves.removeAllElements();
    }
}
