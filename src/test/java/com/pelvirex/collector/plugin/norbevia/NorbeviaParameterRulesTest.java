package com.pelvirex.collector.plugin.norbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.Parameter;
import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterDataTypeEnum;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.norbevia.filters.claimer.NorbeviaHtmlParameterClaimer;
import com.pelvirex.collector.plugin.norbevia.filters.handler.NorbeviaParameterHandler;

/**
 * The rules by which report parameters get their values: type checks and conversions of user values,
 * defaults for required parameters, and the prompt page they are read from.
 */
public class NorbeviaParameterRulesTest {
	static final String NO_PROMPTS = "<!DOCTYPE HTML><html><body><FORM></FORM></body></html>";

	static Parameter parameter(String name, ParameterDataTypeEnum type, boolean optional) {
		Parameter parameter = new Parameter();
		parameter.setName(name);
		parameter.setType(type);
		parameter.setCapabilities(optional ? new ParameterCapabilityEnum[] { ParameterCapabilityEnum.optional } : new ParameterCapabilityEnum[0]);
		return parameter;
	}

	static List<String> uses(List<BaseParameter> parameters) {
		List<String> uses = new ArrayList<>();
		for (BaseParameter parameter : parameters) {
			uses.add(parameter.getName() + "=" + ((SimpleParmValueItem) parameter.getValues()[0]).getUse());
		}
		return uses;
	}

	static List<BaseParameter> handle(List<BaseParameter> report, ExternalFilterCriteria... filters) throws Exception {
		return new NorbeviaParameterHandler(report, new ArrayList<>(Arrays.asList(filters)), new NorbeviaHtmlParameterClaimer(NO_PROMPTS))
				.getReportParameters();
	}

	@Test
	public void requiredParametersWithoutPromptGetTheirTypeDefault() throws Exception {
		List<BaseParameter> report = Arrays.asList(parameter("from", ParameterDataTypeEnum.xsdDate, false),
				parameter("count", ParameterDataTypeEnum.xsdInt, false), parameter("note", ParameterDataTypeEnum.xsdString, true));
		assertEquals(Arrays.asList("from=2010-01-01", "count=1"), uses(handle(report)));
	}

	@Test
	public void userValuesAreCheckedAndDatesConvertedByType() throws Exception {
		List<BaseParameter> report = Arrays.asList(parameter("at", ParameterDataTypeEnum.xsdDateTime, true),
				parameter("count", ParameterDataTypeEnum.xsdInt, true));
		assertEquals(Arrays.asList("at=2024-03-15T10:20:00.000"), uses(handle(report, new ExternalFilterCriteria("at", "2024-03-15 10:20:00"))));
		try {
			handle(report, new ExternalFilterCriteria("count", "many"));
			fail();
		} catch (Exception e) {
			assertEquals("Incorrect parameter value 'many'. Expected type is 'Int'. ", e.getMessage());
		}
		// A parameter with no prompt keeps its value when another parameter has one.
		String page = "<!DOCTYPE HTML><html><body><FORM><div class=\"clsSelect pv\"></div><script>var prompt = "
				+ "{\"@parameter\": \"region\", \"@useValue\": \"N\", \"@displayValue\": \"North\"};</script></FORM></body></html>";
		List<BaseParameter> prompted = Arrays.asList(parameter("region", ParameterDataTypeEnum.xsdString, true),
				parameter("count", ParameterDataTypeEnum.xsdInt, true));
		assertEquals(Arrays.asList("region=N", "count=5"), uses(new NorbeviaParameterHandler(prompted, new ArrayList<>(Arrays.asList(
				new ExternalFilterCriteria("region", "North"), new ExternalFilterCriteria("count", "5"))), new NorbeviaHtmlParameterClaimer(page))
				.getReportParameters()));
	}

	@Test
	public void aFilterThatNamesNoReportParameterFails() throws Exception {
		try {
			handle(Arrays.asList(parameter("count", ParameterDataTypeEnum.xsdInt, true)), new ExternalFilterCriteria("Nope", "1"));
			fail();
		} catch (Exception e) {
			assertEquals("Not found 'Nope' report parameter!", e.getMessage());
		}
	}

	@Test
	public void aPageThatIsNotHtmlIsRefused() {
		try {
			new NorbeviaHtmlParameterClaimer("<html><body>no doctype</body></html>");
			fail();
		} catch (Exception e) {
			assertEquals("HTML page is empty or invalid", e.getMessage());
		}
	}
}
