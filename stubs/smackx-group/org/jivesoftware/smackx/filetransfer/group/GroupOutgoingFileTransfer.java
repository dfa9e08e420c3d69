/*
 * Stand-in for Smack's group file transfer, which no Smack release ships: written for this app
 * from its calls, on top of Smack 3.2.1's own file transfer.
 */
package org.jivesoftware.smackx.filetransfer.group;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * One recipient's share of a group send. openStream offers the file and waits for the answer;
 * sendPartition then writes the file's bytes. A refused offer ends as cancelled, any other failure
 * as error.
 */
public class GroupOutgoingFileTransfer extends OutgoingFileTransfer {
	private final String groupStreamId;
	private final PartitionInfo partitionInfo;
	private OutputStream out;

	protected GroupOutgoingFileTransfer(String initiator, String target, String streamID,
			FileTransferNegotiator negotiator, String groupStreamId, PartitionInfo partitionInfo) {
		super(initiator, target, streamID, negotiator);
		this.groupStreamId = groupStreamId;
		this.partitionInfo = partitionInfo;
	}

	/**
	 * Offers the file to the recipient and blocks until the offer is accepted, refused or times
	 * out.
	 */
	public void openStream() {
		try {
			out = sendFile(partitionInfo.getFileName(), partitionInfo.getFileSize(), groupStreamId);
		} catch (XMPPException e) {
			setException(e);
			setStatus(getStatus() == Status.refused ? Status.cancelled : Status.error);
		}
		if (out == null && getStatus() != Status.cancelled) {
			setStatus(Status.error);
		}
	}

	/**
	 * Writes the whole input to the opened stream and closes both. Does nothing when the offer
	 * was not accepted.
	 */
	public void sendPartition(InputStream in) throws XMPPException {
		if (out == null) {
			return;
		}
		try {
			setStatus(Status.in_progress);
			writeToStream(in, out);
			if (getStatus() == Status.in_progress) {
				setStatus(Status.complete);
			}
		} catch (XMPPException e) {
			setStatus(Status.error);
			setException(e);
			throw e;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
