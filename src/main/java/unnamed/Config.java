/*
 * Copies application descriptor properties, read through the MIDlet's getAppProperty, into static
 * settings used across the game. Most land in this class's own fields, and some are written
 * straight into static fields of Screen, Framework, Game, Display and GameCanvas. load(false) also
 * reads the key codes, key offsets, softkey order and screen mode, while load(true) skips those
 * and re-reads only the settings after them, so the first call must pass false. Missing properties
 * fall back to the defaults written in each getProperty call or keep the field's current value.
 */
package unnamed;

import portinglib.Framework;

public final class Config {
    public static boolean ignoreNotify = false;
    public static boolean cheatsEnabled;
    public static boolean softkeyReversed = false;
    public static int audioOffset = 0;
    public static int networkOffset = 0;
    public static int leftKeyOffset = 0;
    public static int rightKeyOffset = 0;
    public static int idleThreshold = 0;
    public static boolean fastMode;
    public static long minimumDelay = 0;
    /**
     * The value 50 matches the fallback that load applies when the configured delay is 0 or
     * absent.
     */
    public static long refreshDelay = 50;
    public static boolean setThreadYield = true;
    public static boolean noSound = false;
    public static boolean soundCpet = false;
    public static boolean soundPrefetch = false;
    public static boolean soundRealize = false;
    public static boolean soundClose = false;
    public static boolean soundDeallocate = false;
    public static boolean soundSupportLoop = true;
    public static boolean soundSetMediaTime = false;
    public static int soundVolumeInit = 0;
    public static boolean disableServiceRepaints = false;
    public static int ignoreKeyBufferTime = 0;
    public static boolean trackIntro = false;
    public static boolean demoEnabled = false;
    public static boolean upsellEnabled = false;
    public static String upsellUrl;
    public static String wapType;
    public static String demoUrl;
    /**
     * Held in milliseconds: load multiplies the configured seconds by 1000.
     */
    public static long demoTimeLimit = 0;
    public static int demoPlayLimit = 0;
    public static int demoGameLimit = 0;
    public static String titleOverride = null;
    public static int platReqMode = 0;
    public static int pollDelay = 0;
    public static int canvasVariance = 0;
    public static boolean doubleBuffer = false;
    public static boolean doublePixel = false;
    public static String errorMessage;
    
    /**
     * A present value is returned trimmed, but the default is returned as given. Passing null as
     * the default lets callers test for an absent property.
     */
    public static String getProperty( String key , String defaultValue ) {
        final String s;
        if ((s = Framework.midlet.getAppProperty( key )) == null) {
            return defaultValue;
        }
        return s.trim();
    }
    
    /**
     * A malformed number in any parsed property throws NumberFormatException out of load, except
     * in the translate table, whose failures are caught. Settings skipped on a reload keep the
     * values from the earlier call.
     */
    public static void load( boolean reload ) {
        if (!reload) {
            ignoreNotify = StringUtils.isTrue( getProperty( "Glu-Ignore-Notify", "false" ) );
            cheatsEnabled = StringUtils.isTrue( getProperty( "Glu-Cheats-Enable", null ) );
            final String networkOffsetText;
            // Each offset and key code is assigned only when its property exists, so an absent one
            // keeps its current value.
            if ((networkOffsetText = getProperty( "Glu-Network-Nokia-Offset", null )) != null) {
                networkOffset = Integer.parseInt( networkOffsetText );
            }
            
            final String leftKeyOffsetText;
            if ((leftKeyOffsetText = getProperty( "Glu-Left-Key-Offset", null )) != null) {
                leftKeyOffset = Integer.parseInt( leftKeyOffsetText );
            }
            
            final String rightKeyOffsetText;
            if ((rightKeyOffsetText = getProperty( "Glu-Right-Key-Offset", null )) != null) {
                rightKeyOffset = Integer.parseInt( rightKeyOffsetText );
            }
            
            // The key codes are read before the reverse check below, so the swap acts on the
            // configured codes rather than the built-in ones.
            final String leftKeyCodeText;
            if ((leftKeyCodeText = getProperty( "Glu-Left-Key-Code", null )) != null) {
                Screen.leftKeyCode = Integer.parseInt( leftKeyCodeText );
            }
            
            final String rightKeyCodeText;
            if ((rightKeyCodeText = getProperty( "Glu-Right-Key-Code", null )) != null) {
                Screen.rightKeyCode = Integer.parseInt( rightKeyCodeText );
            }
            
            final String backKeyCodeText;
            if ((backKeyCodeText = getProperty( "Glu-Back-Key-Code", null )) != null) {
                Screen.backKeyCode = Integer.parseInt( backKeyCodeText );
            }
            
            softkeyReversed = StringUtils.isTrue( getProperty( "Glu-Softkey-Reverse", "false" ) );
            // Swapping means a code configured for the left softkey ends up in
            // Screen.rightKeyCode, and the reverse.
            if (softkeyReversed) {
                final int leftKeyCode = Screen.leftKeyCode;
                Screen.leftKeyCode = Screen.rightKeyCode;
                Screen.rightKeyCode = leftKeyCode;
            }
            
            final String screenModeText;
            // Any value other than the two exact words leaves Framework.screenMode unchanged.
            if ((screenModeText = getProperty( "Glu-Screen-Mode", null )) != null) {
                if (screenModeText.equals( "portrait" )) {
                    Framework.screenMode = 1;
                } else if (screenModeText.equals( "landscape" )) {
                    Framework.screenMode = 2;
                }
            }
        }
        
        idleThreshold = Integer.parseInt( getProperty( "Glu-Idle-Threshold", "0" ) );
        setThreadYield = StringUtils.isTrue( getProperty( "Glu-Set-Thread-Yield", "true" ) );
        minimumDelay = Long.parseLong( getProperty( "Glu-Minimum-Delay", "0" ) );
        
        // An absent property and an explicit 0 both end up as 50, so a delay of 0 cannot be
        // configured.
        refreshDelay = Long.parseLong( getProperty( "Glu-Refresh-Delay", "0" ) );
        if (refreshDelay == 0L) {
            refreshDelay = 50L;
        }
        
        final String translateTableText;
        // The table is a space-separated list of integers with an even count. For "1 2 3 4", n is
        // 4 and Game.translateTable becomes {1, 2, 3, 4}.
        if ((translateTableText = getProperty( "Glu-Translate-Table", null )) != null && !translateTableText.equals( "" )) {
            try {
                final String[] split;
                final int n = (split = StringUtils.split( translateTableText, ' ' )).length;
                // An odd count, or a token that fails to parse, leaves Game.translateTable as it
                // was, because the new array is published only after every entry parsed.
                if ((n & 1) == 0) {
                    final int[] translateTable = new int[n];
                    for (int i = 0; i < translateTable.length; ++i) {
                        translateTable[i] = Integer.parseInt( split[i] );
                    }
                    Game.translateTable = translateTable;
                }
            }
            catch (Exception ignored) {
            }
        }
        
        noSound = StringUtils.isTrue( getProperty( "Glu-No-Sound", "false" ) );
        // With sound off, the sound flags below are not read and keep their prior values.
        if (!noSound) {
            soundCpet = StringUtils.isTrue( getProperty( "Glu-Sound-CPET", "false" ) );
            soundPrefetch = StringUtils.isTrue( getProperty( "Glu-Sound-Prefetch", "false" ) );
            soundRealize = StringUtils.isTrue( getProperty( "Glu-Sound-Realize", "false" ) );
            soundClose = StringUtils.isTrue( getProperty( "Glu-Sound-Close", "false" ) );
            soundDeallocate = StringUtils.isTrue( getProperty( "Glu-Sound-Deallocate", "false" ) );
            soundSupportLoop = StringUtils.isTrue( getProperty( "Glu-Sound-Support-Loop", "true" ) );
            soundSetMediaTime = StringUtils.isTrue( getProperty( "Glu-Sound-Set-Media-Time", "false" ) );
            soundVolumeInit = Integer.parseInt( getProperty( "Glu-Sound-Volume-Init", "0" ) );
        }
        
        disableServiceRepaints = StringUtils.isTrue( getProperty( "Glu-Disable-Service-Repaints", "false" ) );
        ignoreKeyBufferTime = Integer.parseInt( getProperty( "Glu-Set-Time-Ignore-Key-Buffer", "0" ) );
        Game.releaseAllKeys = StringUtils.isTrue( getProperty( "Glu-Release-All-Keys", null ) );
        Display.platReqMode = Integer.parseInt( getProperty( "Glu-PlatReq-Mode", "0" ) );
        wapType = getProperty( "Glu-Wap-Type", "non-push" );
        // The demo and upsell settings are read only when the type is exactly "2". The default
        // "non-push" skips them.
        if (wapType.equals( "2" )) {
            demoEnabled = StringUtils.isTrue( getProperty( "Glu-Demo-Enabled", "false" ) );
            upsellEnabled = StringUtils.isTrue( getProperty( "Glu-Upsell-Enabled", "false" ) );
            demoUrl = getProperty( "Glu-Demo-URL", null );
            upsellUrl = getProperty( "Glu-Upsell-URL", null );
            // Each limit property is looked up twice, once to test for presence and once to parse.
            if (getProperty( "Glu-Demo-Play-Limit", null ) != null) {
                demoPlayLimit = Integer.parseInt( getProperty( "Glu-Demo-Play-Limit", null ) );
            }
            
            if (getProperty( "Glu-Demo-Time-Limit", null ) != null) {
                // Seconds become milliseconds, so 30 gives 30000.
                demoTimeLimit = Integer.parseInt( getProperty( "Glu-Demo-Time-Limit", null ) ) * 1000;
            }
            
            if (getProperty( "Glu-Demo-Game-Limit", null ) != null) {
                demoGameLimit = Integer.parseInt( getProperty( "Glu-Demo-Game-Limit", null ) );
            }
            
            // Without any configured limit the demo allows a single game
            if (demoPlayLimit == 0 && demoTimeLimit == 0L && demoGameLimit == 0) {
                demoGameLimit = 1;
            }
        }
        
        // The last three settings go straight into GameCanvas and Display on every load, including
        // reloads.
        GameCanvas.keyRepeatEnabled = StringUtils.isTrue( getProperty( "Glu-SM-Handle-KeyPressed", "false" ) );
        GameCanvas.delayedKeyReleaseEnabled = StringUtils.isTrue( getProperty( "Glu-SM-Handle-I600Key", "false" ) );
        Display.handlePlatformReq = StringUtils.isTrue( getProperty( "Glu-SM-Handle-I600PlatformReq", "false" ) );
    }
}
