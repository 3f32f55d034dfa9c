package com.calvodex.servicedesk.mailutils;

/**
 * A file that goes with an outgoing mail: attached, or shown in the body by its content id; read
 * from a file on this server, from bytes in memory, or (an inline image) from Base64 text. Made
 * with its Builder.
 */
public class MailAttachment {

	private final String name;
	private final String filePath;
	private final long size;
	private final boolean inline;
	private final String contentId;
	private final String contentType;
	private final boolean byteArrayAttachment;
	private final byte[] contentBytes;
	private final boolean base64EncodedInline;
	private final String base64EncodedInlineString;

	private MailAttachment(Builder builder) {
		this.name = builder.name;
		this.filePath = builder.filePath;
		this.size = builder.size;
		this.inline = builder.inline;
		this.contentId = builder.contentId;
		this.contentType = builder.contentType;
		this.byteArrayAttachment = builder.byteArrayAttachment;
		this.contentBytes = builder.contentBytes;
		this.base64EncodedInline = builder.base64EncodedInline;
		this.base64EncodedInlineString = builder.base64EncodedInlineString;
	}

	public String getName() {
		return name;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getSize() {
		return size;
	}

	public boolean isInline() {
		return inline;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean isByteArrayAttachment() {
		return byteArrayAttachment;
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}

	public boolean isBase64EncodedInline() {
		return base64EncodedInline;
	}

	public String getBase64EncodedInlineString() {
		return base64EncodedInlineString;
	}

	public static class Builder {

		private String name;
		private String filePath;
		private long size;
		private boolean inline;
		private String contentId;
		private String contentType;
		private boolean byteArrayAttachment;
		private byte[] contentBytes;
		private boolean base64EncodedInline;
		private String base64EncodedInlineString;

		/**
		 * The file name the mail shows.
		 */
		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Where the file is on this server.
		 */
		public Builder setFilePath(String filePath) {
			this.filePath = filePath;
			return this;
		}

		/**
		 * In bytes.
		 */
		public Builder setAttachmentSize(long size) {
			this.size = size;
			return this;
		}

		/**
		 * Shown in the body (by its content id) rather than attached.
		 */
		public Builder setIsInline(boolean inline) {
			this.inline = inline;
			return this;
		}

		public Builder setContentId(String contentId) {
			this.contentId = contentId;
			return this;
		}

		public Builder setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		/**
		 * Held in memory (contentBytes) rather than in a file.
		 */
		public Builder setByteArrayAttachment(boolean byteArrayAttachment) {
			this.byteArrayAttachment = byteArrayAttachment;
			return this;
		}

		public Builder setContentBytes(byte[] contentBytes) {
			this.contentBytes = contentBytes;
			return this;
		}

		/**
		 * An inline image given as Base64 text.
		 */
		public Builder setBase64EncodedInline(boolean base64EncodedInline) {
			this.base64EncodedInline = base64EncodedInline;
			return this;
		}

		public Builder setBase64EncodedInlineString(String base64EncodedInlineString) {
			this.base64EncodedInlineString = base64EncodedInlineString;
			return this;
		}

		public MailAttachment build() {
			return new MailAttachment(this);
		}
	}
}
