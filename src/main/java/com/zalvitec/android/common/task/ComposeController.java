/*
 * Drives the mail compose screen. It takes click, focus, touch, checkbox and recipient-layout
 * events, copies the form into the shared ComposeMessageInfo and checks the recipients. It then
 * either runs a ComposeTask or, when offline, saves the message and closes the screen. send() and
 * saveDraft() set the message's draft marker before calling sendMessage. That marker then decides
 * the progress-dialog type, whether recipients are required, the offline notice and how
 * onSendResult reports success. The ComposeService and EmailValidator are created on first use and
 * reused, and the progress dialog is replaced on each networked send.
 */
package com.zalvitec.android.common.task;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.activity.addressbook.AddressBookActivity;
import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.bizbean.mail.ComposeResultInfo;
import com.zalvitec.android.control.DubuEditText;
import com.zalvitec.android.control.LoadingDialog;
import com.zalvitec.android.control.RecipientLayout;
import com.zalvitec.android.control.RecipientListener;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.mailapi.ComposeService;
import com.zalvitec.android.service.impl.mail.ComposeServiceImpl;
import com.zalvitec.android.utils.ActivityUtils;
import com.zalvitec.android.utils.DialogUtils;
import com.zalvitec.android.utils.NetworkUtils;
import com.zalvitec.android.utils.mail.MailAddress;
import com.zalvitec.android.utils.mail.MailAddressException;
import com.zalvitec.android.view.DubuCheckBox;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ComposeController implements
		View.OnClickListener,
		View.OnFocusChangeListener,
		View.OnTouchListener,
		CompoundButton.OnCheckedChangeListener, RecipientListener {
	/**
	 * Created on the first address check and reused for every later one.
	 */
	private EmailValidator validator = null;
	private MailComposeActivity activity;
	/**
	 * The one message object this controller fills and sends. fillMessage overwrites its form
	 * fields on every send or draft save, and onSendResult stores the server uid on it after a
	 * draft save.
	 */
	private ComposeMessageInfo message;
	/**
	 * Built on the first send that passes validation, with the activity's fallbackName and dbName,
	 * and kept for later sends and offline saves.
	 */
	private ComposeService mailSender;
	/**
	 * Set only when a send goes over the network; onSendResult closes whichever dialog was created
	 * last.
	 */
	private LoadingDialog progressDialog;

	public ComposeController(MailComposeActivity activity, ComposeMessageInfo message) {
		this.activity = activity;
		this.message = message;
	}

	private List findInvalidAddresses(String addresses) {
		List list;
		if (StringUtils.isBlank(addresses)) {
			list = null;
		} else {
			String[] pAddresses = addresses.split(",");
			list = new ArrayList();
			for (String address : pAddresses) {
				if (validator == null) {
					validator = new EmailValidator();
				}
				// A MailAddressException marks that entry invalid instead of aborting, so the
				// remaining entries are still checked.
				try {
					MailAddress mailAddress = new MailAddress(address);
					boolean addressIsValid = validator.isValid(mailAddress.getAddress());
					if (!addressIsValid) {
						list.add(address);
					}
				} catch (MailAddressException e) {
					list.add(address);
				}

			}
		}
		return list;
	}

	/**
	 * Flips the attachment panel between VISIBLE and GONE from its current state and lets
	 * setAttachmentsVisible swap the button icon to match.
	 */
	private void toggleAttachments(View view) {
		int visibility;
		LinearLayout attachmentsLayout = (LinearLayout) activity.findViewById(
				R.id.mail_compose_attachments_content);
		if (attachmentsLayout.getVisibility() == View.VISIBLE) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		setAttachmentsVisible(visibility);
	}
	/**
	 * Opens a system chooser for openable content of the given MIME type. The pick returns to the
	 * activity under request code 1, which keeps it apart from the address book's code 2.
	 */
	private void openFilePicker(View view, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		activity.startActivityForResult(Intent.createChooser(intent, null), 1);
	}

	/**
	 * Copies every compose field from the views into info: the three recipient lists, the subject,
	 * the editor's HTML and plain text, and the individual, to-me and include-original check
	 * boxes.
	 */
	private void fillMessage(ComposeMessageInfo info) {
		info.setToAddress(((RecipientLayout) activity.findViewById(R.id.mail_compose_to_ctn_1)).getAddresses(0));
		info.setCcAddress(((RecipientLayout) activity.findViewById(R.id.mail_compose_cc_ctn_1)).getAddresses(0));
		info.setBccAddress(((RecipientLayout) activity.findViewById(R.id.mail_compose_bcc_ctn_1)).getAddresses(0));
		info.setSubject(((EditText) activity.findViewById(R.id.mail_compose_subject_txt)).getText().toString());
		DubuEditText txtContent = (DubuEditText) activity.findViewById(R.id.mail_compose_content_txt);
		String htmlContent = txtContent.getHtml();
		Log.i("Dubu Compose", htmlContent);
		info.setContentMessage(htmlContent);
		info.setPlainText(txtContent.getText().toString());
		CheckBox checkBox = (CheckBox) activity.findViewById(R.id.mail_compose_individually_chk);
		info.setSendInvidiual(checkBox.isChecked());
		checkBox = (CheckBox) activity.findViewById(R.id.mail_compose_to_me_chk);
		info.setSendToMe(checkBox.isChecked());
		DubuCheckBox orgMsgCheckBox = (DubuCheckBox) activity.findViewById(R.id.mail_compose_include_original_msg_chk);
		info.setIncludeOrigMess(orgMsgCheckBox.isChecked());
		// With the original message unchecked, its stored content is cleared so the message holds
		// none.
		if (!info.isIncludeOrigMess()) {
			info.setOrigMessContent(null);
		}
	}

	/**
	 * Starts the address book for the given recipient type; the result returns to the activity
	 * under request code 2.
	 */
	private void openAddressBook(int type)
	{
		Intent intent = new Intent(this.activity, AddressBookActivity.class);
		intent.putExtra("type", type);
		this.activity.startActivityForResult(intent, 2);
	}


	/**
	 * Shows or hides the Bcc row and gives the toggle the icon for the opposite action, the hide
	 * icon while the row is visible. view must be an ImageButton or the cast throws.
	 */
	private void toggleBcc(View view) {
		LinearLayout bccContent = (LinearLayout) activity.findViewById(R.id.mail_compose_bcc_ctn);
		int visibility;
		if (bccContent.getVisibility() == View.VISIBLE) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		bccContent.setVisibility(visibility);
		ImageButton btnBcc = (ImageButton) view;
		if (visibility == View.VISIBLE) {
			btnBcc.setBackgroundResource(R.drawable.icon_bcc_hide);
		}
		else {
			btnBcc.setBackgroundResource(R.drawable.icon_bcc_show);
		}
	}

	private void showEmoticons() {
		if (activity instanceof MailComposeActivity) {
			activity.toggleEmoticonPanel();
		}
	}

	private void focusView(int viewId) {
		View view = activity.findViewById(viewId);
		view.requestFocus();
	}

	/**
	 * Fills the message first so every check below sees the current form. Without recipients an
	 * alert is shown, and with any invalid address validateRecipients shows its own dialog. In
	 * either case nothing is sent and the screen stays open.
	 */
	private void sendMessage() {
		fillMessage(message);

		if (!hasRecipients()) {
			DialogUtils.showMessage(activity,
					activity.getString(R.string.msg_alert_input_recipient));
		}
		else if (validateRecipients()) {
			if (mailSender == null) {
				mailSender = new ComposeServiceImpl(activity,
						activity.fallbackName, activity.dbName);
			}
			// Online, a ComposeTask does the work in the background with this controller passed
			// in. Offline, the message is saved through the service and the activity finishes at
			// once, with a notice only when sending rather than drafting.
			if (NetworkUtils.isNetworkAvailable(activity)) {
				// 2 = saving a draft, 1 = sending
				int progressType = message.getBtnSaveDraft() != null ? 2 : 1;
				progressDialog = new LoadingDialog(activity, progressType);
				new ComposeTask(this, mailSender, message).execute(new String[0]);
			} else {
				if (message.getBtnSaveDraft() == null) {
					DialogUtils.showMessage(activity,"Network not available. Auto send when online");
				}
				mailSender.saveMessage(message);
				activity.finish();
			}
		}
	}

	/**
	 * A draft or a send-to-me message counts as addressed even with all fields empty; otherwise
	 * any non-blank To, Cc or Bcc is enough. For example, To "", Cc "  " and Bcc "" on a normal
	 * send gives false, since isBlank treats whitespace as blank.
	 */
	private boolean hasRecipients() {
		boolean recipientsFound;
		if (message.getBtnSaveDraft() != null || message.isSendToMe()) {
			recipientsFound = true;
		} else {
			recipientsFound = !StringUtils.isBlank(message.getToAddress()) ||
					!StringUtils.isBlank(message.getCcAddress()) ||
					!StringUtils.isBlank(message.getBccAddress());
		}
		return recipientsFound;
	}

	/**
	 * Gathers the invalid entries of all three recipient layouts. If there is at least one, it
	 * shows the invalid-email dialog once and returns false. Blank layouts return null and add
	 * nothing.
	 */
	private boolean validateRecipients() {
		List<String> recipients = new ArrayList<String>();
		RecipientLayout to =
				(RecipientLayout) activity.findViewById(R.id.mail_compose_to_ctn_1);
		RecipientLayout cc =
				(RecipientLayout) activity.findViewById(R.id.mail_compose_cc_ctn_1);
		RecipientLayout bcc =
				(RecipientLayout) activity.findViewById(R.id.mail_compose_bcc_ctn_1);

		List<String> invalidAddresses = findInvalidAddresses(to.getAddresses(1));
		if (invalidAddresses != null) {
			recipients.addAll(invalidAddresses);
		}
		invalidAddresses = findInvalidAddresses(cc.getAddresses(1));
		if (invalidAddresses != null) {
			recipients.addAll(invalidAddresses);
		}
		invalidAddresses = findInvalidAddresses(bcc.getAddresses(1));
		if (invalidAddresses != null) {
			recipients.addAll(invalidAddresses);
		}

		boolean valid;
		if (recipients.size() > 0) {
			valid = false;
			showInvalidEmailDialog();
		}
		else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Builds a plain dialog whose body is a single padded TextView; a touch outside dismisses it.
	 */
	private void showInvalidEmailDialog() {
		Dialog d = new Dialog(activity);
		d.setTitle(R.string.compose_invalid_email_title);

		TextView contentTv = new TextView(activity);
		contentTv.setText(R.string.compose_invalid_email_content);
		d.setContentView(contentTv);

		d.setCanceledOnTouchOutside(true);
		contentTv.setPadding(15, 5, 0, 5);

		d.show();
	}

	private void goBack() {
		activity.onBackPressed();
	}

	/**
	 * Clearing the draft marker puts sendMessage, hasRecipients and onSendResult into send mode.
	 */
	public void send() {
		message.setBtnSaveDraft(null);
		sendMessage();
	}

	/**
	 * Any value other than View.VISIBLE is applied to the panel as given and shows the
	 * attachment-show icon, so both GONE and INVISIBLE get it.
	 */
	public void setAttachmentsVisible(int visibility) {
		LinearLayout linearLayout = (LinearLayout) activity
				.findViewById(R.id.mail_compose_attachments_content);
		linearLayout.setVisibility(visibility);
		ImageButton imageButton = (ImageButton) activity
				.findViewById(R.id.mail_compose_show_hide_att);
		if (visibility == View.VISIBLE) {
			imageButton.setImageResource(R.drawable.icon_attachment_hide);
		}
		else {
			imageButton.setImageResource(R.drawable.icon_attachment_show);
		}
	}

	/**
	 * Receives the outcome of a send or draft save and closes the progress dialog first, if one
	 * exists. A successful send shows a message with the subject and leaves the screen. A
	 * successful draft save stays on the screen and records the returned uid on the message. A
	 * failure with error code 1 shows the invalid-email dialog; any other failure only closes the
	 * progress dialog.
	 */
	public void onSendResult(ComposeResultInfo info) {
		if (progressDialog != null) {
			progressDialog.close();
		}
		if (info.isResult()) {
			if (message.getBtnSaveDraft() == null) {
				String msg = activity.getString(R.string.compose_sent_successful,
						message.getSubject());
				DialogUtils.showMessage(activity, msg);
				goBack();
			} else {
				String msg = activity.getString(R.string.compose_popup_process_hasbeen_savedraft);
				DialogUtils.showMessage(activity, msg);
				message.setUid(info.getUidInFolder());
			}
		} else if (info.getErrorCode() == 1) {
			showInvalidEmailDialog();
		}
	}

	@Override
	public void onAddressBookRequested(RecipientLayout multiTextView) {
		// The layout is marked active and its keyboard hidden while the address book is open.
		activity.setRecipientLayout(multiTextView);
		openAddressBook(multiTextView.getType());
		ActivityUtils.setSoftKeyboardVisibility(View.GONE, activity, multiTextView);
	}

	@Override
	public void onBccToggleClicked(RecipientLayout multiTextView, View view) {
		toggleBcc(view);
	}

	/**
	 * The "draft" marker makes sendMessage skip the recipient requirement and use progress type 2.
	 * When offline, it also saves without the network notice.
	 */
	public void saveDraft() {
		message.setBtnSaveDraft("draft");
		sendMessage();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.mail_compose_include_original_msg_chk:
				if (activity instanceof MailComposeActivity) {
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		// Routes each compose button by view id. The attach, photo and video buttons share
		// openFilePicker and differ only in the MIME filter. The attachment header and its toggle
		// button both flip the panel.
		switch (view.getId()) {
			case R.id.mail_compose_cancel_btn:
				goBack();
				break;
			case R.id.mail_compose_send_btn:
				send();
				break;
			case R.id.mail_compose_attach_btn:
				openFilePicker(view, "*/*");
				break;
			case R.id.mail_compose_attachments_header:
			case R.id.mail_compose_show_hide_att:
				toggleAttachments(view);
				break;
			case R.id.mail_compose_photo_btn:
				openFilePicker(view, "image/*");
				break;
			case R.id.mail_compose_video_btn:
				openFilePicker(view, "video/*");
				break;
			case R.id.mail_compose_insert_emoticon_btn:
				showEmoticons();
				break;
			case R.id.mail_compose_ctn:
				Log.i("Dubu Compose", "onclick on scrollView");
				break;
			// A tap anywhere in the subject row moves focus into the subject field.
			case R.id.mail_compose_subject_ctn:
				focusView(R.id.mail_compose_subject_txt);
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.i("Dubu Compose", "focus : "+v.getId()+","+hasFocus);
		// Only the body editor's focus is reported to the activity; other views are just logged.
		switch (v.getId()) {
			case R.id.mail_compose_content_txt:
				activity.setContentFocused(hasFocus);
				break;
		}
	}

	/**
	 * Any touch on a view using this listener hides the emoticon panel. Returning false leaves the
	 * event to the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (activity instanceof MailComposeActivity) {
			activity.showEmoticonPanel(View.GONE);
		}
		return false;
	}

}
