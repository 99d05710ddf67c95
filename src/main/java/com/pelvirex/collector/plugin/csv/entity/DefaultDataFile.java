/*
 * In-memory data file whose name is taken from the last path segment of its id, serving its bytes
 * as a new stream on each call.
 */
package com.pelvirex.collector.plugin.csv.entity;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class DefaultDataFile extends DataFile {
	
	/**
	 * The greedy group consumes every segment up to the last slash, and "name" captures the rest:
	 * "dir/sub/a.csv" gives "a.csv", an id without a slash gives the whole id, and "dir/" gives
	 * "".
	 */
	private Pattern GET_NAME_PATTERN = Pattern.compile("(.*\\/)*(?<name>.*)");

	private byte[] content;

	private String name;

	private String id;

	Matcher matcher;

	/*
	 * @param content file content
	 * 
	 * @param id should be the path to the file
	 */
	public DefaultDataFile(byte[] content, String id) {
		matcher = GET_NAME_PATTERN.matcher(id);
		// matches() is called for its side effect, because group() can only be read after a
		// successful match attempt.
		matcher.matches();
		this.content = content;
		this.name = matcher.group("name");
		this.id = id;
	}

	/**
	 * Name-only form, in which content is left unset.
	 */
	public DefaultDataFile(String id) {
		matcher = GET_NAME_PATTERN.matcher(id);
		matcher.matches();
		this.name = matcher.group("name");
		this.id = id;
	}

	public byte[] getContent() {
		return content;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public InputStream getDataStream() {
		try {
			return IOUtils.toBufferedInputStream(new ByteArrayInputStream(content));
		} catch (IOException e) {
			throw new MIRuntimeException(e);
		}
	}

}
