package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawCommand {
    public byte type;
    public String key;
    public int xOffset;
    public int spriteIndex;
    public int rotation;
    public int mode;
    public int cellWidth;
    public int yw;
    public int hitFrames;
    public int borderSin;
    public int wx;
    public int duration;
    public int delay;
    public int frame;
    public boolean rotating;
    public long timestamp;
    public int cachedScale;
    public int[] cachedColors;

    public DrawCommand() {
        this.cachedScale = 0x7FFFFFFF;
        this.cachedColors = new int[0];
    }

    public final void draw(Graphics arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13) {
        switch(this.type) {
            case 0: {
                if(this.cachedScale != arg9) {
                    this.cachedColors = GameUtil.toDigitTokens(arg9);
                    this.cachedScale = arg9;
                }

                GameUtil.drawIcons(arg6, arg7, arg8, this.cachedColors, this.spriteIndex, arg11, arg12, arg13);
                return;
            }
            case 1: {
                GameUtil.drawPercentText(arg6, arg7, arg8, this.key, this.spriteIndex, arg11, arg12, arg13, false);
                return;
            }
            case 2: {
                GameUtil.drawPercentText(arg6, arg7, arg8, this.key, this.spriteIndex, arg11, arg12, arg13, true);
                break;
            }
        }
    }

    public final boolean equals(Object arg4) {
        boolean v0 = false;
        DrawCommand v4 = (DrawCommand)arg4;
        if((v4.type != 0) && (this.type == v4.type) && (this.key != null) && (this.key.equals(v4.key)) && (this.spriteIndex == v4.spriteIndex)) {
            v0 = true;
        }

        return v0;
    }
}
