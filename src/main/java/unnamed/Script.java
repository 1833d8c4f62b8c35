/*
 * Keeps a static, ordered registry of running scripts, each wrapping a ScriptVM, and drives their
 * lifecycle: loading bytecode from a content cache or the cache store, ticking, painting, event
 * delivery and teardown. Each VM is entered through numbered calls: 0 after creation, 1 on tick, 2
 * for an input packet, 3 from onSuspend, 4 to paint and 5 before release. Later registry entries
 * count as higher on screen, so ticking, event dispatch and hit tests walk from the last entry
 * down, while painting starts at the topmost visible type 1 script. Asynchronous loads are tracked
 * in loadTimes while state is 1, and the script named game_world is told through named VM calls
 * when loads start and finish and when a script is destroyed. Pages, which are widgets keyed by
 * bounds[29], are registered per script and in a shared lookup; sprites are Root objects held by
 * each script.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Script {
    /**
     * Registry of live scripts keyed by their Integer handle; positions in toArray give the
     * stacking order used by every walk in this class.
     */
    private static Inventory scripts = new Inventory();
    /**
     * -1 when idle and 1 while at least one asynchronous load is outstanding; loadScript enters 1
     * and checkLoadsDone returns to -1.
     */
    public static byte state = -1;
    /**
     * Maps a script url to the Long time its asynchronous load began; updateAll drops entries
     * older than 60 seconds.
     */
    private static Hashtable loadTimes = new Hashtable();
    /**
     * Per-url data handed over by putDataAndLoad and removed by takePendingData.
     */
    private static Hashtable pendingData = new Hashtable();
    /**
     * Decompressed bytecode kept only for urls listed in GameConfig.preloadNames, so reloading
     * them skips the cache store and gunzip.
     */
    private static Hashtable contentCache = new Hashtable();
    /**
     * 0, 1 or 2: type 1 scripts are critical and get a background and full painting, while type 2
     * scripts are imported dependencies that updateAll, paintAll and dispatchEvent skip.
     */
    public byte type;
    public String name;
    /**
     * Registry key, drawn from the shared counter when the script is built.
     */
    private Integer handle;
    private static GameUtil gameUtil = new GameUtil();
    /**
     * Set true on construction; loadScript replaces an existing script of the same name only when
     * this is set.
     */
    public boolean active;
    /**
     * Handle of the script named game_world, captured in the constructor; destroy looks the game
     * world up by it.
     */
    public static int gameWorldHandle;
    public ScriptVM vm;
    public Inventory sprites = new Inventory();
    public boolean hidden;
    /**
     * Set by suspend; a disposed script no longer ticks, paints or receives packets, and updateAll
     * destroys disposed type 1 scripts.
     */
    public boolean disposed;
    /**
     * Set for type 1 scripts when built; a critical type 1 script higher in the registry keeps
     * lower ones from getting their onSuspend pass in updateAll.
     */
    public boolean critical;
    /**
     * World view height saved when a visible type 1 script opens; the initial -1000 is not
     * positive, so suspend restores nothing unless a real height was saved.
     */
    private int savedViewHeight = -1000;
    /**
     * Page widgets of all scripts by tag, read by getPage.
     */
    private static Hashtable pagesByTag = new Hashtable();
    /**
     * This script's own pages, so they can be taken out of pagesByTag when it is destroyed or
     * cleared.
     */
    private Hashtable localPages = new Hashtable();

    /**
     * Releases every VM and empties all shared registries, including the VM object registry; no
     * script receives call 5 or a destroy notification here.
     */
    public static final void clearAll() {
        Object[] items;
        if ((items = scripts.toArray()) != null) {
            for (int i = 0; i < items.length; i++) {
                ((Script) items[i]).localPages.clear();
                ((Script) items[i]).vm.release();
            }
        }
        loadTimes.clear();
        scripts.clear();
        contentCache.clear();
        ScriptVM.objectRegistry.clear();
        pagesByTag.clear();
    }

    /**
     * Drops every script whose name differs from exemptName, removing its pages from the shared
     * lookup first; load tracking and the content cache are emptied in any case.
     */
    public static final void clearOthers(String exemptName) {
        Object[] items;
        if ((items = scripts.toArray()) != null) {
            for (int i = 0; i < items.length; i++) {
                Script s = (Script) items[i];
                if (!exemptName.equals(s.name)) {
                    for (Enumeration pages = s.localPages.keys(); pages.hasMoreElements();)
                        pagesByTag.remove(pages.nextElement());
                    s.localPages.clear();
                    s.vm.release();
                    scripts.remove(s.handle);
                }
            }
        }
        loadTimes.clear();
        contentCache.clear();
    }

    /**
     * Registers a page under the tag in bounds[29] both globally and for this script; a second
     * widget with the same tag replaces the first in both maps.
     */
    public final void registerPage(Widget widget) {
        if (widget != null) {
            Integer pageTag = new Integer(widget.bounds[29]);
            pagesByTag.put(pageTag, widget);
            localPages.put(pageTag, widget);
        }
    }

    /**
     * Removes by tag, so whichever widget currently holds that tag is dropped.
     */
    public final void unregisterPage(Widget widget) {
        if (widget != null) {
            Integer pageTag = new Integer(widget.bounds[29]);
            pagesByTag.remove(pageTag);
            localPages.remove(pageTag);
        }
    }

    /**
     * New sprites start inactive, so events 1, 3 and 4 and the focus and hit lookups ignore them
     * until activateSprite.
     */
    public final Root createSprite(int spriteId, int[] placement, boolean inActiveMenu, String menuTag) {
        Root sprite = new Root(this, spriteId, placement, inActiveMenu, menuTag);
        sprites.put(sprite, sprite);
        sprite.active = false;
        return sprite;
    }

    /**
     * The sprite leaves the inventory before it is destroyed, so later dispatch passes cannot
     * reach it.
     */
    public final void destroySprite(Root sprite) {
        sprites.remove(sprite);
        sprite.destroy();
    }

    public final void deactivateSprite(Root sprite) {
        sprite.active = false;
    }

    public final void attachPage(LayoutContainer parent, Widget child) {
        parent.addChild(child);
    }

    public final void attachPageMode(LayoutContainer parent, Widget child, int mode) {
        parent.insertChild(child, mode);
    }

    public final void detachPage(LayoutContainer parent, Widget child) {
        parent.removeChild(child);
    }

    /**
     * Removing before putting re-inserts the sprite instead of updating it in place, giving it a
     * fresh position in this script's sprite order.
     */
    public final void activateSprite(Root sprite) {
        sprites.remove(sprite);
        sprites.put(sprite, sprite);
        sprite.active = true;
    }

    /**
     * Event types 1 to 4 select the touch, drag, select and release handler names; any other type
     * is ignored.
     */
    public final void setSpriteHandler(int eventType, Root sprite, String handler) {
        switch (eventType) {
        case 1:
            sprite.touchEvent = handler;
            return;
        case 2:
            sprite.dragEvent = handler;
            break;
        case 3:
            sprite.selectEvent = handler;
            return;
        case 4:
            sprite.releaseEvent = handler;
            return;
        }
    }

    /**
     * Same mapping as setSpriteHandler; unknown types change nothing.
     */
    public final void clearSpriteHandler(int eventType, Root sprite) {
        switch (eventType) {
        case 1:
            sprite.touchEvent = null;
            return;
        case 2:
            sprite.dragEvent = null;
            break;
        case 3:
            sprite.selectEvent = null;
            return;
        case 4:
            sprite.releaseEvent = null;
            return;
        }
    }

    /**
     * Works out the lowest sprite that still receives the event, then delivers it upward from
     * there, or downward for event 3.
     */
    public final void dispatchToSprites(int eventType) {
        int spriteCount;
        if ((spriteCount = sprites.size()) > 0) {
            Object[] items = sprites.toArray();
            int nestingDepth = 0;
            int top = sprites.size() - 1;
            Root topSprite;
            // walk down from the top until a sprite blocks the ones beneath it
            for (nestingDepth = top; nestingDepth >= 0
                    && (topSprite = (Root) sprites.toArray()[nestingDepth]) != null
                    && (eventType == 2 || topSprite.modal || topSprite.bounds[20] == 0); nestingDepth--) {
            }

            // The walk keeps going down while a sprite is modal or has bounds[20] equal to 0, and
            // always for event 2, so it stops at the first other sprite; with three sprites, a
            // modal one at index 2 and index 1 having bounds[20] of 5, delivery covers indices 1
            // and 2. Running past the bottom leaves -1, clamped here so every sprite is covered.
            if (nestingDepth < 0)
                nestingDepth = 0;
            // Event 3 runs from the top down, and any active focused sprite it reaches resets
            // KeyInput.lastEventTime.
            if (eventType == 3) {
                for (int i = spriteCount - 1; i >= nestingDepth; i--) {
                    Root sprite;
                    dispatchToSprite(sprite = (Root) items[i], eventType);
                    if (sprite.active && sprite.focused) {
                        KeyInput.lastEventTime = 0L;
                    }
                }
            } else {
                for (int i = nestingDepth; i < spriteCount; i++) {
                    dispatchToSprite((Root) items[i], eventType);
                }

            }
        }
    }


    /**
     * Events 1, 3 and 4 reach only active sprites; event 2 and other types go to inactive ones
     * too. The VM's suspendRequested flag is passed along to each sprite.
     */
    private void dispatchToSprite(Root sprite, int eventType) {
        if (sprite != null
                && (eventType != 1 && eventType != 3 && eventType != 4 || sprite.active)) {
            sprite.dispatchEvent(eventType, vm.suspendRequested);
        }
    }
    /**
     * Moves the last script with this name to the top by removing it and adding it again under the
     * same handle.
     */
    public static final void raiseByName(String name) {
       Script found;
       if ((found = findLastByName(name)) == null)
          return;
       removeById(found.handle);
       addScript(found);
    }

    private static void addScript(Script script) {
       scripts.put(script.handle,script);
    }


    private static void removeById(Integer handle) {
       scripts.remove(handle);
    }

    /**
     * Sprites get event 1 before the VM's tick call.
     */
    private void tick() {
        if (disposed)
            return;
        if (vm != null) {
            dispatchToSprites(1);
            vm.call(1);
        }
    }

    /**
     * While loading, only prunes load entries older than 60 seconds, so a load started at 1000 is
     * dropped once now reaches 61000, and ends the load phase when none remain; when idle, ticks
     * scripts from the top down.
     */
    public static final void updateAll() {
        if (state == 1) {
            Enumeration keys = loadTimes.keys();
            Hashtable fresh = new Hashtable();
            while (keys.hasMoreElements()) {
                String pageTag = (String) keys.nextElement();
                Long start = (Long) loadTimes.get(pageTag);
                long distance = GameUtil.now() - start.longValue();
                if (distance < 60000L)
                    fresh.put(pageTag, start);
            }
            loadTimes = fresh;
            checkLoadsDone();
        } else {
            int scriptCount = scripts.size();
            if (state == -1 && scriptCount > 0) {
                for (int i = scriptCount - 1; i >= 0; i--) {
                    Script s;
                    // The array is fetched again on every step because destroy inside this loop
                    // removes scripts from the registry.
                    switch ((s = (Script) scripts.toArray()[i]).type) {
                    case 0:
                        s.tick();
                        break;

                    // A type 1 script is suspended if its tick throws; it gets its onSuspend pass
                    // only when no critical type 1 script lies above it, and it is destroyed in
                    // the same step once disposed.
                    case 1:
                        try {
                            s.tick();
                        } catch (Exception exception) {
                            s.suspend();
                        }
                        if (hasNoCriticalAbove(s.name)) {
                            try {
                                s.onSuspend();
                            } catch (Exception exception) {
                                s.suspend();
                            }
                            // A critical script reaching this pass clears KeyInput.lastEventTime.
                            if (s.critical)
                                KeyInput.lastEventTime = 0L;
                        }
                        if (s.disposed)
                            s.destroy();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Uses the last registry entry with this name as the anchor; returns false if any critical
     * type 1 script sits after it, or if the anchor's handle is not in the registry.
     */
    private static boolean hasNoCriticalAbove(String name) {
        Script anchor = findLastByName(name);
        int scriptCount = scripts.size();
        int anchorIdx;
        if ((anchorIdx = scripts.indexOf(anchor.handle)) >= 0) {
            for (int i = anchorIdx + 1; i < scriptCount; i++) {
                Script s;
                if ((s = (Script) scripts.toArray()[i]).type == 1 && s.critical)
                    return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores data under the url for the loaded script to collect through takePendingData, then
     * loads the url in mode 1.
     */
    public static final int putDataAndLoad(String url, Object data) {
        pendingData.put(url, data);
        return loadScript(url, (byte) 1, true);
    }

    public static final Object takePendingData(String url) {
        return pendingData.remove(url);
    }

    /**
     * Delivers event 3 to sprites, then VM call 3; updateAll runs this each frame for type 1
     * scripts with no critical script above them.
     */
    public final void onSuspend() {
        if (disposed)
            return;
        if (vm != null) {
            dispatchToSprites(3);
            vm.call(3);
        }
    }

    /**
     * Calls a named VM function through the VM of the first script sharing this script's name,
     * under that VM's lock; Integer arguments pass as plain ints and other objects are registered
     * and passed by their registry handle. Returns the VM's result, or -1 when that script has no
     * VM.
     */
    public final int invokeVm(String functionName, Object args[]) {
        ScriptVM vm;
        if ((vm = findByName(name).vm) != null) {
            int result;
            synchronized (vm) {
                int targetHandles[] = null;
                if (args != null) {
                    targetHandles = new int[args.length];
                    for (int i = 0; i < args.length; i++)
                        if (args[i] instanceof Integer) {
                            targetHandles[i] = ((Integer) args[i]).intValue();
                        } else {
                            targetHandles[i] = vm.registerObject(args[i]);
                        }

                }
                result = vm.callByName(functionName, targetHandles);
            }
            return result;
        } else {
            return -1;
        }
    }

    public static final Script findById(int id) {
        return (Script) scripts.get(new Integer(id));
    }
    /**
     * Returns the lowest registry entry with this name, while findLastByName returns the highest;
     * raiseByName, shutdownScript and hasNoCriticalAbove use the last one.
     */
    public static final Script findByName(String name) {
        Object[] items = scripts.toArray();
        for (int i = 0; i < items.length; i++)
            if (((Script) items[i]).name.equals(name))
                return (Script) items[i];

        return null;
    }
    public static final Script findLastByName(String name) {
        Object[] items = scripts.toArray();
        Script found = null;
        for (int i = 0; i < items.length; i++)
            if (((Script) items[i]).name.equals(name))
                found = (Script) items[i];

        return found;
    }

    /**
     * Type 1 makes the script critical; the VM is loaded and linked before a handle is drawn, so a
     * load failure throws before any handle is taken.
     */
    private Script(String filename, byte bytecode[], byte magic[], byte type) throws Exception {
        name = filename;
        this.type= type;
        if (type == 1)
            critical = true;
        vm = new ScriptVM(this);
        vm.load(bytecode);
        vm.linkModules();
        handle = new Integer(gameUtil.nextCounter());
        active = true;
        if ("game_world".equals(name))
            gameWorldHandle = handle.intValue();
    }

    /**
     * Loads a script by url and returns its handle, or 0 when nothing was created. An active
     * script already using the url is suspended and destroyed first. Modes 0 and 1 instantiate
     * from the content cache or, failing that, from the gunzipped url.etf entry in the cache
     * store; any exception leaves the result at 0. Other modes do nothing.
     */
    public static final int loadScript(String url, byte loadMode, boolean showLoader) {
        Script s;
        if ((s = findByName(url))!= null && s.active)
       {
          s.suspend();
          s.destroy();
       }
       byte code[] = (byte[])contentCache.get(url);
       int result = 0;
       if (code == null) {
          byte bytes[] = GameConfig.cacheStore.get(url + ".etf");
          switch (loadMode) {
             default:
                break;
             case 0:
                if (bytes != null) {
                   try {
                      result = instantiate(url, GameUtil.gunzip(bytes), (byte) 0);
                   } catch (Exception ignored) {}
                }
                break;
             case 1:
                if (bytes != null) {
                   try {
                      result = instantiate(url, GameUtil.gunzip(bytes), (byte) 1);
                   } catch (Exception ignored) {}
                   break;
                }
                // With no stored bytes, mode 1 starts an asynchronous load: the slot is cleared
                // and the start time recorded, and on the first pending load state turns to 1 and
                // game_world gets LoadEtfStart with the url.
                GameConfig.cacheStore.deleteSlot(url + ".etf");
                loadTimes.put(url, new Long(GameUtil.now()));
                if (state == -1) {
                   state = 1;
                   ScriptVM vm = findByName("game_world").vm;
                   synchronized (vm) {
                      vm.callByName("LoadEtfStart", new int[] {
                         vm.registerObject(url)
                      });
                   }
                }
                break;
          }
       } else {
          switch (loadMode) {
             default:
                break;
             case 0:
                try {
                   result = instantiate(url, code, (byte) 0);
                } catch (Exception ignored) {}
                break;
             case 1:
                try {
                   result = instantiate(url, code, (byte) 1);
                } catch (Exception ignored) {}
                break;
          }
       }
       return result;
    }

    /**
     * Finishes an asynchronous load from compressed bytes: instantiates them as type 1, reports
     * the url and the handle (0 on failure) to game_world through LoadEtfEnd1, and removes the url
     * from pending loads even if either step threw, before checking whether all loads are done.
     */
    public static final void loadFromBytes(String url, byte rawData[]) {
       int result = 0;
       try {
          result = instantiate(url, GameUtil.gunzip(rawData), (byte) 1);
       } catch (Exception exception) {}
       try {
          Script script;
          if ((script = findByName("game_world"))!= null) {
             ScriptVM vm = script.vm;
             synchronized (vm) {
                vm.callByName("LoadEtfEnd1", new int[] {
                   vm.registerObject(url), result
                });
             }
          }
       } catch (Exception exception) {}
       loadTimes.remove(url);
       checkLoadsDone();
    }

    /**
     * Once no load is pending, returns to idle and calls LoadEtfEnd on game_world.
     */
    private static void checkLoadsDone() {
       if (loadTimes.size() == 0) {
          state = -1;
          ScriptVM vm = findByName("game_world").vm;
          synchronized (vm) {
             vm.callByName("LoadEtfEnd", null);
          }
       }
    }

    /**
     * Builds a script from decompressed bytecode. A header-only VM lists the imports, and each
     * import not yet registered is loaded first from the cache store as type 2, recursively, so
     * dependencies enter the registry before the script that imports them.
     */
    private static int instantiate(String url, byte bytecodeIn[], byte type) throws Exception {
        if (GameConfig.preloadNames.containsKey(url))
            contentCache.put(url, bytecodeIn);
        ScriptVM vm;
        (vm = new ScriptVM(null)).parseHeader(bytecodeIn);
        for (int i = 0; i < vm.importNames.length; i++)
        {
            String dependency;
            if (findByName(dependency = vm.importNames[i]) == null)
                instantiate(dependency, GameUtil.gunzip(GameConfig.cacheStore.get(dependency + ".etf")), (byte) 2);
        }

        Script script = new Script(url, bytecodeIn, null, type);
        // Type 2 dependencies skip the VM's init call 0.
        if (type != 2)
            script.vm.call(0);
        // A visible type 1 script with a world present saves the world's view height and, if it is
        // positive, widens the view to the full screen height; suspend restores it.
        if (type == 1 && GameWorld.world != null && !script.hidden) {
            script.savedViewHeight = GameWorld.world.getViewHeight();
            if (script.savedViewHeight > 0)
                GameWorld.world.setViewHeight(GameConfig.screenHeight);
        }
        addScript(script);
        if (type == 1)
            Haptics.vibrate(32);
        return script.handle.intValue();
    }

    /**
     * Stops the last script with this name with VM call 5 and drops it, without the game_world
     * notification or page cleanup that destroy performs.
     */
    public static final void shutdownScript(String name) {
       Script s;
       if ((s = findLastByName(name))!= null) {
          s.vm.call(5);
          s.vm.release();
          scripts.remove(s.handle);
       }
    }

    /**
     * Offers a packet to scripts from the top down, skipping type 2 and disposed ones; each gets
     * prepare, then VM call 2, then its sprites, and the walk stops as soon as the packet is
     * marked handled.
     */
    public static final void dispatchEvent(Packet packet) {
        Object[] items;
        if ((items = scripts.toArray()) != null) {
            for (int i = items.length - 1; i >= 0; i--) {
                Script script;
                if ((script = (Script) items[i]).type != 2 && !script.disposed) {
                    packet.prepare();
                    script.vm.call(2);
                    if (packet.handled)
                        return;
                    script.dispatchToSprites(2);
                    if (packet.handled)
                        return;
                }
            }

        }
    }

    /**
     * Background first unless hidden, then VM call 4, then sprites, so sprites draw over the
     * script's own drawing.
     */
    public final void paintScript(Graphics graphics) {
        if (disposed)
            return;
        if (!hidden)
            paintBackground(graphics);
        if (vm != null) {
            vm.call(4);
            dispatchToSprites(4);
        }
    }

    /**
     * Finds the topmost visible type 1 script and paints from there up, so scripts beneath it are
     * not drawn; type 1 scripts paint fully, type 0 scripts get only VM call 4, and type 2 scripts
     * nothing. With entries A type 0, B visible type 1 and C type 0, painting covers B then C.
     */
    public static final void paintAll(Graphics graphics, int offsetX, int offsetY)
      {
         int scriptCount;
         int topmost;
         Script script;
         for (topmost = (scriptCount = scripts.size()) - 1; topmost >= 0 && (script = (Script)scripts.toArray()[topmost]) != null && (script.hidden || script.type != 1); topmost--);
         if (topmost < 0)
            topmost = 0;
         for (int i = topmost; i < scriptCount; i++)
         {
            Script s = (Script)scripts.toArray()[i];
            if (s.type == 1)
               s.paintScript(graphics);
            else
               if (s.type == 0)
                  s.vm.call(4);
         }
      }

    public static final void paintBackground(Graphics graphics) {
        GameUtil.drawPanel(graphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Suspends type 1 scripts from the bottom up; in mode 1 it stops on reaching aliveScript, so
     * only those below it are suspended, while any other mode suspends all of them.
     */
    public static final void suspendOthers(Script aliveScript, int mode)
    {
         Object items[];
         if ((items = scripts.toArray()) != null)
         {
            for (int i = 0; i < items.length; i++)
            {
               Script other = (Script)items[i];
               if (other.type != 1)
                  continue;
               if (mode == 1 && other == aliveScript)
                  return;
               other.suspend();
            }

         }
      }

    public static final void suspendByName(String targetName)
    {
        Script script;
        if ((script = findByName(targetName)) != null)
            script.suspend();
    }

    public static final void suspendById(int id)
    {
        Script script;
        if ((script = (Script) scripts.get(new Integer(id))) != null)
            script.suspend();
    }

    /**
     * Only marks the script disposed and restores the saved world view height; VM teardown happens
     * later in destroy, which updateAll runs for type 1 scripts.
     */
    public final void suspend()
    {
        disposed = true;
        if (type == 1 && GameWorld.world != null && !hidden && savedViewHeight > 0)
            GameWorld.world.setViewHeight(savedViewHeight);
    }

    /**
     * True when no type 1 script is visible; with checkCritical, a critical type 1 script also
     * makes it false even when hidden.
     */
    public static final boolean isFullyHidden(boolean checkCritical)
    {
        Object items[];
        if ((items = scripts.toArray()) != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                Script script;
                if ((script = (Script)items[i]).type == 1 && (!script.hidden || checkCritical && script.critical))
                   return false;
            }

        }
        return true;
    }

    /**
     * Runs only while the VM is present, so a second call does nothing. After VM call 5 and
     * release, the script leaves the registry and game_world receives VMGameDestroyNotify with the
     * handle, the registered game world script, the registered name and the type; page cleanup
     * sits in the same branch, so it happens only when the game world is found.
     */
    public final void destroy() {
       if (vm!= null) {
          vm.call(5);
          vm.release();
          vm = null;
          removeById(handle);
          Script running;
          if ((running = findById(gameWorldHandle))!= null) {
             ScriptVM vm = running.vm;
             synchronized (vm) {
                vm.callByName("VMGameDestroyNotify", new int[] {
                   handle.intValue(), vm.registerObject(running), vm.registerObject(name), type
                });
             }
             Enumeration pages = localPages.keys();
             do {
                if (!pages.hasMoreElements())
                   break;
                Integer pageTag = (Integer)pages.nextElement();
                pagesByTag.remove(pageTag);
             } while (true);
             localPages.clear();
          }
       }
    }

    public static final Inventory getScripts() {
        return scripts;
    }

    public static final int nextId() {
        return gameUtil.nextCounter();
    }

    /**
     * Name of the topmost type 1 script, or null if there is none.
     */
    public static final String getActiveName() {
        int scriptCount = scripts.size();
        for (int i = scriptCount - 1; i >= 0; i--) {
            Script s;
            if ((s = (Script) scripts.toArray()[i]).type == 1)
                return s.name;
        }

        return null;
    }

    /**
     * Scans scripts and their sprites from the top down and returns the first active sprite found,
     * or null.
     */
    public static final Root findFocusedSprite() {
        Object items[];
        for (int i = (items = scripts.toArray()).length - 1; i >= 0; i--) {
            Script script;
            if ((script = (Script) items[i]).sprites != null && script.sprites.size() > 0) {
                Object spriteItems[];
                for (int j = (spriteItems = script.sprites.toArray()).length - 1; j >= 0; j--) {
                    Root sprite;
                    if ((sprite = (Root) spriteItems[j]).active)
                        return sprite;
                }

            }
        }

        return null;
    }

    /**
     * Uses the same top-down order and returns the first active sprite that contains the point, or
     * an active focused sprite even when the point lies outside it.
     */
    public static final Root findSpriteAt(int x, int y) {
        Object items[];
        for (int k = (items = scripts.toArray()).length - 1; k >= 0; k--) {
            Script script;

            if ((script = (Script) items[k]).sprites != null && script.sprites.size() > 0) {
                Object spriteItems[];
                for (int i = (spriteItems = script.sprites.toArray()).length - 1; i >= 0; i--) {

                    Root sprite;

                    if ((sprite = (Root) spriteItems[i]).active)
                        if (GameUtil.pointInRect(sprite.bounds[Widget.SCREEN_X_INDEX], sprite.bounds[Widget.SCREEN_Y_INDEX], sprite.bounds[Widget.X_SIZE_INDEX], sprite.bounds[Widget.Y_SIZE_INDEX], x, y))
                            return sprite;
                        else if (sprite.focused)
                            return sprite;
                }

            }
        }

        return null;
    }

    /**
     * Hit-tests interactive pages in the sprite from findFocusedSprite; null when no sprite is
     * active.
     */
    public static final Widget pickPageAt(int x, int y)
    {
        Root activeSprite;
        if ((activeSprite = findFocusedSprite()) != null)
            return activeSprite.hitTestInteractive(x, y);
        else
            return null;
    }

    public static final Widget pageAt(Root sprite, int x, int y)
    {
        if (sprite != null)
            return sprite.hitTest(x, y);
        else
            return null;
    }

    /**
     * Looks up a page by the tag it was registered under, across all scripts.
     */
    public static final Widget getPage(int pageId)
    {
        return (Widget) pagesByTag.get(new Integer(pageId));
    }

}
