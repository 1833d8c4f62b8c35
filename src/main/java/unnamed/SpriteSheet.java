/*
 * Decodes a packed binary table of drawing recipes and draws them with an array of Sprite objects.
 * Parts are lists of draw operations, each naming a sprite, a frame, three flag bits and a small
 * signed offset. Pieces are lists of parts with their own offsets and a width; drawing a piece at
 * an offset picks the part whose cumulative width span holds that offset. Both tables are stored
 * flattened with per-entry start and count arrays. Drawing and bounds need every sprite slot
 * filled, either by passing sprites in or by supplying them by name through bindFrame until ready
 * becomes true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    private Sprite[] sprites;

    private short[] opStart, pieceStart;
    private byte[] opCount, pieceCount;
    private int[] opData, pieces;
    public boolean ready;
    public String[] names;

    private int[][] boundsCache;
    private byte format;

    public SpriteSheet(Sprite[] sprites, byte[] data) {
        boundsCache = null;
        this.sprites = sprites;
        try {
            // top two bits of the first byte: 0 = 9-bit coords, 1 = 8-bit coords
            format = (byte)((data[0] >> 6) & 0x03);
            readHeader(new DataInputStream(new ByteArrayInputStream(data)));
            if (ready) initBoundsCache();
        } catch (Exception ex) {
            // Errors are printed and swallowed; if reading stops before the header ends, the sheet
            // stays partly built with ready false.
            ex.printStackTrace();
        }
    }

    public final String[] getMissingNames() {
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++)
            if (sprites[i] == null) v.addElement(names[i]);
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }

    public final void bindFrame(String name, Sprite sprite) {
        // Fills only the first unbound slot with this name, so a name listed twice needs two
        // calls, and an unknown name binds nothing.
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name) && sprites[i] == null) { sprites[i] = sprite; break; }

        // The sheet becomes ready and gets its bounds cache only on the call that fills the last
        // empty slot.
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] == null) return;

        ready = true;
        initBoundsCache();
    }

    private void initBoundsCache() {
        boundsCache = new int[getPieceCount()][];
    }

    private void readHeader(DataInputStream dis) throws IOException {
        // The mask drops the two format bits that share this first short, leaving room for up to
        // 16383 parts.
        opStart = new short[dis.readShort() & 0x3FFF];
        opCount = new byte[opStart.length];
        opData = readOpTable(dis, opStart, opCount);

        pieceStart = new short[dis.readByte() & 0xFF];
        pieceCount = new byte[pieceStart.length];
        pieces = readOpTable(dis, pieceStart, pieceCount);

        names = readStrings(dis, true);

        // Without supplied sprites the slots start empty and wait for bindFrame; supplied sprites
        // make the sheet ready at once.
        if (sprites == null) sprites = new Sprite[names.length];
        else ready = true;
    }

    private String[] readStrings(DataInputStream dis, boolean byteCount) throws IOException {
        int n = byteCount ? (dis.readByte() & 0xFF) : (dis.readShort() & 0xFFFF);
        String[] arr = new String[n];
        for (int i = 0; i < n; i++) arr[i] = GameUtil.readUtf8(dis);
        return arr;
    }

    /**
     * Reads n lists, each a byte length followed by that many ints, and joins them. Lengths 2 and
     * 3 give starts 0 and 2, counts 2 and 3, and a flat array of 5.
     */
    private int[] readOpTable(DataInputStream dis, short[] starts, byte[] counts) throws IOException {
        int n = starts.length;
        int[][] chunks = new int[n][];
        int total = 0;

        for (int i = 0; i < n; i++) {
            int len = dis.readByte() & 0xFF;
            starts[i] = (short)total;
            counts[i] = (byte)len;
            chunks[i] = new int[len];
            for (int j = 0; j < len; j++) chunks[i][j] = dis.readInt();
            total += len;
        }

        int[] flat = new int[total];
        int pos = 0;
        for (int i = 0; i < n; i++) {
            System.arraycopy(chunks[i], 0, flat, pos, chunks[i].length);
            pos += chunks[i].length;
        }
        return flat;
    }

    public final void drawPart(Graphics g, int part, int x, int y) {
        short pStart = opStart[part];
        int pLen = opCount[part] & 0xFF;

        for (int i = pStart; i < pStart + pLen; i++) {
            int word = opData[i];
            int spriteIdx, subIdx, flags;
            int dx, dy;

            if (format == 0) {
                // 9-bit coords
                spriteIdx = (word >> 29) & 0x07;
                subIdx   = (word >> 21) & 0xFF;
                flags    = (word >> 18) & 0x07;
                dx       = (word >> 9) & 0x1FF;
                if (dx > 255) dx -= 512;
                dy       = word & 0x1FF;
                if (dy > 255) dy -= 512;
            } else if (format == 1) {
                // 8-bit coords
                spriteIdx = (word >> 27) & 0x1F;
                // Format 1 trades coordinate range for more sprite indices: a 5-bit sprite index
                // in bits 27 to 31, frame in 19 to 26, flags in 16 to 18, and 8-bit signed dx and
                // dy, so a raw 200 becomes -56.
                subIdx   = (word >> 19) & 0xFF;
                flags    = (word >> 16) & 0x07;
                dx       = (word >> 8) & 0xFF;
                if (dx > 127) dx -= 256;
                dy       = word & 0xFF;
                if (dy > 127) dy -= 256;
            } else {
                // Any other format value skips every operation, so nothing is drawn.
                continue;
            }

            sprites[spriteIdx].paint(g, subIdx, x + dx, y + dy, flags);
        }
    }

    public final void drawPieceAt(Graphics g, int piece, int offset, int x, int y) {
        short pStart = pieceStart[piece];
        int pLen = pieceCount[piece] & 0xFF;
        int total = 0;

        // Piece entry: part index in bits 24 to 31, 10-bit signed dx in bits 14 to 23 and dy in
        // bits 4 to 13, width in the low 4 bits. With widths 3 and 2, offsets 0 to 2 draw the
        // first part, 3 and 4 the second, and 5 or more draw nothing.
        for (int i = pStart; i < pStart + pLen; i++) {
            int entry = pieces[i];
            int w = entry & 0x0F;

            if (offset >= total && offset < total + w) {
                int partIdx = (entry >> 24) & 0xFF;
                int dx = (entry >> 14) & 0x3FF;
                if (dx > 511) dx -= 1024;
                int dy = (entry >> 4) & 0x3FF;
                if (dy > 511) dy -= 1024;
                drawPart(g, partIdx, x + dx, y + dy);
                return;
            }
            total += w;
        }
    }

    public final void drawPartWithOverrides(Graphics g, int index, int x, int y, int[][] overrides, Sprite[] overrideFrames) {
        short pStart = opStart[index];
        int pLen = opCount[index] & 0xFF;

        for (int i = pStart; i < pStart + pLen; i++) {
            int word = opData[i];
            int spriteIdx, subIdx, flags;
            int dx, dy;

            if (format == 0) {
                spriteIdx = (word >> 29) & 0x07;
                subIdx   = (word >> 21) & 0xFF;
                flags    = (word >> 18) & 0x07;
                dx       = (word >> 9) & 0x1FF;
                if (dx > 255) dx -= 512;
                dy       = word & 0x1FF;
                if (dy > 255) dy -= 512;
            } else if (format == 1) {
                spriteIdx = (word >> 27) & 0x1F;
                subIdx   = (word >> 19) & 0xFF;
                flags    = (word >> 16) & 0x07;
                dx       = (word >> 8) & 0xFF;
                if (dx > 127) dx -= 256;
                dy       = word & 0xFF;
                if (dy > 127) dy -= 256;
            } else {
                continue;
            }

            // A null override row draws normally. Otherwise each frame's override word holds a
            // frame shift in its low 16 bits, read as signed, and an overrideFrames index in its
            // high 16.
            if (overrides[spriteIdx] == null) {
                sprites[spriteIdx].paint(g, subIdx, x + dx, y + dy, flags);
            } else {
                Sprite spr = sprites[spriteIdx];
                // The arithmetic shift keeps the sign, so a high half of all ones gives -1 and
                // keeps the sheet's own sprite. A word of 0x00020003 draws overrideFrames[2] at
                // frame subIdx plus 3.
                int overrideIdx = overrides[spriteIdx][subIdx] >> 16;
                int overrideSub = (short)(overrides[spriteIdx][subIdx] & 0xFFFF);
                // A negative frame shift hides this operation entirely.
                if (overrideSub >= 0) {
                    int sub = subIdx + overrideSub;
                    if (overrideIdx >= 0) spr = overrideFrames[overrideIdx];
                    spr.paint(g, sub, x + dx, y + dy, flags);
                }
            }
        }
    }

    public final void drawPieceAtWithOverrides(Graphics g, int partIdx, int offset, int x, int y, int[][] overrides, Sprite[] overrideFrames) {
        short pStart = pieceStart[partIdx];
        int pLen = pieceCount[partIdx] & 0xFF;
        int total = 0;

        for (int i = pStart; i < pStart + pLen; i++) {
            int entry = pieces[i];
            int w = entry & 0x0F;

            if (offset >= total && offset < total + w) {
                int op = (entry >> 24) & 0xFF;
                int dx = (entry >> 14) & 0x3FF;
                if (dx > 511) dx -= 1024;
                int dy = (entry >> 4) & 0x3FF;
                if (dy > 511) dy -= 1024;
                drawPartWithOverrides(g, op, x + dx, y + dy, overrides, overrideFrames);
                return;
            }
            total += w;
        }
    }

    /**
     * Total width of a piece's entries, which is the range of offsets that draw something.
     */
    public final int getPieceLength(int group) {
        short pStart = pieceStart[group];
        int pLen = pieceCount[group] & 0xFF;
        int w = 0;
        for (int i = pStart; i < pStart + pLen; i++) w += pieces[i] & 0x0F;
        return w;
    }

    public final int getPieceCount() {
        return pieceStart.length;
    }

    /**
     * Copies into the caller's array so changes made there do not reach the cache.
     */
    public final int[] copyBounds(int[] out, int piece) {
        int[] tmp = getBounds(piece);
        System.arraycopy(tmp, 0, out, 0, 4);
        return out;
    }

    /**
     * Requires ready, because the cache exists only after initBoundsCache; the array returned is
     * the cached one itself.
     */
    public final int[] getBounds(int piece) {
        if (boundsCache[piece] != null) return boundsCache[piece];

        boundsCache[piece] = new int[4];
        short pStart = pieceStart[piece];
        int pLen = pieceCount[piece] & 0xFF;

        for (int i = pStart; i < pStart + pLen; i++) {
            int entry = pieces[i];
            int idx = (entry >> 24) & 0xFF;
            int[] part = computePartBounds(idx);
            int dx = (entry >> 14) & 0x3FF;
            if (dx > 511) dx -= 1024;
            int dy = (entry >> 4) & 0x3FF;
            if (dy > 511) dy -= 1024;
            part[0] += dx;
            part[1] += dy;
            // Covers all entries of the piece, whatever offset is later drawn.
            GameUtil.unionRect(boundsCache[piece], part);
        }
        return boundsCache[piece];
    }

    private int[] computePartBounds(int index) {
        short pStart = opStart[index];
        int pLen = opCount[index] & 0xFF;
        int[] bounds = new int[4];

        for (int i = pStart; i < pStart + pLen; i++) {
            int word = opData[i];
            int spriteIdx, subIdx, flags;
            int dx, dy;

            if (format == 0) {
                spriteIdx = (word >> 29) & 0x07;
                subIdx   = (word >> 21) & 0xFF;
                // Flags play no part here; bounds come from frame sizes and offsets alone.
                flags    = 0;
                dx       = (word >> 9) & 0x1FF;
                if (dx > 255) dx -= 512;
                dy       = word & 0x1FF;
                if (dy > 255) dy -= 512;
            } else if (format == 1) {
                spriteIdx = (word >> 27) & 0x1F;
                subIdx   = (word >> 19) & 0xFF;
                flags    = 0;
                dx       = (word >> 8) & 0xFF;
                if (dx > 127) dx -= 256;
                dy       = word & 0xFF;
                if (dy > 127) dy -= 256;
            } else {
                continue;
            }

            int w = sprites[spriteIdx].getFrameWidth(subIdx);
            int h = sprites[spriteIdx].getFrameHeight(subIdx);

            // A zero width marks the rect as still empty, and later frames extend it. For example,
            // (0,0,10,10) plus a 4 by 20 frame at (-5,2) gives (-5,0,15,22).
            if (bounds[2] == 0) {
                bounds[0] = dx;
                bounds[1] = dy;
                bounds[2] = w;
                bounds[3] = h;
            } else {
                int oldX = bounds[0];
                int oldY = bounds[1];
                bounds[0] = bounds[0] < dx ? bounds[0] : dx;
                bounds[1] = bounds[1] < dy ? bounds[1] : dy;
                bounds[2] = (oldX + bounds[2] > dx + w ? oldX + bounds[2] : dx + w) - bounds[0];
                bounds[3] = (oldY + bounds[3] > dy + h ? oldY + bounds[3] : dy + h) - bounds[1];
            }
        }
        return bounds;
    }

    public final int getSpriteFrameCount(int sprite) {
        return sprites[sprite].getFrameCount();
    }

    public final int getSpriteCount() {
        return sprites.length;
    }
}
