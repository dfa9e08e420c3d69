package com.zalvitec.android.activity;

/**
 * Runs the login action for the given code on the login activity.
 * 
 */
class LoginActionRunnable implements Runnable {

    final LoginActivity activity;

    private final int actionCode;

    LoginActionRunnable(LoginActivity activity, final int actionCode) {
        this.activity = activity;
        this.actionCode = actionCode;
    }

    @Override
    public void run() {
        // Shows the login result for the action code fixed at construction.
        activity.showError(actionCode);
    }

}
