/*
 * Polls a transfer every 50 ms, sums the bytes its tasks have sent, and reports that as a fraction
 * of the total size. Polling stops when the transfer finishes, has no tasks, or has all its bytes
 * acknowledged.
 */
package com.zalvitec.android.messenger.service;

import android.util.Log;

public class ProgressMonitorThread extends Thread {
	private boolean running = true;
	private TransferState transfer;
	private float threshold = 0.0F;
	final NotificationService service;

	public ProgressMonitorThread(NotificationService service, TransferState transfer) {
		this.service = service;
		this.transfer = transfer;
	}

	private void updateProgress() {
		long ackSize = 0L;
		int cnt = 0;

		if (transfer.getTasks().size() == 0) {
			running = false;
			return;
		}

		for (TransferTask task : transfer.getTasks()) {
			if (task == null) {
				continue;
			}

			if (task.getStatus() == TransferTask.DONE) {
				cnt++;
			}
			ackSize += task.getSentBytes();
		}

		// A zero total size stops the loop here, so the division never runs. Tasks that have sent
		// 100 and 200 of 1000 bytes report 0.3.
		if (!transfer.isFinished() && ackSize < transfer.totalSize) {
			float progress = (float) ackSize
					/ (float) transfer.getTotalSize();

			service.notifyTransferProgress(transfer.getId(), 1, "progress change",
					progress, transfer.getFile().getAbsolutePath());
		} else {
			running = false;
		}
	}

	public void run() {
		while (running) {
			try {
				updateProgress();
				sleep(50L);
			} catch (Exception e) {
				Log.e("group file transfer", e.getMessage());
			}
		}
	}

}
