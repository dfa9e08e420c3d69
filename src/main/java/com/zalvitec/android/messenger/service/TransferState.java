/*
 * Tracks one outgoing file across all of its recipients and decides its final outcome. Each
 * recipient's TransferTask moves from waiting to sending to done or aborted. Start, complete and
 * cancel events arrive through the TransferListener methods, and every complete or cancel event
 * runs checkDone. checkDone reports a result exactly once, when no task is still waiting or
 * sending. A room, when present, gets every event forwarded, and sendThread, when still alive,
 * takes over the success report.
 */
package com.zalvitec.android.messenger.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One file sent to one contact or to the members of a room: a TransferTask per recipient. It
 * hears each recipient's result and, once every recipient is through, reports the file sent or
 * failed. Sends to a room also report through the room's ChatHandler.
 */
class TransferState implements TransferListener {
	final NotificationService service;
	private final long id;
	private final File file;
	final long totalSize;
	private final List<TransferTask> tasks = new ArrayList<TransferTask>();
	private final ChatHandler room;
	/**
	 * Set from cancel() on one thread and read by checkDone and getFileIndex on the sending
	 * threads.
	 */
	private volatile boolean cancelled;
	private volatile boolean finished;
	/**
	 * The room's progress thread; checkDone leaves the success report to it while it is still
	 * alive.
	 */
	FileSendThread sendThread;

	TransferState(NotificationService service, long id, File file, int recipients, ChatHandler room) {
		this.service = service;
		this.id = id;
		this.file = file;
		// Counts the whole file once per recipient so that it matches the sum of each task's
		// getSentBytes; for example, a 2 MB file sent to 3 recipients totals 6 MB.
		this.totalSize = file.length() * recipients;
		this.room = room;
	}

	List<TransferTask> getTasks() {
		return tasks;
	}

	boolean isFinished() {
		return finished;
	}

	long getTotalSize() {
		return totalSize;
	}

	File getFile() {
		return file;
	}

	/**
	 * Stops every recipient's send; the file then counts as cancelled.
	 */
	void cancel() {
		cancelled = true;
		for (TransferTask task : tasks) {
			// A task whose thread already has an open transfer is stopped through that thread; a
			// task that has not got that far is marked aborted directly, so checkDone no longer
			// counts it as pending.
			if (task.thread != null && task.thread.transfer != null) {
				task.thread.cancel();
			} else {
				task.abort();
			}
		}
		// Cancelling may leave no task that will ever report again, so the result is checked here
		// too.
		checkDone();
	}

	public void onSendStart(String recipient) {
		if (room != null) {
			room.onSendStart(recipient);
		}
	}

	public void onSendCancelled(String recipient, int index) {
		if (room != null) {
			room.onSendCancelled(recipient, index);
		}
		checkDone();
	}

	public void onSendComplete(String recipient, int index) {
		if (room != null) {
			room.onSendComplete(recipient, index);
		}
		checkDone();
	}

	/**
	 * Once no task is waiting or sending, reports the file: sent when any recipient took it,
	 * otherwise failed (refused by all, or cancelled).
	 */
	private synchronized void checkDone() {
		if (finished) {
			return;
		}
		int done = 0;
		for (TransferTask task : tasks) {
			if (task.getStatus() == TransferTask.WAITING || task.getStatus() == TransferTask.SENDING) {
				return;
			}
			if (task.getStatus() == TransferTask.DONE) {
				done++;
			}
		}
		// Set before anything is reported, so a checkDone that runs later returns at once.
		finished = true;
		service.activeTransfers.remove(id);
		// One accepted recipient is enough for success: with 3 recipients, 1 done and 2 aborted,
		// and no cancel, the file counts as sent. A cancel turns even a partly delivered file into
		// a failure, and with no tasks at all, done stays 0 and the file fails.
		if (done > 0 && !cancelled) {
			if (sendThread != null && sendThread.isAlive()) {
				// The room's progress runs to its end and reports the file sent; once that progress
				// has given up (after about 45 s) the file is reported here instead.
				sendThread.enableFastMode();
			} else {
				service.notifyTransferResult(file.getAbsolutePath(), "send successfull", id);
			}
		} else {
			String status = cancelled ? "canceled" : "all_reject";
			// Marking the state as cancelled here makes getFileIndex return -1 from now on, even
			// when every recipient refused the file.
			cancelled = true;
			if (room != null) {
				room.onFileSent(file.getAbsolutePath());
			}
			// A one-to-one refusal is reported only as a failed transfer; a recipient status goes
			// out for a room, or when the user cancelled.
			if (room != null || "canceled".equals(status)) {
				service.notifyRecipientStatus(getRecipient(), status, id);
			}
			service.notifyTransferFailed(id, file.getAbsolutePath());
		}
	}

	public long getId() {
		return id;
	}

	public int getFileIndex(String fileName) {
		if (cancelled) {
			return -1;
		}
		return room != null ? room.getFileIndex(fileName) : 0;
	}

	public void onFileSent(String fileName) {
		if (room != null) {
			room.onFileSent(fileName);
		}
	}

	public String getRecipient() {
		return room != null ? room.room : "";
	}
}
