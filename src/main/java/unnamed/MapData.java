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
  
  public MapData(TileMapData paramMapInfo)
  {
    owner = paramMapInfo;
  }
  
  public final void read(DataInputStream paramDataInputStream)
    throws Exception
  {
    mapVersion = paramDataInputStream.readByte();
    tilesetName = GameUtil.readShortString(paramDataInputStream);
    width = paramDataInputStream.readShort();
    height = paramDataInputStream.readShort();
    int i = paramDataInputStream.readByte() & 0xFF;
    tileIds = new short[i];
    tileFlags = new short[i];
    tileExtras = new short[i];
    tileData = new int[i];
    tileNames = new String[i];
    tileX = new short[i];
    tileY = new short[i];
    for (int j = 0; j < i; j++)
    {
      tileIds[j] = paramDataInputStream.readShort();
      tileFlags[j] = paramDataInputStream.readShort();
      tileExtras[j] = paramDataInputStream.readShort();
      tileData[j] = paramDataInputStream.readInt();
      tileNames[j] = GameUtil.readShortString(paramDataInputStream);
      tileX[j] = paramDataInputStream.readShort();
      tileY[j] = paramDataInputStream.readShort();
    }
    int k = paramDataInputStream.readByte();
    if (k != 4) {
      throw new IllegalArgumentException();
    }
    k = paramDataInputStream.readByte();
    if (k == 0)
    {
      layerType = 0;
      int n = width / owner.tileWidth;
      int i2 = height / owner.tileHeight;
      layerGrid = new byte[i2][n];
      for (int i3 = 0; i3 < i2; i3++) {
        paramDataInputStream.readFully(layerGrid[i3]);
      }
    }
    else if (k == 1)
    {
      layerType = 1;
      layerSeed = paramDataInputStream.readInt();
      layerTileset = paramDataInputStream.readByte();
      int n = width / owner.blockWidth;
      int i2 = height / owner.blockHeight;
      layerGrid = new byte[i2][n];
      for (int i3 = 0; i3 < i2; i3++) {
        paramDataInputStream.readFully(layerGrid[i3]);
      }
    }
    else
    {
      throw new IllegalArgumentException();
    }
    for (int n = 0; n < 3; n++)
    {
      k = paramDataInputStream.readByte();
      paramDataInputStream.skipBytes(1);
      if (k != 2) {
        throw new IllegalArgumentException();
      }
      short[][] sArray = readLayer(paramDataInputStream);
      if (n == 0) {
        layer0 = sArray;
      } else if (n == 1) {
        layer1 = sArray;
      } else {
        layer2 = sArray;
      }
    }
  }
  
  private short[][] readLayer(DataInputStream paramDataInputStream)
    throws Exception
  {
    int i = paramDataInputStream.readShort();
    short[][] inputArray = new short[i][3];
    for (int j = 0; j < i; j++)
    {
      inputArray[j][0] = paramDataInputStream.readShort();
      inputArray[j][1] = paramDataInputStream.readShort();
      inputArray[j][2] = paramDataInputStream.readShort();
    }
    // sort by the third value, then by the second
    for (int j = 0; j < i - 1; j++) {
      for (int k = j + 1; k < i; k++) {
        if ((inputArray[j][2] > inputArray[k][2]) || (((inputArray[j][2] == inputArray[k][2]) && (inputArray[j][1] > inputArray[k][1]))))
        {
          short[] swap = inputArray[j];
          inputArray[j] = inputArray[k];
          inputArray[k] = swap;
        }
      }
    }
    short[][] outputArray = new short[4][i];
    for (int k = 0; k < i; k++)
    {
      outputArray[0][k] = inputArray[k][0];
      outputArray[1][k] = inputArray[k][1];
      outputArray[2][k] = inputArray[k][2];
      outputArray[3][k] = 0;
    }
    return outputArray;
  }
  
  public final int[][] buildTileMap(TerrainSet[] paramArray)
  {
    int i = layerGrid.length;
    int j = layerGrid[0].length;
    int[][] tileMap = new int[i][j];
    if (layerTileset != -1)
    {
      Random random = new Random(layerSeed);
      TerrainSet terrain = paramArray[layerTileset];
      terrain.prepare();
      for (int k = 0; k < i; k++) {
        for (int m = 0; m < j; m++)
        {
          int[] tileInfo = terrain.pickTile(random, 15);
          if (tileInfo[0] != -1) {
            tileMap[k][m] = (packTile(layerTileset, tileInfo[0], tileInfo[1]) << 22);
          }
        }
      }
    }
    for (int index = 0; index < paramArray.length; index++) {
      if (index != layerTileset)
      {
        Random random = new Random(layerSeed);
        byte[][] edgeMask = buildEdgeMasks(layerGrid, index);
        TerrainSet terrain = paramArray[index];
        terrain.prepare();
        for (int m = 0; m < i; m++) {
          for (int n = 0; n < j; n++)
          {
            int[] tileInfo = terrain.pickTile(random, edgeMask[(m + 1)][(n + 1)]);
            if (tileInfo[0] != -1) {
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
  private final int packTile(int paramInt1, int paramInt2, int paramInt3)
  {
    return paramInt1 << 7 | paramInt3 << 5 | paramInt2 + 1;
  }
  
  // stores up to three packed tiles in one cell: bits 22-31, 11-21 and 0-10
  private int mergeTile(int paramInt1, int paramInt2)
  {
    int i = paramInt1 >> 22 & 0x3FF;
    if (i == 0) {
      return paramInt2 << 22;
    }
    int j = paramInt1 >> 11 & 0x7FF;
    if (j == 0) {
      return i << 22 | paramInt2 << 11;
    }
    return i << 22 | j << 11 | paramInt2;
  }
  
  public static final byte[][] expandMask(int paramInt1, int paramInt2)
  {
    byte[][] outputMask = new byte[paramInt2][paramInt1];
    for (int j = 0; j < paramInt2; j++) {
      for (int k = 0; k < paramInt1; k++) {
        if (j == 0)
        {
          if (k == 0) {
            outputMask[j][k] = 1;
          } else if (k == paramInt1 - 1) {
            outputMask[j][k] = 2;
          } else {
            outputMask[j][k] = 3;
          }
        }
        else if (j == paramInt2 - 1)
        {
          if (k == 0) {
            outputMask[j][k] = 4;
          } else if (k == paramInt1 - 1) {
            outputMask[j][k] = 8;
          } else {
            outputMask[j][k] = 12;
          }
        }
        else if (k == 0) {
          outputMask[j][k] = 5;
        } else if (k == paramInt1 - 1) {
          outputMask[j][k] = 10;
        } else {
          outputMask[j][k] = 15;
        }
      }
    }
    return outputMask;
  }
  
  public static final byte[][] buildEdgeMasks(byte[][] paramArrayOfByte, int paramInt)
  {
    int i = paramArrayOfByte.length;
    int j = paramArrayOfByte[0].length;
    byte[][] outputMask = new byte[i + 2][j + 2];
    byte[][] inputMask = expandMask(3, 3);
    for (int m = 0; m < i; m++) {
      for (int n = 0; n < j; n++)
      {
        if (paramArrayOfByte[m][n] != paramInt) {
          continue;
        }
        int i1 = 0;
        outputMask[(m + i1)][(n + i1)] = ((byte)(outputMask[(m + i1)][(n + i1)] | inputMask[(0 + i1)][(0 + i1)]));
        outputMask[(m + i1)][(n + 1 + i1)] = ((byte)(outputMask[(m + i1)][(n + 1 + i1)] | inputMask[(0 + i1)][1]));
        outputMask[(m + i1)][(n + 2 + i1)] = ((byte)(outputMask[(m + i1)][(n + 2 + i1)] | inputMask[(0 + i1)][2]));
        outputMask[(m + 1 + i1)][(n + i1)] = ((byte)(outputMask[(m + 1 + i1)][(n + i1)] | inputMask[1][0]));
        outputMask[(m + 1 + i1)][(n + 1 + i1)] = ((byte)(outputMask[(m + 1 + i1)][(n + 1 + i1)] | inputMask[1][1]));
        outputMask[(m + 1 + i1)][(n + 2 + i1)] = ((byte)(outputMask[(m + 1 + i1)][(n + 2 + i1)] | inputMask[1][2]));
        outputMask[(m + 2 + i1)][(n + i1)] = ((byte)(outputMask[(m + 2 + i1)][(n + i1)] | inputMask[2][0]));
        outputMask[(m + 2 + i1)][(n + 1 + i1)] = ((byte)(outputMask[(m + 2 + i1)][(n + 1 + i1)] | inputMask[2][1]));
        outputMask[(m + 2 + i1)][(n + 2 + i1)] = ((byte)(outputMask[(m + 2 + i1)][(n + 2 + i1)] | inputMask[2][2]));
      }
    }
    return outputMask;
  }
}
