/*
 * Shows a native account dialog over the current Unity activity for logging in or registering, and
 * reports the outcome to Unity's UIRoot object as a JSON message. show() parses a request carrying
 * a guid, builds the dialog when needed and resets the per-request flags. sendCredentials() and
 * sendCancel() then reply with that guid, and callbackSent allows only one reply until show() or
 * dismiss() resets it. All views and flags are static and are changed on the UI thread through
 * runOnUiThread, except cancelled, which is volatile so isCancelled() can read it from any thread.
 * showError() and close() let Unity report a failed attempt or shut the dialog.
 */
package com.velberel.mu.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认登录实现
 */

public final class DefaultLoginSdk {

    private static final int BLUE = Color.rgb(35, 105, 205);
    private static final int INK = Color.rgb(25, 39, 58);
    private static final int MUTED = Color.rgb(75, 88, 105);
    private static final int ERROR = Color.rgb(173, 35, 45);
    /**
     * Preferences file and key for the remembered username; an empty stored value means no name is
     * remembered.
     */
    private static final String PREFS = "mu_account_login";
    private static final String USERNAME = "remembered_username";

    private static Dialog dialog;
    private static Activity activity;
    /**
     * Request id from the latest show() call, echoed in every reply; null when no request is open,
     * which blocks both kinds of reply.
     */
    private static Object guid;
    private static TextView loginTab;
    private static TextView registerTab;
    private static TextView error;
    private static EditText username;
    private static EditText password;
    private static EditText confirmation;
    private static LinearLayout confirmationRow;
    private static CheckBox reveal;
    private static CheckBox remember;
    private static Button submit;
    /**
     * Chooses the register or login rules and the is_register flag sent with the credentials.
     */
    private static boolean registering;
    /**
     * True after a submit until show() or dismiss() resets it; it locks the inputs and the mode
     * tabs.
     */
    private static boolean busy;
    /**
     * True once a reply has gone out for the current guid.
     */
    private static boolean callbackSent;
    /**
     * True only while dismiss() runs.
     */
    private static boolean closing;

    /**
     * True once the user cancelled the dialog with the back key; it is reset only when show()
     * builds a new dialog, not when it reuses a showing one.
     */
    public static boolean isCancelled() {
        return cancelled;
    }

    private static volatile boolean cancelled;


    private DefaultLoginSdk() {
    }

    public static void show(String request) {
        final Activity current = UnityPlayer.currentActivity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(() ->
        {
            try {
                JSONObject data = new JSONObject(request);
                // A request without a guid is ignored, as is any request that is not valid JSON
                // (the exception is caught below).
                if (!data.has("guid")) {
                    return;
                }
                // The dialog is rebuilt when the activity changed or none is showing; a showing
                // dialog on the same activity is reused with its typed text and only gets the new
                // guid.
                if (activity != current || dialog == null || !dialog.isShowing()) {
                    dismiss();
                    cancelled = false;
                    // activity must be set before createDialog, because setMode, shape and
                    // marginTop read this static field.
                    activity = current;
                    createDialog(current);
                }
                guid = data.opt("guid");
                // Reset for each request so a reused dialog can send a reply for the new guid.
                callbackSent = false;
                busy = false;
                setBusy(false);
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Width is 360dp capped at the screen width minus 24dp; at density 2 on a
                    // 600px-wide screen, min(720, 552) gives 552px.
                    window.setLayout(Math.min(dp(current, 360),
                            current.getResources().getDisplayMetrics().widthPixels - dp(current, 24)),
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            } catch (JSONException ignored) {
            }
        });
    }

    public static void showError(final String message) {
        final Activity current = UnityPlayer.currentActivity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Errors arriving while no dialog is showing are dropped; a null or empty message
                // falls back to a generic text.
                if (dialog != null && dialog.isShowing()) {
                    setError(TextUtils.isEmpty(message) ? "Unable to sign in. Please try again." : message);
                }
            }
        });
    }

    /**
     * Closes without a cancel reply, because dismiss() clears the guid and the dismiss listener
     * then skips the replaced dialog.
     */
    public static void close() {
        final Activity current = UnityPlayer.currentActivity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void createDialog(Activity current) {
        dialog = new Dialog(current);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the back key can cancel; touches outside the dialog are ignored.
        dialog.setCanceledOnTouchOutside(false);
        // The back key marks the session cancelled and sends the cancel reply unless one was
        // already sent; the dismiss listener that runs later then finds callbackSent true and
        // sends nothing more.
        dialog.setOnCancelListener(d -> {
            cancelled = true;
            if (!closing && !callbackSent) {
                sendCancel();
            }
        });
        // Passwords are wiped and references dropped whenever the dialog goes away, however it was
        // closed. The listener runs later, so a dialog that dismiss() already replaced is skipped.
        dialog.setOnDismissListener(d ->
        {
            if (d != dialog) {
                return;
            }
            if (!closing && !callbackSent) {
                sendCancel();
            }
            clearPassword();
            dialog = null;
            activity = null;
            guid = null;
        });
        ScrollView scroll = new ScrollView(current);
        scroll.setFillViewport(false);
        scroll.setBackground(shape(current, Color.WHITE, 12));
        LinearLayout content = new LinearLayout(current);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(current, 20), dp(current, 12), dp(current, 20), dp(current, 18));
        scroll.addView(content);

        LinearLayout title = new LinearLayout(current);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(label(current, "Account", 20, INK, true),
                new LinearLayout.LayoutParams(0, dp(current, 32), 1f));
        // The logo asset is optional: a missing file or an image that cannot be decoded leaves
        // only the title text.
        try (InputStream stream = current.getAssets().open("muclassic_login_sdk/brand.png")) {
            Drawable logo = Drawable.createFromStream(stream, null);
            if (logo != null) {
                ImageView brand = new ImageView(current);
                brand.setImageDrawable(logo);
                brand.setScaleType(ImageView.ScaleType.FIT_END);
                brand.setContentDescription("Game logo");
                title.addView(brand, new LinearLayout.LayoutParams(dp(current, 96), dp(current, 32)));
            }
        } catch (IOException ignored) {
        }
        content.addView(title);

        LinearLayout tabs = new LinearLayout(current);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        loginTab = tab(current, "Log in");
        registerTab = tab(current, "Register");
        tabs.addView(loginTab, new LinearLayout.LayoutParams(0, dp(current, 48), 1f));
        tabs.addView(registerTab, new LinearLayout.LayoutParams(0, dp(current, 48), 1f));
        marginTop(content, tabs, 8);
        loginTab.setOnClickListener(v -> setMode(false));
        registerTab.setOnClickListener(v -> setMode(true));

        username = field(current, "Username", InputType.TYPE_CLASS_TEXT);
        username.setSingleLine(true);
        // Prefills the remembered username; the remember box below starts checked only when a name
        // was found.
        username.setText(current.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(USERNAME, ""));
        marginTop(content, username, 12);
        password = field(current, "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        marginTop(content, password, 8);
        confirmationRow = new LinearLayout(current);
        confirmationRow.setOrientation(LinearLayout.VERTICAL);
        confirmation = field(current, "Confirm password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmation.setSingleLine(true);
        confirmation.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmationRow.addView(confirmation);
        marginTop(content, confirmationRow, 8);

        reveal = new CheckBox(current);
        reveal.setText("Show passwords");
        reveal.setTextColor(MUTED);
        reveal.setTextSize(12);
        reveal.setMinHeight(dp(current, 48));
        LinearLayout checkboxes = new LinearLayout(current);
        checkboxes.setOrientation(LinearLayout.HORIZONTAL);
        checkboxes.addView(reveal, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Switches both password fields between hidden and plain text together, then puts each
        // cursor back at the end of its text.
        reveal.setOnCheckedChangeListener((button, shown) ->
        {
            password.setTransformationMethod(shown ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            confirmation.setTransformationMethod(shown ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
            confirmation.setSelection(confirmation.length());
        });

        remember = new CheckBox(current);
        remember.setText("Remember username");
        remember.setTextColor(MUTED);
        remember.setTextSize(12);
        remember.setMinHeight(dp(current, 48));
        remember.setChecked(!TextUtils.isEmpty(username.getText()));
        checkboxes.addView(remember, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(checkboxes);

        error = label(current, "", 14, ERROR, false);
        error.setVisibility(View.GONE);
        marginTop(content, error, 8);

        submit = new Button(current);
        submit.setTextColor(Color.WHITE);
        submit.setTextSize(15);
        submit.setAllCaps(false);
        submit.setMinHeight(dp(current, 48));
        submit.setBackground(shape(current, BLUE, 6));
        marginTop(content, submit, 12);
        submit.setOnClickListener(v -> sendCredentials());

        // Starts in login mode, which hides the confirmation row and sets the submit text.
        setMode(false);
        dialog.setContentView(scroll);
    }

    /**
     * Ignored while a submission is pending so the mode cannot change under it; each switch clears
     * any shown error.
     */
    private static void setMode(boolean value) {
        if (busy) {
            return;
        }
        registering = value;
        confirmationRow.setVisibility(value ? View.VISIBLE : View.GONE);
        loginTab.setTextColor(value ? MUTED : BLUE);
        registerTab.setTextColor(value ? BLUE : MUTED);
        loginTab.setTypeface(null, value ? Typeface.NORMAL : Typeface.BOLD);
        registerTab.setTypeface(null, value ? Typeface.BOLD : Typeface.NORMAL);
        loginTab.setBackground(shape(activity, value ? Color.rgb(241, 244, 248) : Color.rgb(222, 235, 253), 4));
        registerTab.setBackground(shape(activity, value ? Color.rgb(222, 235, 253) : Color.rgb(241, 244, 248), 4));
        submit.setText(value ? "Register" : "Log in");
        setError(null);
    }

    private static void sendCredentials() {
        // One credentials reply per guid: a pending submit, an earlier reply or no open request
        // stops here.
        if (busy || callbackSent || guid == null) {
            return;
        }
        // The trimmed name is written back so the field shows exactly what is sent; "  player1 "
        // becomes "player1".
        String account = Rules.username(username.getText().toString());
        username.setText(account);
        String pass = password.getText().toString();
        String message = Rules.error(account, pass, confirmation.getText().toString(), registering);
        if (message != null) {
            setError(message);
            return;
        }
        // Saved before the reply is built, so it is kept even if building fails; with remember
        // unchecked an empty name is stored, which forgets the earlier one.
        currentPreferences().edit()
                .putString(USERNAME, remember.isChecked() ? account : "")
                .apply();
        try {
            JSONObject response = response();
            response.put("account", account);
            response.put("password", pass);
            response.put("is_register", registering);
            // The flags are set before the message goes out, so repeated taps and the cancel
            // listeners send nothing more.
            busy = true;
            callbackSent = true;
            setError(null);
            setBusy(true);
            UnityPlayer.UnitySendMessage("UIRoot", "Call", response.toString());
        } catch (JSONException e) {
            // When building the reply fails, the flags are rolled back so the user can submit
            // again.
            busy = false;
            callbackSent = false;
            setBusy(false);
            setError("Unable to submit. Please try again.");
        }
    }

    private static void sendCancel() {
        // Sends at most one cancel per guid, and none once credentials were sent.
        if (guid == null || callbackSent) {
            return;
        }
        callbackSent = true;
        try {
            JSONObject response = response();
            response.put("cancelled", true);
            UnityPlayer.UnitySendMessage("UIRoot", "Call", response.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Fields shared by both replies: the method name and the guid of the current request.
     */
    private static JSONObject response() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("method", "requestAccountLogin");
        response.put("guid", guid);
        return response;
    }

    private static void setBusy(boolean value) {
        // Does nothing before the first dialog is built; when unlocking, the submit text returns
        // to the label for the current mode.
        if (submit == null) {
            return;
        }
        submit.setEnabled(!value);
        submit.setAlpha(value ? 0.65f : 1f);
        submit.setText(value ? "Please wait..." : registering ? "Register" : "Log in");
        loginTab.setEnabled(!value);
        registerTab.setEnabled(!value);
        username.setEnabled(!value);
        password.setEnabled(!value);
        confirmation.setEnabled(!value);
    }

    private static void setError(String message) {
        // A null or empty message hides the label rather than leaving a blank line.
        if (error == null) {
            return;
        }
        error.setText(message == null ? "" : message);
        error.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private static void dismiss() {
        // closing is true only while this method runs, so a cancel or dismiss listener that runs
        // inside it sends no reply; the per-request state is then cleared so the next show()
        // starts fresh.
        closing = true;
        if (dialog != null) {
            dialog.dismiss();
        }
        clearPassword();
        dialog = null;
        activity = null;
        guid = null;
        busy = false;
        callbackSent = false;
        closing = false;
    }

    /**
     * The view fields are not cleared, so this still wipes the last dialog's password fields after
     * that dialog was dismissed.
     */
    private static void clearPassword() {
        if (password != null) {
            password.setText("");
        }
        if (confirmation != null) {
            confirmation.setText("");
        }
    }

    private static SharedPreferences currentPreferences() {
        // Called only from sendCredentials after its guid check, and guid and activity are set and
        // cleared together, so activity is non-null here.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static EditText field(Activity activity, String text, int input) {
        EditText field = new EditText(activity);
        field.setHint(text);
        field.setContentDescription(text);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setTextSize(15);
        field.setInputType(input);
        field.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 14), dp(activity, 8));
        field.setMinimumHeight(dp(activity, 48));
        field.setGravity(Gravity.CENTER_VERTICAL);
        // States are matched in order, so the focused state must come before the empty state set,
        // which matches any state.
        GradientDrawable idle = shape(activity, Color.rgb(241, 244, 248), 4);
        idle.setStroke(dp(activity, 1), Color.rgb(123, 137, 155));
        GradientDrawable focused = shape(activity, Color.WHITE, 4);
        focused.setStroke(dp(activity, 2), BLUE);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[0], idle);
        field.setBackground(state);
        return field;
    }

    private static TextView tab(Activity activity, String text) {
        TextView tab = label(activity, text, 14, INK, true);
        tab.setGravity(Gravity.CENTER);
        return tab;
    }

    private static TextView label(Activity activity, String text, int textSize, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(textSize);
        label.setTextColor(color);
        if (bold) {
            label.setTypeface(null, Typeface.BOLD);
        }
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    private static GradientDrawable shape(Activity activity, int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(activity, radius));
        return shape;
    }

    /**
     * Each child gets full width and the given top margin; dp reads the static activity, so
     * activity must be set first.
     */
    private static void marginTop(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, top);
        parent.addView(child, params);
    }

    /**
     * Converts density-independent pixels to rounded pixels; 48dp at density 2.625 gives 126px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static final class Rules {
        static String username(String value) {
            // Only trims surrounding whitespace; the value must not be null.
            return value.trim();
        }

        /**
         * Returns the message for the first check that fails, or null when the input passes;
         * lengths count UTF-8 bytes, so "abcde" (5 bytes) fails while two CJK characters (6 bytes)
         * pass.
         */
        static String error(String account, String password, String confirm, boolean register) {
            if (account == null || password == null
                    || account.getBytes(StandardCharsets.UTF_8).length < 6
                    || password.getBytes(StandardCharsets.UTF_8).length < 6) {
                return "Username or password is too short.";
            }
            // The confirmation is compared only when registering; login ignores it.
            if (register && !password.equals(confirm)) {
                return "Passwords do not match.";
            }
            return null;
        }
    }
}
