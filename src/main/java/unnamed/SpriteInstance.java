package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteInstance
{
  public AnimatedSheet owner = null;
  public int frame = 0;
  public SpriteSheet sheet = null;
  public int x = 0;
  public int y = 0;
  public int width = 0;
  public int height = 0;
  
  public SpriteInstance(AnimatedSheet paramOwner, SpriteSheet paramSheet, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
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
        sheet.paintFrame(paramGraphics, frame, x - paramInt1, y - paramInt2, width, height);
      }
    }
    else if (frame < owner.getFrameCount())
    {
      int i = owner.getFrameWidth(frame);
      owner.paintFrame(paramGraphics, frame, MainCanvas.tick % i, x - paramInt1, y - paramInt2);
    }
  }
}
