/*
 * Looks up a resource id by name and type in the app's own package; an unknown name gives 0.
 */
package com.skyme.util;

import android.content.Context;

public class ResUtils {
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
