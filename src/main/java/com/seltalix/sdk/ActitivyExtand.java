/*
 * Base for screen logic kept beside a hosting Activity: subclasses get that activity, handle view
 * clicks and run their own onCreate.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class ActitivyExtand implements View.OnClickListener {
    private final Activity activity;

    public ActitivyExtand(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected abstract void onCreate(Bundle savedInstanceState);
}
