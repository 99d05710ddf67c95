package com.pelvirex.collector.plugin.norbevia.service;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailParameters;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.Parameter;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.pelvirex.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorbeviaServicesHandler implements NorbeviaServiceAPI {

	private static Logger logger = LoggerFactory.getLogger(NorbeviaServicesHandler.class);
	private static String BI_BUS_NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";
	private static String BI_BUS_HEADER = "biBusHeader";
	
	private ContentManagerService_ServiceLocator cmServiceLocator = null;
	private ContentManagerService_PortType cmService = null;
	private String version;
	
	private ReportService_PortType reportService = null;
	private ReportService_ServiceLocator reportServiceLocator = null;
	
	/**
	 * Connects to the Norbevia server
	 * 
	 * @param url with Norbevia
	 * @throws ServiceException
	 * @throws MalformedURLException
	 */
	@Override
	public void connect(String url) throws MalformedURLException, ServiceException {
		// Both stubs point at the same dispatcher URL.
		logger.debug("Connecting to " + url);
		cmServiceLocator = new ContentManagerService_ServiceLocator();
		cmService = cmServiceLocator.getcontentManagerService(new URL(url));
		reportServiceLocator = new ReportService_ServiceLocator();
		reportService = reportServiceLocator.getreportService(new URL(url));	
	}
	
	/**
	 *  Login to the Norbevia server
	 *   
	 * @param namespace
	 * @param usernameId
	 * @param password
	 * @return the server version
	 * @throws RemoteException
	 */
	@Override
	public String login(String namespace, String usernameId, String password) throws RemoteException {
		StringBuffer credentialXML = new StringBuffer(); 
		credentialXML.append("<credential>");
		// Values are escaped so that characters such as '<' or '&' in a password cannot break the
		// credential XML.
		credentialXML.append("<namespace>").append(escapeXml(namespace)).append("</namespace>");
		credentialXML.append("<username>").append(escapeXml(usernameId)).append("</username>");
		credentialXML.append("<password>").append(escapeXml(password)).append("</password>");
	    credentialXML.append("</credential>");
	    
	    String encodedCredentials = credentialXML.toString();
	    
	    // An empty search path array performs a logon only.
	    cmService.logon(new XmlEncodedXML(encodedCredentials), new SearchPathSingleObject[]{});
	    logger.debug("Successful login");
	    
	    // Build and send a BiBusHeader ID in the SOAP message
	    BiBusHeader cmBiBusHeader = getCMSBiBusHeader();
	    ((Stub) cmService).setHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER, cmBiBusHeader);
		// From here on, every content manager call carries this session header. If it could not be
		// read, null is set and later calls run without a session.
		logger.debug("Successfully installed biBusHeader in ContentManagerService.");
		// Set as a side effect of getCMSBiBusHeader.
		return version;
	}
	
	// Escapes XML special characters so credential values cannot alter the credential document
	private static String escapeXml(String text) {
		// A null value stays null, and append then writes the text "null".
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Reads the session header from the most recent content manager response and updates version
	 * from its "build" element. Returns null if anything fails, only logging a warning.
	 */
	private BiBusHeader getCMSBiBusHeader() {
		// Extract the header from the Norbevia response
		BiBusHeader cmBiBusHeader = null;
		SOAPHeaderElement soapHeader = ((Stub) cmService).getResponseHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER);
		
		try{
			version = soapHeader.getElementsByTagName("build").item(0).getFirstChild().toString();
			if(StringUtils.isNullOrWhitespace(version)) {
				logger.warn("getting version from server failed");
			}
			cmBiBusHeader = (BiBusHeader) soapHeader.getValueAsType(new QName(BI_BUS_NAMESPACE, BI_BUS_HEADER));
		}catch(Exception e) {
			logger.warn("Error when getting BiBusHeader from ContentManagerService!", e);
		}
		
		return cmBiBusHeader;
	}
	
	/**
	 * Get all reports from the Norbevia server.
	 * 
	 * @return Array of reports
	 * @throws Exception 
	 */
	@Override
	public BaseClass[] getReportsFromStore() throws Exception{
		// Specify which properties to return
		// Specify what set of reports should be returned
		// Default sort order
		PropEnum[] props = {PropEnum.defaultName, PropEnum.name, PropEnum.dispatcherPath, PropEnum.cookiePath, PropEnum.ancestors, PropEnum.permissions, PropEnum.storeID, PropEnum.searchPath};
		// A single Sort with no settings, so the server's default order is used.
		Sort[] s = {new Sort()};
		try {
	        // Both reports and queries are returned.
	        BaseClass[] bc = cmService.query(new SearchPathMultipleObject("//report | //query"), props, s, new QueryOptions());
	        return bc;
		}catch(Exception e) {
			throw new Exception("Error occurred when extracting reports from Norbevia store.", e);
		}
	}
	
	/**
	 * Get the output pages from the report. A report may have one or many pages.
	 * 
	 * @param externalReportId search path of the report
	 * @param format (e.g. HTML, PDF, EXCEL)
	 * @return Pages from the report. Each element is one page of the report.
	 * @throws Exception 
	 */
	@Override
	public String[] getReportOutputPages(String externalReportId, String format) throws Exception {
		// null means the report is run with no parameter values.
		return getReportOutputPages(externalReportId, format, null);
	}
	
	/**
	 * Get the output pages from the report. A report may have one or many pages.
	 * 
	 * @param externalReportId search path of the report
	 * @param format (e.g. HTML, PDF, EXCEL)
	 * @param parameters report parameters with their values, may be null
	 * @return Pages from the report. Each element is one page of the report.
	 * @throws Exception 
	 */
	@Override
	public String[] getReportOutputPages(String externalReportId, String format, List<BaseParameter> parameters) throws Exception {
	    ParameterValue[] parameterValues = convertReportParametersToParameterValues(parameters);

	    // Specify the output format
	    Option[] runOptions = createRunOptions(format);

	    SearchPathSingleObject reportPathObj = new SearchPathSingleObject();
	    reportPathObj.set_value(externalReportId);

	    // Run the Report
		AsynchReply response = getReportService().run(reportPathObj, parameterValues, runOptions);
	    AsynchReplyStatusEnum status = response.getStatus();
		// Only replies that are not yet complete go through the wait and getOutput steps; a
		// complete first reply is read directly.
		if (!(status.equals(AsynchReplyStatusEnum.complete) || status.equals(AsynchReplyStatusEnum.conversationComplete))) {
		    // Wait for the Report to be run
			while (!(response.getStatus().equals(AsynchReplyStatusEnum.complete) || response.getStatus().equals(AsynchReplyStatusEnum.conversationComplete))) {
		        if (hasSecondaryRequest(response, "wait")) {
		            response = getReportService().wait(response.getPrimaryRequest(), new ParameterValue[] {}, new Option[] {});
		        } else {
		        	logger.warn("Error: Wait method not available as expected."); 
		        	throw new Exception("Wait method not available as expected.");
		        }
		    }
		    
		    // A response is ready from the wait
		    // Get the response
		    int i = 0;
		    // response.getDetails() is read each time, so it must not be null here.
		    for (i = 0; i < response.getDetails().length; i++) {
		        AsynchDetail asynchDetail = response.getDetails()[i];
		        if (asynchDetail instanceof AsynchDetailReportStatus
		        		&& ((AsynchDetailReportStatus) asynchDetail).getStatus() == AsynchDetailReportStatusEnum.responseReady
		        		&& hasSecondaryRequest(response, "getOutput")) {
		            // We have a Report, get the output data
		        	response = getReportService().getOutput(response.getPrimaryRequest(), new ParameterValue[] {}, new Option[] {});
		            break;
		        }
		    }
		    // The exception is raised here only when exactly three details were scanned with no
		    // ready output; any other case without an output is caught after the output search
		    // below.
		    if (i == 3) {
		    	throw new Exception("Report was not generated");
		    }
		}

		AsynchDetailReportOutput reportOutput = null;
		// Takes the first report-output detail only.
		for (int i = 0; i < response.getDetails().length; i++) {
			if (response.getDetails()[i] instanceof AsynchDetailReportOutput) {
				reportOutput = (AsynchDetailReportOutput) response.getDetails()[i];
				break;
			}
		}
		if (reportOutput == null) {
			throw new Exception("Report was not generated");
		}
	    
		String[] data = reportOutput.getOutputPages();
		
        return data;
	}
	
	/**
	 * Never returns null; null or empty input gives an empty array. Each parameter's values are
	 * passed through unchanged.
	 */
	private ParameterValue[] convertReportParametersToParameterValues(List<BaseParameter> parameters) {
		List<ParameterValue> parameterValues = new ArrayList<ParameterValue>();
	    if (parameters != null && parameters.size() > 0) {
	    	for (BaseParameter param : parameters) {
	    		ParameterValue parameterValue = new ParameterValue();
	    		parameterValue.setName(param.getName());
	    		parameterValue.setValue(param.getValues());
	    		parameterValues.add(parameterValue);
	    	}
	    }
	    return parameterValues.toArray(new ParameterValue[parameterValues.size()]);
	}
	
	private Option[] createRunOptions(String format) {
		// The order is fixed: do not save output on the server, the requested format, and no
		// prompting, so a report missing a required value fails instead of waiting for input.
		Option[] runOptions = new Option[3];
		RunOptionBoolean saveOutput = new RunOptionBoolean();
		saveOutput.setName(RunOptionEnum.saveOutput);
		saveOutput.setValue(false);
		runOptions[0] = saveOutput;
		RunOptionStringArray outputFormat = new RunOptionStringArray();
		outputFormat.setName(RunOptionEnum.outputFormat);
		outputFormat.setValue(new String[] { format });
		runOptions[1] = outputFormat;
		RunOptionBoolean rop = new RunOptionBoolean();
		rop.setName(RunOptionEnum.prompt);
		rop.setValue(false);
		runOptions[2] = rop;
		return runOptions;
	}
	
	/**
	 * Reuses the session header of the last report-service response. If there is none, it copies
	 * the content manager's header. That copy also resets version as a side effect of
	 * getCMSBiBusHeader.
	 */
	private ReportService_PortType getReportService() {
		BiBusHeader biBus = null;
		SOAPHeaderElement soapHeader = ((Stub) reportService).getResponseHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER);
		if (soapHeader != null) {
			try {
				biBus = (BiBusHeader) soapHeader.getValueAsType(new QName(BI_BUS_NAMESPACE, BI_BUS_HEADER));
			} catch (Exception e) {
				logger.warn("Error when getting BiBusHeader from ReportService!", e);
			}
		}
		if (biBus == null) {
			// If no bibus present re-use CMS's bibus
			((Stub) reportService).setHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER, getCMSBiBusHeader());
		} else {
			((Stub) reportService).clearHeaders();
			((Stub) reportService).setHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER, biBus);
		}
		return reportService;
	}
	
	/**
	 * Exact, case-sensitive name match; a null array from the reply would throw.
	 */
	private boolean hasSecondaryRequest(AsynchReply response, String secondaryRequest) {
		boolean hasSecondaryRequest = false;
		AsynchSecondaryRequest[] secondaryRequests = response.getSecondaryRequests();
		for (int i = 0; i < secondaryRequests.length; i++) {
			if (secondaryRequests[i].getName().compareTo(secondaryRequest) == 0) {
				hasSecondaryRequest = true;
				break;
			}
		}
		return hasSecondaryRequest;
	}
	
	/**
	 * Get all parameters of the report 
	 * 
	 * @param reportId search path of the report
	 * @return list of parameters
	 */
	@Override
	public List<BaseParameter> getParametersByReport(String reportId) throws RemoteException {
		logger.debug("Get parameters for {}", reportId);
		BaseParameter[] params = new Parameter[0];
		
		SearchPathSingleObject reportPathObj = new SearchPathSingleObject();
	    reportPathObj.set_value(reportId);
	    
	    try {
			AsynchReply response = getReportService().getParameters(reportPathObj, new ParameterValue[] {}, new Option[] {});
		    // Only conversationComplete ends the loop, unlike the run path, and no check is made
		    // that "wait" is offered.
		    if (!response.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) {
		        while (!response.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) {
		            response = getReportService().wait(response.getPrimaryRequest(), new ParameterValue[] {}, new Option[] {});
		        }
		    }
		    
		    // Get the response
		    for (int i = 0; i < response.getDetails().length; i++) {
		    	// If several parameter details are present, the last one wins.
		    	if (response.getDetails()[i] instanceof AsynchDetailParameters) {
		    		params = ((AsynchDetailParameters) response.getDetails()[i]).getParameters();
		    	}
		    }
		    logger.debug("Found {} parameters", params.length);
		} catch (RemoteException e) {
			throw e;
		}
		
		// Fixed-size list backed by the array; add or remove throws UnsupportedOperationException.
		return Arrays.asList(params);
	}
	
	@Override
	public String getVersion() {
		return version;
	}
}
