/*
 * One field selection: a field name and the values selected in it.
 */
package com.pelvirex.collector.plugin.qliksense.entities.response;

import java.util.ArrayList;
import java.util.List;

public class QlikSenseSelection {

	private String qField;
	private List<String> qSelected;
	
	public String getqField() {
		return qField;
	}
	public void setqField(String qField) {
		this.qField = qField;
	}
	public List<String> getqSelected() {
		return qSelected;
	}
	public void setqSelected(List<String> qSelected) {
		this.qSelected = qSelected;
	}
	
	/**
	 * Splits on commas without trimming, so "a, b" gives ["a", " b"]. String.split drops trailing
	 * empty pieces, so "a,," gives ["a"].
	 */
	public void setqSelected(String qSelectedString) {
		qSelected = new ArrayList<String>();
		String[] selectedArr = qSelectedString.split(",");
		for (int i = 0; i < selectedArr.length; i++) {
			qSelected.add(selectedArr[i]);
		}
	}
}
