package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconActor
  extends Actor
{
  private TileSlot frameSource;
  public Actor target;
  public boolean autoRepaint;
  private static final GameUtil sharedHelper = new GameUtil();
  private int[] clipRect;
  
  public IconActor(int paramInt1, int paramInt2)
  {
    super(paramInt1, paramInt2, -2);
  }
  
  public static final IconActor create(Actor paramActor, int paramInt)
  {
    if ((paramActor != null) && (paramActor.animation != null) && (paramActor.animation.getSlot() != null))
    {
      IconActor output = new IconActor(100, sharedHelper.randomId());
      output.vm = Script.findByName("game_icon").vm;
      output.setFlags(paramActor.flags);
      output.target = paramActor;
      output.autoRepaint = true;
      output.frameSource = paramActor.animation.getSlot();
      output.animation.setSheet(output.frameSource.owner());
      output.animation.play(output.frameSource.frame, paramInt, 0, -1, null, true);
      output.animation.setBaseAction(output.frameSource.frame);
      output.animation.setPosition(0, 0);
      return output;
    }
    return null;
  }
  
  public final void removeFromList()
  {
    GameState.activeObjects.remove(new Integer(id));
  }
  
  public final void setPosition(int paramInt1, int paramInt2)
  {
    animation.setPosition(paramInt1, paramInt2);
  }
  
  public final void setClip(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    clipRect = new int[] { paramInt1, paramInt2, paramInt3, paramInt4 };
  }
  
  public final void setVisible(boolean paramBoolean)
  {
    animation.hidden = paramBoolean;
  }
  
  public final void setAction(int paramInt)
  {
    animation.play(frameSource.frame, paramInt, 0, -1, null, true);
  }
  
  public final int getId()
  {
    return id;
  }
  
  public final void onDetach()
  {
    if (autoRepaint) {
      animation.reset();
    }
  }
  
  public final void paintClipped(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (clipRect != null) {
      paramGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }
    frameSource.paint(paramGraphics, 0, paramInt1, paramInt2);
    if (clipRect != null) {
      paramGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
  }
  
  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (clipRect != null)
    {
      int[] arrayOfInt = animation.getOffsets();
      paramGraphics.setClip(clipRect[0] + arrayOfInt[0], clipRect[1] + arrayOfInt[1], clipRect[2], clipRect[3]);
    }
    animation.draw(paramGraphics, paramInt1, paramInt2);
    if (clipRect != null) {
      paramGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
  }
  
  public final boolean hasFile()
  {
    return target.hasFile();
  }
}
