/*
 * Reads CSV rows from a BufferedReader with opencsv and keeps one row read ahead, so hasNext() can
 * answer without consuming input. The reader is marked at construction, and reset() returns it to
 * that mark, wraps it in a new CSVReader and reads ahead again.
 */
package com.pelvirex.collector.plugin.iterator;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BufferedCsvQueryDataIterator extends QueryDataIterator {
	
	private BufferedReader bufferedReader;
	private CSVReader reader;
	private String[] bufferedLine;
	
	
	
	
	public BufferedCsvQueryDataIterator (BufferedReader reader) throws IOException {
		this.bufferedReader = reader;
		this.bufferedReader.mark(0);
		this.reader = new CSVReader(reader);
		this.bufferedLine = this.reader.readNext();
	}

	@Override
	public boolean hasNext() {
		// A null line means end of input, and an empty array also ends iteration.
		return ((bufferedLine != null) && (bufferedLine.length > 0));
	}

	@Override
	public Iterator<Object> next() {
		Iterator<Object> res = Arrays.asList((Object[]) bufferedLine).iterator();
		
		try {
			bufferedLine = reader.readNext();
		} catch (IOException e) {
			bufferedLine = null;
			throw new RuntimeException(e);
		}
	
		return res;
	}

	@Override
	public void reset() throws IOException {
		bufferedReader.reset();
		reader = new CSVReader(bufferedReader);
		bufferedLine = reader.readNext();
	}

	
	/**
	 * Drains only the rows left from the current position into lists, so rows already taken by
	 * next() are not included and the iterator ends up exhausted.
	 */
	public List<List<Object>> getAllDataAsLists () {
		List<List<Object>> res = new ArrayList<List<Object>>();
		
		while (hasNext()) {
			Iterator<Object> rowIterator = next();
			List<Object> rowRes = new ArrayList<Object>();
			
			while (rowIterator.hasNext()) {
				rowRes.add(rowIterator.next());
			}
			
			res.add(rowRes);
		}
		
		return res;
	}
}
