/*
 * Hosts a password-recovery screen that sends a username and email address to
 * GameviewHandlerUtils.forget. onCreate inflates the layout by resource name, localizes the button
 * and hints, and creates the progress dialog. onClick checks that the username is not blank and
 * that the email is present and well formed, then shows the dialog and sends the request. The
 * callback cancels the dialog. On code 1000 it shows an alert naming the address, whose back
 * button closes the screen; other outcomes show a toast. The nested GpProgressDialog adds logging
 * around cancel and is also used by the bind screen.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.skyme.util.ResUtils;

import org.json.JSONObject;

public class MfaceForgetActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MfaceForgetActivity.class.getSimpleName();
    private GpProgressDialog gpProgressDialog;
    /**
     * Resolved by name in onCreate; onClick routes taps by comparing the clicked view's id against
     * these.
     */
    private int backImgId, sbmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtils.getResId(this, "mface_forget", "layout"));

        backImgId = ResUtils.getResId(this, "imageView2", "id");
        View back = findViewById(backImgId);
        back.setOnClickListener(this);

        sbmId = ResUtils.getResId(this, "btn_sbm", "id");
        Button sbm = findViewById(sbmId);
        sbm.setText(LangConfig.getInstance().findMessage(
                "gameview.hit.sbm"));
        sbm.setOnClickListener(this);

        EditText userName = findViewById(ResUtils.getResId(this, "et_id", "id"));
        EditText email = findViewById(ResUtils.getResId(this, "et_email", "id"));

        userName.setHintTextColor(Color.GRAY);
        userName.setHint(LangConfig.getInstance().findMessage("gameview.hit.userName"));
        email.setHintTextColor(Color.GRAY);
        email.setHint(LangConfig.getInstance().findMessage("gameview.hit.email"));

        gpProgressDialog = new GpProgressDialog(this);
        // The progress message reuses the submit button's text key.
        gpProgressDialog.setMessage(LangConfig.getInstance().findMessage(
                "gameview.hit.sbm"));
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == backImgId) {
            finish();
        } else if (v.getId() == sbmId) {
            EditText userName = findViewById(ResUtils.getResId(this, "et_id", "id"));
            final EditText email = findViewById(ResUtils.getResId(this, "et_email", "id"));

            // Validation runs username not blank, then email not empty, then email format; the
            // first failure shows one toast and no request is sent.
            if (userName.getEditableText().toString() != null
                    && userName.getEditableText().toString().trim().length() != 0) {
                // Tests the raw text, so an email made only of spaces is not caught here but fails
                // the pattern below.
                if ("".equals(email.getText().toString())) {
                    Toast.makeText(
                            getApplicationContext(),
                            LangConfig.getInstance()
                                    .findMessage("gameview.molpay.Email.null"),
                            Toast.LENGTH_LONG).show();
                } else if ((!email.getText().toString()
                        .matches("[_0-9a-zA-Z\\.+-]+@[\\w-]+(\\.[\\w-]+)+"))) {
                    Toast.makeText(
                            getApplicationContext(),
                            LangConfig.getInstance().findMessage(
                                    "gameview.molpay.Email.format"),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!gpProgressDialog.isShowing()) {
                        gpProgressDialog.show();
                    }
                    final String id = userName.getEditableText().toString();
                    // Captured as final so the success alert can quote the address the request was
                    // sent for.
                    final String emailText = email.getEditableText().toString();
                    GameviewHandlerUtils.getInstance(this).forget(id, emailText,
                            new HandlerCallback<JSONObject>() {
                                @Override
                                public void run(JSONObject t) {
                                    if (gpProgressDialog.isShowing()) {
                                        gpProgressDialog.cancel();
                                    }
                                    try {
                                        if (t == null) {
                                            Toast.makeText(
                                                    MfaceForgetActivity.this,
                                                    LangConfig
                                                            .getInstance()
                                                            .findMessage(
                                                                    "gameview.data.err"),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            // getInt and getString throw when their keys are
                                            // missing, which routes to the catch's data-error
                                            // toast; only code 1000 counts as success.
                                            int returnCode = t.getInt("code");
                                            if (returnCode == 1000) {
                                                // On success the screen stays open behind an alert;
                                                // the "forget.mail" text is used as a format string
                                                // with the address as its argument, and the only
                                                // button is the negative back button.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                                        MfaceForgetActivity.this);
                                                builder.setTitle(
                                                        LangConfig
                                                                .getInstance()
                                                                .findMessage(
                                                                        "gameview.hit.forgetpwd"))
                                                        .setMessage(
                                                                String.format(
                                                                        LangConfig
                                                                                .getInstance()
                                                                                .findMessage(
                                                                                        "forget.mail"),
                                                                        emailText))
                                                        .setNegativeButton(
                                                                LangConfig
                                                                        .getInstance()
                                                                        .findMessage(
                                                                                "gameview.hit.back"),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // Finishes the whole activity, not just the dialog.
                                                                        finish();
                                                                    }

                                                                });
                                                builder.create().show();
                                            } else {
                                                Toast.makeText(
                                                        MfaceForgetActivity.this,
                                                        t.getString("message"),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Every exception in result handling ends in the same
                                        // generic data-error toast after logging.
                                        Log.d(TAG, e.getMessage());
                                        e.printStackTrace();
                                        Toast.makeText(
                                                MfaceForgetActivity.this,
                                                LangConfig
                                                        .getInstance()
                                                        .findMessage(
                                                                "gameview.data.err"),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            } else {
                Toast.makeText(
                        this,
                        LangConfig.getInstance().findMessage(
                                "gameview.username.not.empty"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static and package-private so other classes in the package, such as BindExtand, can create
     * it with any Context; it only adds logging around ProgressDialog's cancel.
     */
    static final class GpProgressDialog extends ProgressDialog {
        public GpProgressDialog(Context context) {
            super(context);
        }

        /**
         * Logs the given value and then calls the overriding cancel, so one call produces both log
         * lines.
         */
        public void cancel(final int value) {
            Log.d(TAG, String.format("GpProgressDialog.cancel() %s", value));
            this.cancel();
        }

        @Override
        public void cancel() {
            // Every cancel call, including those from the request callbacks, logs here before the
            // dialog is actually cancelled.
            Log.d(TAG, "ProgressDialog.cancel()");
            super.cancel();
        }
    }
}
