/*
 * Writes a small map byte by byte in the layout MapData.read expects, checks what it reads and the
 * tile map that buildTileMap derives from three TerrainSets, then loads a level through the
 * engine's packets and compares the painted ground with a generated tileset image. Each tile-map
 * cell packs three 11-bit codes at shifts 22, 11 and 0. Going by the assertions' decoding, a code
 * holds the terrain from bit 7 up, the variant in bits 5 and 6, and the tile index plus one in the
 * low five bits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
    static {
        Host.init();
    }

    /**
     * One length byte, then two UTF-16 bytes per character from writeChars, unlike the two-byte
     * length and UTF-8 of writeUTF. The count must fit in a byte.
     */
    static void shortString(DataOutputStream out, String s) throws Exception {
        out.writeByte(s.length());
        out.writeChars(s);
    }

    /* A 96 x 96 map of 32-pixel blocks, terrain 0 with a block of terrain 1 in the middle. */
    static MapData read() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        shortString(out, "meadow");
        out.writeShort(96);
        out.writeShort(96);
        out.writeByte(1);
        out.writeShort(7);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(42);
        shortString(out, "well");
        out.writeShort(40);
        out.writeShort(50);
        out.writeByte(4);
        out.writeByte(1);
        out.writeInt(1234);
        out.writeByte(0);
        // One terrain per 32-pixel block of the 96 by 96 map, three by three in row order, with
        // index 4, the centre, set to terrain 1.
        out.write(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0 });
        for (int layer = 0; layer < 3; layer++) {
            out.writeByte(2);
            out.writeByte(0);
            out.writeShort(2);
            // Both entries have third value 5, so sorting by the second value puts (2, 3, 5)
            // before (1, 9, 5). That is why the test expects first values 2 then 1.
            out.writeShort(1); out.writeShort(9); out.writeShort(5);
            out.writeShort(2); out.writeShort(3); out.writeShort(5);
        }
        TileMapData level = new TileMapData();
        // Only the block size is set here, and MapData reads everything else from the stream.
        level.blockWidth = 32;
        level.blockHeight = 32;
        MapData map = new MapData(level);
        map.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return map;
    }

    static TerrainSet[] terrains() {
        // Terrain 0 has two full tiles (mask 15) and two variants. Terrain 1 has a full tile plus
        // one tile for each edge and corner mask, so index 1 is mask 1 and index 5 is mask 3.
        // Terrain 2 has only a full tile.
        return new TerrainSet[] { new TerrainSet(new byte[] { 15, 15 }, 2),
                new TerrainSet(new byte[] { 15, 1, 2, 4, 8, 3, 12, 5, 10 }, 1), new TerrainSet(new byte[] { 15 }, 1) };
    }

    @Test
    public void aMapIsReadAndItsTerrainsBuildTheTileMap() throws Exception {
        MapData map = read();
        assertEquals("meadow", map.tilesetName);
        assertEquals("well", map.tileNames[0]);
        assertEquals(3, map.layerGrid.length);
        assertArrayEquals("layers sorted by their third value, then their second", new short[] { 2, 1 }, map.layer1[0]);

        int[][] tiles = map.buildTileMap(terrains());
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int base = tiles[row][col] >>> 22;
                if (row == 1 && col == 1) {
                    // For terrain 1 the only mask-15 tile is index 0 and it has one variant, so
                    // the top code must be 1 << 7 | 1. The blocks of terrain 0 pick either full
                    // tile, and the stored index plus one keeps their low bits non-zero.
                    assertEquals("terrain 1 covers its own block", 1 << 7 | 0 + 1, base);
                } else {
                    assertEquals("terrain 0 under every other block", 0, base >> 7);
                    assertNotEquals(0, base & 31);
                }
            }
        }
        // The centre block covers the bottom-right corner of the top-left block, so that block's
        // middle code is terrain 1's mask-1 tile, index 1, stored as 2.
        assertEquals("the corner: terrain 1's tile with mask 1 (its bottom right) merged", 1 << 7 | 1 + 1, tiles[0][0] >> 11 & 0x7FF);
        assertEquals("the edge above: mask 3 (its bottom)", 1 << 7 | 5 + 1, tiles[0][1] >> 11 & 0x7FF);
        // Building from a second read of the same bytes gives an equal array, so the random picks
        // do not change from one build to the next.
        assertArrayEquals("the same seed, the same map", tiles, read().buildTileMap(terrains()));
    }

    /* A tileset image whose cells (16 px, 4 rows of 9) each have their own colour. */
    static int cellColor(int row, int col) {
        // The row and column steps never overlap, so every cell gets its own colour. Cell (0, 0),
        // for example, is 0x200000 + 0x1800 + 0x40 = 0x201840.
        return 0x200000 * (row + 1) + 0x1800 * (col + 1) + 0x40;
    }

    @Test
    public void theLevelsGroundIsBuiltFromItsTilesetAndPaintedFromItsImage() throws Exception {
        GameConfig canvas = Host.engine();
        // 144 by 64 pixels is 9 columns and 4 rows of 16-pixel cells.
        BufferedImage cells = new BufferedImage(144, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 144; x++) {
                cells.setRGB(x, y, 0xFF000000 | cellColor(y / 16, x / 16));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(cells, "png", png);
        // The first packet makes the player, with id 0x3e9 and a 3-byte name. The 187 packet,
        // whose body is set directly as data, caches ground.png. The 190 packet enters the level,
        // and tick() then builds it.
        KeyInput.handlePacket(Host.packet(189, "000003e9 0003 4c6975"));
        Packet resource = new Packet(187);
        resource.data = LinkTest.storeSave("ground.png", 1, png.toByteArray());
        KeyInput.handlePacket(resource);
        KeyInput.handlePacket(Host.packet(336, "00000000 00000000 00000064 00000078"));
        KeyInput.handlePacket(Host.packet(190, ""));
        canvas.tick();

        LevelView view = GameWorld.levelView;
        int[][] tiles = view.tiles;
        // The view's tiles equal a map rebuilt from its own map data with terrains(), so the
        // level's ground was built from these three terrain sets.
        assertArrayEquals("the shipped tileset, ground.dat", view.map.buildTileMap(terrains()), tiles);
        assertNotEquals("the wall's edges", 0, tiles[8][19] >> 11 & 0x7FF);

        GameWorld.cameraX = 250; // the wall at column 20 and its edges in view
        GameWorld.cameraY = 60;
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        // The image row where each terrain's variants begin: terrain 0 uses rows 0 and 1 for its
        // two variants, terrain 1 row 2 and terrain 2 row 3.
        int[] terrainRows = { 0, 2, 3 };
        // Rounding up starts at the first cell lying fully past the camera, and the loop stops 2
        // pixels short of each screen edge so the sampled pixel stays on screen. With cameraY 60
        // the first row is 75 / 16 = 4, which is drawn at y 4.
        for (int row = (GameWorld.cameraY + 15) / 16; row * 16 - GameWorld.cameraY < GameConfig.screenHeight - 2; row++) {
            for (int col = (GameWorld.cameraX + 15) / 16; col * 16 - GameWorld.cameraX < GameConfig.screenWidth - 2; col++) {
                int top = 0;
                // Codes are scanned from shift 22 down to 0 and the last non-zero one is kept, so
                // the expected colour comes from the lowest non-empty code, which is the one
                // expected on top.
                for (int shift = 22; shift >= 0; shift -= 11) {
                    if ((tiles[row][col] >>> shift & 0x7FF) != 0) {
                        top = tiles[row][col] >>> shift & 0x7FF;
                    }
                }
                int x = col * 16 - GameWorld.cameraX, y = row * 16 - GameWorld.cameraY;
                assertEquals("cell " + row + "," + col, cellColor(terrainRows[top >> 7] + (top >> 5 & 3), (top & 31) - 1), SpriteTest.pixel(frame, x + 2, y + 2));
            }
        }
    }
}
