/*
 * Holds the state of a single recipient's send: a status that only moves forward, plus the stream
 * and partition data the send thread uses. TransferState polls getStatus to decide when the whole
 * file is finished and sums getSentBytes to show progress.
 */
package com.zalvitec.android.messenger.service;

import org.jivesoftware.smackx.filetransfer.group.GroupOutgoingFileTransfer;
import org.jivesoftware.smackx.filetransfer.group.PartitionInfo;

/**
 * The send of one file to one recipient, run by a PartitionTransferThread. Status 0 waiting,
 * 1 sending, 2 done, 3 aborted.
 */
class TransferTask {
	static final int WAITING = 0;
	static final int SENDING = 1;
	static final int DONE = 2;
	static final int ABORTED = 3;

	final NotificationService service;
	final TransferState source;
	final String streamId;
	final PartitionInfo partitionInfo;
	final int packetIndex;
	/**
	 * Written by the sending thread and by cancel(), and read by TransferState on other threads.
	 */
	private volatile int status = WAITING;
	PartitionTransferThread thread;

	TransferTask(NotificationService service, TransferState source, String streamId,
			PartitionInfo partitionInfo, int packetIndex) {
		this.service = service;
		this.source = source;
		this.streamId = streamId;
		this.partitionInfo = partitionInfo;
		this.packetIndex = packetIndex;
	}

	void begin() {
		status = SENDING;
	}

	void finish() {
		// A task that was aborted stays aborted even if its thread later finishes, so a cancel is
		// never turned back into a success.
		if (status != ABORTED) {
			status = DONE;
		}
	}

	void abort() {
		status = ABORTED;
	}

	int getStatus() {
		return status;
	}

	/**
	 * Bytes the recipient has taken so far; a finished task counts the whole file.
	 */
	long getSentBytes() {
		// Returning the full partition size for a done task lets the progress of all tasks add up
		// to TransferState's total size.
		if (status == DONE) {
			return partitionInfo.getFileSize();
		}
		GroupOutgoingFileTransfer transfer = thread != null ? thread.transfer : null;
		// Smack counts -1 until the stream is open.
		return transfer != null ? Math.max(0L, transfer.getBytesSent()) : 0L;
	}
}
