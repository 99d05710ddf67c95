/*
 * Connects the lower-level SisenseClient to the plugin layer. It turns dashboards and widgets into
 * ExternalReports, converts fetched data into a QueryResponse with inferred column types, and
 * passes image and PDF exports straight through. Every method takes SisenseSettings on each call;
 * the stored profile is used only by equalsByConnectionProfile. getReportSchema reuses getData, so
 * asking for a schema fetches the full data set.
 */
package com.pelvirex.collector.plugin.sisense.client;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolator;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolatorImpl;
import com.pelvirex.collector.plugin.sisense.SisenseClient;
import com.pelvirex.collector.plugin.sisense.SisenseSettings;
import com.pelvirex.collector.plugin.sisense.entity.SisenseDashboard;
import com.pelvirex.collector.plugin.sisense.entity.SisenseData;
import com.pelvirex.collector.plugin.sisense.entity.SisenseWidget;
import com.pelvirex.collector.plugin.sisense.exception.SisenseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SisensePluginClient extends PluginClient {
    private static final Logger logger = LoggerFactory.getLogger(SisensePluginClient.class);

    private SisenseConnectionProfile connectionProfile;
    private final SisenseClient client;

    /**
     * A profile of any other type is rejected with MIRuntimeException before a SisenseClient is
     * created.
     */
    protected SisensePluginClient(ConnectionProfile connectionProfile) {
        super(connectionProfile);

        if (connectionProfile instanceof SisenseConnectionProfile) {
            this.connectionProfile = (SisenseConnectionProfile) connectionProfile;
            client = new SisenseClient();
        } else throw new MIRuntimeException("Internal Plugin exception, " +
                    "Connection Profile doesn't match Sisense Connection Profile type");
    }

    public SisenseServerInfo getSisenseServerInfo(SisenseSettings settings)
            throws SisenseException, UnirestException, IOException {
        SisenseServerInfo sisenseServerInfo = new SisenseServerInfo();

        String version = client.getVersion(settings);
        logger.debug("SiSense Server version is {}", version);
        sisenseServerInfo.setVersion(version);

        return sisenseServerInfo;
    }

    public List<ExternalReport> getSisenseObjects(SisenseSettings settings) throws Exception {
        List<ExternalReport> reports = new ArrayList<>();

        // Widgets are requested once per dashboard, so N dashboards cost N+1 calls. For example, 3
        // dashboards with 2 widgets each make 4 calls and yield 9 reports, each dashboard ahead of
        // its widgets.
        List<SisenseDashboard> dashboards = client.getDashboards(settings);
        logger.debug("Got {} SiSense dashboard(s)", dashboards.size());

        for (SisenseDashboard dashboard: dashboards) {
            reports.add(dashboard.toExternalReport());

            for (SisenseWidget widget: client.getWidgets(settings, dashboard)) {
                reports.add(widget.toExternalReport());
            }
        }

        return reports;
    }

    public ExternalReport getReportSchema(SisenseSettings settings) throws Exception {
        ExternalReport report = new ExternalReport();
        // The columns come from the header of a full data fetch, including the type inference done
        // there; no other report fields are set.
        QueryResponse response = getData(settings);
        report.setColumns(response.getHeader());

        return report;
    }

    public QueryResponse getData(SisenseSettings settings) throws Exception {
        SisenseData sisenseData = client.getData(settings);

        // An error reported inside the payload becomes an MIRuntimeException carrying its message,
        // rather than an empty response.
        if (sisenseData.isError()) throw new MIRuntimeException(sisenseData.getErrorMsg());

        QueryResponse response = sisenseData.asQueryResponse();
        // Types for the header entries are inferred from the data rows using the settings' CSV
        // options; the same response object is then returned.
        DataTypeInterpolator typeInterpolator = new DataTypeInterpolatorImpl(settings.getCsvOptions());

        typeInterpolator.inferTypeOfHeaderEntriesByData(response.getHeader(), response.getData());
        return response;
    }

    public MediaResponse getImage(SisenseSettings settings) throws Exception {
        return client.getImage(settings);
    }

    public MediaResponse getPDF(SisenseSettings settings) throws Exception {
        return client.getPdf(settings);
    }

    @Override
    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile) {
        // Returns true at once for the identical object; otherwise the classes must match exactly,
        // so a subclass of the profile type compares unequal.
        if (this.connectionProfile == connectionProfile) return true;
        if (connectionProfile == null || this.connectionProfile.getClass() != connectionProfile.getClass()) return false;

        SisenseConnectionProfile that = (SisenseConnectionProfile) connectionProfile;

        // Username, password and server are compared with null-safe equality, and all three must
        // match; other settings, such as the report id, are ignored.
        return Objects.equals(this.connectionProfile.getUsername(), that.getUsername()) &&
                Objects.equals(this.connectionProfile.getPassword(), that.getPassword()) &&
                Objects.equals(this.connectionProfile.getServer(), that.getServer());
    }
}
