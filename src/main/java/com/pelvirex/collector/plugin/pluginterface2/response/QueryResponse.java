package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table of data: typed header and rows, serialized as {"header":[{"name","type"}],"data":[[..]]}.
 * The filters are the request parameters the rows were fetched with.
 */
public class QueryResponse extends DataResponse implements Iterable<List<Object>> {

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class HeaderEntry {
		private String name;
		private ParameterType type;
	}

	private List<HeaderEntry> header;
	private List<List<Object>> data;
	private transient List<RequestParameter> filters = new ArrayList<>();

	public QueryResponse() {
		this(new ArrayList<HeaderEntry>(), new ArrayList<List<Object>>());
	}

	public QueryResponse(List<HeaderEntry> header, List<List<Object>> data) {
		this.header = header;
		this.data = data;
	}

	@Override
	public byte[] serialize() throws SerializationException {
		return serializeAsJson();
	}

	public boolean isEmpty() {
		return data == null || data.isEmpty();
	}

	/**
	 * Adds a column with the same value in every row, at the first position.
	 */
	public void insertColumn(HeaderEntry headerEntry, Object value) {
		header.add(0, headerEntry);
		for (List<Object> row : data) {
			row.add(0, value);
		}
	}

	@Override
	public Iterator<List<Object>> iterator() {
		return data.iterator();
	}

	public List<HeaderEntry> getHeader() {
		return header;
	}

	public void setHeader(List<HeaderEntry> header) {
		this.header = header;
	}

	public List<List<Object>> getData() {
		return data;
	}

	public void setData(List<List<Object>> data) {
		this.data = data;
	}

	public List<RequestParameter> getFilters() {
		return filters;
	}

	public void setFilters(List<RequestParameter> filters) {
		this.filters = filters;
	}
}
