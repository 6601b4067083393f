package com.prinetro.fire233.sdk.browser.base;

/**
 * Base of a web view's settings: static settings are applied once, shared ones are global, and
 * syncSettings applies those that follow the game's preferences.
 */
public abstract class GameBaseSettings {

    public void syncSettings() {
    }

    public void syncStaticSettings() {
    }

    public void syncSharedSettings() {
    }

    public void onSettingsChanged() {
        syncSettings();
    }
}
