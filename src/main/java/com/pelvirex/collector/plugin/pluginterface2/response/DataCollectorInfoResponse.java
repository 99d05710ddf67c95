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
	/**
	 * Holds the given list itself, not a copy; changes the caller makes before serialize() show up
	 * in the output.
	 */
	private List<PluginInfo> pluginsInfo;
	private List<String> includedJDBCDrivers;
	private RemoteDataCollectorInfo remoteDataCollectorInfo; 
	
	public DataCollectorInfoResponse() {
	}

	/**
	 * Serialized with the shared Gson setup, so every non-transient field here and the inherited
	 * info and warn lists end up in the JSON payload.
	 */
	@Override
	public byte[] serialize() throws SerializationException {
		return serializeAsJson();
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setPluginsInfo(List<PluginInfo> pluginsInfo) {
		this.pluginsInfo = pluginsInfo;
	}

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
	
/**
 * Two responses are equal only when the inherited info and warn lists match as well as the four
 * fields below.
 */
@Override
public boolean equals(Object o) {
  if (o == this) return true;
  if (!(o instanceof DataCollectorInfoResponse)) return false;
  final DataCollectorInfoResponse other = (DataCollectorInfoResponse) o;
  // The canEqual check keeps equality symmetric when a subclass adds fields of its own.
  if (!other.canEqual((Object) this)) return false;
  if (!super.equals(o)) return false;
  final Object this$version = this.getVersion();
  final Object other$version = other.getVersion();
  if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
  final Object this$pluginsInfo = this.getPluginsInfo();
  final Object other$pluginsInfo = other.getPluginsInfo();
  if (this$pluginsInfo == null ? other$pluginsInfo != null : !this$pluginsInfo.equals(other$pluginsInfo)) return false;
  final Object this$includedJDBCDrivers = this.getIncludedJDBCDrivers();
  final Object other$includedJDBCDrivers = other.getIncludedJDBCDrivers();
  if (this$includedJDBCDrivers == null ? other$includedJDBCDrivers != null : !this$includedJDBCDrivers.equals(other$includedJDBCDrivers)) return false;
  final Object this$remoteDataCollectorInfo = this.getRemoteDataCollectorInfo();
  final Object other$remoteDataCollectorInfo = other.getRemoteDataCollectorInfo();
  if (this$remoteDataCollectorInfo == null ? other$remoteDataCollectorInfo != null : !this$remoteDataCollectorInfo.equals(other$remoteDataCollectorInfo)) return false;
  return true;
}

protected boolean canEqual(Object other) {
  return other instanceof DataCollectorInfoResponse;
}

/**
 * Combines the parent hash first, then each field in the same order as equals; a null field adds
 * 43, so two objects that are equal under equals also get the same hash.
 */
@Override
public int hashCode() {
  // With every field null the result is ((((1*59 + super)*59 + 43)*59 + 43)*59 + 43)*59 + 43, and
  // int overflow simply wraps.
  final int PRIME = 59;
  int result = 1;
  result = result * PRIME + super.hashCode();
  final Object $version = this.getVersion();
  result = result * PRIME + ($version == null ? 43 : $version.hashCode());
  final Object $pluginsInfo = this.getPluginsInfo();
  result = result * PRIME + ($pluginsInfo == null ? 43 : $pluginsInfo.hashCode());
  final Object $includedJDBCDrivers = this.getIncludedJDBCDrivers();
  result = result * PRIME + ($includedJDBCDrivers == null ? 43 : $includedJDBCDrivers.hashCode());
  final Object $remoteDataCollectorInfo = this.getRemoteDataCollectorInfo();
  result = result * PRIME + ($remoteDataCollectorInfo == null ? 43 : $remoteDataCollectorInfo.hashCode());
  return result;
}
}
