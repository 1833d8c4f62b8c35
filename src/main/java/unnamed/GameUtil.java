/*
 * A static utility class for a MIDP game. It covers direction tables and rectangle maths, integer
 * trigonometry, and text drawing with inline colour, icon and number markup, where wrapText turns
 * a marked-up string into tokens that drawRichTextWithFont and wrapLines consume. It also draws
 * panels, tiles and message boxes, and inflates GZIP data with a bit reader whose position is kept
 * in static fields, so gunzip is synchronized. The rest wraps RMS record stores, keeps a shared
 * key/value table and a table of cached packets, and builds or reads network packets that create,
 * move and remove GameWorld units.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
	/**
	 * Seeded from the clock when the class loads; randomRange draws from it.
	 */
	public static Random random = new Random(now());

	/**
	 * One-pixel-high, screen-wide translucent rows used by fillTileRect, cached by full ARGB
	 * value; the cache is never cleared, so each distinct translucent colour keeps one image
	 * alive.
	 */
	private static Image stripImage = null;
	private static Hashtable stripCache = new Hashtable();
	/**
	 * Five colours used by drawPanelStyled: index 0 fills the panel, and indices 1 to 4 draw
	 * outlines from the outside in. Styles 2 and 3 copy this array before recolouring it, so the
	 * shared values stay unchanged.
	 */
	public static final int[] palette =
	{ 16373143, 12612645, 14853212, 14922598, 15254928 };
	/**
	 * Deflate length tables, indexed by literal/length symbol minus 257. For example, symbol 266
	 * gives index 9, so base 13 plus one extra bit, which means a length of 13 or 14.
	 */
	private static final int[] lengthExtraBits =
	{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };
	private static final int[] lengthBase =
	{ 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };
	/**
	 * Deflate distance tables indexed by distance code. For example, code 4 gives base 5 plus one
	 * extra bit, which means a distance of 5 or 6.
	 */
	private static final int[] distExtraBits =
	{ 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
	private static final int[] distBase =
	{ 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
	/**
	 * The order in which gunzip stores the code-length code lengths read from a dynamic block
	 * header.
	 */
	private static final int[] codeLengthOrder =
	{ 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	/**
	 * Bit-reader state shared by readBits, decodeSymbol and readCodeLengths. inputPos is the next
	 * unread byte, bitBuffer is the current byte, and bitCount is how many of its bits are already
	 * used, read least significant first. A bitCount of 0 means the next read loads a fresh byte.
	 */
	private static int inputPos;
	private static int bitBuffer;
	private static int bitCount;
	/**
	 * @return time in ms
	 */
	public static final long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * 让出处理器 (the link's threads let the game thread run, after each packet)
	 */
	public static final void yieldThread()
	{
		Thread.yield();
	}

	/**
	 * Puts a in the high 32 bits and b in the low 32 bits. For example, packKey(3, 5) gives
	 * 0x0000000300000005, and keyHigh recovers 3; requestUnit keys cached packets by (kind,
	 * packedCell) this way.
	 */
	public static final Long packKey(int a, int b)
	{
		return new Long((long) a << 32 | b);
	}

	public static final int keyHigh(Long key)
	{
		return (int) (key.longValue() >> 32);
	}
	/**
	 * 方向常量。
	 */
	public static final int scaleDirDeltaB(byte index, int dir, int step)
	{
		// dirDeltaB holds two entries per direction, and index picks one of them. Taking index 0
		// as x, direction 0 gives (0, 1), 1 gives (1, 0), 2 gives (-1, 0) and 3 gives (0, -1);
		// scaleDirDeltaB(0, 1, 5) returns dirDeltaB[2] * 5 = 5.
		return dirDeltaB[(dir << 1) + index] * step;
	}
	/**
	 * 方向常量
	 */
	public static final int scaleDirDeltaA(byte axis, int dir, int step)
	{
		// dirDeltaA is the negation of dirDeltaB, so the same direction and step give the opposite
		// vector. For example, scaleDirDeltaA(1, 0, 3) = dirDeltaA[1] * 3 = -3.
		return dirDeltaA[(dir << 1) + axis] * step;
	}
	/**
	 * 方向常量
	 */
	public static final int turnDirection(byte axis, int dir, int step)
	{
		// turnTable has four entries per direction: the parity of step selects a pair and axis
		// selects within it, and step is not used as a multiplier. For example, turnDirection(0,
		// 1, 2) = turnTable[4] = 1, while an odd step reads turnTable[6] = -1.
		return turnTable[(dir << 2) + ((step & 1) << 1) + axis];
	}
	/**
	 * 方向计算
	 *
	 * @param x_res
	 * @param y_res
	 *            返回的方向
	 * @param x
	 * @param y
	 *            开始量
	 * @param lastX
	 * @param lastY
	 *            目标量
	 * @param res
	 *            返回的数据
	 */
	public static final void directionBetween(int x_res, int y_res, int x, int y, int lastX, int lastY, int[] res)
	{
		// res[0] gets the dominant direction, using the same codes as dirDeltaB (0 for +y, 1 for
		// +x, 2 for -x, 3 for -y), and res[1] gets a second code picked by the sign of the minor
		// axis. When both deltas are zero, the defaults x_res and y_res are left in place. For
		// example, going from (0, 0) to (5, -2) gives {1, 0}.
		int deltaX = lastX - x,  deltaY = lastY - y;
		res[0] = x_res;
		res[1] = y_res;
		if (deltaX == 0 && deltaY == 0)
		{
			return;
		}
		// Equal magnitudes fall into this branch, so a perfect diagonal always resolves to a
		// horizontal primary direction.
		if (Math.abs(deltaX) - Math.abs(deltaY) >= 0)
		{
			if (deltaX >= 0)
			{
				res[0] = 1;
				if (deltaY >= 0)
				{
					res[1] = 2;
					return;
				}
				res[1] = 0;
				return;
			}
			res[0] = 2;
			if (deltaY >= 0)
			{
				res[1] = 3;
				return;
			}
			res[1] = 1;
			return;
		}
		if (deltaY >= 0)
		{
			res[0] = 0;
			if (deltaX >= 0)
			{
				res[1] = 2;
				return;
			}
			res[1] = 3;
			return;
		}
		res[0] = 3;
		if (deltaX >= 0)
		{
			res[1] = 0;
			return;
		}
		res[1] = 1;
	}
	/**
	 * 返回随机值
	 */
	public static final int randomRange(int min, int max)
	{
		// Returns a value in [min, max), with max excluded. For example, randomRange(3, 7) yields
		// 3, 4, 5 or 6, and an empty or inverted range returns min.
		if (max <= min)
		{
			return min;
		}
		return min + Math.abs(random.nextInt()) % (max - min);
	}
	/**
	 * 合并两个矩形
	 */
	public static final void unionRect(int[] src, int[] dst)
	{
		// Both arrays are {x, y, w, h}, a width of 0 marks an empty rectangle, and the union is
		// written back into src. For example, {0,0,10,10} united with {5,5,10,10} gives
		// {0,0,15,15}.
		if (dst[2] == 0)
		{
			return;
		}
		if (src[2] == 0)
		{
			src[0] = dst[0];
			src[1] = dst[1];
			src[2] = dst[2];
			src[3] = dst[3];
			return;
		}
		// The original corner is saved because src[0] and src[1] are overwritten before the far
		// edges are computed from them.
		int src_x = src[0], src_y = src[1];
		src[0] = src_x < dst[0] ? src_x : dst[0];	//如果src_x比dst[0]小则取src[0]
		src[1] = src_y < dst[1] ? src_y : dst[1];	//如果src_y比dst[1]小则取src[1]
		src[2] = (src_x + src[2] > dst[0] + dst[2] ? src_x + src[2] : dst[0] + dst[2]) - src[0];	//长
		src[3] = (src_y + src[3] > dst[1] + dst[3] ? src_y + src[3] : dst[1] + dst[3]) - src[1];	//高
	}
	/**
	 * 根据分割字符取出字符串数组
	 */
	public static final String[] splitString(String source, char ch)
	{
		// Every separator ends one piece, so "a,,b" split on ',' gives {"a", "", "b"}.
		int offset = 0, paraLine = 0;	//偏移 段线
		Vector vc = new Vector();	//旧时的数组
		int next;
		do
		{
			if ((next = source.indexOf(ch, offset)) == -1)
			{
				break;
			}
			vc.addElement(source.substring(offset, next));	//加入数组
			offset = next + 1;	//跳过
		}
		while (true);
		// The tail is always added, so a trailing separator yields a final "", an input with no
		// separator yields a single element, and "" yields {""}.
		vc.addElement(source.substring(offset));	//最后的都加入
		String info[] = new String[vc.size()];	//取出数组
		vc.copyInto(info);	//复制数据
		return info;
	}
	/**
	 * 按换行符取出字符串数组
	 */
	public static final String[] splitLines(String source)
	{
		return splitString(source, '\n');
	}
	/**
	 * 最长的字串宽度
	 */
	public static final int maxTextWidth(String source[], boolean content_length)
	{
		// With content_length set, each line is measured through drawText with a null Graphics,
		// which parses markup and only measures. Otherwise the plain KeyInput.font width is used.
		// A null array gives 0.
		int width = 0;		//宽
		if (source != null)
		{
			int len = 0;
			for (int index = 0; index < source.length; index++)
			{
				if (content_length)
				{	//字体渲染判断
					len = drawText(null, source[index], 0, 0, 0, 0, true, 0);
				}
				else
				{
					len = KeyInput.font.stringWidth(source[index]);	//默认字体宽度
				}
				if (width < len)
				{	//渲染宽度大于
					width = len;	//赋值
				}
			}

		}
		return width;
	}
	/**
	 * 填补贴图
	 */
	public static final void fillTileRect(Graphics g, int color, int x, int y, int width, int height)
	{
		// Only the top byte of color is taken as alpha: 0 draws nothing, 0xff uses an opaque
		// fillRect, and any other value blends through a cached strip image.
		int fading = color & 0xff000000;	//alfa
		if(fading == 0)
		{
			return;
		}
		if(fading == 0xff000000)
		{	//255
			g.setColor(color & 0x00ffffff);	//RGB
			g.fillRect(x, y, width, height);
			return;
		}
		// The cache key is the whole ARGB value, so the same RGB at a different alpha builds a
		// separate strip.
		stripImage = (Image)stripCache.get(new Integer(color));
		if (stripImage == null)
		{	//未缓存
			int img_data[] = new int[GameConfig.screenWidth];	//图片信息
			for(int index = 0; index < GameConfig.screenWidth; index++)
			{
				img_data[index] = color;
			}
			stripImage = Image.createRGBImage(img_data, GameConfig.screenWidth, 1, true);	//Alpha
			stripCache.put(new Integer(color), stripImage);
		}
		// The clip is saved and then narrowed with clipRect, which intersects it with the current
		// clip, so the screen-wide strip is trimmed to the target width. The clip is restored at
		// the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		// The strip is drawn once per pixel row, so the cost grows with height.
		for(int index = 0; index < height; index++)
		{
			g.drawImage(stripImage, x, y + index, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
	/**
	 * 画带轮廓字体
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int borderColor, int anchor)
	{
		// A negative border colour means no outline; in Java this includes any ARGB value whose
		// top bit is set.
		if (borderColor < 0)
		{	//无边框颜色
			g.setColor(fillColor);
			drawStringAtBaseline(g, text, x, y, anchor);
			return;
		}
		// Style 0 draws the border at all eight neighbours, style 1 at four, and style 2 once at
		// (+1, +1) as a drop shadow. Any other style draws no border. The fill is drawn last so it
		// sits on top.
		int cur_direction = GameConfig.outlineStyle;
		switch(cur_direction)
		{
			case 0:
				g.setColor(borderColor);
				drawStringAtBaseline(g, text, x + 1, y - 1, anchor);
				drawStringAtBaseline(g, text, x - 1, y + 1, anchor);
				drawStringAtBaseline(g, text, x - 1, y - 1, anchor);
				drawStringAtBaseline(g, text, x + 1, y + 1, anchor);
				drawStringAtBaseline(g, text, x, y - 1, anchor);
				drawStringAtBaseline(g, text, x, y + 1, anchor);
				drawStringAtBaseline(g, text, x - 1, y, anchor);
				drawStringAtBaseline(g, text, x + 1, y, anchor);
				break;
			case 1:
				g.setColor(borderColor);
				drawStringAtBaseline(g, text, x, y - 1, anchor);
				drawStringAtBaseline(g, text, x, y + 1, anchor);
				drawStringAtBaseline(g, text, x - 1, y, anchor);
				drawStringAtBaseline(g, text, x + 1, y, anchor);
				break;
			case 2:
				g.setColor(borderColor);
				drawStringAtBaseline(g, text, x + 1, y + 1, anchor);
				break;

		}

		g.setColor(fillColor);
		drawStringAtBaseline(g, text, x, y, anchor);
	}
	/**
	 * 画带轮廓影子字体
	 */
	public static final void drawShadowedText(Graphics g, String text, int x, int y, int fillColor, int shadowColor, int anchor)
	{
		// The shadow ring is centred on (x + 1, y + 1) and the fill is drawn there, so this text
		// lands one pixel right and down of drawOutlinedText. Style 2 is the exception: it draws
		// the fill at (x, y) with its shadow one pixel lower-right.
		if (shadowColor < 0)
		{	//无影子颜色，按无轮廓算
			g.setColor(fillColor);
			drawStringAtBaseline(g, text, x, y, anchor);
			return;
		}
		int cur_direction = GameConfig.outlineStyle;
		switch(cur_direction)
		{
			case 0:
				g.setColor(shadowColor);
				drawStringAtBaseline(g, text, x + 2, y, anchor);
				drawStringAtBaseline(g, text, x, y + 2, anchor);
				drawStringAtBaseline(g, text, x, y, anchor);
				drawStringAtBaseline(g, text, x + 2, y + 2, anchor);
				drawStringAtBaseline(g, text, x + 1, y, anchor);
				drawStringAtBaseline(g, text, x + 1, y + 2, anchor);
				drawStringAtBaseline(g, text, x, y + 1, anchor);
				drawStringAtBaseline(g, text, x + 2, y + 1, anchor);
				break;
			case 1:
				g.setColor(shadowColor);
				drawStringAtBaseline(g, text, x + 1, y, anchor);
				drawStringAtBaseline(g, text, x + 1, y + 2, anchor);
				drawStringAtBaseline(g, text, x, y + 1, anchor);
				drawStringAtBaseline(g, text, x + 2, y + 1, anchor);
				break;
			case 2:
				g.setColor(shadowColor);
				drawStringAtBaseline(g, text, x + 1, y + 1, anchor);
				g.setColor(fillColor);
				drawStringAtBaseline(g, text, x, y, anchor);
				return;
		}

		g.setColor(fillColor);
		drawStringAtBaseline(g, text, x + 1, y + 1, anchor);
	}
	/**
	 * 带轮廓字的宽度
	 */
	public static final int textWidth(String source, Font font)
	{
		// Adds the pixels the border takes up: two for styles 0 and 1 and one for style 2. For
		// example, a 30-pixel string in style 0 measures 32.
		int width = font.stringWidth(source);
		int direction = GameConfig.outlineStyle;
		switch(direction)
		{
			case 0:
			case 1:
				width += 2;
				break;
			case 2:
				width++;
				break;

		}

		return width;
	}

	public static final int lineHeight(Font font)
	{
		// Grows the font height in the same way as textWidth, so line spacing leaves room for the
		// border or shadow.
		int height = font.getHeight();
		int direction = GameConfig.outlineStyle;
		switch(direction)
		{
			case 0:
			case 1:
				height += 2;
				break;
			case 2:
				height++;
				break;

		}

		return height;
	}
	/**
	 * 画字符串
	 */
	public static final void drawStringAtBaseline(Graphics g, String text, int x, int y, int anchor)
	{
		// Every outlined and shadowed draw goes through here, so all of them are shifted up by
		// KeyInput.baseline; the plain drawString calls elsewhere have no such shift.
		g.drawString(text, x, y - KeyInput.baseline, anchor);
	}
	/**
	 * 渲染数字字符串
	 */
	public static final int drawGlyphString(Graphics g, Sprite sprite, int offset, String text, int x, int y, int spacing, int anchor)
	{
		// Frames from offset hold '0' to '9', and '+', '-', '/', '(' and ')' map to offset + 10
		// through offset + 14. A null Graphics only measures. The result is textLen * (w +
		// spacing); for example, "12" with w = 8 and spacing 1 returns 18.
		if (sprite == null)
		{
			return 0;
		}
		// Every glyph is assumed to be as wide as the '0' frame, and the anchor shift uses textLen
		// * w without any spacing.
		int w = sprite.getFrameWidth(offset);
		int h = sprite.getFrameHeight(offset);
		int textLen = text.length();
		int strWidth = textLen * w;
		if ((anchor & Graphics.HCENTER) > 0)
		{
			x -= strWidth / 2;
		}
		else
		if ((anchor & Graphics.RIGHT) > 0)
		{
			x -= strWidth;
		}
		if ((anchor & Graphics.VCENTER) > 0)
		{
			y -= h / 2;
		}
		else
		if ((anchor & Graphics.BOTTOM) > 0)
		{
			y -= h;
		}
		int ret = 0;
		for(int index = 0; index < textLen; index++)
		{
			// A character outside the set keeps -1, so nothing is painted for it but the pen still
			// advances by one cell.
			int frame_index = -1;	//略过
			char value = text.charAt(index);	//取出当前字
			if (value >= '0' && value <= '9')
			{	//0-9
				frame_index = value - 48;	//值
			}
			else
			if (value == '+')
			{
				frame_index = 10;
			}
			else
			if (value == '-')
			{
				frame_index = 11;
			}
			else
			if (value == '/')
			{
				frame_index = 12;
			}
			else
			if (value == '(')
			{
				frame_index = 13;
			}
			else
			if (value == ')')
			{
				frame_index = 14;
			}
			if (g != null && frame_index >= 0)
			{
				sprite.paint(g, offset + frame_index, x, y);
			}

			x += w + spacing;	//间距
			ret += w + spacing;
		}

		return ret;
	}

	public static final void drawPercentText(Graphics g, int x, int y, String text, int color, int rise, int percent, int offset, boolean outlined)
	{
		int drawX = x, drawY = y;
		// The text rises by percent of rise; for example, rise 30 at percent 50 lifts it 15
		// pixels.
		drawY -= rise * percent / 100;	//根据百分比下移
		if (outlined)
		{	//带轮廓
			// A border colour of 0 is non-negative, so the outline is drawn in black.
			drawOutlinedText(g, text, drawX, drawY, color, 0, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
		{
			//无轮廓
			g.setColor(color);
			g.drawString(text, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public static final void drawIcons(Graphics g, int x, int y, int icons[], int index, int rise, int percent, int offset)
	{
		int drawX = x;
		int drawY = y;
		// Frames for icon group index start at iconBase + index * iconStride, and each entry of
		// icons is an offset into that group.
		int baseIndex = GameConfig.iconBase;
		baseIndex += index * GameConfig.iconStride;
		// The row is centred on x using the first frame's width times the icon count, then lifted
		// in the same way as drawPercentText.
		drawX -= icons.length * GameConfig.iconSheet.getFrameWidth(baseIndex) / 2;	//中间对其
		drawY -= rise * percent / 100;	//根据百分比下移
		for(int i = 0; i < icons.length; i++)
		{
			int curIndex = baseIndex + icons[i];
			GameConfig.iconSheet.paint(g, curIndex, drawX, drawY);
			drawX += GameConfig.iconSheet.getFrameWidth(curIndex);
		}

	}

	public static final int[] toDigitTokens(int value)
	{
		// The first token is 11 for a negative value and 10 otherwise, matching the '-' and '+'
		// slots of drawGlyphString, followed by one token per decimal digit. For example, -42
		// gives {11, 4, 2}.
		Vector tokens = new Vector();
		if (value < 0)
		{
			tokens.addElement(new Integer(11));	// minus character
			value = -value;
		}
		else
		{
			tokens.addElement(new Integer(10));	// plus character
		}
		String text = "" + value;
		for(int index = 0; index < text.length(); index++)
		{
			tokens.addElement(new Integer(text.charAt(index) - 48));
		}

		int result[] = new int[tokens.size()];
		for(int index = 0; index < result.length; index++)
		{
			result[index] = ((Integer)tokens.elementAt(index)).intValue();
		}

		return result;
	}

	public static final int edgeGap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int side)
	{
		// Side 0 measures from the bottom of rectangle 2 down to the top of rectangle 1, and sides
		// 1, 2 and 3 measure the left, right and below gaps in the same way. For example, y1 = 50,
		// y2 = 10 and h2 = 20 give a gap of 20 on side 0.
		int distance = 0;
		switch(side)
		{
			case 0:
				distance = y1 - (y2 + h2);
				break;
			case 1:
				distance = x1 - (x2 + w2);
				break;
			case 2:
				distance = x2 - (x1 + w1);
				break;
			case 3:
				distance = y2 - (y1 + h1);
				break;
		}
		// Overlap gives a negative gap and is reported as 0, and an unknown side also returns 0.
		if (distance < 0)
		{
			distance = 0;
		}
		return distance;
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// The comparisons are strict, so rectangles that only share an edge, such as (0,0,10,10)
		// and (10,0,5,5), do not overlap.
		if (x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2)
		{
			return true;
		}
		return false;
	}

	public static final void intersectRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int result[])
	{
		// The far edges are summed in long so that large coordinates plus sizes cannot wrap before
		// the comparison.
		long x2_t = (long) x1 + w1, y2_t = (long) y1 + h1;
		long x2_t2 = (long) x2 + w2, y2_t2 = (long) y2 + h2;
		int x1_f = x1, y1_f = y1;
		if (x1 < x2)
		{
			x1_f = x2;
		}
		if (y1 < y2)
		{
			y1_f = y2;
		}
		if (x2_t > x2_t2)
		{
			x2_t = x2_t2;
		}
		if (y2_t > y2_t2)
		{
			y2_t = y2_t2;
		}
		// Disjoint rectangles leave a negative width or height here. For example, (0,0,10,10) and
		// (5,5,10,10) give {5,5,5,5}, while (0,0,5,5) and (10,0,5,5) give width -5, so callers
		// must check the sign.
		long x2_f = x2_t - x1_f,  y2_f = y2_t - y1_f;
		if (x2_f < Integer.MIN_VALUE)
		{
			x2_f = Integer.MIN_VALUE;
		}
		if (y2_f < Integer.MIN_VALUE)
		{
			y2_f = Integer.MIN_VALUE;
		}
		result[0] = x1_f;
		result[1] = y1_f;
		result[2] = (int)x2_f;
		result[3] = (int)y2_f;
	}

	public static final boolean rectContainsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges are inclusive, so a rectangle contains itself.
		if (x1 <= x2 && x1 + w1 >= x2 + w2 && y1 <= y2 && y1 + h1 >= y2 + h2)
		{
			return true;
		}
		return false;
	}

	public static final boolean pointInRect(int x1, int y1, int w1, int h1, int x2, int y2)
	{
		// Both edges are inclusive, so the point (x1 + w1, y1 + h1) still counts as inside.
		if (x1 <= x2 && x1 + w1 >= x2 && y1 <= y2 && y1 + h1 >= y2)
		{
			return true;
		}
		return false;
	}

	public static final int distance(int x1, int y1, int x2, int y2)
	{
		// Computes the Euclidean length rounded down by isqrt; for example, (0,0) to (3,4) gives
		// 5.
		x2 -= x1;
		y2 -= y1;
		return (int)isqrt(x2 * x2 + y2 * y2);
	}

	public static final long isqrt(long x)
	{
		// Finds the integer square root one bit at a time: p steps down through powers of four, q
		// builds the root and r keeps the remainder. For example, isqrt(10) returns 3.
		long p = 0x4000000000000000L,  q = 0,  r = x;
		for(; p > 0; p >>= 2)
		{
			if (r >= q + p)
			{
				r -= q + p;
				q = (q >> 1) + p;
			}
			else
			{
				q >>= 1;
			}
		}

		return q;
	}

	public static final int sinDeg(int degree)
	{
		// sinTable holds sine times 10000 for 0 to 90 degrees. Negative angles are first raised by
		// whole turns; for example, -30 becomes 330, which returns -sinTable[30] = -5000.
		if (degree < 0)
		{
			degree += ((-degree / 360) + 1) * 360;
		}
		int theta = degree % 360;
		int result = 0;
		// Each quadrant is folded back onto the 0 to 90 degree table, with the sign flipped for
		// 180 to 360.
		if (theta >= 0 && theta <= 90)
		{
			result = sinTable[theta];
		}
		else
		if (theta > 90 && theta <= 180)
		{
			result = sinTable[180 - theta];
		}
		else
		if (theta > 180 && theta <= 270)
		{
			result = -sinTable[theta - 180];
		}
		else
		if (theta > 270 && theta < 360)
		{
			result = -sinTable[360 - theta];
		}
		return result;
	}

	public static final int cosDeg(int degree)
	{
		// Uses cos(d) = sin(90 - d); for example, cosDeg(60) = sinDeg(30) = 5000.
		return sinDeg(90 - degree);
	}

	public static final int gcd(int x, int y)
	{
		// A zero argument returns the other argument unchanged, and the larger value is moved into
		// x before the loop.
		if (x == 0)
		{
			return y;
		}
		if (y == 0)
		{
			return x;
		}
		if (x < y)
		{
			int temp = x;
			x = y;
			y = temp;
		}
		// Runs Euclid's remainder loop; for example, (18, 12) goes to (12, 6) and then (6, 0),
		// returning 6.
		for(; y != 0;)
		{
			int q = x % y;
			x = y;
			y = q;
		}

		return x;
	}

	public static final byte[] readResource(String fileName)
	{
		byte result[] = null;
		InputStream is = null;
		try
		{
			is = SanguoMIDlet.instance.getClass().getResourceAsStream("/" + fileName);
			result = KeyInput.readAll(is);
		}
		catch (Exception e){}		//吃掉所有错误
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ex){}
			}

		}

		return result;
	}

	public static final void drawBorder(Graphics g, int x, int y, int w, int h, int color[])
	{
		// color[0] fills a (w - 1) by (h - 1) block, and each later colour draws one rectangle
		// inset one pixel more than the last. For example, w = 10 with three colours fills 9x9 at
		// x, then draws drawRect(x, y, 9, 9) and drawRect(x + 1, y + 1, 7, 7).
		int offsetX = x, offsetY = y;
		int hh = w, vv = h;
		int layer = color.length;
		g.setColor(color[0]);
		g.fillRect(offsetX, offsetY, hh - 1, vv - 1);
		offsetX--;
		offsetY--;
		hh++;
		vv++;
		for(int index = 1; index < layer; index++)
		{
			offsetX++;
			offsetY++;
			hh -= 2;
			vv -= 2;
			g.setColor(color[index]);
			g.drawRect(offsetX, offsetY, hh, vv);
		}

	}

	public static final void drawCorners(Graphics g, int x, int y, int w, int h, Sprite sprite, int offset)
	{
		// The same frame is painted at all four corners, with the fifth paint argument set to 0,
		// 2, 1 and 3 for top-left, top-right, bottom-left and bottom-right.
		int cornerWidth = sprite.getFrameWidth(offset);
		int cornerHeight = sprite.getFrameHeight(offset);
		sprite.paint(g, offset, x, y, 0);						//1
		sprite.paint(g, offset, x + w - cornerWidth, y, 2);		//2
		sprite.paint(g, offset, x, y + h - cornerHeight, 1);		//3
		sprite.paint(g, offset, x + w - cornerWidth, y + h - cornerHeight, 3);	//4
	}

	public static final void drawMessageBox(Graphics g, int x, int y, String text[], Sprite sprite)
	{
		if (text == null)
		{
			return;
		}
		// Frame 14 supplies the corners, and the width of frame 13 is used as the vertical gap
		// between the box and (x, y).
		int cornerW = sprite.getFrameWidth(14);
		int cornerH = sprite.getFrameHeight(14);
		int borderH = sprite.getFrameWidth(13);
		int lineNum = text.length;
		int mw = 0;
		for(int index = 0; index < lineNum; index++)
		{
			int len = drawText(null, text[index], 0, 0, 0, 0, true, 0);
			if (mw < len)	//获取最大的字符间距
			{
				mw = len;
			}
		}

		// For example, cornerW = 6 with a widest line of 50 gives w = 64. Two 16-pixel lines give
		// h = 32, but with cornerH = 20 the height is raised to 40 so the corners fit.
		int w = (cornerW << 1) + mw + 2;						//宽度
		int h = KeyInput.font.getHeight() * lineNum;			//高度
		if (h < (cornerH << 1))
		{
			h = cornerH << 1;
		}
		// The box is placed above (x, y): its bottom sits borderH above y, and its left edge is
		// half the width plus one corner width left of x.
		int ax = x - cornerW - (w >> 1);
		int ay = y - borderH - h;
		int ah = ax + w;
		// The translucent body is filled as three bands that don't overlap each other or the
		// corner cells, so no area is blended twice and drawn darker.
		fillTileRect(g, 0xaafaffe5, ax, ay + cornerH, w, h - (cornerH << 1));
		fillTileRect(g, 0xaafaffe5, ax + cornerW, ay, w - (cornerW << 1), cornerH);
		fillTileRect(g, 0xaafaffe5, ax + cornerW, ay + h - cornerH, w - (cornerW << 1), cornerH);
		// The four edge lines stop short of the corners, where the corner frames are drawn.
		g.setColor(0x4f0900);
		g.drawLine(ax + cornerW, ay, ax + w - cornerW, ay);
		g.drawLine(ax + cornerW, ay + h, ax + w - cornerW, ay + h);
		g.drawLine(ax, ay + cornerH, ax, ay + h - cornerH);
		g.drawLine(ah, ay + cornerH, ah, ay + h - cornerH);
		sprite.paint(g, 13, x, y - borderH, 3, Graphics.TOP | Graphics.RIGHT);
		drawCorners(g, ax, ay, w, h, sprite, 14);
		g.setColor(0);
		// Lines are drawn in black, and outlining is requested only for lines that contain "{x}".
		for(int index = 0; index < lineNum; index++)
		{
			if (text[index] != null)
			{
				drawText(g, text[index], ax + cornerW, ay + KeyInput.font.getHeight() * index, 0, 0, text[index].indexOf("{x}") != -1, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public static final void tileHorizontal(Graphics g, int x, int y, int w, Sprite sprite, int offset, int mirror)
	{
		// The tile count is rounded up and the clip is narrowed to the strip, so a partial last
		// tile is cut off. For example, w = 50 with 16-pixel tiles paints four tiles, the last one
		// showing 2 pixels.
		int ax = x, ay = y;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int cornerW = sprite.getFrameWidth(offset);
		int cornerH = sprite.getFrameHeight(offset);
		int row = w / cornerW;
		if (w % cornerW > 0)
		{
			row++;
		}
		g.clipRect(ax, ay, w, cornerH);
		int tx = ax;
		for(int index = 0; index < row; index++)
		{
			sprite.paint(g, offset, tx, ay, mirror);
			tx += cornerW;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static final void tileVertical(Graphics g, int x, int y, int h, Sprite sprite, int offset, int mirror)
	{
		// Works like tileHorizontal but down a column: the row count is rounded up and the last
		// tile is clipped to h.
		int ax = x, ay = y;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int cornerW = sprite.getFrameWidth(offset);
		int cornerH = sprite.getFrameHeight(offset);
		int column = h / cornerH;
		if (h % cornerH > 0)
		{
			column++;
		}
		g.clipRect(ax, ay, cornerW, h);
		int ty = ay;
		for(int index = 0; index < column; index++)
		{
			sprite.paint(g, offset, ax, ty, mirror);
			ty += cornerH;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static final void tileGrid(Graphics g, int x, int y, int w, int h, Sprite sprite, int offset, int mirror)
	{
		// Rounds up in both directions and clips to the w by h area, so tiles on the right and
		// bottom edges are trimmed.
		int ax = x, ay = y;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int cornerW = sprite.getFrameWidth(offset);
		int cornerH = sprite.getFrameHeight(offset);
		int row = w / cornerW;
		if (w % cornerW > 0)
		{
			row++;
		}
		int column = h / cornerH;
		if (h % cornerH > 0)
		{
			column++;
		}
		g.clipRect(ax, ay, w, h);
		int tx = 0;
		int ty = ay;
		for(int index = 0; index < column; index++)
		{
			tx = ax;
			for(int idx = 0; idx < row; idx++)
			{
				sprite.paint(g, offset, tx, ty, mirror);
				tx += cornerW;
			}

			ty += cornerH;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static final void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		// Uses style 0, the shared palette, with no recolouring.
		drawPanelStyled(g, x, y, w, h, 0, 0);
	}

	public static final void drawPanelStyled(Graphics g, int x, int y, int w, int h, int style, int color)
	{
		// Style 1 is a grey set, tinted only when color is non-zero. Style 2 tints a copy of
		// palette, style 3 shades a copy by color as a percentage, and style 4 always tints its
		// own set.
		int colors[] = null;
		switch(style)
		{
			case 0:
				colors = palette;
				break;
			case 1:
				colors = new int[]
				{ 0xcccccc, 0x737373, 0xa0a0a0, 0xa9a9a9, 0xbfbfbf };
				if (color != 0)
				{
					for(int index = 0; index < colors.length; index++)
					{
						colors[index] = GameUtil.tintColor(colors[index], color);
					}
				}
				break;
			case 2:
				// palette is copied first because tinting it in place would change every later
				// style 0 panel.
				colors = new int[palette.length];
				System.arraycopy(palette, 0, colors, 0, palette.length);
				for(int index = 0; index < colors.length; index++)
				{
					colors[index] = GameUtil.tintColor(colors[index], color);
				}
				break;
			case 3:
				colors = new int[palette.length];
				System.arraycopy(palette, 0, colors, 0, palette.length);
				for(int index = 0; index < colors.length; index++)
				{
					colors[index] = GameUtil.shadeColor(colors[index], color);
				}
				break;
			case 4:
				colors = new int[]{9959840, 2408244, 6153066, 6742899, 9496729};
				for(int index = 0; index < colors.length; index++)
				{
					colors[index] = GameUtil.tintColor(colors[index], color);
				}
				break;
		}
		// The fill covers w by h, but drawRect covers w + 1 by h + 1, so the outer outline reaches
		// one pixel past the fill on the right and bottom. Each further outline is inset by one
		// pixel.
		g.setColor(colors[0]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[1]);
		g.drawRect(x, y, w, h);
		g.setColor(colors[2]);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(colors[3]);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(colors[4]);
		g.drawRect(x + 3, y + 3, w - 6, h - 6);
	}

	/**
	 * 颜色乘以色调 (each channel scaled by the tint's)
	 */
	public static final int tintColor(int color, int tint)
	{
		// Multiplies each channel by the tint's channel over 255 and drops alpha. For example,
		// 0x808080 tinted by 0xff0000 gives 0x800000.
		int r = (color >> 16 & 0xff) * (tint >> 16 & 0xff) / 255;
		int g = (color >> 8 & 0xff) * (tint >> 8 & 0xff) / 255;
		int b = (color & 0xff) * (tint & 0xff) / 255;
		return r << 16 | g << 8 | b;
	}
	/**
	 * 颜色明暗 (each channel scaled by percent, at most 255)
	 */
	public static final int shadeColor(int color, int percent)
	{
		// For example, a channel of 200 at 150 percent would be 300 and is clamped to 255, while
		// 50 percent gives 100; alpha is dropped.
		int r = Math.min(255, (color >> 16 & 0xff) * percent / 100);
		int g = Math.min(255, (color >> 8 & 0xff) * percent / 100);
		int b = Math.min(255, (color & 0xff) * percent / 100);
		return r << 16 | g << 8 | b;
	}

	public static final String extractTag(String text)
	{
		// Returns the text between the first "<i>" and the first "</i>", or null when either
		// marker is missing.
		int s = text.indexOf("<i>");
		int e = text.indexOf("</i>");
		String tag = null;
		if (s != -1 && e != -1)
		{
			tag = text.substring(s + 3, e);
		}
		return tag;
	}

	public static final int drawText(Graphics g, String text, int x, int y, int color, int color2, boolean outlined, int anchor)
	{
		// A maximum width of 100000 means only explicit newlines start new lines. needType keeps
		// Sprite objects in icon tokens, and the return value is the x where drawing ended.
		int maxW = 100000;
		Vector vcTokens = wrapText(text, maxW, KeyInput.font, true);
		return drawRichText(g, vcTokens, x, y, color, color2, outlined, anchor);
	}

	public static final int drawTextWithFont(Graphics g, String text, int x, int y, int color, int color2, boolean outlined, int anchor, Font font)
	{
		int maxW = 100000;
		Vector vcTokens = wrapText(text, maxW, font, true);
		return drawRichText(g, vcTokens, x, y, color, color2, outlined, anchor);
	}

	public static final int drawRichText(Graphics g, Vector tokens, int x, int y, int color, int color2, boolean outlined, int anchor)
	{
		return drawRichTextWithFont(g, tokens, x, y, color, color2, outlined, anchor, KeyInput.font);
	}

	public static final int drawRichTextWithFont(Graphics g, Vector tokens, int x, int y, int color, int color2, boolean outlined, int anchor, Font font)
	{
		// Each token is an Object[] from wrapText: [0] line, [1] colour (null for default, -1 for
		// an icon), [2] text or Sprite, [3] x within the line, [4] a break mark or icon frame, and
		// [5] an outline mode or second sprite. Icon tokens with a second sprite also carry [6],
		// its x offset, and [7], its frame.
		int drawX = x,  drawY = y;
		int size = tokens.size();
		boolean applyOutlined = outlined;
		// Token line numbers and x positions are not read here; every token is drawn left to right
		// along row y, starting at x.
		for(int index = 0; index < size; index++)
		{
			Object token[] = (Object[])tokens.elementAt(index);
			int useColor = color;
			int drawnWidth = 0;
			// A colour of -1 marks an icon token: the sprite frame is centred on the middle of the
			// line, and with a null Graphics it is only measured.
			if (token[1] != null)
			{
				int colorId = ((Integer)token[1]).intValue();
				if (colorId == -1)
				{
					if (g != null)
					{
						int widgetFrame = ((Integer)token[4]).intValue();
						((Sprite)token[2]).paint(g, widgetFrame, drawX, drawY + font.getHeight() / 2, 0, Graphics.VCENTER | Graphics.LEFT);
						// Eight-element tokens also carry a second sprite, painted token[6] pixels
						// to the right of the first.
						if (token.length > 6)
						{
							int secondaryFrame = ((Integer)token[7]).intValue();
							((Sprite)token[5]).paint(g, secondaryFrame, drawX + ((Integer)token[6]).intValue(), drawY + font.getHeight() / 2, 0, Graphics.VCENTER | Graphics.LEFT);
						}
					}
					// The pen advances by the first frame's width only, whatever the second
					// sprite's width.
					drawX += ((Sprite)token[2]).getFrameWidth(((Integer)token[4]).intValue());
					continue;
				}
				useColor = colorId;
			}
			String content = (String)token[2];
			boolean drawOutlined;
			// A per-token mode of 1, from "{x}", forces no outline and 2, from "{d}", forces one;
			// otherwise the caller's flag applies.
			if (token[5] != null && ((Integer)token[5]).intValue() == 1)
			{
				drawOutlined = false;
			}
			else
			if (token[5] != null && ((Integer)token[5]).intValue() == 2)
			{
				drawOutlined = true;
			}
			else
			{
				drawOutlined = applyOutlined;
			}
			int newX = drawSegment(g, content, drawX, drawY, anchor, useColor, color2, drawOutlined, true, font);
			drawX = newX;
		}

		return drawX;
	}

	public static final int drawSegment(Graphics g, String segment, int x, int y, int anchor, int color, int color2, boolean outlined, boolean stretch, Font font)
	{
		int newX = x;
		String tag;
		// Plain text advances by font.stringWidth of the segment. A "<i>digits</i>" segment is
		// drawn from the emote glyphs instead.
		if ((tag = extractTag(segment)) == null)
		{
			if (g != null)
			{
				if (outlined)
				{
					drawOutlinedText(g, segment, x, y, color, color2, anchor);
				}
				else
				{
					g.setColor(color);
					g.drawString(segment, x, y, anchor);
				}
			}
			newX = x + font.stringWidth(segment);
		}
		else
		{
			// The glyphs are centred vertically on half of KeyInput.lineHeight, and the advance of
			// width + 2 matches the width wrapText reserves for these tokens.
			int width = drawGlyphString(g, GameConfig.iconSheet, GameConfig.emoteBase, tag, x, y + KeyInput.lineHeight / 2, 0, Graphics.VCENTER | Graphics.LEFT);
			newX = x + (width + 2);
		}
		return newX;
	}
	/**
	 * 解压缩方法
	 */
	public static final synchronized byte[] gunzip(byte raw[])
		throws IOException
	{
		// The bit-reader fields are static, so they are reset here, and the method is synchronized
		// so that two calls cannot interleave reads of them. Input shorter than 18 bytes, the
		// smallest header plus trailer, is rejected.
		bitCount = 0;	//位计数
		bitBuffer = 0;	//位
		inputPos = 0;	//解压位置
		if (raw == null || raw.length < 18)
		{
			throw new IOException("Invalid GZIP format");
		}
		// Checks the two GZIP signature bytes, read low byte first, and requires compression
		// method 8, deflate.
		if (readBits(raw, 16) != 35615)
		{
			throw new IOException("Invalid GZIP format");
		}
		int method = readBits(raw, 8);
		if (method != 8)
		{
			throw new IOException("Invalid GZIP format");
		}
		int flags = readBits(raw, 8);
		// Skips the 4-byte modification time and the extra-flags and OS bytes, as laid out in the
		// GZIP header.
		inputPos += 6;
		// Header flags are taken as in the GZIP format: 4 has an extra field preceded by its
		// length, 8 a zero-terminated name, 16 a zero-terminated comment, and 2 a 2-byte header
		// CRC. All of them are skipped.
		if ((flags & 4) != 0)
		{
			int extra = readBits(raw, 16);
			inputPos += extra;
		}
		if ((flags & 8) != 0)
		{
			while (raw[inputPos++] != 0)
			{
				;
			}
		}
		if ((flags & 16) != 0)
		{
			while (raw[inputPos++] != 0)
			{
				;
			}
		}
		if ((flags & 2) != 0)
		{
			inputPos += 2;
		}
		int dataStart = inputPos;	//数据开始
		// The trailer's last four bytes hold the uncompressed size, low half first, and the output
		// buffer is allocated to exactly that size.
		inputPos = raw.length - 4;
		int isize0 = readBits(raw, 16);
		int isize1 = readBits(raw, 16);
		int originalSize = isize0 | isize1 << 16;
		// A negative size, or one above 1032 output bytes per input byte, is rejected before
		// anything is allocated.
		if (originalSize < 0 || originalSize > (long) raw.length * 1032L)
		{
			throw new IOException("Invalid GZIP format");
		}
		byte out[] = new byte[originalSize];
		int outPos = 0;
		// Decoding restarts at the first byte after the header, since reading the trailer moved
		// inputPos.
		inputPos = dataStart;		//位置
		int literalTree[] = null;
		int distTree[] = null;
		int lastBlock = 0;	//最后一块
		int blockType = 0;	//结构类型
		do
		{
			// Each deflate block starts with one last-block bit and two type bits, read least
			// significant first.
			lastBlock = readBits(raw, 1);
			blockType = readBits(raw, 2);
			if (blockType == 0)
			{
				// A stored block drops the remaining bits of the current byte to byte-align. It
				// then reads the length and skips its 16-bit complement before the raw copy.
				bitCount = 0;
				int storedLen = readBits(raw, 16);
				readBits(raw, 16);
				if (inputPos + storedLen > raw.length || outPos + storedLen > out.length)
				{
					throw new IOException("Invalid GZIP format");
				}
				System.arraycopy(raw, inputPos, out, outPos, storedLen);
				inputPos += storedLen;
				outPos += storedLen;
				continue;
			}
			if (blockType == 2)
			{
				// A dynamic header gives the literal/length count (257 plus 5 bits), the distance
				// count (1 plus 5 bits) and the code-length count (4 plus 4 bits).
				int hlit = readBits(raw, 5) + 257;
				int hdist = readBits(raw, 5) + 1;
				int hclen = readBits(raw, 4) + 4;
				byte codeLens[] = new byte[19];
				for(int index = 0; index < hclen; index++)
				{
					codeLens[codeLengthOrder[index]] = (byte)readBits(raw, 3);
				}

				// The 19-symbol code-length tree decodes the run-length coded lengths of the two
				// real trees.
				int codeTree[] = buildHuffmanTree(codeLens, 18);
				byte literalLens[] = readCodeLengths(raw, codeTree, hlit);
				literalTree = buildHuffmanTree(literalLens, hlit - 1);
				byte distLens[] = readCodeLengths(raw, codeTree, hdist);
				distTree = buildHuffmanTree(distLens, hdist - 1);
			}
			else
			{
				// Any other block type uses the fixed deflate tables: literal lengths of 8, 9, 7
				// and 8 bits across 0 to 287, and 32 distance codes of 5 bits.
				byte fixedLiteral[] = new byte[288];
				for(int index = 0; index < 144; index++)
				{
					fixedLiteral[index] = 8;
				}

				for(int index = 144; index < 256; index++)
				{
					fixedLiteral[index] = 9;
				}

				for(int index = 256; index < 280; index++)
				{
					fixedLiteral[index] = 7;
				}

				for(int index = 280; index < 288; index++)
				{
					fixedLiteral[index] = 8;
				}

				literalTree = buildHuffmanTree(fixedLiteral, 287);
				byte fixedDistLens[] = new byte[32];
				for(int index = 0; index < fixedDistLens.length; index++)
				{
					fixedDistLens[index] = 5;
				}

				distTree = buildHuffmanTree(fixedDistLens, 31);
			}
			int sym = 0;
			int code = 0;
			// Symbols below 256 are literals, 256 ends the block, and symbols above it start a
			// length/distance back-reference.
			while ((sym = decodeSymbol(raw, literalTree)) != 256)
			{
				if (sym > 256)
				{
					sym -= 257;
					if (sym >= 29)
					{
						throw new IOException("Invalid GZIP format");
					}
					int len = lengthBase[sym];
					int extra = lengthExtraBits[sym];
					if (extra > 0)
					{
						len += readBits(raw, extra);
					}
					int distCode = decodeSymbol(raw, distTree);
					if (distCode >= distBase.length)
					{
						throw new IOException("Invalid GZIP format");
					}
					int dist = distBase[distCode];
					extra = distExtraBits[distCode];
					if (extra > 0)
					{
						dist += readBits(raw, extra);
					}
					// The match must not reach before the start of the output or run past its
					// declared end.
					if (dist > outPos || len > out.length - outPos)
					{
						throw new IOException("Invalid GZIP format");
					}
					// The source stays at copyPos while the copied span doubles, so source and
					// destination are always adjacent and never overlap. For example, dist 1 with
					// len 5 copies 1, then 2, then the last 2 bytes, repeating the single byte
					// five times.
					int copyPos = outPos - dist;
					for(; dist < len; dist <<= 1)
					{
						System.arraycopy(out, copyPos, out, outPos, dist);
						outPos += dist;
						len -= dist;
					}

					System.arraycopy(out, copyPos, out, outPos, len);
					outPos += len;
					continue;
				}
				// Literals are bounds-checked against the size taken from the trailer.
				if (outPos >= out.length)
				{
					throw new IOException("Invalid GZIP format");
				}
				out[outPos++] = (byte)sym;
			}

		}
		while (lastBlock == 0);
		return out;
	}

	private static int readBits(byte data[], int count)
	{
		// Returns count bits, least significant first, loading further bytes as needed. For
		// example, with bitCount 6 and bitBuffer 0xC0, reading 4 bits takes 3 from the old byte,
		// ORs in the next byte (say 5) shifted left by 2 to get 23, and masks to 7.
		int value = 0;
		if (bitCount == 0)
		{
			bitBuffer = data[inputPos++] & 0xff;
			value = bitBuffer;
		}
		else
		{
			value = bitBuffer >> bitCount;
		}
		int bitsAvailable = 8 - bitCount;
		while (bitsAvailable < count)
		{
			bitBuffer = data[inputPos++] & 0xff;
			value |= bitBuffer << bitsAvailable;
			bitsAvailable += 8;
		}
		// Addition binds tighter than &, so this is (bitCount + count) mod 8; landing on 0 makes
		// the next read load a new byte.
		bitCount = bitCount + count & 7;
		return value & (1 << count) - 1;
	}

	private static int decodeSymbol(byte data[], int tree[])
	{
		// node holds a slot's contents, not an index. The high 16 bits give the child for bit 0,
		// the low 16 bits the child for bit 1, and a negative value is a leaf whose low 16 bits
		// are the symbol.
		int node = tree[0];
		do
		{
			if (node < 0)
			{
				break;
			}			//节点
			if (bitCount == 0)
			{
				bitBuffer = data[inputPos++] & 0xff;
			}
			// Reads one bit per level, least significant first within the current byte.
			node = (bitBuffer & 1 << bitCount) == 0 ? tree[node >> 16] : tree[node & 0xffff];
			bitCount = bitCount + 1 & 7;
		}
		while (true);
		return node & 0xffff;
	}

	private static byte[] readCodeLengths(byte data[], int codeTree[], int count)
	{
		// Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
		// writes 11 to 138 zeros. Repeats are cut off at count.
		byte codeLengths[] = new byte[count];
		int index = 0;
		int prevLen = 0;
		int len = 0;
		do
		{
			if (index >= count)
			{
				break;
			}
			int symbol = 0;
			int repeat = 0;
			if ((symbol = decodeSymbol(data, codeTree)) >= 16)
			{
				if (symbol == 16)
				{
					repeat = 3 + readBits(data, 2);
					symbol = prevLen;
				}
				else
				if (symbol == 17)
				{
					repeat = 3 + readBits(data, 3);
					symbol = 0;
				}
				else
				{
					repeat = 11 + readBits(data, 7);
					symbol = 0;
				}
				while (repeat-- > 0 && index < count)
				{
					codeLengths[index++] = (byte)symbol;
				}
				prevLen = symbol;
			}
			else
			{
				codeLengths[index++] = (byte)symbol;
				prevLen = symbol;
			}
		}
		while (true);
		return codeLengths;
	}

	private static int[] buildHuffmanTree(byte codeLengths[], int maxSymbol)
	{
		// Builds a canonical Huffman tree. With lengths {2, 1, 3, 3}, next_code gives 0 for 1 bit,
		// 2 for 2 bits and 6 for 3 bits, so the symbols get codes 10, 0, 110 and 111.
		int bl_count[] = new int[17];
		for(int index = 0; index < codeLengths.length; index++)
		{
			bl_count[codeLengths[index]]++;
		}

		int code = 0;
		bl_count[0] = 0;
		int next_code[] = new int[17];
		// Addition binds before the shift, so each step is (code + count of the previous length)
		// << 1. Entry 0 is cleared first so unused symbols take no codes.
		for(int bits = 1; bits <= 16; bits++)
		{
			code = code + bl_count[bits - 1] << 1;
			next_code[bits] = code;
		}

		// Slot 0 is the root and new nodes are numbered from 1, so a child index of 0 can mean
		// "not yet created".
		int tree[] = new int[(maxSymbol << 1) + 16];
		int nextNode = 1;
		for(int symbol = 0; symbol <= maxSymbol; symbol++)
		{
			int len = codeLengths[symbol];
			if (len != 0)
			{
				code = next_code[len]++;
				int node = 0;
				// Codes are inserted most significant bit first, as deflate sends Huffman codes.
				for(int bit = len - 1; bit >= 0; bit--)
				{
					int value = code & 1 << bit;
					if (value == 0)
					{
						int child = tree[node] >> 16;
						if (child == 0)
						{
							tree[node] |= nextNode << 16;
							node = nextNode++;
							continue;
						}
						node = child;
						continue;
					}
					int child = tree[node] & 0xffff;
					if (child == 0)
					{
						tree[node] |= nextNode;
						node = nextNode++;
						continue;
					}
					node = child;
				}

				// The sign bit marks a leaf, which is what decodeSymbol tests to stop.
				tree[node] = 0x80000000 | symbol;
			}
		}

		return tree;
	}

	/**
	 * Holds a single counter under counterKey for this instance; nextCounter increments it.
	 */
	private Hashtable counters = new Hashtable();	//计数
	private Integer counterKey = new Integer(0);	//key
	/**
	 * Unit vectors, two entries per direction; dirDeltaB is the negation of dirDeltaA.
	 */
	public static final int dirDeltaA[] =
	{ 0, -1, -1, 0, 1, 0, 0, 1 };
	public static final int dirDeltaB[] =
	{ 0, 1, 1, 0, -1, 0, 0, -1 };
	public static final int dirSignA[] =
	{ 1, -1, -1, -1, 1, 1, -1, 1 };
	public static final int dirSignB[] =
	{ -1, -1, -1, 1, 1, -1, 1, 1 };
	public static final int cellOffsets[] =
	{ 0, 0, 20, 0, 40, 0, 0, 20, 20, 20, 40, 20, 0, 40, 20, 40, 40, 40, 60, 0, 60, 20, 60, 40, 0, 60, 20, 60, 40, 60, 60, 60, 80, 0, 80, 20, 80, 40, 80, 60, 0, 80, 20, 80, 40, 80, 60, 80, 80, 80 };
	/**
	 * Four entries per direction, two for even steps and two for odd steps; read by turnDirection.
	 */
	public static final int turnTable[] =
	{ 0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1 };
	/**
	 * Sine from 0 to 90 degrees times 10000, so sinTable[30] is 5000 and sinTable[90] is 10000.
	 */
	public static final int sinTable[] =
	{ 0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000 };
	public static final FrameListener frameListener = null;
	/**
	 * Shared by the put and get methods below; wrapText also looks up the sprites named in
	 * "{#...}" tags here.
	 */
	private static Hashtable values = new Hashtable();
	/**
	 * Maps packKey(kind, packedCell) to a cached Packet. requestUnit reads it, and pruneObjects
	 * replaces the whole table.
	 */
	public static Hashtable objectsById = new Hashtable();
	public GameUtil()
	{
		// Seeds the counter with 0, so the first nextCounter call returns 1.
		counters.put(counterKey, counterKey);
	}

	public final int nextCounter()
	{
		// Locks the table so that the read, increment and store happen as one step for concurrent
		// callers.
		synchronized(counters)	//防止计数重叠
		{
			int counter = ((Integer)counters.get(counterKey)).intValue();
			counter++;
			counters.put(counterKey, new Integer(counter));
			return counter;
		}
	}

	public static final void putInt(String key, int value)
	{
		values.put(key, new Integer(value));
	}

	public static final void putValue(String key, Object value)
	{
		values.put(key, value);
	}

	public static final void removeValue(String key)
	{
		values.remove(key);
	}

	public static final int getInt(String key)		//key值条目
	{

		int value = 0;
		if (values.containsKey(key))	//检查按大小是有否此key
		{
			// A present key must hold an Integer, or the cast fails; a missing key returns 0.
			value = ((Integer)values.get(key)).intValue();	//取出值
		}
		return value;
	}

	public static final String getString(String key)		//key值条目
	{

		String value = null;
		if (values.containsKey(key))	//检查按大小是有否此key
		{
			// A present key must hold a String; a missing key returns "" rather than null.
			value = (String)values.get(key);	//取出值
		}
		else
		{
			value = "";		//无内容返回空字符串
		}
		return value;
	}

	public static final Object getValue(String key)
	{
		return values.get(key);
	}

//record operation
	/**
	 * 存档数据
	 *
	 * @return id=-1表示失败，反之刚写入记录序号
	 */
	public static final int addRecord(String storeName, byte data[])
	{
		// Opens the store, creating it if needed, and appends data. It returns the new record id
		// or -1 on any failure, and closes the store in every case.
		int id = -1;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			id = rs.addRecord(data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (rs != null)	//打开的话马上就关闭
			{
				try
				{
					rs.closeRecordStore();	//存档关闭
				}
				catch (Exception ex)
				{
				}
			}
		}
		return id;
	}
	/**
	 * 读档数据
	 */
	public static final byte[] getRecord(String storeName, int recordId)
	{
		// Returns null when the store or record can't be read; the store is created if it is
		// missing.
		byte ret[] = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			ret = rs.getRecord(recordId);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (rs != null)	//打开的话马上就关闭
			{
				try
				{
					rs.closeRecordStore();	//存档关闭
				}
				catch (Exception ex)
				{
				}
			}
		}
		return ret;
	}
	/**
	 * 删档数据
	 */
	public static final boolean deleteRecord(String storeName, int recordId)
	{
		// Returns true only when the delete call returned without an exception.
		boolean ret = false;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			rs.deleteRecord(recordId);
			ret = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (rs != null)	//打开的话马上就关闭
			{
				try
				{
					rs.closeRecordStore();	//存档关闭
				}
				catch (Exception ex)
				{
				}
			}
		}
		return ret;
	}
	/**
	 * The first byte of a record serves as its tag. The first record carrying tag is overwritten;
	 * otherwise a new record is added. Empty records are skipped, and any failure returns false.
	 */
	public static final boolean upsertTaggedRecord(String storeName, byte data[], byte tag)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			int recordId = -1;
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte tmpData[] = null;
			while (re.hasNextElement())
			{
				int rid = re.nextRecordId();
				tmpData = rs.getRecord(rid);
				if (tmpData.length > 0 && tmpData[0] == tag)
				{
					recordId = rid;
					break;
				}
			}

			re.destroy();
			// The stored bytes are the tag followed by data, the layout findTaggedRecord reads
			// back.
			byte newData[] = new byte[data.length + 1];
			System.arraycopy(data, 0, newData, 1, data.length);
			newData[0] = tag;
			if (recordId == -1)
			{
				rs.addRecord(newData, 0, newData.length);
			}
			else
			{
				rs.setRecord(recordId, newData, 0, newData.length);
			}

			data = null;
			return true;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ex2){}
			}
		}
		return false;
	}
	/**
	 * Opens without creating, so a missing store throws and returns null. Otherwise it returns the
	 * first record whose first byte equals tag, without that byte, or null if none matches.
	 */
	public static final byte[] findTaggedRecord(String storeName, byte tag)
	{
		RecordStore rs = null;
		byte data[] = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte record[] = null;
			while (re.hasNextElement())
			{
				record = re.nextRecord();
				if (record.length > 0 && record[0] == tag)
				{
					data = record;
					break;
				}
			}
			re.destroy();
			if (data != null)
			{
				// Strips the leading tag byte, so the caller gets exactly the data passed to
				// upsertTaggedRecord.
				byte tmpData[] = new byte[data.length - 1];
				System.arraycopy(data, 1, tmpData, 0, data.length - 1);
				data = tmpData;
			}
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ex2){}
			}
		}
		return data;
	}
	public static final void deleteStore(String storeName)
	{
		try
		{
			// Errors, including a store that does not exist, are ignored.
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e){}
	}
	/**
	 * 渲染文本
	 */
	public static final Vector wrapText(String s, int maxWidth, Font font, boolean needType)
	{
		Vector vcTokens = new Vector();
		int sLen = s.length();
		Integer currentColor = null;									//当前颜色
		int currentLine = 0;											//当前行
		int currentLineStart = 0;										//当前行开端X
		int noOutline = 0;												//{x} 标记：不描边
		String currentToken = "";										//当前字符
		int currentTokenWidth = 0;										//当前TOKEN的宽
		Object tokenInfo[] = null;										//TOKEN信息
		boolean needBreak = false;										//需要分段
		boolean outlineTag = false;										//{d} 标记：描边

		for(int i = 0; i < sLen; i++)
		{
			char ch = s.charAt(i);
			// "{#name,frame}" or "{#name,frame,name2,frame2}" inserts one or two sprite frames,
			// with each name looked up through getValue.
			if (ch == '{' && i + 1 < sLen && s.charAt(i + 1) == '#')
			{
				int objEndTagIndex = s.indexOf('}', i + 2);
				if (objEndTagIndex != -1)
				{
					String objInfo = s.substring(i + 2, objEndTagIndex);
					String objInfoArgs[] = splitString(objInfo, ',');
					if (objInfoArgs.length >= 2)
					{
						if (currentTokenWidth > 0)
						{
							// Text gathered so far is emitted first, so the icon follows it on the
							// same line.
							tokenInfo = new Object[6];
							tokenInfo[0] = new Integer(currentLine);
							tokenInfo[1] = currentColor;
							tokenInfo[2] = currentToken;
							tokenInfo[3] = new Integer(currentLineStart);
							if (needBreak)
							{
								tokenInfo[4] = new Integer(1);
							}
							currentLineStart += currentTokenWidth;
							currentToken = "";
							vcTokens.addElement(tokenInfo);
						}
						if (objInfoArgs.length == 2)
						{
							tokenInfo = new Object[6];
						}
						else
						if (objInfoArgs.length == 4)
						{
							tokenInfo = new Object[8];
						}
						tokenInfo[0] = new Integer(currentLine);
						tokenInfo[1] = new Integer(-1);
						boolean parseFailed = false;
						try
						{
							tokenInfo[2] = objInfoArgs[0];
							tokenInfo[3] = new Integer(currentLineStart);
							tokenInfo[4] = new Integer(Integer.parseInt(objInfoArgs[1]));
							tokenInfo[2] = getValue((String)tokenInfo[2]);
							// When a second sprite is given with a non-negative frame, its offset
							// is half the difference of the two frame widths. For example, widths
							// 20 and 12 give 4.
							if (objInfoArgs.length == 4 && Integer.parseInt(objInfoArgs[3]) >= 0)
							{
								tokenInfo[5] = objInfoArgs[2];
								tokenInfo[7] = new Integer(Integer.parseInt(objInfoArgs[3]));
								tokenInfo[5] = getValue((String)tokenInfo[5]);
								int sWidth = ((Sprite)tokenInfo[2]).getFrameWidth(((Integer)tokenInfo[4]).intValue());
								int eWidth = ((Sprite)tokenInfo[5]).getFrameWidth(((Integer)tokenInfo[7]).intValue());
								if (sWidth > eWidth)
								{
									tokenInfo[6] = new Integer((sWidth - eWidth) / 2);
								}
								else
								{
									tokenInfo[6] = new Integer((eWidth - sWidth) / 2);
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							parseFailed = true;
						}
						// On a parse error or a missing sprite, the characters of the tag are
						// handled as ordinary text further down.
						if (!parseFailed && tokenInfo[2] != null)
						{
							int iconWidth = ((Sprite)tokenInfo[2]).getFrameWidth(((Integer)tokenInfo[4]).intValue());
							if (currentLineStart + iconWidth > maxWidth)
							{
								currentLineStart = 0;
								currentLine++;
							}
							// Without needType, the token keeps the raw tag text, so wrapLines can
							// write it back into the output string.
							if (!needType)
							{
								tokenInfo[2] = s.substring(i, objEndTagIndex + 1);
							}
							tokenInfo[0] = new Integer(currentLine);
							tokenInfo[3] = new Integer(currentLineStart);
							currentLineStart += iconWidth;
							vcTokens.addElement(tokenInfo);
							i = objEndTagIndex;
							currentTokenWidth = 0;
							continue;
						}
					}
				}
			}
			// "<i>digits</i>" becomes one number-glyph token, but only when the next '<' starts
			// "</i>" and the content parses as an integer; otherwise the '<' is treated as text.
			if (ch == '<' && i + 1 < sLen)
			{
				if (s.charAt(i + 1) == 'i')
				{
					if (i + 2 < sLen && s.charAt(i + 2) == '>')
					{
						int toEndTagIndex = s.indexOf('<', i + 3);
						int otherEndTagIndex = s.indexOf("</i>", i + 3);
						if (toEndTagIndex != -1 && toEndTagIndex == otherEndTagIndex)
						{
							String tag2 = "";
							int idx4 = 0;
							do
							{
								char ch2 = s.charAt(i + 3 + idx4);	//跳过<i>
								if (ch2 == '<')
								{
									break;
								}
								tag2 += s.charAt(i + 3 + idx4);//要获得的数字
								idx4++;
							}
							while (true);
							boolean isNumber = true;
							try
							{
								Integer.parseInt(tag2);
							}
							catch (Exception ex0)
							{
								isNumber = false;
							}
							if (isNumber)
							{
								if (currentTokenWidth > 0)
								{
									tokenInfo = new Object[6];
									tokenInfo[0] = new Integer(currentLine);
									tokenInfo[1] = currentColor;
									tokenInfo[2] = currentToken;
									tokenInfo[3] = new Integer(currentLineStart);
									if (needBreak)
									{
										tokenInfo[4] = new Integer(1);
									}
									currentLineStart += currentTokenWidth;
									currentToken = "";
									currentTokenWidth = 0;
									vcTokens.addElement(tokenInfo);
								}
								// Measured with drawGlyphString and a null Graphics, plus 2, the
								// same advance drawSegment uses.
								int eWidth = drawGlyphString(null, GameConfig.iconSheet, GameConfig.emoteBase, tag2, 0, 0, 0, 20) + 2;

								tokenInfo = new Object[6];
								tokenInfo[1] = null;
								tokenInfo[2] = s.substring(i, otherEndTagIndex + 4);
								if (currentLineStart + eWidth > maxWidth)
								{
									currentLineStart = 0;
									currentLine++;
								}
								tokenInfo[0] = new Integer(currentLine);
								tokenInfo[3] = new Integer(currentLineStart);
								currentLineStart += eWidth;
								vcTokens.addElement(tokenInfo);
								i = otherEndTagIndex + 3;
								currentTokenWidth = 0;
								continue;
							}
						}
					}
				}
				else
				if (s.charAt(i + 1) == 'c')
				{
					// "<cRRGGBB>" reads hex up to '>', emits pending text in the old colour, and
					// makes the new colour apply to the text that follows.
					int idx = i + 2;
						//取出颜色信息
					String colorInfo = "";
					while (s.charAt(idx) != '>')
					{
						colorInfo += s.charAt(idx);
						idx++;
					}
					if (currentTokenWidth > 0)
					{
						//断点处理，分段
						tokenInfo = new Object[6];
						tokenInfo[0] = new Integer(currentLine);
						tokenInfo[1] = currentColor;
						tokenInfo[2] = currentToken;
						tokenInfo[3] = new Integer(currentLineStart);
						if (needBreak)
						{
							tokenInfo[4] = new Integer(1);
							needBreak = false;
						}
						currentLineStart += currentTokenWidth;
						vcTokens.addElement(tokenInfo);
					}
					noOutline = 0;
					outlineTag = false;
					// A "{x}" or "{d}" right after '>' is consumed, and the closing tag later
					// stores it as outline mode 1 or 2 on the coloured token.
					String outlineMarker = s.substring(idx + 1, idx + 4);
					if ("{x}".equals(outlineMarker))
					{
						noOutline = 1;	//不描边
						idx += 3;		//跳过{x}
					}
					else
					{
						String nextStr = s.substring(idx + 1, idx + 4);
						if ("{d}".equals(nextStr))
						{		//描边
							idx += 3;
							outlineTag = true;
						}
						else
						{
							noOutline = 0;
						}
					}
					currentColor = new Integer(Integer.parseInt(colorInfo, 16));		//转16进制
					currentToken = "";										//清空
					currentTokenWidth = 0;									//清空前一个的宽
					i = idx;												//角标
					continue;												//继续
				}
				else
				if (s.charAt(i + 1) == '/')
				{
					// The pointer jumps to the '>' of a four-character closing tag such as "</c>",
					// and the loop's increment moves past it; the colour then reverts to null.
					i += 3;
					if (currentTokenWidth > 0)
					{
						tokenInfo = new Object[6];
						tokenInfo[0] = new Integer(currentLine);
						tokenInfo[1] = currentColor;
						tokenInfo[2] = currentToken;
						tokenInfo[3] = new Integer(currentLineStart);
						if (needBreak)
						{
							tokenInfo[4] = new Integer(1);
							needBreak = false;
						}
						if (noOutline == 1)
						{
							tokenInfo[5] = new Integer(1);
						}
						else
						if (outlineTag)
						{
							tokenInfo[5] = new Integer(2);
						}
						currentLineStart += currentTokenWidth;
						currentToken = "";
						currentTokenWidth = 0;
						vcTokens.addElement(tokenInfo);
					}
					currentColor = null;
					continue;
				}
			}
			else
			if (ch == '|')
			{
				// A '|' marks that the next token emitted gets [4] = 1; the character itself is
				// not added to the text.
				needBreak = true;
			}
			if (s.charAt(i) == '\r')
			{
				continue;
			}
			// A newline ends the line with whatever text is pending, even if it is empty; carriage
			// returns are dropped just above.
			if ((int)s.charAt(i) == 10)
			{	//换行
				tokenInfo = new Object[]
				{
					new Integer(currentLine), currentColor, currentToken, new Integer(currentLineStart), null, null
				};
				currentLineStart = 0;
				currentToken = "";
				currentTokenWidth = 0;
				currentLine++;
				vcTokens.addElement(tokenInfo);
				continue;
			}
			char ch3 = s.charAt(i);
			int charWidth = font.charWidth(ch3);
			// If this character would pass maxWidth, the pending text closes the current line and
			// the character opens the next one at x 0.
			if (currentLineStart + currentTokenWidth + charWidth > maxWidth)
			{
				tokenInfo = new Object[6];
				tokenInfo[0] = new Integer(currentLine);
				tokenInfo[1] = currentColor;
				tokenInfo[2] = currentToken;
				tokenInfo[3] = new Integer(currentLineStart);// x
				if (needBreak)
				{
					tokenInfo[4] = new Integer(1);
					needBreak = false;
				}
				currentLineStart = 0;
				currentToken = "" + ch3;
				currentTokenWidth = charWidth;
				vcTokens.addElement(tokenInfo);
				currentLine++;
			}
			else
			if (ch3 != '\n' && ch3 != '|')
			{
				// Otherwise the character extends the pending run and its width.
				currentToken += ch3;
				currentTokenWidth += charWidth;
			}
			//判断是否需要换行
			if ((int)ch3 == 10 || i == s.length() - 1)
			{
				// The final character flushes the remaining run, so text after the last tag isn't
				// lost.
				tokenInfo = new Object[6];
				tokenInfo[0] = new Integer(currentLine);
				tokenInfo[1] = currentColor;
				tokenInfo[2] = currentToken;
				tokenInfo[3] = new Integer(currentLineStart);		//横向位置
				if (needBreak)
				{
					tokenInfo[4] = new Integer(1);
					needBreak = false;
				}
				currentLineStart = 0;
				currentToken = "";
				currentTokenWidth = 0;
				vcTokens.addElement(tokenInfo);
				currentLine++;
			}
		}

		return vcTokens;
	}

	public static final String[] wrapLines(String s, int maxWidth, Font font)
	{
		// Rebuilds each wrapped line as a markup string, so colours and icons survive for a second
		// pass through the text routines.
		Vector tokens = wrapText(s, maxWidth, font, false);
		Vector vcLines = new Vector();
		int size = tokens.size();
		int line = 0;
		String lineString = "";
		for(int idx = 0; idx < size; idx++)
		{
			Object tokenInfo[] = (Object[])tokens.elementAt(idx);
			int lineToken = ((Integer)tokenInfo[0]).intValue();
			String segment = null;
			if (tokenInfo[1] == null)
			{
				segment = (String)tokenInfo[2];
			}
			else
			{
				int colorToken = ((Integer)tokenInfo[1]).intValue();
				if (colorToken != -1)
				{
					if (tokenInfo[5] != null)
					{
						// Colours are written back in hex. Integer.toHexString drops leading
						// zeros, so 0x00ff00 becomes "ff00", which parses back to the same value.
						segment = "<c" + Integer.toHexString(colorToken) + (((Integer)tokenInfo[5]).intValue() == 2 ? ">{d}" : ">{x}") + tokenInfo[2] + "</c>";
					}
					else
					{
						segment = "<c" + Integer.toHexString(colorToken) + ">" + tokenInfo[2] + "</c>";
					}
				}
				else
				{
					segment = (String)tokenInfo[2];
				}
			}
			// Tokens are grouped by their line number, and a new line starts whenever the number
			// changes.
			if (lineToken != line)
			{
				vcLines.addElement(lineString);
				lineString = segment;
				line = lineToken;
			}
			else
			{
				lineString += segment;
			}
		}

		// The last line is kept if it has text, and an input with no tokens still yields one empty
		// line.
		if (lineString.length() > 0 || vcLines.size() == 0)
		{
			vcLines.addElement(lineString);
		}
		String result[] = new String[vcLines.size()];
		vcLines.copyInto(result);
		return result;
	}

	public static final String[] wrapCjk(String line, int width, Font f)
	{
		// Splits on newlines and on pixel width without any markup, placing at least one character
		// on each line.
		Vector vc = new Vector();
		int start = 0;
		int sum = 0;
		int length = line.length();
		for(int i = 0; i < length; i++)
		{
			char c = line.charAt(i);
			if (c == '\n')
			{
				// For CRLF input, the '\r' before a newline is dropped.
				if (i > 0 && line.charAt(i - 1) == '\r')
				{
					vc.addElement(line.substring(start, i - 1));
				}
				else
				{
					vc.addElement(line.substring(start, i));
				}
				start = i + 1;
				sum = 0;
				continue;
			}
			int cwidth = f.charWidth(c);
			if (sum != 0 && sum + cwidth > width)
			{
				// If the character that overflows is punctuation, the character before it moves
				// down too, so the punctuation never starts a line. For example, "AB" fits, and
				// then "C。" begins the next line.
				if (",.?:\"!;，。？：“”！；".indexOf(c) >= 0)
				{
					i--;
					cwidth = f.charWidth(line.charAt(i));
				}
				vc.addElement(line.substring(start, i));
				start = i;
				sum = cwidth;
			}
			else
			{
				sum += cwidth;
			}
		}

		// Remaining text is added; a string ending in a newline adds no empty last line.
		if (sum > 0)
		{
			vc.addElement(line.substring(start));
		}
		String lines[] = new String[vc.size()];
		vc.copyInto(lines);
		return lines;
	}

	public static final String joinAll(Vector vc)
	{
		StringBuffer strBuffer = new StringBuffer();
		int size = vc.size();
		for(int i = 0; i < size; i++)
		{
			strBuffer.append((String)vc.elementAt(i));
		}

		return strBuffer.toString();
	}

	public static final String joinNonEmpty(Vector vc)
	{
		// Null and empty entries are skipped, and a newline follows each kept entry unless it is
		// the last element. For example, {"a", "", "b"} gives "a\nb", but {"a", ""} gives "a\n".
		StringBuffer strBuffer = new StringBuffer();
		int size = vc.size();
		for(int i = 0; i < size; i++)
		{
			String tmpStr = (String)vc.elementAt(i);
			if (tmpStr != null && !tmpStr.equals(""))
			{
				strBuffer.append(tmpStr);
				if (i < size - 1)
				{
					strBuffer.append("\n");
				}
			}
		}

		return strBuffer.toString();
	}

	public static final short readShortBE(byte data[], int off)
	{
		// Big-endian reads: bytes {0x01, 0x02} give 258; readIntBE works the same way over four
		// bytes.
		return (short)((data[off] & 0xff) << 8 | data[off + 1] & 0xff);
	}

	public static final int readIntBE(byte data[], int off)
	{
		return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
	}

	public static final void writeIntBE(byte data[], int off, int value)
	{
		// Writes value most significant byte first, the inverse of readIntBE.
		data[off] = (byte)(value >> 24 & 0xff);
		data[off + 1] = (byte)(value >> 16 & 0xff);
		data[off + 2] = (byte)(value >> 8 & 0xff);
		data[off + 3] = (byte)(value & 0xff);
	}

	public static final String readShortString(DataInputStream dis)
		throws IOException
	{
		// The length is one byte, or, when its top bit is set, 15 bits spread over two bytes. For
		// example, 0x81 0x02 means 258, followed by that many two-byte chars.
		int len = dis.readByte();
		if ((len & 0x80) != 0)
		{
			len = (len & 0x7f) << 8;
			len += dis.readByte() & 0xff;
		}
		char charStr[] = new char[len];
		for(int index = 0; index < charStr.length; index++)
		{
			charStr[index] = dis.readChar();
		}

		return new String(charStr);
	}

	public static final String readUtf8(DataInputStream dis)
		throws IOException
	{
		// Decodes an unsigned 16-bit byte count, then that many bytes of modified UTF-8.
		int utflen = dis.readUnsignedShort();
		byte bytes[] = new byte[utflen];
		char chars[] = new char[utflen];
		int c = 0;
		int i = 0;
		int count = 0;
		int char2 = 0;
		int len = 0;
		int index = 0;
		int i2 = 0;
		dis.readFully(bytes, 0, utflen);
		// Leading ASCII bytes are copied straight across until the first byte above 127.
		do
		{
			if (count >= utflen)
			{
				break;
			}
			if ((c = bytes[count] & 0xff) > 127)
			{
				break;
			}
			count++;
			chars[index++] = (char)c;
		}
		while (true);
		while (count < utflen)
		{
			c = bytes[count] & 0xff;
			switch(c >> 4)
			{				// c>>=4 --> c=c>>4
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					count++;
					chars[index++] = (char)c;
					break;
				// Lead nibbles 8 to 13 take one continuation byte. For example, C3 A9 gives (0x03
				// << 6) | 0x29 = 0xE9.
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					count += 2;
					if (count > utflen)
					{
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					char2 = bytes[count - 1];
					if ((char2 & 0xc0) != 128)
					{
						throw new UTFDataFormatException("malformed input around byte " + count);
					}
					chars[index++] = (char)((c & 0x1f) << 6 | char2 & 0x3f);
					break;
				// A three-byte sequence takes two continuation bytes. For example, E4 B8 AD gives
				// 0x4E2D.
				case 14:
					count += 3;
					if (count > utflen)
					{
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					char2 = bytes[count - 2];
					len = bytes[count - 1];
					if ((char2 & 0xc0) != 128 || (len & 0xc0) != 128)
					{
						throw new UTFDataFormatException("malformed input around byte " + (count - 1));
					}
					chars[index++] = (char)((c & 0xf) << 12 | (char2 & 0x3f) << 6 | (len & 0x3f) << 0);
					break;
				// Lead nibbles 15 and above are rejected as malformed.
				default:
					throw new UTFDataFormatException("malformed input around byte " + count);
			}
		}
		return new String(chars, 0, index);
	}

	public static final void pruneObjects(int packetId)
	{
		// Copies every entry whose key's high half, the first packKey argument, differs from
		// packetId into a new table. Replacing the table avoids removing entries while its key
		// enumeration is still in use.
		Hashtable newTable = new Hashtable();
		Enumeration enm = objectsById.keys();
		while (enm.hasMoreElements())
		{
			Long key = (Long)enm.nextElement();
			int keyType = keyHigh(key);
			if (keyType != packetId)
			{
				newTable.put(key, objectsById.get(key));
			}
		}

		objectsById = newTable;
	}

	public static final void requestPlayerInfo(int unitId)
	{
		Packet packet = new Packet(348);
		try
		{
			packet.writeInt(unitId);
			KeyInput.sendPacket(packet);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static final void sendAction(int direction, int x, int y, int flags)
	{
		// Layout: session id as an int, x and y truncated to shorts, direction as a byte and flags
		// as a short.
		Packet packet = new Packet(105);
		try
		{
			packet.writeInt(KeyInput.getSessionId());
			packet.writeShort((short)x);
			packet.writeShort((short)y);
			packet.writeByte((byte)direction);
			packet.writeShort((short)flags);
			KeyInput.sendPacket(packet);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static final void handleUnitUpdate(Packet packet)
	{
		// Bit 7 of the header marks a removal and the low 7 bits give the kind. Kinds 3, 5 and 6
		// carry an extra unsigned short only when they are not being removed.
		int header = packet.readUnsignedByte();
		boolean removed = (header & 0x80) == 128;
		int kind = header & 127;
		int packedCell = packet.readInt();
		int id = packet.readInt();
		int fileId = -1;
		switch(kind)
		{
			case 1:
				applyUnit(kind, packedCell, id, removed, fileId);
				break;
			case 6:
			case 5:
			case 3:
				if (removed)
				{
					applyUnit(kind, packedCell, id, removed, fileId);
				}
				else
				{
					fileId = packet.readUnsignedShort();
					applyUnit(kind, packedCell, id, removed, fileId);
				}
				break;
		}
		// The packet is marked consumed whatever the kind, including kinds that read nothing
		// beyond the id.
		packet.consumed = true;
	}

	public static final void handleUnitBatch(Packet packet)
	{
		// A count byte is followed by that many records in the layout handleUnitUpdate reads.
		int count = packet.readUnsignedByte();
		for(int i = 0; i < count; i++)
		{
			int header = packet.readUnsignedByte();
			boolean removed = (header & 0x80) == 128;
			int kind = header & 127;
			int packedCell = packet.readInt();
			int id = packet.readInt();
			int fileId = -1;
			switch(kind)
			{
				case 1:
					applyUnit(kind, packedCell, id, removed, fileId);
					break;
				case 3:
				case 5:
				case 6:
					if (removed)
					{
						applyUnit(kind, packedCell, id, removed, fileId);
					}
					else
					{
						fileId = packet.readUnsignedShort();
						applyUnit(kind, packedCell, id, removed, fileId);
					}
					break;
			}
		}

		packet.consumed = true;
	}

	private static void applyUnit(int kind, int packedCell, int id, boolean removed, int fileId)
	{
		// Kind 1 goes to agents, and kinds 3, 5 and 6 to monsters, created on first sight with a
		// request for their details.
		switch(kind)
		{			//charcter area
			case 1:
			{
				MovingUnit agent = GameWorld.getAgent(id);
				if (removed)
				{
					if (agent != null)
					{
						agent.active = true;
						if (!agent.stored)
						{
							if (GameWorld.itemTable.get(new Integer(agent.id)) == null)
							{
								GameWorld.removeEntityFromWorld(agent, false, false);
							}
						}
						else
						{
							GameWorld.instance.sendGameCommand(14040, new Integer(agent.id));
						}
					}
				}
				else
				{
					if (agent == null)
					{
						agent = MovingUnit.create(packedCell, id);
						GameWorld.addEntity(agent);
						requestUnit(id);
					}
					if (agent.stored)
					{
						GameWorld.instance.sendGameCommand(14041, new Integer(agent.id));
					}
					// A newly announced agent is parked at x = -1000 and made inactive.
					// handleMoveUpdate snaps any unit with x below -500 straight to its first
					// reported position.
					agent.actor.setPosition(-1000, agent.actor.posY);
					agent.active = false;
				}
				break;
			}
			case 3:
			case 5:
			case 6:
			{
				// When it is not a removal, a monster that already exists is left unchanged; only
				// missing ones are created, and kind 6 also gets command 10010.
				NpcActor npc = GameWorld.getMonster(id);
				if (removed)
				{
					GameWorld.removeEntityFromWorld(npc, true, false);
					break;
				}
				if (npc == null)
				{
					npc = NpcActor.create((byte)kind, packedCell, id, fileId);
					GameWorld.addEntity(npc);
					requestUnit(id);
					if (kind == 6)
					{
						npc.sendCommand(10010, new Integer(npc.id));
					}
				}
				break;
			}
		}

	}

	public static final void handleMoveUpdate(Packet packet)
	{
		packet.rewind();
		// The top five bits flag which sections follow: position, path, HP/MP, flags and an extra
		// byte. The low three bits give the kind; for example, 0xE1 means position, path and HP/MP
		// for kind 1.
		int changes = packet.readUnsignedByte();
		boolean hasPosition = (changes >> 7 & 1) == 1;
		boolean hasPath = (changes >> 6 & 1) == 1;
		boolean hasHpMp = (changes >> 5 & 1) == 1;
		boolean hasFlags = (changes >> 4 & 1) == 1;
		boolean hasExtra = (changes >> 3 & 1) == 1;
		int id = packet.readInt();
		int kind = changes & 7;
		int halfAngle = 0;
		int x = 0;
		int y = 0;
		int startTime = 0;
		int speed = 0;
		short flags = 0;
		int fixedTarget = -1;
		Unit unit = null;
		switch(kind)
		{
			case 1:
			{
				MovingUnit agent = GameWorld.getAgent(id);
				if (agent != null)
				{
					agent.lastSeen = now();
					unit = agent;
					break;
				}
				// An agent not seen before is created and added at once, and its details are
				// requested.
				agent = MovingUnit.create(id, id);
				unit = agent;
				GameWorld.addEntity(agent);
				requestUnit(id);
				break;
			}
			case 3:
			case 5:
			case 6:
				unit = GameWorld.getMonster(id);
				break;
			default:
				break;
		}
		if (hasPosition)
		{
			// A level id with its top bit set is followed by an instance id, and the low 15 bits
			// are the level; for example, 0x8005 is level 5 plus an instance. Only agents take the
			// instance from the packet, and other kinds inherit the player's.
			int levelId = packet.readUnsignedShort();
			int instanceId = -1;
			if (levelId >> 15 == 1)
			{
				instanceId = packet.readInt();
				levelId &= 32767;
			}
			boolean levelChanged = false;
			if (unit != null)
			{
				if (unit.actor.levelId != levelId)
				{
					levelChanged = true;
				}
				unit.actor.levelId = levelId;
				if (kind == 1)
				{
					unit.actor.instanceId = instanceId;
				}
				else
				{
					unit.actor.instanceId = GameWorld.player.actor.instanceId;
				}
			}
			x = packet.readUnsignedShort();
			y = packet.readUnsignedShort();
			// The unit is placed directly rather than animated when it is still parked off-screen
			// or has changed level.
			if (unit != null && (unit.actor.posX < -500 || levelChanged))
			{
				unit.actor.setPosition(x, y);
			}
		}
		if (hasPath)
		{
			// The angle arrives halved and is doubled when passed to moveTo; kinds 3, 5 and 6 also
			// carry a fixed target id.
			halfAngle = packet.readUnsignedByte();
			startTime = packet.readInt();
			speed = packet.readUnsignedByte();
			switch(kind)
			{
				case 6:
				case 5:
				case 3:
					fixedTarget = packet.readInt();
					break;
			}
		}
		if (unit != null && hasHpMp)
		{
			// HP and MP arrive as single bytes on a scale of 200. These later sections are read
			// only when the unit exists, and since nothing follows them, skipping them leaves no
			// later field misread.
			unit.maxHp = 200;
			unit.hp = packet.readUnsignedByte();
			unit.maxMp = 200;
			unit.mp = packet.readUnsignedByte();
			if (kind == 1 && GameWorld.player.teamPanelEnabled)
			{
				ScriptVM panelVm = Script.findByName("game_panel").vm;
				synchronized (panelVm)
				{
					panelVm.callByName("RefreshTeamPanel", new int[]
										{panelVm.registerObject(packet), panelVm.registerObject(unit), id, unit.maxHp, unit.hp, unit.maxMp, unit.mp});
				}
			}
			if (unit == GameWorld.player.target)
			{
				GameWorld.instance.sendGameCommand(14020, null);
			}
		}
		if (unit != null && hasFlags)
		{
			// Scripts are notified only when a bit other than bit 0 changes; bit 0 is passed to
			// moveTo as a boolean.
			flags = packet.readShort();
			if ((unit.flags & 0xfffe) != (flags & 0xfffe))
			{
				ScriptVM worldVm = Script.findById(Script.gameWorldHandle).vm;
				synchronized (worldVm)
				{
					worldVm.callByName("UnitMoveForthChanged", new int[]
										{worldVm.registerObject(packet), worldVm.registerObject(unit), kind, id, flags, unit.flags});
				}
			}
			unit.flags = flags;
		}
		if (unit != null && hasExtra)
		{
			int value = packet.readUnsignedByte();
			ScriptVM worldVm = Script.findByName("game_world").vm;
			synchronized (worldVm)
			{
				worldVm.callByName("UnitMoveFifthChanged", new int[]
									{worldVm.registerObject(packet), worldVm.registerObject(unit), kind, id, value});
			}
		}
		// A move starts only when the update carries position, path and flags together, the unit
		// has nothing queued and is not disabled, and it shares the player's level and instance.
		if (unit != null && !unit.disabled && unit.pendingMoves.size() == 0 && hasPosition && hasPath && hasFlags && unit.actor.levelId == GameWorld.player.actor.levelId && unit.actor.instanceId == GameWorld.player.actor.instanceId)
		{
			if (unit.actor.posX != x || unit.actor.posY != y)
			{
				unit.moveTo(x, y, unit.baseX, unit.baseY, (flags & 1) == 1, halfAngle << 1, startTime, speed, fixedTarget);
			}
			else
			{
				unit.actor.setPosition(x, y);
			}
		}
		// requestSent limits this to one player-info request per agent until the answer arrives.
		if (kind == 1 && unit != null && !unit.requested && !unit.requestSent)
		{
			requestPlayerInfo(id);
			unit.requestSent = true;
		}
		packet.consumed = true;
	}

	public static final void requestUnit(int id)
	{
		Unit unit = GameWorld.getEntityById(id);
		Packet cached;
		// When a packet for the unit's kind and cell is cached, it is rewound, given this id and
		// queued locally instead of sending a request.
		if (unit != null && (cached = (Packet)objectsById.get(packKey(unit.kind, unit.packedCell))) != null)
		{
			cached.rewind();
			cached.writeId(id);
			GameWorld.queuePacket(cached);
		}
		else
		{
			Packet requestPacket = new Packet(196);
			try
			{
				requestPacket.writeInt(id);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			KeyInput.sendPacket(requestPacket);
		}
	}

	public static final void handleRemove(Packet packet)
	{
		int objId = packet.readInt();
		packet.consumed = true;
		GameWorld.removeEntityById(objId);
	}

	public static final void handleDelete(Packet packet)
	{
		int objId = packet.readInt();
		// Only units of kind 1 are removed here; other kinds are ignored.
		Unit unit = GameWorld.getEntityById(objId);
		if (unit != null)
		{
			switch(unit.kind)
			{
				case 1:
					GameWorld.removeEntityById(objId);
					break;
			}
		}
	}

	public static final void sendToggle(int direction, int x, int y, boolean attacking)
	{
		// Packet 107 is used when attacking and 108 otherwise. Unlike sendAction, x and y are
		// written as full ints.
		Packet packet = null;
		if (attacking)
		{
			packet = new Packet(107);
		}
		else
		{
			packet = new Packet(108);
		}
		try
		{
			packet.writeInt(KeyInput.getSessionId());
			packet.writeInt(x);
			packet.writeInt(y);
			packet.writeByte((byte)direction);
			KeyInput.sendPacket(packet);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static final void handleCommandResult(Packet packet, boolean requestArgOK)
	{
		// Three ints are read and forwarded to the unit as command 10061 on success or 10060 on
		// failure; unknown ids are ignored.
		int actArg = packet.readInt();
		int dataId = packet.readInt();
		int requestIndex = packet.readInt();
		Unit unit = GameWorld.getEntityById(actArg);
		if (unit != null)
		{
			if (requestArgOK)
			{
				unit.sendCommand(10061, new int[]
							   {1, actArg, dataId, requestIndex, 0});
			}
			else
			{
				unit.sendCommand(10060, new int[]
							   {1, actArg, dataId, requestIndex, 0});
			}
		}
	}

	public static final void handleEffect(Packet packet)
	{
		// Reads a fixed layout of five ints and two bytes and forwards all the fields to the unit
		// in read order.
		int objID = packet.readInt();
		int effectIndex = packet.readInt();
		int objType = packet.readInt();
		byte objectType = packet.readByte();
		byte extraFlag = packet.readByte();
		int duration = packet.readInt();
		int multiVal = packet.readInt();
		Unit unit = GameWorld.getEntityById(objID);
		if (unit != null)
		{
			unit.sendCommand(10070, new int[]
						   {1, objID, effectIndex, objType, objectType, extraFlag, duration, multiVal});
		}
	}

	public static final void handleStatus(Packet packet)
	{
		int type = packet.readUnsignedByte();
		int objID = packet.readInt();
		int hp = packet.readInt();
		int mp = packet.readInt();
		Unit unit = GameWorld.getEntityById(objID);
		if (unit != null)
		{
			unit.sendCommand(10130, new int[]
						   {1, type, objID, hp, mp});
		}

	}

	public static final void handleTeleport(Packet packet)
	{
		// Reads level, instance, x and y as ints and hands them to setStartPosition.
		packet.consumed = true;
		int screen = packet.readInt();
		int instance = packet.readInt();
		int x = packet.readInt();
		int y = packet.readInt();
		GameWorld.setStartPosition(screen, instance, x, y);
	}

	public static final void sendChat(String content)
	{
		Packet packet = new Packet(191);
		try
		{
			// The client version is sent before the text.
			packet.writeShort(GameConfig.getClientVersion());
			packet.writeString(content);
			KeyInput.sendPacket(packet);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static final void handleStoreSave(Packet packet)
	{
		// The name, declared length and bytes are passed unchanged to cacheStore.
		String storeName = packet.readString();
		int length = packet.readInt();
		byte data[] = packet.readBytes();
		GameConfig.cacheStore.put(storeName, data, length);
	}

	public static final void sendSimple(int action, int type, int level)
	{
		Packet packet = new Packet(162);
		try
		{
			packet.writeInt(action);
			packet.writeInt(type);
			packet.writeInt(level);
			KeyInput.sendPacket(packet);
		}
		catch (Exception ex){}
	}

	public static final void sendTriple(int action, int target, int queue, int value)
	{
		Packet packet = new Packet(174);
		try
		{
			packet.writeInt(action);
			// action stays a full int, while the other three are truncated to single bytes.
			packet.writeByte((byte)target);
			packet.writeByte((byte)queue);
			packet.writeByte((byte)value);
			KeyInput.sendPacket(packet);
		}
		catch (Exception ex){}
	}

	public static final void handleSpecial(Packet packet)
	{
		// The forwarded array places time before paraA and paraB, which differs from the read
		// order.
		int objID = packet.readInt();
		int type = packet.readInt();
		short paraA = packet.readShort();
		short paraB = packet.readShort();
		int directions = packet.readUnsignedByte();
		short time = packet.readShort();
		packet.consumed = true;
		Unit unit = GameWorld.getEntityById(objID);
		if (unit != null)
		{
			unit.sendCommand(10150, new int[]
						   {1, objID, type, time, paraA, paraB, directions});
		}
	}

	public static final void paintTiles(Sprite sprite, Vector codes, Vector directions, int sourceWidth, int sourceHeight, Graphics g)
	{
		// codes and directions are parallel Vectors of byte rows; the column count comes from the
		// first row, and each cell is painted at its grid position.
		int rowN = codes.size();
		int colN = ((byte[])codes.elementAt(0)).length;
		for(int i = 0; i < rowN; i++)
		{
			for(int j = 0; j < colN; j++)
			{
				sprite.paint(g, ((byte[])codes.elementAt(i))[j], j * sourceWidth, i * sourceHeight, ((byte[])directions.elementAt(i))[j], 0);
			}

		}

	}

	public static final void paintTilesClipped(Sprite sprite, Vector codes, Vector directions, int sourceX, int sourceY, int scrollWidth, int scrollHeight, int cx, int cy, Graphics g)
	{
		int rowN = codes.size();
		int colN = ((byte[])codes.elementAt(0)).length;
		int cmw = colN * cx;
		int cmh = rowN * cy;
		// Centres a viewport on (sourceX, sourceY) and clamps it to the map, so near the right
		// edge it becomes cmw - scrollWidth. For example, cmw = 640, scrollWidth = 240 and sourceX
		// = 600 give 400.
		if (sourceX < scrollWidth / 2)
		{
			sourceX = 0;
		}
		else
		if (cmw - sourceX < scrollWidth / 2)
		{
			sourceX = sourceX - (scrollWidth - (cmw - sourceX));
		}
		else
		{
			sourceX = sourceX - scrollWidth / 2;
		}
		if (sourceY < scrollHeight / 2)
		{
			sourceY = 0;
		}
		else
		if (cmh - sourceY < scrollHeight / 2)
		{
			sourceY = sourceY - (scrollHeight - (cmh - sourceY));
		}
		else
		{
			sourceY = sourceY - scrollHeight / 2;
		}
		// The remainder shifts drawing left so the first tile can be partly off-screen. With
		// sourceX 400 and 32-pixel tiles, drawing starts at -16 from column 12, and (240 + 16) /
		// 32 = 8 columns are drawn.
		int scrollsx = sourceX % cx;
		int scrollsy = sourceY % cy;
		int startsx = 0 - scrollsx;
		int startsy = 0 - scrollsy;
		int hwidth = 0;
		int vheight = 0;
		if ((vheight = (scrollHeight + scrollsy) % cy) > 0)
		{
			vheight = (scrollHeight + scrollsy) / cy + 1;
		}
		else
		{
			vheight = (scrollHeight + scrollsy) / cy;
		}
		if ((hwidth = (scrollWidth + scrollsx) % cx) > 0)
		{
			hwidth = (scrollWidth + scrollsx) / cx + 1;
		}
		else
		{
			hwidth = (scrollWidth + scrollsx) / cx;
		}
		int startLine = sourceY / cy;
		int startRow = sourceX / cx;
		for(int i = 0; i < vheight; i++)
		{
			for(int j = 0; j < hwidth; j++)
			{
				sprite.paint(g, ((byte[])codes.elementAt(i + startLine))[j + startRow], startsx + j * cx, startsy + i * cy, ((byte[])directions.elementAt(i + startLine))[j + startRow], 0);
			}

		}

	}

	public static final String readImei()
	{
		// Checks a series of system properties in turn and keeps the first value that is not
		// blank. It returns a trimmed string, or "" when none is set.
		String imei = null;
		String candidate = System.getProperty("phone.imei");
		if(candidate == null || "".equals(candidate.trim()))
		{
			candidate = System.getProperty("com.nokia.IMEI");
		}
		imei = candidate;
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("com.nokia.mid.imei");
			imei = candidate;
		}
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("com.sonyericsson.imei");
			imei = candidate;
		}
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("com.siemens.imei");
			imei = candidate;
		}
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("com.motorola.IMEI");
			imei = candidate;
		}
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("phone.IMEI");
			imei = candidate;
		}
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("com.samsung.imei");
			imei = candidate;
		}
		if(imei == null || "".equals(imei.trim()))
		{
			candidate = System.getProperty("IMEI");
			imei = candidate;
		}
		if(imei == null)
		{
			imei = "";
		}
		imei = imei.trim();
		return imei;
	}

}
