/*
 * Gives static callers the assets of Unity's current activity, returning null while Unity has set
 * no activity.
 */
package com.velberel.mu;

import android.app.Activity;
import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

public class GameActivity extends Activity {

    public static AssetManager getAssetManager(){

        Activity activity = UnityPlayer.currentActivity;
        if(activity != null){
            return activity.getAssets();
        }

        return null;
    }

}
