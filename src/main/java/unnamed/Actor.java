/*
 * Gives one game unit its on-screen presence: a depth-ordered list of animation players with a
 * name index, stacked text labels with icons, floating draw effects, a speech bubble and an HP/MP
 * bar, plus the unit's movement. Free movement turns moveSpeed and moveBonus into whole steps on
 * each update and can check them against GameWorld.resolveMove. Scripted movement goes through the
 * inner Mover, which moves from a start point to a target by elapsed time, or by accumulated steps
 * for units of kind 0, and can chain a second leg. update() is meant to run every tick to advance
 * movement, sprites, effect timers and the bubble, and draw() then paints everything relative to a
 * camera origin. The sprite bounding box is cached in bounds and rebuilt lazily whenever
 * boundsDirty has been set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Draw order of the animation players; spritesByName indexes the same objects by spriteName,
     * and addSprite/removeSprite keep the two in step.
     */
    private Vector sprites;
    private Hashtable spritesByName;
    public int posX;
    public int posY;
    public byte dirX;
    public byte dirY;
    public byte zone;
    public short moveSpeed;
    public short moveBonus;
    public boolean moving;
    public boolean visible;
    public boolean active;
    public boolean useSearch;
    /**
     * Union of the visible sprites' frame rects as {x offset, y offset, width, height} relative to
     * posX/posY; read it only after checking boundsDirty.
     */
    private int[] bounds;
    /**
     * Each entry is Object[]{String text, Integer color, Sprite icon sheet or null, int[] packed
     * icon frames}, as built by addLabel.
     */
    private Vector labels;
    /**
     * As drawLabels and draw read it: [0] picks the label anchor, [1] is the extra gap between
     * label rows, [2] picks outlined (0) or plain (1) text, [3]/[4] offset the anchor, and [5]
     * picks when and how labels are painted relative to the sprites.
     */
    public int[] layout;
    /**
     * Gates label drawing; when false drawLabels paints nothing and sets textBottom to 0.
     */
    public boolean timed;
    /**
     * Height that the painted label stack reaches above the sprite's top edge, recomputed on each
     * label pass.
     */
    public int textBottom;
    /**
     * effects holds DrawCommands that are being played; pendingEffects holds Object[]{DrawCommand,
     * Integer countdown} entries waiting to be released one at a time by update().
     */
    private Vector effects;
    private Vector pendingEffects;
    /**
     * Queued draw offsets, each int[]{startFrame, endFrame, direction, counter}; draw() applies
     * only the head entry and counts its [3] up to [1].
     */
    private Vector frames;
    public int levelId;
    public int instanceId;
    /**
     * movedSteps is the whole number of steps earned in the last stepMovement call; movedRemainder
     * carries the leftover hundredths of a step into the next call.
     */
    private int movedSteps;
    private int movedRemainder;
    /**
     * Set by update() when any sprite reported a pending callback during that tick; read by
     * isBusy.
     */
    private boolean hasActiveEffect;
    public int ticks;
    public boolean boundsDirty;
    /**
     * Reused array returned by getWorldBounds, so each caller sees it overwritten by the next
     * call.
     */
    public int[] worldBounds;
    /**
     * Handle from BubbleManager for the current speech bubble, or -1 when there is none.
     */
    private int bubbleId;
    public String[] bubbleLines;
    /**
     * Shared by every actor; drawHpBar raises them to 40x5 once the screen is 480 or more pixels
     * wide, and nothing shown sets them back.
     */
    public static int barWidth = 20;
    public static int barHeight = 3;
    /**
     * Cached value of the NEED_DRAW_HP_MP_2011 setting: -1 means not read yet, 1 means HP/MP bars
     * are suppressed for all actors.
     */
    private static int hpBarState = -1;
    /**
     * Per-actor cache of whether the unit id is in the attendant bag: -1 unknown, 0 absent (no
     * bar), 1 present (bar drawn).
     */
    private int attendantState;
    public Mover mover;

    /**
     * posX starts at -1000, and levelId, instanceId and bubbleId start at -1; the Mover is bound
     * to the owning unit, whose kind and stopped flag later steer how it moves.
     */
    public Actor(Unit owner) {
        this.sprites = new Vector();
        this.spritesByName = new Hashtable();
        this.posX = -1000;
        this.bounds = new int[4];
        this.labels = new Vector();
        this.layout = new int[6];
        this.effects = new Vector();
        this.pendingEffects = new Vector();
        this.frames = new Vector();
        this.levelId = -1;
        this.instanceId = -1;
        this.boundsDirty = false;
        this.worldBounds = new int[4];
        this.bubbleId = -1;
        this.bubbleLines = null;
        this.attendantState = -1;
        this.mover = new Mover();
        this.mover.unit = owner;
    }

    /**
     * The single scripted-movement state of this actor; moveToPath fills it, computePosition sets
     * the time window, update moves the owner towards the target and finish ends the leg or starts
     * the next one.
     */
    private final class Mover {
        private final Actor owner;
        public Unit unit;
        /**
         * Current leg: straight line from start to target, covering distance at speed units per
         * second, scheduled between startTime and endTime in KeyInput.now() time.
         */
        public int startX;
        public int startY;
        public int targetX;
        public int targetY;
        public int startTime;
        public int endTime;
        public int speed;
        public int distance;
        // a second leg towards aimX/aimY follows the current one
        public boolean hasNextLeg;
        public int aimX;
        public int aimY;
        public int aimSpeed;
        // turn towards angle when the movement finishes
        public boolean faceAngle;
        public int angle;
        public boolean active;
        /**
         * Unit given to moveToPath; its isTargetable() result decides whether dirX or dirY is
         * added to the action offset.
         */
        public Unit target;
        /**
         * offsetForward is added to the facing to choose the action played while moving,
         * offsetBack the one played on arrival.
         */
        public int offsetForward;
        public int offsetBack;
        /**
         * Set by beginAction once an action was actually played; while it is false, update keeps
         * recomputing the facing and retrying the action every tick.
         */
        public boolean placed;
        /**
         * Scratch array reused for direction results, so callers of computePosition must read it
         * before the next call.
         */
        public int[] pos;

        {
            this.owner = Actor.this;
            this.hasNextLeg = false;
            this.faceAngle = false;
            this.pos = new int[2];
        }

        /**
         * pos is first loaded with the owner's current directions, so a zero-length leg returns
         * the facing unchanged and leaves the times alone.
         */
        public final int[] computePosition() {
            this.pos[0] = getDirX(owner);
            this.pos[1] = getDirY(owner);
            this.distance = GameUtil.distance(this.startX, this.startY, this.targetX, this.targetY);
            if (this.distance > 0) {
                this.startTime = KeyInput.now();
                this.endTime = this.startTime;
                // Restarts the step counter that the kind-0 branch of update uses as travelled
                // distance.
                owner.ticks = 0;
                // Effective speed is speed scaled by the percent bonus; e.g. distance 120, speed
                // 60 and bonus 50 give 90 units/s and endTime = start + 120000/90 = start + 1333
                // ms, while speed 0 or bonus -100 or lower leaves endTime equal to startTime.
                if (this.speed != 0 && getMoveBonus(owner) > -100) {
                    this.endTime += (((this.distance * 1000) / ((this.speed * (100 + getMoveBonus(owner))) / 100)));
                }
                GameUtil.directionBetween(getDirX(owner), getDirY(owner), this.startX, this.startY, this.targetX, this.targetY, this.pos);
            }
            return this.pos;
        }

        public final void update() {
            // Kind-0 units advance by the steps their actor earned this tick instead of by elapsed
            // time.
            if (this.unit.kind == 0) {
                if (this.unit.stopped) {
                    setPosX(owner, this.targetX);
                    setPosY(owner, this.targetY);
                    finish(true);
                    return;
                }
                int moveX = this.targetX - this.startX;
                int moveY = this.targetY - this.startY;
                // Steps are read from the unit's own actor, then clamped to distance so the final
                // tick lands exactly on the target.
                owner.ticks += getMovedSteps(this.unit.actor);
                int tick = owner.ticks;
                if (tick > this.distance) {
                    tick = this.distance;
                }
                int newX;
                int newY;
                if (this.distance == 0) {
                    newX = this.targetX;
                    newY = this.targetY;
                } else {
                    // Linear interpolation; e.g. start (0,0), target (30,40), distance 50 and 20
                    // ticks give (12,16).
                    newX = this.startX + ((tick * moveX) / this.distance);
                    newY = this.startY + ((tick * moveY) / this.distance);
                }
                setPosX(owner, newX);
                setPosY(owner, newY);
                if (tick == this.distance) {
                    finish(true);
                    return;
                }
                // Facing is refreshed only until an action has been placed, so a missing sprite
                // makes the action be retried on the next tick.
                if (!this.unit.actor.mover.placed) {
                    GameUtil.directionBetween(getDirX(this.unit.actor), getDirY(this.unit.actor), getPosX(owner), getPosY(owner), this.targetX, this.targetY, this.pos);
                    this.unit.actor.setDirX(this.pos[0]);
                    this.unit.actor.setZone(this.pos[0]);
                    this.unit.actor.setDirY(this.pos[1]);
                    startAction(this.unit.actor, this.offsetForward + getDirX(owner));
                }
            } else if (KeyInput.now() <= this.endTime && !this.unit.stopped) {
                // Already at the target: nothing is recomputed until the window closes and the
                // else branch snaps and finishes.
                if (getPosX(owner) == this.targetX && getPosY(owner) == this.targetY) {
                    return;
                }
                int elapsed = KeyInput.now() - this.startTime;
                int moveX = this.targetX - this.startX;
                int moveY = this.targetY - this.startY;
                // Distance covered so far; e.g. 500 ms elapsed at speed 60 and bonus 0 gives tick
                // 30. The endTime check above bounds it, so it is not clamped here.
                int tick = ((elapsed * ((this.speed * (100 + getMoveBonus(owner))) / 100)) / 1000);
                int newX;
                int newY;
                if (this.distance == 0) {
                    newX = this.targetX;
                    newY = this.targetY;
                } else {
                    newX = this.startX + ((tick * moveX) / this.distance);
                    newY = this.startY + ((tick * moveY) / this.distance);
                }
                setPosX(owner, newX);
                setPosY(owner, newY);
                if (!owner.mover.placed) {

                    GameUtil.directionBetween(getDirX(owner), getDirY(owner), getPosX(owner), getPosY(owner), this.targetX, this.targetY, this.pos);
                    owner.setDirX(this.pos[0]);
                    owner.setZone(this.pos[0]);
                    owner.setDirY(this.pos[1]);
                    if (this.target.isTargetable()) {
                        startAction(owner, this.offsetForward + getDirX(owner));
                    } else {
                        startAction(owner, this.offsetForward + getDirY(owner));
                    }
                }
            } else {
                // Window over or unit stopped: snap onto the target and end the leg.
                setPosX(owner, this.targetX);
                setPosY(owner, this.targetY);
                finish(true);
            }
        }

        /**
         * With a queued second leg it restarts from the current position towards aimX/aimY at
         * aimSpeed and stays active; otherwise it deactivates, optionally turns to angle, and
         * plays the arrival action.
         */
        public final void finish(boolean isFinished) {
            if (this.hasNextLeg) {
                this.startX = getPosX(owner);
                this.startY = getPosY(owner);
                this.targetX = this.aimX;
                this.targetY = this.aimY;
                this.speed = this.aimSpeed;
                this.hasNextLeg = false;
                this.active = true;
                int[] newPosition = this.computePosition();
                owner.setDirX(newPosition[0]);
                owner.setZone(newPosition[0]);
                owner.setDirY(newPosition[1]);
                if (this.target.isTargetable()) {
                    startAction(owner, this.offsetForward + getDirX(owner));
                    return;
                }
                startAction(owner, this.offsetForward + getDirY(owner));
                return;
            }
            this.active = false;
            if (this.faceAngle) {
                // Builds a point offsetScale units away along angle (cosDeg/sinDeg results are
                // divided by 10000 here) only to get a direction to face; the position itself does
                // not change.
                int tmpTargetX = getPosX(owner) + (int) ((long) GameConfig.offsetScale * GameUtil.cosDeg(this.angle) / 10000L);
                int tmpTargetY = getPosY(owner) + (int) ((long) GameConfig.offsetScale * GameUtil.sinDeg(this.angle) / 10000L);
                GameUtil.directionBetween(getDirX(owner), getDirY(owner), getPosX(owner), getPosY(owner), tmpTargetX, tmpTargetY, this.pos);
                owner.setDirX(this.pos[0]);
                owner.setZone(this.pos[0]);
                owner.setDirY(this.pos[1]);
            }
            // The arrival action needs a target; with a null target the actor keeps whatever
            // action it was playing.
            if (isFinished && this.target != null) {
                if (this.target.isTargetable()) {
                    startAction(owner, this.offsetBack + getDirX(owner));
                    return;
                }
                startAction(owner, this.offsetBack + getDirY(owner));
            }
        }
    }

    /**
     * Values are narrowed to short. Movement math treats moveBonus as a percent: effective speed =
     * moveSpeed * (100 + moveBonus) / 100.
     */
    public final void setMoveSpeed(int speed) {
        this.moveSpeed = (short) speed;
    }

    public final void setMoveBonus(int bonus) {
        this.moveBonus = (short) bonus;
    }

    /**
     * Returns null when no sprite has that name.
     */
    public final AnimPlayer getSprite(String spriteName) {
        return (AnimPlayer) this.spritesByName.get(spriteName);
    }

    /**
     * A second sprite with an already-used name is ignored, so the first one added keeps the name.
     */
    public final void addSprite(AnimPlayer sprite) {
        if (!this.spritesByName.containsKey(sprite.spriteName)) {
            this.sprites.addElement(sprite);
            this.spritesByName.put(sprite.spriteName, sprite);
        }
    }

    /**
     * Drops the name from the index and removes only the first list entry with that name.
     */
    public final void removeSprite(String spriteName) {
        this.spritesByName.remove(spriteName);
        int indexToRemove = -1;
        int size = this.sprites.size();
        for (int i = 0; i < size; ++i) {
            AnimPlayer sprite = (AnimPlayer) this.sprites.elementAt(i);
            if (sprite.spriteName.equals(spriteName)) {
                indexToRemove = i;
                break;
            }
        }
        if (indexToRemove >= 0) {
            this.sprites.removeElementAt(indexToRemove);
        }
    }

    /**
     * Builds a fresh Vector on each call; the order follows the Hashtable, not the draw order.
     */
    public final Vector getSpriteNames() {
        Vector v = new Vector();
        Enumeration keys = this.spritesByName.keys();
        while (keys.hasMoreElements()) {
            v.addElement(keys.nextElement());
        }
        return v;
    }

    /**
     * Reports the named sprite's isAtEnd() result, and false when no sprite has that name.
     */
    public final boolean isSpriteVisible(String spriteName) {
        AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
        if (sprite != null) {
            return sprite.isAtEnd();
        }
        return false;
    }

    /**
     * First sprite in draw order that is visible and not locked, or null.
     */
    public final AnimPlayer findVisibleSprite() {
        AnimPlayer sprite = null;
        for (int i = 0; i < this.sprites.size(); ++i) {
            AnimPlayer temp = (AnimPlayer) this.sprites.elementAt(i);
            if (temp.visible && !temp.locked) {
                sprite = temp;
                break;
            }
        }
        return sprite;
    }

    public final void showSprite(String spriteName) {
        AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
        if (sprite != null) {
            sprite.visible = true;
        }
    }

    public final void hideSprite(String spriteName) {
        AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
        if (sprite != null) {
            sprite.visible = false;
        }
    }

    /**
     * Nothing shown here clears locked; a locked sprite is skipped by findVisibleSprite.
     */
    public final void lockSprite(String spriteName) {
        AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
        if (sprite != null) {
            sprite.locked = true;
        }
    }

    /**
     * Only stores the depth; sortSprites must be called afterwards for the draw order to change.
     */
    public final void setSpriteOrder(String spriteName, int order) {
        AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
        if (sprite != null) {
            sprite.depth = order;
        }
    }

    /**
     * Puts sprites in ascending depth, so lower depths are painted first. For each slot i it swaps
     * in any later sprite with a smaller depth; e.g. depths [3,1,2] become [1,3,2] after i=0 and
     * [1,2,3] after i=1.
     */
    public final void sortSprites() {
        int size = this.sprites.size();
        for (int i = 0; i < size - 1; ++i) {
            AnimPlayer currentSprite = (AnimPlayer) this.sprites.elementAt(i);
            for (int j = i + 1; j < size; ++j) {
                AnimPlayer nextSprite = (AnimPlayer) this.sprites.elementAt(j);
                if (currentSprite.depth > nextSprite.depth) {
                    this.sprites.setElementAt(currentSprite, j);
                    this.sprites.setElementAt(nextSprite, i);
                    currentSprite = nextSprite;
                }
            }
        }
    }

    public final boolean hasSprite(String spriteName) {
        return this.spritesByName.get(spriteName) != null;
    }

    /**
     * With applyToAll the name is ignored and every sprite plays the action. listener is cast to
     * FrameListener, so any other non-null type throws ClassCastException. Bounds are marked dirty
     * because the frames may change size.
     */
    public final void applySpriteAction(String spriteName, int action, int value1, int value2, Object listener, boolean applyToAll) {
        if (applyToAll) {
            int size = this.sprites.size();
            for (int i = 0; i < size; ++i) {
                AnimPlayer sprite = (AnimPlayer) this.sprites.elementAt(i);
                sprite.play(action, value1, value2, (FrameListener) listener);
            }
        } else {
            AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
            if (sprite != null) {
                sprite.play(action, value1, value2, (FrameListener) listener);
            }
        }
        this.boundsDirty = true;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Returns {dirX, x, y} for a point distance times one sprite width (x) or height (y) ahead
     * along dirX; both axes use dirX.
     */
    public final int[] getPositionAt(int distance) {
        if (this.boundsDirty) {
            this.recomputeBounds();
        }
        int newX = this.posX + (GameUtil.scaleDirDeltaA((byte) 0, this.dirX, this.bounds[2]) * distance);
        int newY = this.posY + (GameUtil.scaleDirDeltaA((byte) 1, this.dirX, this.bounds[3]) * distance);
        return new int[]{this.dirX, newX, newY};
    }

    public final void setDirX(int dir) {
        this.dirX = (byte) dir;
    }

    /**
     * Every caller shown passes the same value it passes to setDirX.
     */
    public final void setZone(int zone) {
        this.zone = (byte) zone;
    }

    public final void setDirY(int dirY) {
        this.dirY = (byte) dirY;
    }

    /**
     * Each icons entry packs an optional overlay frame in the high 16 bits and the frame in the
     * low 16 bits; e.g. 0xFFFF0005 gives overlay -1 (none) and frame 5.
     */
    public final void addLabel(String text, int color, Sprite iconSheet, int[] icons) {
        this.labels.addElement(new Object[]{text, new Integer(color), iconSheet, icons});
    }

    public final void clearLabels() {
        this.labels.removeAllElements();
    }

    /**
     * The sprite argument is the sheet index passed on to setFrameOverride, not an AnimPlayer;
     * unknown names change nothing.
     */
    public final void setSpriteValues(String spriteName, int sprite, int frame, int replacement, int offset) {
        AnimPlayer player = new AnimPlayer(spriteName);
        player = (AnimPlayer) this.spritesByName.get(spriteName);
        if (player != null) {
            player.setFrameOverride(sprite, frame, replacement, offset);
        }
    }

    public final void addSpriteEffect(String spriteName, String effectName) {
        AnimPlayer sprite = (AnimPlayer) this.spritesByName.get(spriteName);
        if (sprite != null) {
            sprite.addEffect(effectName);
        }
    }

    /**
     * Type 0 carries a numeric value, any other type a key string; the command then waits in the
     * pending queue.
     */
    public final void addEffect(byte type, String key, int value, int style, int rise, int duration, int mode, int delay) {
        DrawCommand info = new DrawCommand();
        info.type = type;
        if (info.type == 0) {
            info.value = value;
        } else {
            info.key = key;
        }
        info.style = style;
        info.rise = rise;
        info.duration = duration;
        info.mode = mode;
        info.delay = delay;
        this.queueEffect(info);
    }

    /**
     * floatFrames only adds to the total duration; drawEffects reads the float phase from the
     * frames left after rise and hold.
     */
    public final void addAnimatedEffect(byte type, String key, int value, int style, int directionX, int riseFrames, int riseSpeed, int holdFrames, int floatFrames, int floatSpeed, int mode, int delay) {
        DrawCommand data = new DrawCommand();
        data.type = type;
        if (data.type == 0) {
            data.value = value;
        } else {
            data.key = key;
        }
        data.directionX = directionX;
        data.style = style;
        data.riseFrames = riseFrames;
        data.riseSpeed = riseSpeed;
        data.holdFrames = holdFrames;
        data.floatSpeed = floatSpeed;
        data.mode = mode;
        data.animated = true;
        data.duration = riseFrames + floatFrames + holdFrames;
        data.delay = delay;
        this.queueEffect(data);
    }

    /**
     * An effect equal to one already playing or already pending is dropped. New ones wait
     * GameConfig.effectDuration updates once they reach the head of the queue.
     */
    private void queueEffect(DrawCommand d) {
        int i = 0;
        for (int effectCount = this.effects.size(); i < effectCount; ++i) {
            if (((DrawCommand) this.effects.elementAt(i)).equals(d)) {
                return;
            }
        }
        int itemSize = this.pendingEffects.size();
        for (int ii = 0; ii < itemSize; ++ii) {
            if (((DrawCommand) ((Object[]) this.pendingEffects.elementAt(ii))[0]).equals(d)) {
                return;
            }
        }
        this.pendingEffects.addElement(new Object[]{d, new Integer(GameConfig.effectDuration)});
    }

    /**
     * Text is split on newlines; the previous bubble handle is released before a new one is
     * created, so the actor holds at most one.
     */
    public final void setBubbleText(String textValue, int bubbleType) {
        this.bubbleLines = null;
        this.bubbleLines = GameUtil.splitString(textValue, '\n');
        if (this.bubbleId != -1) {
            BubbleManager.release(this.bubbleId);
        }
        this.bubbleId = BubbleManager.create(bubbleType);
    }

    public final void drawBubble(Graphics g, int x, int y, boolean avatar) {
        if (this.boundsDirty) {
            this.recomputeBounds();
        }
        // Lifts the bubble above the sprite by its height plus one text line per label.
        int bubbleHeight = this.bounds[3] + this.labels.size() * KeyInput.lineHeight;
        GameWorld.levelView.drawBubble(this.bubbleLines, x, y - bubbleHeight, avatar);
    }

    /**
     * direction is later multiplied by the per-axis turnDirection value, and endFrame is the
     * number of draw() calls the offset lasts.
     */
    public final void addFrame(int startFrame, int endFrame, int direction) {
        int[] array = new int[4];
        array[0] = startFrame;
        array[1] = endFrame;
        array[2] = direction;
        array[3] = 0;
        this.frames.addElement(array);
    }

    /**
     * useEffect routes painting through GameWorld.levelView, otherwise it paints straight into g;
     * hasOtherEffects is passed on to levelView unchanged.
     */
    private void drawLabels(Graphics g, int x, int y, boolean useEffect, boolean hasOtherEffects) {
        if (this.timed) {
            if (this.boundsDirty) {
                this.recomputeBounds();
            }
            int size = this.labels.size();
            int labelX = x;
            int labelY = y;

            // Mode 0 anchors at the horizontal centre and top of the sprite bounds, 1 at the actor
            // origin, 2 at origin x and sprite top; any other mode uses x and y without the layout
            // offsets.
            switch (this.layout[0]) {
                case 0:
                    labelX = x + bounds[2] / 2 + bounds[0] + this.layout[3];
                    labelY = y + bounds[1] + this.layout[4];
                    break;
                case 1:
                    labelX = x + this.layout[3];
                    labelY = y + this.layout[4];
                    break;
                case 2:
                    labelX = x + this.layout[3];
                    labelY = y + bounds[1] + this.layout[4];
                    break;
            }

            for (int i = 0; i < size; ++i) {
                String s = (String) ((Object[]) this.labels.elementAt(i))[0];
                int fontColor = ((Integer) ((Object[]) this.labels.elementAt(i))[1]).intValue();
                Sprite sprite = (Sprite) ((Object[]) this.labels.elementAt(i))[2];
                int[] icons = (int[]) ((Object[]) this.labels.elementAt(i))[3];
                // Text is centred on labelX; icons are placed leftwards from that start, each
                // shifting textX left by its width, e.g. text 20 wide at labelX 100 starts at 90
                // and two 8-wide icons sit at 82 and 74.
                int textX = labelX - KeyInput.font.stringWidth(s) / 2;
                int rowHeight = KeyInput.lineHeight;
                if (sprite != null) {
                    for (int j = 0; j < icons.length; ++j) {
                        // Arithmetic shift, so an all-ones high half gives -1 and no overlay frame
                        // is drawn.
                        int effect = icons[j] >> 16;
                        int frameId = icons[j] & 0xFFFF;
                        textX -= sprite.getFrameWidth(frameId);
                        // Row height comes from the last icon, at least one line high, and sets
                        // the spacing to the next row.
                        rowHeight = Math.max(KeyInput.lineHeight, sprite.getFrameHeight(frameId));
                        if (useEffect) {
                            if (effect >= 0) {
                                GameWorld.levelView.drawSprite(sprite, effect, textX, labelY - rowHeight / 2, Graphics.VCENTER | Graphics.LEFT, hasOtherEffects);
                            }
                            GameWorld.levelView.drawSprite(sprite, frameId, textX, labelY - rowHeight / 2, Graphics.VCENTER | Graphics.LEFT, hasOtherEffects);
                        } else {
                            if (effect >= 0) {
                                sprite.paint(g, effect, textX, labelY - rowHeight / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                            }
                            sprite.paint(g, frameId, textX, labelY - rowHeight / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                    // Restores the centred start, because the icon loop moved textX left.
                    textX = labelX - KeyInput.font.stringWidth(s) / 2;
                }

                switch (this.layout[2]) {
                    case 0:
                        if (useEffect) {
                            GameWorld.levelView.drawText(s, textX, labelY, fontColor, 0, Graphics.BOTTOM | Graphics.LEFT, true, hasOtherEffects);
                        } else {
                            GameUtil.drawOutlinedText(g, s, textX, labelY, fontColor, 0, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    case 1:
                        if (useEffect) {
                            GameWorld.levelView.drawText(s, textX, labelY, fontColor, 0, Graphics.BOTTOM | Graphics.LEFT, false, hasOtherEffects);
                        } else {
                            g.setColor(fontColor);
                            GameUtil.drawStringAtBaseline(g, s, textX, labelY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                }
                // Labels stack upwards: the first label is lowest and each next row sits rowHeight
                // plus layout[1] higher.
                labelY -= rowHeight + this.layout[1];
            }
            // labelY now lies above the top row, so this is the height of the stack measured from
            // the sprite's top edge.
            this.textBottom = y + this.bounds[1] - labelY;
        } else {
            this.textBottom = 0;
        }
    }


    /**
     * draw() calls this twice: delayOnly true paints only mode-2 effects (under the sprites),
     * false paints the rest. Anything skipped or still delayed is kept, and played effects are
     * kept until frame reaches duration.
     */
    private void drawEffects(Graphics g, int x, int y, boolean delayOnly) {
        int size = this.effects.size();
        Vector tempEffects = new Vector();
        for (int i = 0; i < size; ++i) {
            int curX = x;
            int curY = y;
            DrawCommand info = (DrawCommand) this.effects.elementAt(i);
            if (info.delay > 0) {
                tempEffects.addElement(info);
            } else {
                if (delayOnly != (info.mode == 2)) {
                    tempEffects.addElement(info);
                } else {
                    if (info.mode == 0) {
                        GameWorld.levelView.drawEffect(info, curX, curY, false);
                    } else if (info.mode == 3) {
                        GameWorld.levelView.drawEffect(info, curX, curY, true);
                    } else if (info.animated) {
                        // Rise phase: up riseSpeed per frame and sideways by directionX; e.g.
                        // riseSpeed 2, directionX 1 and frame 3 give (+6,-6). Hold keeps the peak,
                        // then the float phase climbs floatSpeed per extra frame.
                        if (info.frame <= info.riseFrames) {
                            info.draw(g, curX + info.riseSpeed * info.frame * info.directionX, curY - info.riseSpeed * info.frame, info.value, info.style, 0, 0, 0);
                        } else if (info.frame - info.riseFrames < info.holdFrames) {
                            info.draw(g, curX + info.riseSpeed * info.riseFrames * info.directionX, curY - info.riseSpeed * info.riseFrames, info.value, info.style, 0, 0, 0);
                        } else {
                            int spin = info.frame - info.riseFrames - info.holdFrames;
                            info.draw(g, curX + info.riseSpeed * info.riseFrames * info.directionX, curY - info.riseSpeed * info.riseFrames - info.floatSpeed * spin, info.value, info.style, 0, 0, 0);
                        }
                    } else {
                        // Non-animated effects get rise plus their progress as a percent of
                        // duration and the raw frame.
                        info.draw(g, curX, curY, info.value, info.style, info.rise, info.frame * 100 / info.duration, info.frame);
                    }
                    if (info.frame < info.duration) {
                        tempEffects.addElement(info);
                    }
                }

            }
        }
        // Replaces the list with the survivors, so removal only happens on frames where the actor
        // is drawn.
        this.effects = tempEffects;
    }

    /**
     * x and y are the camera origin subtracted from world position. The queued frame offset shifts
     * only the sprites (tmpX/tmpY), while labels, effects, bubble and bar use the unshifted point.
     */
    public final void draw(Graphics g, int x, int y) {
        if (this.visible) {
            int curX = this.posX - x;
            int curY = this.posY - y;
            int tmpX = curX;
            int tmpY = curY;
            if (this.frames.size() > 0) {
                int[] firstFrame = (int[]) this.frames.firstElement();
                tmpX += GameUtil.turnDirection((byte) 0, firstFrame[0], firstFrame[3]) * firstFrame[2];
                tmpY += GameUtil.turnDirection((byte) 1, firstFrame[0], firstFrame[3]) * firstFrame[2];
                firstFrame[3]++;
                if (firstFrame[3] >= firstFrame[1]) {
                    this.frames.removeElementAt(0);
                }
            }
            // Layout mode 2 paints labels directly, before the effects and sprites, so they end up
            // underneath.
            if (this.layout[5] == 2) {
                this.drawLabels(g, curX, curY, false, false);
            }

            this.drawEffects(g, curX, curY, true);

            int size = this.sprites.size();
            for (int i1 = 0; i1 < size; ++i1) {
                AnimPlayer sprite = (AnimPlayer) this.sprites.elementAt(i1);
                sprite.draw(g, tmpX, tmpY);
            }
            // Mode 1 paints directly over the sprites, 0 through levelView, and any other value
            // except 2 through levelView with hasOtherEffects set.
            if (this.layout[5] == 1) {
                this.drawLabels(g, curX, curY, false, false);
            } else if (this.layout[5] == 0) {
                this.drawLabels(g, curX, curY, true, false);
            } else if (this.layout[5] != 2) {
                this.drawLabels(g, curX, curY, true, true);
            }

            this.drawEffects(g, curX, curY, false);
            if (this.bubbleLines != null) {
                this.drawBubble(g, curX, curY, true);
            }
            this.drawHpBar(g, curX, curY);
        }
    }

    /**
     * Only units of kind 6 get bars, and only when the setting allows it and the unit's id is in
     * the attendant bag.
     */
    private void drawHpBar(Graphics g, int x, int y) {
        Unit unit = this.mover.unit;
        if (unit.kind != 6) {
            return;
        }
        if (hpBarState == -1) {
            hpBarState = GameUtil.getInt("NEED_DRAW_HP_MP_2011");
        }
        if (hpBarState == 1) {
            return;
        }
        if (this.attendantState == -1) {
            Inventory bag = (Inventory) GameWorld.instance.getAttribute("vmDataAttendantBag");
            // The bag check is not cached when the bag is missing, so it is tried again on the
            // next draw.
            if (bag == null) {
                return;
            }
            if (bag.get(new Integer(unit.id)) == null) {
                this.attendantState = 0;
            } else {
                this.attendantState = 1;
            }
        }
        if (this.attendantState == 0) {
            return;
        }
        int screenWidth = GameConfig.screenWidth;
        int wideScreen = 480;
        if (screenWidth >= wideScreen) {
            Actor.barWidth = 40;
            Actor.barHeight = 5;
        }
        if (this.boundsDirty) {
            this.recomputeBounds();
        }
        int barX = x - (Actor.barWidth >> 1);
        // Bars sit above the point by the sprite height, one font height and 4 pixels; the MP bar
        // follows 2 pixels below the HP bar.
        int barY = y - this.bounds[3] - KeyInput.font.getHeight() - 4;
        g.setColor(0xFFFFFF);
        g.fillRect(barX, barY, Actor.barWidth, Actor.barHeight);
        g.setColor(0x222222);
        g.drawRect(barX, barY, Actor.barWidth, Actor.barHeight);
        g.setColor(0xFF0000);
        // The maxHp check avoids a division by zero. Fill length is hp*(barWidth-2)/maxHp, e.g. 30
        // of 60 HP with width 20 fills 9 pixels from barX+1.
        if (unit.maxHp != 0) {
            // Wide screens paint four shaded rows to match the 5-pixel bar, narrow ones two rows.
            if (GameConfig.screenWidth >= wideScreen) {
                g.setColor(0xFF855B);
                g.drawLine(barX + 1, barY + 1, (barX + 1) + (unit.hp * (Actor.barWidth - 2)) / unit.maxHp, barY + 1);
                g.setColor(0xFF3919);
                g.drawLine(barX + 1, (barY + 1) + 1, (barX + 1) + (unit.hp * (Actor.barWidth - 2)) / unit.maxHp, (barY + 1) + 1);
                g.setColor(0xB10000);
                g.drawLine(barX + 1, (barY + 1) + 2, (barX + 1) + (unit.hp * (Actor.barWidth - 2)) / unit.maxHp, (barY + 1) + 2);
                g.setColor(0xCF0058);
                g.drawLine(barX + 1, (barY + 1) + 3, (barX + 1) + (unit.hp * (Actor.barWidth - 2)) / unit.maxHp, (barY + 1) + 3);
            } else {
                g.setColor(0xFF4200);
                g.drawLine(barX + 1, barY + 1, (barX + 1) + (unit.hp * (Actor.barWidth - 2)) / unit.maxHp, barY + 1);
                g.setColor(0xBC0017);
                g.drawLine(barX + 1, (barY + 1) + 1, (barX + 1) + (unit.hp * (Actor.barWidth - 2)) / unit.maxHp, (barY + 1) + 1);
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(barX, (barY + Actor.barHeight) + 2, Actor.barWidth, Actor.barHeight);
        g.setColor(0x000000);
        g.drawRect(barX, (barY + Actor.barHeight) + 2, Actor.barWidth, Actor.barHeight);
        g.setColor(0x0000FF);
        // Same layout as the HP bar, fed by mp/maxMp and guarded against maxMp of 0.
        if (unit.maxMp != 0) {
            if (GameConfig.screenWidth >= wideScreen) {
                g.setColor(0x57E1FF);
                g.drawLine(barX + 1, ((barY + Actor.barHeight) + 2) + 1, (barX + 1) + (unit.mp * (Actor.barWidth - 2)) / unit.maxMp, ((barY + Actor.barHeight) + 2) + 1);
                g.setColor(0x1C9CFF);
                g.drawLine(barX + 1, ((barY + Actor.barHeight) + 2) + 2, (barX + 1) + (unit.mp * (Actor.barWidth - 2)) / unit.maxMp, ((barY + Actor.barHeight) + 2) + 2);
                g.setColor(0x51D2);
                g.drawLine(barX + 1, ((barY + Actor.barHeight) + 2) + 3, (barX + 1) + (unit.mp * (Actor.barWidth - 2)) / unit.maxMp, ((barY + Actor.barHeight) + 2) + 3);
                g.setColor(0xA2FF);
                g.drawLine(barX + 1, ((barY + Actor.barHeight) + 2) + 4, (barX + 1) + (unit.mp * (Actor.barWidth - 2)) / unit.maxMp, ((barY + Actor.barHeight) + 2) + 4);
            } else {
                g.setColor(0xCCFF);
                g.drawLine(barX + 1, ((barY + Actor.barHeight) + 2) + 1, (barX + 1) + (unit.mp * (Actor.barWidth - 2)) / unit.maxMp, ((barY + Actor.barHeight) + 2) + 1);
                g.setColor(0xA2FF);
                g.drawLine(barX + 1, ((barY + Actor.barHeight) + 2) + 2, (barX + 1) + (unit.mp * (Actor.barWidth - 2)) / unit.maxMp, ((barY + Actor.barHeight) + 2) + 2);
            }
        }
    }

    /**
     * Runs once per tick: movement, sprite animation, effect timers, the pending-effect queue and
     * bubble expiry, in that order.
     */
    public final void update() {
        if (this.active && (this.moving || this.mover.active)) {
            if (this.mover.active) {
                // Kind-0 units move by earned steps, so their step counter must be advanced before
                // Mover.update reads it.
                if (this.mover.unit.kind == 0) {
                    this.stepMovement();
                }
                this.mover.update();
            } else {
                // Free movement: earn steps first, then spend them against collisions.
                this.stepMovement();
                this.resolveMovement();
            }
        }
        this.hasActiveEffect = false;
        int i = 0;
        for (int size = this.sprites.size(); i < size; ++i) {
            AnimPlayer currentSprite = (AnimPlayer) this.sprites.elementAt(i);
            currentSprite.advance();
            if (currentSprite.hasPendingCallback()) {
                this.hasActiveEffect = true;
            }
        }

        int size = this.effects.size();
        if (size > 0) {
            DrawCommand info;
            Vector tempEffects = new Vector();
            long now = GameUtil.now();

            i = 0;
            while (i < size) {
                info = (DrawCommand) this.effects.elementAt(i);
                // A delayed effect counts down without aging; after that its frame advances and it
                // expires once it is older than effectLifetime since its release.
                if (info.delay > 0) {
                    info.delay--;
                    tempEffects.addElement(info);
                } else {
                    ++info.frame;
                    if (now - info.timestamp < GameConfig.effectLifetime) {
                        tempEffects.addElement(info);
                    }
                }
                ++i;
            }
            this.effects = tempEffects;
        }

        size = this.pendingEffects.size();
        if (size > 0) {
            // Only the head of the queue counts down, so effects come out one after another; with
            // effectDuration 3 the head is released on its third update.
            Object[] pendingInfo = (Object[]) this.pendingEffects.firstElement();
            int remainingTime = ((Integer) pendingInfo[1]).intValue() - 1;
            if (remainingTime <= 0) {
                this.pendingEffects.removeElementAt(0);
                DrawCommand info = (DrawCommand) pendingInfo[0];
                info.timestamp = GameUtil.now();
                this.effects.addElement(info);
            } else {
                pendingInfo[1] = new Integer(remainingTime);
            }
        }

        // The bubble text is dropped once BubbleManager reports no time left for the handle.
        if (this.bubbleId != -1) {
            int timer = BubbleManager.getRemaining(this.bubbleId);
            if (timer <= 0) {
                this.bubbleId = -1;
                this.bubbleLines = null;
            }
        }
    }

    /* Stops a path the server gave; the keys move the unit from here. */
    public final void halt() {
        this.mover.active = false;
    }

    /* Drops the animations, effects, labels and bubble, as when the unit leaves the world. */
    public final void reset() {
        this.sprites.removeAllElements();
        this.spritesByName.clear();
        this.effects.removeAllElements();
        this.pendingEffects.removeAllElements();
        this.labels.removeAllElements();
        this.frames.removeAllElements();
        this.bubbleLines = null;
        this.mover.active = false;
        this.boundsDirty = true;
    }

    /**
     * Pending effects do not count, and hasActiveEffect reflects only the last update().
     */
    public final boolean isBusy() {
        return this.hasActiveEffect || this.effects.size() != 0;
    }

    /**
     * A small footprint rather than the full sprite: 4 high from posY-2, centred on posX, 8 wide
     * or the sprite width with useSprites; e.g. posX 100 gives x 96 and width 8.
     */
    public final int[] getBounds(int[] outRect, boolean useSprites) {
        if (this.boundsDirty) {
            this.recomputeBounds();
        }
        int boundWidth = 8;
        if (useSprites) {
            boundWidth = this.bounds[2];
        }
        outRect[0] = this.posX - (boundWidth / 2);
        outRect[1] = this.posY - 2;
        outRect[2] = boundWidth;
        outRect[3] = 4;
        return outRect;
    }

    public final int[] getWorldBounds() {
        if (this.boundsDirty) {
            this.recomputeBounds();
        }
        this.worldBounds[0] = this.bounds[0] + this.posX;
        this.worldBounds[1] = this.bounds[1] + this.posY;
        this.worldBounds[2] = this.bounds[2];
        this.worldBounds[3] = this.bounds[3];
        return this.worldBounds;
    }

    /**
     * Accumulates hundredths of a step; e.g. moveSpeed 50, bonus 20 and moveScale 10 add 60 per
     * call, giving steps 0,1,0,1 with remainders 60,20,80,40. The redraw flag is raised every
     * call.
     */
    private void stepMovement() {
        this.movedRemainder += this.moveSpeed * (100 + this.moveBonus) * GameConfig.moveScale / 1000;
        this.movedSteps = this.movedRemainder / 100;
        this.movedRemainder -= this.movedSteps * 100;
        GameConfig.redraw = true;
    }

    /**
     * Starts from an all-zero rect and merges in each visible sprite's current frame rect; hidden
     * sprites do not count.
     */
    private void recomputeBounds() {
        this.bounds[3] = 0;
        this.bounds[2] = 0;
        this.bounds[1] = 0;
        this.bounds[0] = 0;
        int i = 0;
        for (int size = this.sprites.size(); i < size; ++i) {
            AnimPlayer curSprite = (AnimPlayer) this.sprites.elementAt(i);
            if (curSprite.visible) {
                int[] frameData = curSprite.getFrameData();
                GameUtil.unionRect(this.bounds, frameData);
            }
        }
        this.boundsDirty = false;
    }

    /**
     * With useSearch the footprint is checked with GameWorld.resolveMove, which returns how many
     * steps are allowed; without it the actor moves the full movedSteps.
     */
    private void resolveMovement() {
        int[] curBounds = new int[4];
        int checkStep;
        if (this.useSearch) {
            int[] box = this.getBounds(curBounds, false);
            int curX = box[0];
            int curY = box[1];
            int curWidth = box[2];
            int curHeight = box[3];
            int allowed = GameWorld.resolveMove(curX + GameUtil.scaleDirDeltaB((byte) 0, dirX, movedSteps), curY + GameUtil.scaleDirDeltaB((byte) 1, dirX, movedSteps), curWidth, curHeight, dirX, movedSteps, curX, curY);
            if (allowed == 0) {
                // blocked straight ahead: try sidestepping to either side
                for (checkStep = 1; checkStep <= GameConfig.maxSearch; checkStep+=GameConfig.searchStep) {
                    byte sideA = dirX;
                    byte sideB = dirX;
                    int sideStep = movedSteps * checkStep;

                    switch (dirX) {
                        case 0:
                        case 3:
                            sideA = 2;
                            break;
                        case 1:
                        case 2:
                            sideA = 3;
                            break;
                    }

                    int allowedA = GameWorld.resolveMove(curX + GameUtil.scaleDirDeltaB((byte) 0, sideA, sideStep), curY + GameUtil.scaleDirDeltaB((byte) 1, sideA, sideStep), curWidth, curHeight, sideA, sideStep, curX, curY);
                    switch (dirX) {
                        case 0:
                        case 3:
                            sideB = 1;
                            break;
                        case 1:
                        case 2:
                            sideB = 0;
                            break;
                    }
                    int allowedB = GameWorld.resolveMove(curX + GameUtil.scaleDirDeltaB((byte) 0, sideB, sideStep), curY + GameUtil.scaleDirDeltaB((byte) 1, sideB, sideStep), curWidth, curHeight, sideB, sideStep, curX, curY);

                    // The side that allows more wins and the actor moves at most half its steps
                    // that way. Equal non-zero results go on to a longer probe, and both zero ends
                    // the search without moving.
                    if (allowedA != allowedB) {
                        if (allowedA > allowedB) {
                            this.advance(sideA, Math.min(allowedA, this.movedSteps >> 1));
                        } else {
                            this.advance(sideB, Math.min(allowedB, this.movedSteps >> 1));
                        }
                        return;
                    }
                    if (allowedA == 0) {
                        break;
                    }
                }
            } else {
                this.advance(dirX, allowed);
                return;
            }
        } else {
            this.advance(dirX, this.movedSteps);
        }
    }

    /**
     * scaleDirDeltaB turns the direction and step count into the x (axis 0) or y (axis 1) change.
     */
    private void advance(int dir, int step) {
        this.posX += GameUtil.scaleDirDeltaB((byte) 0, dir, step);
        this.posY += GameUtil.scaleDirDeltaB((byte) 1, dir, step);
    }

    /**
     * Plays the action on every sprite and marks the Mover as placed; with no sprites or a stopped
     * unit nothing is played and placed stays false.
     */
    private void beginAction(int direction) {
        if (this.sprites.size() == 0 || this.mover.unit.stopped) {
            return;
        }
        AnimPlayer sprite = (AnimPlayer) this.sprites.firstElement();
        if (sprite != null) {
            this.applySpriteAction(sprite.spriteName, direction, 0, -1, null, true);
            this.mover.placed = true;
        }
    }

    /**
     * Direct move with no prediction, no final turn and no packed target.
     */
    public final void moveTo(int targetX, int targetY, int offsetForward, int offsetBack, int speed, Unit unit) {
        this.moveToPath(targetX, targetY, offsetForward, offsetBack, false, 0, 0, speed, unit, false, -1);
    }

    /**
     * Stopped units ignore the request. Otherwise the Mover is loaded, directions are set from
     * computePosition, and the moving action starts at once.
     */
    public final void moveToPath(int targetX, int targetY, int offsetForward, int offsetBack, boolean predict, int angle, int startTime, int speed, Unit unit, boolean rotates, int fixedTarget) {
        if (this.mover.unit.stopped) {
            return;
        }
        // Direct path when prediction is off, a packed target is given or offsetScale is not
        // positive.
        if (!predict || fixedTarget >= 0 || GameConfig.offsetScale <= 0) {
            this.mover.startX = this.posX;
            this.mover.startY = this.posY;
            // fixedTarget packs x in the high 16 bits and y in the low 16, e.g. 0x00640032 is
            // (100,50); a value of 0 falls back to targetX/targetY.
            if (fixedTarget > 0) {
                this.mover.targetX = (fixedTarget >> 16 & 0xFFFF);
                this.mover.targetY = (fixedTarget & 0xFFFF);
            } else {
                this.mover.targetX = targetX;
                this.mover.targetY = targetY;
            }
            this.mover.speed = speed;
            this.mover.hasNextLeg = false;
        } else {
            // The target has travelled at speed along angle since startTime, so its position is
            // projected forward from targetX/targetY.
            int elapsed = KeyInput.now() - startTime;

            int predictedX = targetX;
            int predictedY = targetY;
            int offsetDist = GameConfig.offsetScale;
            if (elapsed > 0) {
                int travel = elapsed * speed / 1000;
                predictedX = targetX + (int) ((long) travel * GameUtil.cosDeg(angle) / 10000L);
                predictedY = targetY + (int) ((long) travel * GameUtil.sinDeg(angle) / 10000L);
            }

            int straightDistance = GameUtil.distance(this.posX, this.posY, predictedX, predictedY);
            // Already at the predicted point: head offsetScale units further along the angle in
            // one leg.
            if (straightDistance == 0) {
                this.mover.startX = this.posX;
                this.mover.startY = this.posY;
                this.mover.targetX = predictedX + (int) ((long) offsetDist * GameUtil.cosDeg(angle) / 10000L);
                this.mover.targetY = predictedY + (int) ((long) offsetDist * GameUtil.sinDeg(angle) / 10000L);
                this.mover.speed = speed;
                this.mover.hasNextLeg = false;
            } else {
                // Time to cover the gap at the faster of the current and new speeds, e.g. 100
                // units with speeds 50 and 40 give 2000 ms, during which the target moves
                // 40*2000/1000 = 80 units along the angle.
                int fastestRemaining = straightDistance * 1000 / Math.max(this.mover.speed, speed);
                int intermediate = speed * fastestRemaining / 1000;

                int splitX = predictedX + (int) ((long) intermediate * GameUtil.cosDeg(angle) / 10000L);
                int splitY = predictedY + (int) ((long) intermediate * GameUtil.sinDeg(angle) / 10000L);
                int leg1Distance = GameUtil.distance(this.posX, this.posY, splitX, splitY);
                // Leg 1 speed is chosen so the split point is reached in that same time; leg 2
                // then follows at the target's speed to a point offsetScale past the prediction.
                int leg1Speed = leg1Distance * 1000 / fastestRemaining;

                this.mover.startX = this.posX;
                this.mover.startY = this.posY;
                this.mover.targetX = splitX;
                this.mover.targetY = splitY;
                this.mover.speed = leg1Speed;

                this.mover.aimX = predictedX + (int) ((long) offsetDist * GameUtil.cosDeg(angle) / 10000L);
                this.mover.aimY = predictedY + (int) ((long) offsetDist * GameUtil.sinDeg(angle) / 10000L);
                this.mover.aimSpeed = speed;
                this.mover.hasNextLeg = true;
            }
        }
        if (rotates) {
            this.mover.faceAngle = true;
            // Brings negative angles into 0..359, e.g. -30 becomes 330 and -400 becomes 320.
            if (angle < 0) {
                angle += (-angle / 360 + 1) * 360;
            }
            this.mover.angle = angle % 360;
        } else {
            this.mover.faceAngle = false;
        }
        this.mover.target = unit;
        this.mover.offsetForward = offsetForward;
        // When predicting, the arrival action is the moving action, so the actor does not switch
        // animation between legs or at the end.
        if (!predict || fixedTarget >= 0) {
            this.mover.offsetBack = offsetBack;
        } else {
            this.mover.offsetBack = offsetForward;
        }
        this.mover.placed = false;
        this.mover.active = true;

        int[] tar = this.mover.computePosition();

        this.setDirX(tar[0]);
        this.setZone(tar[0]);
        this.setDirY(tar[1]);
        if (this.mover.target.isTargetable()) {
            this.beginAction(offsetForward + this.dirX);
        } else {
            this.beginAction(offsetForward + this.dirY);
        }
    }

    /**
     * Static accessors give Mover and other callers access to the actor's private state; setPosX
     * and setPosY return the value they assigned.
     */
    public static final byte getDirX(Actor actor) {
        return actor.dirX;
    }

    public static final byte getDirY(Actor actor) {
        return actor.dirY;
    }

    public static final short getMoveBonus(Actor actor) {
        return actor.moveBonus;
    }

    public static final int setPosX(Actor actor, int posX) {
        return actor.posX = posX;
    }

    public static final int setPosY(Actor actor, int posY) {
        return actor.posY = posY;
    }

    public static final int getMovedSteps(Actor actor) {
        return actor.movedSteps;
    }

    public static final int getPosX(Actor actor) {
        return actor.posX;
    }

    public static final int getPosY(Actor actor) {
        return actor.posY;
    }

    public static final void startAction(Actor actor, int direction) {
        actor.beginAction(direction);
    }
}
