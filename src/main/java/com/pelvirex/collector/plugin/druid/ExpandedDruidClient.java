/*
 * Used when no JSON query was given. It builds a group-by query from the settings, runs it through
 * the inherited executeQuery, and then passes the response to QueryResponseCalculator. Any failure
 * in that last step becomes MIRuntimeException.
 */
package com.pelvirex.collector.plugin.druid;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.druid.entity.DruidAggregation;
import com.pelvirex.collector.plugin.druid.entity.DruidGroupByQuery;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandedDruidClient extends DruidClient {
	private static Logger logger = LoggerFactory.getLogger(ExpandedDruidClient.class);

	public ExpandedDruidClient(DruidSettings settings) {
		super(settings);
	}

	@Override
	public DataCollectorResponse getQuery() {
		String query = generateQuery();

		QueryResponse response = (QueryResponse) super.executeQuery(query);

		QueryResponseCalculator calculator = new QueryResponseCalculator(super.settings);

		try {
			response = (QueryResponse) calculator.calculate(response);
		} catch (Exception e) {
			logger.error("can not calculate response");
			throw new MIRuntimeException("can not calculate response");
		}

		return response;
	}

	/**
	 * The datasource and the interval come from the two halves of the external report id, and the
	 * dimensions come from settings. The count longSum aggregation is the same one
	 * getReportMetadata sends.
	 */
	private String generateQuery() {
		DruidGroupByQuery druidGroupByQuery = new DruidGroupByQuery();

		druidGroupByQuery.setDataSource(settings.getExternalReportId());

		druidGroupByQuery.setDimensions(settings.getDimensions());

		DruidAggregation aggregation = new DruidAggregation();
		aggregation.setType("longSum");
		aggregation.setName("countAggregation");
		aggregation.setFieldName("count");
		druidGroupByQuery.setAggregations(Arrays.asList(aggregation));

		druidGroupByQuery.setIntervals(Arrays.asList(settings.getExternalReportInterval()));

		String query = gson.toJson(druidGroupByQuery);
		return query;
	}

}
