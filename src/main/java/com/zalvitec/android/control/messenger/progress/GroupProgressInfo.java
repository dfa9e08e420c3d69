/*
 * A plain holder that keeps any jid, name, status or progress exactly as given, with no range
 * checks. GroupSendFileLayout reads the jid, name and progress from it, so a progress of 0.5
 * becomes 50 on its 100-step bar.
 */
package com.zalvitec.android.control.messenger.progress;

/**
 * Transfer state of one recipient of a file sent to a group: the recipient's jid and display
 * name, the progress as a fraction from 0 to 1, and the status text saved with it (may be null).
 */
public class GroupProgressInfo {

	private String jid;
	private String name;
	private float progress;
	private String status;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
