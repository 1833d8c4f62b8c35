package unnamed;

/* One level: its id and name, its size in pixels, its tile and block sizes, its exits' ids and its map (header) until the view reads it. */
public final class TileMapData {
    public int id;
    public String name;
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    /**
     * MapData takes its block size from here: a 96-pixel map with 32-pixel blocks gives 3 x 3
     * blocks.
     */
    public int blockWidth;
    public int blockHeight;
    public int[] itemIds;
    public byte[] header;
}
