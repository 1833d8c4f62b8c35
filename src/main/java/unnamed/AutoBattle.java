package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AutoBattle extends Unit {
    private int lastTime;
    public Unit target;
    public boolean retargetPending;
    public boolean selectMode;
    public boolean wasMoving;
    public boolean switchPending;
    public int cursorColor;
    private int lastX;
    private int lastY;
    public int preferredSkill = -1;
    public boolean preferBasic = false;
    public boolean autoCastEnabled = true;
    public boolean autoAttackEnabled = true;
    public boolean teamPanelEnabled;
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

    private AutoBattle(int arg1, int arg2) {
        super(arg1, arg2, arg2);
    }

    public static final AutoBattle createRole(int arg0, String arg1) {
        AutoBattle v0 = new AutoBattle(0, arg0);
        v0.setName(arg1);
        v0.vm = Script.findByName("game_role").vm;
        v0.sendCommand(10005, new Integer(arg0));
        v0.sendCommand(10010, ((Object)null));
        v0.retargetPending = true;
        v0.selectable = true;
        v0.cursorColor = GameConfig.sendInterval;
        v0.actor.useSearch = true;
        v0.actor.setMoveSpeed(GameConfig.walkSpeed);
        GameConfig.assets.cache.reset();
        return v0;
    }

    public final void selectById(int arg2) {
        Unit v2 = GameWorld.getEntityById(arg2);
        if((v2 != null) && (v2 != this) && !v2.removed) {
            this.setTarget(v2);
            this.retargetPending = false;
        }
    }

    public static final boolean isValidTarget(Unit arg3) {
        return (GameWorld.player.team == arg3.team) && (arg3.kind == 1) && !arg3.removed;
    }

    public static final boolean isVarSelectMode() {
        return GameUtil.getInt("varSelectMode") == 0?true:false;
    }

    private void selectNextTarget() {
        this.retargetPending = false;
        Unit v2 = null;
        if(GameWorld.levelView != null) {
            if(this.switchPending) {
                Unit v0 = GameWorld.levelView.findTarget(false);
                v2 = v0 == this.target?GameWorld.levelView.findNext(this.target):v0;
            }
            else {
                v2 = GameWorld.levelView.findNext(this.target);
            }
        }

        this.setTarget(v2);
        this.switchPending = false;
    }

    public final void selectNearest() {
        this.retargetPending = false;
        Unit v2 = null;
        if(GameWorld.levelView != null) {
            Unit v0 = GameWorld.levelView.findNearest();
            if(v0 == null) {
                v0 = GameWorld.levelView.findNext(this.target);
            }

            v2 = v0;
        }

        this.setTarget(v2);
        this.switchPending = false;
    }

    public final Unit pickTarget() {
        this.retargetPending = false;
        Unit v0 = null;
        this.switchPending = false;
        if(GameWorld.levelView != null) {
            v0 = GameWorld.levelView.findFirst();
            if(v0 != null) {
                this.setTarget(v0);
            }
        }
        else {
            this.setTarget(v0);
        }

        return v0;
    }

    public final void applyLastAttacker() {
        if(AutoBattle.isVarSelectMode()) {
            this.selectNextTarget();
        }
        else {
            int v0 = GameUtil.getInt("varLastAttacker");
            if(v0 != 0) {
                GameUtil.removeValue("varLastAttacker");
                this.selectById(v0);
            }
            else {
                this.selectNextTarget();
            }
        }
    }

    public final int getTargetType() {
        int v0 = -1;
        if(this.target != null) {
            v0 = this.target.kind;
        }

        return v0;
    }

    public final int getTargetId() {
        int v0 = -1;
        if(this.target != null) {
            v0 = this.target.id;
        }

        return v0;
    }

    public final String getTargetName() {
        String v0 = null;
        if(this.target != null) {
            v0 = this.target.name;
        }

        return v0;
    }

    public final int getTargetLevel() {
        int v0 = -1;
        if(this.target != null) {
            v0 = this.target.level;
        }

        return v0;
    }

    public final void setSelectMode(boolean arg2) {
        this.selectMode = arg2;
        if(this.selectMode) {
            this.cursorColor = GameConfig.selectSendInterval;
        }
        else {
            this.cursorColor = GameConfig.sendInterval;
        }
    }

    public final void resetTarget() {
        this.dropTarget();
    }

    public final void selectTarget(int arg2) {
        Unit v1 = GameWorld.getEntityById(arg2);
        if(GameWorld.levelView != null) {
            v1 = GameWorld.levelView.findAfter(v1);
        }

        this.setTarget(v1);
    }

    public final void setLayout(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10) {
        AutoBattle.cellWidth = arg1;
        AutoBattle.cellHeight = arg2;
        AutoBattle.offsetX = arg3;
        AutoBattle.offsetY = arg4;
        AutoBattle.spacingX = arg5;
        AutoBattle.spacingY = arg6;
        AutoBattle.paddingX = arg7;
        AutoBattle.paddingY = arg8;
        AutoBattle.marginX = arg9;
        AutoBattle.marginY = arg10;
    }

    public final boolean isTargetable() {
        return true;
    }

    public final void paint(Graphics arg4, int arg5, int arg6) {
        this.paintLayer(arg4, arg5, arg6, true);
        this.actor.draw(arg4, arg5, arg6);
        this.paintLayer(arg4, arg5, arg6, false);
    }

    public final void setTarget(Unit arg6) {
        if(arg6 != this.target) {
            int v0 = -1;
            byte v2 = -1;
            if(arg6 != null) {
                Unit v1 = arg6;
                switch(arg6.kind) {
                    case 1: 
                    case 3: {
                        v2 = v1.kind;
                        v0 = v1.id;
                        break;
                    }
                }
            }

            GameWorld.instance.sendGameCommand(15020, new int[]{v2, v0});
            if(this.target != null) {
                this.target.sendCommand(10100, new Integer(0));
            }

            if(arg6 != null) {
                arg6.sendCommand(10100, new Integer(1));
            }

            this.target = arg6;
        }
    }

    public final void update() {
        super.update();
        this.actor.halt();
        if((!this.frozen) && (Script.state == -1)) {
            byte v0 = this.actor.dirX;
            boolean v2 = false;
            boolean v5 = this.attacking;
            boolean v6 = this.moving;
            if(this.autoCastEnabled) {
                if(((KeyInput.isHeld(19, false)) || (this.preferredSkill == 0)) && (this.preferBasic) || (KeyInput.isHeld(1, false))) {
                    v0 = 0;
                    v2 = true;
                }
                else if(((KeyInput.isHeld(15, false)) || (this.preferredSkill == 2)) && (this.preferBasic) || (KeyInput.isHeld(2, false))) {
                    v0 = 2;
                    v2 = true;
                }
                else if(((KeyInput.isHeld(17, false)) || (this.preferredSkill == 1)) && (this.preferBasic) || (KeyInput.isHeld(3, false))) {
                    v0 = 1;
                    v2 = true;
                }
                else if(((KeyInput.isHeld(13, false)) || (this.preferredSkill == 3)) && (this.preferBasic) || (KeyInput.isHeld(0, false))) {
                    v0 = 3;
                    v2 = true;
                }
            }

            if((this.autoAttackEnabled) && (KeyInput.isHeld(4, true)) && (this.target != null)) {
                Unit v1 = this.target;
                v1.sendCommand(10140, ((Object)null));
            }

            if(v2) {
                this.switchPending = true;
            }

            if((this.actor.moving) || (this.hasPendingAttack)) {
                this.refreshTarget();
            }

            if((v2) && (this.hasPendingAttack)) {
                int[] v3 = this.pendingArgs;
                this.resetAttack();
                if(v3 != null) {
                    this.sendCommand(10121, v3);
                }
            }

            if((v2) && !this.actor.moving && (this.autoCastEnabled)) {
                GameWorld.instance.sendGameCommand(15040, null);
            }

            this.updateAttackState(v2, v5, v0);
            this.applyMotion(v0, v2, v5, v6);
        }
        else {
            this.updateAttackState(this.actor.moving, this.attacking, this.actor.dirX);
        }
    }

    public final void refreshTarget() {
        if((this.target != null) && (this.target != this) && !this.target.dead) {
            if((GameUtil.distance(this.target.actor.posX, this.target.actor.posY, this.actor.posX, this.actor.posY) > GameConfig.targetRange)) {
                this.setTarget(null);
                this.retargetPending = true;
            }
        }
        else {
            this.retargetPending = true;
        }

        if(this.retargetPending) {
            Unit v1 = null;
            if(GameWorld.levelView != null) {
                v1 = GameWorld.levelView.findTarget(true);
            }

            this.setTarget(v1);
        }
    }

    public final void dropTarget() {
        if(this.target != null) {
            GameWorld.instance.sendGameCommand(15020, new int[]{-1, -1});
            this.target.sendCommand(10100, new Integer(0));
            this.target = null;
        }

        this.retargetPending = true;
    }

    public final void updateAttackState(boolean arg4, boolean arg5, int arg6) {
        boolean v1;
        int[] v0 = this.actor.getPositionAt(0);
        int v3 = Math.abs(v0[1] - this.lastX);
        int v7 = Math.abs(v0[2] - this.lastY);
        boolean v2 = false;
        // bit 0 marks moving, bit 2 marks attacking
        if(arg4 != this.actor.moving) {
            if(arg4) {
                this.flags |= 1;
            }
            else {
                this.flags &= 0xfffe;
            }
        }

        if(arg5 != this.attacking) {
            if(arg5) {
                this.flags |= 4;
            }
            else {
                this.flags &= 0xfffb;
            }

            GameUtil.sendToggle(arg6, v0[1], v0[2], arg5);
            this.lastTime = KeyInput.now();
        }

        if((this.autoRepeat) && (KeyInput.now() - this.lastTime > GameConfig.repeatInterval)) {
            v2 = true;
        }
        else if(((v3 > GameConfig.moveThreshold) || (v7 > GameConfig.moveThreshold) || (KeyInput.now() - this.lastTime > GameConfig.syncInterval) || (this.actor.moving != arg4) || (this.actor.dirX != arg6)) && (KeyInput.now() - this.lastTime > this.cursorColor)) {
            v2 = true;
        }

        if((this.wasMoving) && !arg4) {
            v2 = true;
        }

        if(v2) {
            if(arg4) {
                v1 = true;
            }
            else {
                v1 = false;
            }

            this.wasMoving = v1;
            if(this.path != null) {
                if(GameWorld.levelView.isWalkable(this.actor.posX, this.actor.posY)) {
                    GameUtil.sendAction(arg6, v0[1], v0[2], this.flags);
                }
            }
            else {
                GameUtil.sendAction(arg6, v0[1], v0[2], this.flags);
            }

            Haptics.vibrate(2);
            this.lastTime = KeyInput.now();
            this.lastX = v0[1];
            this.lastY = v0[2];
        }
    }
}
