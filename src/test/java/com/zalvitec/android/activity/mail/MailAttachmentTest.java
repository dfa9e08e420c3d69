/*
 * Sends a mail with a photo from the compose screen to the same account, then follows it to the
 * received copy. sendPhotoToHerself writes an 8 by 8 PNG into the cache directory and hands it
 * back as the chooser result. It waits for exactly one upload, then sends. The tests sync with
 * MailSession.syncFolder(1), open the found mail in MailViewDetailActivity and wait for its
 * thumbnail. photoShown tells a decoded image from a resource icon through Robolectric's record of
 * where the drawable came from.
 */
package com.zalvitec.android.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvitec.android.TestServers;
import com.zalvitec.android.messenger.R;

/**
 * Attachments of the mail screens against the mail stand-in: a picked file is uploaded with the
 * mail, shown on the received mail, saved from there and kept by a forward.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAttachmentTest {

	/** These tests change the seeded mail, so each starts from a fresh stand-in. */
	@org.junit.Before
	public void freshServer() throws Exception {
		TestServers.freshMail();
	}

	@Test
	public void pickedPhotoIsUploadedShownAsThumbnailSavedOpenedAndKeptByAForward() throws Exception {
		// Saving writes to external storage, so that storage must report as mounted first.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = sendPhotoToHerself("chart.png");
		JSONObject received = TestServers.mailOf("alice@mail.example", "alice-secret", "Inbox", "Report");
		// The server keeps the original file name of the attachment.
		assertEquals("chart.png", received.getJSONArray("fileNameList").getJSONObject(0).getString("fileName"));

		MailViewDetailActivity detail = MailViewDetailActivityTest.open(
				MailViewDetailActivityTest.search(MailSession.syncFolder(1), "Alice"), 0);
		ViewGroup shown = (ViewGroup) detail.findViewById(R.id.mail_view_detail_attachments_content);
		// The thumbnail loads in the background, so the test waits for one row that shows the
		// image itself.
		TestServers.waitUntil(() -> shown.getChildCount() == 1 && photoShown(shown));
		detail.findViewById(R.id.mail_view_save_all_att_btn).performClick();
		// The saved copy is named from the message id and the file name, inside a DubuMessenger
		// folder in external storage.
		File saved = new File(new File(Environment.getExternalStorageDirectory(), "DubuMessenger"),
				detail.getMessageId() + "_chart.png");
		// Equal length shows the whole file was written, not only created.
		TestServers.waitUntil(() -> saved.exists() && saved.length() == photo.length());
		// its download button fetches it again and hands it to an app that opens it
		shown.getChildAt(0).findViewById(R.id.attachment_download_btn).performClick();
		TestServers.waitUntil(() -> {
			// Started intents are drained until the first ACTION_VIEW, whose type must be
			// image/png; while none has started yet the poll returns false and tries again.
			for (Intent next; (next = shadowOf(detail).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(next.getAction())) {
					return "image/png".equals(next.getType());
				}
			}
			return false;
		});

		detail.findViewById(R.id.mail_view_detail_forward_btn).performClick();
		MailComposeActivity forward = MailComposeActivityTest.composeFrom(detail);
		ViewGroup kept = (ViewGroup) forward.findViewById(R.id.mail_compose_attachments_content);
		// The forward keeps the single attachment of the received mail.
		assertEquals(1, kept.getChildCount());
	}

	@Test
	public void photoWithSpacesAmpersandAndAccentInItsNameShowsAsThumbnail() throws Exception {
		// The name holds spaces, an ampersand and a non-ASCII letter, and it must survive upload
		// and thumbnail loading.
		sendPhotoToHerself("Q&A chart \u00fc.png");
		MailViewDetailActivity detail = MailViewDetailActivityTest.open(
				MailViewDetailActivityTest.search(MailSession.syncFolder(1), "Alice"), 0);
		ViewGroup shown = (ViewGroup) detail.findViewById(R.id.mail_view_detail_attachments_content);
		TestServers.waitUntil(() -> shown.getChildCount() == 1 && photoShown(shown));
	}

	/**
	 * Signs Alice in and sends her a mail "Report" with a picked 8x8 photo of this name, uploaded
	 * and shown as a thumbnail on the compose screen; returns the photo.
	 */
	private static File sendPhotoToHerself(String fileName) throws Exception {
		MailSession.signIn("alice@mail.example", "alice-secret");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		// A real encoded PNG is written so the app can decode a thumbnail from it.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);

		MailComposeActivity compose = MailComposeActivityTest.compose("Inbox", new ArrayList<Object>(), 1);
		MailComposeActivityTest.type(compose, R.id.mail_compose_to_ctn_1, "alice@mail.example");
		((EditText) compose.findViewById(R.id.mail_compose_subject_txt)).setText("Report");
		compose.findViewById(R.id.mail_compose_attach_btn).performClick();
		// The attach button opens a chooser for a result; that result is returned by hand with the
		// photo's file URI.
		Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Exactly one upload must reach the server before the mail is sent.
		TestServers.waitUntil(() -> TestServers.mail().getUploadCount("alice@mail.example") == 1);
		assertTrue(photoShown((ViewGroup) compose.findViewById(R.id.mail_compose_attachments_content)));
		compose.findViewById(R.id.mail_compose_send_btn).performClick();
		// Sending finishes the compose screen only after the click returns, so the test polls for
		// it.
		TestServers.waitUntil(() -> compose.isFinishing());
		return photo;
	}

	/** The first attachment row shows the photo itself as its thumbnail, not the file icon. */
	private static boolean photoShown(ViewGroup attachments) {
		android.graphics.drawable.Drawable thumbnail = ((android.widget.ImageView) attachments.getChildAt(0)
				.findViewById(R.id.attachment_thumbnail_view)).getDrawable();
		// Robolectric gives -1 as the resource id of a drawable not built from a resource, so a
		// decoded photo passes and a placeholder icon fails.
		return thumbnail != null && shadowOf(thumbnail).getCreatedFromResId() == -1;
	}
}
