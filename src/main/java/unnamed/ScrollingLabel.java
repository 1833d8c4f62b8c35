/*
 * Draws a widget with an optional bordered background, corner image and clipped text, and scrolls
 * that text sideways when it is wider than the inner box between the left and right margins. Text
 * setters measure the text into textWidth and recompute overflowing, and each release call moves
 * scrollPixel while the label is active and overflowing. update paints everything and offsets the
 * text by scrollPixel inside a clip fixed to the inner box. In loop mode the text leaves on the
 * left and re-enters from the right; otherwise it bounces a few pixels past each end.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends Widget implements Paintable, Activatable
{

   /**
    * Scrolling starts with a step of 3 pixels per release and looping on.
    */
   public ScrollingLabel(Script owner, int id, int initialBounds[], String name)
   {
      super(owner, id, initialBounds, name);
      scrollStep = 3;
      loop = true;
   }


   /**
    * Copies text, style and scroll state to a new label with id 0 for owner; the background color
    * array is duplicated so the two labels do not share it.
    */
   public final Widget copy(Script owner)
   {
       ScrollingLabel copy = new ScrollingLabel(owner, 0, copyBounds(), name);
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

   /**
    * Sets text and style together, then remeasures and rechecks overflow against the current
    * width.
    */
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

   /**
    * A new font changes the measured width, so the text is remeasured.
    */
   public final void setFont(Font newFont)
   {
      super.setFont(newFont);
      measureText();
   }

   /**
    * Resizing changes the inner width, so overflow is recomputed.
    */
   public final void setBounds(int x, int y, int width, int height)
   {
      super.setBounds(x, y, width, height);
      updateOverflow();
   }

   /**
    * Overflowing when the inner width, width minus both side margins, is below textWidth: width
    * 100 with margins of 5 gives 90, so a 120 pixel text overflows.
    */
   private void updateOverflow()
   {
      if (bounds[X_SIZE_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX] < textWidth)
         overflowing = true;
      else
         overflowing = false;
   }

   /**
    * The sprite is looked up by name through GameUtil.getValue; with a null name the previous
    * image and anchor stay.
    */
   public final void setImage(int backgroundColors[], String spriteName, int spriteAnchor)
   {
      background = backgroundColors;
      if (spriteName != null)
      {
         image = (Sprite)GameUtil.getValue(spriteName);
         imageAnchor = spriteAnchor;
      }
   }

   /**
    * Wrapped text is measured through setWrapText, plain text through measureText.
    */
   public final void setText(String newText)
   {
      text = newText;
      if (wrapText)
         setWrapText(wrapText);
      else
         measureText();
      updateOverflow();
   }

   /**
    * Stores height and width in the image size slots of bounds and keeps the width in textWidth
    * for overflow and scrolling.
    */
   private void measureText()
   {
      if (multiline)
      {
         bounds[Y_IMAGE_SIZE_INDEX] = GameUtil.lineHeight(font);
         bounds[X_IMAGE_SIZE_INDEX] = GameUtil.textWidth(text, font);
      } else
      {
         bounds[Y_IMAGE_SIZE_INDEX] = font.getHeight();
         bounds[X_IMAGE_SIZE_INDEX] = font.stringWidth(text);
      }
      textWidth = bounds[X_IMAGE_SIZE_INDEX];
   }

   /**
    * Measures wrapped text by calling drawText with a null Graphics and taking its return value as
    * the width; the height slot is left unchanged.
    */
   public final void setWrapText(boolean wrap)
   {
      wrapText = wrap;
      if (text != null)
      {
         bounds[X_IMAGE_SIZE_INDEX] = GameUtil.drawText(null, text, 0, 0, 0, 0, true, 0);
         textWidth = bounds[X_IMAGE_SIZE_INDEX];
      }
   }

   /**
    * When occluded, drawing is first clipped to the widget's bounds; otherwise the clip buffer
    * starts as the whole screen. The text clip is that buffer intersected with the inner box,
    * which does not move with scrollPixel, so scrolled text slides under a fixed window.
    */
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
         GameUtil.drawBorder(KeyInput.graphics, bounds[SCREEN_X_INDEX], bounds[SCREEN_Y_INDEX], bounds[X_SIZE_INDEX], bounds[Y_SIZE_INDEX], background);
      if (image != null)
         GameUtil.drawCorners(KeyInput.graphics, bounds[SCREEN_X_INDEX], bounds[SCREEN_Y_INDEX], bounds[X_SIZE_INDEX], bounds[Y_SIZE_INDEX], image, imageAnchor);
      if (text != null)
      {
         int x = bounds[OFFSET_X_INDEX];
         int y = bounds[OFFSET_Y_INDEX];
         int innerWidth = bounds[X_SIZE_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX];
         int innerHeight = bounds[Y_SIZE_INDEX] - bounds[TOP_MARGIN_INDEX] - bounds[BOTTOM_MARGIN_INDEX];
         int drawAnchor = anchor;
         // Vertically centred anchors are drawn with a TOP anchor and y moved down by half the
         // spare height, so inner height 30 and font height 14 give 8; every case adds scrollPixel
         // to x.
         switch (anchor)
         {
         case Graphics.HCENTER | Graphics.VCENTER:
            x += scrollPixel + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX] + innerWidth / 2;
            y += bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX] + (innerHeight - font.getHeight()) / 2;
            drawAnchor = Graphics.TOP | Graphics.HCENTER;
            break;
         case Graphics.VCENTER | Graphics.LEFT:
            x += scrollPixel + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX];
            y += bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX] + (innerHeight - font.getHeight()) / 2;
            drawAnchor = Graphics.TOP | Graphics.LEFT;
            break;
         case Graphics.TOP | Graphics.HCENTER:
            x += scrollPixel + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX] + innerWidth / 2;
            y += bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX];
            break;
         default:
            x += scrollPixel + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX];
            y += bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX];
            break;
         }
         GameUtil.intersectRect(clipBuf[0], clipBuf[1], clipBuf[2], clipBuf[3], bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX], bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX], innerWidth, innerHeight, clipBuf);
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
         // Clip and font go back to the full screen and the default font for later drawing.
         KeyInput.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         KeyInput.graphics.setFont(KeyInput.defaultFont);
      }
   }

   /**
    * Each release moves the text one step, only while active and overflowing.
    */
   public final void release()
   {
      if (active && overflowing)
         advanceScroll();
   }

   /**
    * Forward steps subtract scrollStep. In loop mode the text resets to the inner width once fully
    * past the left edge: with inner width 90, text width 120 and step 3 it jumps from -123 to 90.
    * Without looping, once scrollPixel is below inner width minus text width minus 5, here -35,
    * reverse is set and later steps add scrollStep until the offset passes 5, then forward
    * resumes.
    */
   private void advanceScroll() {
      if (reverse) {
         if (scrollPixel > 5)
            reverse = false;
         else
            scrollPixel += scrollStep;
      } else {
         if (!loop && scrollPixel < (bounds[X_SIZE_INDEX] - textWidth - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX]) - 5) {
            reverse = true;
            return;
         }
         scrollPixel -= scrollStep;
         if (scrollPixel + textWidth < 0 && loop)
            scrollPixel = bounds[X_SIZE_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX];
      }
   }
   /**
    * Reports the same condition that release uses to decide whether to scroll.
    */
   public final boolean isActive() {
       if (active && overflowing)
           return true;
       else
           return false;
   }


   /**
    * Disabling also puts the text back at its start position.
    */
   public final void setActive(boolean enabled) {
       active = enabled;
       if (!enabled)
           resetScroll();
   }

   /**
    * The step value becomes the scroll distance in pixels per release.
    */
   public final void onEvent(int step)
   {
      scrollStep = step;
   }

   public final void resetScroll()
   {
      scrollPixel = 0;
   }

    /**
     * Sets the offset to a percentage of the inner width, so 50 of 90 gives 45; positive values
     * place the text right of its start.
     */
    public final void setScrollPercent(int pct)
     {
       scrollPixel = (bounds[X_SIZE_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX]) * pct / 100;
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
   /**
    * Measured text width, compared against the inner width.
    */
   public int textWidth;
   public int scrollStep;
   public boolean wrapText;
   /**
    * Horizontal text offset added when drawing; negative values move the text left.
    */
   public int scrollPixel;
   /**
    * True while the text moves back to the right in non-loop mode.
    */
   public boolean reverse;
   public boolean loop;
}
