/*
 * Runs the start sequence in one emulator session. The tests run in name order and only the first
 * launches the program, so each later test begins on the screen the one before it left. Each step
 * is checked through the selected id of the current menu form, the screen object's identity and
 * elapsed wall-clock time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: the splash, the sound question, the intro, the title screen and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Casts the current screen, so it is only called while a MenuScreen2 is shown; any other
     * screen makes it throw ClassCastException.
     */
    private static MenuForm form() {
        return ((MenuScreen2) Emulator.screen()).form;
    }

    @Test
    public void a_splashRunsAboutTwoSecondsThenTheSoundQuestion() {
        long started = System.currentTimeMillis();
        Emulator.start("unnamed.jad");
        // At least 1500 ms must pass between launch and this point, so the splash was shown before
        // the question.
        assertTrue(System.currentTimeMillis() - started >= 1500);
        assertEquals(3, form().getSelectedId());
        Emulator.press(Emulator.DOWN);
        assertEquals(4, form().getSelectedId());
        Emulator.press(Emulator.UP);
        assertEquals(3, form().getSelectedId());
    }

    @Test
    public void b_backOnTheSoundQuestionDoesNothing() {
        Screen question = Emulator.screen();
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertSame(question, Emulator.screen());
    }

    @Test
    public void c_answerPlaysTheIntroThenTheTitleThenTheMainMenu() {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFTKEY);
        // From id 3, one DOWN selects 4, and confirming 4 leaves soundOff at 0.
        assertEquals(0, Game.instance.highScores.soundOff);
        Emulator.waitFor("the intro", () -> Emulator.screen() instanceof Launcher);
        Emulator.waitFor("the title screen", () -> Emulator.screen() instanceof MenuScreen);
        long shown = System.currentTimeMillis();
        Screen title = Emulator.screen();
        // Neither SELECT nor the right softkey skips the title: the same screen object is still
        // shown.
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertSame(title, Emulator.screen());
        Emulator.waitFor("the main menu", () -> Emulator.screen() instanceof MenuScreen2);
        // The title must stay at least 2500 ms from when it was first seen.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        assertEquals(7, form().getSelectedId());
        assertEquals("Quick Play", Strings.get(form().getSelectedId()));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Two DOWNs from 7 land on 10, and one UP from there lands on 9.
        assertEquals(10, form().getSelectedId());
        Emulator.press(Emulator.UP);
        assertEquals(9, form().getSelectedId());
    }
}
