package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer {
    private static GameUtil util = new GameUtil();
    private SpriteSheet sheet;
    private int sequenceIndex;
    private int frameCounter;
    public boolean visible;
    private boolean finished;
    public String spriteName;
    private int repeatCount;
    private FrameListener listener;
    public int id;
    private int playMode;
    private int[][] colorOverrides;
    private Sprite[] effects;
    private AnimPlayer source;
    public int alpha;
    public int speed;
    public boolean locked;
    public int depth;
    private int[] frameBuffer = new int[4];

    public AnimPlayer(String arg3) {
        this.spriteName = arg3;
        this.source = null;
        this.alpha = 192;
        this.speed = 1;
        this.id = AnimPlayer.util.nextCounter();
    }

    public final AnimPlayer copy() {
        AnimPlayer v0 = new AnimPlayer(this.spriteName);
        v0.frameCounter = this.frameCounter;
        v0.sequenceIndex = this.sequenceIndex / 4 * 4;
        v0.sheet = this.sheet;
        v0.colorOverrides = this.colorOverrides;
        v0.effects = this.effects;
        return v0;
    }

    public final AnimPlayer spawnChild() {
        AnimPlayer v0 = this.copy();
        v0.source = this;
        return v0;
    }

    public final void setSheet(SpriteSheet arg3) {
        this.sheet = arg3;
        this.colorOverrides = new int[arg3.getFrameCount()][];
    }

    public final void setColorAt(int arg4, int arg5, int arg6, int arg7) {
        if(arg5 < 0) {
            this.colorOverrides[arg4] = null;
            return;
        }
        else if(this.colorOverrides[arg4] == null) {
            this.colorOverrides[arg4] = new int[this.sheet.getFrameWidth(arg4)];
            int v1 = this.colorOverrides[arg4].length;
            int v0;
            for(v0 = 0; v0 < v1; ++v0) {
                this.colorOverrides[arg4][v0] = 0xFFFF0000;
            }
        }

        this.colorOverrides[arg4][arg5] = arg6 << 16 | arg7 & 65535;
    }

    public final void addEffect(String arg4) {
        Sprite v0 = GameConfig.assets.loadSprite(arg4, true);
        Vector v4 = new Vector();
        if(this.effects != null) {
            int v1;
            for(v1 = 0; v1 < this.effects.length; ++v1) {
                v4.addElement(this.effects[v1]);
            }
        }

        v4.addElement(v0);
        this.effects = new Sprite[v4.size()];
        v4.copyInto(this.effects);
    }

    public final void draw(Graphics arg8, int arg9, int arg10) {
        if(this.visible) {
            if(this.source == null) {
                this.sheet.drawPieceAtWithOverrides(arg8, this.sequenceIndex, this.frameCounter, arg9, arg10, this.colorOverrides, this.effects);
            }
            else {
                this.sheet.drawPieceAtWithOverrides(arg8, this.source.sequenceIndex, this.source.frameCounter, arg9, arg10, this.colorOverrides, this.effects);
            }
        }
    }

    public final void drawAt(Graphics arg4, int arg5, int arg6, int arg7) {
        if(this.visible) {
            this.sheet.drawPartWithOverrides(arg4, arg5, arg6, arg7, this.colorOverrides, this.effects);
        }
    }

    public final void advance() {
        if((this.source == null) && (this.visible)) {
            ++this.frameCounter;
            if(this.frameCounter >= this.sheet.getGroupWidth(this.sequenceIndex)) {
                switch(this.playMode) {
                    case 0: {
                        this.frameCounter = 0;
                        break;
                    }
                    case 1: 
                    case 2: {
                        --this.frameCounter;
                        break;
                    }
                }

                if((this.repeatCount > 0) && !this.finished) {
                    this.notifyListener(this.repeatCount, this.listener);
                }

                this.finished = true;
            }
        }
    }

    public final boolean isAtEnd() {
        return this.sheet.getPartCount() >= GameConfig.maxSequenceCount?true:false;
    }

    public final int getFrameCount() {
        return this.sheet.getPartCount();
    }

    public final boolean hasPendingCallback() {
        boolean v0 = ((this.playMode != 0) && (this.repeatCount > 0) && !this.finished) && (this.visible)?true:false;
        return v0;
    }

    public final void notifyListener(int arg1, FrameListener arg2) {
        arg2.onFrame(arg1, this.id);
    }

    public final void play(int arg2, int arg3, int arg4, FrameListener arg5) {
        if((arg2 != this.sequenceIndex) || (arg4 >= 0)) {
            if(arg2 < 0) {
                arg2 = this.sheet.getPartCount() - 1;
            }
            else if(arg2 >= this.sheet.getPartCount()) {
                arg2 = 0;
            }

            this.sequenceIndex = arg2;
            this.frameCounter = 0;
            this.finished = false;
        }

        this.playMode = arg3;
        this.repeatCount = arg4;
        this.listener = arg5;
    }

    public final int[] getFrameData() {
        return this.sheet.getBounds(this.sequenceIndex);
    }

    public final int[] getFrameValues(int arg4) {
        int[] v4_1;
        if(arg4 < 0) {
            v4_1 = this.sheet.copyBounds(this.frameBuffer, this.sequenceIndex);
        }
        else {
            v4_1 = this.sheet.copyBounds(this.frameBuffer, arg4);
        }

        return v4_1;
    }

    public final boolean equals(Object arg3) {
        boolean v0;
        if((arg3 instanceof AnimPlayer)) {
            if((((AnimPlayer)arg3).spriteName.equals(this.spriteName))) {
                v0 = true;
                return v0;
            }

            v0 = false;
        }
        else {
            v0 = super.equals(arg3);
        }

        return v0;
    }
}
