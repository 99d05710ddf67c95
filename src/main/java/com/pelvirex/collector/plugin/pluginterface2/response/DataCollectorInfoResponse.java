/*
 * Carries the collector's version, its plugin descriptions, the names of bundled JDBC drivers and
 * remote collector details. Callers fill it through the setters and then call serialize, which
 * writes every field here, plus the inherited info and warn lists, as UTF-8 JSON through the base
 * class. Equality and hashing cover the same four fields and hand info and warn to the base class
 * first.
 */
package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.pluginterface2.entity.PluginInfo;
import com.pelvirex.collector.plugin.system.RemoteDataCollectorInfo;

import java.util.List;

/**
 * Used to load general DataCollector info to web server to perform connectivity
 * and version synchronization tasks
 * 
 *
 */
public class DataCollectorInfoResponse extends DataCollectorResponse {
	private String version;
	private List<PluginInfo> pluginsInfo;
	private List<String> includedJDBCDrivers;
	private RemoteDataCollectorInfo remoteDataCollectorInfo; 
	
	public DataCollectorInfoResponse() {
	}

	@Override
	public byte[] serialize() throws SerializationException {
		// The base JSON writer is used unchanged, so the payload has one property per field
		// declared here and in the base class.
		return serializeAsJson();
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Stores the caller's list itself rather than a copy, so later changes to that list appear in
	 * the next serialize and in equals and hashCode.
	 */
	public void setPluginsInfo(List<PluginInfo> pluginsInfo) {
		this.pluginsInfo = pluginsInfo;
	}

	/**
	 * Same as above: the list is kept by reference.
	 */
	public void setIncludedJDBCDrivers(List<String> includedJDBCDrivers) {
		this.includedJDBCDrivers = includedJDBCDrivers;
	}
	
	public void setRemoteDataCollectorInfo(RemoteDataCollectorInfo remoteDataCollectorInfo) {
		this.remoteDataCollectorInfo = remoteDataCollectorInfo;
	}

	public String getVersion() {
		return version;
	}

	public List<PluginInfo> getPluginsInfo() {
		return pluginsInfo;
	}

	public List<String> getIncludedJDBCDrivers() {
		return includedJDBCDrivers;
	}
	
	public RemoteDataCollectorInfo getRemoteDataCollectorInfo() {
		return remoteDataCollectorInfo;
	}
	
@Override
public boolean equals(Object o) {
  if (o == this) return true;
  if (!(o instanceof DataCollectorInfoResponse)) return false;
  final DataCollectorInfoResponse other = (DataCollectorInfoResponse) o;
  // canEqual is asked of the other object, so a subclass that overrides it refuses to equal a
  // plain instance and equality stays symmetric.
  if (!other.canEqual(this)) return false;
  // info and warn are compared by the base class before the fields declared here.
  if (!super.equals(o)) return false;
  final Object thisVersion = this.getVersion();
  final Object otherVersion = other.getVersion();
  // Each field matches when both sides are null or equals holds; the lists compare element by
  // element in order.
  if (thisVersion == null ? otherVersion != null : !thisVersion.equals(otherVersion)) return false;
  final Object thisPluginsInfo = this.getPluginsInfo();
  final Object otherPluginsInfo = other.getPluginsInfo();
  if (thisPluginsInfo == null ? otherPluginsInfo != null : !thisPluginsInfo.equals(otherPluginsInfo)) return false;
  final Object thisIncludedJDBCDrivers = this.getIncludedJDBCDrivers();
  final Object otherIncludedJDBCDrivers = other.getIncludedJDBCDrivers();
  if (thisIncludedJDBCDrivers == null ? otherIncludedJDBCDrivers != null : !thisIncludedJDBCDrivers.equals(otherIncludedJDBCDrivers)) return false;
  final Object thisRemoteDataCollectorInfo = this.getRemoteDataCollectorInfo();
  final Object otherRemoteDataCollectorInfo = other.getRemoteDataCollectorInfo();
  if (thisRemoteDataCollectorInfo == null ? otherRemoteDataCollectorInfo != null : !thisRemoteDataCollectorInfo.equals(otherRemoteDataCollectorInfo)) return false;
  return true;
}

protected boolean canEqual(Object other) {
  return other instanceof DataCollectorInfoResponse;
}

@Override
public int hashCode() {
  final int PRIME = 59;
  int result = 1;
  // Seeds with the base hash so info and warn count. Each later field multiplies by 59 and adds
  // its own hash, or 43 for null. int overflow wraps silently.
  result = result * PRIME + super.hashCode();
  final Object version = this.getVersion();
  result = result * PRIME + (version == null ? 43 : version.hashCode());
  final Object pluginsInfo = this.getPluginsInfo();
  result = result * PRIME + (pluginsInfo == null ? 43 : pluginsInfo.hashCode());
  final Object includedJDBCDrivers = this.getIncludedJDBCDrivers();
  result = result * PRIME + (includedJDBCDrivers == null ? 43 : includedJDBCDrivers.hashCode());
  final Object remoteDataCollectorInfo = this.getRemoteDataCollectorInfo();
  result = result * PRIME + (remoteDataCollectorInfo == null ? 43 : remoteDataCollectorInfo.hashCode());
  return result;
}
}
