/*
 * Sends one partition of a TransferTask to a single recipient. The run opens a group file
 * transfer, tells a listening source it started, and streams the source file. It then either
 * finishes the task and reports completion or aborts it and reports cancellation, depending on the
 * transfer's final status.
 */
package com.zalvitec.android.messenger.service;

import android.util.Log;

import java.io.FileInputStream;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.group.GroupOutgoingFileTransfer;

class PartitionTransferThread extends Thread {
	String recipient = "";
	GroupOutgoingFileTransfer transfer = null;
	boolean forceSend = false;
	final TransferTask owner;

	public PartitionTransferThread(TransferTask owner, String to) {
		this.owner = owner;
		this.recipient = to;
	}

	public PartitionTransferThread(TransferTask owner, boolean forceSend,
			String to) {
		this.owner = owner;
		this.forceSend = forceSend;
		this.recipient = to;
	}

	/**
	 * A forced send ignores cancel; otherwise the recipient is cleared and both the task and the
	 * transfer are cancelled.
	 */
	public void cancel() {
		if (!forceSend) {
			this.recipient = "";
			this.owner.abort();
			transfer.cancel();
		}
	}

	@Override
	public void run() {
		try {
			owner.begin();

			transfer = owner.service.fileTransferManager.createOutgoingGroupFileTransfer(
					recipient, owner.streamId, owner.partitionInfo);
			transfer.openStream();
			Log.i("Partition TransferThread", "send packet " + owner.packetIndex
					+ " to " + recipient);

			// A cancelled or error status ends the run here only for a listening source; for any
			// other source the send is still attempted.
			if ((this.transfer.getStatus() == FileTransfer.Status.cancelled || this.transfer
					.getStatus() == FileTransfer.Status.error)
					&& (this.owner.source instanceof TransferListener)) {
				this.owner.abort();

				((TransferListener) this.owner.source).onSendCancelled(recipient,
						this.owner.packetIndex);
				return;
			}

			// A failing onSendStart is logged and does not stop the send.
			try {
				if (this.owner.source instanceof TransferListener) {
					((TransferListener) this.owner.source)
							.onSendStart(recipient);
				}
			} catch (Exception e) {
				Log.e("group file transfer", e.getMessage(), e);
			}

			try {
				FileInputStream input = new FileInputStream(
						this.owner.source.getFile());
				transfer.sendPartition(input);
			} catch (Exception e) {
				// A failed partition aborts the task.
				this.owner
						.abort();
			}

			// The outcome is decided by status, not by whether sendPartition threw, so a send
			// error above also lands in the cancelled branch.
			if (this.transfer.getStatus() != FileTransfer.Status.complete) {
				this.owner.abort();
				if (this.owner.source instanceof TransferListener) {
					((TransferListener) this.owner.source)
							.onSendCancelled(recipient, this.owner.packetIndex);
				}
			} else {
				this.owner.finish();
				if (this.owner.source instanceof TransferListener) {
					((TransferListener) this.owner.source)
							.onSendComplete(recipient, this.owner.packetIndex);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("group file transfer exception", e.getMessage(), e);
			this.owner.abort();
			if (this.owner.source instanceof TransferListener) {
				((TransferListener) this.owner.source).onSendCancelled(recipient,
						this.owner.packetIndex);
			}
		}
	}
}
