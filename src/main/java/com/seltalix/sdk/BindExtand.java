/*
 * Drives a screen that turns a stored guest account into a named account. onCreate inflates the
 * layout by resource name and shows the guest id from the private "data" preferences in a disabled
 * field. It also localizes the hints through LangConfig and registers this object as the click
 * listener for the back image and the bind button. onClick validates the typed username and
 * passwords, shows the shared progress dialog, and hands the values with the guest id to
 * GameviewHandlerUtils.binding. The callback hides the dialog and, on code 1000, rewrites the
 * stored credentials and finishes the activity with a BIND flag. onCreate must run before onClick,
 * because it fills in the ids and the dialog that onClick uses.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seltalix.sdk.MfaceForgetActivity.GpProgressDialog;
import com.skyme.util.ResUtils;

import org.json.JSONObject;

public class BindExtand extends ActitivyExtand {
    private static final String TAG = BindExtand.class.getSimpleName();
    /**
     * Created once in onCreate and reused for every bind attempt; show is skipped while it is
     * already visible, and the callback cancels it before any result is handled.
     */
    private GpProgressDialog gpProgressDialog;
    /**
     * Resource ids resolved by name at runtime; onClick tells the two buttons apart by comparing
     * view ids against these, so they stay 0 until onCreate has run.
     */
    private int backImgId, bindId;

    public BindExtand(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and every view are looked up through ResUtils by name and type, so a renamed
        // layout or id in resources fails at runtime rather than at compile time.
        getActivity().setContentView(ResUtils.getResId(getActivity(), "mface_binding", "layout"));

        backImgId = ResUtils.getResId(getActivity(), "imageView2", "id");
        View back = getActivity().findViewById(backImgId);
        back.setOnClickListener(this);

        bindId = ResUtils.getResId(getActivity(), "btn_signup", "id");
        Button bind = getActivity().findViewById(bindId);
        bind.setText(LangConfig.getInstance().findMessage(
                "guest.bind.account"));
        bind.setOnClickListener(this);

        // Reads the guest id saved under "guestId"; when the key is missing the field is just
        // cleared.
        SharedPreferences sharedata = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String id = sharedata.getString("guestId", "");

        EditText guestId = getActivity().findViewById(
                ResUtils.getResId(getActivity(), "guest_id", "id"));
        // Clear then append replaces any existing text with the stored id; the field is disabled
        // so it is shown but not edited, and onClick rereads the id from preferences rather than
        // from this field.
        guestId.getEditableText().clear();
        guestId.getEditableText().append(id);
        guestId.setEnabled(false);

        EditText userName = getActivity().findViewById(
                ResUtils.getResId(getActivity(), "et_id", "id"));
        EditText pwd = getActivity().findViewById(
                ResUtils.getResId(getActivity(), "et_pw", "id"));
        EditText pwd2 = getActivity().findViewById(
                ResUtils.getResId(getActivity(), "et_pw2", "id"));
        EditText nicknames = getActivity().findViewById(
                ResUtils.getResId(getActivity(), "et_name", "id"));

        // Hints are gray and come from LangConfig keys; the nickname field gets a hint here but is
        // never validated later.
        userName.setHintTextColor(Color.GRAY);
        userName.setHint(LangConfig.getInstance().findMessage("gameview.hit.userName"));
        pwd.setHintTextColor(Color.GRAY);
        pwd.setHint(LangConfig.getInstance().findMessage("gameview.hit.pwd"));
        pwd2.setHintTextColor(Color.GRAY);
        pwd2.setHint(LangConfig.getInstance().findMessage("gameview.hit.pwd2"));
        nicknames.setHintTextColor(Color.GRAY);
        nicknames.setHint(LangConfig.getInstance().findMessage("gameview.hit.nicknames"));

        gpProgressDialog = new GpProgressDialog(getActivity());
        gpProgressDialog.setMessage("Loading");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backImgId) {
            getActivity().finish();
        } else if (v.getId() == bindId) {
            EditText userName = getActivity().findViewById(
                    ResUtils.getResId(getActivity(), "et_id", "id"));
            EditText pwd = getActivity().findViewById(
                    ResUtils.getResId(getActivity(), "et_pw", "id"));
            EditText pwd2 = getActivity().findViewById(
                    ResUtils.getResId(getActivity(), "et_pw2", "id"));
            EditText nicknames = getActivity().findViewById(
                    ResUtils.getResId(getActivity(), "et_name", "id"));
            // Checks run in a fixed order and stop at the first failure with one toast: username
            // present, alphanumeric, at least 6 characters; then password present, alphanumeric,
            // at least 6; then password equals confirmation. A username of only spaces is caught
            // by trim and reports the empty-username message, not the format one.
            if (userName.getEditableText().toString() != null
                    && userName.getEditableText().toString().trim().length() != 0) {
                // The pattern must match the whole string, so any space, underscore or non-ASCII
                // letter fails; "ab_123" is rejected here, while "ab12" passes and is then
                // rejected by the length test.
                if (!userName.getEditableText().toString().matches("[0-9A-Za-z]+")) {
                    Toast.makeText(getActivity(), LangConfig.getInstance().findMessage("username.match"),
                            Toast.LENGTH_LONG).show();
                } else if (userName.getEditableText().toString().length() < 6) {
                    Toast.makeText(getActivity(),
                            LangConfig.getInstance().findMessage("username.lang.is.6"),
                            Toast.LENGTH_LONG).show();
                } else if (pwd.getEditableText().toString() != null
                        && pwd.getEditableText().toString().trim().length() != 0) {
                    if (!pwd.getEditableText().toString().matches("[0-9A-Za-z]+")) {
                        Toast.makeText(getActivity(), LangConfig.getInstance().findMessage("password.match"),
                                Toast.LENGTH_LONG).show();
                    } else if (pwd.getEditableText().toString().length() < 6) {
                        Toast.makeText(getActivity(),
                                LangConfig.getInstance().findMessage("pwd.lang.is.6"),
                                Toast.LENGTH_LONG).show();
                    } else if (!pwd.getEditableText().toString().equals(pwd2.getEditableText().toString())) {
                        // Reached only when the password already passed the alphanumeric and
                        // length checks; an exact, case-sensitive comparison means "Secret1"
                        // against "secret1" lands here.
                        Toast.makeText(getActivity(),
                                LangConfig.getInstance().findMessage("gameview.pwd.not.same"),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The dialog appears only after every check passes; the callback cancels
                        // it on every outcome, including a null result or an exception.
                        if (!gpProgressDialog.isShowing()) {
                            gpProgressDialog.show();
                        }
                        final String id = userName.getEditableText().toString();
                        final String pw = pwd.getEditableText().toString();
                        String nickName = nicknames.getEditableText().toString();

                        SharedPreferences sharedata = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                        // The guest id is read again from preferences, so the value sent is
                        // whatever is stored at tap time, not what the disabled field shows.
                        String guestId = sharedata.getString("guestId", "");
                        // The callback receives the parsed JSONObject, or null, which is treated
                        // as a data error.
                        GameviewHandlerUtils.getInstance(v.getContext()).binding(id, pw, guestId, nickName,
                                new HandlerCallback<JSONObject>() {
                                    @Override
                                    public void run(JSONObject t) {
                                        if (gpProgressDialog.isShowing()) {
                                            gpProgressDialog.cancel();
                                        }
                                        try {
                                            if (t == null) {
                                                Toast.makeText(
                                                        getActivity(),
                                                        LangConfig
                                                                .getInstance()
                                                                .findMessage(
                                                                        "gameview.data.err"),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            } else {
                                                // getInt throws JSONException when "code" is missing
                                                // or not numeric, and the catch turns that into the
                                                // generic data-error toast; 1000 is the only success
                                                // code, and any other shows the response's "message"
                                                // text.
                                                int returnCode = t.getInt("code");
                                                if (returnCode == 1000) {
                                                    Log.d(TAG, "guestBinding:" + t);
                                                    // On success the named credentials replace the guest
                                                    // ones: "id" and "pw" get the new values and
                                                    // "guestId" and "guestPwd" are emptied, so a later
                                                    // onCreate shows an empty guest field; commit writes
                                                    // synchronously before finish.
                                                    SharedPreferences.Editor sharedata = getActivity()
                                                            .getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                                                    sharedata.putString("id", id);
                                                    sharedata.putString("pw", pw);
                                                    sharedata.putString("guestId", "");
                                                    sharedata.putString("guestPwd", "");
                                                    sharedata.commit();
                                                    // BIND is added to the activity's own launch intent
                                                    // and returned as result data with RESULT_CANCELED,
                                                    // so a caller must read the extra, not the result
                                                    // code, to detect a successful bind.
                                                    Intent i = getActivity().getIntent();
                                                    i.putExtra("BIND", true);
                                                    getActivity().setResult(Activity.RESULT_CANCELED, i);
                                                    getActivity().finish();
                                                } else {
                                                    Toast.makeText(getActivity(), t.getString("message"),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any exception during result handling is logged and
                                            // reported with the same generic toast; the dialog has
                                            // already been cancelled by then.
                                            Log.d(TAG, e.getMessage());
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(),
                                                    LangConfig.getInstance().findMessage("gameview.data.err"),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    Toast.makeText(getActivity(),
                            LangConfig.getInstance().findMessage("gameview.password.not.empty"),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(),
                        LangConfig.getInstance().findMessage("gameview.username.not.empty"),
                        Toast.LENGTH_LONG).show();

            }
        }
    }
}
