/*
 * Drives the locally controlled unit. It turns held keys or a pad direction into a facing and
 * movement flag, and keeps a current target that it picks through GameWorld.levelView. It reports
 * target changes and movement to the game and to the units involved through numbered commands.
 * update runs once per tick and calls updateAttackState, which updates the moving and attacking
 * bits in flags. updateAttackState also decides from distance, elapsed time and state changes
 * whether to send the position again. Layout values are static, so setLayout changes them for
 * every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AutoBattle extends Unit {
    private int lastTime;
    public Unit target;
    /**
     * Set when the current target has been dropped or judged invalid; refreshTarget keeps
     * searching while it is set.
     */
    public boolean retargetPending;
    public boolean selectMode;
    /**
     * Moving state as of the last sent action; when moving stops after that, the next
     * updateAttackState always sends.
     */
    public boolean wasMoving;
    /**
     * Set by movement in update; the next selectNextTarget then prefers
     * levelView.findTarget(false) over stepping to the next unit.
     */
    public boolean switchPending;
    public int sendInterval;
    private int lastX;
    private int lastY;
    /**
     * -1 means no pad input; 0 to 3 are the same direction codes that update assigns to dir.
     */
    public int padDirection = -1;
    public boolean keypadEnabled = false;
    public boolean movementEnabled = true;
    public boolean fireEnabled = true;
    public boolean teamPanelEnabled;
    /**
     * These static layout values are shared by every instance and replaced all together by
     * setLayout.
     */
    public static int cellWidth = 32;
    public static int cellHeight = 16;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int spacingX = 0;
    public static int spacingY = 40;
    public static int paddingX = 16;
    public static int paddingY = 120;
    public static int marginX = 0;
    public static int marginY = 0;

    private AutoBattle(int kind, int id) {
        super(kind, id, id);
    }

    public static final AutoBattle createRole(int id, String name) {
        AutoBattle role = new AutoBattle(0, id);
        role.setName(name);
        // Binds the unit to the VM of the script named "game_role" before the setup commands below
        // are sent to it.
        role.vm = Script.findByName("game_role").vm;
        role.sendCommand(10005, new Integer(id));
        role.sendCommand(10010, null);
        role.retargetPending = true;
        role.selectable = true;
        role.sendInterval = GameConfig.sendInterval;
        role.actor.useSearch = true;
        role.actor.setMoveSpeed(GameConfig.walkSpeed);
        GameConfig.assets.cache.reset();
        return role;
    }

    public final void selectById(int id) {
        Unit unit = GameWorld.getEntityById(id);
        // A missing unit, the unit itself or a removed unit is ignored, leaving both the target
        // and retargetPending unchanged.
        if((unit != null) && (unit != this) && !unit.removed) {
            this.setTarget(unit);
            this.retargetPending = false;
        }
    }

    public static final boolean isValidTarget(Unit unit) {
        // A unit qualifies when it is on the player's team, has kind 1 and is not removed.
        return (GameWorld.player.team == unit.team) && (unit.kind == 1) && !unit.removed;
    }

    public static final boolean isVarSelectMode() {
        // True when the stored "varSelectMode" value is 0.
        return GameUtil.getInt("varSelectMode") == 0;
    }

    private void selectNextTarget() {
        this.retargetPending = false;
        Unit next = null;
        if(GameWorld.levelView != null) {
            if(this.switchPending) {
                Unit found = GameWorld.levelView.findTarget(false);
                // If the scan result is the unit already targeted, the code steps past it with
                // findNext so the switch always changes target. Without a level view the target is
                // cleared.
                next = found == this.target?GameWorld.levelView.findNext(this.target):found;
            }
            else {
                next = GameWorld.levelView.findNext(this.target);
            }
        }

        this.setTarget(next);
        this.switchPending = false;
    }

    public final void selectNearest() {
        this.retargetPending = false;
        Unit next = null;
        if(GameWorld.levelView != null) {
            Unit found = GameWorld.levelView.findNearest();
            // When no nearest unit is found, this falls back to the one after the current target.
            if(found == null) {
                found = GameWorld.levelView.findNext(this.target);
            }

            next = found;
        }

        this.setTarget(next);
        this.switchPending = false;
    }

    public final Unit pickTarget() {
        this.retargetPending = false;
        Unit found = null;
        this.switchPending = false;
        if(GameWorld.levelView != null) {
            found = GameWorld.levelView.findFirst();
            // With a level view but nothing found, the current target is kept; without a level
            // view it is cleared. Either way the return value is what was found.
            if(found != null) {
                this.setTarget(found);
            }
        }
        else {
            this.setTarget(found);
        }

        return found;
    }

    public final void applyLastAttacker() {
        if(AutoBattle.isVarSelectMode()) {
            this.selectNextTarget();
        }
        else {
            // The last attacker is consumed once: its stored id is removed before it is selected,
            // so a later call falls through to selectNextTarget.
            int attackerId = GameUtil.getInt("varLastAttacker");
            if(attackerId != 0) {
                GameUtil.removeValue("varLastAttacker");
                this.selectById(attackerId);
            }
            else {
                this.selectNextTarget();
            }
        }
    }

    public final int getTargetType() {
        int value = -1;
        if(this.target != null) {
            value = this.target.kind;
        }

        return value;
    }

    public final int getTargetId() {
        int value = -1;
        if(this.target != null) {
            value = this.target.id;
        }

        return value;
    }

    public final String getTargetName() {
        String value = null;
        if(this.target != null) {
            value = this.target.name;
        }

        return value;
    }

    public final int getTargetLevel() {
        int value = -1;
        if(this.target != null) {
            value = this.target.level;
        }

        return value;
    }

    public final void setSelectMode(boolean enabled) {
        this.selectMode = enabled;
        if(this.selectMode) {
            this.sendInterval = GameConfig.selectSendInterval;
        }
        else {
            this.sendInterval = GameConfig.sendInterval;
        }
    }

    public final void resetTarget() {
        this.dropTarget();
    }

    public final void selectTarget(int id) {
        Unit unit = GameWorld.getEntityById(id);
        if(GameWorld.levelView != null) {
            // The target becomes the unit that findAfter returns for the one with this id, not
            // necessarily that unit itself.
            unit = GameWorld.levelView.findAfter(unit);
        }

        this.setTarget(unit);
    }

    public final void setLayout(int cellWidth, int cellHeight, int offsetX, int offsetY, int spacingX, int spacingY, int paddingX, int paddingY, int marginX, int marginY) {
        AutoBattle.cellWidth = cellWidth;
        AutoBattle.cellHeight = cellHeight;
        AutoBattle.offsetX = offsetX;
        AutoBattle.offsetY = offsetY;
        AutoBattle.spacingX = spacingX;
        AutoBattle.spacingY = spacingY;
        AutoBattle.paddingX = paddingX;
        AutoBattle.paddingY = paddingY;
        AutoBattle.marginX = marginX;
        AutoBattle.marginY = marginY;
    }

    public final boolean isTargetable() {
        return true;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // Layer true is painted before the actor and layer false after it, which places one layer
        // under the sprite and the other over it.
        this.paintLayer(g, offsetX, offsetY, true);
        this.actor.draw(g, offsetX, offsetY);
        this.paintLayer(g, offsetX, offsetY, false);
    }

    public final void setTarget(Unit unit) {
        // Re-setting the same unit does nothing, so no duplicate commands are sent.
        if(unit != this.target) {
            int targetId = -1;
            byte targetKind = -1;
            if(unit != null) {
                // Only kinds 1 and 3 are reported with their kind and id. For any other unit the
                // game receives {-1, -1}, yet the unit still becomes the target and gets command
                // 10100.
                switch(unit.kind) {
                    case 1: 
                    case 3: {
                        targetKind = unit.kind;
                        targetId = unit.id;
                        break;
                    }
                }
            }

            GameWorld.instance.sendGameCommand(15020, new int[]{targetKind, targetId});
            if(this.target != null) {
                // The old target is sent 10100 with 0 and the new one 10100 with 1, so no more
                // than one unit holds the marked state.
                this.target.sendCommand(10100, new Integer(0));
            }

            if(unit != null) {
                unit.sendCommand(10100, new Integer(1));
            }

            this.target = unit;
        }
    }

    public final void update() {
        super.update();
        this.actor.halt();
        // Input is read only when the unit is not frozen and Script.state is -1. Otherwise only
        // the periodic state sync below runs, using the actor's current motion.
        if((!this.frozen) && (Script.state == -1)) {
            byte dir = this.actor.dirX;
            boolean moving = false;
            boolean wasAttacking = this.attacking;
            boolean wasMoving = this.moving;
            if(this.movementEnabled) {
                // Since && binds before ||, key 1 moves in direction 0 at any time, while key 19
                // or padDirection 0 moves only when keypadEnabled is set. The branch order gives
                // direction 0 priority, then 2, 1 and 3. The other three branches follow the same
                // pattern with their own keys.
                if(((KeyInput.isHeld(19, false)) || (this.padDirection == 0)) && (this.keypadEnabled) || (KeyInput.isHeld(1, false))) {
                    dir = 0;
                    moving = true;
                }
                else if(((KeyInput.isHeld(15, false)) || (this.padDirection == 2)) && (this.keypadEnabled) || (KeyInput.isHeld(2, false))) {
                    dir = 2;
                    moving = true;
                }
                else if(((KeyInput.isHeld(17, false)) || (this.padDirection == 1)) && (this.keypadEnabled) || (KeyInput.isHeld(3, false))) {
                    dir = 1;
                    moving = true;
                }
                else if(((KeyInput.isHeld(13, false)) || (this.padDirection == 3)) && (this.keypadEnabled) || (KeyInput.isHeld(0, false))) {
                    dir = 3;
                    moving = true;
                }
            }

            // Needs a target; the fire key sends command 10140 to the target itself.
            if((this.fireEnabled) && (KeyInput.isHeld(4, true)) && (this.target != null)) {
                this.target.sendCommand(10140, null);
            }

            if(moving) {
                this.switchPending = true;
            }

            // The target is checked for range and validity while the actor is moving or an attack
            // is pending.
            if((this.actor.moving) || (this.hasPendingAttack)) {
                this.refreshTarget();
            }

            // Moving cancels a pending attack, and its arguments are sent again as command 10121.
            if((moving) && (this.hasPendingAttack)) {
                int[] args = this.pendingArgs;
                this.resetAttack();
                if(args != null) {
                    this.sendCommand(10121, args);
                }
            }

            // Moving input while the actor is not moving, with movement enabled, raises game
            // command 15040.
            if((moving) && !this.actor.moving && (this.movementEnabled)) {
                GameWorld.instance.sendGameCommand(15040, null);
            }

            this.updateAttackState(moving, wasAttacking, dir);
            this.applyMotion(dir, moving, wasAttacking, wasMoving);
        }
        else {
            this.updateAttackState(this.actor.moving, this.attacking, this.actor.dirX);
        }
    }

    public final void refreshTarget() {
        if((this.target != null) && (this.target != this) && !this.target.dead) {
            // A target farther away than GameConfig.targetRange is dropped. A null, dead or self
            // target also triggers a new search.
            if((GameUtil.distance(this.target.actor.posX, this.target.actor.posY, this.actor.posX, this.actor.posY) > GameConfig.targetRange)) {
                this.setTarget(null);
                this.retargetPending = true;
            }
        }
        else {
            this.retargetPending = true;
        }

        // retargetPending is not cleared here, so each call searches again until a selection
        // method clears it.
        if(this.retargetPending) {
            Unit next = null;
            if(GameWorld.levelView != null) {
                next = GameWorld.levelView.findTarget(true);
            }

            this.setTarget(next);
        }
    }

    public final void dropTarget() {
        if(this.target != null) {
            // Sends the same notifications as setTarget(null), then asks for a new target.
            GameWorld.instance.sendGameCommand(15020, new int[]{-1, -1});
            this.target.sendCommand(10100, new Integer(0));
            this.target = null;
        }

        this.retargetPending = true;
    }

    public final void updateAttackState(boolean moving, boolean attacking, int dir) {
        // Entries 1 and 2 of the returned position are used as x and y for the distance checks and
        // the sent action.
        int[] position = this.actor.getPositionAt(0);
        int movedX = Math.abs(position[1] - this.lastX);
        int movedY = Math.abs(position[2] - this.lastY);
        boolean send = false;
        // bit 0 marks moving, bit 2 marks attacking
        if(moving != this.actor.moving) {
            if(moving) {
                this.flags |= 1;
            }
            else {
                this.flags &= 0xfffe;
            }
        }

        // A change of attack state is sent at once through sendToggle and restarts the send timer.
        if(attacking != this.attacking) {
            if(attacking) {
                this.flags |= 4;
            }
            else {
                this.flags &= 0xfffb;
            }

            GameUtil.sendToggle(dir, position[1], position[2], attacking);
            this.lastTime = KeyInput.now();
        }

        // With autoRepeat, the state is resent every repeatInterval. Otherwise a send needs a
        // trigger and at least sendInterval since the last one. If the last send was at x 100 and
        // x is now 110, movedX is 10, and that is a trigger once it exceeds moveThreshold.
        if((this.autoRepeat) && (KeyInput.now() - this.lastTime > GameConfig.repeatInterval)) {
            send = true;
        }
        else if(((movedX > GameConfig.moveThreshold) || (movedY > GameConfig.moveThreshold) || (KeyInput.now() - this.lastTime > GameConfig.syncInterval) || (this.actor.moving != moving) || (this.actor.dirX != dir)) && (KeyInput.now() - this.lastTime > this.sendInterval)) {
            send = true;
        }

        // Stopping after a movement send always sends, so the final position is reported.
        if((this.wasMoving) && !moving) {
            send = true;
        }

        if(send) {
            this.wasMoving = moving;
            // When a path is set, the action is sent only from a walkable cell. The vibration and
            // the updates to timer and last position below still happen when it is skipped.
            if(this.path != null) {
                if(GameWorld.levelView.isWalkable(this.actor.posX, this.actor.posY)) {
                    GameUtil.sendAction(dir, position[1], position[2], this.flags);
                }
            }
            else {
                GameUtil.sendAction(dir, position[1], position[2], this.flags);
            }

            Haptics.vibrate(2);
            this.lastTime = KeyInput.now();
            this.lastX = position[1];
            this.lastY = position[2];
        }
    }
}
