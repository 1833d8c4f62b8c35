package unnamed;

import javax.microedition.lcdui.Font;

public class Widget {
    public int[] attrs;
    public LayoutContainer parent;
    public String name;
    public int extraX;
    public int[] geometry;
    public int gapX;
    public boolean autoSize = true;
    public int extraY;
    public boolean focused;
    public boolean enabled = true;
    public boolean selected;
    public boolean cacheable = true;
    public int gapY;
    public boolean hidden;
    private static final GameUtil idGenerator = new GameUtil();
    public Script stage;
    public int depth;
    public Font font = KeyInput.defaultFont;
    public int[] clipBuf = new int[4];

    static final int X_POS_INDEX = 3;
    static final int Y_POS_INDEX = 4;
    static final int SCREEN_X_INDEX = 7;
    static final int SCREEN_Y_INDEX = 8;
    static final int X_SIZE_INDEX = 5;
    static final int Y_SIZE_INDEX = 6;
    static final int X_MIN_INDEX = 13;
    static final int Y_MIN_INDEX = 15;
    static final int X_IMAGE_SIZE_INDEX = 14;
    static final int Y_IMAGE_SIZE_INDEX = 16;
    static final int TOP_MARGIN_INDEX = 9;
    static final int LEFT_MARGIN_INDEX = 10;
    static final int BOTTOM_MARGIN_INDEX = 11;
    static final int RIGHT_MARGIN_INDEX = 12;
    static final int FOCUS_CHANGE_INDEX = 23;
    static final int SIZE_CHANGE_INDEX = 26;
    static final int OFFSET_X_INDEX = 31;
    static final int OFFSET_Y_INDEX = 32;
    static final int INSTANCE_REF_INDEX = 33;

    public final int[] getName() {
        int clone[] = new int[this.attrs.length];
        System.arraycopy(this.attrs, 0, clone, 0, clone.length);
        return clone;
    }

    public final void copyStateTo(Widget clone) {
        clone.autoSize = autoSize;
        clone.parent = parent;
        clone.name = name;
        clone.hidden = hidden;
        clone.focused = focused;
        clone.selected = selected;
        clone.cacheable = cacheable;
        clone.gapX = gapX;
        clone.gapY = gapY;
        clone.enabled = enabled;
        clone.depth = depth;
        if (geometry != null) {
            clone.geometry = new int[this.geometry.length];
            System.arraycopy(this.geometry, 0, clone.geometry, 0, clone.geometry.length);
        }
        clone.extraX = extraX;
        clone.extraY = extraY;
    }

    public Widget copy(Script stage) {
        Widget clone = new Widget(stage, 0, this.getName(), "");
        this.copyStateTo(clone);
        return clone;
    }

    public static final Object[] cloneMany(Script stage, Widget proto, int n) {
        Object[] clones = new Object[n];
        for (int i = 0; i < n; i++)
            clones[i] = proto.copy(stage).attrs;
        return clones;
    }

    public Widget(Script aStage, int ok, int[] as, String aName) {
        attrs = as;
        name = aName;
        stage = aStage;
        if (attrs[X_MIN_INDEX] == 0)
            attrs[X_MIN_INDEX] = Integer.MAX_VALUE;
        if (attrs[Y_MIN_INDEX] == 0)
            attrs[Y_MIN_INDEX] = Integer.MAX_VALUE;
        this.attrs[29] = this.idGenerator.nextStamp();

        stage.registerPage(this);
        this.attrs[1] = this.attrs[0];
        synchronized (stage.vm) {
            this.attrs[INSTANCE_REF_INDEX] = stage.vm.callWithArg(stage.vm.registerObject((Object) this.attrs));
        }
    }

    public void setFont(Font aFont) {
        font = aFont;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        markDirty();
    }

    public final void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    public final void setGap(int x, int y) {
        gapX = x;
        gapY = y;
    }

    public void translate(int x, int y) {
        attrs[X_POS_INDEX] += x;
        attrs[Y_POS_INDEX] += y;
        attrs[X_POS_INDEX + 4] += x;
        attrs[Y_POS_INDEX + 4] += y;
    }

    public final Root findPanel() {
        if (parent instanceof Root)
            return (Root) parent;
        else if (parent != null)
            return parent.findPanel();
        else
            return null;
    }

    public final void setGeometry(int xp, int yp, int xps, int yps, int ex, int ey, int exs, int eys) {
        geometry = new int[8];
        geometry[0] = xp;
        geometry[1] = yp;
        geometry[2] = xps;
        geometry[3] = yps;
        geometry[4] = ex;
        geometry[5] = ey;
        geometry[6] = exs;
        geometry[7] = eys;
    }

    public void setBounds(int x, int y, int w, int h) {
        setPosition(x, y);
        if (x + w > GameConfig.width)
            w = GameConfig.width - x;
        attrs[X_SIZE_INDEX] = w;
        attrs[Y_SIZE_INDEX] = h;
        if (cacheable && attrs[SIZE_CHANGE_INDEX] != 0)
            synchronized (stage.vm) {
                stage.vm.callHandle(attrs[SIZE_CHANGE_INDEX],
                        new int[]{attrs[INSTANCE_REF_INDEX], x, y, w, h});
            }
    }

    public void setPosition(int x, int y) {
        this.attrs[X_POS_INDEX] = x;
        this.attrs[Y_POS_INDEX] = y;
        this.attrs[SCREEN_X_INDEX] = this.getAbsoluteX();
        this.attrs[SCREEN_Y_INDEX] = this.getAbsoluteY();
    }

    public final void setSize(int w, int h) {
        this.attrs[X_SIZE_INDEX] = w;
        this.attrs[Y_SIZE_INDEX] = h;
    }

    public final void setImageSize(int w, int h) {
        this.attrs[X_IMAGE_SIZE_INDEX] = w;
        this.attrs[Y_IMAGE_SIZE_INDEX] = h;
    }

    public final void setMargins(int l, int r, int t, int b) {
        this.attrs[LEFT_MARGIN_INDEX] = l;
        this.attrs[TOP_MARGIN_INDEX] = t;
        this.attrs[BOTTOM_MARGIN_INDEX] = b;
        this.attrs[RIGHT_MARGIN_INDEX] = r;
    }

    public final int getAbsoluteX() {
        int add = this.attrs[X_POS_INDEX];
        Widget s = this.parent;
        while (s != null) {
            add += s.attrs[X_POS_INDEX];
            s = s.parent;
        }
        return add;
    }

    public final int getAbsoluteY() {
        int add = this.attrs[Y_POS_INDEX];
        Widget s = this.parent;
        while (s != null) {
            add += s.attrs[Y_POS_INDEX];
            s = s.parent;
        }
        return add;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        markDirty();
    }

    public final void markDirty() {
        if (this instanceof Root)
            ((Root) this).dirty = true;
        else {
            Root panel;
            if ((panel = findPanel()) != null)
                panel.dirty = true;
        }
    }

    public final void uncache() {
        synchronized (stage.vm) {
            if (stage.vm.resolveObject(attrs[INSTANCE_REF_INDEX]) != null)
                stage.vm.releaseHandle(attrs[INSTANCE_REF_INDEX]);
        }
    }

    public final boolean isOccluded() {
        LayoutContainer s = parent;
        while (s != null) {
            if (s.overflowing)
                return true;
            else
                s = s.parent;
        }
        return false;
    }

    public final void getBounds(int r[]) {
        if (parent != null) {
            parent.getBounds(parent.clipBuf);
            GameUtil.clipBounds(
                    attrs[SCREEN_X_INDEX] + attrs[OFFSET_X_INDEX],
                    attrs[SCREEN_Y_INDEX] + attrs[OFFSET_Y_INDEX],
                    attrs[X_SIZE_INDEX],
                    attrs[Y_SIZE_INDEX],
                    parent.clipBuf[0],
                    parent.clipBuf[1],
                    parent.clipBuf[2],
                    parent.clipBuf[3],
                    r);
        } else {
            r[0] = attrs[SCREEN_X_INDEX] + attrs[OFFSET_X_INDEX];
            r[1] = attrs[SCREEN_Y_INDEX] + attrs[OFFSET_Y_INDEX];
            r[2] = attrs[X_SIZE_INDEX];
            r[3] = attrs[Y_SIZE_INDEX];
        }
    }
}
