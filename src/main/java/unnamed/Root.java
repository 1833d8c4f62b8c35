/*
 * A top-level container that turns input events into script calls. dispatchEvent maps event types
 * 1 to 4 onto the touch, drag, select and release handler names and gathers target widgets with
 * their priority counts. It caches them per event type in childRefs, childData and childCounts,
 * plus childFlags for release. It then calls the named handler in the script VM with registered
 * handles to those arrays. setFocusedChild moves focus, scrolls the parent and reports selection
 * changes to each widget's focus handler; every VM call here holds the VM's lock.
 */
package unnamed;

import java.util.Vector;

public final class Root extends LayoutContainer {
    /**
     * The row index is the event type minus one, so row 0 holds type 1 and row 3 holds type 4;
     * storeEventTargets rebuilds one row at a time.
     */
    public Object[][] childRefs = new Object[4][];
    public Object[][] childData = new Object[4][];
    public int[][] childCounts = new int[4][];
    public int[] childFlags;
    public boolean modal;
    public Widget focusedChild;
    public static Widget lastSelected;
    public static Widget hoverChild;
    /**
     * Starts true so the first release event builds its target list; dispatchEvent clears it, and
     * invalidate or Widget.markDirty set it again.
     */
    public boolean dirty = true;
    public String touchEvent;
    public String selectEvent;
    public String releaseEvent;
    public String dragEvent;
    public static boolean paused;
    public boolean locked;
    public boolean active;

    public Root(Script owner, int id, int[] initialBounds, boolean modal, String name) {
        super(owner, id, initialBounds, name);
        this.modal = modal;
    }

    public final void invalidate() {
        this.dirty = true;
    }

    /**
     * A null child is ignored. The parent scrolls only when there was a previous focus, and the
     * old child is deselected before the new one is selected, so the focus handlers see the loss
     * before the gain.
     */
    public final void setFocusedChild(Widget child) {
        if (child != null) {
            Widget previous = focusedChild;
            focusedChild = child;
            if (previous != null && focusedChild != null &&
                    focusedChild.parent != null) {
                focusedChild.parent.scrollToChild(previous, child);
            }
            if (previous != null) {
                setChildSelected(previous, false);
            }
            setChildSelected(focusedChild, true);
        }
    }

    /**
     * Both position fields move by the deltas, then moveTo recomputes the screen fields from the
     * parent chain.
     */
    public final void translate(int dx, int dy) {
        bounds[SCREEN_X_INDEX] += dx;
        bounds[SCREEN_Y_INDEX] += dy;
        moveTo(bounds[X_POS_INDEX] + dx,
                bounds[Y_POS_INDEX] += dy);
    }

    /**
     * The focus handler receives the widget's instance handle and 0 when selected or 1 when
     * deselected; the other four slots stay 0. Nothing is called when the widget has no focus
     * handler.
     */
    private void setChildSelected(Widget widget, boolean selected) {
        widget.selected = selected;
        int[] args = new int[6];
        args[0] = widget.bounds[INSTANCE_REF_INDEX];
        args[1] = selected ? 0 : 1;

        if (widget.bounds[FOCUS_CHANGE_INDEX] != 0)
            synchronized (script.vm) {
                script.vm.callHandle(widget.bounds[FOCUS_CHANGE_INDEX], args);
            }
    }

    /**
     * Select (3) collects the focused child and its ancestors on every call, touch (1) and drag
     * (2) also recollect every time, and release (4) recollects only while dirty and otherwise
     * reuses its cached row. A disabled root ignores release and select, and a collapsed root
     * finishes its layout on release without calling a handler. With no children the handler gets
     * only the root's handle; otherwise it runs only when this type's cached row is non-empty.
     */
    public final void dispatchEvent(int eventType, boolean checkActive) {
        String handler = null;
        Vector widgets = new Vector();
        Vector counts = new Vector();
        Vector flags = new Vector();
        int priority = 0;

        // Any type other than 1 to 4 leaves handler null, so nothing is collected or called.
        int childIdx = eventType - 1;
        switch (eventType) {
            case 1:
                handler = touchEvent;
                priority = bounds[18];
                break;
            case 4:
                if (!enabled)
                    return;
                if (collapsed) {
                    this.finishLayout();
                    break;
                }
                handler = releaseEvent;
                priority = bounds[20];
                break;
            case 3:
                if (checkActive && !active)
                    return;
                if (!enabled)
                    return;
                handler = selectEvent;
                priority = bounds[19];
                collectWithPriority(focusedChild, widgets, counts);
                storeEventTargets(eventType, widgets, counts, flags, childIdx);
                break;
            case 2:
                handler = dragEvent;
                priority = bounds[21];
                break;
        }
        if (eventType == 4 && dirty) {
            collectEventTargets(eventType, priority, widgets, counts, flags);
            storeEventTargets(eventType, widgets, counts, flags, childIdx);
            dirty = false;
        } else if (eventType == 1 || eventType == 2) {
            collectEventTargets(eventType, priority, widgets, counts, flags);
            storeEventTargets(eventType, widgets, counts, flags, childIdx);
        }
        if (handler != null) {
            ScriptVM vm = script.vm;
            if (children.size() == 0)
                synchronized (vm) {
                    vm.callByName(handler, new int[]{bounds[INSTANCE_REF_INDEX]});
                }
            else if (childRefs[childIdx] != null &&
                    childRefs[childIdx].length > 0) {
                // Only release also passes the flags array, which says where each entry sits
                // relative to the regions.
                if (eventType == 4)
                    synchronized (vm) {
                        vm.callByName(handler, new int[]{
                                bounds[INSTANCE_REF_INDEX],
                                vm.registerObject(childRefs[childIdx]),
                                vm.registerObject(childData[childIdx]),
                                vm.registerObject(childCounts[childIdx]),
                                vm.registerObject(childFlags),
                                childRefs[childIdx].length});
                    }
                else
                    synchronized (vm) {
                        vm.callByName(handler, new int[]{
                                bounds[INSTANCE_REF_INDEX],
                                vm.registerObject(childRefs[childIdx]),
                                vm.registerObject(childData[childIdx]),
                                vm.registerObject(childCounts[childIdx]),
                                childRefs[childIdx].length});
                    }
            }
        }
    }

    /**
     * For release, a positive bounds[34] puts the root first with flag 0 and a positive bounds[35]
     * puts it last with flag 2, around the entries from collectRegions. The root's own priority
     * entry is added only when it is non-zero and the root is enabled. Flags are recorded only for
     * release, so for other types the flags vector can be shorter than widgets.
     */
    private void collectEventTargets(int eventType, int priority, Vector widgets, Vector counts, Vector flags) {
        if (eventType == 4 && bounds[34] > 0) {
            widgets.addElement(this);
            counts.addElement(new Integer(bounds[34]));
            flags.addElement(new Integer(0));
        }
        if (priority != 0 && enabled) {
            widgets.addElement(this);
            counts.addElement(new Integer(priority));

            if (eventType == 4)
                flags.addElement(new Integer(0));
        }

        collectRegions(eventType, widgets, counts, flags);
        if (eventType == 4 && bounds[35] > 0) {
            widgets.addElement(this);
            counts.addElement(new Integer(bounds[35]));
            flags.addElement(new Integer(2));
        }
    }

    /**
     * widgets and counts are read in parallel by position, and counts holds Integer priorities.
     * childFlags is one array shared by all types but is only replaced for release.
     */
    public final void storeEventTargets(int eventType, Vector widgets, Vector counts, Vector flags, int childIdx) {
        int count = widgets.size();
        childRefs[childIdx] = new Object[count];
        childData[childIdx] = new Object[count];
        childCounts[childIdx] = new int[count];
        ScriptVM vm = script.vm;

        if (eventType == 4)
            childFlags = new int[count];
        synchronized (vm) {
            for (int l = 0; l < count; l++) {
                Widget widget = (Widget) widgets.elementAt(l);
                childRefs[childIdx][l] = widget;
                childData[childIdx][l] = widget.bounds;
                childCounts[childIdx][l] = ((Integer) counts.elementAt(l)).intValue();
                if (eventType == 4)
                    childFlags[l] = ((Integer) flags.elementAt(l)).intValue();
            }
        }
    }

    /**
     * Walks from the given widget up to the top and adds each one whose bounds[19] is positive, so
     * the list runs from the focused child outward.
     */
    private void collectWithPriority(Widget current, Vector widgets, Vector counts) {
        if (current != null) {
            if (current.bounds[19] > 0) {
                widgets.addElement(current);
                counts.addElement(new Integer(current.bounds[19]));
            }
            if (current.parent != null)
                collectWithPriority(current.parent, widgets, counts);
        }
    }

    public final Script getScript() {
        return script;
    }

    /**
     * True when the widget is the focused child or one of its ancestors; false whenever nothing
     * has focus.
     */
    public final boolean isDescendant(Widget widget) {
        boolean found = false;
        if (focusedChild != null) {
            if (widget != focusedChild) {
                Widget current = focusedChild.parent;
                while (current != null) {
                    if (current == widget) {
                        found = true;
                        break;
                    }
                    current = current.parent;
                }
            } else
                found = true;
        }
        return found;
    }
}
