/*
 * Sets up an emulated MIDP environment once per JVM in its static block: a headless J2SE device,
 * record stores in memory, app properties answered from a table and resources loaded from the test
 * class path. The helpers reset the engine's static queues and state before building a GameConfig,
 * pump its packet handling until a condition holds, and build gzipped modules, incoming packets
 * and the list of queued request opcodes for assertions. Tests call the empty init() only to make
 * sure this class is loaded first.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import com.tordetix.sanguo.SanguoMIDlet;

/* MicroEmulator as the tests' MIDP host: a headless device, RMS in memory, app properties from a table. */
public final class Host {
    /**
     * Shared by every test in the JVM: a test that changes Server-Address or MIDlet-Version has to
     * remove or restore it afterwards.
     */
    public static final Hashtable properties = new Hashtable();

    static {
        // Set first, before any of the device classes below run, so they can work without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // The device takes its display, input method and fonts from this context, and it resolves
        // resources against Host's class path.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // Record stores live only in memory and are shared by every test in the JVM, which is why
        // the cache tests use distinct store names.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            // Keys that were never put here come back as null.
            public String getAppProperty(String key) { return (String) properties.get(key); }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // Answers 1 for every permission, and platformRequest is declined by both this object
            // and the context.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        records.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        // CacheTest compares against this default version and restores it after changing it.
        properties.put("MIDlet-Version", "1.0.0");
        // The thread's MIDlet context is set before the MIDlet below is constructed.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        new SanguoMIDlet();
    }

    public static void init() {
    }

    /* The engine as GameConfig starts it (cache, icons, world with game_world, and the link where
       Server-Address is set), on fresh statics; the tests drive its frames themselves. */
    public static GameConfig engine() {
        // The engine's statics outlive each test, so the flags, queues, scripts and world are
        // cleared here before a new GameConfig is built.
        KeyInput.running = true;
        KeyInput.queue.removeAllElements();
        NetworkLink.isStopped = false;
        NetworkLink.queue.removeAllElements();
        Script.clearAll();
        GameWorld.reset();
        GameWorld.commandQueue.removeAllElements();
        GameWorld.removalQueue.removeAllElements();
        GameWorld.startInstance = -1;
        // With cacheStore cleared, start() opens the cache again instead of reusing the previous
        // test's instance.
        GameConfig.cacheStore = null;
        GameConfig canvas = new GameConfig(null);
        // Cleared after the constructor and before start(), so each engine begins with the flag
        // false.
        GameConfig.packetHandler.ready = false;
        canvas.start();
        return canvas;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /* Runs frames of the engine's packet handling until the condition holds (at most 5 s). */
    public static boolean pump(GameConfig canvas, Condition condition) throws Exception {
        // The condition is checked before each round, so a condition that already holds returns
        // true without running a frame. Passing a null canvas only waits, which suits conditions
        // that depend on the server thread.
        long until = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > until) {
                return false;
            }
            if (canvas != null) {
                canvas.handlePackets();
            }
            Thread.sleep(10);
        }
        return true;
    }

    /* A module in the VM stand-in's header format, gzipped as the engine reads .etf files. */
    public static byte[] module(String header) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(bytes);
        zip.write(header.getBytes("UTF-8"));
        // Closing the gzip stream writes its trailer; without it the bytes taken next would be
        // incomplete.
        zip.close();
        return bytes.toByteArray();
    }

    /* A packet as the link hands it to the frame loop: the opcode and the body in hex. */
    public static Packet packet(int opcode, String hex) {
        // Spaces only group the hex. Payload index i takes hex characters i*2-4 and i*2-3, so
        // index 2 reads characters 0 and 1, and an odd trailing character is dropped. For example,
        // packet(190, "") gives a payload of just the two opcode bytes.
        hex = hex.replace(" ", "");
        byte[] payload = new byte[2 + hex.length() / 2];
        payload[0] = (byte) (opcode >> 8);
        payload[1] = (byte) opcode;
        for (int i = 2; i < payload.length; i++) {
            payload[i] = (byte) Integer.parseInt(hex.substring(i * 2 - 4, i * 2 - 2), 16);
        }
        return new Packet(payload);
    }

    /* The opcodes of the requests waiting for the link, taken from its queue. */
    public static java.util.List<Integer> sent() {
        java.util.List<Integer> opcodes = new java.util.ArrayList<Integer>();
        while (NetworkLink.queue.size() > 0) {
            // The queue is drained, so a later call lists only requests queued after this one.
            opcodes.add(((Packet) NetworkLink.queue.elementAt(0)).opcode);
            NetworkLink.queue.removeElementAt(0);
        }
        return opcodes;
    }
}
