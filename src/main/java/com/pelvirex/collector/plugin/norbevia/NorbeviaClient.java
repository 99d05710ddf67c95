/*
 * Lists reports from a Norbevia content store and runs them for CSV text or PDF/PNG streams, all
 * through one shared service handler. getReports walks the store's report objects, filters them by
 * folder path built from each report's last ancestor, and can add one folder entry per distinct
 * parent ahead of its leaves. getReportData and getMediaReport both first build parameters with
 * generatingReportParameter, which runs the report once as HTML, then request a single output
 * format and decode only the first returned page from Base64.
 */
package com.pelvirex.collector.plugin.norbevia;

import com.norbevia.developer.schemas.bibus._3.AncestorInfo;
import com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.norbevia.client.NorbeviaConnectionProfile;
import com.pelvirex.collector.plugin.norbevia.entity.NorbeviaExternalReportMetadata;
import com.pelvirex.collector.plugin.norbevia.filters.claimer.NorbeviaHtmlParameterClaimer;
import com.pelvirex.collector.plugin.norbevia.filters.claimer.ParameterClaimer;
import com.pelvirex.collector.plugin.norbevia.filters.handler.NorbeviaParameterHandler;
import com.pelvirex.collector.plugin.norbevia.filters.handler.ParameterHandler;
import com.pelvirex.collector.plugin.norbevia.service.NorbeviaServiceAPI;
import com.pelvirex.collector.plugin.norbevia.service.NorbeviaServicesHandler;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.util.MediaUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one Norbevia services handler: connect must come before login, and login before any store or
 * report call on the same instance.
 */
public class NorbeviaClient {
	private static Logger logger = LoggerFactory.getLogger(NorbeviaClient.class);
	private static final String REPORT_TITLE = "IBM Norbevia Visualization";
	private static final int PATH_LEVEL = 1;
	private static final int REPORT_LEVEL = 0;

	/**
	 * The single handler carries whatever connect and login set up, so every later call on this
	 * client depends on those two having run on this same instance.
	 */
	private NorbeviaServiceAPI norbeviaServiceHandler = new NorbeviaServicesHandler();

	/**
	 * connect to bibus EndPoint
	 * 
	 * @param endPointUrl
	 *            - bibus EndPoint
	 * @throws MalformedURLException
	 * @throws ServiceException
	 */
	public void connect(String endPointUrl) throws MalformedURLException, ServiceException {
		norbeviaServiceHandler.connect(endPointUrl);
	}

	/**
	 * login with credentials
	 * 
	 * @param connectionProfile
	 *            - namespace, username and password
	 * @return norbevia client version
	 * @throws Exception
	 */
	public String login(NorbeviaConnectionProfile connectionProfile) throws Exception {
		String version = null;
		// Only a RemoteException is translated here; any other exception from the handler
		// propagates unchanged.
		try {
			version = norbeviaServiceHandler.login(connectionProfile.getNamespace(), connectionProfile.getUsername(),
				connectionProfile.getPassword());
		} catch (RemoteException e) {
			String message = e.getMessage();
			// The message text is the only clue used to tell a credential or namespace failure
			// from an unreachable host, so any other remote error, including one with no message,
			// is reported as a hostname or port problem.
			if (message != null && message.contains("An error occurred with the client.")) {
				throw new Exception("Incorrect credentials or Namespace.", e);
			} else {
				throw new Exception("Incorrect hostname or port.", e);
			}
		}
		return version;
	}

	/**
	 * get reports from store
	 * 
	 * @return {@link ExternalReport}
	 */
	public List<ExternalReport> getReports(NorbeviaSettings settings, boolean hierarchy) throws Exception {
		List<ExternalReport> reports = new ArrayList<ExternalReport>();

		BaseClass[] norbeviaReports = norbeviaServiceHandler.getReportsFromStore();
		String version = norbeviaServiceHandler.getVersion();
		
		if (norbeviaReports != null && norbeviaReports.length > 0) {

			Set<String> setOfReportId = new HashSet<String>();
			for (BaseClass norbeviaReport : norbeviaReports) {
				// The last ancestor is taken as the report's parent; this requires at least one
				// ancestor per report.
				AncestorInfo[] ancestors = norbeviaReport.getAncestors().getValue();
				AncestorInfo ancestor = ancestors[ancestors.length - 1];
				String id = ancestor.getSearchPath();
				
				// The folder filter sees folder names pulled from the parent's search path, not
				// the report's own name, so a filter such as "!Samples*" drops every report under
				// a folder path starting with Samples.
				if (settings.getFolderFilter().matchesAny(getPath(id))) {
					// The set keeps folder entries unique: several reports in one folder yield one
					// parent entry, added before the first of its leaves, while every matching
					// report still yields its own leaf.
					if (!setOfReportId.contains(id)) {
						setOfReportId.add(id);

						if (hierarchy) {
							String name = getReportPath(norbeviaReport);
							ExternalReport parentExternalReport = new ExternalReport(id, name, Collections.emptyList());
							initializeExternalReport(parentExternalReport, null, PATH_LEVEL);
							reports.add(parentExternalReport);
						}
					}

					ExternalReport leafReport = new ExternalReport(norbeviaReport.getSearchPath().getValue(),
						norbeviaReport.getDefaultName().getValue());
					if (hierarchy) {
						initializeExternalReport(leafReport, id, REPORT_LEVEL);
					}

					// String.matches needs the whole version to match, so "11.1" qualifies and
					// "10.2" does not; only then are store id and path reference metadata
					// attached.
					if (version != null && version.matches("11.*")) {
						NorbeviaExternalReportMetadata metadata = new NorbeviaExternalReportMetadata();
						metadata.setStoreId(norbeviaReport.getStoreID().getValue().toString());
						metadata.setPathRef(convertSearchPathToPathRef(ancestors, leafReport.getName()));
						leafReport.setMetadata(metadata);
					}
					
					leafReport.setTitle(REPORT_TITLE);
					reports.add(leafReport);
				}
			}
		}
		return reports;
	}

	/**
	 * Initialize external report with capabilities
	 * 
	 * @param externalReport
	 * @param parentId
	 * @param level
	 */
	private void initializeExternalReport(ExternalReport externalReport, String parentId, int level) {
		if (level == REPORT_LEVEL) {
			List<ReportCapability> norbeviaReportCapabilites = new ArrayList<ReportCapability>();
			norbeviaReportCapabilites.add(ReportCapability.DATA);
			norbeviaReportCapabilites.add(ReportCapability.IMAGE);
			norbeviaReportCapabilites.add(ReportCapability.PDF);
			externalReport.setCapabilities(norbeviaReportCapabilites);
		}

		externalReport.setParentId(parentId);
		externalReport.setLevel(level);
	}

	/**
	 * Convert search path to path reference
	 * 
	 * @param ancestors
	 * @param reportName
	 * @return path reference starting with ".public_folders" or ".my_folders"
	 */
	private String convertSearchPathToPathRef(AncestorInfo[] ancestors, String reportName) {
		StringBuilder strBuilder = null;
		// determineTypeOfFolder returns true for a personal location, so the negation selects the
		// public branch.
		boolean isPublicFolder = !determineTypeOfFolder(ancestors);

		if (isPublicFolder) {
			strBuilder = new StringBuilder(".public_folders");
			// Starting at 1 skips the first ancestor whatever its class; for ancestors titled
			// [root, A, B], all of class value55, and report "R", the result is
			// ".public_folders/A/B/R".
			for (int i = 1; i < ancestors.length; i++) {
				if (ancestors[i].getObjectClass() == ClassEnum.value55) {
					strBuilder.append("/").append(ancestors[i].getTitle());
				}
			}
			strBuilder.append("/").append(reportName);
		} else {
			strBuilder = new StringBuilder(".my_folders");
			for (AncestorInfo ancestorInfo : ancestors) {
				// Here every ancestor is checked, but one titled exactly "My Folders" is left out
				// because the ".my_folders" prefix already stands for it.
				if (ancestorInfo.getObjectClass() == ClassEnum.value55 && !ancestorInfo.getTitle().equals("My Folders")) {
					strBuilder.append("/").append(ancestorInfo.getTitle());
				}
			}
			strBuilder.append("/").append(reportName);
		}

		return strBuilder.toString();
	}

	/**
	 * @param ancestors
	 * @return true if any ancestor is of object class value1, i.e. the report is in a personal folder
	 */
	private boolean determineTypeOfFolder(AncestorInfo[] ancestors) {
		for (AncestorInfo ancestor : ancestors) {
			if (ancestor.getObjectClass() == ClassEnum.value1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get report path by Norbevia report
	 * 
	 * @param report
	 *            from Norbevia client
	 * @return report path
	 */
	private String getReportPath(BaseClass report) {
		List<String> reportPath = new ArrayList<String>();
		AncestorInfoArrayProp ancestorsInfo = report.getAncestors();
		AncestorInfo ancestors[];
		// A missing ancestor property or value yields an empty list, and joining it gives an empty
		// name instead of an exception.
		if (ancestorsInfo != null && (ancestors = ancestorsInfo.getValue()) != null) {
			for (AncestorInfo ancestor : ancestors) {
				reportPath.add(ancestor.getTitle());
			}
		}
		return StringUtils.join(reportPath, "/");
	}

	public String getReportData(boolean onlySchema, NorbeviaSettings settings, List<RequestParameter> requestParameters)
		throws Exception {

		List<BaseParameter> params = generatingReportParameter(settings, requestParameters);

		String[] reportOutputPages = norbeviaServiceHandler.getReportOutputPages(settings.getExternalReportId(),
			"CSV", params);
		logger.debug("Found {} output page(s)", reportOutputPages.length);
		if (reportOutputPages.length == 0) {
			throw new MIException("Report is empty!");
		}

		CsvOptions csvOptions = settings.getCsvOptions();
		// This changes the CsvOptions object held by the settings, so the later parse of this text
		// sees the schema-only flag.
		csvOptions.setGetSchemaOnly(onlySchema);

		String outputPage = reportOutputPages[0];
		byte[] decodedPage = Base64.decodeBase64(outputPage.getBytes());
		// The decoded bytes are read as UTF-16 text; pages after the first are ignored.
		return new String(decodedPage, "utf-16");
	}
	
	/**
	 * Get media reports: PDF or PNG
 	 * 
	 * @param settings
	 * @param contentType
	 * @param requestParameters
	 * @return InputStream
	 * @throws Exception 
	 */
	public InputStream getMediaReport(NorbeviaSettings settings, ContentType contentType, List<RequestParameter> requestParameters) throws Exception {
		List<BaseParameter> params = generatingReportParameter(settings, requestParameters);
		
		// PDF is requested even for PNG, since the image is produced locally from the PDF below.
		String[] reportOutputPages = norbeviaServiceHandler.getReportOutputPages(settings.getExternalReportId(),
			"PDF", params);
		logger.debug("Found {} output page(s)", reportOutputPages.length);
		if (reportOutputPages.length == 0) {
			throw new MIException("Report is empty!");
		}

		String outputPage = reportOutputPages[0];
		byte[] decodedPage = Base64.decodeBase64(outputPage.getBytes());	
		
		InputStream reportStream =  new ByteArrayInputStream(decodedPage);
		// For PNG the PDF is rendered to an image and then passed through cropNumberOfPage with
		// 25; for PDF the decoded bytes are returned as they are.
		if (contentType.equals(ContentType.PNG)) {
			reportStream = MediaUtils.convertPDFToImage(reportStream);
			reportStream = MediaUtils.cropNumberOfPage(reportStream, 25);
		}
		
		return reportStream;
	}

	private List<BaseParameter> generatingReportParameter(NorbeviaSettings settings, List<RequestParameter> requestParameters)
		throws Exception {

		List<ExternalFilterCriteria> filters = settings.getExternalFilters();
		// Settings returns a new list on each call, so request parameters added here do not pile
		// up across calls.
		filters.addAll(requestParameters);

		List<BaseParameter> reportParameters = norbeviaServiceHandler.getParametersByReport(settings.getExternalReportId());

		// The report is run once as HTML so that NorbeviaHtmlParameterClaimer can read parameter
		// details from the page; an empty result fails here with an index error.
		String htmlPage = norbeviaServiceHandler.getReportOutputPages(settings.getExternalReportId(),
			"HTML")[0];
		ParameterClaimer parameterClaimer = new NorbeviaHtmlParameterClaimer(htmlPage);

		ParameterHandler parameterHandler = new NorbeviaParameterHandler(reportParameters, filters, parameterClaimer);
		// The handler combines the report's declared parameters, the settings filters plus request
		// parameters, and details read from the HTML page into the parameters sent with the real
		// run.
		return parameterHandler.getReportParameters();
	}

	private String getPath(String searchPath) {
		String path = "";
		// Splitting on "/" turns "/content/folder[@name='Sales']/folder[@name='Q1']" into segments
		// whose folder parts give "Sales/" and "Q1/", so the result is "Sales/Q1/" with a trailing
		// slash.
		String[] partOfPath = searchPath.split("/");

		Pattern.compile(".name=']");

		for (String p : partOfPath) {
			if (p.contains("folder")) {
				// The first greedy group jumps to the last "name='" and the second runs to the
				// last quote, so the capture lies between those two quotes; segments without
				// "folder" or without a match add nothing.
				Pattern pattern1 = Pattern.compile(".*name='(.*)'.*");
				Matcher matcher = pattern1.matcher(p);
				if (matcher.matches()) {
					path += matcher.group(1) + "/";
				}
			}
		}

		return path;
	}
}
