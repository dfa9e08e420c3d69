package com.zalvitec.android.activity.addressbook;

import android.view.View;

class CancelSendListener implements View.OnClickListener {
    final ShareFileDialog owner;

    CancelSendListener(ShareFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.progressDialog.dismiss();
        owner.activity.unregisterReceiver(owner.activity.shareStatusReceiver);
        owner.activity.unregisterReceiver(owner.activity.shareIdReceiver);
        owner.activity.unbindMessengerService();
        // Nulling resultDialog keeps the worker from showing a result dialog. Raising the flag ends
        // its polling and sends it down the abort path.
        owner.activity.resultDialog = null;
        owner.activity.sendAborted = true;
    }
}
