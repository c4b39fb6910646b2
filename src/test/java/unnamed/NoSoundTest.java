package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Glu-No-Sound leaves the sound row out of the sound options. */
public class NoSoundTest {

    @Test
    public void soundOptionsHaveNoSoundRow() {
        Emulator.startAtMainMenu("src/test/resources/nosound.jad");
        Emulator.choose(12);
        assertNull(Emulator.form().findItem(35));
        assertNotNull(Emulator.form().findItem(36));
    }
}
