/*
 * Robolectric tests that run GameviewHandlerUtils.showScores and the invite link against a local
 * HTTPS Graph server. Before each test, the server starts with three name=score entries, and
 * JVM-wide HTTPS connections are made to trust it. The SDK's domain then points at the server, the
 * SDK's executor becomes synchronous, and a session opens with a fixed token. The showScores
 * helper idles the main looper and returns the latest popup. The tests check the rows, the popup
 * width in both game orientations, the close button, an empty board when the server is down, and
 * the URL that the invite dialog loads.
 */
package com.seltalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Settings;
import com.sun.net.httpserver.HttpsServer;
import com.skyme.util.ResUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubs.GraphServer;

/** The leaderboard popup and the invite, from the game's call, against the Graph stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.ShadowRequest.class)
public class FacebookTest {
    /** Android's HTTP stack takes a GET after the SDK's setChunkedStreamingMode(0), the JDK's doesn't. */
    @Implements(Request.class)
    public static class ShadowRequest {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            // Returns a connection with none of the SDK's own setup, so the request reaches the
            // local server through the default SSL factory set in openSession.
            return (HttpURLConnection) url.openConnection();
        }
    }

    private HttpsServer server;
    private Activity activity;

    @Before
    public void openSession() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below from getAddress().
        server = GraphServer.start(0, "Alice=300", "Bob=200", "Carol=100");
        // A JVM-wide default, so every HTTPS connection opened afterwards trusts the certificate
        // in GraphServer's context.
        HttpsURLConnection.setDefaultSSLSocketFactory(GraphServer.context().getSocketFactory());
        // The SDK puts subdomains such as "graph." in front of this domain. The leading "@" turns
        // that prefix into the URL's user-info, so the host becomes localhost at the server's
        // port.
        Settings.setFacebookDomain("@localhost:" + server.getAddress().getPort());
        // Running each task inline makes executeAsync finish the HTTP exchange before it returns,
        // so idling the looper afterwards is enough to deliver the result.
        Settings.setExecutor(Runnable::run);
        activity = Robolectric.setupActivity(Activity.class);
        // With no status callback, the session is registered as active, so
        // Session.getActiveSession() in showScores finds it.
        Session.openActiveSessionWithAccessToken(activity,
                AccessToken.createFromExistingAccessToken("token", null, null, null, null), null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PopupWindow showScores() {
        GameviewHandlerUtils.showScores(activity);
        // Runs the main-thread work that follows the synchronous request, which is where the popup
        // gets built and shown.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static TextView text(View view, String name) {
        return view.findViewById(ResUtils.getResId(view.getContext(), name, "id"));
    }

    @Test
    public void showsTheScoresInAPopupSizedByTheGameOrientation() {
        // A static field shared across tests; it is set back to portrait at the end of this test.
        GameviewHandlerUtils.ORIENTATION = Configuration.ORIENTATION_LANDSCAPE;
        PopupWindow popup = showScores();
        View v = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals(LangConfig.getInstance().findMessage("gameview.phb"), text(v, "score_title").getText());
        ListView listView = v.findViewById(ResUtils.getResId(activity, "lv", "id"));
        ListAdapter adapter = listView.getAdapter();
        String[][] scores = {{"Alice", "300"}, {"Bob", "200"}, {"Carol", "100"}};
        assertEquals(scores.length, adapter.getCount());
        for (int i = 0; i < scores.length; i++) {
            View row = adapter.getView(i, null, listView);
            assertEquals(scores[i][0], text(row, "score_name").getText().toString());
            assertEquals(scores[i][1], text(row, "score_value").getText().toString());
        }
        // a portrait screen under a landscape game: the popup takes the screen's height as its width
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Worked example: on a 480×800 portrait screen, a landscape game gets a popup 640 wide,
        // and a portrait game 384.
        assertEquals((int) (metrics.heightPixels * 0.8), popup.getWidth());
        GameviewHandlerUtils.ORIENTATION = Configuration.ORIENTATION_PORTRAIT;
        // Opens a second popup; the clicks below still act on the first one, which imageView2
        // closes.
        assertEquals((int) (metrics.widthPixels * 0.8), showScores().getWidth());

        v.findViewById(ResUtils.getResId(activity, "imageView2", "id")).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void showsAnEmptyBoardWhenGraphCannotBeReached() {
        // With the server down the request fails, yet the popup still opens, with an adapter
        // holding no rows.
        server.stop(0);
        PopupWindow popup = showScores();
        assertTrue(popup.isShowing());
        ListView listView = popup.getContentView().findViewById(ResUtils.getResId(activity, "lv", "id"));
        assertEquals(0, listView.getAdapter().getCount());
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null if there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof test is part of the loop condition, so a view with no children ends the
        // search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void inviteTextOpensTheAppRequestDialog() {
        // The invite text inside the score popup opens the Facebook requests dialog, whose WebView
        // loads the apprequests URL.
        text(showScores().getContentView(), "inv_text").performClick();
        Uri url = Uri.parse(shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                .getLastLoadedUrl());
        assertTrue(url.toString(), url.getPath().endsWith("/dialog/apprequests"));
        assertEquals(LangConfig.getInstance().findMessage("gameview.inv.message"), url.getQueryParameter("message"));
        // The app_id in the query must match the app's app_id string resource.
        assertEquals(activity.getString(com.eldara.nw.R.string.app_id), url.getQueryParameter("app_id"));
    }
}
