/*
 * Forwards a non-empty JSON string to Unity by messaging the Call method of the UIRoot object.
 */
package com.velberel.mu.bridge;

import com.unity3d.player.UnityPlayer;

/**
 * Unity和原生的桥接管理类，通过 UnitySendMessage 发送给unity
 */
public class BridgeManager {

    public static void unityCall(String json) {
        if (json == null || json.length() <= 0) {
            return;
        }
        UnityPlayer.UnitySendMessage("UIRoot", "Call",
                json);
    }

}
