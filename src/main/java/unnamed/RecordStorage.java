/*
 * Backs a CacheStore with persistent records through GameUtil. Entries map to numbered records. A
 * slot is a single record marked with tag 0, which writeSlot inserts or replaces and readSlot
 * looks up.
 */
package unnamed;

public final class RecordStorage
  extends CacheStore
{
  public RecordStorage(byte slotCount, int maxBytes, String name, boolean trackSizes)
  {
    super(slotCount, maxBytes, name, trackSizes);
  }
  
  public final void removeEntry(String storeName, int recordId)
  {
    GameUtil.deleteRecord(storeName, recordId);
  }
  
  public final void deleteSlot(String storeName)
  {
    GameUtil.deleteStore(storeName);
  }
  
  public final byte[] readEntry(String storeName, int recordId)
  {
    return GameUtil.getRecord(storeName, recordId);
  }
  
  public final int writeEntry(String storeName, byte[] data)
  {
    // Returns the record id assigned by GameUtil, which removeEntry and readEntry take later.
    return GameUtil.addRecord(storeName, data);
  }
  
  public final byte[] readSlot(String storeName)
  {
    return GameUtil.findTaggedRecord(storeName, (byte)0);
  }
  
  public final void writeSlot(String storeName, byte[] data)
  {
    GameUtil.upsertTaggedRecord(storeName, data, (byte)0);
  }
}
