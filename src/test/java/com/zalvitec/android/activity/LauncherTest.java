/*
 * Finds the launcher activity through the package manager rather than by name, so the test follows
 * the manifest and fails unless exactly one activity matches. That class is loaded by reflection
 * and built with the resolving intent. Its view tree is walked to print the visible texts, and the
 * decor view is drawn into a bitmap that is written as a PNG. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.zalvitec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app as the launcher would: the application from the manifest, then its MAIN/LAUNCHER
 * activity. Prints the texts on the screen and saves a picture of it to target/launcher.png
 * (README: the command that starts the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void launcherScreenComesUpFromTheManifest() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		// Makes the intent explicit while keeping its MAIN action and LAUNCHER category, as a
		// launcher sends it.
		main.setClassName(context, found.get(0).activityInfo.name);
		// The manifest name must be an Activity subclass; otherwise the cast only fails later,
		// when the class is used.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

		View screen = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		System.out.println("Screen " + launcher.getSimpleName() + ":\n" + texts);
		assertTrue(activity.findViewById(
				com.zalvitec.android.messenger.R.id.button_Login).isShown());

		// Sized from the decor view after setup has laid it out; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream does not create the target directory, so it must already exist. The
		// stream is closed even if compress fails.
		try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Depth-first in child order, so the printed lines follow the order of the layout. Hidden
	 * views and everything under them are skipped.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// An empty field prints its hint in brackets; if it has no hint either, the line reads
			// [null].
			texts.append("  ").append(text.length() > 0 ? text : "[" + hint + "]").append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
