package unnamed;

import javax.microedition.lcdui.Font;

public final class ScrollingLabel extends Widget implements Paintable, Activatable
{

   public ScrollingLabel(Script owner, int pathHash, int props[], String sourceTag)
   {
      super(owner, pathHash, props, sourceTag);
      scrollStep = 3;
      loop = true;
   }


   public final Widget copy(Script owner)
   {
       ScrollingLabel copy = new ScrollingLabel(owner, 0, getName(), name);
       copyStateTo(copy);
       copy.text = text;
       copy.multiline = multiline;
       copy.color = color;
       copy.outlineColor = outlineColor;
       copy.anchor = anchor;
       copy.image = image;
       copy.imageAnchor = imageAnchor;
       copy.active = active;
       copy.overflowing = overflowing;
       copy.textWidth = textWidth;
       copy.scrollStep = scrollStep;
       copy.wrapText = wrapText;
       copy.scrollPixel = scrollPixel;
       copy.reverse = reverse;
       copy.loop = loop;
       if (background != null)
       {
           copy.background = new int[background.length];
           System.arraycopy(background, 0, copy.background, 0, copy.background.length);
       }
       return copy;
   }

   public final void setTextStyle(String newText, boolean isMultiline, int textColor, int outline, int textAnchor)
   {
      text = newText;
      multiline = isMultiline;
      color = textColor;
      outlineColor = outline;
      anchor = textAnchor;
      measureText();
      updateOverflow();
   }

   public final void setFont(Font newFont)
   {
      super.setFont(newFont);
      measureText();
   }

   public final void setBounds(int i, int j, int k, int l)
   {
      super.setBounds(i, j, k, l);
      updateOverflow();
   }

   private void updateOverflow()
   {
      if (bounds[5] - bounds[9] - bounds[11] < textWidth)
         overflowing = true;
      else
         overflowing = false;
   }

   public final void setImage(int backgroundColors[], String spriteName, int spriteAnchor)
   {
      background = backgroundColors;
      if (spriteName != null)
      {
         image = (Sprite)GameUtil.getValue(spriteName);
         imageAnchor = spriteAnchor;
      }
   }

   public final void setText(String newText)
   {
      text = newText;
      if (wrapText)
         setWrapText(wrapText);
      else
         measureText();
      updateOverflow();
   }

   private void measureText()
   {
      if (multiline)
      {
         bounds[16] = GameUtil.lineHeight(font);
         bounds[14] = GameUtil.textWidth(text, font);
      } else
      {
         bounds[16] = font.getHeight();
         bounds[14] = font.stringWidth(text);
      }
      textWidth = bounds[14];
   }

   public final void setWrapText(boolean wrap)
   {
      wrapText = wrap;
      if (text != null)
      {
         bounds[14] = GameUtil.drawText(null, text, 0, 0, 0, 0, true, 0);
         textWidth = bounds[14];
      }
   }

   public final void update()
   {
      if (isOccluded())
      {
         getBounds(clipBuf);
         KeyInput.graphics.setClip(clipBuf[0], clipBuf[1], clipBuf[2], clipBuf[3]);
      } else
      {
         clipBuf[0] = 0;
         clipBuf[1] = 0;
         clipBuf[2] = GameConfig.screenWidth;
         clipBuf[3] = GameConfig.screenHeight;
      }
      if (background != null)
         GameUtil.drawBorder(KeyInput.graphics, bounds[7], bounds[8], bounds[5], bounds[6], background);
      if (image != null)
         GameUtil.drawCorners(KeyInput.graphics, bounds[7], bounds[8], bounds[5], bounds[6], image, imageAnchor);
      if (text != null)
      {
         int x = bounds[31];
         int y = bounds[32];
         int innerWidth = bounds[5] - bounds[9] - bounds[11];
         int innerHeight = bounds[6] - bounds[10] - bounds[12];
         int drawAnchor = anchor;
         switch (anchor)
         {
         case 3:
            x += scrollPixel + bounds[7] + bounds[9] + innerWidth / 2;
            y += bounds[8] + bounds[10] + (innerHeight - font.getHeight()) / 2;
            drawAnchor = 17;
            break;
         case 6:
            x += scrollPixel + bounds[7] + bounds[9];
            y += bounds[8] + bounds[10] + (innerHeight - font.getHeight()) / 2;
            drawAnchor = 20;
            break;
         case 17:
            x += scrollPixel + bounds[7] + bounds[9] + innerWidth / 2;
            y += bounds[8] + bounds[10];
            break;
         default:
            x += scrollPixel + bounds[7] + bounds[9];
            y += bounds[8] + bounds[10];
            break;
         }
         GameUtil.intersectRect(clipBuf[0], clipBuf[1], clipBuf[2], clipBuf[3], bounds[31] + bounds[7] + bounds[9], bounds[32] + bounds[8] + bounds[10], innerWidth, innerHeight, clipBuf);
         KeyInput.graphics.setClip(clipBuf[0], clipBuf[1], clipBuf[2], clipBuf[3]);
         KeyInput.graphics.setFont(font);
         if (wrapText)
            GameUtil.drawTextWithFont(KeyInput.graphics, text, x, y, color, outlineColor, multiline, drawAnchor, font);
         else
         if (multiline)
            GameUtil.drawOutlinedText(KeyInput.graphics, text, x, y, color, outlineColor, drawAnchor);
         else
         {
            KeyInput.graphics.setColor(color);
            KeyInput.graphics.drawString(text, x, y, drawAnchor);
         }
         KeyInput.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         KeyInput.graphics.setFont(KeyInput.defaultFont);
      }
   }

   public final void release()
   {
      if (active && overflowing)
         advanceScroll();
   }

   private void advanceScroll() {
      if (reverse) {
         if (scrollPixel > 5)
            reverse = false;
         else
            scrollPixel += scrollStep;
      } else {
         if (!loop && scrollPixel < (bounds[5] - textWidth - bounds[9] - bounds[11]) - 5) {
            reverse = true;
            return;
         }
         scrollPixel -= scrollStep;
         if (scrollPixel + textWidth < 0 && loop)
            scrollPixel = bounds[5] - bounds[9] - bounds[11];
      }
   }
   public final boolean isActive() {
       if (active && overflowing)
           return true;
       else
           return false;
   }


   public final void setActive(boolean enabled) {
       active = enabled;
       if (!enabled)
           resetScroll();
   }

   public final void onEvent(int step)
   {
      scrollStep = step;
   }

   public final void resetScroll()
   {
      scrollPixel = 0;
   }

    public final void setScrollPercent(int pct)
     {
       scrollPixel = (bounds[5] - bounds[9] - bounds[11]) * pct / 100;
   }

   public String text;
   public boolean multiline;
   public int color;
   public int outlineColor;
   public int anchor;
   public int background[];
   public Sprite image;
   public int imageAnchor;
   public boolean active;
   public boolean overflowing;
   public int textWidth;
   public int scrollStep;
   public boolean wrapText;
   public int scrollPixel;
   public boolean reverse;
   public boolean loop;
}
