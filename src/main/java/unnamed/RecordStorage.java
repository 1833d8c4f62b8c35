package unnamed;

public final class RecordStorage
  extends StorageBase
{
  public RecordStorage(byte paramByte, int paramInt, String paramString, boolean paramBoolean)
  {
    super(paramByte, paramInt, paramString, paramBoolean);
  }
  
  public final void removeEntry(String paramString, int paramInt)
  {
    GameUtil.removeEntry(paramString, paramInt);
  }
  
  public final void deleteSlot(String paramString)
  {
    GameUtil.deleteSlot(paramString);
  }
  
  public final byte[] readEntry(String paramString, int paramInt)
  {
    return GameUtil.readEntry(paramString, paramInt);
  }
  
  public final int writeEntry(String paramString, byte[] paramArrayOfByte)
  {
    return GameUtil.writeEntry(paramString, paramArrayOfByte);
  }
  
  public final byte[] readSlot(String paramString)
  {
    return GameUtil.readSlot(paramString, (byte)0);
  }
  
  public final void writeSlot(String paramString, byte[] paramArrayOfByte)
  {
    GameUtil.writeSlot(paramString, paramArrayOfByte, (byte)0);
  }
}
