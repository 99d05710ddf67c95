/*
 * Abstract file handle giving readers an id, a display name and a stream of the file's bytes.
 */
package com.pelvirex.collector.plugin.csv.entity;

import java.io.InputStream;

public abstract class DataFile {
	
	public abstract String getId();
	
	public abstract String getName();
	
	public abstract InputStream getDataStream();
	
}
