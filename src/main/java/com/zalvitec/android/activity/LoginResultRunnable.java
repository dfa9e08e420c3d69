/*
 * Wraps LoginActivity.showError and a result code in a Runnable, so the call can be posted to a
 * message queue and run later.
 */
package com.zalvitec.android.activity;

/**
 * Shows the login result for the given code on the login activity.
 * 
 */
class LoginResultRunnable implements Runnable {

    final LoginActivity activity;

    private final int resultCode;

    LoginResultRunnable(LoginActivity activity, final int resultCode) {
        this.activity = activity;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        // Shows the login result for the result code fixed at construction.
        activity.showError(resultCode);
    }

}
