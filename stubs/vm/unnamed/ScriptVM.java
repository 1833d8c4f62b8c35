package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * STAND-IN for the game's script VM. The real VM runs the server-delivered .etf bytecode; its
 * instruction set cannot be recovered from this tree. This stand-in keeps the object/handle table
 * for real, reads a plain module header of its own (see parseHeader), answers the calls the engine
 * makes for the functions a module has, and records every call so that a run or a test can see it.
 * It runs no game logic.
 *
 * Module format (the bytes after gunzip): UTF-8 text, one entry a line:
 *   import NAME       a module this one needs, loaded first
 *   function NAME     a function the module has; lifecycle events are init, cycle, packet, input,
 *                     paint and destroy (events 0 to 5); a function's handle is its line number
 *                     among the functions, from 1
 */
public final class ScriptVM {
    public static final String[] EVENTS = { "init", "cycle", "packet", "input", "paint", "destroy" };
    public static Hashtable objectRegistry = new Hashtable();
    private static int nextHandle = 1;

    public Script owner;
    public String[] importNames = new String[0];
    public Vector functions = new Vector();
    private Vector linked = new Vector();
    private Vector handles = new Vector();
    public boolean suspendRequested;
    // every call the engine made: "name(arg,arg)"; lifecycle events are counted in eventCounts
    public Vector calls = new Vector();
    public int[] eventCounts = new int[EVENTS.length];

    public ScriptVM(Script owner) {
        this.owner = owner;
    }

    public final void parseHeader(byte[] code) {
        String[] lines = GameUtil.splitString(new String(code), '\n');
        Vector imports = new Vector();
        functions.removeAllElements();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("import ")) {
                imports.addElement(line.substring(7).trim());
            } else if (line.startsWith("function ")) {
                functions.addElement(line.substring(9).trim());
            }
        }
        importNames = new String[imports.size()];
        imports.copyInto(importNames);
    }

    public final void load(byte[] code) {
        parseHeader(code);
    }

    /* Makes the functions of the imported modules callable through this one. */
    public final void linkModules() {
        linked.removeAllElements();
        for (int i = 0; i < importNames.length; i++) {
            Script module = Script.findByName(importNames[i]);
            if (module != null && module.vm != null) {
                linked.addElement(module.vm);
            }
        }
    }

    public final boolean hasFunction(String name) {
        if (functions.contains(name)) {
            return true;
        }
        for (int i = 0; i < linked.size(); i++) {
            if (((ScriptVM) linked.elementAt(i)).hasFunction(name)) {
                return true;
            }
        }
        return false;
    }

    /* A lifecycle event: 0 init, 1 cycle, 2 packet, 3 input, 4 paint, 5 destroy. */
    public final int call(int event) {
        eventCounts[event]++;
        if (event != 1 && event != 4) {
            calls.addElement(EVENTS[event]);
        }
        return functions.contains(EVENTS[event]) ? 0 : -1;
    }

    public final int callByName(String name, int[] args) {
        record(name, args);
        return hasFunction(name) ? 0 : -1;
    }

    public final int callHandle(int handle, int[] args) {
        String name = handle > 0 && handle <= functions.size() ? (String) functions.elementAt(handle - 1) : "#" + handle;
        record(name, args);
        return 0;
    }

    /* Makes the script-side instance of an engine object: here the object's own handle. */
    public final int callWithArg(int handle) {
        record("new", new int[] { handle });
        return handle;
    }

    private void record(String name, int[] args) {
        StringBuffer call = new StringBuffer(name).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            call.append(i > 0 ? "," : "").append(args[i]);
        }
        String text = call.append(')').toString();
        calls.addElement(text);
        if (calls.size() > 1000) {
            calls.removeElementAt(0);
        }
        if (!"new".equals(name)) {
            System.out.println("[script " + (owner == null ? "?" : owner.name) + "] " + text);
        }
    }

    public final synchronized int registerObject(Object object) {
        if (object == null) {
            return 0;
        }
        int handle = nextHandle++;
        objectRegistry.put(new Integer(handle), object);
        handles.addElement(new Integer(handle));
        return handle;
    }

    public final Object resolveObject(int handle) {
        return objectRegistry.get(new Integer(handle));
    }

    public final void releaseHandle(int handle) {
        objectRegistry.remove(new Integer(handle));
        handles.removeElement(new Integer(handle));
    }

    /* Frees every handle this module took. */
    public final void release() {
        for (Enumeration e = handles.elements(); e.hasMoreElements();) {
            objectRegistry.remove(e.nextElement());
        }
        handles.removeAllElements();
    }
}
