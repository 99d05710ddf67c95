/*
 * Runs a Pig script as a query and turns its output into a QueryResponse. validate must be called
 * first: it builds the PluginContext that parses the script and opens a server. executeQuery then
 * runs the parsed statements, reads the dumped alias's schema into header columns and copies every
 * result tuple into a row, shutting the server down afterwards.
 */
package com.pelvirex.collector.plugin.pig;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QueryPlugin implementation to run Hadoop Pig jobs. 
 */
@Plugin("hadoop_pig")
public class PigPlugin extends QueryPlugin {

	private PluginContext context;

	private static final Logger LOGGER = LoggerFactory.getLogger(PigPlugin.class);

	public void validate(QueryRequest queryRequest) throws IllegalArgumentException {
		context = new PluginContext(queryRequest);
	}

	@Override
	public QueryResponse executeQuery(QueryRequest queryRequest) {
		QueryResponse response = new QueryResponse();
		try {			
			// Runs the statements parsed during validate, stopping at the first error.
			context.getParser().parseStopOnError(true);
			Schema schema = context.getAliasSchema();

			for (int i = 0; i < schema.size(); ++i) {
				Schema.FieldSchema fieldSchema = schema.getField(i);
				String name = fieldSchema.alias;
				if (name == null) {
					// Unnamed fields get positional names, so an unnamed third column becomes f2.
					name = "f" + i;
				}

				response.addHeaderColumn(name, convertDataType(fieldSchema.type));
			}

			List<List<Object>> data = new ArrayList<List<Object>>();
			Iterator<Tuple> iterator = context.getResultIterator();
			while (iterator.hasNext()) {
				Tuple tuple = iterator.next();
				Object[] row = new Object[tuple.size()];
				for (int i = 0; i < tuple.size(); ++i) {
					row[i] = tuple.get(i);
				}
				data.add(Arrays.asList(row));
			}

			response.setData(data);
			return response;
		} catch (Exception e) {
			LOGGER.error("Got exception: {}", e);
			String msg = e.getCause() != null ? 
				String.format("Error running pig query: %s\nCaused by: %s", e, e.getCause()) :
				String.format("Error running pig query: %s", e);
			return new QueryResponse(new Exception(msg));
		} finally {
			if (context.getServer() != null) {
				context.getServer().shutdown();
			}
		}
	}

	public QueryPlugin getInstance(String jobType) {
		return jobType.equals(getPluginName()) ? new PigPlugin() : null;
	}

	/**
	 * INTEGER and LONG map to INTEGER, FLOAT and DOUBLE to DECIMAL, and every other Pig type, such
	 * as chararray or bag, to TEXT.
	 */
	private static ParameterType convertDataType(int pigType) {
		switch (pigType) {
		case DataType.INTEGER:
		case DataType.LONG:
			return ParameterType.INTEGER;
		case DataType.FLOAT:
		case DataType.DOUBLE:
			return ParameterType.DECIMAL;
		default:
			return ParameterType.TEXT;
		}
	}
}
