/*
 * Merges query results that were run once per parameter value into a single QueryResponse. Each
 * response carries the RequestParameter list it was run with, and setParametersList must supply it
 * before combine or the name lookups fail with NullPointerException. combine drops empty responses
 * and requires the rest to share the same set of parameter names and the same set of column names.
 * It then adds one column per parameter holding that parameter's first value and gathers every row
 * into one data list.
 */
package com.pelvirex.collector.plugin.response;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.ResponseUtils;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ParametrizedQueryResponse - extends QueryResponse with functionality for
 * combine multiple response to single one.
 */
@Deprecated
public class ParametrizedQueryResponse extends QueryResponse {

	private static Logger log = LoggerFactory.getLogger(ParametrizedQueryResponse.class);

	/**
	 * Stays null until setParametersList is called.
	 */
	private List<RequestParameter> parametersList;

	public ParametrizedQueryResponse setParametersList(List<RequestParameter> parametersList) {
		this.parametersList = parametersList;
		return this;
	}

	public Set<String> getParametersNames() {
		Set<String> res = new HashSet<>();
		for (RequestParameter filter : parametersList) {
			res.add(filter.getFilterName());
		}
		return res;
	}

	/**
	 * Returns the same filter-name set as getParametersNames; these are the names that combine
	 * adds as columns.
	 */
	public Set<String> getNewColumnsNames() {
		Set<String> res = new HashSet<>();
		for (RequestParameter filter : parametersList) {
			res.add(filter.getFilterName());
		}
		return res;
	}

	public Set<String> getHeadersNames() {
		Set<String> res = new HashSet<>();
		for (HeaderEntry header : getHeader()) {
			res.add(header.getName());
		}
		return res;
	}

	/**
	 * Combine multiple responses to single one.
	 * 
	 * @param responses List of ParametrizedQueryResponse.
	 * @return QueryResponse - combined response.
	 */
	public static QueryResponse combine(List<ParametrizedQueryResponse> responses) {
		List<ParametrizedQueryResponse> notEmptyResponses = new ArrayList<>();

		// Select not empty responses
		for (ParametrizedQueryResponse resp : responses) {
			// A response counts as empty if isEmpty says so or it has no header columns. Such
			// responses are only logged and take no part in the checks or the output.
			if (resp.isEmpty() || resp.getHeader().isEmpty()) {
				log.debug("No results for {}", resp.parametersList);
			} else {
				notEmptyResponses.add(resp);
			}
		}

		if (notEmptyResponses.isEmpty()) {
			log.debug("All responses is empty.");
			// With no usable responses, including an empty input list, the result comes from
			// QueryResponse's no-argument constructor.
			return new QueryResponse();
		}

		// Checking structural similarity
		Set<String> paramNames = notEmptyResponses.get(0).getParametersNames();
		Set<String> headerNames = notEmptyResponses.get(0).getHeadersNames();
		// containsAll in both directions compares the names as sets, so order and repeated names
		// are ignored. The first response is also compared with itself, which always passes.
		for (ParametrizedQueryResponse resp : notEmptyResponses) {
			Set<String> tmpParamNames = resp.getParametersNames();
			Set<String> tmpHeaderNames = resp.getHeadersNames();
			if (!paramNames.containsAll(tmpParamNames) || !tmpParamNames.containsAll(paramNames)) {
				log.error("Parameters mismatch. Cannot unite responses");
				throw new MIRuntimeException("Parameters mismatch. Cannot unite responses");
			}
			if (!headerNames.containsAll(tmpHeaderNames) || !tmpHeaderNames.containsAll(headerNames)) {
				log.error("Columns mismatch. Cannot unite responses");
				throw new MIRuntimeException("Columns mismatch. Cannot unite responses");
			}
		}

		// Combine all together. Move responses values to data
		List<List<Object>> data = new ArrayList<>();
		List<String> order = null;
		for (ParametrizedQueryResponse resp : notEmptyResponses) {
			for (RequestParameter filter : resp.parametersList) {
				// insertColumn is called on the input response itself, so the callers' objects
				// receive the extra columns. Only the first value of each parameter is used, and a
				// parameter with no values fails at get(0).
				resp.insertColumn(new HeaderEntry(filter.getFilterName(), null), filter.getFilterValues().get(0));
			}
			// Read after the parameter columns are inserted, so the first response's list fixes
			// the column order for all rows, parameter columns included.
			List<String> own = headerNameList(resp);
			if (order == null) {
				order = own;
			}
			ResponseUtils.addInColumnOrder(data, order, own, resp.getData());
		}
		// Uses the first response's header; rows of the others are rearranged to its column order,
		// since the check above ignored order.
		QueryResponse res = new QueryResponse(notEmptyResponses.get(0).getHeader(), data);

		return res;
	}

	/**
	 * Returns header names in header order, unlike getHeadersNames, which returns an unordered
	 * set.
	 */
	private static List<String> headerNameList(ParametrizedQueryResponse resp) {
		List<String> res = new ArrayList<>();
		for (HeaderEntry header : resp.getHeader()) {
			res.add(header.getName());
		}
		return res;
	}
}
