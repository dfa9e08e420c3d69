/*
 * Shows the mail splash layout full-screen. When it resumes while the application's vibrateEnabled
 * flag is set, it schedules a MailManagerHandler message. The activity registers itself with
 * DubuMessengerApplication while resumed and unregisters in finish.
 */
package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.zalvitec.android.common.task.MailManagerHandler;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;

public class DubuMailSplashActivity extends Activity 
{

	private Handler splashHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.dubu_mail_splash);
	        
	        WindowManager.LayoutParams params = getWindow().getAttributes();
	        if(params == null)
	        	params = new WindowManager.LayoutParams();
	        
	        params.width = WindowManager.LayoutParams.FILL_PARENT; 
	        params.height = WindowManager.LayoutParams.FILL_PARENT;        
	        getWindow().setAttributes(params);
	    }
		catch (Exception ex)
		{		
			Log.e("Dubu Activity", "", ex);
	    	// Setup failures are logged and rethrown as AppException.
	    	throw new AppException("onCreate", ex);	    			
		}		
	}
	



	@Override
	protected void onResume() 
	{
		super.onResume();
		DubuMessengerApplication.setSplashActivity(this);
		boolean vibrateEnabled = DubuMessengerApplication.vibrateEnabled;
		if(vibrateEnabled)
		{			
	        splashHandler = new MailManagerHandler(this);
	        // Message 1 is delivered after one second. Clearing the flag means later resumes do
	        // not schedule it again.
	        splashHandler.sendEmptyMessageDelayed(1, 1000);
	        DubuMessengerApplication.vibrateEnabled = false;
		}		    
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}


	@Override
	public void finish() 
	{
		DubuMessengerApplication.setSplashActivity(null);
		setResult(Activity.RESULT_OK);
		super.finish();
		// The exit animation is set after super.finish() so that it replaces the default closing
		// transition.
		overridePendingTransition(R.anim.splash_activity_hold, R.anim.splash_fade_out); 
	}

	@Override
	public void onBackPressed() 
	{
		// Back presses are ignored while the splash is shown.
		return;
	}
}
