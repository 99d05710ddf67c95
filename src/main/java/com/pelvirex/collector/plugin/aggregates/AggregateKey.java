/*
 * Builds a grouping key from a record's values for the given dimensions, in dimension order;
 * equality and hashing both use one lowercased, delimited string, so keys differing only in letter
 * case land in the same group.
 */
package com.pelvirex.collector.plugin.aggregates;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AggregateKey {
	
	private static String KEY_DELIMITER = "^";
	
	List<Object> keys = new LinkedList<Object>();

	
	/**
	 * 
	 * @param record record, normalized
	 * @param dimensions list of dimension names
	 */
	
	public AggregateKey(Map<String, Object> record, List<String> dimensions) {
		// A dimension absent from the record adds null, which matches a record holding null for
		// it.
		for (String dimension:dimensions) {
			keys.add(record.get(dimension));
		}
	}
	
	@Override
	public int hashCode() {
		return  getKeyString().hashCode();

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof AggregateKey)) return false;
		AggregateKey otherKey = (AggregateKey) obj;
		return  getKeyString().equals(otherKey.getKeyString());
	}
	
	/**
	 * String representation of keys list -- case- insesitive
	 */
	private String getKeyString(){
		
		StringBuilder buffer = new StringBuilder();
		
		for (Object key:keys) {
			if (key == null) {
				// Other values are lowercased, so this uppercase marker never equals a value
				// printing as null; e.g. ["A", null] gives a^NULL^.
				buffer.append("NULL").append(KEY_DELIMITER);
			}else {
				buffer.append(key.toString().toLowerCase()).append(KEY_DELIMITER);
			}
		}
		
		return buffer.toString();
	}

	public List<Object> getKeys() {
		return keys;
	}

	public void setKeys(List<Object> keys) {
		this.keys = keys;
	}

	

}
