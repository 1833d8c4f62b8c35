/*
 * Holds the game world as static state shared by every method: the entity list with lookup tables
 * by id and by a kind-and-cell key, the removal and command queues, the current level, its view,
 * the camera and the player. Packets reach handleCommand; opcodes 193 to 195 are held in
 * commandQueue and applied in update only while a level view exists. Each update then removes
 * settled units, reorders entities every tenth frame, moves the view and ticks units, icons,
 * effects, dying units, Haptics and the scene renderer. The constructor must run before
 * sendGameCommand or the attribute methods, since it creates the attribute map and the script VM.
 * loadLevel uses the level loader and the start position stored by setStartPosition.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A Subsystem whose instance methods mostly read or write the static world state; instance points
 * at the most recently constructed object until reset clears it.
 */
public final class GameWorld  implements Subsystem
{
    public static GameWorld instance;
    public static SceneRenderer world;
    public static byte[] pendingData = null;
    public static Inventory itemTable;
    public static boolean paused = false;
    public static boolean soundEnabled = true;

    /**
     * String-keyed values for this instance, created only in the constructor.
     */
    private Hashtable attributes;
    /**
     * Packets with opcodes 193 to 195, appended by handleCommand and drained in arrival order by
     * update.
     */
    public static Vector commandQueue = new Vector();
    public ScriptVM messenger;
    /**
     * IconActors keyed by their boxed id; update calls updateIfAuto on each, and level changes and
     * reset empty the table.
     */
    public static Hashtable activeObjects = new Hashtable();
    public static Vector effects = new Vector();
    public static Vector entities = new Vector();
    /**
     * Units waiting to leave the world; flushRemovals removes those that report isSettled and
     * replaces this field with a new Vector of the rest.
     */
    public static Vector removalQueue = new Vector();
    /**
     * Units updated each frame until their alive flag is false, then destroyed and dropped from
     * this list.
     */
    public static Vector dyingEntities = new Vector();
    /**
     * Maps GameUtil.packKey(kind, packedCell) to a single unit, so a later unit with the same kind
     * and cell replaces the earlier entry.
     */
    public static Hashtable entityByPosition = new Hashtable();
    public static Hashtable entityById = new Hashtable();
    /**
     * Edge rectangles built lazily by getCollisionBounds from the current level size; loadLevel
     * sets this to null so they are rebuilt for the new level.
     */
    public static int[][] clipBounds = null;
    public static LevelLibrary levelLoader;
    public static TileMapData currentLevel;
    public static int currentLevelIndex = -1;
    public static LevelView levelView;
    /**
     * Only the low four bits pick the level in loadLevel.
     */
    public static int startScreen;
    public static int startInstance = -1;
    public static int startPosX;
    public static int startPosY;
    /**
     * Top-left corner of the view in level coordinates, set by clampCamera and passed to the level
     * view when painting and following.
     */
    public static int cameraX;
    public static int cameraY;
    public static AutoBattle player;

    /**
     * Returns null if no unit holds this kind and cell or IconActor.create returns null; otherwise
     * the icon is registered in activeObjects so update drives it each frame.
     */
    public final IconActor createIconAt(final int kind, final int packedCell, final int action) {
        final Unit unit;
        IconActor icon = null;
        if ((unit = (Unit)GameWorld.entityByPosition.get(GameUtil.packKey(kind, packedCell))) != null) {
            if ((icon = IconActor.create(unit, action)) != null) {
                GameWorld.activeObjects.put(new Integer(icon.id), icon);
            }
        }
        return icon;
    }

    public final void writeInts(final Haptics record, final int[] values) {
        record.apply(values);
    }

    /**
     * Same registration as createIconAt, but for a unit the caller already holds; a null unit
     * gives null.
     */
    public final IconActor createIcon(final Unit unit, final int action) {
        IconActor icon = null;
        if (unit != null && (icon = IconActor.create(unit, action)) != null) {
            GameWorld.activeObjects.put(new Integer(icon.id), icon);
        }
        return icon;
    }

    /**
     * The flag is static on LevelView, so it covers any view; the current view, if there is one,
     * is also marked for repaint.
     */
    public final void setDrawingEnabled(final boolean enabled) {
        LevelView.drawingEnabled = enabled;
        if (GameWorld.levelView != null) {
            GameWorld.levelView.redrawPending = true;
        }
    }

    public final void setLightLevel(final int lightLevel) {
        GameConfig.lightLevel = lightLevel;
    }

    /**
     * Seals and rewinds the packet as queuePacket does, but hands it straight to LevelView instead
     * of queueing it on KeyInput.queue.
     */
    public final void dispatchPacket(final Packet packet) {
        packet.seal();
        packet.rewind();
        LevelView.handlePacket(packet);
    }

    public final void setMuted(final boolean muted) {
        LevelView.muted = muted;
    }

    /**
     * Writes only the first slot of LevelView.statusValues and refreshes the view when one exists.
     */
    public final void setStatus(final int statusIndex) {
        LevelView.statusValues[0] = statusIndex;
        if (GameWorld.levelView != null) {
            GameWorld.levelView.update();
        }
    }

    /**
     * Builds a new Vector on each call holding the units whose kind is 1, in entity-list order.
     */
    public final Vector getSolidEntities() {
        final Vector<Unit> solidEntities = new Vector<Unit>();
        for (int i = 0; i < GameWorld.entities.size(); ++i) {
            final Unit unit;
            if ((unit = (Unit)GameWorld.entities.elementAt(i)).kind == 1) {
                solidEntities.addElement(unit);
            }
        }
        return solidEntities;
    }

    /**
     * -1 when the player has no target; otherwise the absolute GameUtil.distance between the two
     * actor positions.
     */
    public final int getDistance() {
        if (GameWorld.player.target == null) {
            return -1;
        }
        int distance = GameUtil.distance(GameWorld.player.actor.posX, GameWorld.player.actor.posY, GameWorld.player.target.actor.posX, GameWorld.player.target.actor.posY);
        distance = Math.abs(distance);
        return distance;
    }

    /**
     * Only stores the values through setStartPosition; nothing moves until loadLevel places the
     * player there.
     */
    public final void moveCamera(final int screen, final int instance, final int x, final int y) {
        setStartPosition(screen, instance, x, y);
    }

    /**
     * Does nothing when either id is not in entityById.
     */
    public final void linkEntities(final int parentId, final int childId) {
        final Unit parent = getEntityById(parentId);
        final Unit child = getEntityById(childId);
        if (parent == null || child == null) {
            return;
        }
        parent.linkTo(child);
    }

    /**
     * No-op when the player is not attached; otherwise the carrying unit unlinks the player.
     */
    public final void unlinkPlayer() {
        final Unit attachedTo;
        if ((attachedTo = GameWorld.player.attachedTo) == null) {
            return;
        }
        attachedTo.unlink(GameWorld.player);
    }

    /**
     * True only when the player has a target and that target's airborne flag is set.
     */
    public final boolean isPlayerAirborne() {
        if (GameWorld.player.target == null) {
            return false;
        }
        if (GameWorld.player.target.airborne) {
            return true;
        }
        return false;
    }

    public final Vector getEntityList() {
        // Returns the shared list itself, so changes made by the caller change the world.
        return GameWorld.entities;
    }

    public final int getLevelId() {
        if (GameWorld.currentLevel != null) {
            return GameWorld.currentLevel.id;
        }
        return -1;
    }

    public final void writeEntity(final Unit unit) {
        Haptics.pulse(unit.packedCell, unit.id);
    }

    /**
     * Removal is deferred: the unit stays in the world until flushRemovals finds it settled.
     */
    public final void removeEntity(final Unit unit) {
        queueRemoval(unit);
    }

    /* The level name ends at the first '|'. */
    public final String getLevelName() {
        String name = "";
        if (GameWorld.currentLevel != null) {
            name = GameWorld.currentLevel.name;
            final int index;
            // For a name "Cave|2" the index is 4 and the result is "Cave"; with no level the
            // result is the empty string.
            if ((index = name.indexOf('|')) >= 0) {
                name = name.substring(0, index);
            }
        }
        return name;
    }

    public final int getInventorySize() {
        // 0 when there is no scene renderer or its inventory has no item vector.
        if (GameWorld.world != null) {
            final Vector items;
            if ((items = GameWorld.world.inventory.items) == null) {
                return 0;
            }
            return items.size();
        }
        return 0;
    }

    public final int getBagSize() {
        // Same rules as getInventorySize, applied to the bag.
        if (GameWorld.world != null) {
            final Vector items;
            if ((items = GameWorld.world.bag.items) == null) {
                return 0;
            }
            return items.size();
        }
        return 0;
    }

    public final int distanceBetween(final Unit unit, final Unit other) {
        // -1 when either unit is null, otherwise the absolute distance between the two actor
        // positions.
        if (unit == null || other == null) {
            return -1;
        }
        int distance = GameUtil.distance(unit.actor.posX, unit.actor.posY, other.actor.posX, other.actor.posY);
        distance = Math.abs(distance);
        return distance;
    }

    /**
     * Looks the unit up by id alone and removes it at once, skipping the queue; keepSharedKey is
     * false, so the position key is dropped.
     */
    public final void removeEntityNow(final int kind, final int id, final boolean b) {
        removeEntityFromWorld(getEntityById(id), b, false);
    }

    public final void setPaused(final boolean paused) {
        GameWorld.paused = paused;
    }

    public final void setMusic(final boolean soundEnabled) {
        GameWorld.soundEnabled = soundEnabled;
    }

    public final int[] getViewPosition() {
        int[] position;
        // Falls back to {0, 0} while no level view exists.
        if (GameWorld.levelView != null) {
            position = GameWorld.levelView.getCameraPos();
        } else {
            position = new int[] { 0, 0 };
        }
        return position;
    }

    public final boolean hasItem(final int id) {
        if (GameWorld.itemTable.get(new Integer(id)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 on success and -1 when Haptics throws any exception; writeBlock uses the same
     * convention.
     */
    public final int writeBytes(final int id, final int offset, final int from, final int length, final byte[] bytes) {
        try {
            Haptics.writeBytes(id, offset, from, length, bytes);
        }
        catch (final Exception ex) {
            return -1;
        }
        return 1;
    }

    public final void writeRect(final int id, final int offset, final int value, final int count) {
        Haptics.writeRect(id, offset, value, count);
    }

    public final void writeAttribute(final int id, final int offset, final int value) {
        Haptics.writeValue(id, offset, value);
    }

    public final int writeBlock(final int id, final byte[] block) {
        try {
            Haptics.writeBlock(id, block);
        }
        catch (final Exception ex) {
            return -1;
        }
        return 1;
    }

    public final void writeValue(final int id, final int offset, final int value) {
        Haptics.writeInt(id, offset, value);
    }

    public final String readString(final int id, final String fallback) {
        return Haptics.readString(id, fallback);
    }

    public final void setRecordByte(final int id, final int value) {
        Haptics record;
        // No-op when Haptics.find returns null; the value is cut to a byte, so 300 is stored as
        // 44.
        if ((record = Haptics.find(id, true)) != null) {
            record.recordByte = (byte)value;
        }
    }

    public final int getRecordByte(final int id) {
        Haptics record;
        if ((record = Haptics.find(id, true)) != null) {
            // Read back as a signed byte, so 200 returns -56; a stored -1 cannot be told apart
            // from a missing record.
            return record.recordByte;
        }
        return -1;
    }

    public final void clearRecords() {
        Haptics.clear();
    }

    public static final Object dispatchEvent(final int event, final Object arg, final String scriptNames, final String function) {
        // GameUtil.splitLines turns the name string into the script list; the result is always
        // null.
        return dispatchToScripts(event, arg, GameUtil.splitLines(scriptNames), function);
    }

    /* Calls the named function in every listed script that is loaded. */
    public static final Object dispatchToScripts(final int event, final Object arg, final String[] names, final String function) {
        for (int length = names.length, i = 0; i < length; ++i) {
            final Script script;
            if ((script = Script.findByName(names[i])) != null) {
                // Each script's function gets two arguments, the event boxed as an Integer and
                // arg, and its return value is discarded.
                script.invokeVm(function, new Object[] { new Integer(event), arg });
            }
        }
        return null;
    }

    /**
     * Returns count points packed as x, y pairs; with x = 100, min = -5 and max = 5 the range is
     * 10, so each x is 95 plus randomRange(0, 10).
     */
    public final int[] computeOffsets(final int x, final int y, final int min, final int max, final int count) {
        final int[] offsets = new int[count * 2];
        final int range = max - min;
        for (int i = 0; i < count; ++i) {
            offsets[i << 1] = x + min + GameUtil.randomRange(0, range);
            offsets[(i << 1) + 1] = y + min + GameUtil.randomRange(0, range);
        }
        return offsets;
    }

    /**
     * Ready only when Script.isFullyHidden(true) holds, a level view exists and a player is set.
     */
    public final boolean isReady() {
        if (!Script.isFullyHidden(true)) return false;

        if (GameWorld.levelView == null) return false;
        
        return GameWorld.player != null;
    
    }

    /**
     * Locks this object and the VM, registers this object and arg to get integer handles, then
     * calls the script function "GameCommand" with [self handle, command, arg handle].
     */
    public synchronized final void sendGameCommand(final int command, final Object arg) {
        synchronized (this.messenger) {
            final int[] args = new int[3];
            args[0] = this.messenger.registerObject(this);
            args[1] = command;
            args[2] = this.messenger.registerObject(arg);
            this.messenger.callByName("GameCommand", args);
        }
    }

    public final Object getAttribute(final String key) {
        return this.attributes.get(key);
    }

    public final void removeAttribute(final String key) {
        this.attributes.remove(key);
    }

    public final void setAttribute(final String key, final Object value) {
        this.attributes.put(key, value);
    }

    /**
     * Clears level, player and lookup state and drops the instance; commandQueue, removalQueue,
     * dyingEntities, clipBounds and world are left as they are.
     */
    public static final void reset() {
        GameWorld.itemTable = null;
        GameWorld.levelLoader = null;
        GameWorld.currentLevelIndex = -1;
        GameWorld.currentLevel = null;
        GameWorld.levelView = null;
        GameWorld.player = null;
        GameWorld.entityByPosition.clear();
        GameWorld.entityById.clear();
        GameWorld.entities.removeAllElements();
        GameWorld.activeObjects.clear();
        GameWorld.effects.removeAllElements();
        GameUtil.objectsById.clear();
       
        GameWorld.instance = null;
        
    }

    /* Centers the camera on the player, kept inside the level; a level smaller than the view is centered. */
    public static final void clampCamera() {
        if (GameWorld.player == null) return;

        if (GameWorld.currentLevel == null) return;

        // Values are cut to short, so positions must fit in a short.
        GameWorld.cameraX = (short)(GameWorld.player.actor.posX - GameConfig.viewWidth / 2);
        GameWorld.cameraY = (short)(GameWorld.player.actor.posY - GameConfig.viewHeight / 2);
        if (GameWorld.cameraX < 0) {
            GameWorld.cameraX = 0;
        }
        if (GameWorld.cameraY < 0) {
            GameWorld.cameraY = 0;
        }
        // With a level 1000 wide and a view 240 wide, maxX is 760 and a player at 900 gives 780,
        // clamped to 760; with a level 200 wide maxX is -40 and the camera goes to -20, centering
        // the level.
        final short maxX = (short)(GameWorld.currentLevel.width - GameConfig.viewWidth & 0xFFFF);
        final short maxY = (short)(GameWorld.currentLevel.height - GameConfig.viewHeight & 0xFFFF);
        if (GameWorld.cameraX > maxX) {
            GameWorld.cameraX = maxX;
        }
        if (GameWorld.cameraY > maxY) {
            GameWorld.cameraY = maxY;
        }
        // This runs after both clamps and overrides them, so a level smaller than the view always
        // gets half the negative margin.
        if (maxX < 0) {
            GameWorld.cameraX = (short)(maxX / 2);
        }
        if (maxY < 0) {
            GameWorld.cameraY = (short)(maxY / 2);
        }
    }

    /**
     * Order matters: the script must be loaded before its VM can be fetched as messenger, and
     * Haptics is given that VM before the scene renderer is built.
     */
    public GameWorld() {
        this.attributes = new Hashtable();
        GameWorld.instance = this;
        GameWorld.itemTable = new Inventory();
        Script.loadScript("game_world", (byte)0, true);
        this.messenger = Script.findByName("game_world").vm;
        Haptics.init(this.messenger);
        (GameWorld.world = new SceneRenderer()).init();
    }

    public final void render(final Graphics g, final int offsetX, final int offsetY) throws Exception {
        // Nothing is drawn while no level is loaded; otherwise the level is painted at the camera,
        // then the scene renderer draws over it with the given offsets.
        if (GameWorld.levelView == null) {
            return;
        }
        
        GameWorld.levelView.paint(g, GameWorld.cameraX, GameWorld.cameraY);
    
        GameWorld.world.render(g, offsetX, offsetY);
    }

    public final void update() {
        // moves, removals and specials wait for the level
        while (GameWorld.levelView != null && GameWorld.commandQueue.size() > 0) {
            final Packet queued = (Packet)GameWorld.commandQueue.elementAt(0);
            GameWorld.commandQueue.removeElementAt(0);
            queued.rewind();
            // 193 is a move update and 194 a removal; anything else, which handleCommand only lets
            // in as 195, goes to handleSpecial.
            if (queued.opcode == 193) {
                GameUtil.handleMoveUpdate(queued);
            }
            else if (queued.opcode == 194) {
                GameUtil.handleRemove(queued);
            }
            else {
                GameUtil.handleSpecial(queued);
            }
        }
        // Settled removals run before the update loops, so those units are not updated this frame.
        flushRemovals();
        // Priority reordering runs only on every tenth frame.
        if (GameConfig.frameCounter % 10 == 0) {
            sortEntities();
        }
        if (GameWorld.levelView != null) {
            GameWorld.levelView.follow(GameWorld.cameraX, GameWorld.cameraY);
        }
        for (int i = 0; i < GameWorld.entities.size(); ++i) {
            ((Unit)GameWorld.entities.elementAt(i)).update();
        }
        final Enumeration<IconActor> elements = GameWorld.activeObjects.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().updateIfAuto();
        }


        for (int i = 0; i < GameWorld.effects.size(); ++i) 
        {
             ((ParticleEmitter)GameWorld.effects.elementAt(i)).update();
        }

        // After a removal the index is stepped back so the next unit, now shifted into this slot,
        // is not skipped.
        for (int i = 0; i < GameWorld.dyingEntities.size(); ++i) {
            final Unit unit;
            (unit = (Unit)GameWorld.dyingEntities.elementAt(i)).update();
            if (!unit.alive) {
                unit.destroy();
                GameWorld.dyingEntities.removeElementAt(i);
                --i;
            }
        }
        // Haptics and the scene renderer are updated last, after every unit and effect has moved.
        Haptics.flush();
        GameWorld.world.update();
    }

    public final void handleCommand() {
        // Acts on the session's current packet by opcode; opcodes not listed are ignored.
        final Packet currentPacket =  GameConfig.session.currentPacket;
        switch (currentPacket.opcode) {
            case -1: {
                // Opcode -1 carries an error text, which is read and printed.
                currentPacket.finish();
                currentPacket.skip();
                final String error = currentPacket.readError();
                System.out.println("Unhandled Error found by GameWorld java: " + error);
                return;
            }
            case 104: { 
                // Opcode 104 is dumped to the console as hex bytes after its length.
                currentPacket.rewind();
                System.out.println("length=" + currentPacket.data.length);
                for (int i = 0; i < currentPacket.data.length; ++i) {
                    System.out.print("0x" + Integer.toHexString(currentPacket.data[i] & 0xFF));
                    System.out.print(",");
                }
                System.out.println();
                return;
            }
            case 114: {
                GameUtil.handleUnitUpdate(currentPacket);
                return;
            }
            case 115: {
                GameUtil.handleUnitBatch(currentPacket);
                return;
            }
            case 134: {
                GameUtil.handleEffect(currentPacket);
                return;
            }
            case 136: {
                GameUtil.handleStatus(currentPacket);
                return;
            }
            case 186: {
                GameUtil.handleCommandResult(currentPacket, false);
                return;
            }
            case 187: {
                GameUtil.handleStoreSave(currentPacket);
                return;
            }
            case 189: {
                GameConfig.packetHandler.handlePacket(currentPacket);
                return;
            }
            case 190: {
                GameConfig.packetHandler.setFlag(true);
                return;
            }
            case 192: {
                // Opcode 192 packets are stored in PacketRouter.handlers, not handled here.
                PacketRouter.handlers.addElement(currentPacket);
                return;
            }
            // These wait in commandQueue until update runs with a level view, which loadLevel
            // clears while it works.
            case 193:
            case 194:
            case 195: {
                commandQueue.addElement(currentPacket);
                return;
            }
            case 297: {
                GameUtil.handleCommandResult(currentPacket, true);
                return;
            }
            case 336: {
                GameUtil.handleTeleport(currentPacket);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Finds the rectangle past the level edge for dir; if the box at x, y would touch or cross it
     * (gap of zero or less), the move is cut to the gap measured from fromX, fromY. Unknown
     * directions allow no movement. The result is kept within 0 to step, e.g. step 8 with gap 3
     * gives 3, and a negative gap gives 0, before the level view clips and applies it.
     */
    public static final int resolveMove(final int x, final int y, final int width, final int height, final int dir, final int step, final int fromX, final int fromY) {
        int allowed = step;
        final int[] collisionBounds;
        if ((collisionBounds = getCollisionBounds(dir)) != null) {
            if (GameUtil.edgeGap(collisionBounds[0], collisionBounds[1], collisionBounds[2], collisionBounds[3], x, y, width, height, dir) <= 0) {
                allowed = GameUtil.edgeGap(collisionBounds[0], collisionBounds[1], collisionBounds[2], collisionBounds[3], fromX, fromY, width, height, dir);
            }
        }
        else {
            allowed = 0;
        }
        if (allowed > step) {
            allowed = step;
        }
        else if (allowed < 0) {
            allowed = 0;
        }
        final int clipMove = GameWorld.levelView.clipMove(x, y, width, height, dir, step, fromX, fromY, allowed);
        return  GameWorld.levelView.applyMove(x, y, width, height, dir, step, fromX, fromY, clipMove);
    }

    /* Rectangles (x, y, width, height) just outside the four level edges. */
    private static int[] getCollisionBounds(int dir) {
        int[] bounds = null;
        if (GameWorld.clipBounds == null) {
            GameWorld.clipBounds = new int[4][];
            // Index 0 lies below the level, 1 to the right, 2 to the left and 3 above; each array
            // starts as two corners.
            GameWorld.clipBounds[0] = new int[] { -536870912, GameWorld.currentLevel.height - 1, 536870911, 536870911 };
            GameWorld.clipBounds[2] = new int[] { -536870912, -536870912, 0, 536870911 };
            GameWorld.clipBounds[1] = new int[] { GameWorld.currentLevel.width - 1, -536870912, 536870911, 536870911 };
            GameWorld.clipBounds[3] = new int[] { -536870912, -536870912, 536870911, 0 };
            // Turns the second corner into width and height, e.g. for index 2 the width becomes 0
            // - (-536870912) = 536870912.
            for (int cnt = 0; cnt < GameWorld.clipBounds.length; ++cnt) {
                GameWorld.clipBounds[cnt][2] -= GameWorld.clipBounds[cnt][0];
                GameWorld.clipBounds[cnt][3] -= GameWorld.clipBounds[cnt][1];
            }
        }
        // Other directions return null, which resolveMove treats as no movement.
        switch (dir) {
            case 0:
            case 1:
            case 2:
            case 3: {
                bounds = GameWorld.clipBounds[dir];
                break;
            }
        }
        return bounds;
    }

    /**
     * Kind-1 units that are pinned are only flagged pendingRemoval and stay; other kind-1 units
     * leave. Kinds 3 and 5 leave when their packedCell shifted right by 12 equals the current
     * level id, e.g. 0x3005 on level 3. Units are collected first and removed afterwards so the
     * scan does not shift indices. Needs a non-null player.
     */
    public static final void clearTransientEntities() {
        final Vector<Unit> leaving = new Vector<Unit>();
        for (int i = 0; i < GameWorld.entities.size(); ++i) {
            final Unit unit;
            final byte kind;
            final int packedCell;
            if ((kind = (unit = (Unit)GameWorld.entities.elementAt(i)).kind) == 1) {
                if (((MovingUnit)unit).pinned) {
                    unit.pendingRemoval = true;
                }
                else {
                    leaving.addElement(unit);
                }
            }
            else if ((kind == 3 || kind == 5) && GameWorld.currentLevel != null) {
                packedCell = unit.packedCell;
                if (GameWorld.currentLevel.id == packedCell >> 12) {
                    leaving.addElement(unit);
                }
            }
        }
        for (int i = 0; i < leaving.size(); ++i) {
            removeEntityFromWorld(leaving.elementAt(i), false, false);
        }
        GameWorld.effects.removeAllElements();
        GameWorld.activeObjects.clear();
        GameWorld.player.dropTarget();
    }

    /**
     * These lookups cast the stored unit, so a unit of another class throws ClassCastException; a
     * missing entry gives null.
     */
    public static final NpcActor getTargetEntity(final byte kind, final int packedCell) {
        return (NpcActor)getEntityAt(kind, packedCell);
    }

    public static final NpcActor getMonster(final int id) {
        return (NpcActor)getEntityById(id);
    }

    public static final MovingUnit getAgent(final int id) {
        return (MovingUnit)getEntityById(id);
    }

    /**
     * The removal is queued, not immediate, and ids not found are ignored.
     */
    public static final void removeEntityById(final int id) {
        final MovingUnit unit;
        if ((unit = (MovingUnit)getEntityById(id)) != null) {
            queueRemoval(unit);
        }
    }

    public static final Unit getEntityAt(final int kind, final int packedCell) {
        return (Unit)GameWorld.entityByPosition.get(GameUtil.packKey(kind, packedCell));
    }

    public static final Unit getEntityById(final int id) {
        return (Unit)GameWorld.entityById.get(new Integer(id));
    }

    /**
     * Null is ignored, and there is no check for a unit already queued.
     */
    public static final void queueRemoval(final Unit unit) {
        if (unit == null) {
            return;
        }
        GameWorld.removalQueue.addElement(unit);
    }

    /**
     * Order: release the carrier's link, detach, settle the position key, drop the unit from the
     * list and id table, clear the player's target if it pointed here, then destroy. The player
     * must be set.
     */
    public static final void removeEntityFromWorld(final Unit unit, final boolean b, final boolean keepSharedKey) {
        if (unit == null) {
            return;
        }
        if (unit.attachedTo != null) {
            unit.attachedTo.unlink(unit);
        }
        unit.detach();
        if (keepSharedKey) {
            // the position key is kept, for that entity, while another entity shares the unit's kind and cell
            boolean found = false;
            boolean noneLeft = true;
            for (int size = GameWorld.entities.size(), i = 0; i < size && !found; ++i) {
                final Unit other = (Unit)GameWorld.entities.elementAt(i);
                if (other != unit && other.kind == unit.kind && other.packedCell == unit.packedCell) {
                    GameWorld.entityByPosition.put(GameUtil.packKey(unit.kind, unit.packedCell), other);
                    noneLeft = false;
                    found = true;
                }
            }
            // No other unit shares the kind and cell, so the key is removed.
            if (noneLeft) {
                GameWorld.entityByPosition.remove(GameUtil.packKey(unit.kind, unit.packedCell));
            }
        }
        else {
            GameWorld.entityByPosition.remove(GameUtil.packKey(unit.kind, unit.packedCell));
        }
        GameWorld.entities.removeElement(unit);
        GameWorld.entityById.remove(new Integer(unit.id));
        if (GameWorld.player.target == unit) {
            GameWorld.player.dropTarget();
        }
        unit.destroy();
    }

    /* Moves kind-1 entities with a higher priority towards the front of the list. */
    public static final void sortEntities() {
        // For each kind-1 slot, any later kind-1 unit with higher priority is swapped in, so
        // priorities 2, 5, 7 end as 7, 5, 2; other kinds keep their slots.
        for (int n = 0; n < GameWorld.entities.size() - 1; ++n) {
            final Unit unit;
            if ((unit = (Unit)GameWorld.entities.elementAt(n)).kind == 1) {
                MovingUnit front = (MovingUnit)unit;
                for (int i = n + 1; i < GameWorld.entities.size(); ++i) {
                    final Unit candidate;
                    final MovingUnit other;
                    if ((candidate = (Unit)GameWorld.entities.elementAt(i)).kind == 1 && (other = (MovingUnit)candidate).priority > front.priority) {
                        GameWorld.entities.setElementAt(other, n);
                        GameWorld.entities.setElementAt(front, i);
                        front = other;
                    }
                }
            }
        }
    }

    public static final void flushRemovals() {
        // The queue size is read once; units left waiting form the new queue and are checked again
        // on the next flush.
        final int size = GameWorld.removalQueue.size();
        final Vector<Unit> settled = new Vector<Unit>();
        final Vector<Unit> waiting = new Vector<Unit>();
        for (int i = 0; i < size; ++i) {
            final Unit unit;
            if ((unit = (Unit)GameWorld.removalQueue.elementAt(i)).isSettled()) {
                settled.addElement(unit);
            }
            else {
                waiting.addElement(unit);
            }
        }
        for (int size2 = settled.size(), j = 0; j < size2; ++j) {
            // keepSharedKey is true, so another unit in the same kind and cell takes over the
            // position key.
            removeEntityFromWorld(settled.elementAt(j), false, true);
        }
        GameWorld.removalQueue = waiting;
    }

    public static final void addEntity(final Unit unit) {
        // An existing unit with the same position key or id is replaced in that table but stays in
        // the list.
        GameWorld.entities.addElement(unit);
        GameWorld.entityByPosition.put(GameUtil.packKey(unit.kind, unit.packedCell), unit);
        GameWorld.entityById.put(new Integer(unit.id), unit);
    }

    public static final void queuePacket(final Packet packet) {
        packet.seal();
        packet.rewind();
        // The packet is marked not queued, then placed on KeyInput.queue for the input side to
        // handle.
        packet.queued = false;
        KeyInput.queue.addElement(packet);
    }

    public static final void loadLevel() {
        try {
            // Clearing the view first stops update from draining commandQueue while the new level
            // is loading.
            GameWorld.levelView = null;
            clearTransientEntities();
            if (GameConfig.mode == 1) {
                Loader.preload();
            }
            // Only the low four bits of startScreen choose the level, e.g. 0x23 gives 3.
            GameWorld.currentLevel = GameWorld.levelLoader.getLevel(GameWorld.startScreen & 0xF);
            GameWorld.levelView = new LevelView(GameWorld.currentLevel);
            // The loader is consumed here, so another must be set before the next call; any
            // exception is printed and the level may stay unloaded.
            GameWorld.levelLoader = null;
            GameWorld.currentLevel.header = null;
            GameWorld.player.resetState();
            GameWorld.player.actor.levelId = GameWorld.currentLevel.id;
            GameWorld.player.actor.instanceId = GameWorld.startInstance;
            GameWorld.player.dropTarget();
            GameWorld.player.actor.setPosition(GameWorld.startPosX, GameWorld.startPosY);
            // Edge rectangles are rebuilt on the next move from the new level's size.
            GameWorld.clipBounds = null;
            GameWorld.world.loaded = 1;    
            // Once the level is in place, scripts named "game_panel" get GameNotify with event 20.
            dispatchEvent(20, null, "game_panel", "GameNotify");
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the values; the next loadLevel uses them to pick the level and place the player.
     */
    public static final void setStartPosition(final int screen, final int instance, final int x, final int y) 
    {
        GameWorld.startScreen = screen;
        GameWorld.startInstance = instance;
        GameWorld.startPosX = x;
        GameWorld.startPosY = y;   
        
    }

}
