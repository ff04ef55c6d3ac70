/*
 * Forces the window's action bar to lay out right to left, finding its container by the id
 * "action_bar" in the app's package first and in the platform's package otherwise.
 */
package com.app.aza.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

class RtlActionBar {

    static void Set(Window window, Context context) {
        View decor = window.getDecorView();
        ViewGroup actionBarContainer = decor.findViewById(context.getResources().getIdentifier("action_bar", "id", context.getPackageName()));
        if (null == actionBarContainer) {
            actionBarContainer = decor.findViewById(context.getResources().getIdentifier("action_bar", "id", "android"));
        }
        actionBarContainer.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }
}
