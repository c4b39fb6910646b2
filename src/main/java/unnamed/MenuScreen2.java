/*
 * Builds and runs the game's menu screens: the main menu, options, audio settings, help and
 * version pages, achievement pages, confirmation prompts and the opening sound question. Each one
 * is a MenuScreen2 that wraps one MenuForm. Static builders fill the form, set
 * Framework.menuPageId and the backScreen that the right softkey returns to, and wrap their work
 * in Game.setLoading when Config.idleThreshold is positive. keyPressed sends the select key to
 * handleCommand, which turns the selected item id into a next screen or an action. Other keys
 * adjust the level and speed selectors or move between linked pages. update animates the banner,
 * panel and effect sprites held in static Game fields, sliding them in on root screens and out on
 * the rest.
 */
package unnamed;

import portinglib.Framework;

/**
 * One menu page. Its fields carry per-screen state, and its statics carry settings display tables
 * and flags shared by every menu screen.
 */
public final class MenuScreen2 extends Screen {
    /**
     * Left null by the constructor and filled in by each builder. paint, keyPressed and update all
     * call it without a check, so a screen must get its form before it is shown.
     */
    public MenuForm form;
    /**
     * Chooses the direction of the update animation. True slides the banner down, brings the panel
     * in and spawns effects. False slides them back out.
     */
    public boolean root;

    public static boolean paused;

    /**
     * Value ids shown by selector 23. keyPressed and createOptions both index this with
     * table.level.
     */
    public static int[] levelIds;
    /**
     * Value ids shown by selector 24, indexed by table.speed.
     */
    public static int[] rateIds;
    /**
     * Value ids for item 35, indexed by table.soundOff. musicIds holds the same two ids for item
     * 36, so both toggles show the same pair of labels.
     */
    public static int[] soundIds;
    public static int[] musicIds;

    /**
     * The four row tables are parallel, with nine entries each: three achievement pages of three
     * rows. The row index picks the label, body text and icons.
     */
    public static int[] rowLabelIds;
    public static int[] rowTextIds;
    public static int[] rowIconOnIds;
    public static int[] rowIconOffIds;

    /**
     * Text style passed to addText for the version text when cheats are on. It starts at 1 and the
     * star key steps it in keyPressed.
     */
    public static int tapCount;
    /**
     * Set true by every getMainMenu call. While false, the star key falls through to normal form
     * handling.
     */
    public static boolean tapEnabled;

    /**
     * Per-screen time of the last accepted or rejected audio toggle, or 0 before the first one.
     * Items 35 and 36 share it, so toggling music within 300 ms of a sound toggle on the same
     * screen is dropped.
     */
    public long lastKeyTime;

    /**
     * Image id, loaded by every constructor call and drawn by paint.
     */
    public static int titleImage;
    /**
     * Set by the audio toggles. The table is saved only when the right softkey leaves a screen
     * that has a backScreen, which then clears this flag.
     */
    public static boolean dirty;

    static {
        paused = false;
        // levelIds is indexed by table.level, which must stay within 0..3. rateIds is indexed by
        // table.speed, which must stay within 0..2. soundIds and musicIds are indexed by 0/1
        // toggles.
        levelIds = new int[]{26, 27, 28, 29};
        rateIds = new int[]{30, 31, 32};
        soundIds = new int[]{53, 54};
        musicIds = new int[]{53, 54};

        // Example: row 4 uses label 89, text 92 and icon 107 once hit, or 105 otherwise.
        rowLabelIds = new int[]{81, 82, 83, 88, 89, 90, 95, 96, 97};
        rowTextIds = new int[]{84, 85, 86, 91, 92, 93, 98, 99, 100};
        rowIconOnIds = new int[]{102, 106, 110, 103, 107, 111, 104, 108, 112};
        // The locked icon depends only on the row's place within its page. Rows 0, 3 and 6 all
        // show 101, rows 1, 4 and 7 show 105, and rows 2, 5 and 8 show 109.
        rowIconOffIds = new int[]{101, 105, 109, 101, 105, 109, 101, 105, 109};

        tapCount = 1;
        tapEnabled = false;
        titleImage = 88;
        dirty = false;
    }

    /**
     * Sets the background id and loads six images on every call, so each builder pays for these
     * loads even when the images are already present. The caller must assign form.
     */
    private MenuScreen2(boolean root) {
        this.lastKeyTime = 0L;

        this.form = null;
        this.root = root;
        this.backgroundId = 70;
        Canvas2.loadImage(87);
        Canvas2.loadImage(titleImage);
        Canvas2.loadImage(148);
        Canvas2.loadImage(90);
        Canvas2.loadImage(91);
        Canvas2.loadImage(331);
    }

    /**
     * Returns Game.instance.mainMenu when it is set. This method never assigns that field, so
     * while it is null each call builds a fresh main menu. Music is started only when channel 0 is
     * not playing, Audio is not busy and the framework is not paused.
     */
    public static MenuScreen2 getMainMenu() {
        if (!Audio.isPlaying(0) && !Audio.isBusy() && !Framework.paused) {
            Audio.start();
        }
        MenuScreen2 screen = Game.instance.mainMenu;
        MenuScreen2.tapEnabled = true;
        if (screen == null) {
            screen = new MenuScreen2(true);
            // The last argument grows from 8 to 11 when either flag is set. With neither flag the
            // list below adds seven items (7, 9, 10, 12, 13, 14, 15). With both flags it adds nine
            // (201, 202, 11, 7, 10 to 15).
            if (!Config.upsellEnabled && !Config.demoEnabled) {
                screen.form = new MenuForm(25, 68, 130, 145, 8, true);
            } else {
                screen.form = new MenuForm(25, 68, 130, 145, 11, true);
            }

            // In demo mode item 201 takes the first slot and item 7 moves down after 202 and the
            // optional 11. Item 9, the level start entry, is added only outside demo mode.
            if (Config.demoEnabled) {
                screen.form.addItem(201, 0, 20);
            } else {
                screen.form.addItem(7, 0, 20);
            }

            if (Config.demoEnabled) {
                screen.form.addItem(202, 0, 20);
            }
            if (Config.upsellEnabled) {
                screen.form.addItem(11, 0, 20);
            }
            if (Config.demoEnabled) {
                screen.form.addItem(7, 0, 20);
            }
            if (!Config.demoEnabled) {
                screen.form.addItem(9, 0, 20);
            }
            screen.form.addItem(10, 0, 20);
            screen.form.addItem(12, 0, 20);
            screen.form.addItem(13, 0, 20);
            screen.form.addItem(14, 0, 20);
            screen.form.addItem(15, 0, 20);
            // No backScreen is set here, so the right softkey on the main menu opens the exit
            // confirmation through keyPressed.
            screen.form.setSoftkeys(182, 183);
        }
        return screen;
    }

    /**
     * A new options screen is built on each call. Selector 23 changes table.level, selector 24
     * changes table.speed, and item 25 starts a game with those values through handleCommand.
     */
    private static MenuScreen2 createOptions(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        HighScoreTable table = Game.instance.highScores;
        // Clamping keeps levelIds[table.level] in range. table.speed is not clamped here, so it
        // must already be 0..2.
        if (table.level > 3) {
            table.level = 3;
        }

        MenuScreen2 screen = new MenuScreen2(true);
        screen.form = new MenuForm(25, 68, 130, 145, 7, true);
        Framework.menuPageId = 21;
        screen.form.addLabel(21, 3, 17);
        screen.form.addItem(25, 0, 33);
        screen.form.addSpace(15);
        // The two booleans enable the left and right arrows. At level 0 only the right arrow is
        // on, and at level 3 only the left one.
        screen.form.addSelector(23, levelIds[table.level], 17, table.level != 0, table.level != 3);
        screen.form.addSelector(24, rateIds[table.speed], 17, table.speed != 0, table.speed != 2);
        screen.form.addLabel(181, 1, 20);
        screen.form.layout();
        // The same softkey ids are used both ways. Only the enabled flags swap when
        // Config.softkeyReversed is set.
        if (Config.softkeyReversed) {
            screen.form.setSoftkeysEnabled(182, 184, false, true);
        } else {
            screen.form.setSoftkeysEnabled(182, 184, true, false);
        }
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Reuses Game.instance.audioMenu when it is set and only refreshes the two toggle values from
     * the table. Otherwise it builds a new screen, which this method does not store back into that
     * field.
     */
    private static MenuScreen2 createAudioMenu(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = Game.instance.audioMenu;
        HighScoreTable table = Game.instance.highScores;
        if (screen != null) {
            screen.form.findItem(35).setValue(soundIds[table.soundOff]);
            screen.form.findItem(36).setValue(musicIds[table.musicOff]);
        } else {
            screen = new MenuScreen2(true);
            screen.form = new MenuForm(25, 68, 130, 145, 7, true);
            Framework.menuPageId = 33;
            screen.form.addLabel(33, 2, 17);
            screen.form.addSpace(Canvas2.getFontHeight(2));
            // With Config.noSound the sound toggle is left out, and the list starts with the music
            // toggle.
            if (!Config.noSound) {
                screen.form.addItem(35, soundIds[table.soundOff], 17);
            }
            screen.form.addItem(36, musicIds[table.musicOff], 17);
            screen.form.addItem(37, 0, 17);
            screen.form.layout();
        }
        // Softkeys and backScreen are set on both paths, so a reused screen returns to whichever
        // screen opened it this time.
        screen.form.setSoftkeys(182, 184);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * This builder, like the screen builders, brackets its work with setLoading when
     * idleThreshold is positive. When called from another builder, it turns the indicator off
     * before its caller finishes.
     */
    public static MenuForm buildAlert(int menuId, int bodyId, int leftId, int rightId, boolean compact) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        // The compact form has no header label. The full form gets label 55 and a 15-pixel space
        // first.
        MenuForm form = compact ? new MenuForm(55, 3, false) : new MenuForm(25, 63, 150, 170, 4, false);
        Framework.menuPageId = 55;
        if (!compact) {
            form.addLabel(55, 2, 17);
            form.addSpace(15);
        }

        form.addLabel(menuId, 2, 17);
        form.addSpace(2);
        // menuId 65 is the fifth help page. Its body text has "%s" replaced by the MIDlet-Version
        // property. With cheats on, extra text is appended and tapCount is used as the style.
        if (menuId == 65) {
            String t = Screen.format(Strings.get(bodyId), "%s", Config.getProperty("MIDlet-Version", null));
            if (!Config.cheatsEnabled) {
                form.addText(t, 1, 6, 20);
            } else {
                form.addText(t.concat("\n\n$Name:  $\n\n").concat(Strings.get(215)), MenuScreen2.tapCount, 6, 20);
            }
        } else {
            form.addText(Strings.get(bodyId), 1, 6, 20);
        }
        form.setSoftkeys(-1, 184);
        // The help builders pass neighbors that form a ring: 57 has 65 and 59, 59 has 57 and 61,
        // up to 65, which has 63 and 57.
        form.setNeighbors(leftId, rightId);
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        // Framework.menuPageId is set to 55 while building and ends at menuId for the caller.
        Framework.menuPageId = menuId;
        return form;
    }

    /**
     * Same layout as buildAlert, but with header 69 and the version substitution applied when
     * menuId is 70 or 69. Here its only caller is createVersionPage.
     */
    private static MenuForm buildPrompt(int menuId, int bodyId, int leftId, int rightId, boolean compact) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuForm form = compact ? new MenuForm(69, 3, false) : new MenuForm(25, 63, 150, 170, 4, false);
        Framework.menuPageId = 69;
        if (!compact) {
            form.addLabel(69, 2, 17);
            form.addSpace(15);
        }

        form.addLabel(menuId, 2, 17);
        form.addSpace(2);
        if (menuId != 70 && menuId != 69) {
            form.addText(Strings.get(bodyId), 1, 6, 20);
        } else {
            String t = Screen.format(Strings.get(bodyId), "%s", Config.getProperty("MIDlet-Version", null));
            if (!Config.cheatsEnabled) {
                form.addText(t, 1, 6, 20);
            } else {
                form.addText(t.concat("\n\n$Name:  $\n\n").concat(Strings.get(215)), MenuScreen2.tapCount, 6, 20);
            }
        }
        form.setSoftkeys(-1, 184);
        form.setNeighbors(leftId, rightId);
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        Framework.menuPageId = menuId;
        return form;
    }

    /**
     * Built fresh for the start of the game, with no right softkey. Item 3 starts with sound and
     * music off, and item 4 starts with them on, both through handleCommand.
     */
    public static MenuScreen2 createSoundQuestion() {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        Game.introStarted = true;
        MenuScreen2 screen = new MenuScreen2(false);
        // Uses the three-argument MenuForm constructor, unlike the full-size menus.
        screen.form = new MenuForm(1, 5, true);
        screen.form.addText(Strings.get(2), 3, 3, 17);
        screen.form.addItem(3, 0, 17);
        screen.form.addItem(4, 0, 17);
        screen.form.setSoftkeys(182, -1);
        screen.form.layout();
        // The sound question points back to itself, so the back key cannot leave it.
        screen.backScreen = screen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Each help page receives the backScreen it should return to. keyPressed passes its own
     * backScreen when paging, so the right softkey on any page goes back to where help was first
     * opened.
     */
    private static MenuScreen2 createHelpPage1(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        // Page 1 shows title 57 and body 58, with neighbors 65 and 59.
        screen.form = MenuScreen2.buildAlert(57, 58, 65, 59, false);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    private static MenuScreen2 createHelpPage2(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        // Page 2: title 59, body 60, neighbors 57 and 61.
        screen.form = MenuScreen2.buildAlert(59, 60, 57, 61, false);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    private static MenuScreen2 createHelpPage3(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        // Page 3: title 61, body 62, neighbors 59 and 63.
        screen.form = MenuScreen2.buildAlert(61, 62, 59, 63, false);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    private static MenuScreen2 createHelpPage4(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        // Page 4: title 63, body 64, neighbors 61 and 65.
        screen.form = MenuScreen2.buildAlert(63, 64, 61, 65, false);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    private static MenuScreen2 createHelpPage5(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        // The last page names 57 as its right neighbor, which leads back to the first page.
        screen.form = MenuScreen2.buildAlert(65, 66, 63, 57, false);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Opened from the demo checks in handleCommand when no plays remain, and also public. Record
     * 117 is written before the screen is built.
     */
    public static MenuScreen2 createAbout(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        ResourceManager.save(117, null);
        MenuScreen2 screen = new MenuScreen2(false);
        Framework.menuPageId = 203;
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        screen.form.addSpace(15);
        screen.form.addText(Strings.get(203) + "\n\n" + Strings.get(208), 1, -1, 17);
        // This button's id -106 goes to handleCommand, which posts Config.demoUrl.
        screen.form.addTextItem("", -106, 0, 17);
        // The softkey pair 210/212 differs from the 182/184 pair used by the other full-size
        // screens.
        screen.form.setSoftkeys(210, 212);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    private static MenuScreen2 createVersionPage(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        // buildPrompt leaves Framework.menuPageId at its menuId, here 70. update() accepts the
        // cheat key only while it equals 70.
        screen.form = MenuScreen2.buildPrompt(70, 71, 70, 70, false);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * The form size grows by one per hit counted in the table, matching the extra space added
     * below when hits is nonzero.
     */
    private static MenuScreen2 createLevelStart(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        HighScoreTable table = Game.instance.highScores;
        int hits = table.countHits();
        MenuScreen2 screen = new MenuScreen2(true);
        Framework.menuPageId = 72;
        screen.form = new MenuForm(25, 68, 130, 145, 7 + hits, true);
        screen.form.addLabel(72, 2, 20);
        screen.form.addSpace(15);
        // "%i" becomes the one-based session number. For example, lastSession 4 shows 5.
        String text = Screen.format(Strings.get(73), "%i", HighScoreTable.lastSession + 1);
        screen.form.addText(text, 3, -1, 20);
        screen.form.addLabel(74, 3, 20);
        if (hits != 0) {
            screen.form.addSpace(20);
        }
        // The continue item exists only once record 117 is stored. createAbout and the reset in
        // case 50 both call save(117, null).
        if (ResourceManager.exists(117)) {
            screen.form.addItem(75, 0, 40);
        }
        // Item 76 is always present, so the page never has zero selectable items.
        screen.form.addItem(76, 0, 40);
        screen.form.setSoftkeys(182, 184);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Adds three form entries per row: the label, an icon and the body text. The icon is the "on"
     * one once hitCounts[row] is nonzero.
     */
    private void addRow(int row, HighScoreTable table) {
        form.addLabel(MenuScreen2.rowLabelIds[row], 3, 20);
        form.addImage(
                (table.hitCounts[row] != 0) ? MenuScreen2.rowIconOnIds[row] : MenuScreen2.rowIconOffIds[row], 17, 1);
        form.addText(Strings.get(MenuScreen2.rowTextIds[row]), 1, -1, 20);
    }

    /**
     * firstRow, secondRow and thirdRow are each an index into the four row tables (0..8). A
     * negative value leaves that row out. leftId and rightId are passed to setNeighbors.
     */
    private static MenuScreen2 createAchievementPage(Screen backScreen, int pageId, int firstRow, int secondRow, int thirdRow, int leftId, int rightId) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        int missingRows = 0;
        if (firstRow < 0) {
            missingRows++;
        }
        if (secondRow < 0) {
            missingRows++;
        }
        if (thirdRow < 0) {
            missingRows++;
        }
        // each missing row frees three form lines
        int missingEntries = missingRows * 3;
        // missingEntries is 0 for the three pages built below, since each passes three valid rows.
        HighScoreTable table = Game.instance.highScores;
        MenuScreen2 screen = new MenuScreen2(false);
        Framework.menuPageId = 77;
        // Example: with one row left out, missingEntries is 3 and the size argument is 10 instead
        // of 13.
        screen.form = new MenuForm(25, 63, 149, 195, 13 - missingEntries, true);
        screen.form.addLabel(77, 2, 17);
        screen.form.addSpace(5);
        screen.form.addLabel(79, 3, 17);
        screen.form.addLabel(pageId, 2, 17);
        screen.form.addSpace(5);
        if (firstRow >= 0) {
            screen.addRow(firstRow, table);
        }
        if (secondRow >= 0) {
            screen.addRow(secondRow, table);
        }
        if (thirdRow >= 0) {
            screen.addRow(thirdRow, table);
        }

        // The scroll bound uses the same 13 - missingEntries value as the form size, so the two
        // stay in step when rows are left out.
        screen.form.setScrollArea(3, 13 - missingEntries, 7 * Canvas2.getFontHeight(3));
        screen.form.setSoftkeys(-1, 184);
        screen.form.setNeighbors(leftId, rightId);
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Pages link 80, 87 and 94 in order. The outer neighbor of pages 1 and 3 is 101, which the
     * keyPressed switch does not map to a screen.
     */
    private MenuScreen2 createAchievementPage1(Screen backScreen) {
        return createAchievementPage(backScreen, 80, 0, 1, 2, 101, 87);
    }

    private MenuScreen2 createAchievementPage2(Screen backScreen) {
        return createAchievementPage(backScreen, 87, 3, 4, 5, 80, 94);
    }

    private MenuScreen2 createAchievementPage3(Screen backScreen) {
        return createAchievementPage(backScreen, 94, 6, 7, 8, 87, 101);
    }

    /**
     * Item 51 is preselected and only returns to backScreen, so pressing select at once does not
     * reset. Item 50 resets and then falls through to 51.
     */
    private static MenuScreen2 createResetConfirm(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(true);
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        Framework.menuPageId = 38;
        screen.form.addLabel(38, 2, 17);
        screen.form.addSpace(15);
        screen.form.addText(Strings.get(39), 1, -1, 17);
        screen.form.addSpace(Canvas2.getFontHeight(1));
        screen.form.addItem(50, 0, 17);
        screen.form.addItem(51, 0, 17);
        screen.form.select(51);
        screen.form.setSoftkeys(182, 184);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Shown by item 76 when record 117 exists. Item 47 starts a new game from scratch, and 48
     * (preselected) goes back.
     */
    private static MenuScreen2 createNewGameConfirm(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(true);
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        Framework.menuPageId = 42;
        screen.form.addLabel(42, 2, 17);
        screen.form.addSpace(15);
        screen.form.addText(Strings.get(45), 1, -1, 17);
        screen.form.addSpace(Canvas2.getFontHeight(1));
        screen.form.addItem(47, 0, 17);
        screen.form.addItem(48, 0, 17);
        screen.form.select(48);
        screen.form.setSoftkeys(182, 184);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * The screen slides in as a root only on displays wider than 128 pixels. Item 46 restarts the
     * game, and 49 (preselected) goes back.
     */
    private static MenuScreen2 createExitConfirm(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen;
        if (Display.getWidth() > 128) {
            screen = new MenuScreen2(true);
        } else {
            screen = new MenuScreen2(false);
        }
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        Framework.menuPageId = 40;
        screen.form.addLabel(40, 2, 17);
        screen.form.addSpace(15);
        screen.form.addText(Strings.get(43), 1, -1, 17);
        screen.form.addSpace(Canvas2.getFontHeight(1));
        screen.form.addItem(46, 0, 17);
        screen.form.addItem(49, 0, 17);
        screen.form.select(49);
        screen.form.setSoftkeys(182, 184);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * The items use the text of strings 46 and 49 with their own ids. -105 posts Config.upsellUrl,
     * and 49 goes back.
     */
    private static MenuScreen2 createQuitConfirm(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        Framework.menuPageId = 214;
        screen.form.addSpace(15);
        screen.form.addText(Strings.get(214), 1, -1, 17);
        screen.form.addSpace(Canvas2.getFontHeight(1));
        screen.form.addTextItem(Strings.get(46), -105, 0, 17);
        screen.form.addTextItem(Strings.get(49), 49, 0, 17);
        screen.form.setSoftkeys(182, 184);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * As in createQuitConfirm, but the first item is -106, which posts Config.demoUrl.
     */
    private static MenuScreen2 createRestartConfirm(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        Framework.menuPageId = 209;
        screen.form.addSpace(15);
        screen.form.addText(Strings.get(209), 1, -1, 17);
        screen.form.addSpace(Canvas2.getFontHeight(1));
        screen.form.addTextItem(Strings.get(46), -106, 0, 17);
        screen.form.addTextItem(Strings.get(49), 49, 0, 17);
        screen.form.setSoftkeys(182, 184);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Config.errorMessage is overwritten with string 204 before the text is composed. Item -107
     * leads to the level start page in demo mode.
     */
    private static MenuScreen2 createErrorScreen(Screen backScreen) {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        MenuScreen2 screen = new MenuScreen2(false);
        screen.form = new MenuForm(25, 68, 130, 145, 6, true);
        screen.form.addSpace(15);
        Framework.menuPageId = 202;
        Config.errorMessage = Strings.get(204);
        screen.form.addText(Strings.get(202) + "\n\n" + Config.errorMessage, 1, -1, 17);
        screen.form.addTextItem("", -107, 0, 17);
        screen.form.setSoftkeys(182, 184);
        screen.form.layout();
        screen.backScreen = backScreen;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return screen;
    }

    /**
     * Plays sound 9 once and returns a Launcher that shows animation 103 with image 703, then
     * passes control to a new MenuScreen. Image 703 is loaded first.
     */
    public static Launcher startGame() {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        Game.introStarted = true;
        Canvas2.loadImage(703);
        Audio.play(9, false);
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        return new Launcher(new AnimationData(103, 703), 0).withMusic(9).withDelay(0).withNext(new MenuScreen());
    }

    @Override
    public final void onEnter() {
    }

    /**
     * Frame -1 marks a free slot. Active frames 0 to 5 map to sprites 168 to 173, drawn at the
     * slot's effectY position. Only the first three slots are drawn, while update walks the whole
     * array.
     */
    private static void drawEffects(Canvas2 canvas) {
        for (int i = 0; i < 3; ++i) {
            if (Game.effectFrames[i] >= 0) {
                canvas.drawSprite(168 + Game.effectFrames[i], Game.effectY[i], 257, 3);
            }
        }
    }

    /**
     * Drawing order matters: background, panel, banner, logo, effects and title come first, and
     * the form is drawn last so it stays on top. Panel and banner positions come from update.
     */
    @Override
    public final void paint(Canvas2 canvas) {
        this.drawBackground(canvas);
        this.drawPanel(canvas, 168, Game.panelOffset, 234);
        canvas.drawSprite(90, Game.bannerY, 257, 40);
        Screen.drawLogo(canvas, 188, 2, 257);
        Screen.drawLogoFrame(canvas, 188, 2, 257, 7, Game.logoFrame);
        MenuScreen2.drawEffects(canvas);
        // titleImage is the image id loaded in the constructor. It is drawn centered at the top.
        canvas.drawSprite(titleImage, Display.getWidth() >> 1, 3, 17);
        this.form.paint(canvas);
        Game.fullRepaint = false;
    }

    @Override
    public final void keyPressed(int keyId) {
        int selectedId;
        if (this.isSelect(keyId)) {
            // The select key acts on the current item and skips the selector and paging logic
            // below.
            selectedId = this.form.getSelectedId();
            this.handleCommand(selectedId);
            return;
        }
        // The right softkey leaves the screen. Pending audio toggles are saved only here, and only
        // when dirty. With no backScreen, it opens the exit confirmation instead.
        if (keyId == RIGHT_SOFTKEY) {
            if (this.backScreen != null) {
                if (dirty) {
                    dirty = false;
                    Game.instance.highScores.save();
                }
                Game.instance.setScreen(this.backScreen);
                return;
            }
            Game.instance.setScreen(MenuScreen2.createExitConfirm(this));
            return;
        }
        // With cheats on, the star key cycles tapCount through 2, 3, 0, 1.... buildAlert and
        // buildPrompt pass this value as the text style of the version screen. The wrap to 0
        // returns before any form handling.
        if (Config.cheatsEnabled && tapEnabled && keyId == STAR) {
            // cycles the text mode of the version screen
            ++tapCount;
            if (tapCount > 3) {
                tapCount = 0;
                return;
            }
        } else {
            // Level and speed are changed before the form sees the key, so the selector shows the
            // new value on this same key press.
            selectedId = this.form.getSelectedId();
            HighScoreTable table = Game.instance.highScores;
            if (selectedId == 23) {
                // The guards keep level within 0..3, so the % 4 never actually wraps. The same
                // holds for speed and % 3 below.
                if (this.isRight(keyId) && table.level < 3) {
                    table.level = (table.level + 1) % 4;
                }
                if (this.isLeft(keyId) && table.level > 0) {
                    table.level = (table.level - 1) % 4;
                }
                this.form.getSelected().setValueWithArrows(MenuScreen2.levelIds[table.level], table.level != 0,
                        table.level != 3);
            } else if (selectedId == 24) {
                if (this.isRight(keyId) && table.speed < 2) {
                    table.speed = (table.speed + 1) % 3;
                }
                if (this.isLeft(keyId) && table.speed > 0) {
                    table.speed = (table.speed - 1) % 3;
                }
                this.form.getSelected().setValueWithArrows(MenuScreen2.rateIds[table.speed], table.speed != 0, table.speed != 2);
            }

            // handleKey's return value picks a linked page. Each one is built with this screen's
            // backScreen, so paging keeps the original return target.
            switch (this.form.handleKey(keyId)) {
                case 57:
                    this.nextScreen = MenuScreen2.createHelpPage1(this.backScreen);
                    break;
                case 59:
                    this.nextScreen = MenuScreen2.createHelpPage2(this.backScreen);
                    break;
                case 61:
                    this.nextScreen = MenuScreen2.createHelpPage3(this.backScreen);
                    break;
                case 63:
                    this.nextScreen = MenuScreen2.createHelpPage4(this.backScreen);
                    break;
                case 65:
                    this.nextScreen = MenuScreen2.createHelpPage5(this.backScreen);
                    break;
                case 70:
                    this.nextScreen = MenuScreen2.createVersionPage(this.backScreen);
                    break;
                case 80:
                    this.nextScreen = this.createAchievementPage1(this.backScreen);
                    break;
                case 87:
                    this.nextScreen = this.createAchievementPage2(this.backScreen);
                    break;
                case 94:
                    this.nextScreen = this.createAchievementPage3(this.backScreen);
                    break;
                default:
                    break;
            }
            if (this.nextScreen != null) {
                Game.instance.setScreen(this.nextScreen);
            }
        }
    }

    /**
     * Maps a selected item id to an action, usually a new nextScreen that is shown at the end.
     * Cases 35 and 36 can return early. Cases 46 and 50 have no break, so they continue into 49
     * and 51 and also go back to backScreen.
     */
    private void handleCommand(int commandId) {
        HighScoreTable table = Game.instance.highScores;
        switch (commandId) {
            case -107: {
                if (Config.demoEnabled) {
                    // Only in demo mode; otherwise -107 does nothing.
                    this.nextScreen = MenuScreen2.createLevelStart(MenuScreen2.getMainMenu());
                }
                break;
            }
            case -106: {
                Display.pendingRequest = Config.demoUrl;
                break;
            }
            case -105: {
                Display.pendingRequest = Config.upsellUrl;
                break;
            }
            // Sets timeLimit and soundOff to 1 and turns both music and sound off before the game
            // starts. Case 4 sets both to 0 and leaves Audio as it is.
            case 3: {
                if (Config.idleThreshold > 0) {
                    Game.setLoading(true);
                }
                table.timeLimit = 1;
                table.soundOff = 1;
                Audio.setMusic(false);
                Audio.setSound(false);
                Canvas2.unloadImage(93);
                Canvas2.unloadImage(89);
                Canvas2.unloadImage(92);
                this.nextScreen = MenuScreen2.startGame();
                if (Config.idleThreshold > 0) {
                    Game.setLoading(false);
                }
                break;
            }
            case 4: {
                if (Config.idleThreshold > 0) {
                    Game.setLoading(true);
                }
                table.timeLimit = 0;
                table.soundOff = 0;
                this.nextScreen = MenuScreen2.startGame();
                Canvas2.unloadImage(93);
                Canvas2.unloadImage(89);
                Canvas2.unloadImage(92);
                if (Config.idleThreshold > 0) {
                    Game.setLoading(false);
                }
                break;
            }
            case 6: {
                this.nextScreen = getMainMenu();
                break;
            }
            case 7:
            // The remaining demo plays come from the first value of record 4 when it exists;
            // otherwise demoPlayLimit is used. Example: with limit 3 and record 4 holding 0,
            // platReqMode becomes 0 and the about page opens. With limit 0, options always open.
            case 8: {
                if (Config.demoEnabled) {
                    int remaining = 0;
                    if (Config.demoPlayLimit > 0) {
                        if (ResourceManager.exists(4)) {
                            remaining = ResourceManager.load(4)[0];
                        } else {
                            remaining = Config.demoPlayLimit;
                        }
                    } else {
                        remaining = Config.demoPlayLimit;
                    }

                    Config.platReqMode = remaining;
                    if (Config.demoPlayLimit <= 0 || Config.platReqMode > 0) {
                        this.nextScreen = MenuScreen2.createOptions(this);
                    } else {
                        this.nextScreen = MenuScreen2.createAbout(getMainMenu());
                    }
                } else {
                    this.nextScreen = MenuScreen2.createOptions(this);
                }
                break;
            }
            case 9: {
                this.nextScreen = MenuScreen2.createLevelStart(this);
                break;
            }
            case 10: {
                this.nextScreen = this.createAchievementPage1(this);
                break;
            }
            case 11: {
                if (Config.upsellEnabled) {
                    this.nextScreen = MenuScreen2.createQuitConfirm(this);
                }
                break;
            }
            case 12: {
                this.nextScreen = MenuScreen2.createAudioMenu(this);
                break;
            }
            case 13: {
                this.nextScreen = MenuScreen2.createHelpPage1(this);
                break;
            }
            case 14: {
                this.nextScreen = MenuScreen2.createVersionPage(this);
                break;
            }
            case 15: {
                this.nextScreen = MenuScreen2.createExitConfirm(this);
                break;
            }
            case 25: {
                // The table is saved before images are cleared and audio is released. The new
                // screen is built from the current level and speed.
                table.save();
                Canvas2.clearImages();
                Game.instance.savedScreen = null;
                if (Config.idleThreshold > 0) {
                    Game.setLoading(true);
                }
                Audio.stopAll();
                Game.resetGame(0);
                Audio.release(0);
                // Achievements2 is built with the level and speed chosen on the options screen,
                // and survival mode is then turned on.
                this.nextScreen = new Achievements2(table.level, table.speed);
                Game.instance.survivalMode = true;
                if (Config.idleThreshold > 0) {
                    Game.setLoading(false);
                }
                break;
            }
            case 35: {
                MenuScreen2.dirty = true;
                // ignore repeated toggles within 300 ms
                if (this.lastKeyTime != 0L) {
                    long elapsed = System.currentTimeMillis() - this.lastKeyTime;
                    this.lastKeyTime = System.currentTimeMillis();
                    if (elapsed < 300L) {
                        return;
                    }
                } else {
                    this.lastKeyTime = System.currentTimeMillis();
                }
                // 1 - soundOff flips 0 and 1. The new value picks the label shown on the item.
                table.soundOff = 1 - table.soundOff;
                this.form.getSelected().setValue(MenuScreen2.soundIds[table.soundOff]);
                // The feedback sound plays before setSound applies the new state.
                Audio.play(5, Config.soundSupportLoop);
                // soundOff 1 means sound off. This matches case 3, which sets soundOff 1 together
                // with setSound(false).
                Audio.setSound(table.soundOff == 0);
                break;
            }
            case 36: {
                MenuScreen2.dirty = true;
                // ignore repeated toggles within 300 ms
                if (this.lastKeyTime != 0L) {
                    long elapsed = System.currentTimeMillis() - this.lastKeyTime;
                    this.lastKeyTime = System.currentTimeMillis();
                    if (elapsed < 300L) {
                        return;
                    }
                } else {
                    this.lastKeyTime = System.currentTimeMillis();
                }
                // Only the stored flag and its label change here. No Audio call is made, so the
                // music setting takes effect elsewhere.
                table.musicOff = (table.musicOff + 1) % 2;
                this.form.getSelected().setValue(MenuScreen2.musicIds[table.musicOff]);
                break;
            }
            case 37: {
                this.nextScreen = MenuScreen2.createResetConfirm(this);
                break;
            }
            // After the restart, execution continues into case 49, so nextScreen becomes
            // backScreen.
            case 46: {
                Game.instance.restart();
            }
            case 49: {
                this.nextScreen = this.backScreen;
                break;
            }
            // Starts a new game from the confirmation. Progress, score and lastSession are zeroed
            // and the table is saved, so a later continue starts at session 0.
            case 47: {
                Canvas2.clearImages();
                Game.instance.savedScreen = null;
                if (Config.idleThreshold > 0) {
                    Game.setLoading(true);
                }
                Audio.stopAll();
                Game.resetGame(0);
                Audio.release(0);
                this.nextScreen = new GameBoard(false, 0, true);
                Game.instance.survivalMode = false;
                GameBoard.progress = 0;
                table.score = 0;
                HighScoreTable.lastSession = 0;
                table.save();
                if (Config.idleThreshold > 0) {
                    Game.setLoading(false);
                }
                break;
            }
            case 48: {
                this.nextScreen = this.backScreen;
                break;
            }
            // After clearing record 117 and resetting the table, execution continues into case 51
            // and returns to backScreen.
            case 50: {
                ResourceManager.save(117, null);
                table.reset();
            }
            case 51: {
                this.nextScreen = this.backScreen;
                break;
            }
            case 56:
            case 78: {
                this.nextScreen = this.backScreen;
                break;
            }
            case 75: {
                Canvas2.clearImages();
                Game.instance.savedScreen = null;
                if (Config.idleThreshold > 0) {
                    Game.setLoading(true);
                }
                Audio.stopAll();
                Game.resetGame(0);
                Audio.release(0);
                // Continuing reuses HighScoreTable.lastSession, restores the saved board and clears
                // the current session.
                this.nextScreen = new GameBoard(GameBoard.isMilestone(HighScoreTable.lastSession), HighScoreTable.lastSession, false);
                Game.instance.board.loadState();
                Game.instance.session.clear();
                Game.instance.survivalMode = false;
                if (Config.idleThreshold > 0) {
                    Game.setLoading(false);
                }
                break;
            }
            case 76: {
                Canvas2.clearImages();
                Game.instance.savedScreen = null;
                // When record 117 is stored, a confirmation page (items 47/48) is shown before
                // the progress reset.
                if (ResourceManager.exists(117)) {
                    this.nextScreen = MenuScreen2.createNewGameConfirm(this);
                    break;
                }
                if (Config.idleThreshold > 0) {
                    Game.setLoading(true);
                }
                Audio.stopAll();
                Audio.release(0);
                this.nextScreen = new GameBoard(false, 0, true);
                GameBoard.progress = 0;
                Game.instance.survivalMode = false;
                table.score = 0;
                HighScoreTable.lastSession = 0;
                table.save();
                if (Config.idleThreshold > 0) {
                    Game.setLoading(false);
                }
                break;
            }
            case 201: {
                if (Config.demoEnabled) {
                    this.nextScreen = MenuScreen2.createRestartConfirm(this);
                }
                break;
            }
            // Uses the same remaining-plays count as cases 7 and 8. When plays remain or there is
            // no limit, it opens the error screen; otherwise it opens the about page.
            case 202: {
                if (Config.demoEnabled) {
                    int remaining = 0;
                    if (Config.demoPlayLimit > 0) {
                        if (ResourceManager.exists(4)) {
                            remaining = ResourceManager.load(4)[0];
                        } else {
                            remaining = Config.demoPlayLimit;
                        }
                    } else {
                        remaining = Config.demoPlayLimit;
                    }

                    Config.platReqMode = remaining;
                    if (Config.demoPlayLimit <= 0 || Config.platReqMode > 0) {
                        this.nextScreen = MenuScreen2.createErrorScreen(this);
                    } else {
                        this.nextScreen = MenuScreen2.createAbout(getMainMenu());
                    }
                }
                break;
            }
            default:
                break;
        }

        // Game.setScreen clears nextScreen when it leaves this screen, so no value is left from an
        // earlier command.
        if (this.nextScreen != null) {
            Game.instance.setScreen(this.nextScreen);
        }
    }

    /**
     * Runs every frame. It sets the softkey arrows, checks the cheat key on the version page, and
     * steps the banner, panel and effect animations.
     */
    @Override
    public final void update() {
        int selected = this.form.getSelectedId();
        // Arrows show only while a level or speed selector is focused.
        SoftKeys.showArrows = (selected == 23 || selected == 24);
        if (Config.cheatsEnabled) {
            if (70 == Framework.menuPageId) {
                if (Game.isKeyDown(26705920)) {
                    Game.cheatUnlocked = true;
                }
            }
        }

        // Root screens bring the banner down first. Its speed falls by 3 per frame with a floor of
        // 3. Trace from 0 at speed 30: 30, 57, 81 … 162, then +3 per frame to 177, where speed
        // becomes -1 and the next frame lands on 176. Only then does the panel slide in 20 pixels
        // per frame to 0.
        if (this.root) {
            if (Game.bannerY != 176) {
                Game.bannerY += Game.bannerSpeed;
                Game.bannerSpeed -= 3;
                if (Game.bannerY >= 176) {
                    Game.bannerSpeed = 176 - Game.bannerY;
                } else if (Game.bannerSpeed < 3) {
                    Game.bannerSpeed = 3;
                }
            } else if (Game.panelOffset != 0) {
                Game.panelOffset = Game.panelOffset - 20;
                if (Game.panelOffset < 0) {
                    Game.panelOffset = 0;
                }
            }
            // When random(20) returns 0, the first free effect slot gets a random starting frame.
            // Only root screens spawn effects.
            if (random(20) == 0) {
                for (int index = 0; index < Game.effectFrames.length; ++index) {
                    if (Game.effectFrames[index] < 0) {
                        Game.effectFrames[index] = random(6);
                        break;
                    }
                }
            }
        } else if (Game.panelOffset < 234) {
            Game.panelOffset += 20;
            if (Game.panelOffset > 234) {
                Game.panelOffset = 234;
            }
        } else if (Game.bannerY != 0) {
            Game.bannerSpeed += 3;
            Game.bannerY = Game.bannerY - Game.bannerSpeed;
            if (Game.bannerSpeed > 30) {
                Game.bannerSpeed = 30;
            }
            if (Game.bannerY < 0) {
                Game.bannerY = 0;
                Game.bannerSpeed = 30;
            }
        }

        // This runs on every screen, so effects already moving finish even after a non-root screen
        // stops spawning them. Each active one moves 5 pixels per frame and is freed once past the
        // display width plus 5.
        for (int i = 0; i < Game.effectFrames.length; ++i) {
            if (Game.effectFrames[i] >= 0) {
                Game.effectFrames[i] = (Game.effectFrames[i] + 1) % 6;
                Game.effectY[i] = Game.effectY[i] + 5;
                if (Game.effectY[i] > Display.getWidth() + 5) {
                    Game.effectFrames[i] = -1;
                    Game.effectY[i] = 0;
                }
            }
        }
    }
}
