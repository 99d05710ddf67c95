/*
 * Layout data for a Qlik Sense object, filled by Gson or through setters. It holds id, title, the
 * current selections under qSelectionObject, a sheet list and request filters. Only the selection
 * field has an explicit JSON name; the others map by their field names.
 */
package com.pelvirex.collector.plugin.qliksense.entities.response;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseSheet;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.ArrayList;
import java.util.List;

public class QlikSenseLayout {
	
	private String id;
	private String title;
	
	@SerializedName("qSelectionObject")
	private QlikSenseSelectionObject qlikSenseSelectionObject;
	/**
	 * The list starts empty, but setSheets can replace it with null, which addSheet then recovers
	 * from.
	 */
	private List<QlikSenseSheet> sheets = new ArrayList<QlikSenseSheet>();
	/**
	 * This field has no default, so getFilters returns null until setFilters or JSON fills it.
	 */
	private List<RequestParameter> filters ;
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<QlikSenseSheet> getSheets() {
		return sheets;
	}

	public void setSheets(List<QlikSenseSheet> sheets) {
		this.sheets = sheets;
	}
	
	public void addSheet(QlikSenseSheet sheet) {
		// Rebuilds the list after setSheets(null), so adding never throws on a cleared list.
		if (this.sheets == null) {
			this.sheets = new ArrayList<QlikSenseSheet>();
		}
		
		this.sheets.add(sheet);
	}

	public List<RequestParameter> getFilters() {
		return filters;
	}

	public void setFilters(List<RequestParameter> filters) {
		this.filters = filters;
	}
	public QlikSenseSelectionObject getQlikSenseSelectionObject() {
		return qlikSenseSelectionObject;
	}
	public void setQlikSenseSelectionObject(QlikSenseSelectionObject qlikSenseSelectionObject) {
		this.qlikSenseSelectionObject = qlikSenseSelectionObject;
	}
	

}
