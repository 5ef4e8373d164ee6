/*
 * Robolectric tests that drive MfaceBindActivity and MfaceForgetActivity through their own views,
 * against a local account server. The server listens on the port in the app's account_server
 * resource and is started once for the whole test run. bindScreen seeds the guest id before the
 * activity starts and fills in the form. submit clicks and then pumps the main looper until the
 * progress dialog closes. Registered names persist between tests, so each test uses its own user
 * names. The tests check stored preferences, the result intent, toasts and dialogs; the validation
 * cases check that no request dialog appears.
 */
package com.seltalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.eldara.nw.R;
import com.skyme.util.ResUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountServer;

/** The bind and forgotten-password screens against the account server's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Static because JUnit creates a fresh instance for each test, while the server outlives them
     * all and listens on one fixed port.
     */
    private static boolean serverStarted;

    @Before
    public void startServer() throws Exception {
        if (!serverStarted) {
            // Uri.getPort returns -1 when the URL has no explicit port, so the resource must name
            // one.
            AccountServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.account_server)).getPort());
            serverStarted = true;
        }
    }

    private static TextView view(Activity activity, String name) {
        return activity.findViewById(ResUtils.getResId(activity, name, "id"));
    }

    private static String message(String key) {
        return LangConfig.getInstance().findMessage(key);
    }

    private static Activity bindScreen(String guestId, String id, String pw, String pw2) {
        // commit writes synchronously before the activity is created, so the screen reads this
        // guest id at creation; bindsTheGuestAccount checks that the field shows it.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("guestId", guestId).commit();
        Activity activity = Robolectric.setupActivity(MfaceBindActivity.class);
        view(activity, "et_id").setText(id);
        view(activity, "et_pw").setText(pw);
        view(activity, "et_pw2").setText(pw2);
        view(activity, "et_name").setText("Nick");
        return activity;
    }

    /** Clicks the button and waits until the account server's answer has reached the screen. */
    private static void submit(Activity activity, String button) throws InterruptedException {
        view(activity, button).performClick();
        // Only called with forms that pass validation, so the latest dialog is the progress dialog
        // opened by this click.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Up to 500 rounds of 10 ms, about 5 s. idle() runs the tasks posted to the main looper,
        // and the server's answer arrives there through the Handler in GameviewHandlerUtils.post.
        // Without it the dialog would never close.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bindsTheGuestAccount() throws Exception {
        Activity activity = bindScreen("guest1", "player1", "secret1", "secret1");
        assertEquals("guest1", view(activity, "guest_id").getText().toString());
        assertFalse(view(activity, "guest_id").isEnabled());
        submit(activity, "btn_signup");
        SharedPreferences data = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        assertEquals("player1", data.getString("id", null));
        assertEquals("secret1", data.getString("pw", null));
        // A successful bind clears the stored guest id to an empty string rather than removing it.
        assertEquals("", data.getString("guestId", null));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("BIND", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bindRefusesATakenUserNameAndBreachesOfTheFormRules() throws Exception {
        // Registers player2 first, so the second bind with the same name gets the server's
        // refusal, whose text is the toast checked below.
        submit(bindScreen("guest2", "player2", "secret2", "secret2"), "btn_signup");
        Activity activity = bindScreen("guest3", "player2", "secret3", "secret3");
        submit(activity, "btn_signup");
        assertEquals("User name already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Rows are id, password, repeated password and the expected message key. "play4" has five
        // characters and "player4" seven, "sec4" four and "secret4" seven. A password of a single
        // space counts as empty.
        String[][] cases = {
                {"", "secret4", "secret4", "gameview.username.not.empty"},
                {"player 4", "secret4", "secret4", "username.match"},
                {"play4", "secret4", "secret4", "username.lang.is.6"},
                {"player4", " ", " ", "gameview.password.not.empty"},
                {"player4", "secret-4", "secret-4", "password.match"},
                {"player4", "sec4", "sec4", "pwd.lang.is.6"},
                {"player4", "secret4", "secret5", "gameview.pwd.not.same"},
        };
        for (String[] c : cases) {
            // Clears the recorded dialogs, so getLatestDialog stays null unless this click opened
            // a progress dialog; that is how assertNull shows no request was sent.
            ShadowDialog.reset();
            // A plain click, not submit, because a refused form opens no progress dialog to wait
            // on.
            view(bindScreen("guest4", c[0], c[1], c[2]), "btn_signup").performClick();
            assertEquals(message(c[3]), ShadowToast.getTextOfLatestToast());
            assertNull("no request", ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void forgetMailsTheUsersPassword() throws Exception {
        // Registers player5 first, so the forgotten-password request finds an existing user.
        submit(bindScreen("guest5", "player5", "secret5", "secret5"), "btn_signup");
        Activity activity = Robolectric.setupActivity(MfaceForgetActivity.class);
        view(activity, "et_id").setText("player5");
        view(activity, "et_email").setText("player-5+game@my-mail.example.com");
        submit(activity, "btn_sbm");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(message("forget.mail"), "player-5+game@my-mail.example.com"),
                shadowOf(dialog).getMessage());
        // The negative button finishes the activity, but only once the posted work has run, hence
        // the idle before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgetRefusesAnUnknownUserAndABadMail() throws Exception {
        Activity activity = Robolectric.setupActivity(MfaceForgetActivity.class);
        view(activity, "et_id").setText("nobody6");
        // With no email entered, the empty check fires before the format check.
        view(activity, "btn_sbm").performClick();
        assertEquals(message("gameview.molpay.Email.null"), ShadowToast.getTextOfLatestToast());
        view(activity, "et_email").setText("nobody6@mail");
        view(activity, "btn_sbm").performClick();
        assertEquals(message("gameview.molpay.Email.format"), ShadowToast.getTextOfLatestToast());
        assertNull("no request", ShadowDialog.getLatestDialog());
        view(activity, "et_email").setText("nobody6@mail.com");
        submit(activity, "btn_sbm");
        assertEquals("Unknown user name", ShadowToast.getTextOfLatestToast());
    }
}
