/*
 * Starts its own descriptor from the test resources in one session. The tests run in name order,
 * so test b starts where test a backed out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The upsell question, and a demo with no limit set: one story game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpsellTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startAtMainMenu("src/test/resources/upsell.jad");
    }

    @Test
    public void a_theUpsellQuestionHandsOnItsUrl() {
        Emulator.choose(11);
        // Item 11 opens page 214 with -105 selected. SELECT makes the program request the upsell
        // URL, which Emulator.requested then reports, and the right softkey backs out.
        assertEquals(214, Emulator.menuPage());
        assertEquals(-105, Emulator.form().getSelectedId());
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the upsell URL", () -> Emulator.requested("http://localhost/upsell"));
        Emulator.press(Emulator.RIGHT_SOFTKEY);
    }

    @Test
    public void b_withNoLimitTheDemoAllowsOneStoryGame() {
        assertEquals(1, Config.demoGameLimit);
        Emulator.choose(202);
        assertEquals(202, Emulator.menuPage());
        Emulator.choose(-107);
        Emulator.choose(76);
        Emulator.waitFor("the speed page", () -> Emulator.screen() instanceof MenuState);
        Emulator.press(Emulator.SELECT);
        GameBoard board = Game.instance.board;
        Emulator.inGame(() -> {
            board.timeUp = true;
            board.timeLeft = 1;
        });
        Emulator.waitFor("the time-up page", () -> Emulator.screen() instanceof MenuState);
        Emulator.press(Emulator.SELECT);
        // After the one allowed game ends on time-up, SELECT leads to page 203 instead of back to
        // a board.
        assertEquals(203, Emulator.menuPage());
    }
}
