/*
 * A placed sprite frame. It paints a static frame of a Sprite, or, when a SpriteSheet owner is
 * set, an animated piece whose step follows the global frame counter. Out-of-range frames are
 * skipped silently.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteInstance
{
  public SpriteSheet owner = null;
  public int frame = 0;
  public Sprite sheet = null;
  public int x = 0;
  public int y = 0;
  public int width = 0;
  public int height = 0;
  
  public SpriteInstance(SpriteSheet sheetOwner, Sprite sprite, int frameIndex, int posX, int posY, int frameWidth, int frameHeight)
  {
    owner = sheetOwner;
    sheet = sprite;
    frame = frameIndex;
    x = posX;
    y = posY;
    width = frameWidth;
    height = frameHeight;
  }
  
  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    if (owner == null)
    {
      if ((sheet != null) && (frame < sheet.getFrameCount())) {
        sheet.paint(g, frame, x - offsetX, y - offsetY);
      }
    }
    else if (frame < owner.getPieceCount())
    {
      int length = owner.getPieceLength(frame);
      // The step is frameCounter modulo the piece length, so a 4-step piece at counter 10 draws
      // step 2.
      owner.drawPieceAt(g, frame, GameConfig.frameCounter % length, x - offsetX, y - offsetY);
    }
  }
}
