/*
 * Holds the plugin's settings, with each field bound to a named property through @Property, while
 * Lombok @Data generates the accessors and equality includes the superclass fields. The
 * external_report_id property is checked against a pattern, and the same pattern's named groups
 * feed three more fields. For example, "/Sales/Q1*Chart1|3" gives documentPath "/Sales/Q1",
 * visualElemPath "Chart1" and pageIndex "3".
 */
package com.pelvirex.collector.plugin.spotfire;

import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.validation.Validate;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SpotfireSettings extends PluginSettings {

    @Property(value = "path_to_phantom_js")
    private String pathToPhantomJS;

    @Property(value = "web_player")
    private String webPlayer;

    @Property(value = "serialNumber")
    private String urlSerialNumber = "758758582445";

    /**
     * The %s is a String.format placeholder, and the serialNumber group captures exactly twelve
     * digits.
     */
    private static final String tibcoSerialNumberPattern = "%s\\/spotfire\\/wp\\/render\\/(?<serialNumber>[0-9]{12})\\/analysis\\?file=\\/.*";

    /**
     * Lazy groups split at the first '*' and then at the '|', and the page index must be one or
     * two digits at the end, so the value is 0 to 99.
     */
    private static final String tibcoExternalReportIdPattern = "^(?<documentPath>\\/.*?)\\*(?<visualElemPath>.*?)\\|(?<pageIndex>\\d{1,2})$";

    @Property("external_report_id")
    @Validate(regex = tibcoExternalReportIdPattern)
    private String externalReportId;

    @Property(value = "external_report_id", partRegex = tibcoExternalReportIdPattern, group = "documentPath")
    private String documentPath;

    @Property(value = "external_report_id", partRegex = tibcoExternalReportIdPattern, group = "visualElemPath")
    private String visualElemPath;

    @Property(value = "external_report_id", partRegex = tibcoExternalReportIdPattern, group = "pageIndex")
    private String visualElementIndex;


    @Property(value = "debug")
    private boolean isDebugMode;

    /**
     * The field has a 5,000,000 initial value and is read through getTimeout, not through a getter
     * named after the field.
     */
    @Property(value = "timeout")
    private int operationTimeout = 5_000_000;

    @Property(value = "folderFilter")
    private MultiPattern folderFilter = new MultiPattern(null);

    public String getTibcoSerialNumberPattern() {
        return SpotfireSettings.tibcoSerialNumberPattern;
    }

    public MultiPattern getFolderFilter() {
        return folderFilter;
    }

    public int getTimeout() {
        return this.operationTimeout;
    }
}
