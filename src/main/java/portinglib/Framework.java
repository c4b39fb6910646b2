/*
 * Runs the MIDlet's life cycle and its frame loop, and paints each frame. The first startApp loads
 * the config, builds the canvas and the Game, shows the canvas and starts a thread running run.
 * Each pass of the loop updates the game and flushes a frame unless paused, passes on any pending
 * platform request, then sleeps to hold the frame period. The static fields carry state that other
 * classes read. render draws the current screen, either straight onto the canvas or through a back
 * buffer that can be shown at twice its size.
 */
package portinglib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Audio;
import unnamed.Canvas2;
import unnamed.Config;
import unnamed.Display;
import unnamed.Game;
import unnamed.GameCanvas;

/**
 * The MIDlet: it sets up the canvas and the game and runs the main loop.
 */
public class Framework extends MIDlet implements Runnable {

    /**
     * Set by the constructor; exit uses it to destroy the MIDlet and notify the platform.
     */
    public static Framework midlet;
    public static GameCanvas canvas;
    public static boolean initialized;
    public static Game keyHandler;
    /** 1 portrait, 2 landscape, 0 as the device has it. */
    public static int screenMode;
    /** The id of the menu page being shown. */
    public static int menuPageId;
    /** True while the MIDlet is paused. */
    public static boolean paused;

    /**
     * The loop's condition: set true just before the thread starts, and set false by destroyApp,
     * which ends the loop after the current pass.
     */
    private static boolean running;

    public Framework() {
        midlet = this;
    }

    protected void startApp() {
        // A later startApp, after a pause, only clears paused, so no second canvas or loop thread
        // is created.
        if (initialized) {
            resume();
            return;
        }
        // The config is loaded before anything else, since the loop's delays and render's buffer
        // flags read its fields.
        Config.load(false);
        canvas = new GameCanvas();
        canvas.attach(this);
        keyHandler = new Game();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        initialized = true;
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Audio.stopAll();
    }

    /**
     * Reports only the paused flag, not whether the loop thread is still running.
     */
    public static boolean isRunning() {
        return !paused;
    }

    /** Stops the loop and lets the current screen open its pause menu. */
    public static void pause() {
        // Guard so that repeated pauses, from pauseApp or the game, open the menu only once.
        if (paused) {
            return;
        }
        paused = true;
        if (Game.currentScreen != null) {
            Game.currentScreen.openMenu();
        }
    }

    public static void resume() {
        paused = false;
    }

    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                keyHandler.update();
                canvas.flushFrame();
            }
            // Checked on every pass even while paused; the field is cleared before the call, so a
            // request is issued once even if platformRequest throws.
            String request = Display.pendingRequest;
            if (request != null) {
                Display.pendingRequest = null;
                try {
                    // The MIDlet exits when platformRequest returns true, or after every request
                    // when platReqMode is 1; exceptions are swallowed and the loop goes on.
                    if (platformRequest(request) || Display.platReqMode == 1) {
                        exit();
                    }
                } catch (Exception e) {
                }
            }
            // Sleeps for what is left of the frame period. With a refreshDelay of 50, a 30 ms
            // frame sleeps 20 ms; a 60 ms frame gives -10, which is raised to minimumDelay.
            long delay = Config.refreshDelay - (System.currentTimeMillis() - start);
            if (delay < Config.minimumDelay) {
                delay = Config.minimumDelay;
            }
            if (Config.setThreadYield) {
                Thread.yield();
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Paints the current screen: straight on the canvas, or through Game.backBuffer when double
     * buffered, shown at twice its size in double-pixel mode.
     */
    public static void render(Canvas2 renderer) {
        if (Game.currentScreen == null) {
            return;
        }
        Graphics screen = renderer.getGraphics();
        // The back buffer is used only when doubleBuffer is set and Game.backBuffer exists.
        Image buffer = Config.doubleBuffer ? Game.backBuffer : null;
        if (buffer != null) {
            // Redirects the renderer so the screen paints into the buffer; the screen's Graphics
            // kept above is restored after painting.
            renderer.setGraphics(buffer.getGraphics());
        }
        Game.currentScreen.paint(renderer);
        if (Game.loading) {
            renderer.color = 0xffffff;
            renderer.fillMode = 1;
            renderer.fillRect(Display.getWidth() / 2 - 10, Display.getHeight() - 4, 20, 3);
        }
        if (buffer == null) {
            return;
        }
        renderer.setGraphics(screen);
        if (!Config.doublePixel) {
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Each buffer pixel is written twice into a row, and that row is drawn on two screen
        // lines, so a 120x160 buffer fills 240x320; alpha is not processed.
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        int[] pixels = new int[w * h];
        buffer.getRGB(pixels, 0, w, 0, 0, w, h);
        int[] row = new int[2 * w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                row[2 * x] = row[2 * x + 1] = pixels[y * w + x];
            }
            screen.drawRGB(row, 0, 2 * w, 0, 2 * y, 2 * w, 1, false);
            screen.drawRGB(row, 0, 2 * w, 0, 2 * y + 1, 2 * w, 1, false);
        }
    }
}
