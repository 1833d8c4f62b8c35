package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourcePack
{
  public String[] names = new String['\000'];
  public byte[][] entries = new byte['\000'][];
  public Hashtable indexByName = new Hashtable();
  
  public ResourcePack() {}
  
  public ResourcePack(byte[] paramArrayOfByte)
    throws IOException
  {
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
    // header string, not used
    GameUtil.readShortString(input);
    input.readInt();
    int i = input.readShort();
    names = new String[i];
    indexByName = new Hashtable();
    for (int j = 0; j < i; j++)
    {
      names[j] = GameUtil.readShortString(input);
      indexByName.put("/" + names[j], new Integer(j));
    }
    entries = new byte[i][];
    for (int j = 0; j < i; j++)
    {
      byte[] arrayOfByte = new byte[input.readInt()];
      input.readFully(arrayOfByte);
      entries[j] = arrayOfByte;
    }
  }
  
  public final byte[] getEntry(String paramString)
  {
    Integer output = (Integer)indexByName.get(paramString);
    if (output == null) {
      return null;
    }
    return entries[output.intValue()];
  }
}
