/*
 * Unpacks an in-memory archive of named byte entries and looks them up by path. The constructor
 * reads a header string and an int, a short count, then all names, then each entry as an int
 * length followed by its bytes. A truncated buffer throws from the read calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourcePack
{
  public String[] names = new String[0];
  public byte[][] entries = new byte[0][];
  public Hashtable indexByName = new Hashtable();
  
  public ResourcePack() {}
  
  public ResourcePack(byte[] pack)
    throws IOException
  {
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(pack));
    // header string, not used
    GameUtil.readShortString(input);
    input.readInt();
    int count = input.readShort();
    names = new String[count];
    indexByName = new Hashtable();
    for (int j = 0; j < count; j++)
    {
      names[j] = GameUtil.readShortString(input);
      // Keys get a leading slash, so getEntry needs "/name" rather than the bare stored name.
      indexByName.put("/" + names[j], new Integer(j));
    }
    entries = new byte[count][];
    for (int j = 0; j < count; j++)
    {
      byte[] entry = new byte[input.readInt()];
      input.readFully(entry);
      entries[j] = entry;
    }
  }
  
  public final byte[] getEntry(String name)
  {
    // Unknown names return null rather than throwing.
    Integer index = (Integer)indexByName.get(name);
    if (index == null) {
      return null;
    }
    return entries[index.intValue()];
  }
}
