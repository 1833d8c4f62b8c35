/*
 * Base of the UI tree: each widget keeps its layout state in an int array, bounds, which is
 * registered with the script VM so scripts work on the same values. The index constants name the
 * slots for position, size, screen position, margins, offsets and handler handles. Position
 * changes keep the screen slots equal to the sum of positions up the parent chain. Enabling or
 * focusing a widget marks the nearest Root dirty so its release targets are rebuilt, and copies
 * get a fresh bounds array and registration.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Widget {
    public int[] bounds;
    public LayoutContainer parent;
    public String name;
    public int scrollSpan;
    public int[] geometry;
    public int gapX;
    public boolean fitToContent = true;
    public int extraY;
    public boolean focused;
    public boolean enabled = true;
    public boolean selected;
    public boolean cacheable = true;
    public int gapY;
    public boolean excluded;
    /**
     * Supplies the per-instance counter that the constructor writes into bounds[29].
     */
    private static final GameUtil idGenerator = new GameUtil();
    public Script script;
    public int depth;
    public Font font = KeyInput.defaultFont;
    public int[] clipBuf = new int[4];

    static final int X_POS_INDEX = 3;
    static final int Y_POS_INDEX = 4;
    static final int SCREEN_X_INDEX = 7;
    static final int SCREEN_Y_INDEX = 8;
    static final int X_SIZE_INDEX = 5;
    static final int Y_SIZE_INDEX = 6;
    static final int X_MAX_INDEX = 13;
    static final int Y_MAX_INDEX = 15;
    static final int X_IMAGE_SIZE_INDEX = 14;
    static final int Y_IMAGE_SIZE_INDEX = 16;
    static final int LEFT_MARGIN_INDEX = 9;
    static final int TOP_MARGIN_INDEX = 10;
    static final int RIGHT_MARGIN_INDEX = 11;
    static final int BOTTOM_MARGIN_INDEX = 12;
    static final int FOCUS_CHANGE_INDEX = 23;
    static final int SIZE_CHANGE_INDEX = 26;
    static final int OFFSET_X_INDEX = 31;
    static final int OFFSET_Y_INDEX = 32;
    static final int INSTANCE_REF_INDEX = 33;

    /**
     * Each copy gets its own array, so a clone's layout changes leave the original untouched.
     */
    public final int[] copyBounds() {
        int clone[] = new int[this.bounds.length];
        System.arraycopy(this.bounds, 0, clone, 0, clone.length);
        return clone;
    }

    /**
     * Copies the flags, gaps, depth, geometry and scroll fields but not bounds or font; geometry
     * gets its own array, while parent is shared.
     */
    public final void copyStateTo(Widget clone) {
        clone.fitToContent = fitToContent;
        clone.parent = parent;
        clone.name = name;
        clone.excluded = excluded;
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
        clone.scrollSpan = scrollSpan;
        clone.extraY = extraY;
    }

    public Widget copy(Script script) {
        Widget clone = new Widget(script, 0, this.copyBounds(), "");
        this.copyStateTo(clone);
        return clone;
    }

    /**
     * Returns each clone's bounds array rather than the widget itself; every clone still registers
     * with the script and the VM in its constructor, so n clones make n registrations.
     */
    public static final Object[] cloneMany(Script script, Widget proto, int n) {
        Object[] clones = new Object[n];
        for (int i = 0; i < n; i++)
            clones[i] = proto.copy(script).bounds;
        return clones;
    }

    /**
     * The caller's array is used as is, not copied. A zero maximum size means unbounded and
     * becomes Integer.MAX_VALUE, and bounds[1] starts equal to bounds[0]. The handle returned by
     * callWithArg is stored at INSTANCE_REF_INDEX, and later handler calls pass it back as this
     * widget's identity.
     */
    public Widget(Script owner, int id, int[] initialBounds, String widgetName) {
        bounds = initialBounds;
        name = widgetName;
        script = owner;
        if (bounds[X_MAX_INDEX] == 0)
            bounds[X_MAX_INDEX] = Integer.MAX_VALUE;
        if (bounds[Y_MAX_INDEX] == 0)
            bounds[Y_MAX_INDEX] = Integer.MAX_VALUE;
        this.bounds[29] = this.idGenerator.nextCounter();

        script.registerPage(this);
        this.bounds[1] = this.bounds[0];
        synchronized (script.vm) {
            this.bounds[INSTANCE_REF_INDEX] = script.vm.callWithArg(script.vm.registerObject(this.bounds));
        }
    }

    public void setFont(Font aFont) {
        font = aFont;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        markDirty();
    }

    /**
     * Visibility and ignoring share one flag, so setVisible(false) and setIgnored(true) have the
     * same effect.
     */
    public final void setVisible(boolean visible) {
        this.excluded = !visible;
    }

    public final void setIgnored(boolean ignored) {
        this.excluded = ignored;
    }

    public final void setGap(int x, int y) {
        gapX = x;
        gapY = y;
    }

    public void translate(int x, int y) {
        bounds[X_POS_INDEX] += x;
        bounds[Y_POS_INDEX] += y;
        bounds[SCREEN_X_INDEX] += x;
        bounds[SCREEN_Y_INDEX] += y;
    }

    /**
     * Climbs the parents to the nearest Root; returns null when there is no Root above this
     * widget.
     */
    public final Root findPanel() {
        if (parent instanceof Root)
            return (Root) parent;
        else if (parent != null)
            return parent.findPanel();
        else
            return null;
    }

    public final void setGeometry(int column, int row, int columnSpan, int rowSpan, int insetTop, int insetBottom, int insetLeft, int insetRight) {
        geometry = new int[8];
        geometry[0] = column;
        geometry[1] = row;
        geometry[2] = columnSpan;
        geometry[3] = rowSpan;
        geometry[4] = insetTop;
        geometry[5] = insetBottom;
        geometry[6] = insetLeft;
        geometry[7] = insetRight;
    }

    /**
     * Width is cut so the right edge stays on screen: x 200 and w 80 on a 240-wide screen give w
     * 40. Height is not clamped. The size handler gets the instance handle and the final x, y, w
     * and h, and only cacheable widgets call it.
     */
    public void setBounds(int x, int y, int w, int h) {
        moveTo(x, y);
        if (x + w > GameConfig.width)
            w = GameConfig.width - x;
        bounds[X_SIZE_INDEX] = w;
        bounds[Y_SIZE_INDEX] = h;
        if (cacheable && bounds[SIZE_CHANGE_INDEX] != 0)
            synchronized (script.vm) {
                script.vm.callHandle(bounds[SIZE_CHANGE_INDEX],
                        new int[]{bounds[INSTANCE_REF_INDEX], x, y, w, h});
            }
    }

    /**
     * The screen slots must be set after the local ones, because getAbsoluteX and getAbsoluteY
     * start from this widget's new position.
     */
    public void moveTo(int x, int y) {
        this.bounds[X_POS_INDEX] = x;
        this.bounds[Y_POS_INDEX] = y;
        this.bounds[SCREEN_X_INDEX] = this.getAbsoluteX();
        this.bounds[SCREEN_Y_INDEX] = this.getAbsoluteY();
    }

    public void setSize(int w, int h) {
        this.bounds[X_SIZE_INDEX] = w;
        this.bounds[Y_SIZE_INDEX] = h;
    }

    public final void setImageSize(int w, int h) {
        this.bounds[X_IMAGE_SIZE_INDEX] = w;
        this.bounds[Y_IMAGE_SIZE_INDEX] = h;
    }

    public final void setMargins(int top, int bottom, int left, int right) {
        this.bounds[TOP_MARGIN_INDEX] = top;
        this.bounds[LEFT_MARGIN_INDEX] = left;
        this.bounds[RIGHT_MARGIN_INDEX] = right;
        this.bounds[BOTTOM_MARGIN_INDEX] = bottom;
    }

    /**
     * For example, position 10 inside a parent at 20 whose own parent is at 5 gives 35.
     */
    public final int getAbsoluteX() {
        int position = this.bounds[X_POS_INDEX];
        Widget ancestor = this.parent;
        while (ancestor != null) {
            position += ancestor.bounds[X_POS_INDEX];
            ancestor = ancestor.parent;
        }
        return position;
    }

    public final int getAbsoluteY() {
        int position = this.bounds[Y_POS_INDEX];
        Widget ancestor = this.parent;
        while (ancestor != null) {
            position += ancestor.bounds[Y_POS_INDEX];
            ancestor = ancestor.parent;
        }
        return position;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        markDirty();
    }

    /**
     * Only a Root's dirty flag changes, so a widget with no Root above it marks nothing.
     */
    public final void markDirty() {
        if (this instanceof Root)
            ((Root) this).dirty = true;
        else {
            Root panel;
            if ((panel = findPanel()) != null)
                panel.dirty = true;
        }
    }

    /**
     * The handle is released only while it still resolves to an object.
     */
    public final void dispose() {
        synchronized (script.vm) {
            if (script.vm.resolveObject(bounds[INSTANCE_REF_INDEX]) != null)
                script.vm.releaseHandle(bounds[INSTANCE_REF_INDEX]);
        }
    }

    /**
     * True as soon as any ancestor container is overflowing; update uses this to decide whether to
     * clip.
     */
    public final boolean isOccluded() {
        LayoutContainer ancestor = parent;
        while (ancestor != null) {
            if (ancestor.overflowing)
                return true;
            else
                ancestor = ancestor.parent;
        }
        return false;
    }

    /**
     * Fills r with x, y, width and height of the visible area. Without a parent this is the
     * widget's own rectangle at screen position plus offset. Otherwise the parent's visible area
     * is first worked out, recursively, into the parent's clipBuf and then intersected with this
     * rectangle.
     */
    public final void getBounds(int r[]) {
        if (parent != null) {
            parent.getBounds(parent.clipBuf);
            GameUtil.intersectRect(
                    bounds[SCREEN_X_INDEX] + bounds[OFFSET_X_INDEX],
                    bounds[SCREEN_Y_INDEX] + bounds[OFFSET_Y_INDEX],
                    bounds[X_SIZE_INDEX],
                    bounds[Y_SIZE_INDEX],
                    parent.clipBuf[0],
                    parent.clipBuf[1],
                    parent.clipBuf[2],
                    parent.clipBuf[3],
                    r);
        } else {
            r[0] = bounds[SCREEN_X_INDEX] + bounds[OFFSET_X_INDEX];
            r[1] = bounds[SCREEN_Y_INDEX] + bounds[OFFSET_Y_INDEX];
            r[2] = bounds[X_SIZE_INDEX];
            r[3] = bounds[Y_SIZE_INDEX];
        }
    }
}
