/*
 * The result part of an engine reply, filled by Gson from qReturn, qLayout, qDocList or qUrl. Each
 * getter returns null when the reply lacks that key, and QlikSenseResponse.getHandle reads the
 * returned object.
 */
package com.pelvirex.collector.plugin.qliksense.entities.response;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseApp;

import java.util.List;

public class QlikSenseResult {

	@SerializedName("qReturn")
	private QlikSenseReturnedObject returnedObj;
	
	@SerializedName("qLayout")
	private QlikSenseLayout layout;
	
	@SerializedName("qDocList")
	private List<QlikSenseApp> docList;
	
	@SerializedName("qUrl")
	private String url;
	
	
	public QlikSenseReturnedObject getReturnedObject() {
		return returnedObj;
	}
	
	public QlikSenseLayout getLayout() {
		return layout;
	}

	public List<QlikSenseApp> getDocList() {
		return docList;
	}

	public String getUrl() {
		return url;
	}

}
