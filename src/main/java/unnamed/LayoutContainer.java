/*
 * Holds an ordered list of child widgets inside one widget, places them by a layout type kept in
 * layoutParams, scrolls them vertically against an optional scroll bar, and tracks which index
 * range is currently in view. layout() first runs prepareLayout, which dispatches on
 * layoutParams[0] to measure and place children and, for some types, recurses into nested
 * containers. It then runs applyLayout, which dispatches on layoutParams[3] to stretch or centre
 * them. Child positions in bounds are relative, and updateChildBounds refreshes their absolute
 * screen coordinates after moves, resizes and scrolls; the hit tests read those coordinates. The
 * same tree walk collects widgets with script handles into parallel vectors, finds the widget
 * under a point and tears children down, invoking handles stored in bounds through the script vm
 * while holding its monitor.
 */
package unnamed;

import java.util.Vector;

/**
 * Extends Widget, so a container can itself be a child, and nested containers form the tree that
 * layout, hit testing, region collection and teardown recurse through.
 */
public class LayoutContainer extends Widget {
    
    /**
     * Children in insertion order. That order decides iteration order for layout, region
     * collection and hit testing, where the first match wins. The indexes in firstVisible and
     * lastVisible point into it.
     */
    public Vector children;
    /**
     * Set by layoutWrapping and layoutCells when the children need more room than the container
     * allows. Region collection and both hit tests only consider the scroll bar while it is true.
     */
    public boolean overflowing;
    /**
     * Kept apart from children, so layout, hit tests and teardown handle it separately. scrollBy
     * treats its value as the current scroll offset and keeps it between 0 and maxValue.
     */
    public ScrollBar scrollBar;
    /**
     * Index of the first child in view, or -1 when not known. scrollBy resets and recomputes both
     * indexes, and scrollToChild, scrollForward and scrollBackward read them.
     */
    public int firstVisible;
    /**
     * Index of the last child of the first run of visible children, or -1 when not known.
     */
    public int lastVisible;
    /**
     * When true, collectRegion reports the container itself with mode 1 instead of descending into
     * its children.
     */
    public boolean collapsed;
    /**
     * Chooses the visibility test in scrollBy (any overlap versus full containment), enables the
     * straddling check in scrollToChild and changes the overflow test in layoutWrapping.
     */
    public boolean vertical;
    // [0] layout type, [1] horizontal spacing, [2] vertical spacing, [3] alignment mode, [4], [5] type specific
    public int[] layoutParams;
    /**
     * One monitor shared by every instance, created in the static initializer; layoutWrapping
     * holds it only around its own setSize call.
     */
    public static Object lock;
    
    /**
     * Starts with no children and an unknown visible range. All six layout parameters are zero, so
     * both steps of layout() only recurse into nested containers. fitToContent is set, so row and
     * column layouts resize the container to its content.
     */
    public LayoutContainer(Script owner, int id, int[] initialBounds, String name) {
        super(owner, id, initialBounds, name);
        this.children = new Vector();
        this.firstVisible = -1;
        this.lastVisible = -1;
        this.layoutParams = new int[6];
        this.fitToContent = true;
    }
    
    public Widget copy(Script owner) {
        // The copy gets id 0, no name and the given owner; its bounds come from copyBounds and the
        // rest of its state from copyStateTo.
        final LayoutContainer copy = new LayoutContainer(owner, 0, this.copyBounds(), null);
        this.copyStateTo(copy);
        return copy;
    }
    
    /**
     * Each entry is the child's own bounds array, not a copy, so writing into a returned array
     * changes that child.
     */
    public final Object[] getValues() {
        final int count = this.children.size();
        final Object[] values = new Object[count];
        for (int i = 0; i < count; ++i) {
            values[i] = ((Widget)this.children.elementAt(i)).bounds;
        }
        return values;
    }
    
    /**
     * The returned array is a snapshot of the list: later additions or removals don't change it,
     * though it holds the same widget objects.
     */
    public final Object[] getChildren() {
        final int count = this.children.size();
        final Object[] childArray = new Object[count];
        this.children.copyInto(childArray);
        return childArray;
    }
    
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1, and
     * the returned array is the child's live bounds.
     */
    public final Object getValueAt(final int index) {
        final Widget w = (Widget)this.children.elementAt(index);
        return w.bounds;
    }
    
    public final Object getChildAt(final int index) {
        return this.children.elementAt(index);
    }
    
    /**
     * Each copy is made for this container's script and appended, then gets its ordinal 0..count-1
     * in bounds[30]. A count of zero or less adds nothing.
     */
    public final void addCopies(final Widget w, final int count) {
        for (int i = 0; i < count; ++i) {
            final Widget copy = w.copy(this.script);
            this.addChild(copy);
            copy.bounds[30] = i;
        }
    }
    
    /**
     * The child is removed and appended, so it moves to the end of iteration order and every child
     * after the old index shifts down by one. attachChild runs again, repeating the parent and
     * bounds[17] setup and marking the container dirty.
     */
    public final void moveChildToBack(final int index) {
        final Widget w = (Widget)this.children.elementAt(index);
        this.children.removeElementAt(index);
        this.addChild(w);
    }
    
    /**
     * Same as moveChildToBack but the child is reinserted at index 0, so the children before its
     * old index shift up by one.
     */
    public final void moveChildToFront(final int index) {
        final Widget w = (Widget)this.children.elementAt(index);
        this.children.removeElementAt(index);
        this.insertChild(w, 0);
    }
    
    /**
     * The bar is not put into children. Setting its parent links it to this container, and
     * updateChildBounds on the enclosing container refreshes its screen position.
     */
    public final void setScrollBar(final ScrollBar sb) {
        this.scrollBar = sb;
        sb.parent = this;
    }
    
    /**
     * depth is the value findChildByOrder matches, so for the docked layout the values 0 to 4 pick
     * the top, bottom, left, right and fill slots.
     */
    public final void addChildOrdered(final Widget w, final int order) {
        this.addChild(w);
        w.depth = order;
    }
    
    /**
     * Appends at the end; no membership check is made, so the same widget can be added twice.
     */
    public final void addChild(final Widget w) {
        this.children.addElement(w);
        this.attachChild(w);
    }
    
    /**
     * Vector.insertElementAt accepts 0..size and throws outside that range; the children at and
     * after index shift up.
     */
    public final void insertChild(final Widget w, final int index) {
        this.children.insertElementAt(w, index);
        this.attachChild(w);
    }
    
    /**
     * Compares by identity, not equals. Returns -1 when w isn't a child, and the first index when
     * it appears more than once.
     */
    public final int indexOfChild(final Widget w) {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            if (w == this.children.elementAt(i)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * bounds[17] becomes one more than this container's value, so it grows by one per level of
     * nesting. markDirty flags the container after every attach.
     */
    private void attachChild(final Widget w) {
        w.parent = this;
        w.bounds[17] = this.bounds[17] + 1;
        this.markDirty();
    }
    
    /**
     * After the resize, the children's absolute coordinates are recomputed; setBounds, moveTo and
     * scrollBy do the same.
     */
    public void setSize(final int w, final int h) {
        super.setSize(w, h);
        this.updateChildBounds();
    }
    
    /**
     * Scrolls so that target becomes visible when the selection moves from previous to target;
     * only vertical motion is applied and dx stays 0. Nothing happens if the two are the same
     * widget, or if target is neither excluded nor straddling an edge. When it does act,
     * firstVisible and lastVisible must be valid indexes, since both are fetched with elementAt.
     */
    public final void scrollToChild(final Widget previous, final Widget target) {
        if (previous == target) {
            return;
        }
        int dx = 0;
        int dy = 0;
        boolean partlyOutside = false;
        // True in vertical mode when target crosses the top edge (top above 0, bottom below it) or
        // the bottom edge. In a container 100 high, a target at y 90 with height 20 ends at 110
        // and counts.
        if (this.vertical && ((target.bounds[Y_POS_INDEX] < 0 && target.bounds[Y_POS_INDEX] + target.bounds[Y_SIZE_INDEX] > 0) || (target.bounds[Y_POS_INDEX] < this.bounds[Y_SIZE_INDEX] && target.bounds[Y_POS_INDEX] + target.bounds[Y_SIZE_INDEX] > this.bounds[Y_SIZE_INDEX]))) {
            partlyOutside = true;
        }
        if (target.excluded || partlyOutside) {
            final Widget firstShown = (Widget)this.children.elementAt(this.firstVisible);
            final Widget lastShown = (Widget)this.children.elementAt(this.lastVisible);
            // Scrolling to the first child uses dy equal to the scroll bar value, which scrollBy
            // subtracts back to 0: a value of 40 gives dy 40 and a new value of 0. Without a
            // scroll bar dy stays 0.
            if (this.children.elementAt(0) == target) {
                if (this.scrollBar != null) {
                    dy = this.scrollBar.value;
                }
            }
            else if (target == this.children.elementAt(this.children.size() - 1)) {
                // shownHeight spans from the top of the first shown child to the bottom of the
                // last shown one, and dy puts target's bottom there. With the first shown child at
                // y 0 and the last at y 80 with height 20, shownHeight is 100. A target at y 150
                // with height 20 then gets dy -70 and ends at y 80 to 100.
                final int shownHeight = lastShown.bounds[Y_POS_INDEX] + lastShown.bounds[Y_SIZE_INDEX] - firstShown.bounds[Y_POS_INDEX];
                dy = shownHeight - target.bounds[Y_POS_INDEX] - target.bounds[Y_SIZE_INDEX] + firstShown.bounds[Y_POS_INDEX];
            }
            else if (target.bounds[Y_POS_INDEX] < previous.bounds[Y_POS_INDEX]) {
                if (previous.excluded) {
                    if (target.bounds[Y_POS_INDEX] < previous.bounds[Y_POS_INDEX]) {
                        // Puts target's top at the bottom of the first shown child: a first shown
                        // child at y 0 with height 20 and a target at y -40 give dy 60, so target
                        // lands at y 20.
                        dy = -target.bounds[Y_POS_INDEX] + firstShown.bounds[Y_POS_INDEX] + firstShown.bounds[Y_SIZE_INDEX];
                    }
                    else {
                        dy = -previous.bounds[Y_POS_INDEX] + lastShown.bounds[Y_POS_INDEX];
                    }
                }
                else if (partlyOutside) {
                    // Target straddles the top edge, so its top is moved to y 0.
                    dy = -target.bounds[Y_POS_INDEX];
                }
                else {
                    // Aligns target's top with the top of the first shown child.
                    dy = -target.bounds[Y_POS_INDEX] + firstShown.bounds[Y_POS_INDEX];
                }
            }
            else if (previous.excluded) {
                if (target.bounds[Y_POS_INDEX] > previous.bounds[Y_POS_INDEX]) {
                    // Shifts everything so that previous lands where the first shown child starts.
                    dy = -previous.bounds[Y_POS_INDEX] + firstShown.bounds[Y_POS_INDEX];
                }
                else {
                    dy = -previous.bounds[Y_POS_INDEX] + lastShown.bounds[Y_POS_INDEX] + lastShown.bounds[Y_SIZE_INDEX];
                }
            }
            else if (partlyOutside) {
                // Target straddles the bottom edge, so its bottom is aligned with the container
                // height: height 100 and a target at y 90 with height 20 give dy -10, and target
                // ends at y 80.
                final int bottom = this.bounds[Y_SIZE_INDEX];
                dy = -target.bounds[Y_POS_INDEX] - target.bounds[Y_SIZE_INDEX] + bottom;
            }
            else {
                // Aligns target's bottom with the bottom of the last shown child.
                final int bottom = lastShown.bounds[Y_POS_INDEX] + lastShown.bounds[Y_SIZE_INDEX];
                dy = -target.bounds[Y_POS_INDEX] - target.bounds[Y_SIZE_INDEX] + bottom;
            }
            // scrollBy may shrink dy to stay within the scroll bar range, and it recomputes the
            // visible range.
            this.scrollBy(dx, dy);
        }
    }
    
    /**
     * Moves the children so the child after the last visible one takes its place: a last visible
     * child at y 80 and a next child at y 100 give dy -20. Does nothing while the visible range is
     * unknown or when the last child is already the last visible one.
     */
    public void scrollForward() {
        if (this.lastVisible > -1 && this.lastVisible + 1 < this.children.size()) {
            final Widget bottomChild = (Widget)this.children.elementAt(this.lastVisible);
            final Widget nextChild = (Widget)this.children.elementAt(this.lastVisible + 1);
            final int dy = bottomChild.bounds[Y_POS_INDEX] - nextChild.bounds[Y_POS_INDEX];
            this.scrollBy(0, dy);
        }
    }
    
    /**
     * Mirror of scrollForward: the child before the first visible one moves to where the first
     * visible one is, which gives a positive dy. Does nothing at index 0 or while the range is
     * unknown.
     */
    public void scrollBackward() {
        if (this.firstVisible > -1 && this.firstVisible > 0) {
            final Widget previousChild = (Widget)this.children.elementAt(this.firstVisible - 1);
            final Widget topWidget = (Widget)this.children.elementAt(this.firstVisible);
            final int dy = topWidget.bounds[Y_POS_INDEX] - previousChild.bounds[Y_POS_INDEX];
            this.scrollBy(0, dy);
        }
    }
    
    /**
     * Empty here and not final, so a subclass may override it.
     */
    public void onUpdate() {
    }
    
    /**
     * Moves every child by dx, dy and recomputes which children are visible. With a scroll bar,
     * its value is reduced by dy and clamped to 0..maxValue, and dy is cut to the amount actually
     * applied. Without a scroll bar, dy is used as given.
     */
    public final void scrollBy(int dx, int dy) {
        this.firstVisible = -1;
        this.lastVisible = -1;
        if (this.scrollBar != null) {
            // Scrolling past the end: value 10, maxValue 50 and dy -60 would give 70, so dy
            // becomes -40 and the value 50.
            if (this.scrollBar.value - dy > this.scrollBar.maxValue) {
                dy = this.scrollBar.value - this.scrollBar.maxValue;
                this.scrollBar.value = this.scrollBar.maxValue;
            }
            else {
                final int oldValue = this.scrollBar.value;
                this.scrollBar.value -= dy;
                // Scrolling past the start: value 10 and dy 30 would give -20, so the value
                // becomes 0 and dy becomes 10, the old value.
                if (this.scrollBar.value < 0) {
                    this.scrollBar.value = 0;
                    dy = oldValue;
                }
            }
        }
        final int count = this.children.size();
        for (int i = 0; i < count; ++i) {
            final Widget child = (Widget)this.children.elementAt(i);
            child.moveTo(child.bounds[X_POS_INDEX] + dx, child.bounds[Y_POS_INDEX] + dy);
            boolean visible = false;
            // Vertical containers count a child as visible when any part of it overlaps the
            // container's own 0,0-based area; other containers require the child to lie wholly
            // inside.
            if (this.vertical) {
                visible = GameUtil.rectsOverlap(0, 0, this.bounds[X_SIZE_INDEX], this.bounds[Y_SIZE_INDEX], child.bounds[X_POS_INDEX], child.bounds[Y_POS_INDEX], child.bounds[X_SIZE_INDEX], child.bounds[Y_SIZE_INDEX]);
            }
            else {
                visible = GameUtil.rectContainsRect(0, 0, this.bounds[X_SIZE_INDEX], this.bounds[Y_SIZE_INDEX], child.bounds[X_POS_INDEX], child.bounds[Y_POS_INDEX], child.bounds[X_SIZE_INDEX], child.bounds[Y_SIZE_INDEX]);
            }
            // Visible children are made active again with setIgnored(false), and hidden ones are
            // ignored.
            if (visible) {
                child.setIgnored(false);
                if (this.firstVisible == -1) {
                    this.firstVisible = i;
                }
                // When the last child is visible and no earlier gap closed the range, the range
                // ends at count-1.
                if (i == count - 1 && this.lastVisible == -1) {
                    this.lastVisible = i;
                }
            }
            else {
                child.setIgnored(true);
                // The first hidden child after a visible one closes the range at the previous
                // index, and later visible runs don't change it. If no child is visible, both
                // indexes stay -1.
                if (this.lastVisible == -1 && this.firstVisible != -1) {
                    this.lastVisible = i - 1;
                }
            }
        }
        // The children moved, so their absolute screen coordinates must be recomputed before the
        // hit tests use them.
        this.updateChildBounds();
    }
    
    /**
     * Removes w from the list, then tears it down. A nested container goes through destroy, which
     * also clears its own children. Any other widget has its bounds[22] handle called with its
     * instance reference under the vm monitor, and loses panel focus if it holds it. Afterwards
     * this container is marked dirty and w is disposed and unregistered from the script. If w is
     * not a child, the Vector removal does nothing but the teardown still runs.
     */
    public final void removeChild(final Widget w) {
        this.children.removeElement(w);
        if (w instanceof LayoutContainer) {
            ((LayoutContainer)w).destroy();
        }
        else {
            if (w.bounds[22] > 0) {
                // Calls into the script are made while holding the vm's monitor, the same pattern
                // used by the measuring methods and the other teardown calls.
                synchronized (this.script.vm) {
                    this.script.vm.callHandle(w.bounds[22], new int[] { w.bounds[INSTANCE_REF_INDEX] });
                }
            }
            final Root panel = w.findPanel();
            // Clears the panel's focus only when w itself holds it. findPanel may give null, in
            // which case focus is left alone.
            if (panel != null && panel.focusedChild == w) {
                panel.focusedChild = null;
            }
        }
        this.markDirty();
        w.dispose();
        this.script.unregisterPage(w);
    }
    
    /**
     * Tears down and removes every child and resets the scroll bar. The container itself stays in
     * place, ready to be refilled.
     */
    public final void clearAll() {
        this.removeChildrenFromPanel(this.findPanel());
        if (this.scrollBar != null) {
            this.scrollBar.reset();
        }
        this.markDirty();
    }
    
    /**
     * After the base resize, the children's screen coordinates are refreshed and the scroll bar is
     * fitted to the new height. Mode 1 centres the bar horizontally, mode 2 puts it flush with the
     * right edge, and other modes leave it alone. A container 200 wide with a bar image 10 wide
     * puts the bar at x 95 or x 190.
     */
    public void setBounds(final int x, final int y, final int width, final int height) {
        super.setBounds(x, y, width, height);
        this.updateChildBounds();
        if (this.scrollBar != null) {
            switch (this.scrollBar.mode) {
                case 1: {
                    this.scrollBar.setBounds((this.bounds[X_SIZE_INDEX] - this.scrollBar.bounds[X_IMAGE_SIZE_INDEX]) / 2, 0, this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], this.bounds[Y_SIZE_INDEX]);
                    break;
                }
                case 2: {
                    this.scrollBar.setBounds(this.bounds[X_SIZE_INDEX] - this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], 0, this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], this.bounds[Y_SIZE_INDEX]);
                    break;
                }
            }
        }
    }
    
    /**
     * Same scroll bar placement as setBounds, but only the position changes and the bar keeps its
     * current size.
     */
    public final void moveTo(final int x, final int y) {
        super.moveTo(x, y);
        this.updateChildBounds();
        if (this.scrollBar != null) {
            switch (this.scrollBar.mode) {
                case 1: {
                    this.scrollBar.moveTo((this.bounds[X_SIZE_INDEX] - this.scrollBar.bounds[X_IMAGE_SIZE_INDEX]) / 2, 0);
                    break;
                }
                case 2: {
                    this.scrollBar.moveTo(this.bounds[X_SIZE_INDEX] - this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], 0);
                    break;
                }
            }
        }
    }
    
    // Recomputes the absolute position (bounds[SCREEN_X_INDEX], bounds[SCREEN_Y_INDEX]) of every child, recursively.
    public final void updateChildBounds() {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget child = (Widget)this.children.elementAt(i);
            // Each child's absolute coordinates are stored before recursing, so its own children
            // are refreshed after it.
            child.bounds[SCREEN_X_INDEX] = child.getAbsoluteX();
            child.bounds[SCREEN_Y_INDEX] = child.getAbsoluteY();
            if (child instanceof LayoutContainer) {
                final LayoutContainer lc = (LayoutContainer)child;
                lc.updateChildBounds();
                // The scroll bar isn't in children, so a nested container's bar has to be
                // refreshed here explicitly.
                if (lc.scrollBar != null) {
                    lc.scrollBar.bounds[SCREEN_X_INDEX] = lc.scrollBar.getAbsoluteX();
                    lc.scrollBar.bounds[SCREEN_Y_INDEX] = lc.scrollBar.getAbsoluteY();
                }
            }
        }
    }
    
    /**
     * Writes all six slots in index order without validation; layout() interprets them according
     * to [0].
     */
    public final void setLayoutParams(final int alignments, final int hspace, final int vspace, final int stackMargin, final int row, final int column) {
        this.layoutParams[0] = alignments;
        this.layoutParams[1] = hspace;
        this.layoutParams[2] = vspace;
        this.layoutParams[3] = stackMargin;
        this.layoutParams[4] = row;
        this.layoutParams[5] = column;
    }
    
    /**
     * Type 1 runs layoutHorizontal. [3] is also the value applyLayout switches on, so stackMargin
     * changes alignment only when it is 0, 256, 512 or 1024.
     */
    public final void setRowLayout(final int hspace, final int stackMargin) {
        this.layoutParams[0] = 1;
        this.layoutParams[1] = hspace;
        this.layoutParams[3] = stackMargin;
    }
    
    /**
     * Type 2 runs layoutWrapping, which stacks children top to bottom with vspace added after each
     * one. [3] goes to applyLayout as for rows.
     */
    public final void setColumnLayout(final int vspace, final int stackMargin) {
        this.layoutParams[0] = 2;
        this.layoutParams[2] = vspace;
        this.layoutParams[3] = stackMargin;
    }
    
    /**
     * Type 4 runs layoutGrid with rows in [4] and columns in [5]. The spacing in [1] and [2] keeps
     * whatever was set before, and the grid does nothing unless both counts are positive.
     */
    public final void setGridLayout(final int rows, final int columns) {
        this.layoutParams[0] = 4;
        this.layoutParams[4] = rows;
        this.layoutParams[5] = columns;
    }
    
    /**
     * Type 8 runs layoutFixedGrid, which uses [4] and [5] as cell width and height and derives the
     * counts from the space available. [3] is set to 256, under which applyLayout only recurses
     * into nested containers for this type.
     */
    public final void setFlowLayout(final int hspace, final int vspace, final int rows, final int columns) {
        this.layoutParams[0] = 8;
        this.layoutParams[1] = hspace;
        this.layoutParams[2] = vspace;
        this.layoutParams[4] = rows;
        this.layoutParams[5] = columns;
        this.layoutParams[3] = 256;
    }
    
    /**
     * Type 16 runs layoutConstrained, which divides the inner height by [4] and the inner width by
     * [5]. Both must be non-zero, or it throws ArithmeticException.
     */
    public final void setStackLayout(final int alignH, final int alignV) {
        this.layoutParams[0] = 16;
        this.layoutParams[4] = alignH;
        this.layoutParams[5] = alignV;
    }
    
    /**
     * Type 17 runs layoutDocked. There, [1] is the gap below the top child, [2] the gap above the
     * bottom child, [3] the gap after the left child and [4] the gap before the right one. [3] is
     * also read by applyLayout.
     */
    public final void setBoxLayout(final int alignments, final int margin, final int stackMargin, final int type) {
        this.layoutParams[0] = 17;
        this.layoutParams[1] = alignments;
        this.layoutParams[2] = margin;
        this.layoutParams[3] = stackMargin;
        this.layoutParams[4] = type;
    }
    
    /**
     * Returns the first child whose depth equals order, so with duplicates the earlier child wins;
     * null when none matches.
     */
    private Widget findChildByOrder(final int order) {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget w = (Widget)this.children.elementAt(i);
            if (w.depth == order) {
                return w;
            }
        }
        return null;
    }
    
    /**
     * The order matters: prepareLayout sets the sizes and positions that applyLayout's stretching
     * and centring then read.
     */
    public final void layout() {
        this.prepareLayout();
        this.applyLayout();
    }
    
    /**
     * Aligns children according to [3] after prepareLayout has placed them, recursing into
     * non-excluded nested containers in each case.
     */
    public final void applyLayout() {
        final int count = this.children.size();
        switch (this.layoutParams[3]) {
            case 256: {
                int slotWidth = 0;
                // Row layouts split the inner width into equal slots after taking out the gaps
                // between them; the count check avoids dividing by zero. Width 200, margins of 10
                // and 10, a gap of 5 and three children give (200-20-10)/3 = 56.
                if (this.layoutParams[0] == 1 && count > 0) {
                    slotWidth = (this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX] - (count - 1) * this.layoutParams[1]) / count;
                }
                for (int i = 0; i < count; ++i) {
                    final Widget w = (Widget)this.children.elementAt(i);
                    if (!w.excluded) {
                        if (this.layoutParams[0] == 2) {
                            // Column layouts keep each child's position and height but stretch its
                            // width to the inner width.
                            w.setBounds(w.bounds[X_POS_INDEX], w.bounds[Y_POS_INDEX], this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX], w.bounds[Y_SIZE_INDEX]);
                        }
                        else if (this.layoutParams[0] == 1) {
                            // Without fitToContent the child keeps its width and is centred in its
                            // slot; with it, the child fills the slot. With slot 56 and gap 5,
                            // child 1 starts at 10 + 61 = 71, or at 71 + (56-40)/2 = 79 when it is
                            // 40 wide.
                            int x = this.bounds[LEFT_MARGIN_INDEX] + (slotWidth + this.layoutParams[1]) * i + (slotWidth - w.bounds[X_SIZE_INDEX]) / 2;
                            int width = w.bounds[X_SIZE_INDEX];
                            if (this.fitToContent) {
                                x = this.bounds[LEFT_MARGIN_INDEX] + (slotWidth + this.layoutParams[1]) * i;
                                width = slotWidth;
                            }
                            w.setBounds(x, w.bounds[Y_POS_INDEX], width, w.bounds[Y_SIZE_INDEX]);
                        }
                        if (w instanceof LayoutContainer) {
                            ((LayoutContainer)w).applyLayout();
                        }
                    }
                }
                break;
            }
            case 512: {
                for (int i = 0; i < count; ++i) {
                    final Widget w = (Widget)this.children.elementAt(i);
                    if (!w.excluded) {
                        // Adds half the spare inner width to the current x. This is a shift rather
                        // than an absolute placement, so running it twice moves the children
                        // twice. An inner width of 180 and a child 80 wide shift it by 50.
                        w.moveTo(w.bounds[X_POS_INDEX] + (this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX] - w.bounds[X_SIZE_INDEX]) / 2, w.bounds[Y_POS_INDEX]);
                        if (w instanceof LayoutContainer) {
                            ((LayoutContainer)w).applyLayout();
                        }
                    }
                }
                break;
            }
            case 1024: {
                for (int i = 0; i < count; ++i) {
                    final Widget w = (Widget)this.children.elementAt(i);
                    if (!w.excluded) {
                        // Same as case 512 on the vertical axis, using the inner height and the
                        // child's height.
                        w.moveTo(w.bounds[X_POS_INDEX], w.bounds[Y_POS_INDEX] + (this.bounds[Y_SIZE_INDEX] - this.bounds[TOP_MARGIN_INDEX] - this.bounds[BOTTOM_MARGIN_INDEX] - w.bounds[Y_SIZE_INDEX]) / 2);
                        if (w instanceof LayoutContainer) {
                            ((LayoutContainer)w).applyLayout();
                        }
                    }
                }
                break;
            }
            // Type 0 alignment only passes the call down to nested containers.
            case 0: {
                for (int i = 0; i < count; ++i) {
                    final Widget w = (Widget)this.children.elementAt(i);
                    if (!w.excluded && w instanceof LayoutContainer) {
                        ((LayoutContainer)w).applyLayout();
                    }
                }
                break;
            }
        }
        // The bar is fitted again here because prepareLayout may have changed this container's
        // size.
        if (this.scrollBar != null) {
            switch (this.scrollBar.mode) {
                case 1: {
                    this.scrollBar.setBounds((this.bounds[X_SIZE_INDEX] - this.scrollBar.bounds[X_IMAGE_SIZE_INDEX]) / 2, 0, this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], this.bounds[Y_SIZE_INDEX]);
                    break;
                }
                case 2: {
                    this.scrollBar.setBounds(this.bounds[X_SIZE_INDEX] - this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], 0, this.scrollBar.bounds[X_IMAGE_SIZE_INDEX], this.bounds[Y_SIZE_INDEX]);
                    break;
                }
            }
        }
    }
    
    /**
     * Dispatches on [0]. Types 1, 2 and 17 prepare their nested children before measuring them,
     * and type 0 just recurses. Types 4, 8 and 16 place children without preparing nested
     * containers, and an unknown type does nothing.
     */
    private void prepareLayout() {
        switch (this.layoutParams[0]) {
            case 1: {
                this.layoutHorizontal();
                break;
            }
            case 2: {
                this.layoutWrapping();
                break;
            }
            case 8: {
                this.layoutFixedGrid();
                break;
            }
            case 17: {
                this.layoutDocked();
                break;
            }
            case 0: {
                for (int count = this.children.size(), i = 0; i < count; ++i) {
                    final Widget w = (Widget)this.children.elementAt(i);
                    if (!w.excluded && w instanceof LayoutContainer) {
                        ((LayoutContainer)w).prepareLayout();
                    }
                }
                break;
            }
            case 4: {
                this.layoutGrid();
                break;
            }
            case 16: {
                this.layoutConstrained();
                break;
            }
        }
    }
    
    /**
     * A non-zero bounds[24] is a script handle that is asked for the width, given the instance
     * reference and X_MAX; otherwise the width is the image width plus both margins. A positive
     * maxWidth caps the result, and 0 means no cap. An image 50 wide with margins of 4 and 4 gives
     * 58, cut to 40 when maxWidth is 40.
     */
    private int measureWidth(Widget w, final int maxWidth) {
        int width = 0;
        if (w.bounds[24] != 0) {
            synchronized (this.script.vm) {
                width = this.script.vm.callHandle(w.bounds[24], new int[] { w.bounds[INSTANCE_REF_INDEX], w.bounds[X_MAX_INDEX] });
            }
        }
        else {
            width = w.bounds[X_IMAGE_SIZE_INDEX] + w.bounds[LEFT_MARGIN_INDEX] + w.bounds[RIGHT_MARGIN_INDEX];
        }
        if (width > maxWidth && maxWidth > 0) {
            width = maxWidth;
        }
        return width;
    }
    
    /**
     * Works like measureWidth, but bounds[25] is the handle and it also receives the width already
     * chosen, so a script can return a height that depends on it. A positive maxHeight caps the
     * result.
     */
    private int measureHeight(Widget w, final int width, final int maxHeight) {
        int height = 0;
        if (w.bounds[25] != 0) {
            synchronized (this.script.vm) {
                height = this.script.vm.callHandle(w.bounds[25], new int[] { w.bounds[INSTANCE_REF_INDEX], width, w.bounds[Y_MAX_INDEX] });
            }
        }
        else {
            height = w.bounds[Y_IMAGE_SIZE_INDEX] + w.bounds[TOP_MARGIN_INDEX] + w.bounds[BOTTOM_MARGIN_INDEX];
        }
        if (height > maxHeight && maxHeight > 0) {
            height = maxHeight;
        }
        return height;
    }
    
    /**
     * Places non-excluded children left to right from the top-left margin, each at its measured
     * size with [1] between them, and tracks the tallest one.
     */
    private void layoutHorizontal() {
        final int count = this.children.size();
        int x = this.bounds[LEFT_MARGIN_INDEX];
        int y = this.bounds[TOP_MARGIN_INDEX];
        int height = 0;
        for (int i = 0; i < count; ++i) {
            final Widget w = (Widget)this.children.elementAt(i);
            if (!w.excluded) {
                if (w instanceof LayoutContainer) {
                    ((LayoutContainer)w).prepareLayout();
                }
                final int width = this.measureWidth(w, 0);
                final int h = this.measureHeight(w, width, 0);
                w.setBounds(x, y, width, h);
                x += width + this.layoutParams[1];
                height = Math.max(height, h);
            }
        }
        if (this.fitToContent) {
            // x has already passed one trailing gap, which is taken off here. Since x started at
            // the left margin, only the right margin is added for the width. Margins of 5 and 5,
            // widths of 30 and 40 and a gap of 10 move x from 5 to 45 to 95. cwidth is then 85,
            // the container 90 wide and the image width 80.
            final int cwidth = x - this.layoutParams[1];
            this.setSize(cwidth + this.bounds[RIGHT_MARGIN_INDEX], height + this.bounds[TOP_MARGIN_INDEX] + this.bounds[BOTTOM_MARGIN_INDEX]);
            this.setImageSize(cwidth - this.bounds[LEFT_MARGIN_INDEX], height - this.bounds[TOP_MARGIN_INDEX]);
        }
    }
    
    /**
     * Stacks non-excluded children top to bottom, [2] apart, and finds the first one that crosses
     * the container's maximum height. That child and every later one are ignored, and the height
     * below that point becomes the scroll range.
     */
    private void layoutWrapping() {
        final int count = this.children.size();
        int x = this.bounds[LEFT_MARGIN_INDEX];
        int y = this.bounds[TOP_MARGIN_INDEX];
        int width = 0;
        int overflow = 0;
        int height = 0;
        boolean nextPage = false;
        this.firstVisible = -1;
        this.lastVisible = -1;
        for (int i = 0; i < count; ++i) {
            final Widget w = (Widget)this.children.elementAt(i);
            // Every child is first made active, so ignore flags from an earlier layout don't
            // linger.
            w.setIgnored(false);
            if (!w.excluded) {
                if (w instanceof LayoutContainer) {
                    ((LayoutContainer)w).prepareLayout();
                }
                final int childWidth = this.measureWidth(w, 0);
                final int h = this.measureHeight(w, childWidth, 0);
                w.setBounds(x, y, childWidth, h);
                // Only checked until the first overflow is recorded; after that, nextPage stays
                // true for the remaining children.
                if (overflow == 0) {
                    // Non-vertical containers test the child's full height plus the bottom margin
                    // against Y_MAX; vertical ones test only the child's image height.
                    if (!this.vertical) {
                        if (y + h + this.bounds[BOTTOM_MARGIN_INDEX] > this.bounds[Y_MAX_INDEX]) {
                            nextPage = true;
                        }
                    }
                    else if (y + w.bounds[Y_IMAGE_SIZE_INDEX] > this.bounds[Y_MAX_INDEX]) {
                        nextPage = true;
                    }
                }
                if (nextPage) {
                    w.setIgnored(true);
                }
                // The first overflowing child ends the visible range at the previous index and
                // records its y as the overflow point.
                if (nextPage && overflow == 0) {
                    if (this.firstVisible == -1) {
                        this.firstVisible = 0;
                    }
                    if (this.lastVisible == -1) {
                        this.lastVisible = i - 1;
                    }
                    overflow = y;
                }
                // Children keep being placed after the overflow point, so their positions lie
                // below the visible area and scrolling can bring them up.
                y += h + this.layoutParams[2];
                width = Math.max(width, childWidth);
            }
        }
        if (this.firstVisible == -1) {
            this.firstVisible = 0;
        }
        if (this.lastVisible == -1) {
            this.lastVisible = count - 1;
        }
        // extraY holds the full content height including the bottom margin, whether or not the
        // content overflows.
        this.extraY = y - this.layoutParams[2] + this.bounds[BOTTOM_MARGIN_INDEX];
        if (overflow > 0) {
            this.overflowing = true;
            // The scroll range is the content below the overflow point: an overflow at y 200 with
            // a final y of 350 gives 150, which also becomes the bar's maxValue. y is then reset
            // so that the container's own height covers only the children that fit.
            this.scrollSpan = y - overflow;
            if (this.scrollBar != null) {
                this.scrollBar.maxValue = this.scrollSpan;
            }
            y = overflow;
        }
        else {
            this.overflowing = false;
        }
        // The width is the widest child plus margins, kept between the current image width and
        // X_MAX. The height is limited so that it plus the bottom margin stays within Y_MAX.
        if (this.fitToContent) {
            height = y - this.layoutParams[2];
            int swidth = width + this.bounds[LEFT_MARGIN_INDEX] + this.bounds[RIGHT_MARGIN_INDEX];
            if (swidth < this.bounds[X_IMAGE_SIZE_INDEX]) {
                swidth = this.bounds[X_IMAGE_SIZE_INDEX];
            }
            else if (swidth > this.bounds[X_MAX_INDEX]) {
                swidth = this.bounds[X_MAX_INDEX];
            }
            if (height + this.bounds[BOTTOM_MARGIN_INDEX] > this.bounds[Y_MAX_INDEX]) {
                height = this.bounds[Y_MAX_INDEX] - this.bounds[BOTTOM_MARGIN_INDEX];
            }
            synchronized (LayoutContainer.lock) {
                this.setSize(swidth, height + this.bounds[BOTTOM_MARGIN_INDEX]);
            }
            this.setImageSize(width - this.bounds[LEFT_MARGIN_INDEX], height - this.bounds[RIGHT_MARGIN_INDEX]);
        }
    }
    
    /**
     * Splits the inner area into [4] rows and [5] columns with [1] and [2] between cells. The
     * formula (inner + gap) / n - gap makes n cells and n-1 gaps fill the space: an inner width of
     * 200, a gap of 10 and 3 columns give cells 60 wide.
     */
    private void layoutGrid() {
        if (this.layoutParams[4] > 0 && this.layoutParams[5] > 0) {
            final int x = this.bounds[LEFT_MARGIN_INDEX];
            final int y = this.bounds[TOP_MARGIN_INDEX];
            final int innerWidth = this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX];
            final int innerHeight = this.bounds[Y_SIZE_INDEX] - this.bounds[TOP_MARGIN_INDEX] - this.bounds[BOTTOM_MARGIN_INDEX];
            final int cellWidth = (innerWidth + this.layoutParams[1]) / this.layoutParams[5] - this.layoutParams[1];
            final int cellHeight = (innerHeight + this.layoutParams[2]) / this.layoutParams[4] - this.layoutParams[2];
            this.layoutCells(x, y, innerWidth, innerHeight, cellWidth, cellHeight, this.layoutParams[4], this.layoutParams[5]);
        }
    }
    
    /**
     * Uses [4] and [5] as a fixed cell width and height and fits as many cells as the inner area
     * holds: an inner width of 200, a cell width of 60 and a gap of 10 give 210 / 70 = 3 columns.
     * At least one column must fit, since layoutCells divides by the column count.
     */
    private void layoutFixedGrid() {
        final int x = this.bounds[LEFT_MARGIN_INDEX];
        final int y = this.bounds[TOP_MARGIN_INDEX];
        final int innerWidth = this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX];
        final int innerHeight = this.bounds[Y_SIZE_INDEX] - this.bounds[TOP_MARGIN_INDEX] - this.bounds[BOTTOM_MARGIN_INDEX];
        final int columns = (innerWidth + this.layoutParams[1]) / (this.layoutParams[4] + this.layoutParams[1]);
        final int rows = (innerHeight + this.layoutParams[2]) / (this.layoutParams[5] + this.layoutParams[2]);
        this.layoutCells(x, y, innerWidth, innerHeight, this.layoutParams[4], this.layoutParams[5], rows, columns);
    }
    
    /**
     * Centres a block of numRows by numColumns cells in the given area and fills it row by row in
     * child order; excluded children still take a cell. Children beyond the block's capacity are
     * placed in further rows below it and ignored.
     */
    private void layoutCells(final int x, final int y, final int width, final int height, final int cellWidth, final int cellHeight, final int numRows, final int numColumns) {
        // Each cell is counted with one full gap, and the offsets below put half of that gap
        // before the cell. An inner width of 200, three cells 60 wide and a gap of 10 give startX
        // = x - 5, so the first cell starts at x.
        final int startX = x + (width - (cellWidth + this.layoutParams[1]) * numColumns) / 2;
        final int startY = y + (height - (cellHeight + this.layoutParams[2]) * numRows) / 2;
        final int count = this.children.size();
        // Rows needed for every child, rounded up: 7 children in 3 columns need 3 rows.
        int rows = count / numColumns;
        if (count % numColumns > 0) {
            ++rows;
        }
        int index = 0;
        final int stepX = cellWidth + this.layoutParams[1];
        final int stepY = cellHeight + this.layoutParams[2];
        for (int i = 0; i < rows; ++i) {
            // The second condition stops the last row at the last child.
            for (int ix = 0; ix < numColumns && (index = i * numColumns + ix) <= count - 1; ++ix) {
                int cx = startX + ix * stepX + this.layoutParams[1] / 2;
                int cy = startY + i * stepY + this.layoutParams[2] / 2;
                final Widget child = (Widget)this.children.elementAt(index);
                // fitToContent children are stretched to the cell; others keep their size and are
                // centred in it.
                if (child.fitToContent) {
                    child.setBounds(cx, cy, cellWidth, cellHeight);
                }
                else {
                    cx += (cellWidth - child.bounds[X_SIZE_INDEX]) / 2;
                    cy += (cellHeight - child.bounds[Y_SIZE_INDEX]) / 2;
                    child.setBounds(cx, cy, child.bounds[X_SIZE_INDEX], child.bounds[Y_SIZE_INDEX]);
                }
            }
        }
        // When there are more children than cells, scrollSpan is the extra rows times the row
        // step. The visible range then covers the first numColumns * numRows children.
        if ((index = numColumns * numRows) < count) {
            this.overflowing = true;
            this.scrollSpan = (rows - numRows) * (cellHeight + this.layoutParams[2]);
            if (this.scrollBar != null) {
                this.scrollBar.maxValue = this.scrollSpan;
            }
            this.firstVisible = 0;
            this.lastVisible = index - 1;
            for (int i = index; i < count; ++i) {
                final Widget w = (Widget)this.children.elementAt(i);
                w.setIgnored(true);
            }
        }
        else {
            // Everything fits, so there is nothing to scroll and every child is made active.
            this.overflowing = false;
            if (this.scrollBar != null) {
                this.scrollBar.maxValue = 0;
            }
            this.firstVisible = 0;
            this.lastVisible = count - 1;
            for (int i = 0; i < count; ++i) {
                final Widget w = (Widget)this.children.elementAt(i);
                w.setIgnored(false);
            }
        }
    }
    
    /**
     * Places each child that has a geometry array on a uniform grid of [4] rows and [5] columns.
     * geometry[0] and [1] are its column and row, [2] and [3] its column and row spans, [4] and
     * [5] its top and bottom insets, and [6] and [7] its left and right insets. Children without
     * geometry are left where they are. Integer division can leave spare width, which is handled
     * below; spare height is not distributed.
     */
    public final void layoutConstrained() {
        int x = this.bounds[LEFT_MARGIN_INDEX];
        int y = this.bounds[TOP_MARGIN_INDEX];
        final int innerWidth = this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX];
        final int innerHeight = this.bounds[Y_SIZE_INDEX] - this.bounds[TOP_MARGIN_INDEX] - this.bounds[BOTTOM_MARGIN_INDEX];
        final int cellWidth = innerWidth / this.layoutParams[5];
        final int cellHeight = innerHeight / this.layoutParams[4];
        // usedWidth is the width covered by whole columns. An inner width of 103 and 4 columns
        // give cells of 25, with 100 used and 3 left over, so a child ending in column 4 is 3
        // wider.
        final int usedWidth = cellWidth * this.layoutParams[5];
        final int leftoverWidth = innerWidth - usedWidth;
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget w = (Widget)this.children.elementAt(i);
            if (w.geometry != null) {
                int cellSpanWidth = w.geometry[2] * cellWidth - w.geometry[6] - w.geometry[7];
                final int cellSpanHeight = w.geometry[3] * cellHeight - w.geometry[4] - w.geometry[5];
                x = this.bounds[LEFT_MARGIN_INDEX] + w.geometry[0] * cellWidth + w.geometry[6];
                y = this.bounds[TOP_MARGIN_INDEX] + w.geometry[1] * cellHeight + w.geometry[4];
                // the last column takes the leftover width
                if ((w.geometry[0] + w.geometry[2]) * cellWidth == usedWidth) {
                    cellSpanWidth += leftoverWidth;
                }
                // Same stretch-or-centre rule as in the cell grid.
                if (w.fitToContent) {
                    w.setBounds(x, y, cellSpanWidth, cellSpanHeight);
                }
                else {
                    x += (cellSpanWidth - w.bounds[X_SIZE_INDEX]) / 2;
                    y += (cellSpanHeight - w.bounds[Y_SIZE_INDEX]) / 2;
                    w.setBounds(x, y, w.bounds[X_SIZE_INDEX], w.bounds[Y_SIZE_INDEX]);
                }
            }
        }
    }
    
    /**
     * Docks up to five children chosen by depth: 0 top, 1 bottom, 2 left, 3 right and 4 fill. Top
     * and bottom take the full inner width and their measured height, left and right take their
     * measured width and the height between them, and the fill child gets the remaining rectangle.
     * When the remaining width or height comes out as 0, the container's image size is set to a
     * minimum built from the parts.
     */
    public final void layoutDocked() {
        int x = this.bounds[LEFT_MARGIN_INDEX];
        int y = this.bounds[TOP_MARGIN_INDEX];
        int width = this.bounds[X_SIZE_INDEX] - this.bounds[LEFT_MARGIN_INDEX] - this.bounds[RIGHT_MARGIN_INDEX];
        int height = this.bounds[Y_SIZE_INDEX] - this.bounds[TOP_MARGIN_INDEX] - this.bounds[BOTTOM_MARGIN_INDEX];
        final Widget top = this.findChildByOrder(0);
        final Widget bottom = this.findChildByOrder(1);
        final Widget left = this.findChildByOrder(2);
        final Widget right = this.findChildByOrder(3);
        final Widget fill = this.findChildByOrder(4);
        int sideHeight = height;
        if (top != null) {
            // The width is set before the nested layout runs, so a nested container prepares
            // itself at the width it will get.
            top.bounds[X_SIZE_INDEX] = width;
            if (top instanceof LayoutContainer) {
                ((LayoutContainer)top).prepareLayout();
            }
            top.setBounds(x, y, width, this.measureHeight(top, width, height));
            // Everything below the top child starts one gap of [1] lower, and the remaining height
            // shrinks by the same amount.
            y += top.bounds[Y_SIZE_INDEX] + this.layoutParams[1];
            height -= top.bounds[Y_SIZE_INDEX] + this.layoutParams[1];
            sideHeight = height;
        }
        if (bottom != null) {
            bottom.bounds[X_SIZE_INDEX] = width;
            if (bottom instanceof LayoutContainer) {
                ((LayoutContainer)bottom).prepareLayout();
            }
            final int bottomHeight = this.measureHeight(bottom, width, height);
            // The bottom child is anchored to the container's bottom margin, independent of where
            // the top child ended.
            bottom.setBounds(x, this.bounds[Y_SIZE_INDEX] - bottomHeight - this.bounds[BOTTOM_MARGIN_INDEX], width, bottomHeight);
            height -= bottom.bounds[Y_SIZE_INDEX] + this.layoutParams[2];
            sideHeight = height;
        }
        if (left != null) {
            if (left instanceof LayoutContainer) {
                ((LayoutContainer)left).prepareLayout();
            }
            final int leftWidth = this.measureWidth(left, width);
            // sideHeight is 0 only when top and bottom leave no height; the side child's own
            // measured height is then used instead.
            if (sideHeight == 0) {
                sideHeight = this.measureHeight(left, leftWidth, height);
            }
            left.setBounds(x, y, leftWidth, sideHeight);
            x += left.bounds[X_SIZE_INDEX] + this.layoutParams[3];
            width -= left.bounds[X_SIZE_INDEX] + this.layoutParams[3];
            // Reset so the right child gets the same height test as the left one.
            sideHeight = height;
        }
        if (right != null) {
            if (right instanceof LayoutContainer) {
                ((LayoutContainer)right).prepareLayout();
            }
            final int rightWidth = this.measureWidth(right, width);
            if (sideHeight == 0) {
                sideHeight = this.measureHeight(right, rightWidth, height);
            }
            // Anchored to the right margin. x is not advanced, because the fill area starts after
            // the left child.
            right.setBounds(this.bounds[X_SIZE_INDEX] - rightWidth - this.bounds[RIGHT_MARGIN_INDEX], y, rightWidth, sideHeight);
            width -= right.bounds[X_SIZE_INDEX] + this.layoutParams[4];
        }
        if (fill != null) {
            // Set before preparing, so a nested fill container lays out at its final size. Set
            // again afterwards because that layout may resize it, for example when fitToContent
            // makes layoutHorizontal call setSize.
            fill.setBounds(x, y, width, height);
            if (fill instanceof LayoutContainer) {
                ((LayoutContainer)fill).prepareLayout();
            }
            fill.setBounds(x, y, width, height);
        }
        // The minimum width is the wider of the top and bottom children, or the sum of the side
        // and fill widths plus the gaps [3] and [4] if that is larger. It only goes into the image
        // size, not the actual width.
        if (width == 0) {
            int minWidth = 0;
            if (top != null) {
                minWidth = top.bounds[X_SIZE_INDEX];
            }
            if (bottom != null && minWidth < bottom.bounds[X_SIZE_INDEX]) {
                minWidth = bottom.bounds[X_SIZE_INDEX];
            }
            int rowWidth = this.layoutParams[3] + this.layoutParams[4];
            if (left != null) {
                rowWidth += left.bounds[X_SIZE_INDEX];
            }
            if (right != null) {
                rowWidth += right.bounds[X_SIZE_INDEX];
            }
            if (fill != null) {
                rowWidth += fill.bounds[X_SIZE_INDEX];
            }
            if (minWidth < rowWidth) {
                minWidth = rowWidth;
            }
            this.bounds[X_IMAGE_SIZE_INDEX] = minWidth;
        }
        // The minimum height is the tallest of left, right and fill, plus the gaps [1] and [2],
        // plus the heights of top and bottom.
        if (height == 0) {
            int minHeight = 0;
            if (left != null) {
                minHeight = left.bounds[Y_SIZE_INDEX];
            }
            if (right != null && minHeight < right.bounds[Y_SIZE_INDEX]) {
                minHeight = right.bounds[Y_SIZE_INDEX];
            }
            if (fill != null && minHeight < fill.bounds[Y_SIZE_INDEX]) {
                minHeight = fill.bounds[Y_SIZE_INDEX];
            }
            minHeight += this.layoutParams[1] + this.layoutParams[2];
            if (top != null) {
                minHeight += top.bounds[Y_SIZE_INDEX];
            }
            if (bottom != null) {
                minHeight += bottom.bounds[Y_SIZE_INDEX];
            }
            this.bounds[Y_IMAGE_SIZE_INDEX] = minHeight;
        }
    }
    
    /**
     * Tears down this container's subtree first, then calls its own bounds[22] handle, clears
     * panel focus if it holds it, disposes itself and unregisters from the script. The panel is
     * looked up before anything is removed. It does not take itself out of its parent's children;
     * removeChild does that before calling it.
     */
    public final void destroy() {
        final Root panel = this.findPanel();
        this.removeChildrenFromPanel(panel);
        if (this.bounds[22] > 0) {
            synchronized (this.script.vm) {
                this.script.vm.callHandle(this.bounds[22], new int[] { this.bounds[INSTANCE_REF_INDEX] });
            }
        }
        if (panel != null && panel.focusedChild == this) {
            panel.focusedChild = null;
        }
        this.dispose();
        this.script.unregisterPage(this);
    }
    
    /**
     * Pass 4 collects region entries, each with a mode, while passes 1 and 2 collect handle
     * entries from bounds[18] and bounds[21]; any other pass adds nothing. The vectors grow in
     * step, so entry i of each belongs together. Only the subtree is added, never this container
     * itself.
     */
    public final void collectRegions(final int pass, final Vector widgets, final Vector callbacks, final Vector modes) {
        final int count = this.children.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                final Widget child = (Widget)this.children.elementAt(i);
                switch (pass) {
                    case 4: {
                        this.collectRegion(child, widgets, callbacks, modes);
                        continue;
                    }
                    case 1: {
                        this.collectFirstPass(child, widgets, callbacks);
                        continue;
                    }
                    case 2: {
                        this.collectSecondPass(child, widgets, callbacks);
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Disabled or excluded widgets are skipped with their whole subtree. Otherwise entries are
     * appended in a fixed order, so one widget can appear several times. The order is: the
     * widget's bounds[34] handle with mode 0; a Paintable with callback 0 and mode 3; its
     * bounds[20] handle with mode 0; for a container, either itself with mode 1 when collapsed or
     * its children; an overflowing container's scroll bar handle; and last its bounds[35] handle
     * with mode 2.
     */
    private void collectRegion(final Widget widget, final Vector widgets, final Vector callbacks, final Vector modes) {
        if (widget.enabled && !widget.excluded) {
            if (widget.bounds[34] > 0) {
                widgets.addElement(widget);
                callbacks.addElement(new Integer(widget.bounds[34]));
                modes.addElement(new Integer(0));
            }
            if (widget instanceof Paintable) {
                widgets.addElement(widget);
                callbacks.addElement(new Integer(0));
                modes.addElement(new Integer(3));
            }
            if (widget.bounds[20] > 0) {
                widgets.addElement(widget);
                callbacks.addElement(new Integer(widget.bounds[20]));
                modes.addElement(new Integer(0));
            }
            if (widget instanceof LayoutContainer) {
                final LayoutContainer child = (LayoutContainer)widget;
                if (child.collapsed) {
                    widgets.addElement(widget);
                    callbacks.addElement(new Integer(0));
                    modes.addElement(new Integer(1));
                }
                else {
                    child.collectChildRegions(widgets, callbacks, modes);
                }
                // The scroll bar is reported only while the container overflows and the bar has a
                // bounds[20] handle.
                if (child.overflowing && child.scrollBar != null && child.scrollBar.bounds[20] > 0) {
                    widgets.addElement(child.scrollBar);
                    callbacks.addElement(new Integer(child.scrollBar.bounds[20]));
                    modes.addElement(new Integer(0));
                }
            }
            if (widget.bounds[35] > 0) {
                widgets.addElement(widget);
                callbacks.addElement(new Integer(widget.bounds[35]));
                modes.addElement(new Integer(2));
            }
        }
    }
    
    private void collectChildRegions(final Vector widgets, final Vector callbacks, final Vector modes) {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            this.collectRegion((Widget)this.children.elementAt(i), widgets, callbacks, modes);
        }
    }
    
    /**
     * Releases any active Activatable while collecting, so running this pass changes widget state.
     * Enabled, non-excluded widgets contribute their bounds[18] handle and then their subtree. An
     * overflowing container's scroll bar is released after its children.
     */
    private void collectFirstPass(final Widget widget, final Vector widgets, final Vector callbacks) {
        if (widget.enabled && !widget.excluded) {
            if (widget instanceof Activatable && ((Activatable)widget).isActive()) {
                ((Activatable)widget).release();
            }
            if (widget.bounds[18] > 0) {
                widgets.addElement(widget);
                callbacks.addElement(new Integer(widget.bounds[18]));
            }
            if (widget instanceof LayoutContainer) {
                final LayoutContainer child = (LayoutContainer)widget;
                child.collectChildrenFirst(widgets, callbacks);
                if (child.overflowing && child.scrollBar != null) {
                    child.scrollBar.release();
                }
            }
        }
    }
    
    private void collectChildrenFirst(final Vector widgets, final Vector callbacks) {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            this.collectFirstPass((Widget)this.children.elementAt(i), widgets, callbacks);
        }
    }
    
    /**
     * Unlike the other passes, this one checks neither enabled nor excluded. Every widget of the
     * subtree with a bounds[21] handle is collected, parents before their children.
     */
    private void collectSecondPass(final Widget widget, final Vector widgets, final Vector callbacks) {
        if (widget.bounds[21] > 0) {
            widgets.addElement(widget);
            callbacks.addElement(new Integer(widget.bounds[21]));
        }
        if (widget instanceof LayoutContainer) {
            final LayoutContainer child = (LayoutContainer)widget;
            child.collectChildrenSecond(widgets, callbacks);
        }
    }
    
    private void collectChildrenSecond(final Vector widgets, final Vector callbacks) {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            this.collectSecondPass((Widget)this.children.elementAt(i), widgets, callbacks);
        }
    }
    
    /**
     * Updates this container if it is Paintable, then every non-excluded Paintable descendant,
     * parents before children; an excluded child's subtree is skipped.
     */
    public final void finishLayout() {
        if (this instanceof Paintable) {
            ((Paintable)this).update();
        }
        this.finishChildren();
    }
    
    private void finishChildren() {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget child = (Widget)this.children.elementAt(i);
            if (!child.excluded) {
                if (child instanceof Paintable) {
                    ((Paintable)child).update();
                }
                if (child instanceof LayoutContainer) {
                    ((LayoutContainer)child).finishChildren();
                }
            }
        }
    }
    
    /**
     * Tears down every child depth first. A nested container first empties its own children; then
     * its scroll bar gets its bounds[22] handle called, loses focus, is disposed and is
     * unregistered. Each child then gets the same treatment, and a Container's layout is torn down
     * as well. panel may be null, in which case focus is not touched.
     */
    private void removeChildrenFromPanel(final Root panel) {
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget w = (Widget)this.children.elementAt(i);
            if (w instanceof LayoutContainer) {
                final LayoutContainer lc = (LayoutContainer)w;
                lc.removeChildrenFromPanel(panel);
                if (lc.scrollBar != null) {
                    if (lc.scrollBar.bounds[22] > 0) {
                        synchronized (this.script.vm) {
                            this.script.vm.callHandle(lc.scrollBar.bounds[22], new int[] { lc.scrollBar.bounds[INSTANCE_REF_INDEX] });
                        }
                    }
                    if (panel != null && panel.focusedChild == lc.scrollBar) {
                        panel.focusedChild = null;
                    }
                    lc.scrollBar.dispose();
                    this.script.unregisterPage(lc.scrollBar);
                }
            }
            if (w.bounds[22] > 0) {
                synchronized (this.script.vm) {
                    this.script.vm.callHandle(w.bounds[22], new int[] { w.bounds[INSTANCE_REF_INDEX] });
                }
            }
            if (w instanceof Container && ((Container)w).layout != null) {
                ((Container)w).layout.removeChildrenFromPanel(panel);
            }
            if (panel != null && panel.focusedChild == w) {
                panel.focusedChild = null;
            }
            w.dispose();
            this.script.unregisterPage(w);
        }
        // The list is emptied only after the loop, so the indexes stay valid while iterating.
        this.children.removeAllElements();
    }
    
    /**
     * Returns the first interactive widget under the screen point x, y. Children are searched in
     * list order, and an enabled nested container's subtree is searched before the container
     * itself. A widget counts when bounds[27] or bounds[28] is 1. Positions come from the screen
     * coordinates that updateChildBounds maintains.
     */
    public final Widget hitTestInteractive(final int x, final int y) {
        Widget hitWidget = null;
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget child = (Widget)this.children.elementAt(i);
            if (child instanceof LayoutContainer && child.enabled) {
                final LayoutContainer lc = (LayoutContainer)child;
                hitWidget = lc.hitTestInteractive(x, y);
                // An overflowing container's scroll bar is tried only when nothing inside the
                // container was hit.
                if (hitWidget == null && lc.overflowing && lc.scrollBar != null && (lc.scrollBar.bounds[27] == 1 || lc.scrollBar.bounds[28] == 1) && GameUtil.pointInRect(lc.scrollBar.bounds[SCREEN_X_INDEX], lc.scrollBar.bounds[SCREEN_Y_INDEX], lc.scrollBar.bounds[X_SIZE_INDEX], lc.scrollBar.bounds[Y_SIZE_INDEX], x, y)) {
                    return lc.scrollBar;
                }
            }
            if (hitWidget != null) {
                return hitWidget;
            }
            // enabled is checked only before descending; the child's own test looks at excluded
            // and the interactive flags.
            if ((child.bounds[27] == 1 || child.bounds[28] == 1) && !child.excluded && GameUtil.pointInRect(child.bounds[SCREEN_X_INDEX], child.bounds[SCREEN_Y_INDEX], child.bounds[X_SIZE_INDEX], child.bounds[Y_SIZE_INDEX], x, y)) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Works like hitTestInteractive, but any widget under the point counts, whatever its flags.
     */
    public final Widget hitTest(final int x, final int y) {
        Widget hitWidget = null;
        for (int count = this.children.size(), i = 0; i < count; ++i) {
            final Widget child = (Widget)this.children.elementAt(i);
            if (child instanceof LayoutContainer && child.enabled) {
                final LayoutContainer lc = (LayoutContainer)child;
                hitWidget = lc.hitTest(x, y);
                if (hitWidget == null && lc.overflowing && lc.scrollBar != null && GameUtil.pointInRect(lc.scrollBar.bounds[SCREEN_X_INDEX], lc.scrollBar.bounds[SCREEN_Y_INDEX], lc.scrollBar.bounds[X_SIZE_INDEX], lc.scrollBar.bounds[Y_SIZE_INDEX], x, y)) {
                    return lc.scrollBar;
                }
            }
            if (hitWidget != null) {
                return hitWidget;
            }
            // A leaf under the point is returned. For a container, the search inside is run again,
            // and the container itself is returned only when that search finds nothing and the
            // container overflows. Otherwise the loop moves on to later children.
            if (!child.excluded && GameUtil.pointInRect(child.bounds[SCREEN_X_INDEX], child.bounds[SCREEN_Y_INDEX], child.bounds[X_SIZE_INDEX], child.bounds[Y_SIZE_INDEX], x, y)) {
                if (!(child instanceof LayoutContainer)) {
                    return child;
                }
                hitWidget = ((LayoutContainer)child).hitTest(x, y);
                if (hitWidget == null && ((LayoutContainer)child).overflowing) {
                    return child;
                }
            }
        }
        return null;
    }
    
    static {
        // Created once, when the class loads.
        LayoutContainer.lock = new Object();
    }
}
