package com.pelvirex.collector.plugin;

/**
 * Enumeration of possible query types.
 * 
 *
 */
public enum QueryType {
	/** Retrieve element data */
	ELEMENT_DATA,
	/** Retrieve segment data */
	SEGMENT_DATA,
	/** Retrieve subject areas/folders/measurements and element metadata */
	METADATA,
	/** Connection validation */
	CONNECTION_VALIDATION,
	/** Last date/time the measurement was updated */
	MEASUREMENT_TIME,
	/** Event data dependencies */
    EVENT_DATA_DEPENDENCY,
    IMAGE,
    PDF,
    CSV
    ;
	
	public static QueryType fromString(String s) {
        try
        {
            return QueryType.valueOf(s.toUpperCase().replaceAll("\\s", "_"));
        } catch (Exception e) {
            return QueryType.ELEMENT_DATA;
        }
	}
}
