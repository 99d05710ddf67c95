/*
 * Walks a list of rows, where each inner list is handed out as its own iterator. reset() starts a
 * fresh iterator over the kept list.
 */
package com.pelvirex.collector.plugin.iterator;

import java.util.Iterator;
import java.util.List;

public class ListQueryDataIterator extends QueryDataIterator {

	private Iterator<List<Object>> innerIterator;
	private List<List<Object>> data;
	
	
	
	
	public ListQueryDataIterator(List<List<Object>> data) {
		this.data = data;
		this.innerIterator = data.iterator();
	}

	@Override
	public boolean hasNext() {
		return innerIterator.hasNext();
	}

	@Override
	public Iterator<Object> next() {
		return innerIterator.next().iterator();
	}

	@Override
	public void reset() {
		innerIterator = data.iterator();
	}
}
