/*
 * Fills the mail detail screen from one MessageDetailInfo when run, typically posted to the UI
 * thread. It sets the folder title and counter, the attachment summary, subject, sender, To and Cc
 * recipients, date, star icon and HTML body. Each label's font size is derived from the app's mail
 * font setting. It rebuilds the activity's loadingViews list with one AttachmentView per
 * attachment, and it clears the header padding that MailDetailScrollListener shifts while
 * scrolling. Any exception is logged, so a failure midway leaves the screen partly bound.
 */
package com.zalvitec.android.activity.mail;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.bizbean.mail.AttachmentInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailInfo;
import com.zalvitec.android.common.ShiftUtils;
import com.zalvitec.android.control.AttachmentView;
import com.zalvitec.android.control.DubuRecipientTextView;
import com.zalvitec.android.control.DubuWebView;
import com.zalvitec.android.control.RecipientLayout;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.mail.MailAddress;
import com.zalvitec.android.utils.mail.MailAddressException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class MailDetailBinder implements Runnable
{
	/**
	 * Used for every view lookup and for the shared state read and written during binding.
	 */
	final MailViewDetailActivity activity;
	private final MessageDetailInfo info;
	/**
	 * Passed to each AttachmentView as its host. It is kept apart from activity, though both have
	 * the same type.
	 */
	private final MailViewDetailActivity host;

	MailDetailBinder(MailViewDetailActivity detailActivity,
			MessageDetailInfo mailInfo, MailViewDetailActivity baseActivity)
	{
		activity = detailActivity;
		info = mailInfo;
		host = baseActivity;
	}

	@Override
	public void run()
	{
		try
		{
			int fontMailDetailSize = DubuApplication.getInstance()
					.getMailSettings().getFontSize();
			TextView titleFolder = (TextView) activity
					.findViewById(R.id.mail_view_detail_folder_title);
			// The title reads folder name, then position over the folder's local total; for
			// example "Inbox", 3 and 40 give "Inbox(3/40)".
			titleFolder
					.setText((new StringBuilder(String.valueOf(activity.folderName)))
							.append("(").append(activity.position).append("/")
							.append(activity.folder.getTotalLocal())
							.append(")").toString());
			LinearLayout attachHeader = (LinearLayout) activity
					.findViewById(R.id.mail_view_detail_attachments_header);
			LinearLayout attachContent = (LinearLayout) activity
					.findViewById(R.id.mail_view_detail_attachments_content);
			ImageView attachmentIcon = (ImageView) activity
					.findViewById(R.id.mail_view_detail_has_attachment_img);
			TextView numAttachments = (TextView) activity
					.findViewById(R.id.mail_compose_num_file_txt);
			TextView sizeAttachments = (TextView) activity
					.findViewById(R.id.mail_compose_size_attachments);
			TextView textAttachments = (TextView) activity
					.findViewById(R.id.mail_detail_attachment_header_label);
			// Attachment labels start from a base of 15, shifted by the font setting.
			int newFontSize = ShiftUtils.applyShift(
					15,
					fontMailDetailSize);
			numAttachments.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
			sizeAttachments.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
			textAttachments.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);

			// The labels and attachment rows are cleared first, so a message without attachments
			// shows none of the previous message's data.
			numAttachments.setText("");
			sizeAttachments.setText("");
			attachContent.removeAllViews();
			if (info.getAttachments() != null
					&& info.getAttachments().size() > 0)
			{

				// One attachment uses the fixed singular string, and more use the plural format
				// with the count. The summed size is then formatted in brackets, such as two files
				// of 1000 and 2000 bytes giving the size of 3000.
				if (info.getAttachments().size() == 1)
				{
					numAttachments.setText(activity.getResources().getString(R.string.compose_attachment_file));
				}
				else
				{
					numAttachments.setText(activity.getResources()
							.getString(R.string.compose_attachment_files, info.getAttachments().size()));
				}
				long totalSize = 0;
				for (AttachmentInfo attachmentInfo : info.getAttachments())
				{
					totalSize += attachmentInfo.getSize();
				}
				sizeAttachments.setText("[" + CommonUtils.formatFileSize(totalSize) + "]");
			}

			// Visibility follows isAttachedFile, not the size of the attachment list checked
			// above.
			if (info.isAttachedFile())
			{
				attachmentIcon.setVisibility(View.VISIBLE);
				attachHeader.setVisibility(View.VISIBLE);
				attachContent.setVisibility(View.VISIBLE);
			}
			else
			{
				attachmentIcon.setVisibility(View.GONE);
				attachHeader.setVisibility(View.GONE);
				attachContent.setVisibility(View.GONE);
			}

			// The subject, sender, recipient and date labels use shiftBackward from their own base
			// sizes: 17 for the subject and 15 for the rest.
			newFontSize = ShiftUtils
					.shiftBackward(
							17,
							fontMailDetailSize);
			TextView textSubject = (TextView) activity
					.findViewById(R.id.mail_view_detaiil_subject_txt);
			textSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
			if (StringUtils.isBlank(info.getSubject()))
			{
				textSubject.setText(R.string.general_no_subject);
			}
			else
			{
				textSubject.setText(info.getSubject());
			}
			newFontSize = ShiftUtils
					.shiftBackward(
							15,
							fontMailDetailSize);
			DubuRecipientTextView fromView = (DubuRecipientTextView) activity
					.findViewById(R.id.mail_view_detail_addr_from);
			fromView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
			fromView.setText("");

			TextView fromLabel = (TextView) activity
					.findViewById(R.id.mail_detail_from_label);
			fromLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
			String senderName = info.getSenderStr();
			try
			{
				// If the sender text parses as an address with a non-blank display name, only that
				// name is shown. Otherwise, including on a parse failure, the raw sender string
				// stays.
				MailAddress mailAddress = new MailAddress(senderName);
				if (!StringUtils.isBlank(mailAddress.getDisplayName()))
				{
					senderName = mailAddress.getDisplayName();
				}
			}
			catch (MailAddressException ex)
			{
				// keep the raw sender text
			}
			fromView.append(senderName);

			RecipientLayout toLayout = (RecipientLayout) activity
					.findViewById(R.id.mail_view_detail_to_ctn_1);
			// Recipients are cleared before adding, because the same layout is reused for each
			// message bound.
			toLayout.clearRecipients();
			toLayout.setFontSize(newFontSize);
			if (!StringUtils.isBlank(info.getTo()))
			{
				List<String> toRecipients = CommonUtils.parseAddresses(info.getTo());
				for (String recipient : toRecipients)
				{
					toLayout.addRecipient(recipient);
				}
			}

			RecipientLayout ccLayout = (RecipientLayout) activity
					.findViewById(R.id.mail_view_detail_cc_ctn_1);
			ccLayout.clearRecipients();
			ccLayout.setFontSize(newFontSize);
			LinearLayout ccRecipientLayout = (LinearLayout) activity
					.findViewById(R.id.mail_view_detail_cc_ctn);
			View viewSeparatorCC = activity
					.findViewById(R.id.mail_view_detail_cc_separator);
			if (!StringUtils.isBlank(info.getCc()))
			{
				List<String> ccRecipients = CommonUtils.parseAddresses(info.getCc());
				for (String recipient : ccRecipients)
				{
					ccLayout.addRecipient(recipient);
				}
				// The Cc block and its separator copy the To container's visibility, so they are
				// hidden whenever To is hidden. Without Cc they are always GONE.
				int toLayoutVisibility = ((LinearLayout) activity
						.findViewById(R.id.mail_view_detail_to_ctn)).getVisibility();
				ccRecipientLayout.setVisibility(toLayoutVisibility);
				viewSeparatorCC.setVisibility(toLayoutVisibility);
			}
			else
			{
				ccRecipientLayout.setVisibility(View.GONE);
				viewSeparatorCC.setVisibility(View.GONE);
			}
			newFontSize = ShiftUtils.shiftBackward(15, fontMailDetailSize);
			TextView dateReceive = (TextView) activity
					.findViewById(R.id.mail_view_detail_recive_date_txt);
			dateReceive.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
			dateReceive.setText(info.getReceiveDateStr());
			ImageView mailStar = (ImageView) activity
					.findViewById(R.id.mail_view_detail_star_icon);
			// A null star counts as 0. Values 0 to 2 pick a matching icon, and any other value
			// leaves the icon that was set before.
			int star = 0;
			if (info.getStar() != null)
			{
				star = info.getStar();
			}
			if (star == 0)
			{
				mailStar.setImageResource(R.drawable.star0);
			}
			else
			{
				if (star == 1)
				{
					mailStar.setImageResource(R.drawable.star1);
				}
				else
				{
					if (star == 2)
					{
						mailStar.setImageResource(R.drawable.star2);
					}
				}
			}

			DubuWebView contentWeb = (DubuWebView) activity
					.findViewById(R.id.mail_view_detail_content_txt);
			// Pending loading is stopped before new HTML is loaded, and the view is scrolled to
			// the top so the new message starts at its beginning.
			contentWeb.stopLoading();
			contentWeb.freeMemory();
			contentWeb.loadContent(info.getHtmlContent(), "text/html");
			contentWeb.scrollTo(0, 0);
			// The first bind creates the list. Rebinding clears it (the old rows were removed
			// above) before adding views for this message.
			if (activity.loadingViews == null)
			{
				activity.loadingViews = new ArrayList<AttachmentView>();
			}
			else
			{
				activity.loadingViews.clear();
			}

			List<AttachmentInfo> cachedAttachments = info.getAttachments();
			if (cachedAttachments != null)
			{
				for (AttachmentInfo attachment : cachedAttachments)
				{
					AttachmentView view = new AttachmentView(
							R.layout.mail_detail_attachment, host, attachContent,
							attachment);
					activity.loadingViews.add(view);
				}
			}

			// Zero padding puts the header back in place after any offset the scroll listener
			// applied while the previous message was shown.
			LinearLayout messageHeaderView = (LinearLayout) activity.findViewById(R.id.message_view_header_container);
			messageHeaderView.setPadding(0, 0, 0, 0);
		}
		catch (Exception ex)
		{
			Log.e("Dubu Mail Detail", "", ex);
		}
	}
}
