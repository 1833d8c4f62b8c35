package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* The session's input and I/O state: keys and pointer, fonts, the Graphics being painted, the clock, the packet queues. */
public final class KeyInput {
    // key indices: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key, 11-20 digits 0-9, 21 '*', 22 '#'
    private static int heldKeys;
    /**
     * A press is kept here even if the key is released before the frame reads it, so a short tap
     * is not lost.
     */
    private static int pressedKeys;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerDown;
    public static long lastEventTime;

    public static Font defaultFont = Font.getDefaultFont();
    public static Font font = defaultFont;
    // drawn text's offset from the point given (none: outlined text meets plain text)
    public static int baseline;
    /**
     * This is measured from the font at class load. Setting font later does not change it.
     */
    public static int lineHeight = font.getHeight();
    public static Graphics graphics;

    private static long startTime = System.currentTimeMillis();
    public static boolean running = true;

    // packets received by the link, handled by the frame loop
    public static Vector queue = new Vector();
    public static NetworkLink link;
    private static int sessionId;
    // the packet the frame loop is handling
    public Packet currentPacket;

    /* Milliseconds since the program started. */
    public static final int now() {
        // The cast to int wraps after about 24.8 days of running time.
        return (int)(System.currentTimeMillis() - startTime);
    }

    public static final int keyIndex(int keyCode, int gameAction) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM5 gives index 16.
            return 11 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: return 21;
            case Canvas.KEY_POUND: return 22;
            // Key codes -6 and -7 give the soft-key indices 5 and 6.
            case -6: return 5;
            case -7: return 6;
        }
        // Game actions are used only when the key code itself has no index, so a digit key that
        // also has a game action stays a digit.
        switch (gameAction) {
            case Canvas.UP: return 0;
            case Canvas.DOWN: return 1;
            case Canvas.LEFT: return 2;
            case Canvas.RIGHT: return 3;
            case Canvas.FIRE: return 4;
        }
        return -1;
    }

    public static final void keyChanged(int index, boolean down) {
        if (index < 0) {
            return;
        }
        if (down) {
            // All indices are below 32, so they fit in one int.
            heldKeys |= 1 << index;
            pressedKeys |= 1 << index;
        } else {
            heldKeys &= ~(1 << index);
        }
        lastEventTime = System.currentTimeMillis();
    }

    public static final void pointerChanged(int x, int y, boolean down) {
        pointerX = x;
        pointerY = y;
        pointerDown = down;
        lastEventTime = System.currentTimeMillis();
    }

    /* Whether the key is down, or was pressed since it was last taken (take clears the press). */
    public static final boolean isHeld(int index, boolean take) {
        // A key pressed and released within one frame still reads as held once.
        boolean held = (heldKeys & (1 << index)) != 0 || (pressedKeys & (1 << index)) != 0;
        if (take) {
            pressedKeys &= ~(1 << index);
        }
        return held;
    }

    /* Presses that no one took last frame are dropped. */
    public static final void endFrame() {
        // This is called at the end of every tick.
        pressedKeys = 0;
    }

    public static final byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // The loop stops at end of stream, when read returns -1.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    public static final int getSessionId() {
        return sessionId;
    }

    public static final void setSessionId(int id) {
        sessionId = id;
    }

    public static final void sendPacket(Packet packet) {
        NetworkLink.enqueue(packet);
    }

    /* Called by the link's reader thread. */
    public static final void handlePacket(Packet packet) {
        queue.addElement(packet);
        // This is recomputed on each arrival. Handling packets in the frame loop does not clear
        // it.
        GameConfig.throttleReceive = queue.size() > 64;
    }

    public static final void onDisconnect() {
        if (link != null) {
            link.close();
            // Clearing the link makes later calls do nothing.
            link = null;
        }
    }

    public static final void reset() {
        queue.removeAllElements();
        NetworkLink.queue.removeAllElements();
        GameConfig.throttleReceive = false;
    }

    public static final void shutdown() {
        // The frame loop sees this after its current frame and then leaves.
        running = false;
        NetworkLink.isStopped = true;
        onDisconnect();
    }
}
