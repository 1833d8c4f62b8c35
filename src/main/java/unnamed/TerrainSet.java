package unnamed;

import java.util.Random;

/* The tiles of one terrain: tile i covers the corners in its mask (1 bottom right, 2 bottom left, 4 top right, 8 top left). */
public final class TerrainSet {
    private byte[] tileMasks;
    private int variants;
    // the tiles of each mask, built by prepare
    public int[][] edgeCache;

    public TerrainSet(byte[] tileMasks, int variants) {
        this.tileMasks = tileMasks;
        this.variants = variants;
    }

    public final void prepare() {
        edgeCache = new int[16][];
        for (int mask = 0; mask < 16; mask++) {
            int count = 0;
            for (int i = 0; i < tileMasks.length; i++) {
                if (tileMasks[i] == mask) {
                    count++;
                }
            }
            edgeCache[mask] = new int[count];
            count = 0;
            for (int i = 0; i < tileMasks.length; i++) {
                if (tileMasks[i] == mask) {
                    edgeCache[mask][count++] = i;
                }
            }
        }
    }

    /* {tile, variant} for a cell whose covered corners are mask; tile -1 where the terrain has none. */
    public final int[] pickTile(Random random, int mask) {
        int[] tiles = mask > 0 ? edgeCache[mask & 15] : null;
        if (tiles == null || tiles.length == 0) {
            return new int[] { -1, 0 };
        }
        return new int[] { tiles[random.nextInt(tiles.length)], random.nextInt(variants) };
    }
}
