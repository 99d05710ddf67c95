/*
 * Checks a query request and the QlikSense settings before use, throwing on the first problem
 * found. Data-returning commands (query, getImage, getPDF, getCSV) first have every request
 * parameter checked, and then every command listed in the switch needs a non-blank external report
 * id. After the switch, every command, listed or not, needs a server URL with a host and a
 * non-blank client key path and password. The key file path is checked last.
 */
package com.pelvirex.collector.plugin.qliksense.utils;

import com.pelvirex.collector.exception.IncorrectExternalReportId;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.qliksense.QlikSenseSettings;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.util.FileUtils;
import com.pelvirex.util.StringUtils;

import java.io.File;
import java.util.List;

public class QSValidator {
	public static void validate(QueryRequest request, QlikSenseSettings settings) {
		switch (request.getCommand()) {
			case query:
			case getImage:
			case getPDF:
			case getCSV:
				verifyRequestParameters(request.getRequestParameters());
				if(StringUtils.isNullOrWhitespace(settings.getExternalReportId()))
					throw new IncorrectExternalReportId("External report id can not be null or whitespace");
			case getSchema:
			case getFilters:
			case getFilterValues:
				if(StringUtils.isNullOrWhitespace(settings.getExternalReportId()))
					throw new IncorrectExternalReportId("External report id can not be null or whitespace");
		}
		
		if (settings.getServerUrl() == null || StringUtils.isNullOrWhitespace(settings.getServerUrl().getHost())) {
			throw new IllegalArgumentException("Can't parse server host. Please, check Qlik Sense server parameter");
		}
		
		String certPath = settings.getClientKeyPath();
		String certPass = settings.getClientKeyPass();
		if (StringUtils.isNullOrWhitespace(certPath) || StringUtils.isNullOrWhitespace(certPass)) {
			// the password itself is never put into the message
			String shownPass = StringUtils.isNullOrWhitespace(certPass) ? certPass : "******";
			throw new IllegalArgumentException(String.format("Please, update certificate parameters. Current values are invalid: client_key_path = %s, client_key_pass = %s", certPath, shownPass));
		}
		File certFile = new File(certPath);
		FileUtils.checkIsExists(certFile);
	}
	
	private static void verifyRequestParameters(List<RequestParameter> requestParameters) {
		// The list must not be null, since the loop iterates it directly. Each parameter needs a
		// non-blank name and at least one value, and every value must be non-blank.
		for (RequestParameter requestParameter : requestParameters) {
			int numberOfParameter = 0;
			if(StringUtils.isNullOrWhitespace(requestParameter.getFilterName())) {
				throw new MIRuntimeException(String.format("Please specify not blank and correct name for filter in your Dimension  with filter's values: %s", requestParameter.getValues()));
			}
			
			if(requestParameter.getValues() == null || requestParameter.getValues().isEmpty()) {
				throw new MIRuntimeException(String.format("Please, specify not blank and correct Key Values for the Dimension Values in your filter with name: %s", requestParameter.getFilterName()));
			}
			
			for (String value : requestParameter.getValues()) {
				// Counted before the check so the message gives a 1-based position: values ["a", "
				// "] report value 2.
				numberOfParameter++;
				if(StringUtils.isNullOrWhitespace(value)) {
					throw new MIRuntimeException(String.format("Please specify not blank and correct %d. Value for the Dimension Values in your filter with name: %s",numberOfParameter, requestParameter.getFilterName() ));
				}
			}
		}
	}
}
