package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import portinglib.Framework;

/** A setting that is not a number stops Config.load, and with it the start. */
public class BadDescriptorTest {

    @Test
    public void aBadNumberStopsTheStart() {
        Emulator.launch("src/test/resources/bad.jad");
        Emulator.sleep(3000);
        assertFalse(Framework.initialized);
        assertNull(Game.instance);
    }
}
