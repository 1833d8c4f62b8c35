package unnamed;

public final class RecordStorage
  extends CacheStore
{
  public RecordStorage(byte paramByte, int paramInt, String paramString, boolean paramBoolean)
  {
    super(paramByte, paramInt, paramString, paramBoolean);
  }
  
  public final void removeEntry(String paramString, int paramInt)
  {
    GameUtil.deleteRecord(paramString, paramInt);
  }
  
  public final void deleteSlot(String paramString)
  {
    GameUtil.deleteStore(paramString);
  }
  
  public final byte[] readEntry(String paramString, int paramInt)
  {
    return GameUtil.getRecord(paramString, paramInt);
  }
  
  public final int writeEntry(String paramString, byte[] paramArrayOfByte)
  {
    return GameUtil.addRecord(paramString, paramArrayOfByte);
  }
  
  public final byte[] readSlot(String paramString)
  {
    return GameUtil.findTaggedRecord(paramString, (byte)0);
  }
  
  public final void writeSlot(String paramString, byte[] paramArrayOfByte)
  {
    GameUtil.upsertTaggedRecord(paramString, paramArrayOfByte, (byte)0);
  }
}
