/*
 * Dialog button listener that closes the dialog on any button click, whatever the value of which.
 */
package com.zalvitec.android.activity;

import android.content.DialogInterface;

/**
 * Dismisses the dialog when a button is clicked.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    
    final BaseActivity activity;

    DismissDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
