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
  
  public SpriteInstance(SpriteSheet paramOwner, Sprite paramSheet, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    owner = paramOwner;
    sheet = paramSheet;
    frame = paramInt1;
    x = paramInt2;
    y = paramInt3;
    width = paramInt4;
    height = paramInt5;
  }
  
  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (owner == null)
    {
      if ((sheet != null) && (frame < sheet.getFrameCount())) {
        sheet.paint(paramGraphics, frame, x - paramInt1, y - paramInt2);
      }
    }
    else if (frame < owner.getPartCount())
    {
      int i = owner.getGroupWidth(frame);
      owner.drawPieceAt(paramGraphics, frame, GameConfig.frameCounter % i, x - paramInt1, y - paramInt2);
    }
  }
}
