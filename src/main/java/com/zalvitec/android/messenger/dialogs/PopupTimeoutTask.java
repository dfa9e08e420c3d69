/*
 * Timer task that, when its delay runs out, dismisses the popup it was constructed with.
 */
package com.zalvitec.android.messenger.dialogs;

import java.util.TimerTask;

class PopupTimeoutTask extends TimerTask {

  final NotifyMessagePopup popup;

  PopupTimeoutTask(NotifyMessagePopup popup) {
    this.popup = popup;
  }

  @Override
  public void run() {
    popup.dismiss();
  }
}
