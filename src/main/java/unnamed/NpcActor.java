package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NpcActor
  extends Unit
{
  public String fileName;
  public int cacheId = -2;
  public boolean isVisible = false;
  public boolean initialized = false;
  
  public NpcActor(int paramInt1, int paramInt2, int paramInt3)
  {
    super(paramInt1, paramInt2, paramInt3);
  }
  
  public static final NpcActor create(byte paramByte1, int paramInt1, int paramInt2, int paramInt3)
  {
    NpcActor output = new NpcActor(paramByte1, paramInt1, paramInt2);
    output.vm = Script.findByName("game_npc").vm;
    output.sendCommand(10005, new Integer(paramInt2));
    output.fileName = new StringBuffer().append(String.valueOf(paramInt3)).append(".ctn").toString();
    return output;
  }
  
  public final void setAction(int paramInt)
  {
    fileName = new StringBuffer().append(String.valueOf(paramInt)).append(".ctn").toString();
    sendCommand(10010, null);
  }
  
  public final void onVisibilityChanged(boolean paramBoolean)
  {
    super.onVisibilityChanged(paramBoolean);
    if (GameWorld.player.target == this) {
      sendCommand(10100, new Integer(1));
    }
  }
  
  public final void selectIndex(int paramInt)
  {
    setAction(paramInt);
  }
  
  public final boolean isStored()
  {
    return hasFile();
  }
  
  public final int getFileSize()
  {
    if (fileName != null) {
      return actor.getSprite(fileName).getFrameCount();
    }
    return 0;
  }
  
  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (!initialized)
    {
      sendCommand(10010, null);
      initialized = true;
    }
    paintLayer(paramGraphics, paramInt1, paramInt2, true);
    actor.draw(paramGraphics, paramInt1, paramInt2);
    paintLayer(paramGraphics, paramInt1, paramInt2, false);
  }
  
  public final void onDetach()
  {
    super.onDetach();
    actor.reset();
  }
  
  public final boolean hasFile()
  {
    if (fileName != null) {
      return actor.hasSprite(fileName);
    }
    return false;
  }
}
