package com.velberel.mu;

import com.unity3d.player.UnityPlayer;
import com.velberel.mu.bridge.BridgeManager;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. Plays Unity's part under Robolectric and no more: launches GameActivity, sets
 * UnityPlayer.currentActivity as Unity's player does, calls the entry points with the -D values
 * given to mvn, and prints what each returns and each message that reaches Unity (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private int printed;

	@Test
	public void run() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity.class).setup().get();

		String payload = System.getProperty("payload");
		if (payload != null) {
			BridgeManager.unityCall(payload);
			printMessages();
		}
		try (InputStream logo = GameActivity.getAssetManager().open("muclassic_login_sdk/brand.png")) {
			System.out.println("logo read through GameActivity.getAssetManager(): " + logo.readAllBytes().length + " bytes");
		}
	}

	private void printMessages() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; printed < messages.size(); printed++)
			System.out.println("to Unity: " + messages.get(printed).msg);
	}
}
