/*
 * Plays the cheat features in one emulated session that is started once. The methods run in name
 * order, and each one leaves the game where the next expects it, so renaming or reordering them
 * breaks the chain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheats: unlocked on the about page, then typed codes in a level and on the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startAtMainMenu("src/test/resources/cheats.jad");
    }

    private static void startLevel() {
        // Items 7 and then 25 lead to the tip page shown before a level, and selecting there
        // starts the level.
        Emulator.choose(7);
        Emulator.choose(25);
        Emulator.waitFor("the tip", () -> Emulator.screen() instanceof MenuState);
        Emulator.press(Emulator.SELECT);
    }

    @Test
    public void a_releasingOneKeyReleasesAll() {
        Emulator.hold(Emulator.LEFT);
        Emulator.hold(Emulator.RIGHT);
        Emulator.sleep(100);
        assertTrue(Game.isKeyDown(Screen.LEFT));
        Emulator.release(Emulator.RIGHT);
        assertFalse(Game.isKeyDown(Screen.LEFT));
        Emulator.release(Emulator.LEFT);
    }

    @Test
    public void b_theAboutPageUnlocksTheCheatsAndStarCyclesTheStyle() {
        Emulator.choose(14);
        assertFalse(Game.cheatUnlocked);
        // The key stays down for the whole wait for the unlock.
        Emulator.hold('9');
        Emulator.waitFor("the unlock", () -> Game.cheatUnlocked);
        Emulator.release('9');
        int style = MenuScreen2.tapCount;
        Emulator.press('*');
        // The style wraps after four values: from 3, a press of * gives 0.
        assertEquals((style + 1) % 4, MenuScreen2.tapCount);
        Emulator.press(Emulator.RIGHT_SOFTKEY);
    }

    @Test
    public void c_levelCodesToggleLivesLoseAndWin() {
        startLevel();
        // Digits are passed as their characters, which MIDP uses as the key codes of the keypad
        // digits.
        Emulator.type("1908");
        assertTrue(Achievements2.infiniteLives);
        Emulator.type("1906");
        // 1906 ends the level on the page whose selected item is 134, and selecting it lets
        // startLevel run again.
        Emulator.waitFor("the retry page", () -> Emulator.form().getSelectedId() == 134);
        Emulator.press(Emulator.SELECT);
        startLevel();
        Emulator.type("1905");
        Emulator.waitFor("the status page", () -> Emulator.form().getSelectedId() == 123);
        Emulator.press(Emulator.SELECT);
    }

    @Test
    public void d_theMapCodeEmptiesTheTimer() {
        Emulator.choose(9);
        Emulator.choose(76);
        Emulator.waitFor("the speed page", () -> Emulator.screen() instanceof MenuState);
        Emulator.press(Emulator.SELECT);
        // On the map, 1907 drops the board's timer to zero or below, which brings up another
        // MenuState page.
        Emulator.type("1907");
        Emulator.waitFor("the counter page", () -> Emulator.screen() instanceof MenuState);
        assertTrue(Game.instance.board.timeLeft <= 0);
    }
}
