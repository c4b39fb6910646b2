package unnamed;

import portinglib.Framework;

/**
 * The game's view of the screen, and the platform request the main loop hands on.
 */
public final class Display {

    /** A URL for MIDlet.platformRequest, handed on by the main loop. */
    public static String pendingRequest;
    /** 1: the MIDlet ends after every platform request, not only when the platform asks it to. */
    public static int platReqMode;
    public static boolean handlePlatformReq;

    /** The canvas width, halved in double-pixel mode. */
    public static int getWidth() {
        return Framework.canvas.canvasWidth;
    }

    /** The canvas height with the canvas variance, halved in double-pixel mode. */
    public static int getHeight() {
        return Framework.canvas.canvasHeight;
    }
}
