/*
 * Base response that records an output file name and deletes that file, if it exists, when the
 * object is finalized, at most once.
 */
package com.pelvirex.collector.plugin;

import java.io.File;

@Deprecated
public abstract class ServiceResponse implements IServiceResponse {
	private transient String filename;
	private transient boolean collected = false;

	@Override
	public abstract byte[] serialize() throws com.pelvirex.collector.exception.SerializationException;
	
	@Override
	public abstract ResponseCode getResponseCode();
	
	@Override
	public abstract String getMessage();

	public void setFilename(final String filename) {
		this.filename = filename;
		// A name without a trailing dot-and-word-characters extension gets the content type's
		// extension appended; a null name throws NullPointerException.
		if (!this.filename.matches("^.*\\.\\w+$")) {
			this.filename += getContentType().getExtension();
		}
	}
	
	@Override
	public String getFilename() {
		return filename;
	}
	
	private void cleanUp() {
		if (filename != null) {
			File f = new File(filename);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	@Override
	public void finalize() {
		if (!collected) {
			cleanUp();
			collected = true;
		}
	}
}
