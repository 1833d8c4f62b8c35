/*
 * Plays frame sequences from a SpriteSheet and tracks which sequence and frame are current. play
 * selects a sequence and its end behaviour, advance ticks the frame counter once per call, and
 * draw renders the current frame with per-sprite frame overrides and any extra effect sprites. A
 * child made by spawnChild reads its source's sequence and frame, so both stay in step while the
 * child keeps its own visibility. setSheet must be called before any method that reads the sheet
 * or the override table.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer {
    /**
     * Shared by all instances; the constructor draws each instance's id from it.
     */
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
    /**
     * One row per sprite of the sheet, null meaning no overrides; each entry packs a replacement
     * in the high 16 bits and an offset in the low 16 bits.
     */
    private int[][] frameOverrides;
    private Sprite[] effects;
    private AnimPlayer source;
    public int alpha;
    public int speed;
    public boolean locked;
    public int depth;
    /**
     * Scratch array of four ints that getFrameValues passes to copyBounds on every call.
     */
    private int[] frameBuffer = new int[4];

    public AnimPlayer(String spriteName) {
        this.spriteName = spriteName;
        this.source = null;
        this.alpha = 192;
        this.speed = 1;
        this.id = AnimPlayer.util.nextCounter();
    }

    public final AnimPlayer copy() {
        AnimPlayer copy = new AnimPlayer(this.spriteName);
        copy.frameCounter = this.frameCounter;
        // Rounds the sequence down to a multiple of 4, so 7 becomes 4 and 4 stays 4. The copy
        // shares the sheet, the override table and the effects array by reference, and starts
        // invisible in play mode 0.
        copy.sequenceIndex = this.sequenceIndex / 4 * 4;
        copy.sheet = this.sheet;
        copy.frameOverrides = this.frameOverrides;
        copy.effects = this.effects;
        return copy;
    }

    public final AnimPlayer spawnChild() {
        AnimPlayer copy = this.copy();
        // A child draws from the source's sequence and frame, and its own advance does nothing.
        copy.source = this;
        return copy;
    }

    public final void setSheet(SpriteSheet spriteSheet) {
        this.sheet = spriteSheet;
        // Replaces any earlier override table with an empty one sized to the new sheet's sprite
        // count.
        this.frameOverrides = new int[spriteSheet.getSpriteCount()][];
    }

    public final void setFrameOverride(int sprite, int frame, int replacement, int offset) {
        // A negative frame clears all overrides for the sprite. A new row is filled with
        // 0xFFFF0000, meaning replacement -1 and offset 0. Replacement 3 with offset -2 stores
        // 0x0003FFFE, because the offset is masked to 16 bits.
        if(frame < 0) {
            this.frameOverrides[sprite] = null;
            return;
        }
        else if(this.frameOverrides[sprite] == null) {
            this.frameOverrides[sprite] = new int[this.sheet.getSpriteFrameCount(sprite)];
            int count = this.frameOverrides[sprite].length;
            int i;
            for(i = 0; i < count; ++i) {
                this.frameOverrides[sprite][i] = 0xFFFF0000;
            }
        }

        this.frameOverrides[sprite][frame] = replacement << 16 | offset & 65535;
    }

    public final void addEffect(String effectName) {
        Sprite effect = GameConfig.assets.loadSprite(effectName, true);
        Vector all = new Vector();
        if(this.effects != null) {
            int i;
            for(i = 0; i < this.effects.length; ++i) {
                all.addElement(this.effects[i]);
            }
        }

        all.addElement(effect);
        // Rebuilds the array one longer on each call, keeping older effects first. Copies made
        // earlier still hold the previous array.
        this.effects = new Sprite[all.size()];
        all.copyInto(this.effects);
    }

    public final void draw(Graphics g, int x, int y) {
        if(this.visible) {
            if(this.source == null) {
                this.sheet.drawPieceAtWithOverrides(g, this.sequenceIndex, this.frameCounter, x, y, this.frameOverrides, this.effects);
            }
            else {
                this.sheet.drawPieceAtWithOverrides(g, this.source.sequenceIndex, this.source.frameCounter, x, y, this.frameOverrides, this.effects);
            }
        }
    }

    public final void drawAt(Graphics g, int part, int x, int y) {
        if(this.visible) {
            this.sheet.drawPartWithOverrides(g, part, x, y, this.frameOverrides, this.effects);
        }
    }

    public final void advance() {
        if((this.source == null) && (this.visible)) {
            ++this.frameCounter;
            // At the end of the piece, mode 0 wraps to frame 0 and modes 1 and 2 hold the last
            // frame. Any other mode leaves the counter past the end.
            if(this.frameCounter >= this.sheet.getPieceLength(this.sequenceIndex)) {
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

                // The listener fires once, the first time the end is reached after play, and only
                // when repeats was positive. finished then stays true until play is called again.
                if((this.repeatCount > 0) && !this.finished) {
                    this.notifyListener(this.repeatCount, this.listener);
                }

                this.finished = true;
            }
        }
    }

    public final boolean isAtEnd() {
        return this.sheet.getPieceCount() >= GameConfig.maxSequenceCount;
    }

    public final int getPieceCount() {
        return this.sheet.getPieceCount();
    }

    public final boolean hasPendingCallback() {
        return ((this.playMode != 0) && (this.repeatCount > 0) && !this.finished) && (this.visible);
    }

    public final void notifyListener(int repeatCount, FrameListener listener) {
        listener.onFrame(repeatCount, this.id);
    }

    public final void play(int sequence, int mode, int repeats, FrameListener listener) {
        // Calling play again with the same sequence and negative repeats keeps the current frame
        // but still updates mode, repeats and listener. With 5 pieces, any negative sequence
        // becomes 4 and 5 or more becomes 0.
        if((sequence != this.sequenceIndex) || (repeats >= 0)) {
            if(sequence < 0) {
                sequence = this.sheet.getPieceCount() - 1;
            }
            else if(sequence >= this.sheet.getPieceCount()) {
                sequence = 0;
            }

            this.sequenceIndex = sequence;
            this.frameCounter = 0;
            this.finished = false;
        }

        this.playMode = mode;
        this.repeatCount = repeats;
        this.listener = listener;
    }

    public final int[] getFrameData() {
        return this.sheet.getBounds(this.sequenceIndex);
    }

    public final int[] getFrameValues(int sequence) {
        int[] bounds;
        // A negative sequence reads the bounds of the current sequence.
        if(sequence < 0) {
            bounds = this.sheet.copyBounds(this.frameBuffer, this.sequenceIndex);
        }
        else {
            bounds = this.sheet.copyBounds(this.frameBuffer, sequence);
        }

        return bounds;
    }

    public final boolean equals(Object other) {
        boolean equal;
        if((other instanceof AnimPlayer)) {
            // Two players are equal whenever their sprite names match, whatever their state.
            if((((AnimPlayer)other).spriteName.equals(this.spriteName))) {
                equal = true;
                return equal;
            }

            equal = false;
        }
        else {
            equal = super.equals(other);
        }

        return equal;
    }
}
