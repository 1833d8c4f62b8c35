/*
 * A scripted unit that draws a sprite named from a numeric file id plus the suffix .ctn. create
 * attaches the game_npc script and sends command 10005 with the id. Changing the file id sends
 * 10010. The first paint also sends 10010 once, then draws the actor between two paintLayer
 * passes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NpcActor
  extends Unit
{
  public String fileName;
  public int cacheId = -2;
  public boolean isVisible = false;
  public boolean initialized = false;
  
  public NpcActor(int kind, int packedCell, int id)
  {
    super(kind, packedCell, id);
  }
  
  public static final NpcActor create(byte kind, int packedCell, int id, int fileId)
  {
    NpcActor npc = new NpcActor(kind, packedCell, id);
    npc.vm = Script.findByName("game_npc").vm;
    npc.sendCommand(10005, new Integer(id));
    npc.fileName = fileId + ".ctn";
    return npc;
  }
  
  public final void setAction(int fileId)
  {
    fileName = fileId + ".ctn";
    sendCommand(10010, null);
  }
  
  public final void onVisibilityChanged(boolean visible)
  {
    super.onVisibilityChanged(visible);
    // Only the unit the player currently targets gets command 10100 on a visibility change.
    if (GameWorld.player.target == this) {
      sendCommand(10100, new Integer(1));
    }
  }
  
  public final void selectIndex(int index)
  {
    setAction(index);
  }
  
  public final boolean isStored()
  {
    return hasFile();
  }
  
  public final int getPieceCount()
  {
    if (fileName != null) {
      return actor.getSprite(fileName).getPieceCount();
    }
    return 0;
  }
  
  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    if (!initialized)
    {
      sendCommand(10010, null);
      initialized = true;
    }
    paintLayer(g, offsetX, offsetY, true);
    actor.draw(g, offsetX, offsetY);
    paintLayer(g, offsetX, offsetY, false);
  }
  
  public final void onDetach()
  {
    super.onDetach();
    actor.reset();
  }
  
  public final boolean hasFile()
  {
    // A name alone is not enough; the actor must already hold a sprite under it, and isStored
    // relies on this.
    if (fileName != null) {
      return actor.hasSprite(fileName);
    }
    return false;
  }
}
