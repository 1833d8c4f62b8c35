package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconActor
  extends Unit
{
  private AnimPlayer frameSource;
  public Unit target;
  public boolean autoRepaint;
  private static final GameUtil sharedHelper = new GameUtil();
  private int[] clipRect;
  
  public IconActor(int paramInt1, int paramInt2)
  {
    super(paramInt1, paramInt2, -2);
  }
  
  public static final IconActor create(Unit paramActor, int paramInt)
  {
    if ((paramActor != null) && (paramActor.actor != null) && (paramActor.actor.findVisibleSprite() != null))
    {
      IconActor output = new IconActor(100, sharedHelper.nextCounter());
      output.vm = Script.findByName("game_icon").vm;
      output.setFlags(paramActor.flags);
      output.target = paramActor;
      output.autoRepaint = true;
      output.frameSource = paramActor.actor.findVisibleSprite();
      output.actor.addSprite(output.frameSource.spawnChild());
      output.actor.applySpriteAction(output.frameSource.spriteName, paramInt, 0, -1, null, true);
      output.actor.showSprite(output.frameSource.spriteName);
      output.actor.setPosition(0, 0);
      return output;
    }
    return null;
  }
  
  public final void updateIfAuto()
  {
    if (autoRepaint) {
      update();
    }
  }
  
  public final void removeFromList()
  {
    GameWorld.activeObjects.remove(new Integer(id));
  }
  
  public final void setPosition(int paramInt1, int paramInt2)
  {
    actor.setPosition(paramInt1, paramInt2);
  }
  
  public final void setClip(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    clipRect = new int[] { paramInt1, paramInt2, paramInt3, paramInt4 };
  }
  
  public final void setVisible(boolean paramBoolean)
  {
    actor.visible = paramBoolean;
  }
  
  public final void setAction(int paramInt)
  {
    actor.applySpriteAction(frameSource.spriteName, paramInt, 0, -1, null, true);
  }
  
  public final int getId()
  {
    return id;
  }
  
  public final void onDetach()
  {
    if (autoRepaint) {
      actor.reset();
    }
  }
  
  public final void paintClipped(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (clipRect != null) {
      paramGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }
    frameSource.drawAt(paramGraphics, 0, paramInt1, paramInt2);
    if (clipRect != null) {
      paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
  }
  
  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (clipRect != null)
    {
      int[] arrayOfInt = actor.getWorldBounds();
      paramGraphics.setClip(clipRect[0] + arrayOfInt[0], clipRect[1] + arrayOfInt[1], clipRect[2], clipRect[3]);
    }
    actor.draw(paramGraphics, paramInt1, paramInt2);
    if (clipRect != null) {
      paramGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
  }
  
  public final boolean hasFile()
  {
    return target.hasFile();
  }
}
