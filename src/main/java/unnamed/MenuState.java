package unnamed;

public final class MenuState
        extends Screen {
    public MenuForm codeBuilder;
    public Screen parent = null;
    public static boolean awaitingReply;

    /**
     * keyGroupA, keyGroupB, altKeyCodes and fallbackKeyCodes all hold 9 entries and are indexed
     * together, so any index passed in must be 0 to 8.
     */
    public static int[] keyGroupA = {
            81, 82, 83, 88, 89, 90, 95, 96, 97
    };
    public static int[] keyGroupB = {
            84, 85, 86, 91, 92, 93, 98, 99, 100
    };
    public static int[] altKeyCodes = {
            102, 106, 110, 103, 107, 111, 104, 108, 112
    };
    public static int[] fallbackKeyCodes = {
            101, 105, 109, 101, 105, 109, 101, 105, 109
    };
    public static boolean settingsChanged = false;
    
    public MenuState() {
        codeBuilder = null;
        // awaitingReply is static, so building any MenuState clears the wait flag for every
        // instance. createWaitScreen therefore sets it only after its constructor call.
        awaitingReply = false;
    }
    
    public final void onEnter() {
        
    }

    public final void handleKey(int acKey) {
        HighScoreTable highScores = Game.current.highScores;
        
        if (codeBuilder == null) {
            return;
        }
        // Either softkey, or key 64 while the selected item is 203, runs the item's action. Key 64
        // otherwise means back, and every other key is looked up by codeForKey.
        if (isSoftkey(acKey) || acKey == 64 && codeBuilder.currentCode() == 203) {
            // A wait screen is showing, so any softkey abandons the game. The board is saved
            // before it is dropped, then the main menu is shown directly.
            if (awaitingReply) {
                awaitingReply = false;
                if (Game.current.board != null) {
                    Game.current.board.saveState();
                }
                Game.current.board = null;
                Canvas2.clearInput();
                Game.current.gameState = null;
                Game.current.setScreen(MenuScreen2.getMainMenu());
            } else {
                switch (codeBuilder.currentCode()) {
                    case 123: {
                        if (!isSelectKey(acKey)) break;
                        Audio.playTrack(8);
                        Game.resetGame(0);
                        if (Game.current.levelComplete) {
                            Canvas2.clearInput();
                            Game.current.gameState = null;
                            if (Config.demoEnabled) {
                                nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                                break;
                            }
                            nextScreen = MenuScreen2.getMainMenu();
                            break;
                        }
                        // In demo mode this blocks the next game once lastSession reaches
                        // demoGameLimit - 1. With a limit of 3 that happens at session 2, and with
                        // the default limit of 1 it always happens.
                        if (Config.demoEnabled && Config.demoGameLimit != 0 && HighScoreTable.lastSession >= Config.demoGameLimit - 1) {
                            Canvas2.clearInput();
                            Game.current.gameState = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        Canvas2.clearInput();
                        // Any failure here, including a null or wrongly typed gameState, is
                        // swallowed. nextScreen keeps whatever it held when the failure happened,
                        // which is the new GameBoard if line 77 was reached.
                        try {
                            Achievements achievements = (Achievements)Game.current.gameState;
                            boolean clean = achievements.clean;
                            // fastFinish needs both an elapsed time under 300000 and play mode 3.
                            boolean fastFinish = achievements.elapsedTime < 300000 && achievements.playMode == 3;
                            boolean paused = achievements.paused;
                            nextScreen = new GameBoard(false, HighScoreTable.lastSession, false);
                            Game.current.board.loadState();
                            Game.current.board.resetTileState();
                            Game.current.board.checkSameCell();
                            Game.current.board.pendingAlt = !clean;
                            Game.current.board.pendingEight = fastFinish;
                            Game.current.board.paused = paused;
                            // Example: with lastSession 2 the base is 140000, so the notice is
                            // pending when timeLeft exceeds 80000 and no tile is active.
                            Game.current.board.pendingNotice = !Game.current.board.hasActiveTileAny() && 120000 + HighScoreTable.lastSession * 10000 - Game.current.board.timeLeft < 60000;
                            Game.current.board.saveState();
                            break;
                        }
                        catch (Throwable ignored) {
                            break;
                        }
                    }
                    case 153:
                    case 133:
                    case 152:
                    case 119: {
                        if (isSelectKey(acKey)) {
                            nextScreen = parent;
                        }
                        break;
                    }
                    case 134: {
                        if (!isSelectKey(acKey)) break;
                        Audio.playTrack(7);
                        Game.resetGame(0);
                        if (Game.current.levelComplete) {
                            Canvas2.clearInput();
                            Game.current.gameState = null;
                            if (Config.demoEnabled) {
                                nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                                break;
                            }
                            nextScreen = MenuScreen2.getMainMenu();
                            break;
                        }
                        if (Config.demoEnabled && Config.demoGameLimit != 0 && HighScoreTable.lastSession >= Config.demoGameLimit - 1) {
                            Canvas2.clearInput();
                            Game.current.gameState = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        Canvas2.clearInput();
                        nextScreen = new GameBoard(false, HighScoreTable.lastSession, false);
                        Game.current.board.loadState();
                        // If the player cannot advance, the game over page replaces the board as
                        // nextScreen. The board is still saved below in both cases.
                        if (!Game.current.board.tryAdvancePlayer()) {
                            nextScreen = createGameOverPage(Game.current.board);
                        }
                        Game.current.board.saveState();
                        break;
                    }
                    case 169:
                    case 166:
                    case 158: {
                        if (!isSelectKey(acKey)) break;
                        // Quitting resets the session counter to 0 and saves it, so the next game
                        // starts from the first session.
                        Notifier.sendEvent(117, null);
                        Game.current.board = null;
                        HighScoreTable.lastSession = 0;
                        highScores.save();
                        Canvas2.clearInput();
                        Game.current.gameState = null;
                        nextScreen = MenuScreen2.getMainMenu();
                        break;
                    }
                    case 141: {
                        // This runs on either softkey, since there is no select-key check.
                        Game.current.board.startDropping();
                        nextScreen = parent;
                        break;
                    }
                    case 151: {
                        if (!isSelectKey(acKey)) break;
                        Audio.playTrack(8);
                        if (Config.demoEnabled && Config.demoGameLimit != 0 && HighScoreTable.lastSession >= Config.demoGameLimit - 1) {
                            Canvas2.clearInput();
                            Game.current.gameState = null;
                            nextScreen = MenuScreen2.createAbout(MenuScreen2.getMainMenu());
                            break;
                        }
                        Game.resetGame(0);
                        Game.current.board = null;
                        // Java evaluates arguments left to right, so isValidSize sees the old
                        // lastSession + 1 and the second argument sees the incremented value. Both
                        // name the same new session number.
                        nextScreen = new GameBoard(GameBoard.isValidSize(HighScoreTable.lastSession + 1), ++HighScoreTable.lastSession, false);
                        highScores.save();
                        Game.current.board.saveState();
                        break;
                    }
                    case 56: {
                        nextScreen = previousScreen;
                        break;
                    }
                    case 18: {
                        nextScreen = createRetry(parent, this);
                        break;
                    }
                    case 19: {
                        nextScreen = createLoop(parent, this);
                        break;
                    }
                    case 20: {
                        if (Config.demoEnabled) {
                            Canvas2.clearInput();
                            Game.current.gameState = null;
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
                    case 35: {
                        settingsChanged = true;
                        // bonus flips between 0 and 1 and indexes soundIds. A value of 0 mutes
                        // audio.
                        highScores.bonus = 1 - highScores.bonus;
                        codeBuilder.selectedItem().setIconId(MenuScreen2.soundIds[highScores.bonus]);
                        Audio.playClip(5, false);
                        Audio.setMuted(highScores.bonus == 0);
                        break;
                    }
                    case 36: {
                        settingsChanged = true;
                        // difficulty cycles 0, 1 and indexes musicIds, so it must stay within that
                        // array's length.
                        highScores.difficulty = (highScores.difficulty + 1) % 2;
                        codeBuilder.selectedItem().setIconId(MenuScreen2.musicIds[highScores.difficulty]);
                        break;
                    }
                    case 203: {
                        if (isSoftkey(acKey)) {
                            // Either softkey stores the demo URL, but only key 64 actually leaves
                            // this page.
                            Display.demoUrl = Config.demoUrl;
                        }
                        if (acKey != 64) break;
                        Canvas2.clearInput();
                        Game.current.gameState = null;
                        nextScreen = MenuScreen2.getMainMenu();
                        break;
                    }
                }
            }
            if (nextScreen != null) {
                Game.current.setScreen(nextScreen);
            }
            return;
        }
        // Leaving through key 64 writes the high score table only if a toggle changed a setting,
        // and clears the flag so the save happens once.
        if (acKey == 64) {
            if (previousScreen != null) {
                if (settingsChanged) {
                    settingsChanged = false;
                    highScores.save();
                }
                awaitingReply = false;
                nextScreen = previousScreen;
            }
        } else {
            // Codes 57 to 65 walk a ring of alert pages: 57 to 59 to 61 to 63 to 65 and back to
            // 57. Each page keeps the same parent and previousScreen.
            switch (codeBuilder.codeForKey(acKey)) {
                case 57: {
                    nextScreen = createLoop(parent, previousScreen);
                    break;
                }
                case 59: {
                    nextScreen = createNext(parent, previousScreen);
                    break;
                }
                case 61: {
                    nextScreen = createPrev(parent, previousScreen);
                    break;
                }
                case 63: {
                    nextScreen = createBack(parent, previousScreen);
                    break;
                }
                case 65: {
                    nextScreen = createExit(parent, previousScreen);
                    break;
                }
            }
        }
        if (nextScreen != null) {
            Game.current.setScreen(nextScreen);
        }
    }
    
    public final void onExit() {
        
    }
    
    public final void visit(Canvas2 engine) {
        if (parent != null) {
            parent.visit(engine);
        }
        if (codeBuilder != null) {
            codeBuilder.visit(engine);
        }
    }
    
    public static MenuState createEntry( Screen mainMenu ) {
        MenuState menuState;
        
        // Every builder brackets its work with setLoading(true/false), but only when an idle
        // threshold is configured.
        if (Config.idleThreshold > 0) {
            Game.setLoading( true );
        }
        
        // Reuses the shared instance when one exists
        if( ( menuState = Game.current.menuState ) == null ) {
            menuState = new MenuState();
            menuState.codeBuilder = new MenuForm( 16, 6, true );
            menuState.codeBuilder.addGap( 15 );
            menuState.codeBuilder.addButton( 17, 0, 20 );
            menuState.codeBuilder.addButton( 18, 0, 20 );
            menuState.codeBuilder.addButton( 19, 0, 20 );
            menuState.codeBuilder.addButton( 20, 0, 20 );
        }
        
        menuState.codeBuilder.setSelected( 17 );
        menuState.codeBuilder.setSoftkey( 182, -1 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading( false );
        }
        
        return menuState;
    }
    
    private static MenuState createRetry( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        HighScoreTable highScores = Game.current.highScores;
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 33, 6, true );
        menuState.codeBuilder.addGap(15);
        if (!Config.noSound) {
            menuState.codeBuilder.addButton( 35, MenuScreen2.soundIds[ highScores.bonus ], 17 );
        }
        menuState.codeBuilder.addButton( 36, MenuScreen2.musicIds[ highScores.difficulty ], 17 );
        menuState.codeBuilder.finish();
        menuState.codeBuilder.setSoftkey( 182, 184 );
        menuState.parent = mainMenu;
        menuState.previousScreen = lastMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createLoop( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = MenuScreen2.buildAlert( 57, 58, 65, 59, true );
        menuState.previousScreen = lastMenu;
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createNext( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = MenuScreen2.buildAlert( 59, 60, 57, 61, true );
        menuState.previousScreen = lastMenu;
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createPrev( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = MenuScreen2.buildAlert( 61, 62, 59, 63, true );
        menuState.previousScreen = lastMenu;
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createBack( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = MenuScreen2.buildAlert( 63, 64, 61, 65, true );
        menuState.previousScreen = lastMenu;
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createExit( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = MenuScreen2.buildAlert( 65, 66, 63, 57, true );
        menuState.previousScreen = lastMenu;
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createSoftkeyMenu( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 118, 3, false );
        menuState.codeBuilder.addIconItem( 427, 17, 5 );
        menuState.codeBuilder.addText( Strings.get( 120 ), 3, -1, 17 );
        menuState.codeBuilder.addGap( Canvas2.scale(1) );
        menuState.codeBuilder.addButton( 119, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createStatusMenu( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.playTrack( 8, false );
        HighScoreTable highScores = Game.current.highScores;
        // The game state must be an Achievements object. A null or other type throws here, before
        // any row is built.
        Achievements gameState = (Achievements)Game.current.gameState;
        boolean clean = gameState.clean;
        boolean fastFinish = gameState.elapsedTime < 300000 && gameState.playMode == 3;
        boolean paused = gameState.paused;
        // Each unmet or met bonus condition adds 2 rows. Example: not clean and fast finish gives
        // bonusRows 4. With levelComplete false, rowCount is then 5 + 4 + 1 = 10.
        int bonusRows = (clean ? 0 : 2) + (fastFinish ? 2 : 0) + (paused ? 2 : 0);
        // Five base rows, plus one for the running score line when the level was not completed.
        int rowCount = 5 + bonusRows + (Game.current.levelComplete ? 0 : 1);
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 121, rowCount, false );
        menuState.codeBuilder.addText( Strings.get( 122 ), 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1) / 2);
        
        String string = Screen.format( Strings.get( 148 ) , "%d" , Achievements.lastScore );
        
        menuState.codeBuilder.addText( string, 3, -1, 17 );
        if (!Game.current.levelComplete) {
            // This inserts the score as a side effect of building the page, so each build of this
            // page inserts once.
            highScores.insertScore();
            string = Screen.format( Strings.get( 149 ) , "%d" , highScores.score );
            
            menuState.codeBuilder.addText( string, 3, -1, 17 );
        }
        if (!clean) {
            menuState.codeBuilder.addGap(Canvas2.scale(1) / 2);
            menuState.codeBuilder.addImage( keyGroupA[ 6 ], 3, 17 );
            menuState.codeBuilder.addIconItem( altKeyCodes[ 6 ] , 17, 1 );
            // Unlocks happen when the page is built, not when it is shown.
            Achievements.unlock( 6 );
        }
        if (fastFinish) {
            menuState.codeBuilder.addGap(Canvas2.scale(1) / 2);
            menuState.codeBuilder.addImage( keyGroupA[ 8 ], 3, 17 );
            menuState.codeBuilder.addIconItem( altKeyCodes[ 8] , 17, 1 );
            Achievements.unlock( 8 );
        }
        if (paused) {
            menuState.codeBuilder.addGap(Canvas2.scale(1) / 2);
            menuState.codeBuilder.addImage( keyGroupA[ 7 ], 3, 17 );
            menuState.codeBuilder.addIconItem( altKeyCodes[ 7 ], 17, 1 );
        }
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 123, 0, 33 );
        if (bonusRows > 0) {
            // This marks the bonus rows ending at the last row. In the example above that is
            // markRange(5, 9, 58).
            menuState.codeBuilder.markRange( rowCount - 1 - bonusRows, rowCount - 1, 58 );
            menuState.codeBuilder.addSpacer(-13);
        }
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createLevelPage( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 144, 2, false );
        // The page shows the number of the upcoming session, which is lastSession + 1.
        String string = Screen.format( Strings.get( 147 ) , "%d" , HighScoreTable.lastSession + 1 );
        
        menuState.codeBuilder.addText( string, 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 151, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createSpeedPage( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 146, 2, false );
        // Integer division. With scale(1) equal to 2 this gives 354 / 6 = 59.
        menuState.codeBuilder.addText( Strings.get( 145 ), 1, 354 / ( Canvas2.scale(1) * 3 ), 20 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 152, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createWaitScreen( Screen mainMenu , Screen lastMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        menuState = new MenuState();
        // This must come after new MenuState(), because the constructor resets awaitingReply to
        // false.
        awaitingReply = true;
        menuState.codeBuilder = new MenuForm( 41, 4, false );
        menuState.codeBuilder.addText( Strings.get( 44 ), 3, -1, 17 );
        menuState.codeBuilder.setSoftkey( 46, 49 );
        menuState.parent = mainMenu;
        menuState.previousScreen = lastMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createPausePage( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        (menuState = new MenuState()).codeBuilder = new MenuForm( 189, 2, false );
        menuState.codeBuilder.addText( Strings.get( 190 ), 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 152, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createKeyPage( Screen mainMenu , int formId , int textId ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( formId , 3, false );
        menuState.codeBuilder.addText( Strings.get( textId ), 1, 6, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 133, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createCounterPage( Screen mainMenu , int index ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 170, 5, false );
        HighScoreTable highScores = Game.current.highScores;
        // The hit count is raised before the icon is chosen, so the icon reflects the count
        // including this visit.
        highScores.hitCounts[ index ]++;
        menuState.codeBuilder.addText( Strings.get( 171 ), 1, -1, 17 );
        menuState.codeBuilder.addImage( keyGroupA[ index ], 3, 17 );
        menuState.codeBuilder.addIconItem( highScores.hitCounts[ index ] != 0 ? altKeyCodes[ index ] : fallbackKeyCodes[ index ], 17, 1 );
        menuState.codeBuilder.addText( Strings.get( keyGroupB[ index ] ), 1, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 133, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createQuitPage( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.playTrack( 7, false );
        // The score is inserted only for an unfinished level, at build time.
        if (!Game.current.levelComplete) {
            Game.current.highScores.insertScore();
        }
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 136, 2, false );
        menuState.codeBuilder.addText( Strings.get( 135 ), 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 134, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    private static MenuState createGameOverPage( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.playTrack( 7, false );
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 156, 2, false );
        menuState.codeBuilder.addText( Strings.get( 157 ), 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 158, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createHelpPage( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.playTrack( 7, false );
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 164, 2, false );
        menuState.codeBuilder.addText( Strings.get( 165 ), 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        // This uses the default button flags with bit 0x20 added, instead of the fixed 33 used by
        // the other pages.
        menuState.codeBuilder.addButton( 166, 0, Screen.defaultButtonFlags() | 0x20 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createQuitConfirm( Screen mainMenu ) {
        MenuState menuState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        Audio.playTrack( 7, false );
        ( menuState = new MenuState() ).codeBuilder = new MenuForm( 167, 2, false );
        menuState.codeBuilder.addText( Strings.get( 168 ), 3, -1, 17 );
        menuState.codeBuilder.addGap(Canvas2.scale(1));
        menuState.codeBuilder.addButton( 169, 0, 33 );
        menuState.parent = mainMenu;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return menuState;
    }
    
    public static MenuState createNumberedPage( Screen mainMenu, int index ) {
        MenuState qState;
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        
        ( qState = new MenuState() ).codeBuilder = new MenuForm( 113, 5, true );
        
        // The index is shown 1-based. Here the placeholder token is "%i", not the "%d" used by the
        // other pages.
        String string = Screen.format( Strings.get( 140 ) , "%i" , index + 1 );
        
        qState.codeBuilder.addText( string, 3, -1, 17 );
        qState.codeBuilder.addGap(Canvas2.scale(3));
        qState.codeBuilder.addButton( 141, 0, 20 );
        qState.codeBuilder.addButton( 142, 0, 20 );
        qState.parent = mainMenu;
        qState.codeBuilder.setSoftkey( 182, -1 );
        
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
        
        return qState;
    }
}
