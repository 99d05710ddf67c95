/*
 * Holds the plugin's configuration, bound from request properties through the Property
 * annotations, with the API key marked Encrypted. One external report id feeds three fields
 * through the same pattern. For "dashboard/12/card/34" the dashboard group gives 12, type gives
 * card and id gives 34; for "chart/7" the dashboard group is absent. The bound object type decides
 * which client fetches data and which page URL is built.
 */
package com.pelvirex.collector.plugin.beckon;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.beckon.entity.BeckonObjectType;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class BeckonSettings extends PluginSettings {
	
	@Encrypted
	@Property("apiKey")
	private String apiKey;
	@Property("accountUrl")
	private String accountUrl;

	private static final String BECKON_REPORT_ID_PATTERN = "^((dashboard\\/(?<dashboard>\\d+)\\/)?(?<type>\\w+)\\/(?<id>\\d+))$";
	@Property(value="external_report_id", partRegex=BECKON_REPORT_ID_PATTERN, group="id")
	private String externalReportId;
	@Property(value="external_report_id", partRegex=BECKON_REPORT_ID_PATTERN, group="dashboard")
	private String dashboardId;
	@Property(value="external_report_id", partRegex=BECKON_REPORT_ID_PATTERN, group="type")
	private BeckonObjectType objectType;
	@Property("path_to_phantom_js")
	private String pathToPhantomJS;
	/**
	 * The field initializers act as defaults, 1300 wide by 900 high, unless bound values replace
	 * them.
	 */
	@Property("image_height")
	private int imageHeight = 900;
	@Property("image_width")
	private int imageWidth = 1300;
	/**
	 * The number of screenshot tries in the web client; each failed try waits 10 seconds.
	 */
	@Property("retryAttempts")
	private int retryAttempts = 10;

	public String getExternalReportId() {
		return externalReportId;
	}

	public String getDashboardId() {
		return dashboardId;
	}
	
	public BeckonObjectType getObjectType() {
		return objectType;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getAccountUrl() {
		return accountUrl;
	}

	public String getPathToPhantomJS () {
		return pathToPhantomJS;
	}

	/**
	 * A new header is built on each call from the API key and is sent on every REST request.
	 */
	public Header getAuthHeader() {
		return new BasicHeader("Authorization", "Bearer " + this.getApiKey());
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getRetryAttempts() {
		return retryAttempts;
	}

	/**
	 * Only Card and Dashboard page URLs are supported, and any other type throws. For a card, the
	 * dashboard id from the report id goes between the account path and the card id.
	 */
	public String buildTargetURL() {
		switch (objectType) {
			case Card:
				return String.format("https://app.beckon.com/%s/dashboard/%s/card/%s", getAccountUrl(), getDashboardId(), getExternalReportId());
			case Dashboard:
				return String.format("https://app.beckon.com/%s/dashboard/%s", getAccountUrl(), getExternalReportId());
			default:
				throw new MIRuntimeException("Current type of Beckon object is not supported by MI Plugin yet.");
		}
	}
}
