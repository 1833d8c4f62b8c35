package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.tordetix.sanguo.SanguoMIDlet;

/* The game canvas and its frame loop, with the settings the engine reads. */
public final class GameConfig extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int width;
    public static int height;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCounter;
    public static int frameInterval = 50;
    public static boolean redraw;
    public static int drawCount;
    public static int lightLevel;
    public static int mode;

    // position sync: least time between sends, forced resend, resend when moved this far
    public static int sendInterval = 200;
    public static int selectSendInterval = 400;
    public static int repeatInterval = 1000;
    public static int syncInterval = 3000;
    public static int moveThreshold = 16;
    public static int targetRange = 240;

    // movement: frame length in ms, search for a way around, lead of a predicted move
    public static int moveScale = frameInterval;
    public static int maxSearch = 8;
    public static int searchStep = 2;
    public static int offsetScale = 8;
    public static int walkSpeed = 96;
    // an effect waits effectDuration frames, then lives effectLifetime ms
    public static int effectDuration = 2;
    public static int effectLifetime = 1500;

    // text and icons
    public static int outlineStyle = 1;
    public static Sprite iconSheet;
    public static int iconBase = 0;
    public static int iconStride = 16;
    public static int emoteBase = 48;
    public static int maxSequenceCount = 4;

    public static RecordStorage cacheStore;
    public static GameConfig assets;
    public static KeyInput session;
    public static PacketRouter packetHandler;
    public static boolean throttleReceive;
    public static ParticleEmitter pendingEmitter;
    // the version at start: the loop's closing save runs after quit has let go of the MIDlet
    private static String startVersion;
    // scripts whose code stays in memory once loaded
    public static Hashtable preloadNames = new Hashtable();

    public RecordStorage cache;
    private Hashtable sprites = new Hashtable();
    private final Object lock = new Object();

    public GameConfig(Display display) {
        setFullScreenMode(true);
        screenWidth = width = viewWidth = getWidth();
        screenHeight = height = viewHeight = getHeight();
        assets = this;
        // This is read while the MIDlet is still set, so getVersion can fall back to it after
        // quit.
        startVersion = getVersion();
        session = new KeyInput();
        packetHandler = new PacketRouter();
        // The store is static and loaded once. A later GameConfig reuses the loaded store instead
        // of loading it again.
        if (cacheStore == null) {
            cacheStore = new RecordStorage((byte)4, 60000, "res", true);
            cacheStore.load();
        }
        cache = cacheStore;
    }

    public static final String getVersion() {
        String version = SanguoMIDlet.instance == null ? startVersion : SanguoMIDlet.instance.getAppProperty("MIDlet-Version");
        return version == null ? "" : version;
    }

    public static final int getClientVersion() {
        // Each of the first three parts adds one decimal place. "1.2.3" gives 123. A part that is
        // not a number is skipped without a shift, so "1.x.3" gives 13.
        String[] parts = GameUtil.splitString(getVersion(), '.');
        int version = 0;
        for (int i = 0; i < parts.length && i < 3; i++) {
            try {
                version = version * 10 + Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
            }
        }
        return version;
    }

    /* A sprite from the resource cache or the jar; keep holds it for later calls. */
    public final Sprite loadSprite(String name, boolean keep) {
        // A cached sprite is returned whatever keep says. A failed load returns null and is not
        // cached, so the next call tries again.
        Sprite sprite = (Sprite) sprites.get(name);
        if (sprite == null) {
            try {
                sprite = new Sprite(name);
            } catch (Exception e) {
                return null;
            }
            if (keep) {
                sprites.put(name, sprite);
            }
        }
        return sprite;
    }

    public final void releaseSprites() {
        sprites.clear();
    }

    /* What the engine expects at start: the world (with game_world), the icons and the link to the server. */
    public final void start() {
        iconSheet = new Sprite("icons.png", 4, 16);
        new GameWorld();
        // This needs the MIDlet instance to be set.
        String address = SanguoMIDlet.instance.getAppProperty("Server-Address");
        if (address != null) {
            try {
                KeyInput.link = new NetworkLink(address);
                KeyInput.link.startWorker();
            } catch (Exception e) {
                // If the link fails, the game runs on without one, and KeyInput.link stays unset.
                System.out.println("No connection to " + address + ": " + e);
            }
        }
    }

    public final void run() {
        start();
        while (KeyInput.running) {
            long begin = System.currentTimeMillis();
            try {
                // Painting takes the same lock, so a paint never sees a frame that is only half
                // updated.
                synchronized (lock) {
                    tick();
                }
            } catch (Exception e) {
                // A failing frame is logged, and the loop goes on to the next frame.
                e.printStackTrace();
            }
            repaint();
            // This waits for the paint to finish, so the frame time includes drawing.
            serviceRepaints();
            // With a 50 ms interval and a 30 ms frame, the loop sleeps 20 ms. An overrun frame
            // still sleeps 5 ms.
            long rest = frameInterval - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        // This runs once running is false. The link is closed first, then the resource cache is
        // written.
        KeyInput.shutdown();
        cacheStore.save(true);
    }

    /* One frame: input and packets to the scripts and the world, then the world moves. */
    public final void tick() throws Exception {
        frameCounter++;
        // Packets are handled first, so scripts and the world act on this frame's packets.
        handlePackets();
        Script.updateAll();
        if (GameWorld.player != null) {
            GameWorld.clampCamera();
            GameWorld.instance.update();
        }
        if (pendingEmitter != null) {
            pendingEmitter.update();
        }
        // This comes last, so presses stay visible to every step of the frame.
        KeyInput.endFrame();
    }

    public final void handlePackets() throws Exception {
        while (KeyInput.queue.size() > 0) {
            Packet packet = (Packet) KeyInput.queue.elementAt(0);
            // The packet is removed before it is handled, so a packet that throws is not handled
            // again next frame.
            KeyInput.queue.removeElementAt(0);
            handlePacket(packet);
            // This is checked after every packet, so the level loads before any later packet is
            // handled.
            startLevel();
        }
    }

    /* After a teleport, once the player is made and the server is ready: the level pack of the
       teleport's screen (map<screen / 16>.dat, from the cache or the jar) loads its level. */
    public static final void startLevel() throws Exception {
        if (GameWorld.player != null && packetHandler.ready && GameWorld.startInstance != -1) {
            // The pack is numbered by screen / 16. Screen 37 loads map2.dat.
            GameWorld.levelLoader = new LevelLibrary(cacheStore.get("map" + (GameWorld.startScreen >> 4) + ".dat"));
            GameWorld.loadLevel();
            // Clearing the instance keeps the level from loading again on the next packet.
            GameWorld.startInstance = -1;
        }
    }

    /* A packet goes to the world by its opcode, then to the scripts unless the world took it. */
    public static final void handlePacket(Packet packet) {
        session.currentPacket = packet;
        // The world reads the packet from its start, and the scripts get it only if the world left
        // it unconsumed.
        packet.rewind();
        GameWorld.instance.handleCommand();
        if (!packet.consumed) {
            Script.dispatchEvent(packet);
        }
        session.currentPacket = null;
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            KeyInput.graphics = g;
            // The clip is reset both before the world is drawn and before the scripts are drawn,
            // since a drawing step may narrow it.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            try {
                if (GameWorld.instance != null) {
                    GameWorld.instance.render(g, GameWorld.cameraX, GameWorld.cameraY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pendingEmitter != null) {
                pendingEmitter.paint(g);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            Script.paintAll(g, 0, 0);
            redraw = false;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys with no index give -1, which keyChanged ignores.
        KeyInput.keyChanged(KeyInput.keyIndex(keyCode, getGameAction(keyCode)), true);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.keyChanged(KeyInput.keyIndex(keyCode, getGameAction(keyCode)), false);
    }

    protected final void pointerPressed(int x, int y) {
        KeyInput.pointerChanged(x, y, true);
    }

    protected final void pointerDragged(int x, int y) {
        // A drag counts as the pointer being held down.
        KeyInput.pointerChanged(x, y, true);
    }

    protected final void pointerReleased(int x, int y) {
        KeyInput.pointerChanged(x, y, false);
    }
}
