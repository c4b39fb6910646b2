/*
 * Walks the main menu's pages in name order from one session, each test ending where the next
 * expects to begin. Most tests end on the main menu, which they recognise by item 7. Saved
 * settings are checked by loading a new HighScoreTable with stored(), and page contents are read
 * through Emulator.entries as image ids or joined text rows. Test f works on a table it builds
 * itself. The last test ends the MIDlet, so it has to run last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import portinglib.Framework;

/** The main menu's pages, the settings and the high score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Emulator.startAtMainMenu("unnamed.jad");
    }

    /**
     * A new table loaded from storage, so the checks see what was saved rather than the live
     * Game.instance table.
     */
    private static HighScoreTable stored() {
        HighScoreTable table = new HighScoreTable();
        table.load();
        return table;
    }

    private static void back() {
        Emulator.press(Emulator.RIGHT_SOFTKEY);
    }

    /**
     * Ids of the image entries in form order, which the achievement test compares by page.
     */
    private static int[] imageIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (MenuForm.Item item : Emulator.entries(Emulator.form())) {
            if (item.kind == MenuForm.IMAGE) {
                ids.add(item.id);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** Whether the form's scroll area ends at its last entry, the last row's text. */
    private static boolean scrollsToTheLastRow(MenuForm form) throws ReflectiveOperationException {
        // scrollTo is private, so it is read by reflection. The check holds only when scrollTo is
        // the last entry's index and that entry is text.
        java.lang.reflect.Field field = MenuForm.class.getDeclaredField("scrollTo");
        field.setAccessible(true);
        List<MenuForm.Item> entries = Emulator.entries(form);
        return field.getInt(form) == entries.size() - 1 && entries.get(entries.size() - 1).kind == MenuForm.TEXT;
    }

    private static String text() {
        StringBuilder all = new StringBuilder();
        for (MenuForm.Item item : Emulator.entries(Emulator.form())) {
            if (item.kind == MenuForm.TEXT) {
                all.append(item.text);
            }
        }
        return all.toString();
    }

    @Test
    public void a_soundOptionsToggleWithAGuardAndAreSavedOnBack() {
        // Item 12 opens sound options, page 33. A select sets soundOff to 1 with value 54. A
        // second select within 300 ms is ignored, and after 350 ms the next select turns it back
        // to 0 with value 53.
        Emulator.choose(12);
        assertEquals(33, Emulator.menuPage());
        HighScoreTable table = Game.instance.highScores;
        assertEquals(0, table.soundOff);
        Emulator.press(Emulator.SELECT);
        assertEquals(1, table.soundOff);
        assertEquals(54, Emulator.form().getSelected().value);
        Emulator.press(Emulator.SELECT);
        assertEquals("a second press within 300 ms is ignored", 1, table.soundOff);
        Emulator.sleep(350);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, table.soundOff);
        assertEquals(53, Emulator.form().getSelected().value);
        // Music toggles the same way, but storage keeps the old value until back saves it.
        int music = table.musicOff;
        Emulator.press(Emulator.DOWN);
        Emulator.sleep(350);
        Emulator.press(Emulator.SELECT);
        assertEquals(1 - music, table.musicOff);
        assertEquals(music, stored().musicOff);
        back();
        assertEquals(1 - music, stored().musicOff);
        assertTrue(Emulator.form().findItem(7) != null);
    }

    @Test
    public void b_wipeSavedDataKeepsOrResetsTheTable() {
        // A score of 9500, a hit count and record 117 are stored first, so the keep and reset
        // paths can be told apart. Item 37 opens page 38 with 51 selected, and select there keeps
        // every stored value and returns to options.
        HighScoreTable table = Game.instance.highScores;
        table.score = 9500;
        table.insertScore();
        table.hitCounts[2] = 1;
        table.save();
        ResourceManager.save(117, new byte[] {1});
        Emulator.choose(12);
        Screen options = Emulator.screen();
        Emulator.choose(37);
        assertEquals(38, Emulator.menuPage());
        assertEquals(51, Emulator.form().getSelectedId());
        Emulator.press(Emulator.SELECT);
        assertSame(options, Emulator.screen());
        assertEquals(1, stored().hitCounts[2]);
        assertTrue(ResourceManager.exists(117));

        // Item 50 resets the table. Names become strings 103 to 112, scores equal the defaults,
        // all nine hit counts are 0 and record 117 is gone.
        Emulator.choose(37);
        Emulator.choose(50);
        assertSame(options, Emulator.screen());
        HighScoreTable wiped = stored();
        for (int i = 0; i < 10; i++) {
            assertEquals(Strings.get(103 + i), wiped.names[i]);
            assertEquals(wiped.defaultScores[i], wiped.scores[i]);
        }
        assertArrayEquals(new int[9], wiped.hitCounts);
        assertFalse(ResourceManager.exists(117));
        back();
    }

    @Test
    public void c_helpPagesWalkTheirRing() {
        // Pressing right goes through help pages 57, 59, 61, 63 and 65 and then wraps to 57.
        // Pressing left steps back, and page 63 shows string 64.
        Emulator.choose(13);
        assertEquals(57, Emulator.menuPage());
        int[] ring = {59, 61, 63, 65, 57};
        for (int page : ring) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(page, Emulator.menuPage());
        }
        Emulator.press(Emulator.LEFT);
        assertEquals(65, Emulator.menuPage());
        Emulator.press(Emulator.LEFT);
        assertEquals(63, Emulator.menuPage());
        assertEquals(Strings.get(64), text());
        back();
        assertTrue(Emulator.form().findItem(7) != null);
    }

    @Test
    public void d_achievementPagesShowTheirIconsByHitCount() throws ReflectiveOperationException {
        // With hitCounts[1] at 1, the first achievement page shows icons 101, 106 and 109, and the
        // second shows 101, 105 and 109. Right on the third page stays put.
        Game.instance.highScores.hitCounts[1] = 1;
        Emulator.choose(10);
        assertArrayEquals(new int[] {101, 106, 109}, imageIds());
        assertTrue("three rows", scrollsToTheLastRow(Emulator.form()));
        // createAchievementPage is private, so it is called by reflection with a -1 argument,
        // which the message calls a row left out. The page still scrolls to a last text row.
        java.lang.reflect.Method build = MenuScreen2.class.getDeclaredMethod("createAchievementPage",
                Screen.class, int.class, int.class, int.class, int.class, int.class, int.class);
        build.setAccessible(true);
        MenuScreen2 twoRows = (MenuScreen2) build.invoke(null, Emulator.screen(), 80, 0, -1, 2, 101, 87);
        assertTrue("a row left out", scrollsToTheLastRow(twoRows.form));
        Emulator.press(Emulator.RIGHT);
        assertArrayEquals(new int[] {101, 105, 109}, imageIds());
        Emulator.press(Emulator.RIGHT);
        Screen last = Emulator.screen();
        Emulator.press(Emulator.RIGHT);
        assertTrue("no page after the third", last == Emulator.screen());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertArrayEquals(new int[] {101, 106, 109}, imageIds());
        back();
        assertTrue(Emulator.form().findItem(7) != null);
    }

    @Test
    public void e_aboutShowsTheVersion() {
        // Item 14 opens page 70, whose text starts with the version. Holding 9 does not set
        // cheatUnlocked when the jad lacks the setting named in the message.
        Emulator.choose(14);
        assertEquals(70, Emulator.menuPage());
        assertTrue(text(), text().startsWith("Version 1.0.0"));
        Emulator.hold('9');
        Emulator.sleep(200);
        Emulator.release('9');
        assertFalse("no cheats without Glu-Cheats-Enable", Game.cheatUnlocked);
        back();
    }

    @Test
    public void f_scoresPlaceAboveTheFirstLowerEntry() {
        // On a reset table, 295 gives rankIndex 11 because it only ties the last entry. 9000 lands
        // at index 3 and moves 8634 down to index 4. 9900 ranks 1, and 9700 then leaves rankIndex
        // at 1.
        HighScoreTable table = new HighScoreTable();
        table.reset();
        table.score = 295;
        table.insertScore();
        assertEquals("a tie with the last entry does not place", 11, table.rankIndex);
        table.score = 9000;
        table.insertScore();
        assertEquals(3, table.rankIndex);
        assertEquals(Strings.get(102), table.names[3]);
        assertEquals(8634, table.scores[4]);
        table.score = 9900;
        table.insertScore();
        assertEquals(1, table.rankIndex);
        table.score = 9700;
        table.insertScore();
        assertEquals("not below the best rank so far", 1, table.rankIndex);
    }

    @Test
    public void g_saveThenLoadGivesBackEveryField() {
        // After null is saved under record 116, load returns false, level stays at 1 and the
        // record exists.
        ResourceManager.save(116, null);
        HighScoreTable missing = new HighScoreTable();
        assertFalse(missing.load());
        assertEquals(1, missing.level);
        assertTrue(ResourceManager.exists(116));

        // Each field gets its own value, and the static lastSession is set to 0 before loading so
        // that reading 7 proves it came from storage.
        HighScoreTable table = new HighScoreTable();
        table.stage = 1;
        table.score = 2;
        table.rounds = 3;
        table.level = 2;
        table.soundOff = 1;
        table.musicOff = 1;
        table.speed = 2;
        table.timeLimit = 1;
        table.rankIndex = 4;
        table.hitCounts[8] = 5;
        table.scores[9] = 6;
        for (int i = 0; i < 10; i++) {
            table.names[i] = "n" + i;
        }
        table.musicEnabled = true;
        table.helpEnabled = true;
        HighScoreTable.lastSession = 7;
        table.save();
        HighScoreTable.lastSession = 0;
        HighScoreTable loaded = new HighScoreTable();
        assertTrue(loaded.load());
        assertEquals(7, HighScoreTable.lastSession);
        assertEquals(1, loaded.stage);
        assertEquals(2, loaded.score);
        assertEquals(3, loaded.rounds);
        assertEquals(2, loaded.level);
        assertEquals(1, loaded.soundOff);
        assertEquals(1, loaded.musicOff);
        assertEquals(2, loaded.speed);
        assertEquals(1, loaded.timeLimit);
        assertEquals(4, loaded.rankIndex);
        assertEquals(5, loaded.hitCounts[8]);
        assertEquals(6, loaded.scores[9]);
        assertEquals("n9", loaded.names[9]);
        assertTrue(loaded.musicEnabled && loaded.helpEnabled && !loaded.soundEnabled);
    }

    @Test
    public void h_exitAsksFirstAndEndsTheMidlet() {
        // Back on the main menu opens exit page 40 with 49 selected, and select there returns to
        // the main menu. Item 15 opens the same page, and item 46 ends the MIDlet.
        back();
        assertEquals(40, Emulator.menuPage());
        assertEquals(49, Emulator.form().getSelectedId());
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.form().findItem(7) != null);
        Emulator.choose(15);
        assertEquals(40, Emulator.menuPage());
        Emulator.choose(46);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Framework.midlet);
        assertNotSame(Framework.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
