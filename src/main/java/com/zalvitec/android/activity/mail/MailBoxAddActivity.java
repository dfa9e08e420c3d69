package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.zalvitec.android.messenger.R;

/**
 * Only shows its layout and options menu; there is no other behavior.
 */
public class MailBoxAddActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_box_add);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mail_box_add, menu);
        return true;
    }
}
