/*
 * Downloads a report definition over HTTP and turns each ReportParameter element into an
 * SSRSParameter. Jsoup fetches the URL with its XML parser. Each parameter takes its name from its
 * Name attribute, and its prompt, type, nullable, hidden and multi-value settings from the first
 * matching child element. Default and valid values are gathered from nested Value elements.
 */
package com.pelvirex.collector.plugin.ssrs.parser;

import com.pelvirex.collector.plugin.ssrs.entity.SSRSParameter;
import com.pelvirex.collector.plugin.ssrs.entity.SSRSParameterType;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportParametersParser {

	private static final String REPORT_PARAMETER = "ReportParameter";
	private static final String NAME = "Name";
	private static final String PROMPT = "Prompt";
	private static final String DATA_TYPE = "DataType";
	private static final String NULLABLE = "Nullable";
	private static final String HIDDEN = "Hidden";
	private static final String MULTI_VALUE = "MultiValue";
	/**
	 * Space-separated selectors match descendants, so these pick Value elements under Values under
	 * DefaultValue, and under ParameterValues under ValidValues.
	 */
	private static final String DEFAULT_VALUES = "DefaultValue Values Value";
	private static final String VALID_VALUES = "ValidValues ParameterValues Value";

	private static Logger logger = LoggerFactory.getLogger(ReportParametersParser.class);

	/**
	 * Returns null when the document has no parameters, or when fetching or parsing fails before
	 * the list is created. Failures are logged, not thrown. An unknown DataType text makes
	 * fromString throw mid-loop, and the list then holds only the parameters read before it.
	 */
	public List<SSRSParameter> parseReportParameters(String url) {
		List<SSRSParameter> parameters = null;

		try {
			logger.debug("Connecting ...");
			// ignoreContentType lets Jsoup accept a response that is not HTML, and the timeout is
			// 10000 milliseconds.
			Document document = Jsoup.connect(url).ignoreContentType(true).parser(Parser.xmlParser()).timeout(10000)
					.get();

			logger.debug("Parsing rdl ...");
			Elements parameterElements = document.select(REPORT_PARAMETER);
			if (parameterElements == null || parameterElements.size() == 0) {
				logger.debug("Report doesn't contain parameters");
				return parameters;
			}

			logger.debug("Found {} parameters", parameterElements.size());
			parameters = new ArrayList<SSRSParameter>();
			for (Element element : parameterElements) {
				SSRSParameter parameter = new SSRSParameter();
				parameter.setName(element.attr(NAME));

				Elements prompt = element.select(PROMPT);
				if (prompt.size() != 0)
					parameter.setPrompt(prompt.get(0).text());

				Elements type = element.select(DATA_TYPE);
				if (type.size() != 0)
					parameter.setType(SSRSParameterType.fromString(type.get(0).text()));

				Elements nullable = element.select(NULLABLE);
				if (nullable.size() != 0)
					parameter.setNullable(Boolean.parseBoolean(nullable.get(0).text()));

				Elements hidden = element.select(HIDDEN);
				if (hidden.size() != 0)
					parameter.setHidden(Boolean.parseBoolean(hidden.get(0).text()));

				Elements multiValue = element.select(MULTI_VALUE);
				if (multiValue.size() != 0)
					parameter.setAllowMultiValues(Boolean.parseBoolean(multiValue.get(0).text()));

				Elements defaultValues = element.select(DEFAULT_VALUES);
				if (defaultValues.size() != 0) {
					List<String> values = new ArrayList<String>();
					for (Element defaultValue : defaultValues) {
						// Empty default values are dropped, and if every one is empty the defaults
						// are never set.
						if (defaultValue.text().isEmpty())
							continue;
						values.add(defaultValue.text());
					}
					if (values.size() != 0)
						parameter.setDefaultValues(values);
				}

				Elements validValues = element.select(VALID_VALUES);
				if (validValues.size() != 0) {
					List<String> values = new ArrayList<String>();
					for (Element validValue : validValues) {
						// Unlike the defaults, empty valid values are kept.
						values.add(validValue.text());
					}
					parameter.setValidValues(values);
				}
				logger.debug("Found report parameter: {}", parameter.toString());
				parameters.add(parameter);
			}
			logger.debug("Successfully parsed {} parameters ", parameters.size());

		} catch (Exception e) {
			logger.error("Error when pulling or parsing report parameters. {}", e.getMessage());
		}

		return parameters;
	}
}
