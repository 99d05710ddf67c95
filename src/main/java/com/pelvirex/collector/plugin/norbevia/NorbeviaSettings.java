package com.pelvirex.collector.plugin.norbevia;

import com.pelvirex.collector.plugin.norbevia.client.NorbeviaConnectionProfile;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Default values are used when a property is not supplied: the dispatcher path and a filter that
 * drops folders starting with Samples or Templates.
 */
public class NorbeviaSettings extends PluginSettings implements NorbeviaConnectionProfile {

	@Property("dispatcher_url")
	private String dispatcherURL = "/p2pd/servlet/dispatch";

	@Property("namespace")
	private String namespace = "";

	@Property("folder_filter")
	private MultiPattern folderFilter = MultiPattern.parse("!Samples*,!Templates*");

	private List<ExternalFilterCriteria> externalFilters = new ArrayList<ExternalFilterCriteria>();

	@Override
	public String getDispatcherURL() {
		return dispatcherURL;
	}

	public void setDispatcherURL(String dispatcherURL) {
		this.dispatcherURL = dispatcherURL;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public List<ExternalFilterCriteria> getExternalFilters() {
		// Each call builds a new list from the field list and the base filters, so calling this
		// repeatedly adds no duplicate entries.
		List<ExternalFilterCriteria> filters = new ArrayList<ExternalFilterCriteria>(externalFilters);
		filters.addAll(super.getExternalFilters());
		return filters;
	}

	public String getEndPointURL() {
		// Strip a trailing slash from the server and make sure the dispatcher path starts with one
		String server = getServer();
		// A single trailing slash is removed and written back into settings, so that joining with
		// the dispatcher path gives no double slash.
		if(server != null && !server.isEmpty() && server.endsWith("/")){
			server = server.substring(0, server.lastIndexOf("/"));
			setServer(server);
		}
		
		// Adds a leading slash when it is missing, so that "p2pd/servlet/dispatch" becomes
		// "/p2pd/servlet/dispatch".
		if(dispatcherURL != null && !dispatcherURL.isEmpty() && !dispatcherURL.startsWith("/")){
			dispatcherURL = "/" + dispatcherURL;
		}
		
		// A null server gives a string that starts with "null".
		return server + dispatcherURL;
		
	}

	/**
	 * @return folderFilter
	 */
	public MultiPattern getFolderFilter() {
		return folderFilter;
	}

	/**
	 * @param folderFilter
	 *            - name of the folders to filter away and not include in
	 *            reports list
	 */
	public void setFolderFilter(MultiPattern folderFilter) {
		this.folderFilter = folderFilter;
	}

}
