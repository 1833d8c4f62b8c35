package unnamed;

import javax.microedition.lcdui.Font;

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
  public int pageCount;
  public int scrollPages;
  public int[] tileIndices;
  public Sprite icon;
  public int iconFrame;
  public int lineSpacing;
  
  public TextBox(Script paramScript, int paramInt, int[] paramArrayOfInt, String paramString)
  {
    super(paramScript, paramInt, paramArrayOfInt, paramString);
    bounds[Y_IMAGE_SIZE_INDEX] = font.getHeight();
  }
  
  public final Widget copy(Script paramScript)
  {
    TextBox output = new TextBox(paramScript, 0, getName(), name);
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
    if (tileIndices != null)
    {
      output.tileIndices = new int[tileIndices.length];
      System.arraycopy(tileIndices, 0, output.tileIndices, 0, output.tileIndices.length);
    }
    return output;
  }
  
  public final void setTextStyle(String paramString, int paramInt, boolean paramBoolean)
  {
    caption = paramString;
    textColor = paramInt;
    centered = paramBoolean;
  }
  
  public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    super.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
    layoutText();
  }
  
  public final void setIcon(int[] paramArrayOfInt, String paramString, int paramInt)
  {
    tileIndices = paramArrayOfInt;
    if (paramString != null)
    {
      icon = ((Sprite)GameUtil.getValue(paramString));
      iconFrame = paramInt;
    }
  }
  
  public final void setText(String paramString)
  {
    caption = paramString;
    layoutText();
  }
  
  public final void setFont(Font paramFont)
  {
    super.setFont(paramFont);
    layoutText();
  }
  
  private void layoutText()
  {
    scrollOffset = 0;
    pageCount = 0;
    lines = GameUtil.wrapLines(caption, bounds[X_SIZE_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX], font);
    lineCount = lines.length;
    visibleLines = ((bounds[Y_SIZE_INDEX] - bounds[TOP_MARGIN_INDEX] - bounds[BOTTOM_MARGIN_INDEX] + lineSpacing) / (font.getHeight() + lineSpacing));
    if (visibleLines > 0)
    {
      scrollPages = ((lineCount + visibleLines - 1) / visibleLines);
      overflowing = true;
    }
    else
    {
      scrollPages = 1;
    }
    if (visibleLines > lineCount) {
      visibleLines = lineCount;
    }
    maxScroll = (lineCount - visibleLines);
    if (scrollBar != null)
    {
      scrollBar.reset();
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
    int i = end >= lineCount ? lineCount : end;
    if (tileIndices != null) {
      GameUtil.drawBorder(KeyInput.graphics, bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX], bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX], bounds[X_SIZE_INDEX], bounds[Y_SIZE_INDEX], tileIndices);
    }
    if (icon != null) {
      GameUtil.drawCorners(KeyInput.graphics, bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX], bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX], bounds[X_SIZE_INDEX], bounds[Y_SIZE_INDEX], icon, iconFrame);
    }
    KeyInput.graphics.setColor(textColor);
    int j = bounds[OFFSET_Y_INDEX] + bounds[SCREEN_Y_INDEX] + bounds[TOP_MARGIN_INDEX] + 1;
    KeyInput.graphics.setFont(font);
    for (int k = scrollOffset; k < i; k++) {
      GameUtil.drawTextWithFont(KeyInput.graphics, lines[k], bounds[OFFSET_X_INDEX] + bounds[SCREEN_X_INDEX] + bounds[LEFT_MARGIN_INDEX], j + (k - scrollOffset) * (font.getHeight() + lineSpacing), textColor, 0, centered, 20, font);
    }
    KeyInput.graphics.setFont(KeyInput.defaultFont);
  }
  
  public final int getPreferredWidth()
  {
    String[] arrayOfString = GameUtil.wrapLines(caption, bounds[X_MAX_INDEX] - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX], font);
    return GameUtil.maxTextWidth(arrayOfString, true) + bounds[LEFT_MARGIN_INDEX] + bounds[RIGHT_MARGIN_INDEX];
  }
  
  public final int findChildByOrder(int paramInt)
  {
    String[] arrayOfString = GameUtil.wrapLines(caption, paramInt - bounds[LEFT_MARGIN_INDEX] - bounds[RIGHT_MARGIN_INDEX], font);
    int i = arrayOfString.length;
    int j = (font.getHeight() + lineSpacing) * i - lineSpacing + bounds[TOP_MARGIN_INDEX] + bounds[BOTTOM_MARGIN_INDEX];
    return j > bounds[Y_MAX_INDEX] ? bounds[Y_MAX_INDEX] : j;
  }
}
