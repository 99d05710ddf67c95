package com.pelvirex.collector.plugin;

/**
 * Defines the format of the buffer. Used to abstract storage of different
 * formats.
 * 
 *
 */
public enum ContentType {
	/**
	 * Each constant pairs a MIME type with a file extension; TAR_GZ uses the two-part extension
	 * ".tar.gz".
	 */
	JSON("application/json", ".json"), AVRO("application/x-avro", ".avro"), XML("application/xml",
			".xml"), PROTOBUF("application/x-protobuf", ".proto"), PDF("application/pdf",
					".pdf"), PNG("image/png", ".png"), GZ("application/x-gzip", ".gz"), CSV("application/csv",
							".csv"), TAR_GZ("application/x-tar", ".tar.gz");

	/**
	 * Returns the correct content type based on mime type.
	 * 
	 * @throws Exception if no content type has the given mime type
	 */
	public static ContentType fromMimeType(String s) throws Exception {
		// Linear match on the exact MIME string; comparison is case-sensitive, and a null argument
		// matches nothing and throws.
		for (final ContentType c : values()) {
			if (c.mimeType.equals(s))
				return c;
		}
		throw new Exception("No MI Content Type corresponds to mimeType of " + s);
	}

	String mimeType;

	String extension;

	ContentType(String mimeType, String extension) {
		this.mimeType = mimeType;
		this.extension = extension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getExtension() {
		return extension;
	}
}
