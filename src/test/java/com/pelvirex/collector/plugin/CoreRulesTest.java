package com.pelvirex.collector.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.pelvirex.collector.plugin.dimensions.DateConstants;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.filter.Filter;
import com.pelvirex.collector.plugin.jdbc.JDBCQuery;
import com.pelvirex.collector.plugin.pluginterface2.RequestDispatcher;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.PluginResolver;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.settings.DataLocale;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.SettingsFactory;
import com.pelvirex.collector.plugin.types.DataFieldFactory;

/**
 * The rules the core's jobs rest on: request parsing, response serialization, settings injection,
 * command names and dispatch.
 */
public class CoreRulesTest {

	@Test
	public void requestParsingFillsPropertiesParamsAndCommand() {
		QueryRequest request = QueryRequest.fromJson("{\"type\":\"jdbc\",\"query\":\"select :Id\","
				+ "\"connectionParams\":{\"jdbcDriver\":\"d\",\"username\":\"u\",\"password\":\"p\"},"
				+ "\"variables\":[{\"name\":\"Id\",\"type\":\"INTEGER\",\"value\":\"7\"}],\"queryType\":\"connection validation\"}");
		assertEquals("d", request.getPluginProperty("jdbcDriver"));
		assertEquals("u", request.getUsername());
		assertEquals("p", request.getPassword());
		assertTrue(request.isTest());
		assertEquals("select 7", request.getInterpolatedQuery());
		assertEquals(CommandType.query, request.getCommand());

		assertEquals(CommandType.getImage, QueryRequest.fromJson("{\"fetch_type\":\"image\"}").getCommand());
		assertEquals(CommandType.getSchema, QueryRequest.fromJson("{\"query\":\"command = getSchema\"}").getCommand());
		assertEquals(QueryType.ELEMENT_DATA, QueryRequest.fromJson("{\"queryType\":\"whatever\"}").getQueryType());
	}

	@Test
	public void interpolationQuotesTextAndBindsInOrder() {
		QueryRequest request = QueryRequest.fromJson("{\"query\":\"select * from t where a = :name and b = :n and c = \\\\:name\","
				+ "\"queryParams\":{\"n\":{\"type\":\"INTEGER\",\"value\":\"3\"},\"name\":{\"type\":\"TEXT\",\"value\":\"O'Hara\"}}}");
		assertEquals("select * from t where a = 'O''Hara' and b = 3 and c = \\:name", request.getInterpolatedQuery());
		assertEquals(Arrays.asList("name", "n"), request.getVariableBindList());
	}

	@Test
	public void commandNamesAndAliases() {
		assertEquals(CommandType.getObjects, CommandType.fromString("getreports"));
		assertEquals(CommandType.getCSV, CommandType.fromString("csv"));
		try {
			CommandType.fromString("dropEverything");
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().startsWith("Command must be"));
		}
	}

	@Test
	public void queryResponseSerializesHeaderAndRows() throws Exception {
		com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse response =
				new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse();
		response.getHeader().add(new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry("a", ParameterType.INTEGER));
		response.getData().add(new ArrayList<Object>(Arrays.asList(1L)));
		response.insertColumn(new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry("region", ParameterType.TEXT), "north");
		assertEquals("{\"header\":[{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"a\",\"type\":\"INTEGER\"}],\"data\":[[\"north\",1]]}",
				new String(response.serialize(), "UTF-8"));
		StatusResponse failure = new StatusResponse(new RuntimeException("1\n2\n3\n4\n5\n6\n7"));
		assertEquals("{\"error\":\"1\\n2\\n3\\n4\\n5\"}", new String(failure.serialize(), "UTF-8"));
	}

	@Test
	public void settingsTakeQueryParamsFirstAndCollectEveryFault() throws Exception {
		QueryRequest request = QueryRequest.fromJson("{\"query\":\"paramport = 99\\nfields = a, b\\nlimit = 5\","
				+ "\"pluginProperties\":{\"port\":\"80\",\"datalocale\":\"eu\",\"image_width\":\"\"}}");
		PluginSettings settings = SettingsFactory.createSettings(PluginSettings.class, request, JDBCQuery.class);
		assertEquals(99, settings.getPort());
		assertEquals(DataLocale.EU, settings.getLocaleParameter());
		assertEquals(940, settings.getImageWidth());
		assertEquals(Arrays.asList("a", "b"), settings.getDimensions());
		assertEquals(5, settings.getLimit());

		QueryRequest bad = QueryRequest.fromJson("{\"pluginProperties\":{\"port\":\"70000\",\"image_width\":\"wide\"}}");
		try {
			SettingsFactory.createSettings(PluginSettings.class, bad, JDBCQuery.class);
			fail();
		} catch (Exception expected) {
			String message = expected.getMessage();
			assertTrue(message, message.contains("port") && message.contains("image_width"));
		}
	}

	@Test
	public void dispatchTurnsEveryFailureIntoStatus() throws Exception {
		QueryRequest request = QueryRequest.fromJson("{\"type\":\"JDBC\",\"query\":\"select 1\",\"pluginProperties\":{\"a\":\"b\"}}");
		JDBCQuery plugin = (JDBCQuery) PluginResolver.getPluginV2("JDBC", request);
		DataCollectorResponse unsupported = RequestDispatcher.dispatch(CommandType.getImage, plugin);
		assertEquals("Current command is not supported by this plugin.", ((StatusResponse) unsupported).getError());
		DataCollectorResponse invalid = RequestDispatcher.dispatch(CommandType.query, plugin);
		assertEquals("The 'jdbcDriver' connection parameter must be set", ((StatusResponse) invalid).getError());
		DataCollectorResponse filters = RequestDispatcher.dispatch(CommandType.getFilters, plugin);
		assertEquals("Passed command is not supported by DataCollector.", ((StatusResponse) filters).getError());
		assertFalse(new String(filters.serialize(), "UTF-8").contains("info"));
		assertNull(((StatusResponse) RequestDispatcher.dispatch(CommandType.getLogs, plugin)).getServerInfo());
	}

	/**
	 * AND binds tighter than OR, an average divides by the numbers it sums, and a comma is no US
	 * decimal mark: "1,5" is not 15.
	 */
	@Test
	public void filterPrecedenceAverageAndUsDecimals() throws Exception {
		QueryRequest request = QueryRequest.fromJson("{\"query\":\"filter=a == 1 and b == 2 or c == 3\"}");
		PluginSettings settings = SettingsFactory.createSettings(PluginSettings.class, request, JDBCQuery.class);
		com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse response =
				new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse();
		for (String name : new String[] {"a", "b", "c"}) {
			response.getHeader().add(new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry(name, ParameterType.INTEGER));
		}
		response.getData().add(new ArrayList<Object>(Arrays.asList(0L, 0L, 3L)));
		response.getData().add(new ArrayList<Object>(Arrays.asList(1L, 2L, 0L)));
		response.getData().add(new ArrayList<Object>(Arrays.asList(1L, 0L, 0L)));
		response.getData().add(new ArrayList<Object>(Arrays.asList(1L, null, 0L)));
		assertEquals("[[0, 0, 3], [1, 2, 0]]", new QueryResponseCalculator(settings).calculate(response).getData().toString());
		PluginSettings average = SettingsFactory.createSettings(PluginSettings.class,
				QueryRequest.fromJson("{\"query\":\"dimensions=a\\nmetrics=avg(b)\"}"), JDBCQuery.class);
		assertEquals("[[1, 1.0], [0, 0.0]]", new QueryResponseCalculator(average).calculate(response).getData().toString());

		assertEquals("1,5", DataFieldFactory.getDataField("1,5").getObject());
	}

	/** Filters parsed on several threads at once each keep their own tokens. */
	@Test
	public void filtersParsedOnSeveralThreadsKeepTheirOwnOrder() throws Exception {
		String[] filters = {"a == 1 and b == 2", "c == 3 or d == 4 or e == 5"};
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<List<String>>> results = new ArrayList<>();
		for (int i = 0; i < 4000; i++) {
			String filter = filters[i % 2];
			results.add(pool.submit(() -> {
				Filter parsed = new Filter();
				parsed.parseFilters(filter, null);
				return parsed.getPolishNotation();
			}));
		}
		for (int i = 0; i < results.size(); i++) {
			assertEquals(i % 2 == 0 ? "[a == 1, b == 2, AND]" : "[c == 3, d == 4, OR, e == 5, OR]", results.get(i).get().toString());
		}
		pool.shutdown();
	}

	/** LAST WEEK from the last days of a year starts in that year's December, not a year back. */
	@Test
	public void lastWeekAcrossTheNewYear() {
		assertEquals("2024-12-22 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(DateConstants.LAST_WEEK.getDate("2024-12-30 10:00:00")));
	}
}
