// Stand-in for the mail server the app talks to: an attachment or an uploaded file.
package mailserver;

/** A file kept on the server, with a server-wide id. */
class StoredFile {
	final long id;
	final String fileName;
	final String fileType;
	final byte[] data;

	StoredFile(long id, String fileName, String fileType, byte[] data) {
		this.id = id;
		this.fileName = fileName;
		this.fileType = fileType;
		this.data = data;
	}
}
