/*
 * Holds one cached floating-text draw command: type 0 draws a number as digit icons, and types 1
 * and 2 draw the text in key through drawPercentText with its last flag false or true. The icons
 * and text use the command's own style field, and value matters only for type 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawCommand {
    public byte type;
    public String key;
    public int value;
    public int style;
    public int rise;
    public int mode;
    public int directionX;
    public int floatSpeed;
    public int riseFrames;
    public int holdFrames;
    public int riseSpeed;
    public int duration;
    public int delay;
    public int frame;
    public boolean animated;
    public long timestamp;
    public int cachedValue;
    public int[] cachedDigits;

    public DrawCommand() {
        // Starting at Integer.MAX_VALUE makes the first draw of any other value build the digit
        // tokens.
        this.cachedValue = Integer.MAX_VALUE;
        this.cachedDigits = new int[0];
    }

    public final void draw(Graphics g, int x, int y, int value, int style, int rise, int percent, int frame) {
        switch(this.type) {
            case 0: {
                if(this.cachedValue != value) {
                    this.cachedDigits = GameUtil.toDigitTokens(value);
                    this.cachedValue = value;
                }

                GameUtil.drawIcons(g, x, y, this.cachedDigits, this.style, rise, percent, frame);
                return;
            }
            case 1: {
                GameUtil.drawPercentText(g, x, y, this.key, this.style, rise, percent, frame, false);
                return;
            }
            case 2: {
                GameUtil.drawPercentText(g, x, y, this.key, this.style, rise, percent, frame, true);
                break;
            }
        }
    }

    public final boolean equals(Object other) {
        boolean equal = false;
        DrawCommand command = (DrawCommand)other;
        // Commands of type 0 are never equal; others match on type, key and style alone. The
        // argument is cast without a type check.
        if((command.type != 0) && (this.type == command.type) && (this.key != null) && (this.key.equals(command.key)) && (this.style == command.style)) {
            equal = true;
        }

        return equal;
    }
}
