/*
 * Data file backed by a local File that reads the whole file into memory on each stream request.
 * Its id and name come back null.
 */
package com.pelvirex.collector.plugin.csv.entity;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LocalSystemDataFile extends DataFile {

	private File file;

	public LocalSystemDataFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public InputStream getDataStream() {
		// toBufferedInputStream copies the whole file into memory, so the returned stream stays
		// readable after try-with-resources closes the FileInputStream.
		try (FileInputStream in = new FileInputStream(file)) {
			return IOUtils.toBufferedInputStream(in);
		} catch (IOException e) {
			throw new MIRuntimeException(e);
		}
	}

}
