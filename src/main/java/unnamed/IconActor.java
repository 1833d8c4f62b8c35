/*
 * Shows another unit's visible sprite as a separate on-screen icon. create copies a child of the
 * target's visible sprite into this unit's actor, and later calls change that copy's action,
 * position, visibility and clip. Painting either goes through the actor or draws straight from the
 * source sprite. In both cases a full-screen clip is restored afterwards whenever a clip rectangle
 * was set. The icon keeps the unit it mirrors in target, and hasFile delegates to it.
 */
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
  
  public IconActor(int kind, int id)
  {
    super(kind, id, -2);
  }
  
  /**
   * Returns null unless the unit has an actor holding a visible sprite; findVisibleSprite is
   * called once for the check and again to store the result.
   */
  public static final IconActor create(Unit unit, int action)
  {
    if ((unit != null) && (unit.actor != null) && (unit.actor.findVisibleSprite() != null))
    {
      IconActor icon = new IconActor(100, sharedHelper.nextCounter());
      icon.vm = Script.findByName("game_icon").vm;
      icon.setFlags(unit.flags);
      icon.target = unit;
      icon.autoRepaint = true;
      icon.frameSource = unit.actor.findVisibleSprite();
      icon.actor.addSprite(icon.frameSource.spawnChild());
      icon.actor.applySpriteAction(icon.frameSource.spriteName, action, 0, -1, null, true);
      icon.actor.showSprite(icon.frameSource.spriteName);
      icon.actor.setPosition(0, 0);
      return icon;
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
    // The shared table is keyed by boxed Integer ids, so the id must be wrapped to match.
    GameWorld.activeObjects.remove(new Integer(id));
  }
  
  public final void setPosition(int x, int y)
  {
    actor.setPosition(x, y);
  }
  
  public final void setClip(int x, int y, int width, int height)
  {
    clipRect = new int[] { x, y, width, height };
  }
  
  public final void setVisible(boolean visible)
  {
    actor.visible = visible;
  }
  
  public final void setAction(int action)
  {
    actor.applySpriteAction(frameSource.spriteName, action, 0, -1, null, true);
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
  
  public final void paintClipped(Graphics g, int offsetX, int offsetY)
  {
    // The source sprite is drawn directly here, so the clip rectangle is used as absolute screen
    // coordinates.
    if (clipRect != null) {
      g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }
    frameSource.drawAt(g, 0, offsetX, offsetY);
    if (clipRect != null) {
      // The clip is reset to the whole screen rather than to the caller's previous clip.
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
  }
  
  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    if (clipRect != null)
    {
      // Unlike paintClipped, the clip is offset by the first two world-bound values, so the
      // rectangle is relative to the icon.
      int[] worldBounds = actor.getWorldBounds();
      g.setClip(clipRect[0] + worldBounds[0], clipRect[1] + worldBounds[1], clipRect[2], clipRect[3]);
    }
    actor.draw(g, offsetX, offsetY);
    if (clipRect != null) {
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
  }
  
  public final boolean hasFile()
  {
    return target.hasFile();
  }
}
