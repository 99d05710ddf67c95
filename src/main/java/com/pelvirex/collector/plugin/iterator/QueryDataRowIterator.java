/*
 * Base for iterating one row's values, and remove() is rejected with IllegalStateException.
 */
package com.pelvirex.collector.plugin.iterator;

import java.util.Iterator;

public abstract class QueryDataRowIterator implements Iterator<Object> {

	@Override
	public abstract boolean hasNext();

	@Override
	public abstract Object next();

	@Deprecated
	@Override
	public void remove() {
		throw new IllegalStateException("Operation not supported");
	}

}
