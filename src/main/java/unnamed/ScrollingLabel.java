package unnamed;

import javax.microedition.lcdui.Font;

public final class ScrollingLabel extends Widget implements Timed, Focusable
{

   public ScrollingLabel(Script owner, int pathHash, int props[], String sourceTag)
   {
      super(owner, pathHash, props, sourceTag);
      scrollStep = 3;
      loop = true;
   }


   public final Widget copy(Script owner)
   {
       ScrollingLabel copy = new ScrollingLabel(owner, 0, cloneProps(), tag);
       copyBaseTo(copy);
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
      if (props[5] - props[9] - props[11] < textWidth)
         overflowing = true;
      else
         overflowing = false;
   }

   public final void setImage(int backgroundColors[], String spriteName, int spriteAnchor)
   {
      background = backgroundColors;
      if (spriteName != null)
      {
         image = (Sprite)GameUtil.loadSprite(spriteName);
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
         props[16] = GameUtil.fontHeight(font);
         props[14] = GameUtil.textWidth(text, font);
      } else
      {
         props[16] = font.getHeight();
         props[14] = font.stringWidth(text);
      }
      textWidth = props[14];
   }

   public final void setWrapText(boolean wrap)
   {
      wrapText = wrap;
      if (text != null)
      {
         props[14] = GameUtil.measureWrapped(null, text, 0, 0, 0, 0, true, 0);
         textWidth = props[14];
      }
   }

   public final void paint()
   {
      if (isClipped())
      {
         computeClip(clipRect);
         KeyInput.graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      } else
      {
         clipRect[0] = 0;
         clipRect[1] = 0;
         clipRect[2] = GameConfig.screenWidth;
         clipRect[3] = GameConfig.screenHeight;
      }
      if (background != null)
         GameUtil.drawBackground(KeyInput.graphics, props[7], props[8], props[5], props[6], background);
      if (image != null)
         GameUtil.drawImage(KeyInput.graphics, props[7], props[8], props[5], props[6], image, imageAnchor);
      if (text != null)
      {
         int x = props[31];
         int y = props[32];
         int innerWidth = props[5] - props[9] - props[11];
         int innerHeight = props[6] - props[10] - props[12];
         int drawAnchor = anchor;
         switch (anchor)
         {
         case 3:
            x += scrollPixel + props[7] + props[9] + innerWidth / 2;
            y += props[8] + props[10] + (innerHeight - font.getHeight()) / 2;
            drawAnchor = 17;
            break;
         case 6:
            x += scrollPixel + props[7] + props[9];
            y += props[8] + props[10];
            break;
         case 17:
            x += scrollPixel + props[7] + props[9] + innerWidth / 2;
            y += props[8] + props[10];
            break;
         default:
            x += scrollPixel + props[7] + props[9];
            y += props[8] + props[10];
            break;
         }
         GameUtil.intersectClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3], props[31] + props[7] + props[9], props[32] + props[8] + props[10], innerWidth, innerHeight, clipRect);
         KeyInput.graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
         KeyInput.graphics.setFont(font);
         if (wrapText)
            GameUtil.drawWrappedText(KeyInput.graphics, text, x, y, color, outlineColor, multiline, drawAnchor, font);
         else
         if (multiline)
            GameUtil.drawText(KeyInput.graphics, text, x, y, color, outlineColor, drawAnchor);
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
         if (!loop && scrollPixel < (props[5] - textWidth - props[9] - props[11]) - 5) {
            reverse = true;
            return;
         }
         scrollPixel -= scrollStep;
         if (scrollPixel + textWidth < 0 && loop)
            scrollPixel = props[5] - props[9] - props[11];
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
       scrollPixel = (props[5] - props[9] - props[11]) * pct / 100;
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
