package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/*
 * A pack of levels: short count, then for each level int id, UTF name, short tileWidth, tileHeight,
 * blockWidth, blockHeight, byte exit count, int exit ids, int map length and the map (MapData's layout).
 */
public final class LevelLibrary {
    private TileMapData[] levels;

    public LevelLibrary(byte[] pack) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack));
        // Counts and sizes are signed. A level count above 32767 reads as negative.
        levels = new TileMapData[in.readShort()];
        for (int i = 0; i < levels.length; i++) {
            TileMapData level = new TileMapData();
            level.id = in.readInt();
            level.name = in.readUTF();
            level.tileWidth = in.readShort();
            level.tileHeight = in.readShort();
            level.blockWidth = in.readShort();
            level.blockHeight = in.readShort();
            // The exit count is a signed byte, so it may be 0 to 127.
            level.itemIds = new int[in.readByte()];
            for (int j = 0; j < level.itemIds.length; j++) {
                level.itemIds[j] = in.readInt();
            }
            // These bytes are the level's map, which LevelView reads through MapData.
            level.header = new byte[in.readInt()];
            in.readFully(level.header);
            levels[i] = level;
        }
    }

    public final TileMapData getLevel(int index) {
        // The index is the level's position in the pack, not its id.
        return levels[index];
    }
}
