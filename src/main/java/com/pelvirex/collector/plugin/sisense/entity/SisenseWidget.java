/*
 * Represents a dashboard widget and converts it into an ExternalReport with image and data
 * capabilities. The report id is dashboards/{dashboardId}/widgets/{oid}, and its parent is
 * dashboards/{dashboardId}. The widget type decides whether the widget has data. getTitle falls
 * back first to the first non-blank JAQL title in an indicator's metadata, then to a placeholder
 * that names the type.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SisenseWidget {
    private static final Logger log = LoggerFactory.getLogger(SisenseWidget.class);
    private static final List<ReportCapability> WIDGET_CAPABILITIES = Arrays.asList(ReportCapability.IMAGE, ReportCapability.DATA);

    public enum WidgetType {
        RICHTEXTEDITOR(false),
        PIVOT(true),
        MAP_AREA(true, "map"),
        INDICATOR(true),
        CHART(true),
        UNKNOWN(true);

        private boolean hasData;
        private List<String> aliases;

        /**
         * Aliases are extra prefixes that fromString accepts besides the constant name; only
         * MAP_AREA declares one.
         */
        WidgetType(boolean hasData, String ... aliases) {
            this.hasData = hasData;
            this.aliases = new ArrayList<>(Arrays.asList(aliases));
        }

        /**
         * Returns a fresh set on each call, so callers cannot alter the stored aliases. For
         * example, MAP_AREA yields map and MAP_AREA, in no fixed order.
         */
        public Collection<String> getAliases(){
            Set<String> res = new HashSet<>(aliases);
            res.add(name());
            return res;
        }

        public boolean hasData() {
            return hasData;
        }

        /**
         * Scans constants in declaration order and returns the first whose name or alias begins
         * the text, ignoring case. So "chart/pie" gives CHART, and "map/area" gives MAP_AREA
         * through its alias. Unmatched text is logged and becomes UNKNOWN, which still reports
         * data.
         */
        public static WidgetType fromString(String text){
            for( WidgetType type : WidgetType.values()){
                for(String alias : type.getAliases()){
                    if(StringUtils.startsWithIgnoreCase(text, alias)){
                        return type;
                    }
                }
            }
            log.warn("Unknown widget type "+text);
            return WidgetType.UNKNOWN;
        }
    }
    private String oid;
    private String title;
    @SerializedName("dashboardid")
    private String dashboardId;
    private WidgetType type;
    private SisenseWidgetMetadata metadata;

    public SisenseWidget(String oid, String title, String dashboardId) {
        this.oid = oid;
        this.title = title;
        this.dashboardId = dashboardId;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * A blank title falls back to JAQL titles only for INDICATOR widgets with at least one
     * metadata panel. Otherwise the result is, for example, "No title. (PIVOT)", or "No title.
     * (null)" when the type is unset.
     */
    public String getTitle() {
        if (!StringUtils.isNullOrWhitespace(title)) {
            return title;
        } else if (WidgetType.INDICATOR.equals(type) && getMetadata() != null && getMetadata().getPanels() != null && !getMetadata().getPanels().isEmpty()) {
            // Panels and their items are scanned in order, and the first non-blank JAQL title
            // wins.
            for (SisenseJAQL jaql : getMetadata().getAllJAQL()) {
                if (!StringUtils.isNullOrWhitespace(jaql.getTitle())) {
                    return jaql.getTitle();
                }
            }
        }
        return String.format("No title. (%s)", type);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public SisenseWidgetMetadata getMetadata() {
        return metadata;
    }

    /**
     * Requires type to be set; the constructor leaves it null, and Gson fills it during
     * deserialization.
     */
    public boolean hasData() {
        return type.hasData();
    }

    public ExternalReport toExternalReport() {
        String id = String.format("dashboards/%s/widgets/%s", dashboardId, oid);
        String dashboardsId = String.format("dashboards/%s", dashboardId);
        // Level 0 with the dashboard path as parent places the widget under its dashboard. For
        // example, dashboard d1 and widget w7 give id dashboards/d1/widgets/w7 and parent
        // dashboards/d1.
        ExternalReport report = new ExternalReport(id, getTitle(), WIDGET_CAPABILITIES).setLevel(0).setParentId(dashboardsId);
        // Called after construction with the fixed text Sisense Widget, whereas the constructor
        // received the widget's own title.
        report.setTitle("Sisense Widget");
        return report;
    }
}
