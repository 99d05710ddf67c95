/*
 * Turns a layout JSON object into a QlikSenseLayout by reading only the sections it contains: the
 * title, the id with field-list or list-object filters, the current selections, and the sheets
 * with their child objects. deserialize checks which keys are present and hands the layout object
 * to one private helper per section. Each helper builds fresh entities and returns them for
 * deserialize to store. Only a JsonParseException is logged and rewrapped with extra context.
 */
package com.pelvirex.collector.plugin.qliksense.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseObject;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseSheet;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseLayout;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseSelection;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseSelectionObject;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QlikSenseLayoutDeserialiser implements JsonDeserializer<QlikSenseLayout> {
	private static Logger Logger = LoggerFactory.getLogger(QlikSenseLayoutDeserialiser.class);

	@Override
	public QlikSenseLayout deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		QlikSenseLayout result = new QlikSenseLayout();
		
		try {
			JsonObject layoutObj = element.getAsJsonObject();
			
			result.setTitle(getLayoutTitle(layoutObj));
			// Filters are read only when qInfo.qId is present; a layout without it still gets its
			// title, selections and sheets. If both qFieldList and qListObject exist, the single
			// list-object filter is set second and so replaces the field-list filters.
			if(layoutObj.has("qInfo") 
					&& layoutObj.get("qInfo").getAsJsonObject().has("qId")) {
				result.setId(getLayoutId(layoutObj));
				if(layoutObj.has("qFieldList")) {
					result.setFilters(getFilters(layoutObj));				
				}
				if(layoutObj.has("qListObject")) {
					List<RequestParameter> filters = new ArrayList<>();
					RequestParameter filter = getFilterWithValues(layoutObj);
					filters.add(filter);
					result.setFilters(filters);		
				}
			}
			
			if(layoutObj.has("qSelectionObject")) {
				result.setQlikSenseSelectionObject(getQlikSenseSelectionObject(layoutObj));	
			}
			
			if(layoutObj.has("qAppObjectList")) {
				result.getSheets().addAll(getQlikSenseSheets(layoutObj));				
			}
		} catch (JsonParseException jpe) {
			String mes = String.format("Error while parsing Layout object: %s", jpe.getMessage());
			Logger.error(mes);
			throw new JsonParseException(mes, jpe);
		}
		return result;
	}
	
	private QlikSenseSelectionObject getQlikSenseSelectionObject(JsonObject layoutObj) {
		QlikSenseSelectionObject qlikSenseSelectionObject = new QlikSenseSelectionObject();
		List<QlikSenseSelection> qlikSenseSelectionList = new ArrayList<>();
		// qSelections must be present, and each entry must carry string qField and qSelected
		// values.
		JsonArray selections = layoutObj.getAsJsonObject("qSelectionObject").getAsJsonArray("qSelections");
		
		for (JsonElement jsonElement : selections) {
			QlikSenseSelection qlikSenseSelection = new QlikSenseSelection();
			
			qlikSenseSelection.setqField(jsonElement.getAsJsonObject().get("qField").getAsString());
			List<String> values = new ArrayList<>();
			qlikSenseSelection.setqSelected(jsonElement.getAsJsonObject().get("qSelected").getAsString());
			qlikSenseSelectionList.add(qlikSenseSelection );
		}
		qlikSenseSelectionObject.setqSelections(qlikSenseSelectionList);
		return qlikSenseSelectionObject;
	}

	private String getLayoutTitle(JsonObject layoutObj) {
		// The title is optional and becomes null when absent.
		return layoutObj.has("title") ? layoutObj.get("title").getAsString() : null;
	}
	
	private String getLayoutId(JsonObject layoutObj) {
		return layoutObj.get("qInfo").getAsJsonObject().get("qId").getAsString();
	}
	
	private List<RequestParameter> getFilters(JsonObject layoutObj) {
		List<RequestParameter> filters = new ArrayList<>();
		// Each field-list item contributes a filter holding only its qName, with no values.
		JsonArray qItems = layoutObj.get("qFieldList").getAsJsonObject().get("qItems").getAsJsonArray();
		for (int i = 0; i < qItems.size(); i++) {
			RequestParameter filter = new RequestParameter();
			String fieldName = qItems.get(i).getAsJsonObject().get("qName").getAsString();
			filter.setFilterName(fieldName);
			filters.add(filter);
		}
		return filters;
	}

	private RequestParameter getFilterWithValues(JsonObject layoutObj) {
		RequestParameter filter = new RequestParameter();
		JsonObject qListObj = layoutObj.getAsJsonObject("qListObject");
		if(qListObj.has("qDimensionInfo")) {
			 // The filter name comes from qFallbackTitle; without qDimensionInfo the name stays
			 // unset.
			 String filterName = qListObj.getAsJsonObject("qDimensionInfo").get("qFallbackTitle").getAsString();
			 filter.setFilterName(filterName);
		}
		if(qListObj.has("qDataPages")) {
			JsonArray qDataPages = qListObj.getAsJsonArray("qDataPages");
			for (int i = 0; i < qDataPages.size(); i++) {
				JsonObject dataPage = qDataPages.get(i).getAsJsonObject();
				if(dataPage.has("qMatrix")) {
					JsonArray qMatrix = dataPage.get("qMatrix").getAsJsonArray();
					List<String> values = new ArrayList<>();
					// A new list is handed to the filter for each data page that has a qMatrix,
					// and it is filled only after being set.
					filter.setFilterValues(values);
					for (int j = 0; j < qMatrix.size(); j++) {
						// Each matrix row is an array of cells and only the first cell's qText is
						// taken, so rows [[{"qText":"A"}],[{"qText":"B"}]] give the values ["A",
						// "B"].
						String filterValue = qMatrix.get(j).getAsJsonArray().get(0).getAsJsonObject().get("qText").getAsString();
						values.add(filterValue);
					}
				}				
			}
		}
		return filter;
	}
	
	private List<QlikSenseSheet> getQlikSenseSheets(JsonObject layoutObj) {
		List<QlikSenseSheet> qlikSenseSheets = new ArrayList<>();
		JsonArray qItems = layoutObj.get("qAppObjectList").getAsJsonObject().get("qItems").getAsJsonArray();
		for (int i = 0; i < qItems.size(); i++) {
			// Every item must have qInfo with qId and qType, and qData with a title; a missing one
			// throws before the empty-sheet check is reached.
			JsonElement qInfo = qItems.get(i).getAsJsonObject().get("qInfo");
			String qId = qInfo.getAsJsonObject().get("qId").getAsString();
			String qType = qInfo.getAsJsonObject().get("qType").getAsString();
			
			JsonElement qData = qItems.get(i).getAsJsonObject().get("qData");
			String qTitle = qData.getAsJsonObject().get("title").getAsString();
			
			// Sheets whose qData has no cells, or a cells value that is not an array, are logged
			// at debug and left out of the result.
			if(!qData.getAsJsonObject().has("cells") || !qData.getAsJsonObject().get("cells").isJsonArray()) {
				Logger.debug("Sheet '{}'({}) is empty. Skipped.", qTitle, qId);
				continue;
			}
			QlikSenseSheet sheet = new QlikSenseSheet(qId, qTitle, qType);
			
			JsonArray objects = qData.getAsJsonObject().get("cells").getAsJsonArray();
			
			for (int j = 0; j < objects.size(); j++) {
				JsonObject objElement = objects.get(j).getAsJsonObject();
				String oId = objElement.get("name").getAsString();
				String oType = objElement.get("type").getAsString();
				// Each cell's name and type become a child object linked back to the sheet, with
				// null passed as the second constructor argument.
				QlikSenseObject obj = new QlikSenseObject(oId, null, oType, sheet);
				sheet.addChild(obj);
			}
			qlikSenseSheets.add(sheet);			
		}
		return qlikSenseSheets;
	}
}
