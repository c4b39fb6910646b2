/*
 * A Screen that draws a MenuForm on top of its parent screen and turns menu selections into screen
 * changes. Static factories build each page kind (pause, sound options, a ring of five help pages,
 * status, time-up, quit, game over and others), setting the form, the parent drawn underneath and,
 * for some, the backScreen. onKey reads the selected item id and either moves to another page,
 * updates the game board, session counter and high score table, or toggles sound and music. The
 * static awaitingReply set by the wait screen makes the next select return to the main menu, and
 * the static settingsChanged defers saving toggled settings until the page is left with the right
 * softkey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuState
        extends Screen {
    /**
     * While null, onKey ignores every key and paint draws only the parent.
     */
    public MenuForm form;
    /**
     * Drawn beneath the form and used as the destination by the items that close a page.
     */
    public Screen parent = null;
    /**
     * Shared by all instances. Every constructor call clears it, so building any page resets it.
     */
    public static boolean awaitingReply;

    /**
     * Set by the sound and music toggles and cleared when the right softkey saves the high score
     * table.
     */
    public static boolean settingsChanged = false;
    
    /**
     * Because this clears the static awaitingReply, createWaitScreen must set the flag after
     * constructing its instance.
     */
    public MenuState() {
        form = null;
        awaitingReply = false;
    }
    
    public final void onEnter() {
        
    }

    public final void onKey(int key) {
        // Fetched before the null-form check, so Game.instance must exist even when the key is
        // ignored.
        HighScoreTable highScores = Game.instance.highScores;
        
        if (form == null) {
            return;
        }
        // A select key, or the right softkey while the selected item is 203, runs the item's
        // action. The right softkey otherwise means back, and every other key is looked up by
        // handleKey.
        if (isSelect(key) || key == RIGHT_SOFTKEY && form.getSelectedId() == 203) {
            // While a wait screen is pending, any select leaves it. The board's state is saved
            // first, and the board and achievements are dropped before the main menu is shown.
            if (awaitingReply) {
                awaitingReply = false;
                if (Game.instance.board != null) {
                    Game.instance.board.saveState();
                }
                Game.instance.board = null;
                Canvas2.clearInput();
                Game.instance.achievements = null;
                Game.instance.setScreen(MenuScreen2.getMainMenu());
            } else {
                switch (form.getSelectedId()) {
                    // Item 123 comes from the status page. It plays a sound, resets the game, then
                    // goes to the main menu in survival mode (or to the about page in demo mode),
                    // to the about page if the demo game limit is reached, and otherwise to a new
                    // board for the same session.
                    case 123: {
                        if (!isSelect(key)) break;
                        Audio.play(8, false);
                        Game.resetGame(0);
                        if (Game.instance.survivalMode) {
                            Canvas2.clearInput();
                            Game.instance.achievements = null;
                            if (Config.demoEnabled) {
                                nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                                break;
                            }
                            nextScreen = MenuScreen2.getMainMenu();
                            break;
                        }
                        // lastSession counts from 0. With demoGameLimit 3, a lastSession of 2
                        // satisfies 2 >= 2, so a third game ends the demo.
                        if (Config.demoEnabled && Config.demoGameLimit != 0 && HighScoreTable.lastSession >= Config.demoGameLimit - 1) {
                            Canvas2.clearInput();
                            Game.instance.achievements = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        Canvas2.clearInput();
                        // Any failure here, including a null achievements, is swallowed.
                        // nextScreen keeps whatever it held when the failure happened, which is
                        // the new GameBoard once it was built.
                        try {
                            Achievements2 achievements = Game.instance.achievements;
                            boolean floorBurnt = achievements.floorBurnt;
                            // A fast finish needs under 300000 ms in mode 3, the same test used by
                            // createStatusMenu.
                            boolean fastFinish = achievements.elapsedMs < 300000 && achievements.mode == 3;
                            boolean quickRescue = achievements.quickRescue;
                            // The calls that follow go through Game.instance.board rather than
                            // nextScreen.
                            nextScreen = new GameBoard(false, HighScoreTable.lastSession, false);
                            Game.instance.board.loadState();
                            Game.instance.board.resetTileState();
                            Game.instance.board.checkSameCell();
                            // The pending flags carry the bonuses earned on the finished board
                            // over to the new one.
                            Game.instance.board.pendingNoFloorBurnt = !floorBurnt;
                            Game.instance.board.pendingFastFinish = fastFinish;
                            Game.instance.board.pendingQuickRescue = quickRescue;
                            // Example with no active tile: lastSession 2 gives 120000 + 20000 =
                            // 140000, and a timeLeft of 90000 leaves 50000, which is under 60000,
                            // so pendingNotice is true.
                            Game.instance.board.pendingNotice = !Game.instance.board.hasActiveTile() && 120000 + HighScoreTable.lastSession * 10000 - Game.instance.board.timeLeft < 60000;
                            Game.instance.board.saveState();
                            break;
                        }
                        catch (Throwable ignored) {
                            break;
                        }
                    }
                    // These ids close the page back to its parent, but only on a select key.
                    case 153:
                    case 133:
                    case 152:
                    case 119: {
                        if (isSelect(key)) {
                            nextScreen = parent;
                        }
                        break;
                    }
                    // Item 134 comes from the quit page. It follows the same survival and demo
                    // checks as 123, then rebuilds the board for the current session and shows the
                    // game over page if the player cannot advance.
                    case 134: {
                        if (!isSelect(key)) break;
                        Audio.play(7, false);
                        Game.resetGame(0);
                        if (Game.instance.survivalMode) {
                            Canvas2.clearInput();
                            Game.instance.achievements = null;
                            if (Config.demoEnabled) {
                                nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                                break;
                            }
                            nextScreen = MenuScreen2.getMainMenu();
                            break;
                        }
                        if (Config.demoEnabled && Config.demoGameLimit != 0 && HighScoreTable.lastSession >= Config.demoGameLimit - 1) {
                            Canvas2.clearInput();
                            Game.instance.achievements = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        Canvas2.clearInput();
                        nextScreen = new GameBoard(false, HighScoreTable.lastSession, false);
                        Game.instance.board.loadState();
                        if (!Game.instance.board.tryAdvancePlayer()) {
                            // The game over page is drawn over the board just built, and the
                            // board's state is still saved below.
                            nextScreen = createGameOverPage(Game.instance.board);
                        }
                        Game.instance.board.saveState();
                        break;
                    }
                    // Items from the quit confirm, map clear and game over pages wipe progress.
                    // Resource 117 is saved with null, the board is dropped, and lastSession is
                    // set back to 0 before the high score table is saved.
                    case 169:
                    case 166:
                    case 158: {
                        if (!isSelect(key)) break;
                        ResourceManager.save(117, null);
                        Game.instance.board = null;
                        HighScoreTable.lastSession = 0;
                        highScores.save();
                        Canvas2.clearInput();
                        Game.instance.achievements = null;
                        nextScreen = MenuScreen2.getMainMenu();
                        break;
                    }
                    // Entered only through a select key, since the softkey path needs id 203. The
                    // board starts dropping and the drop page closes.
                    case 141: {
                        Game.instance.board.startDropping();
                        nextScreen = parent;
                        break;
                    }
                    // Item 151 comes from the time-up page. The demo limit is checked against
                    // lastSession before the increment below.
                    case 151: {
                        if (!isSelect(key)) break;
                        Audio.play(8, false);
                        if (Config.demoEnabled && Config.demoGameLimit != 0 && HighScoreTable.lastSession >= Config.demoGameLimit - 1) {
                            Canvas2.clearInput();
                            Game.instance.achievements = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        Game.resetGame(0);
                        Game.instance.board = null;
                        // Java evaluates arguments left to right, so isMilestone sees the old
                        // lastSession + 1 and the second argument sees the incremented value. Both
                        // name the same new session number.
                        nextScreen = new GameBoard(GameBoard.isMilestone(HighScoreTable.lastSession + 1), ++HighScoreTable.lastSession, false);
                        highScores.save();
                        Game.instance.board.saveState();
                        break;
                    }
                    // Returns to whatever screen this page was built with as backScreen.
                    case 56: {
                        nextScreen = backScreen;
                        break;
                    }
                    // This page becomes the new page's backScreen, so leaving sound options with
                    // the right softkey comes back here.
                    case 18: {
                        nextScreen = createSoundOptions(parent, this);
                        break;
                    }
                    case 19: {
                        nextScreen = createHelpPage1(parent, this);
                        break;
                    }
                    // In demo mode the about page replaces the wait screen. Otherwise the wait
                    // screen sets awaitingReply.
                    case 20: {
                        if (Config.demoEnabled) {
                            Canvas2.clearInput();
                            Game.instance.achievements = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        nextScreen = createWaitScreen(parent, this);
                        break;
                    }
                    case 17:
                    case 142: {
                        nextScreen = parent;
                        break;
                    }
                    // Item 35 exists only when sound is enabled, since createSoundOptions omits it
                    // under noSound.
                    case 35: {
                        settingsChanged = true;
                        // soundOff flips between 0 and 1 and indexes soundIds. A value of 0 means
                        // sound on, as in MenuScreen2.
                        highScores.soundOff = 1 - highScores.soundOff;
                        form.getSelected().setValue(MenuScreen2.soundIds[highScores.soundOff]);
                        Audio.play(5, false);
                        Audio.setSound(highScores.soundOff == 0);
                        break;
                    }
                    case 36: {
                        settingsChanged = true;
                        // musicOff cycles 0, 1 and indexes musicIds, so it must stay within that
                        // array's length.
                        highScores.musicOff = (highScores.musicOff + 1) % 2;
                        form.getSelected().setValue(MenuScreen2.musicIds[highScores.musicOff]);
                        break;
                    }
                    case 203: {
                        if (isSelect(key)) {
                            // A select key stores the demo URL, but only the right softkey actually
                            // leaves this page.
                            Display.pendingRequest = Config.demoUrl;
                        }
                        if (key != RIGHT_SOFTKEY) break;
                        Canvas2.clearInput();
                        Game.instance.achievements = null;
                        nextScreen = MenuScreen2.getMainMenu();
                        break;
                    }
                }
            }
            // For select keys the method ends here, so the right softkey and handleKey paths below
            // never run.
            if (nextScreen != null) {
                Game.instance.setScreen(nextScreen);
            }
            return;
        }
        // Leaving through the right softkey writes the high score table only if a toggle changed a
        // setting, and clears the flag so the save happens once.
        if (key == RIGHT_SOFTKEY) {
            if (backScreen != null) {
                if (settingsChanged) {
                    settingsChanged = false;
                    highScores.save();
                }
                // Going back also drops any pending wait-screen reply.
                awaitingReply = false;
                nextScreen = backScreen;
            }
        } else {
            // Codes 57 to 65 walk a ring of alert pages: 57 to 59 to 61 to 63 to 65 and back to
            // 57. Each page keeps the same parent and backScreen.
            switch (form.handleKey(key)) {
                case 57: {
                    nextScreen = createHelpPage1(parent, backScreen);
                    break;
                }
                case 59: {
                    nextScreen = createHelpPage2(parent, backScreen);
                    break;
                }
                case 61: {
                    nextScreen = createHelpPage3(parent, backScreen);
                    break;
                }
                case 63: {
                    nextScreen = createHelpPage4(parent, backScreen);
                    break;
                }
                case 65: {
                    nextScreen = createHelpPage5(parent, backScreen);
                    break;
                }
            }
        }
        if (nextScreen != null) {
            Game.instance.setScreen(nextScreen);
        }
    }
    
    public final void onExit() {
        
    }
    
    /**
     * The parent is painted first so the form overlays it.
     */
    public final void paint(Canvas2 canvas) {
        if (parent != null) {
            parent.paint(canvas);
        }
        if (form != null) {
            form.paint(canvas);
        }
    }
    
    /**
     * Each call reselects item 17 and rebinds the parent, so a reused pause menu always opens on
     * its first item over the current screen.
     */
    public static MenuState createPauseMenu( Screen parent ) {
        MenuState menuState;
        
        // Every factory brackets its work with setLoading(true) and setLoading(false), but only
        // when an idle threshold is configured.
        if (Config.idleThreshold > 0) {
            Game.setLoading( true );
        }
        
        // Reuses the shared instance when one exists
        if( ( menuState = Game.instance.menuState ) == null ) {
            menuState = new MenuState();
            menuState.form = new MenuForm( 16, 6, true );
            menuState.form.addSpace( 15 );
            menuState.form.addItem( 17, 0, 20 );
            menuState.form.addItem( 18, 0, 20 );
            menuState.form.addItem( 19, 0, 20 );
            menuState.form.addItem( 20, 0, 20 );
        }
        
        menuState.form.select( 17 );
        menuState.form.setSoftkeys( 182, -1 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading( false );
        }
        
        return menuState;
    }
    
    /**
     * Item 35 is left out under noSound. Both items show the label chosen by indexing the id
     * arrays with the current off flags, which must be 0 or 1.
     */
    private static MenuState createSoundOptions( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        HighScoreTable highScores = Game.instance.highScores;
        
        ( menuState = new MenuState() ).form = new MenuForm( 33, 6, true );
        menuState.form.addSpace(15);
        if (!Config.noSound) {
            menuState.form.addItem( 35, MenuScreen2.soundIds[ highScores.soundOff ], 17 );
        }
        menuState.form.addItem( 36, MenuScreen2.musicIds[ highScores.musicOff ], 17 );
        menuState.form.layout();
        menuState.form.setSoftkeys( 182, 184 );
        menuState.parent = parent;
        menuState.backScreen = backScreen;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * The codes 65 and 59 match the pages before and after this one in the ring that onKey walks
     * through handleKey. Every help page passes on the same parent and backScreen.
     */
    private static MenuState createHelpPage1( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = MenuScreen2.buildAlert( 57, 58, 65, 59, true );
        menuState.backScreen = backScreen;
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Second ring page, with 57 before it and 61 after it.
     */
    private static MenuState createHelpPage2( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = MenuScreen2.buildAlert( 59, 60, 57, 61, true );
        menuState.backScreen = backScreen;
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Third ring page, with 59 before it and 63 after it.
     */
    private static MenuState createHelpPage3( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = MenuScreen2.buildAlert( 61, 62, 59, 63, true );
        menuState.backScreen = backScreen;
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Fourth ring page, with 61 before it and 65 after it.
     */
    private static MenuState createHelpPage4( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = MenuScreen2.buildAlert( 63, 64, 61, 65, true );
        menuState.backScreen = backScreen;
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Last ring page. Its following code 57 leads back to the first page.
     */
    private static MenuState createHelpPage5( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = MenuScreen2.buildAlert( 65, 66, 63, 57, true );
        menuState.backScreen = backScreen;
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Its single item 119 closes the page to its parent on select.
     */
    public static MenuState createSoftkeyMenu( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = new MenuForm( 118, 3, false );
        menuState.form.addImage( 427, 17, 5 );
        menuState.form.addText( Strings.get( 120 ), 3, -1, 17 );
        menuState.form.addSpace( Canvas2.scale(1) );
        menuState.form.addItem( 119, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createStatusMenu( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        // Besides building rows, this plays a sound, may insert a score and adds stats, so calling
        // it twice repeats those side effects.
        Audio.play( 8, false );
        HighScoreTable highScores = Game.instance.highScores;
        // The game state must be an Achievements2 object. A null one throws here, before
        // any row is built.
        Achievements2 gameState = Game.instance.achievements;
        boolean floorBurnt = gameState.floorBurnt;
        boolean fastFinish = gameState.elapsedMs < 300000 && gameState.mode == 3;
        boolean quickRescue = gameState.quickRescue;
        // Each unmet or met bonus condition adds 2 rows. Example: no floor burnt and a fast finish
        // give bonusRows 4. With survivalMode false, rowCount is then 5 + 4 + 1 = 10.
        int bonusRows = (floorBurnt ? 0 : 2) + (fastFinish ? 2 : 0) + (quickRescue ? 2 : 0);
        int rowCount = 5 + bonusRows + (Game.instance.survivalMode ? 0 : 1);
        
        ( menuState = new MenuState() ).form = new MenuForm( 121, rowCount, false );
        menuState.form.addText( Strings.get( 122 ), 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1) / 2);
        
        // The run's score comes from the static Achievements2.score and replaces %d in string 148.
        String string = Screen.format( Strings.get( 148 ) , "%d" , Achievements2.score );
        
        menuState.form.addText( string, 3, -1, 17 );
        if (!Game.instance.survivalMode) {
            // insertScore runs before highScores.score is read, so the second line shows the value
            // after insertion. Survival runs skip both.
            highScores.insertScore();
            string = Screen.format( Strings.get( 149 ) , "%d" , highScores.score );
            
            menuState.form.addText( string, 3, -1, 17 );
        }
        if (!floorBurnt) {
            menuState.form.addSpace(Canvas2.scale(1) / 2);
            menuState.form.addLabel( MenuScreen2.rowLabelIds[ 6 ], 3, 17 );
            menuState.form.addImage( MenuScreen2.rowIconOnIds[ 6 ] , 17, 1 );
            Achievements2.addStat( 6 );
        }
        if (fastFinish) {
            menuState.form.addSpace(Canvas2.scale(1) / 2);
            menuState.form.addLabel( MenuScreen2.rowLabelIds[ 8 ], 3, 17 );
            menuState.form.addImage( MenuScreen2.rowIconOnIds[ 8] , 17, 1 );
            Achievements2.addStat( 8 );
        }
        if (quickRescue) {
            menuState.form.addSpace(Canvas2.scale(1) / 2);
            menuState.form.addLabel( MenuScreen2.rowLabelIds[ 7 ], 3, 17 );
            menuState.form.addImage( MenuScreen2.rowIconOnIds[ 7 ], 17, 1 );
        }
        menuState.form.addSpace(Canvas2.scale(1));
        // Item 123 leads to the continue branch in onKey.
        menuState.form.addItem( 123, 0, 33 );
        if (bonusRows > 0) {
            // This marks the bonus rows ending at the last row. In the example above that is
            // setScrollArea(5, 9, 58).
            menuState.form.setScrollArea( rowCount - 1 - bonusRows, rowCount - 1, 58 );
            menuState.form.addSpace(-13);
        }
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Its item 151 starts the next session in onKey.
     */
    public static MenuState createTimeUpPage( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = new MenuForm( 144, 2, false );
        // The page shows the number of the session just played, which is lastSession + 1.
        String string = Screen.format( Strings.get( 147 ) , "%d" , HighScoreTable.lastSession + 1 );
        
        menuState.form.addText( string, 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 151, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createStartPage( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = new MenuForm( 146, 2, false );
        // Integer division sets this text's width argument. A scale of 2 gives 354 / 6 = 59.
        menuState.form.addText( Strings.get( 145 ), 1, 354 / ( Canvas2.scale(1) * 3 ), 20 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 152, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * awaitingReply is set only after the constructor, which would otherwise clear it. The next
     * select on any page then returns to the main menu.
     */
    private static MenuState createWaitScreen( Screen parent , Screen backScreen ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        menuState = new MenuState();
        awaitingReply = true;
        menuState.form = new MenuForm( 41, 4, false );
        menuState.form.addText( Strings.get( 44 ), 3, -1, 17 );
        menuState.form.setSoftkeys( 46, 49 );
        menuState.parent = parent;
        menuState.backScreen = backScreen;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Shares close item 152 with the start page, which returns to the parent on select.
     */
    public static MenuState createMilestonePage( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        (menuState = new MenuState()).form = new MenuForm( 189, 2, false );
        menuState.form.addText( Strings.get( 190 ), 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 152, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * formId and textId pass straight through. Item 133 closes the page on select.
     */
    public static MenuState createMessagePage( Screen parent , int formId , int textId ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = new MenuForm( formId , 3, false );
        menuState.form.addText( Strings.get( textId ), 1, 6, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 133, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * index must be valid for hitCounts and all the row arrays in MenuScreen2, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static MenuState createCounterPage( Screen parent , int index ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = new MenuForm( 170, 5, false );
        HighScoreTable highScores = Game.instance.highScores;
        // The count is incremented before the icon is chosen, so a count that was 0 becomes 1 and
        // the on icon is shown.
        highScores.hitCounts[ index ]++;
        menuState.form.addText( Strings.get( 171 ), 1, -1, 17 );
        menuState.form.addLabel( MenuScreen2.rowLabelIds[ index ], 3, 17 );
        menuState.form.addImage( highScores.hitCounts[ index ] != 0 ? MenuScreen2.rowIconOnIds[ index ] : MenuScreen2.rowIconOffIds[ index ], 17, 1 );
        menuState.form.addText( Strings.get( MenuScreen2.rowTextIds[ index ] ), 1, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 133, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Outside survival mode the score is inserted before the page is built. Item 134 then leads to
     * the retry branch in onKey.
     */
    public static MenuState createQuitPage( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.play( 7, false );
        if (!Game.instance.survivalMode) {
            Game.instance.highScores.insertScore();
        }
        ( menuState = new MenuState() ).form = new MenuForm( 136, 2, false );
        menuState.form.addText( Strings.get( 135 ), 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 134, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Built from the retry branch with the board as parent. Item 158 wipes progress and returns to
     * the main menu.
     */
    private static MenuState createGameOverPage( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.play( 7, false );
        ( menuState = new MenuState() ).form = new MenuForm( 156, 2, false );
        menuState.form.addText( Strings.get( 157 ), 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 158, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Item 166 follows the same progress-wiping path as 158 and 169.
     */
    public static MenuState createMapClearPage( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.play( 7, false );
        ( menuState = new MenuState() ).form = new MenuForm( 164, 2, false );
        menuState.form.addText( Strings.get( 165 ), 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        // This uses the default button flags with BOTTOM added, instead of the fixed 33 used by the
        // other pages.
        menuState.form.addItem( 166, 0, Screen.defaultButtonFlags() | Graphics.BOTTOM );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Item 169 wipes progress and returns to the main menu.
     */
    public static MenuState createQuitConfirm( Screen parent ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.play( 7, false );
        ( menuState = new MenuState() ).form = new MenuForm( 167, 2, false );
        menuState.form.addText( Strings.get( 168 ), 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(1));
        menuState.form.addItem( 169, 0, 33 );
        menuState.parent = parent;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    /**
     * Item 141 starts the board dropping and item 142 just closes the page.
     */
    public static MenuState createDropPage( Screen parent, int index ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).form = new MenuForm( 113, 5, true );
        
        // The shown number is 1-based, so index 0 appears as 1 in place of %i.
        String string = Screen.format( Strings.get( 140 ) , "%i" , index + 1 );
        
        menuState.form.addText( string, 3, -1, 17 );
        menuState.form.addSpace(Canvas2.scale(3));
        menuState.form.addItem( 141, 0, 20 );
        menuState.form.addItem( 142, 0, 20 );
        menuState.parent = parent;
        menuState.form.setSoftkeys( 182, -1 );
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
}
