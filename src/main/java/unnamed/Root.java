package unnamed;

import java.util.Vector;

public final class Root extends LayoutContainer {
    public Object[][] childRefs = new Object[4][];
    public Object[][] childData = new Object[4][];
    public int[][] childCounts = new int[4][];
    public int[] childFlags;
    public boolean modal;
    public Widget focusedChild;
    public static Widget lastSelected;
    public static Widget hoverChild;
    public boolean dirty = true;
    public String touchEvent;
    public String selectEvent;
    public String releaseEvent;
    public String dragEvent;
    public static boolean paused;
    public boolean locked;
    public boolean active;

    public Root(Script stage, int type, int[] attrs, boolean modal, String prefix) {
        super(stage, type, attrs, prefix);
        this.modal = modal;
    }

    public final void invalidate() {
        this.dirty = true;
    }

    public final void setFocusedChild(Widget key) {
        if (key != null) {
            Widget oldKey = focusedChild;
            focusedChild = key;
            if (oldKey != null && focusedChild != null &&
                    focusedChild.parent != null) {
                focusedChild.parent.dragChild(oldKey, key);
            }
            if (oldKey != null) {
                setChildSelected(oldKey, false);
            }
            setChildSelected(focusedChild, true);
        }
    }

    public final void translate(int w, int h) {
        bounds[SCREEN_X_INDEX] += w;
        bounds[SCREEN_Y_INDEX] += h;
        moveTo(bounds[X_POS_INDEX] + w,
                bounds[Y_POS_INDEX] += h);
    }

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

    public final void dispatchEvent(int k, boolean check) {
        String handler = null;
        Vector widgets = new Vector();
        Vector counts = new Vector();
        Vector flags = new Vector();
        int priority = 0;

        int childIdx = k - 1;
        switch (k) {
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
                if (check && !active)
                    return;
                if (!enabled)
                    return;
                handler = selectEvent;
                priority = bounds[19];
                collectWithPriority(focusedChild, widgets, counts);
                storeEventTargets(k, widgets, counts, flags, childIdx);
                break;
            case 2:
                handler = dragEvent;
                priority = bounds[21];
                break;
        }
        if (k == 4 && dirty) {
            collectEventTargets(k, priority, widgets, counts, flags);
            storeEventTargets(k, widgets, counts, flags, childIdx);
            dirty = false;
        } else if (k == 1 || k == 2) {
            collectEventTargets(k, priority, widgets, counts, flags);
            storeEventTargets(k, widgets, counts, flags, childIdx);
        }
        if (handler != null) {
            ScriptVM vm = script.vm;
            if (children.size() == 0)
                synchronized (vm) {
                    vm.callByName(handler, new int[]{bounds[INSTANCE_REF_INDEX]});
                }
            else if (childRefs[childIdx] != null &&
                    childRefs[childIdx].length > 0) {
                if (k == 4)
                    synchronized (vm) {
                        vm.callByName(handler, new int[]{
                                bounds[INSTANCE_REF_INDEX],
                                vm.registerObject(childRefs[childIdx]),
                                vm.registerObject(childData[childIdx]),
                                vm.registerObject((Object) childCounts[childIdx]),
                                vm.registerObject((Object) childFlags),
                                childRefs[childIdx].length});
                    }
                else
                    synchronized (vm) {
                        vm.callByName(handler, new int[]{
                                bounds[INSTANCE_REF_INDEX],
                                vm.registerObject(childRefs[childIdx]),
                                vm.registerObject(childData[childIdx]),
                                vm.registerObject((Object) childCounts[childIdx]),
                                childRefs[childIdx].length});
                    }
            }
        }
    }

    private void collectEventTargets(int k, int priority, Vector widgets, Vector counts, Vector flags) {
        if (k == 4 && bounds[34] > 0) {
            widgets.addElement(this);
            counts.addElement(new Integer(bounds[34]));
            flags.addElement(new Integer(0));
        }
        if (priority != 0 && enabled) {
            widgets.addElement(this);
            counts.addElement(new Integer(priority));

            if (k == 4)
                flags.addElement(new Integer(0));
        }

        collectRegions(k, widgets, counts, flags);
        if (k == 4 && bounds[35] > 0) {
            widgets.addElement(this);
            counts.addElement(new Integer(bounds[35]));
            flags.addElement(new Integer(2));
        }
    }

    public final void storeEventTargets(int k, Vector widgets, Vector counts, Vector flags, int childIdx) {
        int count = widgets.size();
        childRefs[childIdx] = new Object[count];
        childData[childIdx] = new Object[count];
        childCounts[childIdx] = new int[count];
        ScriptVM vm = script.vm;

        if (k == 4)
            childFlags = new int[count];
        synchronized (vm) {
            for (int l = 0; l < count; l++) {
                Widget widget = (Widget) widgets.elementAt(l);
                childRefs[childIdx][l] = widget;
                childData[childIdx][l] = widget.bounds;
                childCounts[childIdx][l] = ((Integer) counts.elementAt(l)).intValue();
                if (k == 4)
                    childFlags[l] = ((Integer) flags.elementAt(l)).intValue();
            }
        }
    }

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

    public final Script getStage() {
        return script;
    }

    public final boolean isDescendant(Widget k) {
        boolean v = false;
        if (focusedChild != null) {
            if (k != focusedChild) {
                Widget current = focusedChild.parent;
                while (current != null) {
                    if (current == k) {
                        v = true;
                        break;
                    }
                    current = current.parent;
                }
            } else
                v = true;
        }
        return v;
    }
}
