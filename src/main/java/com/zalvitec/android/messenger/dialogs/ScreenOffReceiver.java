/*
 * Broadcast receiver that dismisses its popup on any broadcast it receives; the popup registers it
 * only for screen-off.
 */
package com.zalvitec.android.messenger.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOffReceiver extends BroadcastReceiver {
  final NotifyMessagePopup popup;

  ScreenOffReceiver(NotifyMessagePopup popup) {
    this.popup = popup;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    popup.dismiss();
  }
}
