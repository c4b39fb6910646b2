/*
 * Starts the game from screen.jad once and checks, in name order, the screen settings. The game
 * draws a 120 by 170 buffer that is shown at double size, and the loop keeps going with frame
 * times of at least 90 ms. A held key is released by the loop, and hideNotify neither pauses the
 * game nor changes the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import portinglib.Framework;

/**
 * Screen settings: double buffer and double pixel, variance, pacing with service repaints off;
 * delayed release; notify.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenModeTest {

    @BeforeClass
    public static void startGame() {
        Emulator.start("src/test/resources/screen.jad");
    }

    @Test
    public void a_theGameDrawsAtHalfSizeAndIsShownDoubled() {
        assertEquals(120, Display.getWidth());
        assertEquals(170, Display.getHeight());
        assertEquals(120, Game.backBuffer.getWidth());
        Emulator.sleep(1000);
        MutableImage shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Each 2 by 2 block of the 240 by 320 display must hold one colour, and at least one pixel
        // must be non-black, so a blank display fails.
        int[] pixels = new int[240 * 320];
        shown.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        boolean drawn = false;
        for (int y = 0; y < 320; y += 2) {
            for (int x = 0; x < 240; x += 2) {
                int p = pixels[y * 240 + x];
                assertEquals(p, pixels[y * 240 + x + 1]);
                assertEquals(p, pixels[(y + 1) * 240 + x]);
                drawn |= (p & 0xffffff) != 0;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void b_theLoopKeepsTheRefreshDelayAndAnOddTableIsIgnored() {
        long clock = Game.clock;
        Emulator.sleep(200);
        assertTrue("each frame waits for its paint and goes on", Game.clock > clock);
        for (int i = 0; i < 5; i++) {
            Emulator.sleep(130);
            // Five samples taken 130 ms apart each see a frame time of at least 90 ms, and the
            // translate table stays null.
            assertTrue(Game.instance.frameTime >= 90);
        }
        assertNull(Game.translateTable);
    }

    @Test
    public void c_aPressedKeyIsReleasedWhenItsChangeIsDue() {
        // Key state is tested with the key code shifted left by 8. The key reads as down after 200
        // ms, but the loop releases it within 900 ms while it is still held.
        int eight = Screen.DIGIT_0 << 8;
        Emulator.hold('8');
        Emulator.sleep(200);
        assertTrue(Game.isKeyDown(eight));
        Emulator.sleep(700);
        assertFalse("released by the loop", Game.isKeyDown(eight));
        Emulator.release('8');
    }

    @Test
    public void d_hidingIsIgnored() {
        Screen shown = Emulator.screen();
        Framework.canvas.hideNotify();
        assertFalse(Framework.paused);
        assertSame(shown, Emulator.screen());
    }
}
