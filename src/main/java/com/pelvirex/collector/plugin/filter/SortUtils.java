package com.pelvirex.collector.plugin.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SortUtils {

	//splits by comma but takes into account comma between double quotes
	public static final String commaParseRegex = "\\s*,\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)";	
	public static final String DELIMITER_FRIENDLY_NAME = "comma";
					
	public static List<SortCriteria> parseSortString(String sortString){
		Pattern regex = Pattern.compile(commaParseRegex);
		List<SortCriteria> sortList = new ArrayList<SortCriteria>();
		String[] sortStrings = regex.split(sortString);	
		
		for (String sortPhrase : sortStrings){
			SortCriteria sortField = parseSort(sortPhrase);
			sortList.add(sortField);
		}
		return sortList;
	}
	
	private static String getSortOrders(){
		return "asc, desc";
	}
	
	private static SortCriteria parseSort(String sortString){		
		// The lazy field with an optional trailing asc/desc means "name desc" splits into "name"
		// and "desc"; the order must follow whitespace or a closing quote, so a field ending in
		// those letters, like "rowdesc", keeps them.
		Pattern pairRegex = Pattern.compile("\\s*+(.*?)(?:(?:\\s+|(?<=\"))(asc|desc))?\\s*", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pairRegex.matcher(sortString);
		if (matcher.matches()){
			String field = matcher.group(1).trim();
			field = field.replaceAll("^\"|\"$", "").trim();
			
			String sort = matcher.group(2);			
			
			if (StringUtils.isEmpty(field)){
				throw new RuntimeException("Missing sort field in " 
						+ DELIMITER_FRIENDLY_NAME + " delimited sort string");
			}
			
			// Defaults to ascending when no order is given.
			SortOrder sortOrder = SortOrder.ASC;
			
			if (!StringUtils.isEmpty(sort)){
				sortOrder = SortOrder.parse(sort);
				if (sortOrder == null){
					// Never reached in practice, since the regex only captures asc or desc, both
					// of which parse.
					throw new RuntimeException("Can't parse sort order: " + sortOrder + ". Valid sort orders are " + getSortOrders() );
				}
			}
			
			SortCriteria sortField = new SortCriteria();	
			sortField.setField(field);
			sortField.setSortOrder(sortOrder);
			
			return sortField;
		}
		else{
			throw new RuntimeException("Can't parse sort string: " + sortString + ". Expecting " 
						+ DELIMITER_FRIENDLY_NAME + " delimited sort fields, each followed by sort order: "  + getSortOrders());
		}
		
	}
	
}
