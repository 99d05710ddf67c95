/*
 * Represents a dashboard tile from the API together with its embed data. It converts into an
 * image- and data-capable, level 0 external report under its dashboard. The id, parent id and
 * workspace all come from the parent Dashboard, so setParent is expected before conversion. The
 * tile's field sources are passed to PowerBIExternalReport as filters.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;
import com.pelvirex.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tile implements PowerBIEntity {

    private static final Logger log = LoggerFactory.getLogger(Tile.class);

    private static final String TILE_MI_TITLE = "PowerBI Tile";

    private static final List<ReportCapability> TILE_CAPABILITIES = Arrays.asList(ReportCapability.IMAGE,
            ReportCapability.DATA);

    @SerializedName("id")
    private String guid;

    private String title;

    private String subTitle;

    private String embedUrl;

    @SerializedName("embedData")
    private TileData data;

    private Dashboard parent;

    public Tile() {
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Example: /groups/w1/dashboards/d1/tiles/t1, which the parser reads back as a TILE reference.
     */
    public String getId() {
        return String.format("%s/tiles/%s", getParentId(), getGuid());
    }

    public String getTitle() {

        // Title Sales with subtitle Q1 gives "Sales (Q1)"; a blank subtitle leaves just the title.
        return StringUtils.isNullOrWhitespace(subTitle)
                ? title
                : String.format("%s (%s)", title, subTitle);
    }

    public Dashboard getParent() {
        return parent;
    }

    /**
     * Without a parent this logs an error and returns an empty string, making the id
     * /tiles/{guid}.
     */
    private String getParentId() {
        if (this.parent != null) {
            return this.parent.getId();
        } else {
            log.error("Tile has no parent! {}", this);
        }
        return "";
    }

    public Tile setParent(Dashboard parent) {
        this.parent = parent;
        return this;
    }

    public String getEmbedUrl() {
        return embedUrl;
    }

    public TileData getTileData() {
        return data;
    }

    @Override
    public String toString() {
        return "Tile{" +
                "guid='" + guid + '\'' +
                ", title='" + title + '\'' +
                ", embedUrl='" + embedUrl + '\'' +
                ", data=" + data +
                '}';
    }

    @Override
    public PowerBIExternalReport toExternalReport() {

        // data must be non-null here because its field sources are read directly. addFieldSources
        // drops any source without a table.
        PowerBIExternalReport externalReport = (PowerBIExternalReport) new PowerBIExternalReport(getId(), getTitle(), TILE_CAPABILITIES)
                .setGuid(getGuid())
                .setEmbedUrl(getEmbedUrl())
                .setType(PowerBIObjectReference.ObjectType.TILE)
                .addFieldSources(data.getFieldSources());
        externalReport.setLevel(0);
        externalReport.setTitle(TILE_MI_TITLE);
        externalReport.setParentId(getParentId());
        return externalReport;
    }

    @Override
    public Workspace getWorkspace() {
        // Delegates to the parent dashboard, so a tile needs a parent to answer.
        return getParent().getWorkspace();
    }

}
