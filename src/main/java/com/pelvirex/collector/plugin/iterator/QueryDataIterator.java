/*
 * Base for row-by-row access to query data, where each next() yields one row as an iterator over
 * its cells and reset() goes back to the first row. The static getInstance overloads pick the
 * subclass from the source type: list, array or CSV reader.
 */
package com.pelvirex.collector.plugin.iterator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public abstract class QueryDataIterator implements Iterator<Iterator<Object>> {

	@Override
	public abstract boolean hasNext();

	@Override
	public abstract Iterator<Object> next();

	
	public abstract void reset() throws IOException;
	
	
	@Deprecated
	@Override
	public void remove() {
		throw new IllegalStateException("Operation not supported");
	}

	
	
	
	public static QueryDataIterator getInstance(List<List<Object>> data) {
		return new ListQueryDataIterator(data);
	}
	
	public static QueryDataIterator getInstance (Object[][] data) {
		return new ArrayQueryDataIterator(data);
	}
	
	public static QueryDataIterator getInstance (BufferedReader reader) throws IOException {
		return new BufferedCsvQueryDataIterator(reader);
	}

}
