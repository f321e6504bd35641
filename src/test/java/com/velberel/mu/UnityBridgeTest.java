/*
 * Checks what Unity's player relies on from this side: BridgeManager.unityCall forwards a payload
 * to UIRoot.Call, and GameActivity.getAssetManager() follows UnityPlayer.currentActivity.
 */
package com.velberel.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.velberel.mu.bridge.BridgeManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
	private Activity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void unityCallReachesUiRootCallAndDropsEmptyPayloads() {
		BridgeManager.unityCall("{\"method\":\"ping\"}");
		BridgeManager.unityCall(null);
		BridgeManager.unityCall("");
		// The null and empty payloads send nothing, leaving only the ping.
		assertEquals(1, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
		assertEquals("UIRoot.Call {\"method\":\"ping\"}", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
	}

	@Test
	public void assetManagerOpensTheShippedLogoOnlyWithAnActivity() throws Exception {
		assertSame(activity.getAssets(), GameActivity.getAssetManager());
		try (InputStream logo = GameActivity.getAssetManager().open("muclassic_login_sdk/brand.png")) {
			// ISO-8859-1 maps each byte to one character, so the four bytes compare as the PNG
			// file signature.
			assertEquals("\u0089PNG", new String(logo.readNBytes(4), StandardCharsets.ISO_8859_1));
		}
		UnityPlayer.currentActivity = null;
		// The lookup follows currentActivity on every call and gives null while it is unset.
		assertNull(GameActivity.getAssetManager());
	}
}
