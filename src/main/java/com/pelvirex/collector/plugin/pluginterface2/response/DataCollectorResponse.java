/*
 * Defines what every collector response shares: optional info and warn message lists, and an
 * abstract serialize that each subclass implements. serializeToStream and toString are both built
 * on serialize, so whatever a subclass writes there is what they return. serializeAsJson is the
 * JSON writer that subclasses can delegate to. equals and hashCode here cover only info and warn,
 * and subclasses chain to them.
 */
package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Base class for all DataCollector responses.
 *
 */
public abstract class DataCollectorResponse implements Serializable{
	private List<String> info;
	private List<String> warn;
	
	
	public abstract byte[] serialize() throws SerializationException; 
	
	public InputStream serializeToStream() throws SerializationException {
		// Holds the whole serialized array in memory; the JDBC response overrides this to hand out
		// its stream directly.
		ByteArrayInputStream dataStream = new ByteArrayInputStream(serialize());
		return dataStream;
	}
	
	/**
	 * Default method to serialize, can be overridden if needed 
	 * 
	 * @return this object as UTF-8 encoded JSON
	 */
	protected byte[] serializeAsJson() {
		// Passing this makes the runtime subclass's fields part of the output, not just info and
		// warn.
		String out = Config.gson.toJson(this);
		return out.getBytes(Charset.forName("utf-8"));
	}
	
	@Override
	public String toString() {
		try {
			// Decodes as UTF-8, matching the encoding used by serializeAsJson.
			return new String(serialize(), Charset.forName("utf-8"));
		} catch (SerializationException e) {
			// Falls back to Object.toString's class name and identity hash only when serialize
			// throws its checked exception; unchecked exceptions still propagate.
			return "Unserializeable: " + super.toString();
		}
	}

	public List<String> getInfo() {
		return info;
	}
	public List<String> getWarn() {
		return warn;
	}

	public void setInfo(List<String> info) {
		this.info = info;
	}
	public void setWarn(List<String> warn) {
		this.warn = warn;
	}
	
@Override
public boolean equals(Object o) {
  if (o == this) return true;
  if (!(o instanceof DataCollectorResponse)) return false;
  final DataCollectorResponse other = (DataCollectorResponse) o;
  if (!other.canEqual(this)) return false;
  final Object thisInfo = this.getInfo();
  final Object otherInfo = other.getInfo();
  if (thisInfo == null ? otherInfo != null : !thisInfo.equals(otherInfo)) return false;
  final Object thisWarn = this.getWarn();
  final Object otherWarn = other.getWarn();
  if (thisWarn == null ? otherWarn != null : !thisWarn.equals(otherWarn)) return false;
  return true;
}

protected boolean canEqual(Object other) {
  return other instanceof DataCollectorResponse;
}

@Override
public int hashCode() {
  final int PRIME = 59;
  int result = 1;
  final Object info = this.getInfo();
  // With both lists null the result is (1*59+43)*59+43 = 6061.
  result = result * PRIME + (info == null ? 43 : info.hashCode());
  final Object warn = this.getWarn();
  result = result * PRIME + (warn == null ? 43 : warn.hashCode());
  return result;
}
}
