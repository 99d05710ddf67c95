/*
 * Wraps the list of current field selections read from qSelections and answers whether a given
 * field has one.
 */
package com.pelvirex.collector.plugin.qliksense.entities.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QlikSenseSelectionObject {

	@SerializedName("qSelections")
	private List<QlikSenseSelection> qSelections = new ArrayList<QlikSenseSelection>();

	public List<QlikSenseSelection> getqSelections() {
		return qSelections;
	}

	public void setqSelections(List<QlikSenseSelection> qSelections) {
		this.qSelections = qSelections;
	}
	
	/**
	 * Compares field names exactly with equals, and returns false on an empty list. A selection
	 * whose field is null makes this throw NullPointerException.
	 */
	public boolean containsFilter(String filterName) {
		for(QlikSenseSelection qlikSenseSelection : qSelections) {
			if (qlikSenseSelection.getqField().equals(filterName)) {
				return true;
			}
		}
		return false;
	}

	
}
