/*
 * Sends account requests to a server whose URL prefix comes from the "account_server" string
 * resource, and opens Facebook's leaderboard and invite screens. There are two account requests:
 * binding a guest id to an id, password and nickname, and a forgotten-password request.
 * getInstance builds one shared instance on first use, and that instance keeps the prefix. Each
 * account request is form-encoded and posted by a background thread. The JSON reply, or null on
 * any failure, reaches the caller's callback on the main thread. The Facebook methods are static
 * and use whatever session is active.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.skyme.util.ResUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONObject;

public class GameviewHandlerUtils {
    static final String TAG = GameviewHandlerUtils.class.getSimpleName();
    /** The game's orientation, one of Configuration.ORIENTATION_*: sizes the leaderboard popup. */
    public static int ORIENTATION = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Shared by every caller; getInstance creates it once under the class lock.
     */
    private static GameviewHandlerUtils instance;
    /**
     * The action name is appended with no separator, so a prefix such as ".../api/" yields
     * ".../api/binding".
     */
    private final String server;

    private GameviewHandlerUtils(String server) {
        this.server = server;
    }

    /**
     * Synchronized so two first calls cannot build two instances; the context is read only on the
     * first call, and later calls ignore theirs.
     */
    public static synchronized GameviewHandlerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GameviewHandlerUtils(
                    context.getString(ResUtils.getResId(context, "account_server", "string")));
        }
        return instance;
    }

    public void binding(String id, String pw, String guestId, String nickName, HandlerCallback<JSONObject> callback) {
        // appendQueryParameter percent-encodes each value, so a password holding "&" or "=" cannot
        // split into extra fields of the form body.
        post("binding", new Uri.Builder().appendQueryParameter("id", id).appendQueryParameter("pw", pw)
                .appendQueryParameter("guestId", guestId).appendQueryParameter("nickName", nickName), callback);
    }

    public void forget(String id, String email, HandlerCallback<JSONObject> callback) {
        post("forget", new Uri.Builder().appendQueryParameter("id", id).appendQueryParameter("email", email),
                callback);
    }

    /** Posts the form to the account server off the main thread; the callback gets its JSON answer, or null. */
    private void post(final String action, final Uri.Builder form, final HandlerCallback<JSONObject> callback) {
        // Bound to the main looper rather than the caller's thread, so the callback always runs on
        // the UI thread, even when post is called from a worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    URLConnection connection = new URL(server + action).openConnection();
                    // Turning on output makes an HTTP connection send a POST, with the encoded
                    // form as its body.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
                    try (InputStream in = connection.getInputStream()) {
                        // The "\\A" delimiter makes next() read the whole body as one token. An
                        // empty body throws NoSuchElementException and a non-JSON body throws
                        // JSONException; both fall to the catch below.
                        result = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                } catch (Exception e) {
                    // Network errors, HTTP error statuses (getInputStream throws) and parse errors
                    // all end here, and the callback is still called, with null.
                    Log.w(TAG, e);
                }
                // Copied into a final local so the main-thread Runnable can capture it.
                final JSONObject t = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(t);
                    }
                });
            }
        }).start();
    }

    /** Shows the app's Facebook scores in a popup; needs an open Facebook session. */
    public static void showScores(Activity activity) {
        // The dialog is handed to ScorePopupCallback together with the activity; nothing here
        // dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                LangConfig.getInstance().findMessage("gameview.loading"));
        Session session = Session.getActiveSession();
        // The Graph path is "<application id>/scores". executeAsync returns at once, and the
        // callback receives the response later.
        new Request(session, session.getApplicationId() + "/scores", null, HttpMethod.GET,
                new ScorePopupCallback(progressDialog, activity)).executeAsync();
    }

    /** Facebook's app-request dialog: the player invites friends to the game. */
    public static void request(Activity activity) {
        new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession())
                .setMessage(LangConfig.getInstance().findMessage("gameview.inv.message")).build().show();
    }
}
