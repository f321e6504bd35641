/*
 * Drives the game's Android entry points inside Robolectric, using system properties passed to the
 * JVM. run() launches GameActivity and points UnityPlayer.currentActivity at it. It then sends a
 * bridge payload, reads the shipped logo, walks the login dialog and walks the APK update flow,
 * printing what each step gives; every step but the logo read is optional. Messages meant for
 * Unity are read back from the log tag UnityPlayer.TAG. The static view helpers find dialog
 * widgets by content description, by text or by exact class, and DefaultLoginSdkTest reuses them.
 */
package com.velberel.mu;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.velberel.mu.bridge.BridgeManager;
import com.velberel.mu.host.AndroidHost;
import com.velberel.mu.login.DefaultLoginSdk;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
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
	/**
	 * Index of the first UnityPlayer.TAG log entry not yet printed. It only grows, so each
	 * printMessages call prints just the messages added since the previous call, even when run()
	 * calls it from several steps.
	 */
	private int printed;

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Set before any entry point runs, as the tests do. GameActivity.getAssetManager() below
		// gives null while it is unset.
		UnityPlayer.currentActivity = activity;

		String payload = System.getProperty("payload");
		if (payload != null) {
			BridgeManager.unityCall(payload);
			printMessages();
		}
		// Runs on every run, whatever properties were given; try-with-resources closes the asset
		// stream.
		try (InputStream logo = GameActivity.getAssetManager().open("muclassic_login_sdk/brand.png")) {
			System.out.println("logo read through GameActivity.getAssetManager(): " + logo.readAllBytes().length + " bytes");
		}
		// Login runs before the update when both -Drequest and -Dversion are given.
		if (System.getProperty("request") != null)
			login();
		if (System.getProperty("version") != null)
			update(activity);
	}

	private void login() {
		DefaultLoginSdk.show(System.getProperty("request"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// DefaultLoginSdk.show opens nothing for a malformed request or one without a guid. So a
		// missing or hidden latest dialog means the request was refused.
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("no dialog shown");
			return;
		}
		System.out.println("dialog shown, username prefilled: \"" + field(dialog, "Username").getText() + "\"");
		// Boolean.getBoolean is true only for -Dback=true, which cancels the dialog instead of
		// filling it.
		if (Boolean.getBoolean("back")) {
			pressBack(dialog);
			printMessages();
			System.out.println("isCancelled(): " + DefaultLoginSdk.isCancelled());
			return;
		}
		String confirm = System.getProperty("confirm");
		// Clicking Register first makes the confirmation row visible, and only then is that field
		// filled; username and password follow.
		if (confirm != null) {
			text(dialog, "Register").performClick();
			field(dialog, "Confirm password").setText(confirm);
		}
		field(dialog, "Username").setText(System.getProperty("account", ""));
		field(dialog, "Password").setText(System.getProperty("password", ""));
		// The reply is logged by the click itself, so it can be printed right away without idling
		// the looper.
		submit(dialog).performClick();
		printMessages();
		System.out.println("dialog error: \"" + errorText() + "\"");
		String unityError = System.getProperty("unityError");
		if (unityError != null) {
			// An empty -DunityError shows the dialog's default message instead of an empty one.
			DefaultLoginSdk.showError(unityError);
			System.out.println("dialog error after showError: \"" + errorText() + "\"");
		}
	}

	private void update(Activity activity) throws Exception {
		// Without -Dapk the file is update.apk in the folder named by -Dandroid.dir, the same
		// fixture folder the tests read.
		File apk = new File(System.getProperty("apk", System.getProperty("android.dir") + "/update.apk"));
		// run() calls this method only when -Dversion is set.
		int version = Integer.getInteger("version");
		byte[] bytes = Files.readAllBytes(apk.toPath());
		// Published by the game's server beside the download; computed from the file unless given.
		String sha256 = System.getProperty("sha256",
				ApkUpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
		// Passing -Dsha256 or -Dsize that disagree with the file shows the integrity_failed result
		// instead of a staged update.
		long size = Long.getLong("size", bytes.length);
		// What the game's downloader does once the download is complete.
		File download = new File(activity.getExternalFilesDir(null), "app-update/update.apk");
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), bytes);
		// Gives the installed app the release.der signer, so the signer check has something to
		// compare the update against.
		AndroidHost.signInstalledApp(activity);

		System.out.println("canInstall: " + ApkUpdateInstaller.canInstall(activity));
		// openPermissionSettings gives null once it has started the settings screen, which the
		// next line prints.
		System.out.println("openPermissionSettings: " + ApkUpdateInstaller.openPermissionSettings(activity));
		System.out.println("  started " + describe(shadowOf(activity).getNextStartedActivity()));
		// With -Dungranted=true the grant stays off, so install returns permission_required and
		// starts nothing.
		if (!Boolean.getBoolean("ungranted")) {
			// The user allows this app to install updates in those settings.
			shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
			System.out.println("permission granted in settings; canInstall: " + ApkUpdateInstaller.canInstall(activity));
		}
		// null on success, otherwise a short error code such as wrong_version or
		// permission_required.
		String result = ApkUpdateInstaller.install(activity, download.getPath(), version, sha256, size);
		System.out.println("install: " + result);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		System.out.println("  started " + describe(installer));
		if (installer != null) {
			// Reads the update through the URI handed to the installer, proving the staged copy
			// can be read there.
			try (InputStream input = activity.getContentResolver().openInputStream(installer.getData())) {
				System.out.println("  the installer reads " + input.readAllBytes().length + " bytes through "
						+ installer.getData());
			}
		}
		// Only after a successful install is the version raised. Cleanup then finds the update
		// installed and deletes both files; after a failure it leaves them.
		if (result == null)
			AndroidHost.applyUpdate(activity, version);
		System.out.println("cleanupInstalledUpdate: " + ApkUpdateInstaller.cleanupInstalledUpdate(activity));
		System.out.println("  download remains: " + download.exists() + ", staged update remains: "
				+ new File(activity.getCacheDir(), "app-update/update.apk").exists());
	}

	private void printMessages() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; printed < messages.size(); printed++)
			System.out.println("to Unity: " + messages.get(printed).msg);
	}

	private static String describe(Intent intent) {
		// Flags print in hex, so FLAG_GRANT_READ_URI_PERMISSION shows as a set bit.
		return intent == null ? "nothing" : "action " + intent.getAction() + ", data " + intent.getData() + ", type "
				+ intent.getType() + ", flags 0x" + Integer.toHexString(intent.getFlags());
	}

	/** What Back does to the dialog, with the replies it posts delivered. */
	static void pressBack(Dialog dialog) {
		dialog.onBackPressed();
		shadowMainLooper().idle();
	}

	static EditText field(Dialog dialog, String name) {
		// Input fields are told apart by their content description, for example "Username" or
		// "Confirm password".
		return (EditText) find(dialog, v -> TextUtils.equals(name, v.getContentDescription()));
	}

	static TextView text(Dialog dialog, String text) {
		// contentEquals needs the whole text to match, so "Register" does not match a longer label
		// that contains it.
		return (TextView) find(dialog, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	static Button submit(Dialog dialog) {
		// getClass() == Button.class skips subclasses such as CheckBox, leaving the submit button
		// as the match.
		return (Button) find(dialog, v -> v.getClass() == Button.class);
	}

	static String errorText() {
		// Reads DefaultLoginSdk's private static field "error" by reflection. A hidden error view
		// reads as "" whatever text it still holds.
		TextView error = ReflectionHelpers.getStaticField(DefaultLoginSdk.class, "error");
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
	}

	static View find(Dialog dialog, Predicate<View> match) {
		// Starts at the window's decor view so the whole dialog tree is searched.
		return find(dialog.getWindow().getDecorView(), match);
	}

	/**
	 * Depth-first, parent before children, first match wins; null when nothing matches.
	 */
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
