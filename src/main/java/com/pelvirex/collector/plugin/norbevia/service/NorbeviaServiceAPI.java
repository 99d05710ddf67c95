package com.pelvirex.collector.plugin.norbevia.service;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseParameter;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

/**
 * Access to a Norbevia server. connect must be called before login, and login before any other call,
 * because the later calls depend on the session header set by login.
 */
public interface NorbeviaServiceAPI {

	/**
	 * Builds the content manager and report service stubs for the same URL.
	 */
	public void connect(String url) throws MalformedURLException, ServiceException;
	/**
	 * Returns the server build version read from the logon response, which is null if it could not
	 * be read.
	 */
	public String login(String namespace, String usernameId, String password) throws RemoteException;
	
	/**
	 * Get all reports from the Norbevia server.
	 * 
	 * @return Array of reports
	 * @throws Exception 
	 */
	public BaseClass[] getReportsFromStore() throws Exception;
	
	/**
	 * Get the output pages from the report. A report may have one or many pages.
	 * 
	 * @param externalReportId search path of the report
	 * @param format (e.g. HTML, PDF, EXCEL)
	 * @return Pages from the report. Each element is one page of the report.
	 * @throws Exception 
	 */
	public String[] getReportOutputPages(String externalReportId, String format) throws Exception;
	
	/**
	 * Get the output pages from the report. A report may have one or many pages.
	 * 
	 * @param externalReportId search path of the report
	 * @param format (e.g. HTML, PDF, EXCEL)
	 * @param parameters report parameters with their values, may be null
	 * @return Pages from the report. Each element is one page of the report.
	 * @throws Exception 
	 */
	public String[] getReportOutputPages(String externalReportId, String format, List<BaseParameter> parameters) throws Exception;
	
	/**
	 * Get all parameters of the report 
	 * 
	 * @param reportId search path of the report
	 * @return list of parameters
	 * @throws RemoteException 
	 */
	public List<BaseParameter> getParametersByReport(String reportId) throws RemoteException;
	
	/**
	 * Get version of Norbevia
	 * 
	 * @return version
	 */
	String getVersion(); 

}
