/*
 * Full-screen MIDP canvas that first shows a splash image from its own thread, then hands each
 * paint to Framework.render through a shared Canvas2 and passes key events to
 * Framework.keyHandler. updateSize works out the logical canvas size from the screen and the
 * Config flags that attach reads, and resumes a paused framework. flushFrame either blocks until
 * paint signals on the canvas monitor or forces a synchronous repaint, depending on
 * Config.disableServiceRepaints. Two optional key modes, chosen by static flags, keep static state
 * about the held key that keyPressed, keyReleased and keyRepeated all share.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import portinglib.Framework;

public final class GameCanvas extends Canvas implements Runnable {

    private Framework framework;

    /**
     * True from construction until the splash thread's fifth repaint; while true, paint shows the
     * splash and every key event is ignored.
     */
    private boolean splashEnabled = true;
    private Image splashImage;

    public static boolean keyRepeatEnabled = false;

    public static long lastKeyPressTime = 0;

    /**
     * Reset to 1000 ms on each first press in repeat mode, then set to the gap between repeated
     * presses of that key, never below 100 ms.
     */
    public static int keyHoldDelay = 1000;

    public static int lastKey = 0;

    /**
     * Set to 600 ms after a press in delayed-release mode, and moved to the current time when that
     * key repeats.
     */
    public static long nextKeyChange = 0;
    public static long lastKeyUpdate = 0;

    /**
     * Positive key code last pressed in delayed-release mode, or 0 once released.
     */
    public static int delayedKeyReleaseCode = 0;

    public static boolean delayedKeyReleaseEnabled = false;

    public int canvasWidth;

    public int canvasHeight;
    public Canvas2 renderer = new Canvas2();

    public GameCanvas() {
        setFullScreenMode(true);
        updateSize(this.getWidth(), this.getHeight());

        if (this.splashEnabled) {
            try {
                this.splashImage = Image.createImage("/cmcc.png");
            } catch (Exception e) {
            }

            new Thread(this).start();
        }
    }

    public final void run() {
        // Repaints the splash every 400 ms. i climbs from 0 to 4 over four passes and the fifth
        // pass clears splashEnabled, so the splash lasts about two seconds before the image is
        // dropped.
        int i = 0;

        while (this.splashEnabled) {
            try {
                Thread.sleep(400L);
            } catch (Exception e) {
            }
            repaint();
            serviceRepaints();
            if (i < 4) {
                i++;
            } else {
                this.splashEnabled = false;
            }
        }

        this.splashImage = null;
    }

    private void updateSize(int width, int height) {
        // The configured variance is added to the height before any scaling. With double pixels
        // the logical canvas is half the screen, e.g. 240x320 gives 120x160 for the game buffer.
        // Otherwise it matches the screen, and a new back buffer of that size is made when double
        // buffering is on.
        height += Config.canvasVariance;

        if (Config.doublePixel) {
            this.canvasWidth = (width >> 1);
            this.canvasHeight = (height >> 1);
            Game.setBufferSize(this.canvasWidth, this.canvasHeight);
        } else {
            this.canvasWidth = width;
            this.canvasHeight = height;

            if (Config.doubleBuffer) {
                Game.backBuffer = null;
                Game.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
            }
        }

        // Resumes only a framework that is initialized and not running.
        if ((Framework.initialized) && (!Framework.isRunning())) {
            Framework.resume();
        }
    }

    public final void attach(Framework framework) {
        this.framework = framework;
        // Double pixel is honoured only together with double buffering. The size is recomputed
        // because the constructor sized the canvas before these settings were read.
        Config.canvasVariance = Integer.parseInt(Config.getProperty("Glu-Canvas-Variance", "0"));
        Config.doubleBuffer = StringUtils.isTrue(Config.getProperty("Glu-Double-Buffer", null));
        Config.doublePixel = (Config.doubleBuffer) && (StringUtils.isTrue(Config.getProperty("Glu-Double-Pixel", null)));

        updateSize(getWidth(), getHeight());
    }

    public final void flushFrame() {
        // With service repaints disabled, the caller holds this canvas's monitor and waits until
        // paint calls notifyAll. Otherwise the repaint is forced through serviceRepaints and any
        // failure is swallowed.
        if (Config.disableServiceRepaints) {
            // Wait until paint() has drawn the frame
            synchronized (this) {
                repaint();
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        } else
            try {
                repaint();

                if (!Config.disableServiceRepaints) {
                    serviceRepaints();
                }
            } catch (Throwable e) {
            }
    }

    public final void paint(Graphics graphics) {
        if (splashEnabled) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            if (this.splashImage != null) {
                // The subtraction binds before the shift, so the image is centred: a 240-wide
                // canvas and a 100-wide image give x = 70. 20 is TOP|LEFT.
                graphics.drawImage(this.splashImage,
                        this.canvasWidth - this.splashImage.getWidth() >> 1,
                        this.canvasHeight - this.splashImage.getHeight() >> 1, 20);
            }
        } else {
            // Render errors are swallowed so the notify below still runs.
            try {
                this.renderer.setGraphics(graphics);
                Framework.render(this.renderer);
            } catch (Throwable e) {
            }
        }
        // Wakes a flushFrame that is waiting for this frame, whether it showed the splash or the
        // game, and also when rendering failed.
        if (Config.disableServiceRepaints) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.splashEnabled) {
            return;
        }

        if (keyRepeatEnabled) {
            // In repeat mode only a first press reaches the handler. Further presses of the same
            // key only measure the gap: presses 250 ms apart give keyHoldDelay 250, and 40 ms
            // apart gives 100. A different key first releases the held one, which clears lastKey
            // so the new key counts as a first press. Non-positive codes are forwarded but never
            // recorded as held.
            long previousPressTime = lastKeyPressTime;
            lastKeyPressTime = System.currentTimeMillis();
            if ((lastKey != 0) && (lastKey != keyCode)) {
                keyReleased(lastKey);
            }
            if (lastKey == 0) {
                if (keyCode > 0) {
                    lastKey = keyCode;
                }
                keyHoldDelay = 1000;
                Framework.keyHandler.keyPressed(keyCode);
            } else {
                keyHoldDelay = Math.max(100, (int) (lastKeyPressTime - previousPressTime));
            }
        } else if (delayedKeyReleaseEnabled) {
            // A new key first releases the pending one. Positive codes then become pending with a
            // 600 ms deadline, and every press is forwarded.
            if (keyCode != delayedKeyReleaseCode) {
                keyReleased(delayedKeyReleaseCode);
            }
            if (keyCode > 0) {
                delayedKeyReleaseCode = keyCode;
                nextKeyChange = (System.currentTimeMillis() + 600L);
            }
            Framework.keyHandler.keyPressed(keyCode);
        } else {
            Framework.keyHandler.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (this.splashEnabled) {
            return;
        }

        // Clears the tracked key for the active mode before forwarding, so the next press counts
        // as fresh.
        if (keyRepeatEnabled) {
            lastKey = 0;
            Framework.keyHandler.keyReleased(keyCode);
        } else if (delayedKeyReleaseEnabled) {
            delayedKeyReleaseCode = 0;
            Framework.keyHandler.keyReleased(keyCode);
        } else {
            Framework.keyHandler.keyReleased(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (this.splashEnabled) {
            return;
        }

        // Only a repeat of the pending delayed-release key moves the deadline, and it moves it to
        // now.
        if ((delayedKeyReleaseEnabled) && (delayedKeyReleaseCode == keyCode))
            nextKeyChange = System.currentTimeMillis();
    }

    public final synchronized void sizeChanged(int width, int height) {
        updateSize(width, height);
    }

    public final void showNotify() {
        // Pause and resume follow the canvas's visibility unless ignoreNotify is set.
        if (!Config.ignoreNotify) {
            Framework.resume();
        }
    }

    public final void hideNotify() {
        if (!Config.ignoreNotify)
            Framework.pause();
    }
}
