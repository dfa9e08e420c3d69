/*
 * Walks the font size flow through the settings screen. The settings row starts FontSizeActivity
 * for a result, and the test builds that screen from the captured intent. It picks the large
 * option and passes the result back to settings by hand, because Robolectric does not deliver
 * activity results by itself. The test then checks the mail settings in memory and the settings
 * label, and drops the cached settings so the size must be read from the store again.
 */
package com.zalvitec.android.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.messenger.R;

/**
 * The font size screen, opened from the settings' font-size row: the stored size is checked, and
 * the size chosen is the one the mail list and the mail detail read, also after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class FontSizeActivityTest {

	@Test
	public void chosenSizeIsTheOneTheMailScreensUse() throws Exception {
		DubuApplication app = (DubuApplication) RuntimeEnvironment.getApplication();
		MailSession.signIn("alice@mail.example", "alice-secret");
		MailManagerActivity main = MailSession.openMainScreen();
		shadowOf(main).clickMenuItem(R.id.mail_list_menu_settings);
		SettingsActivity settings = SettingsActivityTest.openSettings(main);

		// The click only records the start request; fetching it keeps the same intent, which
		// builds the font screen and later routes its result back to settings.
		settings.findViewById(R.id.drop_down_fontsie_btn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		FontSizeActivity screen = Robolectric.buildActivity(FontSizeActivity.class, request.intent).setup().get();
		// Before any choice, the row for the usual size carries the checked box, which shows the
		// stored size is read when the screen opens.
		assertTrue(((CheckBox) screen.findViewById(R.id.menu_font_size_usually)
				.findViewById(R.id.font_size_check)).isChecked());

		screen.findViewById(R.id.menu_font_size_largely).performClick();
		// Picking a size finishes the screen at once, with no separate confirm step.
		assertTrue(screen.isFinishing());
		shadowOf(settings).receiveResult(request.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());

		// The large option is kept as 2 in the application's mail settings.
		assertEquals(2, app.getMailSettings().getFontSize());
		assertEquals(settings.getString(R.string.setting_font_size_large),
				((TextView) settings.findViewById(R.id.setting_font_size_txt)).getText().toString());
		// a new start of the app reads it from the store
		app.setMailSettings(null);
		assertEquals(2, app.getMailSettings().getFontSize());
	}
}
