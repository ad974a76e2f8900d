/*
 * Holds one android Context in a static volatile field, so every thread sees the last value set;
 * getContext casts that value to Activity.
 */
package com.alveno.smarttags.global;

import android.app.Activity;

public class Context {
    private static volatile android.content.Context context;

    public static void setContext(android.content.Context context) {
        Context.context = context;
    }

    public static Activity getContext() {
        return (Activity) context;
    }
}
