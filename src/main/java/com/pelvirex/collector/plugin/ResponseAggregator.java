/*
 * Groups the rows of a QueryResponse by their dimension values and replaces them with one row per
 * group of aggregate results. calculateAggregates removes duplicate aggregates, turns rows into
 * name-to-value records with buildRecords, and feeds each record into one AggregateResult per
 * group and aggregate. buildResultData then rewrites the data, and updateHeaders rebuilds the
 * header in the same column order. updateHeaders reads the original header, so it must run last.
 */
package com.pelvirex.collector.plugin;

import com.pelvirex.collector.plugin.QueryResponse.HeaderEntry;
import com.pelvirex.collector.plugin.aggregates.Aggregate;
import com.pelvirex.collector.plugin.aggregates.AggregateKey;
import com.pelvirex.collector.plugin.aggregates.AggregateResult;
import com.pelvirex.collector.plugin.aggregates.AggregateResultFactory;
import com.pelvirex.collector.plugin.aggregates.AggregateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseAggregator {
	static Logger logger = LoggerFactory.getLogger(ResponseAggregator.class);

	public void calculateAggregates(QueryResponse queryResponse,
			List<Aggregate> aggregates, List<String> dimensions) throws Exception {
		AggregateResultFactory aggregateResultFactory = new AggregateResultFactory();
		// Duplicates are detected by toString(), which is also the result column name;
		// LinkedHashMap keeps the first occurrence in request order, so two aggregates with equal
		// string forms yield one column.
		Map<String, Aggregate> distinctAggregates = new LinkedHashMap<String, Aggregate>();
		for(Aggregate aggregate : aggregates){
			if(!distinctAggregates.containsKey(aggregate.toString())){
				distinctAggregates.put(aggregate.toString(), aggregate);
			}
		}
		aggregates = new ArrayList<Aggregate>(distinctAggregates.values());
		// records contains name-value map for each record
		List<Map<String, Object>> records = buildRecords(queryResponse.getHeader(), queryResponse.getData());
		// result contains aggregated data - 1st key - name-value map for aggregation keys (values for dimensions)
		// 2nd key  - aggregation key (FUNCTION(field)), value - aggregation result
		Map<AggregateKey, Map<String, AggregateResult>> result = new HashMap<AggregateKey, Map<String,AggregateResult>>();
		for(Map<String, Object> record : records){
			// Grouping relies on AggregateKey equality: records with equal values for the
			// dimensions must give equal keys.
			AggregateKey key = new AggregateKey(record, dimensions);
			Map<String, AggregateResult> aggregatedValues;
			if(result.containsKey(key)){
				aggregatedValues = result.get(key);
			} else {
				aggregatedValues = new LinkedHashMap<String, AggregateResult>();
				result.put(key, aggregatedValues);
			}

			for(Aggregate aggregate : aggregates){
				String aggregateKey = aggregate.toString();
				Object value = record.get(aggregate.getField());
				AggregateResult aggregateResult;
				if(aggregatedValues.containsKey(aggregateKey)){
					aggregateResult = aggregatedValues.get(aggregateKey);
				}
				else {
					// Created on a group's first record, so each group and aggregate gets its own
					// accumulator.
					aggregateResult = aggregateResultFactory.create(aggregate.getType());
					aggregatedValues.put(aggregateKey, aggregateResult);
				}
				aggregateResult.iterate(value);
			}
		}

		// transform aggregation result data to queryResponse.data
		queryResponse.setData(buildResultData(result));

		// update query response header
		updateHeaders(queryResponse, aggregates, dimensions);
	}

	/**
	 * Each row is the key values from getKeys() followed by the results in inner-map insertion
	 * order, which equals the de-duplicated aggregate order used for the header. Group order
	 * follows HashMap iteration and is unspecified.
	 */
	private List<List<Object>> buildResultData(
			Map<AggregateKey, Map<String, AggregateResult>> result) {
		List<List<Object>> data = new ArrayList<List<Object>>();
		for(Entry<AggregateKey, Map<String, AggregateResult>> entry : result.entrySet()){
			List<Object> row = new LinkedList<Object>();
			row.addAll(entry.getKey().getKeys());
			for(Entry<String, AggregateResult> aggregateEntry : entry.getValue().entrySet()){
				row.add(aggregateEntry.getValue().getResult());
			}
			data.add(row);
		}
		return data;
	}

	private void updateHeaders(QueryResponse queryResponse,
			List<Aggregate> aggregates, List<String> dimensions) throws Exception {
		Map<String, HeaderEntry> initialHeaders = new HashMap<String, HeaderEntry>();
		for(HeaderEntry entry : queryResponse.getHeader()){
			initialHeaders.put(entry.getName(), entry);
		}
		// Headers were indexed by name first because the list is replaced here and rebuilt as
		// dimensions, then aggregates, matching the row layout.
		queryResponse.setHeader(new ArrayList<HeaderEntry>());
		for(String dimension : dimensions){
			HeaderEntry entry = initialHeaders.get(dimension);
			if(entry != null){
				queryResponse.addHeaderColumn(dimension, entry.getType());
			}
			else {
				throw new Exception("Unknown dimension " + dimension);
			}
		}
		for(Aggregate aggregate : aggregates){
			String aggregateColumnName = aggregate.toString();
			// COUNT_ALL is typed INTEGER without looking up its field.
			if(aggregate.getType() == AggregateType.COUNT_ALL){
				queryResponse.addHeaderColumn(aggregateColumnName, ParameterType.INTEGER);
			} else {
				HeaderEntry entry = initialHeaders.get(aggregate.getField());
				if(entry != null){
					ParameterType type = entry.getType();
					// An average of integers can be fractional, so AVG over an INTEGER column is
					// typed DECIMAL.
					if(AggregateType.AVG.equals(aggregate.getType()) && ParameterType.INTEGER.equals(entry.getType()))
					{
						type = ParameterType.DECIMAL;
					}
					queryResponse.addHeaderColumn(aggregateColumnName, type);
				}
				else {
					throw new Exception("Unknown aggregate field " + aggregate.getField());
				}
			}

		}
	}

	/**
	 * Pairs row values with header names by position, so a row shorter than the header throws
	 * IndexOutOfBoundsException and extra values are dropped; a repeated header name keeps its
	 * last value.
	 */
	private List<Map<String, Object>> buildRecords(
			List<HeaderEntry> initialHeader, List<List<Object>> initialData) {
		List<Map<String, Object>> records = new ArrayList<Map<String,Object>>();
		for(List<Object> row : initialData){
			Map<String, Object> record = new LinkedHashMap<String, Object>();
			for(int i=0;i<initialHeader.size();i++){
				HeaderEntry header = initialHeader.get(i);
				record.put(header.getName(), row.get(i));
			}
			records.add(record);
		}
		return records;
	}
}
