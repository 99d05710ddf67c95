/*
 * Represents an S3 object as a DataFile, built from either a listing summary or a fetched object,
 * and reads content through the shared S3FilesLoader. getId and getName read only the summary,
 * while getDataStream buffers the loader's stream fully in memory and wraps IOException in
 * MIRuntimeException.
 */
package com.pelvirex.collector.plugin.csv.entity;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.csv.loader.S3FilesLoader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * One constructor sets the summary and the other the object, so each instance has only one of
 * them.
 */
public class S3DataFile extends DataFile{
	
	private S3FilesLoader s3Loader;
	
	private S3ObjectSummary objectSummary;
	
	private S3Object object;

	public S3DataFile(S3FilesLoader s3Loader, S3ObjectSummary s3ObjectSummary) {
		this.s3Loader = s3Loader;
		this.objectSummary = s3ObjectSummary;
	}
	
	public S3DataFile(S3FilesLoader s3Loader, S3Object object) {
		this.s3Loader = s3Loader;
		this.object = object;
	}

	@Override
	public String getId() {
		return String.format("s3://%s/%s", objectSummary.getBucketName(), objectSummary.getKey());
	}

	@Override
	public String getName() {
		// The name is the full object key, prefixes included.
		return objectSummary.getKey();
	}

	@Override
	public InputStream getDataStream() {
		try {
			// The object is checked first because the object constructor leaves the summary null.
			if(object != null) {
				return IOUtils.toBufferedInputStream(s3Loader.getObjectInputStream(object));
			}
			return IOUtils.toBufferedInputStream(s3Loader.getObjectInputStream(objectSummary));
		} catch (IOException ioe) {
			throw new MIRuntimeException(ioe);
		}
	}

}
