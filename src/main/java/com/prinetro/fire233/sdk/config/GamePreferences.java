package com.prinetro.fire233.sdk.config;

import com.prinetro.fire233.MCConfig;

/**
 * The game's web view preferences, read from the preference tags of config.xml.
 */
public class GamePreferences {

    private static final GamePreferences sInstance = new GamePreferences();

    public static GamePreferences getInstance() {
        return sInstance;
    }

    public boolean enableJavascript() {
        return !"false".equals(MCConfig.getInstance().getPref("enableJavascript"));
    }
}
