/*
 * Tests the account dialog that DefaultLoginSdk shows for Unity's login request. The cases cover
 * which requests open it, what it sends back, its validation messages, the remembered name, cancel
 * and close, and showing it again while open. Replies are read from the log tag UnityPlayer.TAG as
 * UIRoot.Call lines that carry the request's guid. Widgets are found with UnityExample's helpers.
 * After each test, close() and an idle looper leave no dialog or pending dismiss listener for the
 * next one.
 */
package com.velberel.mu;

import static com.velberel.mu.UnityExample.errorText;
import static com.velberel.mu.UnityExample.field;
import static com.velberel.mu.UnityExample.find;
import static com.velberel.mu.UnityExample.pressBack;
import static com.velberel.mu.UnityExample.submit;
import static com.velberel.mu.UnityExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.velberel.mu.login.DefaultLoginSdk;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DefaultLoginSdkTest {
	/**
	 * The guid follows as it appeared in the request: "g1" keeps its quotes and 2 stays a bare
	 * number.
	 */
	private static final String LOGIN = "UIRoot.Call {\"method\":\"requestAccountLogin\",\"guid\":";

	private Activity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@After
	public void closeDialog() {
		DefaultLoginSdk.close();
		shadowMainLooper().idle();
	}

	@Test
	public void showOpensTheAccountDialogAndIgnoresBadRequests() {
		// Truncated JSON and a request with no guid both open nothing.
		DefaultLoginSdk.show("{\"guid\":");
		DefaultLoginSdk.show("{\"id\":1}");
		assertNull(ShadowDialog.getLatestDialog());

		Dialog dialog = show("{\"guid\":1}");
		assertTrue(dialog.isShowing());
		assertNotNull(text(dialog, "Account"));
		// The logo image view has a drawable, so the shipped asset was loaded.
		assertNotNull(find(dialog, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
		assertNotNull(text(dialog, "Register"));
		assertEquals("Log in", submit(dialog).getText().toString());
		assertEquals(View.GONE, confirmationRow(dialog).getVisibility());
	}

	@Test
	public void logInSendsOneReplyWithTheTrimmedNameAndTurnsBusy() {
		Dialog dialog = show("{\"guid\":\"g1\"}");
		fill(dialog, "  player1 ", "secret1");
		submit(dialog).performClick();
		// The second click sends nothing because the first turned the form busy.
		submit(dialog).performClick();

		// The name is sent trimmed, and the field is rewritten with the trimmed value.
		assertEquals(List.of(LOGIN + "\"g1\",\"account\":\"player1\",\"password\":\"secret1\",\"is_register\":false}"),
				replies());
		assertEquals("player1", field(dialog, "Username").getText().toString());
		assertFalse(submit(dialog).isEnabled());
		assertFalse(field(dialog, "Password").isEnabled());
		assertEquals("Please wait...", submit(dialog).getText().toString());
	}

	@Test
	public void tooShortCountsUtf8Bytes() {
		Dialog dialog = show("{\"guid\":2}");
		fill(dialog, "player1", "abcde");
		submit(dialog).performClick();
		// "abcde" is 5 UTF-8 bytes and is refused, without a reply and without turning the form
		// busy.
		assertEquals("Username or password is too short.", errorText());
		assertTrue(replies().isEmpty());

		// Two characters of three bytes each are long enough.
		fill(dialog, "player1", "密码");
		submit(dialog).performClick();
		// "密码" is 6 UTF-8 bytes and is accepted, so the limit falls between 5 and 6 bytes.
		assertEquals(List.of(LOGIN + "2,\"account\":\"player1\",\"password\":\"密码\",\"is_register\":false}"), replies());
	}

	@Test
	public void registerNeedsAMatchingConfirmation() {
		Dialog dialog = show("{\"guid\":3}");
		text(dialog, "Register").performClick();
		assertEquals(View.VISIBLE, confirmationRow(dialog).getVisibility());
		fill(dialog, "player1", "secret1");
		field(dialog, "Confirm password").setText("secret2");
		// The mismatch is reported before anything is sent.
		submit(dialog).performClick();
		assertEquals("Passwords do not match.", errorText());
		assertTrue(replies().isEmpty());

		field(dialog, "Confirm password").setText("secret1");
		submit(dialog).performClick();
		assertEquals(List.of(LOGIN + "3,\"account\":\"player1\",\"password\":\"secret1\",\"is_register\":true}"), replies());
	}

	@Test
	public void rememberedNameIsStoredAndPrefilledAndPasswordsCanBeShown() {
		Dialog dialog = show("{\"guid\":4}");
		assertFalse(checkBox(dialog, "Remember username").isChecked());
		checkBox(dialog, "Show passwords").performClick();
		// Show passwords also applies to the confirmation field while it is still hidden.
		assertTrue(field(dialog, "Password").getTransformationMethod() instanceof HideReturnsTransformationMethod);
		assertTrue(field(dialog, "Confirm password").getTransformationMethod() instanceof HideReturnsTransformationMethod);
		checkBox(dialog, "Remember username").performClick();
		fill(dialog, "player1", "secret1");
		submit(dialog).performClick();
		// The name is stored on submit, under "remembered_username" in the "mu_account_login"
		// preferences.
		assertEquals("player1", activity.getSharedPreferences("mu_account_login", Context.MODE_PRIVATE)
				.getString("remembered_username", null));
		// Closes and idles so that the next show starts without an open dialog.
		closeDialog();

		dialog = show("{\"guid\":5}");
		assertEquals("player1", field(dialog, "Username").getText().toString());
		assertTrue(checkBox(dialog, "Remember username").isChecked());
	}

	@Test
	public void backCancelsWithExactlyOneReply() {
		Dialog dialog = show("{\"guid\":6}");
		pressBack(dialog);
		assertFalse(dialog.isShowing());
		// Back sends a single reply with "cancelled" and no account fields.
		assertEquals(List.of(LOGIN + "6,\"cancelled\":true}"), replies());
		assertTrue(DefaultLoginSdk.isCancelled());
	}

	@Test
	public void showErrorShowsUnityMessageOrADefault() {
		show("{\"guid\":7}");
		DefaultLoginSdk.showError("Wrong password");
		assertEquals("Wrong password", errorText());
		// An empty message falls back to the default text.
		DefaultLoginSdk.showError("");
		assertEquals("Unable to sign in. Please try again.", errorText());
	}

	@Test
	public void showWithANewGuidReArmsTheFormAfterASubmit() {
		Dialog dialog = show("{\"guid\":8}");
		fill(dialog, "player1", "secret1");
		submit(dialog).performClick();
		// A show while the dialog is open reuses it, enables submit again and replies with the new
		// guid.
		assertSame(dialog, show("{\"guid\":9}"));
		assertTrue(submit(dialog).isEnabled());
		submit(dialog).performClick();
		assertEquals(2, replies().size());
		assertTrue(replies().get(1).startsWith(LOGIN + "9,"));
	}

	@Test
	public void closeDismissesWithoutAReply() {
		Dialog dialog = show("{\"guid\":10}");
		// Closing from code sends nothing and does not count as a cancel.
		closeDialog();
		assertFalse(dialog.isShowing());
		assertTrue(replies().isEmpty());
		assertFalse(DefaultLoginSdk.isCancelled());
	}

	@Test
	public void showRightAfterCloseKeepsTheNewRequestOpen() {
		show("{\"guid\":11}");
		// The old dialog's dismiss listener runs only once the looper does, after the new show().
		DefaultLoginSdk.close();
		Dialog dialog = show("{\"guid\":12}");
		// Runs the old dialog's dismiss listener; the new dialog stays open and replies with guid
		// 12.
		shadowMainLooper().idle();
		assertTrue(dialog.isShowing());
		fill(dialog, "player1", "secret1");
		submit(dialog).performClick();
		assertEquals(List.of(LOGIN + "12,\"account\":\"player1\",\"password\":\"secret1\",\"is_register\":false}"),
				replies());
	}

	private static Dialog show(String request) {
		DefaultLoginSdk.show(request);
		return ShadowDialog.getLatestDialog();
	}

	private static void fill(Dialog dialog, String account, String password) {
		field(dialog, "Username").setText(account);
		field(dialog, "Password").setText(password);
	}

	private static CheckBox checkBox(Dialog dialog, String text) {
		return (CheckBox) text(dialog, text);
	}

	private static View confirmationRow(Dialog dialog) {
		// The confirmation row is the confirm field's parent; its visibility follows register
		// mode.
		return (View) field(dialog, "Confirm password").getParent();
	}

	private static List<String> replies() {
		// All replies logged so far in this test; the tests that expect none rely on the log
		// starting empty for each test.
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
	}
}
