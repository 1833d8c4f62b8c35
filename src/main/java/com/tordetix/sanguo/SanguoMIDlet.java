/*
 * Starts the game once per run: startApp builds a GameConfig for the display, shows it and runs it
 * on its own thread. quit clears KeyInput's running flag, shuts down through destroyApp and tells
 * the platform the MIDlet is destroyed.
 */
package com.tordetix.sanguo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameConfig;
import unnamed.KeyInput;

public class SanguoMIDlet extends MIDlet {
	public static SanguoMIDlet instance;
	public static boolean started;
	public static Display display;

	public GameConfig canvas;
	public static Thread gameThread;

	public SanguoMIDlet()  {
		instance = this;
	}

	public final void startApp() throws MIDletStateChangeException {
		// The started flag stops a later startApp call from building a second canvas and a second
		// game thread.
		if (!started) {
			started = true;
			display = Display.getDisplay(this);
			canvas = new GameConfig(display);
			display.setCurrent(canvas);
			gameThread = new Thread(canvas);
			gameThread.start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		started = false;
		KeyInput.shutdown();
	}

	public static final void quit() {
		try {
			KeyInput.running = false;
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
