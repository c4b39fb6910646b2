/*
 * Checks the demo build in one session started from demo.jad, with the methods run in name order.
 * Each method leaves the menus where the next one begins.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo: its menu, the play limit kept in record 4, the time limit and the demo URL. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startAtMainMenu("src/test/resources/demo.jad");
    }

    @Test
    public void a_theMenuOffersTheDemoItemsInPlaceOfTheStory() {
        assertEquals(201, Emulator.form().getSelectedId());
        assertTrue(Emulator.form().findItem(202) != null);
        assertNull(Emulator.form().findItem(9));
        assertNull(Emulator.form().findItem(11));
    }

    @Test
    public void b_aPlayIsCountedAndTheTimeLimitEndsIt() {
        Emulator.choose(7);
        Emulator.choose(25);
        Emulator.waitFor("the tip", () -> Emulator.screen() instanceof MenuState);
        // Before the level starts, record store 4 holds the single byte 0.
        assertArrayEquals(new byte[] {0}, ResourceManager.load(4));
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the demo-over page", () -> Emulator.menuPage() == 203);
        // The level ran for at least 2 seconds before the demo-over page replaced it.
        assertTrue(Game.instance.achievements.elapsedMs >= 2000);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the demo URL", () -> Emulator.requested("http://localhost/demo"));
    }

    @Test
    public void c_noPlaysLeftOpensTheDemoOverPage() {
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        Emulator.choose(7);
        // With the play used up, both item 7 and item 202 now open page 203 instead.
        assertEquals(203, Emulator.menuPage());
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        Emulator.choose(202);
        assertEquals(203, Emulator.menuPage());
        Emulator.press(Emulator.RIGHT_SOFTKEY);
    }

    @Test
    public void d_theRestartQuestionHandsOnTheDemoUrl() {
        // Cleared so that the URL check below only sees requests made in this method.
        Emulator.messages.clear();
        Emulator.choose(201);
        assertEquals(209, Emulator.menuPage());
        // Answering item -106 on page 209 hands the demo URL to the platform.
        Emulator.choose(-106);
        Emulator.waitFor("the demo URL", () -> Emulator.requested("http://localhost/demo"));
    }
}
