/*
 * A widget that paints up to four layers inside its bounds: a border from fillPattern, a centred
 * sprite frame, a glyph number for value in the bottom-right corner, and a tiled overlay.
 * setFrameData and setLabel look sprites up by name through GameUtil.getValue, and setFrameIndex
 * sizes the bounds from the chosen frame. update draws the layers in that order on
 * KeyInput.graphics. It clips first when an ancestor overflows and always resets the clip to the
 * full screen afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Widget implements Paintable {
    public Sprite labelFrames;
    public Sprite frames;
    public int offsetY;
    public int offsetX;
    public int overlayFrame;
    public int labelOffsetY;
    public int labelOffsetX;
    public int labelAnchor;
    public int labelIndex;
    public int frameIndex;
    public int value;
    public boolean showOverlay;
    public int[] fillPattern;

    public AnimatedSprite(Script owner, int id, int[] initialBounds, String name) {
        super(owner, id, initialBounds, name);
    }

    public final Widget copy(Script owner) {
        // The clone gets id 0, its own bounds array and its own copy of the fill pattern, while
        // the Sprite references are shared with this widget.
        AnimatedSprite clone = new AnimatedSprite(owner, 0, this.copyBounds(), this.name);
        super.copyStateTo(clone);
        if (this.fillPattern != null) {
            clone.fillPattern = new int[this.fillPattern.length];
            System.arraycopy(this.fillPattern, 0, clone.fillPattern, 0, clone.fillPattern.length);
        }
        clone.frames = this.frames;
        clone.frameIndex = this.frameIndex;
        clone.offsetX = this.offsetX;
        clone.offsetY = this.offsetY;
        clone.labelFrames = this.labelFrames;
        clone.labelIndex = this.labelIndex;
        clone.labelAnchor = this.labelAnchor;
        clone.labelOffsetX = this.labelOffsetX;
        clone.labelOffsetY = this.labelOffsetY;
        clone.value = this.value;
        clone.overlayFrame = this.overlayFrame;
        clone.showOverlay = this.showOverlay;
        return clone;
    }

    /**
     * When spriteName is null only the fill pattern changes; the sprite, frame index and offsets
     * keep their earlier values.
     */
    public final void setFrameData(int[] fillPattern, String spriteName, int frame, int x, int y) {
        this.fillPattern = fillPattern;
        if (spriteName != null) {
            this.frames = (Sprite) GameUtil.getValue(spriteName);
            this.setFrameIndex(frame);
            offsetX = x;
            offsetY = y;
        }
    }

    public final void setLabel(String spriteName, int index, int anchor, int x, int y) {
        this.labelFrames = (Sprite) GameUtil.getValue(spriteName);
        labelIndex = index;
        labelAnchor = anchor;
        labelOffsetX = x;
        labelOffsetY = y;
    }

    /**
     * A negative index leaves the bounds alone and turns frame painting off in update; a
     * non-negative one needs frames to be set. The image size is taken from the frame, and the
     * widget size copies it only while the X size is still zero, so a size set earlier wins. For
     * example, a 16x24 frame on a zero-size widget gives it size 16x24.
     */
    public final void setFrameIndex(int index) {
        frameIndex = index;
        if (frameIndex >= 0) {
            super.bounds[Widget.X_IMAGE_SIZE_INDEX] = this.frames.getFrameWidth(frameIndex);
            super.bounds[Widget.Y_IMAGE_SIZE_INDEX] = this.frames.getFrameHeight(frameIndex);
            if (super.bounds[Widget.X_SIZE_INDEX] == 0) {
                super.bounds[Widget.X_SIZE_INDEX] = super.bounds[Widget.X_IMAGE_SIZE_INDEX];
                super.bounds[Widget.Y_SIZE_INDEX] = super.bounds[Widget.Y_IMAGE_SIZE_INDEX];
            }
        }
    }

    public final void setOverlay(boolean show, int frameIdx) {
        showOverlay = show;
        overlayFrame = frameIdx;
    }

    public final void update() {
        // The clip is the widget's rectangle intersected with its ancestors' visible areas, so
        // nothing spills outside an overflowing container.
        if (this.isOccluded()) {
            this.getBounds(this.clipBuf);
            KeyInput.graphics.setClip(
                    this.clipBuf[0], this.clipBuf[1], this.clipBuf[2], this.clipBuf[3]);
        }
        if (this.fillPattern != null) {
            GameUtil.drawBorder(KeyInput.graphics,
                    super.bounds[Widget.OFFSET_X_INDEX] +
                            super.bounds[Widget.SCREEN_X_INDEX],
                    super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX],
                    super.bounds[Widget.X_SIZE_INDEX],
                    super.bounds[Widget.Y_SIZE_INDEX],
                    this.fillPattern);
        }
        // The frame is drawn at the widget's centre: at screen x 40, offset 0 and width 20, the
        // centre x is 50. offsetX and offsetY are passed on to the sprite.
        if (this.frames != null && frameIndex >= 0) {
            this.frames.paint(KeyInput.graphics, this.frameIndex,
                    (super.bounds[Widget.OFFSET_X_INDEX] + super.bounds[Widget.SCREEN_X_INDEX]) +
                            (super.bounds[Widget.X_SIZE_INDEX] / 2),
                    (super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX]) +
                            (super.bounds[Widget.Y_SIZE_INDEX] / 2),
                    this.offsetX, this.offsetY);
        }

        // A value of 0 or less shows no number. The text is anchored at the bottom-right corner,
        // moved inwards by the label offsets.
        if (this.labelFrames != null && labelIndex >= 0 && value > 0)
            GameUtil.drawGlyphString(KeyInput.graphics, this.labelFrames, this.labelIndex,
                    new Integer(value).toString(),
                    (super.bounds[Widget.OFFSET_X_INDEX] + super.bounds[Widget.SCREEN_X_INDEX] +
                            super.bounds[Widget.X_SIZE_INDEX]) - this.labelOffsetX,
                    (super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX] +
                            super.bounds[Widget.Y_SIZE_INDEX]) - this.labelOffsetY,
                    this.labelAnchor,
                    Graphics.BOTTOM | Graphics.RIGHT);

        if (this.showOverlay) {
            GameUtil.fillTileRect(KeyInput.graphics, this.overlayFrame,
                    super.bounds[Widget.OFFSET_X_INDEX] + super.bounds[Widget.SCREEN_X_INDEX],
                    super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX],
                    super.bounds[Widget.X_SIZE_INDEX],
                    super.bounds[Widget.Y_SIZE_INDEX]);
        }
        // Without this reset, the clip set above would still apply to whatever is drawn next.
        KeyInput.graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
    }
}
