/*
 * Declares what a Qlik Sense source must offer the collector: listing apps, the sheets of an app
 * and the objects of a sheet, reading the server version, giving a CSV path for object data,
 * checking objects and fields, and reading filters and their values. Every method takes the
 * QlikSenseSettings for the call, and every method but updateCookieAndCheck may throw any
 * Exception.
 */
package com.pelvirex.collector.plugin.qliksense.processor;

import com.pelvirex.collector.plugin.qliksense.QlikSenseSettings;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseApp;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseObject;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseSheet;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.List;
import java.util.concurrent.TimeoutException;

public interface QlikSenseResultProcessor {
	public List<QlikSenseApp> getApplications(QlikSenseSettings settings) throws Exception;
	
	public List<QlikSenseSheet> getSheetsByApplication(QlikSenseApp application, QlikSenseSettings settings) throws Exception;
	
	public List<QlikSenseObject> getObjectsBySheet(QlikSenseSheet application, QlikSenseSettings settings) throws Exception;
	
	public String getQlikSenseVersion(QlikSenseSettings settings) throws Exception;
	
	public String getObjectCSVPath(boolean append, QlikSenseSettings settings, List<RequestParameter> parameter) throws Exception;
	
	public void checkObjectsAndFields(QlikSenseSettings settings, List<RequestParameter> parameter) throws Exception;
	
	/**
	 * Gets the TimeoutException that led to the call and declares no checked exception, so callers
	 * can use it inside their own timeout handling without another try block.
	 */
	public void updateCookieAndCheck(QlikSenseSettings settings, TimeoutException te);

	public List<RequestParameter> getFilters(QlikSenseSettings settings) throws Exception;

	public RequestParameter getFilterValues(QlikSenseSettings settings) throws Exception;

	public RequestParameter getFilterValuesByFieldName(QlikSenseSettings settings, String fieldIdentifier) throws Exception;
}
