package com.zalvitec.android.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a Market search for the given package name when the dialog button
 * is clicked.
 */
class MarketSearchClickListener implements DialogInterface.OnClickListener {

    final BaseActivity activity;

    private final String packageName;

    MarketSearchClickListener(BaseActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("market://search?q=pname:" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // With no market app, nothing handles the URI; the exception is caught so the click does
        // nothing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No market app installed.
        }
    }

}
