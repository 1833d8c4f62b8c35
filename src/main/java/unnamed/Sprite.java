/*
 * Draws numbered frames taken from a grid over one image, from a whole PNG, or from an Animation.
 * Each frame's source rectangle is packed into one long: x in bits 48-63, y in 32-47, width in
 * 16-31 and height in 0-15, with the top two bits of the x field choosing which image to draw
 * from. Animations that are not plain frames are kept and paint themselves. Otherwise paint
 * decodes the rectangle, shifts the position for the anchor and calls drawRegion.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * Non-null only for animations that paint themselves; paint and the frame count and size
     * queries delegate to it when it is set.
     */
    public Animation   animation;
    public Image[] images;  // used by standard sprites
    public int     frameCount; // used by standard sprites
    public long[] frameRects;

    public Sprite( String filename, int nRows, int nCols )
    {
        byte[] data = GameConfig.cacheStore.get(filename);
        Image image = Image.createImage(data, 0, data.length);
        int w = image.getWidth();
        int h = image.getHeight();

        // Integer division, so pixels beyond nCols times frameWidth, or nRows times frameHeight,
        // belong to no frame.
        int frameWidth = w / nCols;
        int frameHeight = h / nRows;
        buildFrames(image, frameWidth, frameHeight, nRows, nCols);
    }

    /**
     * Frames are numbered row by row, e.g. nCols 4 with 32x16 frames puts frame 5 at column 1, row
     * 1, so x 32 and y 16. The image index bits stay zero, so every frame comes from images[0].
     */
    private void buildFrames( Image image, int frameWidth, int frameHeight, int nRows, int nCols )
    {
        this.images = new Image[] { image };
        this.frameCount = nRows * nCols;
        this.frameRects = new long[frameCount];

        long frm_width = frameWidth;
        long frm_height = frameHeight;

        for ( int i = 0; i < frameCount; i++ )
        {
            int col =  i % nCols;
            int row = i / nCols;
            long frm_x = col * frm_width;
            long frm_y = row * frm_height;

            this.frameRects[i] = (frm_x << 48) | (frm_y << 32) | (frm_width << 16) | frm_height;
        }
    }

    //  load data from animation
    private void loadFrames( Animation anim )
    {
        // frameData holds two ints per frame: x in the high 16 bits and y in the low 16 of the
        // first, then width and height the same way in the second. The top two bits of x pass
        // through as an index into anim.images.
        this.images = anim.images;
        int[] fData = anim.frameData;

        this.frameCount = fData.length >> 1;
        this.frameRects = new long[frameCount];

        for ( int i = 0; i < frameCount; i++ )
        {
            long frm_x = (fData[i << 1] >> 16) & 0xFFFF;
            long frm_y = (fData[i << 1] & 0xFFFF);
            long frm_width = (fData[(i << 1) + 1] >> 16) & 0xFFFF;
            long frm_height = (fData[(i << 1) + 1] & 0xFFFF);

            this.frameRects[i] = (frm_x << 48) | (frm_y << 32) | (frm_width << 16) | frm_height;
        }
    }

    public Sprite( String filename ) throws IOException
    {
        byte[] data = GameConfig.cacheStore.get(filename);
        // PNG signature: a single image, otherwise animation data
        if ( data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71 )
        {
            Image image = Image.createImage(data, 0, data.length);
            buildFrames(image, image.getWidth(), image.getHeight(), 1, 1);
        }
        else
        {
            this.animation = new Animation(new ByteArrayInputStream(data));
            // Plain frames are turned into packed rectangles and the Animation is dropped, so
            // paint takes the rectangle path.
            if ( this.animation.plainFrames )
            {
                loadFrames(this.animation);
                this.animation = null;
            }
        }
    }

    /**
     * Same as the filename constructor, but for bytes already in memory.
     */
    public Sprite( byte[] data ) throws IOException
    {
        if ( data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71 )
        {
            Image image = Image.createImage(data, 0, data.length);
            buildFrames(image, image.getWidth(), image.getHeight(), 1, 1);
        }
        else
        {
            this.animation = new Animation(new ByteArrayInputStream(data));
            if ( this.animation.plainFrames )
            {
                loadFrames(this.animation);
                this.animation = null;
            }
        }
    }

    public final void paint( Graphics g, int n, int x, int y )
    {
        paint(g, n, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint( Graphics g, int n, int x, int y, int flipmode )
    {
        paint(g, n, x, y, flipmode, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint( Graphics g, int n, int x, int y, int flipmode, int anchor )
    {
        int paintX = x, paintY = y;

        if ( this.animation != null ) // anime
        {
            GameConfig.drawCount++;
            this.animation.paint(g, n, x, y, flipmode, anchor);
        }
        else
        {
            long fr = frameRects[n];

            // Frame x must stay below 16384, since the bits above that are read back as the image
            // index.
            short frmData = (short) (fr >> 48);
            byte imgIdx = (byte) ((frmData >> 14) & 3);
            short fx = (short) (frmData & 0x3FFF);
            short fy = (short) (fr >> 32);
            short fw = (short) (fr >> 16);
            short fh = (short) (fr);

            // flipmode values 4 to 7 are the MIDP transforms that rotate by 90 degrees, so the
            // drawn width is the frame height; e.g. a 32x16 frame anchored HCENTER|VCENTER shifts
            // by 16 and 8 at flipmode 0 but by 8 and 16 at flipmode 5.
            if ( flipmode < 4 )
            {
                if ( (anchor & Graphics.HCENTER) > 0 )
                    paintX -= fw / 2;
                else if ( (anchor & Graphics.RIGHT) > 0 )
                    paintX -= fw;
                if ( (anchor & Graphics.VCENTER) > 0 )
                    paintY -= fh / 2;
                else if ( (anchor & Graphics.BOTTOM) > 0 )
                    paintY -= fh;
            }
            else
            {
                if ( (anchor & Graphics.HCENTER) > 0 )
                    paintX -= fh / 2;
                else if ( (anchor & Graphics.RIGHT) > 0 )
                    paintX -= fh;
                if ( (anchor & Graphics.VCENTER) > 0 )
                    paintY -= fw / 2;
                else if ( (anchor & Graphics.BOTTOM) > 0 )
                    paintY -= fw;
            }

            // The anchor has already been applied, so the region is drawn from its top-left
            // corner.
            drawRegion(g, images[imgIdx], n, fx, fy, fw, fh, flipmode, paintX, paintY);
        }
    }

    public final int getFrameCount()
    {
        if ( this.animation != null )
            return this.animation.getFrameCount();
        return this.frameCount;
    }

    public final int getFrameWidth( int n )
    {
        if ( this.animation != null )
        {
            return this.animation.getFrameWidth(n);
        }
        // Width sits in bits 16-31 of the packed rectangle.
        return (int) (this.frameRects[n] >> 16 & 0xFFFF);
    }

    public final int getFrameHeight( int n )
    {
        if ( this.animation != null )
            return this.animation.getFrameHeight(n);
        return (int) (this.frameRects[n] & 0xFFFF);
    }

    /**
     * Counts each drawn region in GameConfig.drawCount before drawing it.
     */
    public final void drawRegion( Graphics g, Image image, int n, int fx, int fy, int fw, int fh, int flipmode, int paintX, int paintY )
    {
        GameConfig.drawCount++;
        g.drawRegion(image, fx, fy, fw, fh, flipmode, paintX, paintY, Graphics.TOP | Graphics.LEFT);
    }

}
