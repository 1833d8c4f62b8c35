/*
 * Parses a binary map record and turns its terrain grid into packed tile codes. read consumes, in
 * order, a header, a table of per-tile entries, a terrain grid whose cell size depends on a mode
 * byte, and three sorted layers of triples; an unexpected marker throws IllegalArgumentException.
 * buildTileMap then gives each grid cell a base tile and overlays edge tiles from the other
 * terrain sets, using masks from buildEdgeMasks and packing up to three tile codes per int. The
 * owning TileMapData supplies the tile and block sizes that divide the map into grid cells.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

public final class MapData
{
  public TileMapData owner;
  public int mapVersion = 0;
  public String tilesetName = null;
  public int width = 0;
  public int height = 0;
  public short[] tileIds = null;
  public short[] tileFlags = null;
  public short[] tileExtras = null;
  public int[] tileData = null;
  public String[] tileNames = null;
  public short[] tileX = null;
  public short[] tileY = null;
  public int layerType = 0;
  public byte[][] layerGrid = null;
  public int layerSeed = 0;
  public int layerTileset = 0;
  public short[][] layer0 = null;
  public short[][] layer1 = null;
  public short[][] layer2 = null;
  
  public MapData(TileMapData level)
  {
    owner = level;
  }
  
  public final void read(DataInputStream in)
    throws Exception
  {
    mapVersion = in.readByte();
    tilesetName = GameUtil.readShortString(in);
    width = in.readShort();
    height = in.readShort();
    // Masked to 0..255 so a count byte above 127 is not read as negative.
    int tileCount = in.readByte() & 0xFF;
    tileIds = new short[tileCount];
    tileFlags = new short[tileCount];
    tileExtras = new short[tileCount];
    tileData = new int[tileCount];
    tileNames = new String[tileCount];
    tileX = new short[tileCount];
    tileY = new short[tileCount];
    // The stream carries no per-entry length, so fields must be read in exactly this order.
    for (int i = 0; i < tileCount; i++)
    {
      tileIds[i] = in.readShort();
      tileFlags[i] = in.readShort();
      tileExtras[i] = in.readShort();
      tileData[i] = in.readInt();
      tileNames[i] = GameUtil.readShortString(in);
      tileX[i] = in.readShort();
      tileY[i] = in.readShort();
    }
    int marker = in.readByte();
    if (marker != 4) {
      throw new IllegalArgumentException();
    }
    marker = in.readByte();
    // Mode 0 sizes the grid by tiles; mode 1 also reads a seed and a base tileset index and sizes
    // the grid by blocks. With width 320 and a divisor of 16, the grid has 20 columns. In mode 0,
    // layerSeed and layerTileset keep their current values, which are 0 on a fresh object.
    if (marker == 0)
    {
      layerType = 0;
      int columns = width / owner.tileWidth;
      int rows = height / owner.tileHeight;
      layerGrid = new byte[rows][columns];
      for (int row = 0; row < rows; row++) {
        in.readFully(layerGrid[row]);
      }
    }
    else if (marker == 1)
    {
      layerType = 1;
      layerSeed = in.readInt();
      // readByte is signed, so a stored 0xFF gives -1, which buildTileMap treats as no base
      // tileset.
      layerTileset = in.readByte();
      int columns = width / owner.blockWidth;
      int rows = height / owner.blockHeight;
      layerGrid = new byte[rows][columns];
      for (int row = 0; row < rows; row++) {
        in.readFully(layerGrid[row]);
      }
    }
    else
    {
      throw new IllegalArgumentException();
    }
    for (int index = 0; index < 3; index++)
    {
      // Each layer is preceded by marker 2 and one byte that is skipped.
      marker = in.readByte();
      in.skipBytes(1);
      if (marker != 2) {
        throw new IllegalArgumentException();
      }
      short[][] layer = readLayer(in);
      if (index == 0) {
        layer0 = layer;
      } else if (index == 1) {
        layer1 = layer;
      } else {
        layer2 = layer;
      }
    }
  }
  
  /**
   * Reads count triples, sorts them, and returns them column-wise as four parallel rows; the
   * fourth row is all zeros.
   */
  private short[][] readLayer(DataInputStream in)
    throws Exception
  {
    int count = in.readShort();
    short[][] entries = new short[count][3];
    for (int j = 0; j < count; j++)
    {
      entries[j][0] = in.readShort();
      entries[j][1] = in.readShort();
      entries[j][2] = in.readShort();
    }
    // sort by the third value, then by the second
    for (int j = 0; j < count - 1; j++) {
      for (int k = j + 1; k < count; k++) {
        // Whole rows are swapped so each triple stays together. For example, (5,3,2) and (1,1,2)
        // swap because their third values match and 3 > 1.
        if ((entries[j][2] > entries[k][2]) || (((entries[j][2] == entries[k][2]) && (entries[j][1] > entries[k][1]))))
        {
          short[] swap = entries[j];
          entries[j] = entries[k];
          entries[k] = swap;
        }
      }
    }
    short[][] layer = new short[4][count];
    for (int k = 0; k < count; k++)
    {
      layer[0][k] = entries[k][0];
      layer[1][k] = entries[k][1];
      layer[2][k] = entries[k][2];
      layer[3][k] = 0;
    }
    return layer;
  }
  
  public final int[][] buildTileMap(TerrainSet[] terrains)
  {
    // Assumes read has filled layerGrid with at least one row.
    int rows = layerGrid.length;
    int columns = layerGrid[0].length;
    int[][] tileMap = new int[rows][columns];
    // The first pass puts a full-coverage tile (mask 15) from the base tileset into the top 10-bit
    // slot of every cell.
    if (layerTileset != -1)
    {
      Random random = new Random(layerSeed);
      TerrainSet terrain = terrains[layerTileset];
      terrain.prepare();
      for (int k = 0; k < rows; k++) {
        for (int m = 0; m < columns; m++)
        {
          int[] tileInfo = terrain.pickTile(random, 15);
          if (tileInfo[0] != -1) {
            tileMap[k][m] = (packTile(layerTileset, tileInfo[0], tileInfo[1]) << 22);
          }
        }
      }
    }
    for (int index = 0; index < terrains.length; index++) {
      if (index != layerTileset)
      {
        // Each pass reseeds with layerSeed, so the random sequence repeats from the start for
        // every terrain.
        Random random = new Random(layerSeed);
        // The edge masks have one extra cell on every side of the grid, hence the +1 offsets
        // below.
        byte[][] edgeMask = buildEdgeMasks(layerGrid, index);
        TerrainSet terrain = terrains[index];
        terrain.prepare();
        for (int m = 0; m < rows; m++) {
          for (int n = 0; n < columns; n++)
          {
            int[] tileInfo = terrain.pickTile(random, edgeMask[(m + 1)][(n + 1)]);
            if (tileInfo[0] != -1) {
              // A fully covered cell replaces whatever was there; a partial edge is merged in as
              // an overlay slot.
              if (edgeMask[(m + 1)][(n + 1)] == 15) {
                tileMap[m][n] = (packTile(index, tileInfo[0], tileInfo[1]) << 22);
              } else {
                tileMap[m][n] = mergeTile(tileMap[m][n], packTile(index, tileInfo[0], tileInfo[1]));
              }
            }
          }
        }
        terrain.edgeCache = null;
      }
    }
    return tileMap;
  }
  
  // tileset index in the high bits, variant in bits 5-6, tile number + 1 in the low bits
  private final int packTile(int terrain, int tile, int variant)
  {
    // Because + binds tighter than the shifts, terrain 2, tile 4, variant 1 gives 256 | 32 | 5 =
    // 293; the +1 keeps tile 0 distinct from an empty slot.
    return terrain << 7 | variant << 5 | tile + 1;
  }
  
  // stores up to three packed tiles in one cell: bits 22-31, 11-21 and 0-10
  private int mergeTile(int cell, int tile)
  {
    // A zero slot means empty. A cell holding 293<<22 that receives tile 100 becomes 293<<22 |
    // 100<<11, and a third tile fills bits 0-10. Any further merge overwrites that last slot.
    int first = cell >> 22 & 0x3FF;
    if (first == 0) {
      return tile << 22;
    }
    int second = cell >> 11 & 0x7FF;
    if (second == 0) {
      return first << 22 | tile << 11;
    }
    return first << 22 | second << 11 | tile;
  }
  
  /**
   * Corners, edges and the interior get distinct bit sets. For 3x3 the rows are 1,3,2 / 5,15,10 /
   * 4,12,8. Checks on column 0 come before checks on the last column.
   */
  public static final byte[][] expandMask(int width, int height)
  {
    byte[][] mask = new byte[height][width];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        if (row == 0)
        {
          if (column == 0) {
            mask[row][column] = 1;
          } else if (column == width - 1) {
            mask[row][column] = 2;
          } else {
            mask[row][column] = 3;
          }
        }
        else if (row == height - 1)
        {
          if (column == 0) {
            mask[row][column] = 4;
          } else if (column == width - 1) {
            mask[row][column] = 8;
          } else {
            mask[row][column] = 12;
          }
        }
        else if (column == 0) {
          mask[row][column] = 5;
        } else if (column == width - 1) {
          mask[row][column] = 10;
        } else {
          mask[row][column] = 15;
        }
      }
    }
    return mask;
  }
  
  /**
   * Each grid cell equal to terrain ORs the 3x3 stamp into the mask block at its own position, so
   * the stamp's centre lands at (row+1, column+1). Stamps from neighbouring cells combine. For two
   * horizontal neighbours, the left cell's corner 2 and the right cell's top edge 3 both land at
   * (row, column+2), giving 3.
   */
  public static final byte[][] buildEdgeMasks(byte[][] grid, int terrain)
  {
    int rows = grid.length;
    int columns = grid[0].length;
    byte[][] masks = new byte[rows + 2][columns + 2];
    byte[][] cellMask = expandMask(3, 3);
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++)
      {
        if (grid[row][column] != terrain) {
          continue;
        }
        masks[row][column] = ((byte)(masks[row][column] | cellMask[0][0]));
        masks[row][(column + 1)] = ((byte)(masks[row][(column + 1)] | cellMask[0][1]));
        masks[row][(column + 2)] = ((byte)(masks[row][(column + 2)] | cellMask[0][2]));
        masks[(row + 1)][column] = ((byte)(masks[(row + 1)][column] | cellMask[1][0]));
        masks[(row + 1)][(column + 1)] = ((byte)(masks[(row + 1)][(column + 1)] | cellMask[1][1]));
        masks[(row + 1)][(column + 2)] = ((byte)(masks[(row + 1)][(column + 2)] | cellMask[1][2]));
        masks[(row + 2)][column] = ((byte)(masks[(row + 2)][column] | cellMask[2][0]));
        masks[(row + 2)][(column + 1)] = ((byte)(masks[(row + 2)][(column + 1)] | cellMask[2][1]));
        masks[(row + 2)][(column + 2)] = ((byte)(masks[(row + 2)][(column + 2)] | cellMask[2][2]));
      }
    }
    return masks;
  }
}
