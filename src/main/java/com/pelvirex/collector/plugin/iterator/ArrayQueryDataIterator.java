/*
 * Walks an Object[][] row by row, handing out each row as an iterator over its cells.
 */
package com.pelvirex.collector.plugin.iterator;

import java.util.Arrays;
import java.util.Iterator;

public class ArrayQueryDataIterator extends QueryDataIterator {

	private Object[][] data;
	private int curPosition;
	
	
	
	public ArrayQueryDataIterator(Object[][] data) {
		this.data = data;
		curPosition = 0;
	}

	@Override
	public boolean hasNext() {
		return curPosition < data.length;
	}

	@Override
	public Iterator<Object> next() {
		// Returns the current row and then advances; a call past the last row indexes out of
		// bounds.
		return Arrays.asList(data[curPosition++]).iterator();
	}

	@Override
	public void reset() {
		curPosition = 0;
	}
}
