package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * The loaded level as the player sees it: its ground (the map's grid; on a tile grid a cell that is
 * not 0 is blocked), where units may walk, the targets around the player, and the overlay that
 * labels, bubbles and effects are drawn on above the units.
 */
public final class LevelView {
    public static boolean drawingEnabled = true;
    public static boolean muted;
    public static int[] statusValues = new int[4];
    /**
     * The low two bits of a cell's value choose one of these four ground colours.
     */
    private static final int[] GROUND = { 0x4a7a3a, 0x8a7a4a, 0x3a5a8a, 0x6a6a6a };

    public TileMapData level;
    public MapData map;
    // each cell's packed tiles, the tileset image and the first image row of each terrain
    public int[][] tiles;
    private Sprite tileset;
    private int[] terrainRows;
    public boolean redrawPending = true;
    private int viewX;
    private int viewY;
    private Vector overlay = new Vector();

    public LevelView(TileMapData level) throws Exception {
        this.level = level;
        map = new MapData(level);
        map.read(new DataInputStream(new ByteArrayInputStream(level.header)));
        // The map's size is copied into the level, and isWalkable bounds-checks against it.
        level.width = map.width;
        level.height = map.height;
        loadTileset();
    }

    /*
     * The tileset the map names, from the cache or the jar: <name>.dat, byte terrain count, then per
     * terrain byte variant count, byte tile count and each tile's corner mask; <name>.png, cells of the
     * level's cell size, a row for each variant of each terrain in turn and a column for each tile.
     */
    private void loadTileset() throws IOException {
        byte[] data = GameConfig.cacheStore.get(map.tilesetName + ".dat");
        if (data == null) {
            // Without a .dat file, tiles, terrainRows and tileset stay null, and paint draws only
            // the ground colours.
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        TerrainSet[] terrains = new TerrainSet[in.readByte()];
        terrainRows = new int[terrains.length];
        for (int i = 0, rows = 0; i < terrains.length; i++) {
            int variants = in.readByte();
            byte[] masks = new byte[in.readByte()];
            in.readFully(masks);
            terrains[i] = new TerrainSet(masks, variants);
            // This is a running sum of variants. Terrains with 3, 2 and 4 variants start at rows
            // 0, 3 and 5.
            terrainRows[i] = rows;
            rows += variants;
        }
        tiles = map.buildTileMap(terrains);
        // The tileset image is not kept in the sprite table (keep is false).
        tileset = GameConfig.assets.loadSprite(map.tilesetName + ".png", false);
    }

    /* A packet a script made, handled at once as if the server had sent it. */
    public static final void handlePacket(Packet packet) {
        GameConfig.handlePacket(packet);
    }

    public final void follow(int x, int y) {
        // The view is marked for redraw only when its position actually changes.
        if (x != viewX || y != viewY) {
            viewX = x;
            viewY = y;
            redrawPending = true;
        }
    }

    public final void update() {
        redrawPending = true;
    }

    public final int[] getCameraPos() {
        // This returns a new array each time, so callers may change it freely.
        return new int[] { viewX, viewY };
    }

    private int cellWidth() {
        // Layer type 0 uses the tile size. Any other layer type uses the block size.
        return map.layerType == 0 ? level.tileWidth : level.blockWidth;
    }

    private int cellHeight() {
        return map.layerType == 0 ? level.tileHeight : level.blockHeight;
    }

    public final void paint(Graphics g, int cameraX, int cameraY) {
        if (!drawingEnabled) {
            return;
        }
        int cw = cellWidth();
        int ch = cellHeight();
        // With a cell height of 16, cameraY 40 and a view 100 high, rows 2 through 8 are drawn.
        // Row 9 starts at 144, past 140.
        for (int row = Math.max(0, cameraY / ch); row < map.layerGrid.length && row * ch < cameraY + GameConfig.viewHeight; row++) {
            for (int col = Math.max(0, cameraX / cw); col < map.layerGrid[row].length && col * cw < cameraX + GameConfig.viewWidth; col++) {
                int x = col * cw - cameraX, y = row * ch - cameraY;
                g.setColor(GROUND[map.layerGrid[row][col] & 3]);
                g.fillRect(x, y, cw, ch);
                if (tileset != null) {
                    // Each cell packs three layers: bits 22-31, bits 11-21 and bits 0-10. They are
                    // drawn in that order, so later layers go on top.
                    drawTile(g, tiles[row][col] >>> 22, x, y, cw, ch);
                    drawTile(g, tiles[row][col] >> 11 & 0x7FF, x, y, cw, ch);
                    drawTile(g, tiles[row][col] & 0x7FF, x, y, cw, ch);
                }
            }
        }
        redrawPending = false;
    }

    /* A packed tile (terrain, variant, tile number + 1; 0 for none) from its cell of the tileset image. */
    private void drawTile(Graphics g, int tile, int x, int y, int cw, int ch) {
        if (tile != 0) {
            // Bits 0-4 hold the tile number plus 1, bits 5-6 the variant and bits 7 and up the
            // terrain. Tile 163 is terrain 1, variant 1, tile 3. That is column 2, row
            // terrainRows[1] + 1.
            tileset.drawRegion(g, tileset.images[0], 0, ((tile & 31) - 1) * cw, (terrainRows[tile >> 7] + (tile >> 5 & 3)) * ch, cw, ch, 0, x, y);
        }
    }

    public final boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= level.width || y >= level.height) {
            return false;
        }
        // Only layer type 0 checks the grid. For other layer types, any point inside the level is
        // walkable.
        return map.layerType != 0 || map.layerGrid[y / cellHeight()][x / cellWidth()] == 0;
    }

    private boolean isFree(int x, int y, int width, int height) {
        // Only the four corner points of the box are tested.
        return isWalkable(x, y) && isWalkable(x + width - 1, y) && isWalkable(x, y + height - 1) && isWalkable(x + width - 1, y + height - 1);
    }

    /* How far (at most allowed) a box at (fromX, fromY) can go towards dir before a blocked cell. */
    public final int clipMove(int x, int y, int width, int height, int dir, int step, int fromX, int fromY, int allowed) {
        // This steps back one unit at a time from the allowed distance. The result is 0 when even
        // a one-unit step is blocked.
        while (allowed > 0 && !isFree(fromX + GameUtil.scaleDirDeltaB((byte)0, dir, allowed), fromY + GameUtil.scaleDirDeltaB((byte)1, dir, allowed), width, height)) {
            allowed--;
        }
        return allowed;
    }

    /* The move is taken: the view is drawn again. */
    public final int applyMove(int x, int y, int width, int height, int dir, int step, int fromX, int fromY, int allowed) {
        // A move of 0 leaves the redraw flag as it was.
        if (allowed != 0) {
            redrawPending = true;
        }
        return allowed;
    }

    /* Units the player can select: shown, selectable, in range; nearest first. */
    private Vector candidates() {
        Vector found = new Vector();
        Unit player = GameWorld.player;
        for (int i = 0; i < GameWorld.entities.size(); i++) {
            Unit unit = (Unit) GameWorld.entities.elementAt(i);
            if (unit == player || unit.removed || !unit.isFocusable() || !unit.actor.visible) {
                continue;
            }
            int distance = GameUtil.distance(player.actor.posX, player.actor.posY, unit.actor.posX, unit.actor.posY);
            if (distance > GameConfig.targetRange) {
                continue;
            }
            int at = found.size();
            // The comparison is strict, so units at the same distance keep the world's order.
            while (at > 0 && GameUtil.distance(player.actor.posX, player.actor.posY, ((Unit) found.elementAt(at - 1)).actor.posX, ((Unit) found.elementAt(at - 1)).actor.posY) > distance) {
                at--;
            }
            found.insertElementAt(unit, at);
        }
        return found;
    }

    /* The nearest unit; an automatic pick takes only units with hit points (kind 6). */
    public final Unit findTarget(boolean automatic) {
        Vector found = candidates();
        for (int i = 0; i < found.size(); i++) {
            Unit unit = (Unit) found.elementAt(i);
            // A manual pick takes the nearest unit of any kind.
            if (!automatic || unit.kind == 6) {
                return unit;
            }
        }
        return null;
    }

    public final Unit findNearest() {
        return findTarget(false);
    }

    /* The first unit in the world's order. */
    public final Unit findFirst() {
        Vector found = candidates();
        for (int i = 0; i < GameWorld.entities.size(); i++) {
            // This walks the world's list, not the distance order, and returns the first unit that
            // qualifies.
            if (found.contains(GameWorld.entities.elementAt(i))) {
                return (Unit) GameWorld.entities.elementAt(i);
            }
        }
        return null;
    }

    /* The next unit out from the player after current, round again after the last. */
    public final Unit findNext(Unit current) {
        Vector found = candidates();
        if (found.size() == 0) {
            return null;
        }
        // If current is not a candidate, indexOf gives -1, so the nearest unit is chosen.
        return (Unit) found.elementAt((found.indexOf(current) + 1) % found.size());
    }

    /* The unit itself where the player can select it, else the next one. */
    public final Unit findAfter(Unit unit) {
        return candidates().contains(unit) ? unit : findNext(unit);
    }

    public final void drawBubble(String[] lines, int x, int y, boolean avatar) {
        // Each overlay item is an object and an int array. paintOverlay reads the ints back by
        // position, so their order here must match it.
        overlay.addElement(new Object[] { lines, new int[] { x, y } });
    }

    public final void drawSprite(Sprite sprite, int frame, int x, int y, int anchor, boolean top) {
        overlay.addElement(new Object[] { sprite, new int[] { frame, x, y, anchor } });
    }

    public final void drawText(String text, int x, int y, int color, int outline, int anchor, boolean outlined, boolean top) {
        overlay.addElement(new Object[] { text, new int[] { x, y, color, outline, anchor, outlined ? 1 : 0 } });
    }

    public final void drawEffect(DrawCommand effect, int x, int y, boolean top) {
        overlay.addElement(new Object[] { effect, new int[] { x, y } });
    }

    /* Draws what was put on the overlay this frame, then empties it. */
    public final void paintOverlay(Graphics g) {
        for (int i = 0; i < overlay.size(); i++) {
            Object[] item = (Object[]) overlay.elementAt(i);
            int[] a = (int[]) item[1];
            // String[] is checked before String. Items are drawn in the order added, so later ones
            // cover earlier ones.
            if (item[0] instanceof String[]) {
                GameUtil.drawMessageBox(g, a[0], a[1], (String[]) item[0], GameConfig.iconSheet);
            } else if (item[0] instanceof Sprite) {
                ((Sprite) item[0]).paint(g, a[0], a[1], a[2], 0, a[3]);
            } else if (item[0] instanceof String) {
                if (a[5] == 1) {
                    GameUtil.drawOutlinedText(g, (String) item[0], a[0], a[1], a[2], a[3], a[4]);
                } else {
                    g.setColor(a[2]);
                    GameUtil.drawStringAtBaseline(g, (String) item[0], a[0], a[1], a[4]);
                }
            } else {
                DrawCommand effect = (DrawCommand) item[0];
                // Progress is given as a percentage: frame 5 of 20 gives 25. A duration of 0 gives
                // 0 rather than dividing by zero.
                effect.draw(g, a[0], a[1], effect.value, effect.style, effect.rise, effect.duration == 0 ? 0 : effect.frame * 100 / effect.duration, effect.frame);
            }
        }
        // Items last for one paint only, so they must be added again every frame.
        overlay.removeAllElements();
    }
}
