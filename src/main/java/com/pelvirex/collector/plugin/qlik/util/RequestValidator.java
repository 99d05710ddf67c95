/*
 * Checks QlikSettings before a request is sent. The server must be a bare hostname, and for image,
 * schema and query commands the external report id must carry a sheet or object parameter.
 * Problems are thrown as exceptions, so a normal return is always true.
 */
package com.pelvirex.collector.plugin.qlik.util;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.qlik.QlikSettings;
import com.pelvirex.util.StringUtils;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestValidator {
	private static final Logger logger = LoggerFactory.getLogger(RequestValidator.class);
	private static final int MAX_HOST_LENGTH = 255;
    private static final String qlikViewHostPattern = "^([A-Za-z0-9][0-9A-Za-z-_]{0,63})(\\.[A-Za-z0-9][0-9A-Za-z-_]{0,63})*$";
    /**
     * Requires text both before and after &sheet= or &object=, e.g. doc.qvw&object=CH01.
     */
    private static final String qlikViewObjIdPattern = "^.+((&sheet=)|(&object=)).+$";
    
    public static boolean validateFields(QlikSettings settings) {
    	String server = settings.getServer();
    	
		if(StringUtils.isNullOrWhitespace(server)) {
			throw new MIRuntimeException("'Server' parameter is mandatory for filling.");
		}
		
		// check the host - hostname only, no protocol
		if ( !server.matches(qlikViewHostPattern) || 
						server.length() > MAX_HOST_LENGTH ) {
			throw new MIRuntimeException(
					String.format("Error in hostname: %s. Provide hostname only (e.g. qvserver1, qlik.example.com)", 
							server));
		}
		
		switch(settings.getCommand()) {
			// getPDF is rejected outright; commands not listed here pass without an id check.
			case getPDF: {
				throw new IllegalArgumentException("Getting of PDFs in the Qlik plugin not implemented yet");
			}
			case getImage:
			case getSchema:
			case query:
				String objId = settings.getExternalReportId();
				
				// Throws IllegalArgumentException, the same type as the pattern failure below.
				Validate.notNull(objId, "The object id must not be null!");
				if ( !objId.matches(qlikViewObjIdPattern) ) {
					throw new IllegalArgumentException("Error in object id");
				}
			break;
			default:
				break;
		}
		
		return true;
	}
}
