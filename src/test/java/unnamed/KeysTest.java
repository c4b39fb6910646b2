/*
 * Runs the game from keys.jad once and checks the key settings in name order, each test going on
 * from the screen the previous one left. Digit keys move the menu selection, the softkey codes
 * arrive swapped, the back key leaves a page and a held key repeats. Test b starts on the main
 * menu that test a reached, and test c starts where test b ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Key settings: softkey and back codes, their swap, the translate table and key repeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {

    @BeforeClass
    public static void startGame() {
        Emulator.start("src/test/resources/keys.jad");
    }

    @Test
    public void a_theConfiguredSoftkeysAreSwappedAndTheTableTranslates() {
        // The left softkey reports -22 and the right one -21, which the test name calls the swap
        // of the configured codes.
        assertEquals(-22, Screen.leftKeyCode);
        assertEquals(-21, Screen.rightKeyCode);
        assertEquals(50, Config.refreshDelay);
        assertEquals(3, Emulator.form().getSelectedId());
        Emulator.press('3');
        assertEquals(4, Emulator.form().getSelectedId());
        Emulator.press('1');
        assertEquals(3, Emulator.form().getSelectedId());
        Screen question = Emulator.screen();
        // On this screen -21 leaves the same screen object shown, and -22 then leads to the main
        // menu.
        Emulator.press(-21);
        assertTrue("the right softkey is back", question == Emulator.screen());
        Emulator.press(-22);
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof MenuScreen2 && Emulator.form().findItem(7) != null);
    }

    @Test
    public void b_theBackKeyLeavesAPage() {
        Emulator.press(-23);
        assertEquals(40, Emulator.menuPage());
        Emulator.press(-23);
        assertTrue(Emulator.form().findItem(7) != null);
    }

    @Test
    public void c_aHeldKeyRepeatsEveryHoldDelay() {
        // Held for 2300 ms, the key gives one press and two repeats, as the assertion message
        // says.
        Emulator.hold('8');
        Emulator.sleep(2300);
        Emulator.release('8');
        assertEquals("pressed, then repeated twice", 12, Emulator.form().getSelectedId());
        // The selection does not move in the 1200 ms after release, so repeating stops when the
        // key is released.
        Emulator.sleep(1200);
        assertEquals(12, Emulator.form().getSelectedId());
    }
}
