/*
 * Activity hosting the bind screen; after the platform's own onCreate it hands creation to
 * BindExtand.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.os.Bundle;

public class MfaceBindActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BindExtand(this).onCreate(savedInstanceState);
    }
}
