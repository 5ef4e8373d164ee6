/*
 * Handles the completion of a Facebook Graph request by showing a leaderboard popup. onCompleted
 * cancels the supplied progress dialog and inflates the popup layout. It parses the response's
 * "data" array into FbScoreObj entries for a ScoreAdaper list and sizes the popup to 80 percent of
 * the usable screen. The popup is then shown through a post to the activity's content view. Its
 * invite text calls GameviewHandlerUtils.request, and its close image dismisses it.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.skyme.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScorePopupCallback implements Request.Callback {
    private final ProgressDialog progressDialog;
    private final Activity activity;
    ScorePopupCallback(ProgressDialog progressDialog, Activity activity){
        this.progressDialog = progressDialog;
        this.activity = activity;
    }

    @Override
    public void onCompleted(Response response) {
        Log.d(GameviewHandlerUtils.TAG, "putStore all:" + response);
        // Cancelled first, so the spinner goes away even when the response holds no usable data.
        progressDialog.cancel();

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because it becomes a PopupWindow's content, not part of the
        // activity's view tree.
        View v = layoutInflater.inflate(
                ResUtils.getResId(activity, "score_pop", "layout"), null);
        TextView textView = v.findViewById(ResUtils.getResId(activity, "score_title", "id"));
        textView.setText(LangConfig.getInstance().findMessage("gameview.phb"));
        TextView bt = v.findViewById(ResUtils.getResId(activity, "inv_text", "id"));
        bt.setText(LangConfig.getInstance().findMessage("gameview.inv.text"));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameviewHandlerUtils.request(activity);
            }
        });
        final View currentView = activity.findViewById(android.R.id.content);
        ListView listView = v.findViewById(ResUtils.getResId(activity, "lv", "id"));
        final List<FbScoreObj> data = new ArrayList<>();
        GraphObject go = response.getGraphObject();
        Log.d(GameviewHandlerUtils.TAG, "putStore all:" + go);
        // A null graph object becomes an empty JSONObject, so getJSONArray throws, the catch logs
        // it, and the popup opens with an empty list.
        JSONObject jo = go == null ? new JSONObject() : go.getInnerJSONObject();
        try {
            JSONArray ja = jo.getJSONArray("data");
            // Each entry needs user.name, user.id and an integer score; a missing field throws and
            // ends the loop, keeping only the entries parsed before it.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject json = ja.getJSONObject(i);
                FbScoreObj fbScoreObj = new FbScoreObj(
                        json.getJSONObject("user")
                                .getString("name"),
                        json.getInt("score"),
                        json.getJSONObject("user")
                                .getString("id"));
                data.add(fbScoreObj);
            }
        } catch (JSONException je) {
            Log.w(GameviewHandlerUtils.TAG, je);
        }
        ListAdapter adapter = new ScoreAdaper(activity, data);
        listView.setAdapter(adapter);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Rect rect = new Rect();
        Window window = activity.getWindow();
        // rect.top is the top of the visible frame and is subtracted from the height below to
        // leave out the area above it.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        Log.i(GameviewHandlerUtils.TAG, "showAdView() rect:" + rect.top);

        int height;
        int width;


        // In landscape, metrics that still report a portrait shape get their sides swapped: with
        // 1080x1920 and rect.top 60, height is 1080 - 60 = 1020 and width 1920, so the popup is
        // 1536 by 816.
        if (GameviewHandlerUtils.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
                Log.d(GameviewHandlerUtils.TAG, "sky config a");
                height = displaymetrics.heightPixels - rect.top;
                width = displaymetrics.widthPixels;
            } else {
                Log.d(GameviewHandlerUtils.TAG, "sky config ay");
                height = displaymetrics.widthPixels - rect.top;
                width = displaymetrics.heightPixels;
            }
        } else {
            Log.d(GameviewHandlerUtils.TAG, "sky config b");
            height = displaymetrics.heightPixels - rect.top;
            width = displaymetrics.widthPixels;
        }
        // Both sides are scaled by 0.8 and truncated to int.
        final PopupWindow popupWindow = new PopupWindow(v, (int) (width * 0.8), (int) (height * 0.8));
        popupWindow.setOutsideTouchable(false);

        Log.d(GameviewHandlerUtils.TAG, "showAdView() initial finish");
        // Showing is queued on the content view's message queue, so it runs on the UI thread; an
        // exception from showAtLocation is only logged.
        currentView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(GameviewHandlerUtils.TAG, "showAdView() initial show");
                    popupWindow.showAtLocation(currentView, Gravity.CENTER, 0, 0);
                } catch (Exception e) {
                    Log.w(GameviewHandlerUtils.TAG, e);
                }
            }
        });

        v.findViewById(
                ResUtils.getResId(activity, "imageView2", "id"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The isShowing check makes repeated taps on the close image harmless.
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                });
    }


}
