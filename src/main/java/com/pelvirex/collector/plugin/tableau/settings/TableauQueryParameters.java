/*
 * A read-only view of per-query Tableau options: the target report, refresh and image sizing,
 * filters, the acting user, project patterns, and where and how the server is reached.
 */
package com.pelvirex.collector.plugin.tableau.settings;

import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.settings.MultiPattern;

import java.util.List;

public interface TableauQueryParameters
{
	
	public String getExternalReportId();


	public boolean isForceRefresh();


	public boolean isUseImageSize();
	public int getImageWidth();
	public int getImageHeight();

	List<ExternalFilterCriteria> getTableauFilters();


	String getTrustedUser();


	MultiPattern getProjects();


	String getApiVersion();


	String getServerWithPort();
}
