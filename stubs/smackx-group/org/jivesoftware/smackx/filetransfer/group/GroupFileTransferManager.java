/*
 * Stand-in for Smack's group file transfer, which no Smack release ships: written for this app
 * from its calls, on top of Smack 3.2.1's own file transfer.
 */
package org.jivesoftware.smackx.filetransfer.group;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;

/**
 * A FileTransferManager that also sends one file to several recipients: each recipient gets its
 * own stream-initiation offer, all offers of one group send carry the same group stream id as
 * their description, so a receiver can tell which send (for example which room) an offer belongs
 * to. Incoming offers are handled as by FileTransferManager.
 */
public class GroupFileTransferManager extends FileTransferManager {
	private final Connection connection;

	public GroupFileTransferManager(Connection connection) {
		super(connection);
		this.connection = connection;
	}

	/**
	 * Creates the transfer of one partition of a group send to userID, a full Jabber id.
	 */
	public GroupOutgoingFileTransfer createOutgoingGroupFileTransfer(String userID, String streamId,
			PartitionInfo partitionInfo) {
		if (userID == null || StringUtils.parseResource(userID).length() == 0) {
			throw new IllegalArgumentException("The recipient must be a full Jabber id: " + userID);
		}
		FileTransferNegotiator negotiator = FileTransferNegotiator.getInstanceFor(connection);
		return new GroupOutgoingFileTransfer(connection.getUser(), userID,
				negotiator.getNextStreamID(), negotiator, streamId, partitionInfo);
	}
}
