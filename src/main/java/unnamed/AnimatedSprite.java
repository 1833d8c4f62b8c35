package unnamed;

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

    public AnimatedSprite(Script stage, int type, int[] attrs, String prefix) {
        super(stage, type, attrs, prefix);
    }

    public final Widget copy(Script stage) {
        AnimatedSprite clone = new AnimatedSprite(stage, 0, this.getName(), this.name);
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

    public final void setFrameData(int[] p, String s, int ni, int x, int y) {
        this.fillPattern = p;
        if (s != null) {
            this.frames = (Sprite) GameUtil.getValue(s);
            this.setFrameIndex(ni);
            offsetX = x;
            offsetY = y;
        }
    }

    public final void setLabel(String s, int ii, int ia, int ox, int oy) {
        this.labelFrames = (Sprite) GameUtil.getValue(s);
        labelIndex = ii;
        labelAnchor = ia;
        labelOffsetX = ox;
        labelOffsetY = oy;
    }

    public final void setFrameIndex(int id) {
        frameIndex = id;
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
        if (this.frames != null && frameIndex >= 0) {
            this.frames.paint(KeyInput.graphics, this.frameIndex,
                    (super.bounds[Widget.OFFSET_X_INDEX] + super.bounds[Widget.SCREEN_X_INDEX]) +
                            (super.bounds[Widget.X_SIZE_INDEX] / 2),
                    (super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX]) +
                            (super.bounds[Widget.Y_SIZE_INDEX] / 2),
                    this.offsetX, this.offsetY);
        }

        if (this.labelFrames != null && labelIndex >= 0 && value > 0)
            GameUtil.drawGlyphString(KeyInput.graphics, this.labelFrames, this.labelIndex,
                    new Integer(value).toString(),
                    (super.bounds[Widget.OFFSET_X_INDEX] + super.bounds[Widget.SCREEN_X_INDEX] +
                            super.bounds[Widget.X_SIZE_INDEX]) - this.labelOffsetX,
                    (super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX] +
                            super.bounds[Widget.Y_SIZE_INDEX]) - this.labelOffsetY,
                    this.labelAnchor,
                    40);

        if (this.showOverlay) {
            GameUtil.fillTileRect(KeyInput.graphics, this.overlayFrame,
                    super.bounds[Widget.OFFSET_X_INDEX] + super.bounds[Widget.SCREEN_X_INDEX],
                    super.bounds[Widget.OFFSET_Y_INDEX] + super.bounds[Widget.SCREEN_Y_INDEX],
                    super.bounds[Widget.X_SIZE_INDEX],
                    super.bounds[Widget.Y_SIZE_INDEX]);
        }
        KeyInput.graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
    }
}
