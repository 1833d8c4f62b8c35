package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld  implements Subsystem
{
    public static GameWorld instance;
    public static SceneRenderer world;
    public static byte[] pendingData = null;
    public static Inventory itemTable;
    public static boolean paused = false;
    public static boolean soundEnabled = true;

    private Hashtable attributes;
    public static Vector commandQueue = new Vector();
    public ScriptVM messenger;
    public static Hashtable activeObjects = new Hashtable();
    public static Vector effects = new Vector();
    public static Vector entities = new Vector();
    public static Vector removalQueue = new Vector();
    public static Vector dyingEntities = new Vector();
    public static Hashtable entityByPosition = new Hashtable();
    public static Hashtable entityById = new Hashtable();
    public static int[][] clipBounds = null;
    public static LevelLibrary levelLoader;
    public static TileMapData currentLevel;
    public static int currentLevelIndex = -1;
    public static LevelView levelView;
    public static int startX;
    public static int startY = -1;
    public static int startWidth;
    public static int startHeight;
    public static int cameraX;
    public static int cameraY;
    public static AutoBattle player;

    public final IconActor findObject(final int spawnIndex, final int spawnX, final int spawnY) {
        final Unit spawn;
        IconActor findObject2 = null;
        if ((spawn = (Unit)GameWorld.entityByPosition.get(GameUtil.packKey(spawnIndex, spawnX))) != null) {
            if ((findObject2 = IconActor.create(spawn, spawnY)) != null) {
                GameWorld.activeObjects.put(new Integer(findObject2.id), findObject2);
            }
        }
        return findObject2;
    }

    public final void transform(final Haptics param, final int[] param2) {
        param.apply(param2);
    }

    public final IconActor createObject(final Unit unit, final int param) {
        IconActor returnInstance = null;
        if (unit != null && (returnInstance = IconActor.create(unit, param)) != null) {
            GameWorld.activeObjects.put(new Integer(returnInstance.id), returnInstance);
        }
        return returnInstance;
    }

    public final void setDrawingEnabled(final boolean redrawPending) {
        LevelView.drawingEnabled = redrawPending;
        if (GameWorld.levelView != null) {
            GameWorld.levelView.redrawPending = true;
        }
    }

    public final void setLightLevel(final int lightLevel) {
        GameConfig.lightLevel = lightLevel;
    }

    public final void dispatchPacket(final Packet packet) {
        packet.seal();
        packet.rewind();
        LevelView.handlePacket(packet);
    }

    public final void setMuted(final boolean muted) {
        LevelView.muted = muted;
    }

    public final void setStatus(final int statusIndex) {
        LevelView.statusValues[0] = statusIndex;
        if (GameWorld.levelView != null) {
            GameWorld.levelView.update();
        }
    }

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

    public final int getDistance() {
        if (GameWorld.player.target == null) {
            return -1;
        }
        int returnValue = GameUtil.distance(GameWorld.player.actor.posX, GameWorld.player.actor.posY, GameWorld.player.target.actor.posX, GameWorld.player.target.actor.posY);
        returnValue = Math.abs(returnValue);
        return returnValue;
    }

    public final void moveCamera(final int n, final int n2, final int n3, final int n4) {
        setStartPosition(n, n2, n3, n4);
    }

    public final void linkEntities(final int param1, final int param2) {
        final Unit id = getEntityById(param1);
        final Unit sprite = getEntityById(param2);
        if (id == null || sprite == null) {
            return;
        }
        id.linkTo(sprite);
    }

    public final void unlinkPlayer() {
        final Unit attachedTo;
        if ((attachedTo = GameWorld.player.attachedTo) == null) {
            return;
        }
        attachedTo.unlink(GameWorld.player);
    }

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

    public final void removeEntity(final Unit unit) {
        queueRemoval(unit);
    }

    /* The level name ends at the first '|'. */
    public final String getLevelName() {
        String name = "";
        if (GameWorld.currentLevel != null) {
            name = GameWorld.currentLevel.name;
            final int index;
            if ((index = name.indexOf('|')) >= 0) {
                name = name.substring(0, index);
            }
        }
        return name;
    }

    public final int getInventorySize() {
        if (GameWorld.world != null) {
            final Vector vector;
            if ((vector = (Vector)GameWorld.world.inventory.items) == null) {
                return 0;
            }
            return vector.size();
        }
        return 0;
    }

    public final int getBagSize() {
        if (GameWorld.world != null) {
            final Vector vector;
            if ((vector = (Vector)GameWorld.world.bag.items) == null) {
                return 0;
            }
            return vector.size();
        }
        return 0;
    }

    public final int distanceBetween(final Unit unit, final Unit unit2) {
        if (unit == null || unit2 == null) {
            return -1;
        }
        int returnValue = GameUtil.distance(unit.actor.posX, unit.actor.posY, unit2.actor.posX, unit2.actor.posY);
        returnValue = Math.abs(returnValue);
        return returnValue;
    }

    public final void selectEntity(final int n, final int n2, final boolean b) {
        removeEntityFromWorld(getEntityById(n2), b, false);
    }

    public final void setDebug(final boolean paused) {
        GameWorld.paused = paused;
    }

    public final void setMusic(final boolean soundEnabled) {
        GameWorld.soundEnabled = soundEnabled;
    }

    public final int[] getLevelSize() {
        int[] size;
        if (GameWorld.levelView != null) {
            size = GameWorld.levelView.getCameraPos();
        } else {
            size = new int[] { 0, 0 };
        }
        return size;
    }

    public final boolean hasItem(final int n) {
        if (GameWorld.itemTable.get(new Integer(n)) != null) {
            return true;
        }
        return false;
    }

    public final int writeBytes(final int n, final int param2, final int param3, final int param4, final byte[] param5) {
        try {
            Haptics.writeBytes(n, param2, param3, param4, param5);
        }
        catch (final Exception ex) {
            return -1;
        }
        return 1;
    }

    public final void writeRect(final int n, final int value, final int param3, final int param4) {
        Haptics.writeRect(n, value, param3, param4);
    }

    public final void writeAttribute(final int n, final int value, final int param3) {
        Haptics.writeValue(n, value, param3);
    }

    public final int writeBlock(final int index, final byte[] param2) {
        try {
            Haptics.writeBlock(index, param2);
        }
        catch (final Exception ex) {
            return -1;
        }
        return 1;
    }

    public final void writeValue(final int width, final int height, final int param3) {
        Haptics.writeInt(width, height, param3);
    }

    public final String readString(final int n, String readString) {
        readString = Haptics.readString(n, readString);
        return readString;
    }

    public final void setRecordByte(final int tileId, final int lastPacket) {
        Haptics aw;
        if ((aw = Haptics.find(tileId, true)) != null) {
            aw.recordByte = (byte)lastPacket;
        }
    }

    public final int getRecordByte(int recordByte) {
        Haptics aw;
        if ((aw = Haptics.find(recordByte, true)) != null) {
            recordByte = aw.recordByte;
        }
        else {
            recordByte = -1;
        }
        return recordByte;
    }

    public final void clearRecords() {
        Haptics.clear();
    }

    public static final Object dispatchEvent(final int param, final Object param2, final String str, final String s) {
        return dispatchToScripts(param, param2, GameUtil.splitLines(str), s);
    }

    /* Calls the named function in every listed script that is loaded. */
    public static final Object dispatchToScripts(final int param0, final Object param1, final String[] array, final String s) {
        final String[] array2 = array;
        for (int length = array2.length, i = 0; i < length; ++i) {
            final Script script;
            if ((script = Script.findByName(array2[i])) != null) {
                script.invokeVm(s, new Object[] { new Integer(param0), param1 });
            }
        }
        return null;
    }

    public final int[] computeOffsets(final int n, final int n3, final int n4, final int n5, final int n2) {
        final int[] array;
        final int[] set = array = new int[n2 * 2];
        final int n6 = n5 - n4;
        for (int i = 0; i < n2; ++i) {
            final int numInRange = GameUtil.randomRange(0, n6);
            set[i << 1] = n + n4 + numInRange;
            final int numInRange2 = GameUtil.randomRange(0, n6);
            set[(i << 1) + 1] = n3 + n4 + numInRange2;
        }
        return array;
    }

    public final boolean isReady() {
        if (!Script.isFullyHidden(true)) return false;

        if (GameWorld.levelView == null) return false;
        
        return GameWorld.player != null;
    
    }

    public synchronized final void sendGameCommand(final int n, final Object o) {
        synchronized (this.messenger) {
            final int[] args = new int[3];
            args[0] = this.messenger.registerObject(this);
            args[1] = n;
            args[2] = this.messenger.registerObject(o);
            this.messenger.callByName("GameCommand", args);
        }
    }

    public final Object getAttribute(final String key) {
        return this.attributes.get(key);
    }

    public final void removeAttribute(final String key) {
        this.attributes.remove(key);
    }

    public final void setAttribute(final String s, final Object o) {
        this.attributes.put(s, o);
    }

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

        GameWorld.cameraX = (short)(GameWorld.player.actor.posX - GameConfig.viewWidth / 2);
        GameWorld.cameraY = (short)(GameWorld.player.actor.posY - GameConfig.viewHeight / 2);
        if (GameWorld.cameraX < 0) {
            GameWorld.cameraX = 0;
        }
        if (GameWorld.cameraY < 0) {
            GameWorld.cameraY = 0;
        }
        final short cameraX = (short)(GameWorld.currentLevel.width - GameConfig.viewWidth & '\uffff');
        final short cameraY = (short)(GameWorld.currentLevel.height - GameConfig.viewHeight & '\uffff');
        if (GameWorld.cameraX > cameraX) {
            GameWorld.cameraX = cameraX;
        }
        if (GameWorld.cameraY > cameraY) {
            GameWorld.cameraY = cameraY;
        }
        if (cameraX < 0) {
            GameWorld.cameraX = (short)(cameraX / 2);
        }
        if (cameraY < 0) {
            GameWorld.cameraY = (short)(cameraY / 2);
        }
    }

    public GameWorld() {
        this.attributes = new Hashtable();
        GameWorld.instance = this;
        GameWorld.itemTable = new Inventory();
        Script.loadScript("game_world", (byte)0, true);
        this.messenger = Script.findByName("game_world").vm;
        Haptics.init(this.messenger);
        (GameWorld.world = new SceneRenderer()).init();
    }

    public final void render(final Graphics param1, final int param2, final int param3) throws Exception {
        if (GameWorld.levelView == null) {
            return;
        }
        
        GameWorld.levelView.paint(param1, GameWorld.cameraX, GameWorld.cameraY);
    
        GameWorld.world.render(param1, param2, param3);
    }

    public final void update() {
        // moves, removals and specials wait for the level
        while (GameWorld.levelView != null && GameWorld.commandQueue.size() > 0) {
            final Packet queued = (Packet)GameWorld.commandQueue.elementAt(0);
            GameWorld.commandQueue.removeElementAt(0);
            queued.rewind();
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
        flushRemovals();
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
             final ParticleEmitter effect;
             (effect = (ParticleEmitter)GameWorld.effects.elementAt(i)).update();
        }

        for (int i = 0; i < GameWorld.dyingEntities.size(); ++i) {
            final Unit unit;
            (unit = (Unit)GameWorld.dyingEntities.elementAt(i)).update();
            if (!unit.alive) {
                unit.destroy();
                GameWorld.dyingEntities.removeElementAt(i);
                --i;
            }
        }
        Haptics.flush();
        GameWorld.world.update();
    }

    public final void handleCommand() {
        final Packet currentPacket =  GameConfig.session.currentPacket;
        switch (currentPacket.opcode) {
            case -1: {
                currentPacket.finish();
                currentPacket.skip();
                final String error = currentPacket.readError();
                System.out.println("Unhandled Error found by GameWorld java: " + error);
                return;
            }
            case 104: { 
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
                PacketRouter.handlers.addElement(currentPacket);
                return;
            }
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

    public static final int resolveMove(final int currentX, final int currentY, final int width, final int height, final int entityType, final int deltaX0, final int deltaX, final int deltaY) {
        int n = deltaX0;
        final int[] collisionBounds;
        if ((collisionBounds = getCollisionBounds(entityType)) != null) {
            if (GameUtil.edgeGap(collisionBounds[0], collisionBounds[1], collisionBounds[2], collisionBounds[3], currentX, currentY, width, height, entityType) <= 0) {
                n = GameUtil.edgeGap(collisionBounds[0], collisionBounds[1], collisionBounds[2], collisionBounds[3], deltaX, deltaY, width, height, entityType);
            }
        }
        else {
            n = 0;
        }
        if (n > deltaX0) {
            n = deltaX0;
        }
        else if (n < 0) {
            n = 0;
        }
        final int clipMove = GameWorld.levelView.clipMove(currentX, currentY, width, height, entityType, deltaX0, deltaX, deltaY, n);
        return  GameWorld.levelView.applyMove(currentX, currentY, width, height, entityType, deltaX0, deltaX, deltaY, clipMove);
    }

    /* Rectangles (x, y, width, height) just outside the four level edges. */
    private static int[] getCollisionBounds(int boundsIndex) {
        int[] bounds = null;
        if (GameWorld.clipBounds == null) {
            GameWorld.clipBounds = new int[4][];
            GameWorld.clipBounds[0] = new int[] { -536870912, GameWorld.currentLevel.height - 1, 536870911, 536870911 };
            GameWorld.clipBounds[2] = new int[] { -536870912, -536870912, 0, 536870911 };
            GameWorld.clipBounds[1] = new int[] { GameWorld.currentLevel.width - 1, -536870912, 536870911, 536870911 };
            GameWorld.clipBounds[3] = new int[] { -536870912, -536870912, 536870911, 0 };
            for (int cnt = 0; cnt < GameWorld.clipBounds.length; ++cnt) {
                final int[] array = GameWorld.clipBounds[cnt];
                final int n = 2;
                array[n] -= GameWorld.clipBounds[cnt][0];
                final int[] array2 = GameWorld.clipBounds[cnt];
                final int n2 = 3;
                array2[n2] -= GameWorld.clipBounds[cnt][1];
            }
        }
        switch (boundsIndex) {
            case 0:
            case 1:
            case 2:
            case 3: {
                bounds = GameWorld.clipBounds[boundsIndex];
                break;
            }
        }
        return bounds;
    }

    public static final void clearTransientEntities() {
        final Vector<Unit> vector2 = new Vector<Unit>();
        for (int i = 0; i < GameWorld.entities.size(); ++i) {
            final Unit level;
            final byte kind;
            final int packedCell;
            if ((kind = (level = (Unit)GameWorld.entities.elementAt(i)).kind) == 1) {
                if (((MovingUnit)level).pinned) {
                    level.pendingRemoval = true;
                }
                else {
                    vector2.addElement(level);
                }
            }
            else if ((kind == 3 || kind == 5) && GameWorld.currentLevel != null) {
                packedCell = level.packedCell;
                if (GameWorld.currentLevel.id == packedCell >> 12) {
                    vector2.addElement(level);
                }
            }
        }
        for (int i = 0; i < vector2.size(); ++i) {
            removeEntityFromWorld(vector2.elementAt(i), false, false);
        }
        GameWorld.effects.removeAllElements();
        GameWorld.activeObjects.clear();
        GameWorld.player.dropTarget();
    }

    public static final NpcActor getTargetEntity(final byte kind, final int packedCell) {
        return (NpcActor)getEntityAt(kind, packedCell);
    }

    public static final NpcActor getMonster(final int id) {
        return (NpcActor)getEntityById(id);
    }

    public static final MovingUnit getAgent(final int id) {
        return (MovingUnit)getEntityById(id);
    }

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

    public static final void queueRemoval(final Unit entry) {
        if (entry == null) {
            return;
        }
        GameWorld.removalQueue.addElement(entry);
    }

    public static final void removeEntityFromWorld(final Unit unit, final boolean b, final boolean b2) {
        if (unit == null) {
            return;
        }
        if (unit.attachedTo != null) {
            unit.attachedTo.unlink(unit);
        }
        unit.detach();
        if (b2) {
            // the position key is kept, for that entity, while another entity shares the unit's kind and cell
            boolean b4 = false;
            boolean b5 = true;
            for (int size = GameWorld.entities.size(), i = 0; i < size && !b4; ++i) {
                final Unit unit2 = (Unit)GameWorld.entities.elementAt(i);
                if (unit2 != unit && unit2.kind == unit.kind && unit2.packedCell == unit.packedCell) {
                    GameWorld.entityByPosition.put(GameUtil.packKey(unit.kind, unit.packedCell), unit2);
                    b5 = false;
                    b4 = true;
                }
            }
            if (b5) {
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
        for (int n = 0; n < GameWorld.entities.size() - 1; ++n) {
            final Unit unit2;
            if ((unit2 = (Unit)GameWorld.entities.elementAt(n)).kind == 1) {
                MovingUnit entity5 = (MovingUnit)unit2;
                for (int i = n + 1; i < GameWorld.entities.size(); ++i) {
                    final Unit rhs;
                    final MovingUnit entity2;
                    if ((rhs = (Unit)GameWorld.entities.elementAt(i)).kind == 1 && (entity2 = (MovingUnit)rhs).priority > entity5.priority) {
                        GameWorld.entities.setElementAt(entity2, n);
                        GameWorld.entities.setElementAt(entity5, i);
                        entity5 = entity2;
                    }
                }
            }
        }
    }

    public static final void flushRemovals() {
        final int size = GameWorld.removalQueue.size();
        final Vector<Unit> vector = new Vector<Unit>();
        final Vector<Unit> vector2 = new Vector<Unit>();
        for (int i = 0; i < size; ++i) {
            final Unit unit;
            if ((unit = (Unit)GameWorld.removalQueue.elementAt(i)).isSettled()) {
                vector.addElement(unit);
            }
            else {
                vector2.addElement(unit);
            }
        }
        for (int size2 = vector.size(), j = 0; j < size2; ++j) {
            removeEntityFromWorld(vector.elementAt(j), false, true);
        }
        GameWorld.removalQueue = vector2;
    }

    public static final void addEntity(final Unit unit) {
        GameWorld.entities.addElement(unit);
        GameWorld.entityByPosition.put(GameUtil.packKey(unit.kind, unit.packedCell), unit);
        GameWorld.entityById.put(new Integer(unit.id), unit);
    }

    public static final void queuePacket(final Packet e) {
        e.seal();
        e.rewind();
        e.queued = false;
        KeyInput.queue.addElement(e);
    }

    public static final void loadLevel() {
        try {
            GameWorld.levelView = null;
            clearTransientEntities();
            if (GameConfig.mode == 1) {
                Loader.preload();
            }
            GameWorld.currentLevel = GameWorld.levelLoader.getLevel(GameWorld.startX & 0xF);
            GameWorld.levelView = new LevelView(GameWorld.currentLevel);
            GameWorld.levelLoader = null;
            GameWorld.currentLevel.header = null;
            GameWorld.player.resetState();
            GameWorld.player.actor.lastTarget = GameWorld.currentLevel.id;
            GameWorld.player.actor.hitCount = GameWorld.startY;
            GameWorld.player.dropTarget();
            GameWorld.player.actor.setPosition(GameWorld.startWidth, GameWorld.startHeight);
            GameWorld.clipBounds = null;
            GameWorld.world.loaded = 1;    
            dispatchEvent(20, null, "game_panel", "GameNotify");
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void setStartPosition(final int n, final int y, final int n2, final int n3) 
    {
        GameWorld.startX = n;
        GameWorld.startY = y;
        GameWorld.startWidth = n2;
        GameWorld.startHeight = n3;   
        
    }

}
