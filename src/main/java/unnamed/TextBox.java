/*
 * A layout widget that word-wraps a caption to its inner width and shows a window of lines at a
 * time. layoutText reruns whenever the text, font or bounds change; it resets the scroll and
 * recomputes how many lines fit, the page count and the scroll limit. scrollForward and
 * scrollBackward move by one line, while onUpdate jumps a page and wraps back to the top. update
 * paints the optional border and corner decoration, then the visible lines through
 * KeyInput.graphics, and finally restores the default font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox
  extends LayoutContainer
  implements Paintable
{
  public String caption;
  public String[] lines;
  public int textColor;
  public boolean centered;
  public int visibleLines;
  public int lineCount;
  public int maxScroll;
  public int scrollOffset;
  /**
   * Counts pages advanced by onUpdate since the last wrap or layout.
   */
  public int pageCount;
  /**
   * Total number of pages, rounded up.
   */
  public int scrollPages;
  public int[] borderColors;
  public Sprite icon;
  public int iconFrame;
  public int lineSpacing;
  
  public TextBox(Script owner, int id, int[] initialBounds, String name)
  {
    super(owner, id, initialBounds, name);
    bounds[Y_IMAGE_SIZE_INDEX] = font.getHeight();
  }
  
  public final Widget copy(Script owner)
  {
    // The copy gets id 0 and its own line and colour arrays, while the icon sprite is shared with
    // the original.
    TextBox output = new TextBox(owner, 0, copyBounds(), name);
    copyStateTo(output);
    output.caption = caption;
    output.textColor = textColor;
    output.centered = centered;
    output.visibleLines = visibleLines;
    output.lineCount = lineCount;
    output.maxScroll = maxScroll;
    output.scrollOffset = scrollOffset;
    output.pageCount = pageCount;
    output.scrollPages = scrollPages;
    output.lineSpacing = lineSpacing;
    output.icon = icon;
    output.iconFrame = iconFrame;
    if (lines != null)
    {
      output.lines = new String[lines.length];
      System.arraycopy(lines, 0, output.lines, 0, output.lines.length);
    }
    if (borderColors != null)
    {
      output.borderColors = new int[borderColors.length];
      System.arraycopy(borderColors, 0, output.borderColors, 0, output.borderColors.length);
    }
    return output;
  }
  
  /**
   * Unlike setText, this does not rewrap, so lines keep their old layout until the bounds, font or
   * text change.
   */
  public final void setTextStyle(String text, int color, boolean center)
  {
    caption = text;
    textColor = color;
    centered = center;
  }
  
  public final void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    layoutText();
  }
  
  public final void setIcon(int[] colors, String spriteName, int frame)
  {
    borderColors = colors;
    if (spriteName != null)
    {
      icon = ((Sprite)GameUtil.getValue(spriteName));
      iconFrame = frame;
    }
  }
  
  public final void setText(String text)
  {
    caption = text;
    layoutText();
  }
  
  public final void setFont(Font newFont)
  {
    super.setFont(newFont);
    layoutText();
  }
  
  private void layoutText()
  {
    scrollOffset = 0;
    pageCount = 0;
    // The wrap width is the box width minus both side margins.
    lines = GameUtil.wrapLines(caption, bounds[X_SIZE_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX], font);
    lineCount = lines.length;
    // Adding lineSpacing to the height accounts for the last line having no gap below it. Inner
    // height 50, font 12 and spacing 2 give (50+2)/14 = 3 lines.
    visibleLines = ((bounds[Y_SIZE_INDEX] - bounds[TOP_MARGIN_INDEX] - bounds[BOTTOM_MARGIN_INDEX] + lineSpacing) / (font.getHeight() + lineSpacing));
    if (visibleLines > 0)
    {
      // Ceiling division: 7 lines with 3 visible gives 3 pages. overflowing is set whenever at
      // least one line fits.
      scrollPages = ((lineCount + visibleLines - 1) / visibleLines);
      overflowing = true;
    }
    else
    {
      // When not even one line fits, a single page is assumed and visibleLines stays 0, so update
      // draws no text.
      scrollPages = 1;
    }
    // Capping here keeps maxScroll at 0 rather than negative for short text.
    if (visibleLines > lineCount) {
      visibleLines = lineCount;
    }
    maxScroll = (lineCount - visibleLines);
    if (scrollBar != null)
    {
      scrollBar.reset();
      // The scroll bar range and value count font height per line, not lines.
      scrollBar.maxValue = (maxScroll * font.getHeight());
    }
  }
  
  public final void scrollForward()
  {
    scrollOffset += 1;
    if (scrollOffset > maxScroll) {
      scrollOffset = maxScroll;
    }
    if (scrollBar != null) {
      scrollBar.value = (scrollOffset * font.getHeight());
    }
  }
  
  public final void scrollBackward()
  {
    scrollOffset -= 1;
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    if (scrollBar != null) {
      scrollBar.value = (scrollOffset * font.getHeight());
    }
  }
  
  public final void onUpdate()
  {
    // Advances a whole page and wraps to the first page once it passes the last line. With 7 lines
    // and 3 visible, the offset goes 0, 3, 6, then back to 0.
    scrollOffset += visibleLines;
    pageCount += 1;
    if (scrollOffset >= lineCount)
    {
      scrollOffset = 0;
      pageCount = 0;
    }
    if (scrollBar != null) {
      scrollBar.value = (scrollOffset * font.getHeight());
    }
  }
  
  public final void update()
  {
    int end = (scrollOffset + visibleLines);
    // Clamping the end makes the last page draw only the lines that remain.
    int last = end >= lineCount ? lineCount : end;
    if (borderColors != null) {
      GameUtil.drawBorder(KeyInput.graphics, bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX], bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX], bounds[X_SIZE_INDEX], bounds[Y_SIZE_INDEX], borderColors);
    }
    if (icon != null) {
      GameUtil.drawCorners(KeyInput.graphics, bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX], bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX], bounds[X_SIZE_INDEX], bounds[Y_SIZE_INDEX], icon, iconFrame);
    }
    KeyInput.graphics.setColor(textColor);
    // Text starts one pixel below the top margin, and each following line is font height plus
    // lineSpacing lower.
    int textY = bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX] + 1;
    KeyInput.graphics.setFont(font);
    for (int k = scrollOffset; k < last; k++) {
      GameUtil.drawTextWithFont(KeyInput.graphics, lines[k], bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX], textY + (k - scrollOffset) * (font.getHeight() + lineSpacing), textColor, 0, centered, Graphics.TOP | Graphics.LEFT, font);
    }
    KeyInput.graphics.setFont(KeyInput.defaultFont);
  }
  
  public final int getPreferredWidth()
  {
    // Wraps against the maximum width, giving the width the text needs if the box may grow to
    // X_MAX.
    String[] wrapped = GameUtil.wrapLines(caption, bounds[X_MAX_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX], font);
    return GameUtil.maxTextWidth(wrapped, true) + bounds[LEFT_MARGIN_INDEX] + bounds[RIGHT_MARGIN_INDEX];
  }
  
  public final int getPreferredHeight(int width)
  {
    String[] wrapped = GameUtil.wrapLines(caption, width - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX], font);
    int count = wrapped.length;
    // Spacing falls only between lines, hence the subtraction, and the result is clamped to the
    // Y_MAX bound. For example, 3 lines, font 12, spacing 2 and margins 4+4 give 14*3-2+8 = 48.
    int height = (font.getHeight() + lineSpacing) * count - lineSpacing + bounds[TOP_MARGIN_INDEX] + bounds[BOTTOM_MARGIN_INDEX];
    return height > bounds[Y_MAX_INDEX] ? bounds[Y_MAX_INDEX] : height;
  }
}
