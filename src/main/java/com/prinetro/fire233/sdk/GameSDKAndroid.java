/*
 * Gives static access to the configured game id, read from the MCConfig singleton.
 */
package com.prinetro.fire233.sdk;

import com.prinetro.fire233.MCConfig;

public class GameSDKAndroid {

    public static String getGameMicroClientGameId() {
        return MCConfig.getInstance().getMcGameId();
    }
}
