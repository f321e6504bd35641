package com.velberel.mu;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.velberel.mu.bridge.BridgeManager;
import com.velberel.mu.login.DefaultLoginSdk;

import java.io.InputStream;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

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
		if (System.getProperty("request") != null)
			login();
	}

	private void login() {
		DefaultLoginSdk.show(System.getProperty("request"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("no dialog shown");
			return;
		}
		System.out.println("dialog shown, username prefilled: \"" + field(dialog, "Username").getText() + "\"");
		if (Boolean.getBoolean("back")) {
			pressBack(dialog);
			printMessages();
			System.out.println("isCancelled(): " + DefaultLoginSdk.isCancelled());
			return;
		}
		String confirm = System.getProperty("confirm");
		if (confirm != null) {
			text(dialog, "Register").performClick();
			field(dialog, "Confirm password").setText(confirm);
		}
		field(dialog, "Username").setText(System.getProperty("account", ""));
		field(dialog, "Password").setText(System.getProperty("password", ""));
		submit(dialog).performClick();
		printMessages();
		System.out.println("dialog error: \"" + errorText() + "\"");
		String unityError = System.getProperty("unityError");
		if (unityError != null) {
			DefaultLoginSdk.showError(unityError);
			System.out.println("dialog error after showError: \"" + errorText() + "\"");
		}
	}

	private void printMessages() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; printed < messages.size(); printed++)
			System.out.println("to Unity: " + messages.get(printed).msg);
	}

	/** What Back does to the dialog, with the replies it posts delivered. */
	static void pressBack(Dialog dialog) {
		dialog.onBackPressed();
		shadowMainLooper().idle();
	}

	static EditText field(Dialog dialog, String name) {
		return (EditText) find(dialog, v -> TextUtils.equals(name, v.getContentDescription()));
	}

	static TextView text(Dialog dialog, String text) {
		return (TextView) find(dialog, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	static Button submit(Dialog dialog) {
		return (Button) find(dialog, v -> v.getClass() == Button.class);
	}

	static String errorText() {
		TextView error = ReflectionHelpers.getStaticField(DefaultLoginSdk.class, "error");
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
	}

	static View find(Dialog dialog, Predicate<View> match) {
		return find(dialog.getWindow().getDecorView(), match);
	}

	private static View find(View view, Predicate<View> match) {
		if (match.test(view))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), match);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
