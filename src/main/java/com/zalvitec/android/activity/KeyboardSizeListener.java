/*
 * Global-layout listener that measures the soft keyboard as the part of the root view's height the
 * visible window frame no longer covers. It records the frame's top offset on the login activity
 * on every layout. Once the difference exceeds 100 it stores the height on the activity and saves
 * landscape and portrait sizes to the "myPref" preferences. It then unregisters itself, so at most
 * one size is saved per registration.
 */
package com.zalvitec.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Measures the soft keyboard height and stores it in the preferences.
 */
class KeyboardSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final LoginActivity activity;

    private final RelativeLayout rootLayout;

    KeyboardSizeListener(LoginActivity activity, RelativeLayout rootLayout) {
        this.activity = activity;
        this.rootLayout = rootLayout;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootLayout.getRootView().getHeight();
        // Root view 1920 tall with a visible frame from 75 to 1000 gives 1920 - 925 = 995.
        int heightDifference = screenHeight - (r.bottom - r.top);
        activity.keyboardOffset = r.top;

        Log.i("Keyboard Size", "Size: " + heightDifference);
        // Differences of 100 or less are not taken as a keyboard, so the listener stays registered
        // and keeps measuring.
        if (heightDifference > 100) {
            activity.keyboardHeight = heightDifference;
            SharedPreferences myPref = activity.getSharedPreferences("myPref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPref.edit();
            if (activity.isLandscape) {
                // Readers must use these exact key spellings; both keys get the full height in
                // landscape.
                editor.putInt("landcape_keyboard_size", activity.keyboardHeight);
                editor
                        .putInt("portrait_keyboard_sise",
                                activity.keyboardHeight);
            } else {
                // In portrait the landscape size is half the measured height by integer division,
                // e.g. 995 becomes 497.
                editor.putInt("landcape_keyboard_size", activity.keyboardHeight / 2);
                editor
                        .putInt("portrait_keyboard_sise",
                                activity.keyboardHeight);
            }
            editor.commit();
            // Unregistering only after a save means layouts without a keyboard never end the
            // measurement.
            rootLayout.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);
        }
    }
}
