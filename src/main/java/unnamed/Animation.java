package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite's frame table: byte flags (bit 0: plain frames, which Sprite unpacks itself), byte image
 * count, each image as int length and PNG bytes, short frame count, and two ints a frame:
 * x << 16 | y (the image index in the top two bits of x) and width << 16 | height.
 */
public final class Animation {
    public Image[] images;
    public int[] frameData;
    public boolean plainFrames;

    public Animation(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        plainFrames = (in.readByte() & 1) != 0;
        images = new Image[in.readByte()];
        for (int i = 0; i < images.length; i++) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            images[i] = Image.createImage(png, 0, png.length);
        }
        // The file gives a frame count, and each frame takes two ints.
        frameData = new int[in.readShort() * 2];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = in.readInt();
        }
    }

    public final int getFrameCount() {
        return frameData.length >> 1;
    }

    public final int getFrameWidth(int n) {
        // The unsigned shift keeps widths up to 65535 positive.
        return frameData[(n << 1) + 1] >>> 16;
    }

    public final int getFrameHeight(int n) {
        return frameData[(n << 1) + 1] & 0xFFFF;
    }

    public final void paint(Graphics g, int n, int x, int y, int flipmode, int anchor) {
        // x shares its 16 bits with the image index, so only the low 14 bits are the x offset. For
        // example, 0x40100020 gives image 1, x 16 and y 32.
        int fx = (frameData[n << 1] >>> 16) & 0x3FFF;
        int fy = frameData[n << 1] & 0xFFFF;
        // The top two bits pick the image, so a sheet may have at most four images (index 0 to 3).
        Image image = images[frameData[n << 1] >>> 30];
        g.drawRegion(image, fx, fy, getFrameWidth(n), getFrameHeight(n), flipmode, x, y, anchor);
    }
}
