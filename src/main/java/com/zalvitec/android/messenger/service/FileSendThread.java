/*
 * Reports estimated progress for a file send until progress reaches 1.0 or the sender no longer
 * lists the file. Slow mode creeps toward a 0.75 cap in 0.005 steps every 300 ms. Once
 * enableFastMode is called, it climbs to 1.0 in 0.05 steps every 50 ms. Reaching 1.0 fires the
 * sender's onFileSent, an optional chat notice and a transfer result, while the file leaving the
 * sender's list ends the thread silently.
 */
package com.zalvitec.android.messenger.service;

import android.util.Log;

import com.zalvitec.android.messenger.R;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.packet.Message;

public class FileSendThread extends Thread {
	private String fileName = "";
	private TransferListener sender;
	private final float limitFraction = 0.75F;
	private final int maxRetries = 10;
	private float progress = 0.0F;
	private float step = 0.01F;
	private int sleepMillis = 300;
	private boolean fastMode = false;
	public boolean started = false;
	public boolean failed = false;
	private int loops = 0;
	final NotificationService service;

	public FileSendThread(NotificationService service, String filename, TransferListener sender) {
		this.service = service;
		this.fileName = filename;
		this.sender = sender;
	}

	/**
	 * With startAtLimit true, progress starts at the 0.75 cap.
	 */
	public FileSendThread(NotificationService service, String filename, TransferListener sender,
			boolean startAtLimit) {
		this.service = service;
		this.fileName = filename;
		this.sender = sender;

		if (startAtLimit) {
			this.progress = limitFraction;
		}
	}

	/**
	 * Each slow-mode tick at the cap counts toward maxRetries, and the tenth throws before
	 * reporting. When starting at the cap, the first tick already caps (0.755 back to 0.75), so
	 * the thread fails after about ten ticks, roughly 3 s, unless fast mode begins.
	 */
	private void advanceProgress() throws TransferLimitException {
		float finalGoal;
		if (this.fastMode) {
			finalGoal = 1.0F;
			this.sleepMillis = 50;
			this.step = 0.05F;
		} else {
			finalGoal = limitFraction;
			this.sleepMillis = 300;
			this.step = 0.005F;
		}
		this.progress += this.step;
		if (this.progress >= finalGoal) {
			this.progress = finalGoal;
			if (finalGoal == limitFraction) {
				this.loops += 1;
			}
			if (this.loops == maxRetries) {
				throw new TransferLimitException(service, "reach the limit loop");
			}
		}
		this.service.notifyFileProgress(this.sender.getId(),
				this.fileName, this.progress, "");
	}

	public void enableFastMode() {
		this.fastMode = true;
	}

	public void run() {
		this.started = true;
		while ((this.progress < 1.0F)
				&& (this.sender
						.getFileIndex(this.fileName) != -1)) {
			try {
				advanceProgress();
				sleep(this.sleepMillis);
			} catch (TransferLimitException e) {
				Log.e("group file transfer", e.getMessage());
				this.failed = true;
				break;
			} catch (Exception e) {
				Log.e("group file transfer", e.getMessage());
			}
		}

		if ((this.failed)
				|| (this.sender.getFileIndex(this.fileName) == -1)) {
			return;
		}

		this.sender.onFileSent(this.fileName);
		// The notice goes through onGroupMessage with type normal, so the recipient itself becomes
		// the nickname there.
		if (!StringUtils.isBlank(this.sender.getRecipient())) {
			this.service.listener.onGroupMessage(Message.Type.normal,
					"", this.sender.getRecipient(),
					this.service.context
							.getString(R.string.send_file_complete)
							+ this.service
									.getFileDisplayName(this.fileName));
		}
		this.service.notifyTransferResult(this.fileName, "send successfull",
				this.sender.getId());
	}
}
