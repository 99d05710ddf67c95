/*
 * Adapts a RedashApi REST client to the plugin client contract: it logs in and out, reads server
 * info, lists objects and streams CSV data. Each of these calls passes RedashSettings straight to
 * the API client. getObjects fetches all dashboards and then, for each one, its visualizations. It
 * turns them into ExternalReport entries, optionally linked into a two-level hierarchy. The
 * profile is type-checked once in the constructor. It is later compared field by field in
 * equalsByConnectionProfile, so callers can tell whether an existing client matches a given
 * profile.
 */
package com.pelvirex.collector.plugin.redash.client;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.redash.RedashSettings;
import com.pelvirex.collector.plugin.redash.api.RedashApi;
import com.pelvirex.collector.plugin.redash.api.RedashRestApiClient;
import com.pelvirex.collector.plugin.redash.entity.RedashDashboard;
import com.pelvirex.collector.plugin.redash.entity.RedashVisualization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedashPluginClient extends PluginClient  {
    private static final Logger logger = LoggerFactory.getLogger(RedashPluginClient.class);

    /**
     * Each report gets a fixed title and level; dashboards sit one level above their
     * visualizations.
     */
    private static final String DASHBOARD_TITLE = "Re:dash Dashboard";
    private static final String VISUALIZATION_TITLE = "Re:dash Visualization";
    private static final int DASHBOARD_LEVEL = 1;
    private static final int VISUALIZATION_LEVEL = 0;

    private final RedashConnectionProfile connectionProfile;
    private final RedashApi redashApi;

    /**
     * Only a RedashConnectionProfile is accepted, and any other profile type is rejected with
     * MIRuntimeException after the superclass constructor has run.
     */
    protected RedashPluginClient(ConnectionProfile connectionProfile) {
        super(connectionProfile);
        if (connectionProfile instanceof RedashConnectionProfile) {
            this.connectionProfile = (RedashConnectionProfile) connectionProfile;
            redashApi = new RedashRestApiClient();
        } else
            throw new MIRuntimeException("Internal Plugin exception, Connection Profile doesn't match QlikSense Connection Profile type");
    }

    /**
     * Login is delegated to the REST client; this class keeps no session of its own.
     */
    public void connect(RedashSettings settings) throws Exception {
        redashApi.login(settings);
    }

    public RedashServerInfo getServerInfo(RedashSettings settings) throws Exception {
        return redashApi.getRedashServerInfo(settings);
    }

    /**
     * With hierarchy set, each dashboard appears before its visualizations and carries level 1,
     * while its visualizations carry level 0 with the dashboard alias as parent.
     */
    public List<ExternalReport> getObjects(RedashSettings settings, boolean hierarchy) throws Exception {
        List<ExternalReport> externalReports = new ArrayList<>();

        // One call returns every dashboard, and its size is what the debug line reports.
        List<RedashDashboard> redashDashboards = redashApi.getRedashDashboards(settings);
        logger.debug("Obtained {} dashboard(-s)", redashDashboards.size());

        for (RedashDashboard redashDashboard : redashDashboards) {

            // A failure anywhere inside one dashboard is logged and the loop moves on to the next
            // dashboard. With hierarchy on, that dashboard's own entry may already be in the list
            // without some or all of its visualizations.
            try {
                if (hierarchy) {
                    ExternalReport dashboardReport = new ExternalReport(redashDashboard.getAlias(),
                            redashDashboard.getName(), Collections.emptyList());
                    dashboardReport.setDataLastUpdateTime(redashDashboard.getUpdateDate());
                    initializeExternalReport(dashboardReport, null, DASHBOARD_LEVEL);
                    dashboardReport.setTitle(DASHBOARD_TITLE);
                    externalReports.add(dashboardReport);
                }
                List<RedashVisualization> visualizations = redashApi.getRedashVisualizationsByDashboard(settings, redashDashboard);
                logger.debug("Obtained {} visualizations for {} dashboard", visualizations.size(), redashDashboard.getName());

                for (RedashVisualization visualization : visualizations) {
                    // The composite id joins dashboard alias, visualization id and dataset id with
                    // pipes; for example, alias sales, id 7 and dataset 3 give sales|7|3.
                    String visualizationId = String.format("%s|%s|%s", redashDashboard.getAlias(),
                            visualization.getId(), visualization.getDataSetId());
                    ExternalReport visualizationReport = new ExternalReport(visualizationId,
                            visualization.getName(), Arrays.asList(ReportCapability.DATA, ReportCapability.IMAGE));
                    visualizationReport.setDataLastUpdateTime(visualization.getUpdateDate());
                    visualizationReport.setTitle(VISUALIZATION_TITLE);
                    // Without hierarchy, parent and level are not set and stay as the
                    // ExternalReport constructor left them.
                    if (hierarchy) {

                        initializeExternalReport(visualizationReport, redashDashboard.getAlias(), VISUALIZATION_LEVEL);
                    }
                    externalReports.add(visualizationReport);
                }
            } catch (Exception e) {
                logger.error("Caught error while fetching list of objects, ERROR -> {}, current dashboard -> {}",
                        e.getMessage(), redashDashboard.getAlias());
            }
        }
        return externalReports;
    }

    /**
     * Sets parentId and level together; parentId is null for top-level dashboards.
     */
    private void initializeExternalReport(ExternalReport report, String parentId, int level) {
        report.setParentId(parentId);
        report.setLevel(level);
    }

    /**
     * No visualization argument is passed here, so whatever selects the visualization to read must
     * travel inside the settings.
     */
    public InputStream getCsvStream(RedashSettings settings) throws Exception {
        return redashApi.getCsvDataForVisualization(settings);
    }

    public void disconnect(RedashSettings settings) throws Exception {
        redashApi.logout(settings);
    }

    /**
     * Two profiles match when they are the same object, or when they have the same concrete class
     * and equal server, username and password; Objects.equals lets two null fields count as equal.
     */
    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile) {
        if (this.connectionProfile == connectionProfile)
            return true;
        // The exact class check means profiles of different implementing classes never match, even
        // with identical server and credentials.
        if (connectionProfile == null || this.connectionProfile.getClass() != connectionProfile.getClass())
            return false;
        RedashConnectionProfile that = (RedashConnectionProfile) connectionProfile;
        return Objects.equals(this.connectionProfile.getServer(), that.getServer())
                && Objects.equals(this.connectionProfile.getUsername(), that.getUsername())
                && Objects.equals(this.connectionProfile.getPassword(), that.getPassword());
    }

}
