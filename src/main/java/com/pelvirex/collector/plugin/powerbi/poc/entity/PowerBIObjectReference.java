/*
 * Models a reference to a Power BI object as a type plus workspace, main and secondary ids, and
 * parses it from path strings such as /groups/{workspace}/dashboards/{id}/tiles/{tile}. The path
 * shapes match the ids that Dashboard, Tile, Report, Dataset and OleDbTable build, so
 * PowerBIObjectReferenceParser can read those ids back. The type-specific getters return the main
 * or secondary id only when the stored type allows it, and otherwise throw MIRuntimeException.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.settings.di.parser.TypeParser;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerBIObjectReference {

    /**
     * The workspace prefix and the trailing tiles or tables segment are optional. The secondary id
     * may also contain $, & and spaces, so a table id like dbo&Sales fits in one segment.
     */
    public static final String POWER_BI_OBJECT_ID_PATTERN = "^(/groups/(?<workspace>([\\w_\\-]+)))?/(?<type>(dashboards|reports|datasets))/(?<mainId>([\\w_\\-]+))(/(tiles|tables)/(?<secondaryId>[$&\\w_\\- ]+))?$";

    public enum ObjectType {
        DASHBOARD,
        TILE,
        REPORT,
        DATASET,
        TABLE;

        /**
         * Accepts the constant name and its plural, for example TILE and TILES.
         */
        private List<String> getAliases() {
            return Arrays.asList(name(), name() + "s");
        }

        /**
         * Compares case-insensitively against each constant's aliases in declaration order, so
         * "dashboards" yields DASHBOARD. An unmatched string throws IllegalArgumentException.
         */
        public static ObjectType fromString(String str) {

            for (ObjectType val : values())
                for (String alias : val.getAliases())
                    if (StringUtils.equalsIgnoreCase(alias, str))
                        return val;


            throw new IllegalArgumentException(String.format("ObjectType not found: %s", str));
        }
    }

    private ObjectType type;
    private String workspaceId;
    private String mainId;
    private String secondaryId;

    public PowerBIObjectReference(ObjectType type, String workspaceId, String mainId) {
        this.type = type;
        this.workspaceId = workspaceId;
        this.mainId = mainId;
    }

    public PowerBIObjectReference(ObjectType type, String workspaceId, String mainId, String secondaryId) {
        this.type = type;
        this.workspaceId = workspaceId;
        this.mainId = mainId;
        this.secondaryId = secondaryId;
    }

    public ObjectType getType() {
        return type;
    }

    /**
     * The getter returns null for a null or blank workspace and for the "me" placeholder, so
     * callers see no workspace for ids built without one.
     */
    public String getWorkspaceId() {

        // this is invalid
        if (StringUtils.isNullOrWhitespace(this.workspaceId) || this.workspaceId.equals("me"))
            return null;

        return workspaceId;
    }

    /**
     * Returns the secondary id of a TILE reference; any other type throws.
     */
    public String getTileId() {

        if (type.equals(ObjectType.TILE))
            return secondaryId;

        throw new MIRuntimeException(String.format("No tile id for %s", type));
    }

    /**
     * A tile keeps its dashboard's guid as its main id, so both DASHBOARD and TILE return it.
     */
    public String getDashboardId() {

        if (type.equals(ObjectType.DASHBOARD) || type.equals(ObjectType.TILE))
            return mainId;

        throw new MIRuntimeException(String.format("No dashboard id for %s", type));
    }

    public String getReportId() {

        if (type.equals(ObjectType.REPORT))
            return mainId;

        throw new MIRuntimeException(String.format("No report id for %s", type));
    }

    /**
     * A TABLE reference keeps the dataset guid as its main id, so both DATASET and TABLE return
     * it.
     */
    public String getDatasetId() {

        if (type.equals(ObjectType.DATASET) || type.equals(ObjectType.TABLE))
            return mainId;

        throw new MIRuntimeException(String.format("No dataset id for %s", type));
    }

    public String getTableId() {

        if (type.equals(ObjectType.TABLE))
            return secondaryId;

        throw new MIRuntimeException(String.format("No table id for %s", type));
    }

    /**
     * @return Retrieves Table schema from secondaryId
     */
    public String getTableSchema() {

        String id = getTableId();

        // Throws unless the type is TABLE. For "dbo&Sales" the result is "dbo"; an id without &
        // returns the whole id.
        return id.split("&")[0];
    }

    /**
     * For Pattern /datasets/xxxx/tables/{schema?}&{tableName}
     * @return Retrieves Table name from secondary id
     */
    public String getTableName() {

        // For "dbo&Sales" this gives "Sales"; an id without "&" returns the whole id.
        String id = getTableId();

        // With more than one &, only the second part is returned: "a&b&c" gives "b".
        String[] parts = id.split("&");
        return parts.length > 1 ? parts[1] : id;
    }

    // ctor from String : "id"
    public static class PowerBIObjectReferenceParser extends TypeParser {
        public PowerBIObjectReferenceParser() {
            super();
        }

        /**
         * Matches the whole string against the pattern and then chooses the type. Any datasets
         * path becomes TABLE, even without a tables segment, in which case the table id is null.
         * Any other path with a non-blank secondary id becomes TILE. Otherwise the type segment
         * decides. Example: /groups/w1/dashboards/d1/tiles/t1 gives TILE with workspace w1, main
         * id d1 and tile id t1. A string that does not match throws IllegalArgumentException.
         */
        @Override
        public Object parse(Object obj, List<PropertySource> propertySources, Class<?> clazz, String key, String str) {

            Pattern pattern = Pattern.compile(POWER_BI_OBJECT_ID_PATTERN);
            Matcher matcher = pattern.matcher(str);

            // /groups/{workspaceId}/datasets/{datasetId}/tables/{schema}&{tableName}
            if (matcher.matches()) {
                String secondaryId = matcher.group("secondaryId");
                String mainId = matcher.group("mainId");
                // This is null when the path has no /groups/ prefix.
                String workspaceId = matcher.group("workspace");
                String type = matcher.group("type");

                if (ObjectType.fromString(type).equals(ObjectType.DATASET))
                    return new PowerBIObjectReference(ObjectType.TABLE, workspaceId, mainId, secondaryId);

                // secondaryId not being null means the reference refers to the tile, not the whole dashboard.
                if (!StringUtils.isNullOrWhitespace(secondaryId))
                    return new PowerBIObjectReference(ObjectType.TILE, workspaceId, mainId, secondaryId);

                return new PowerBIObjectReference(ObjectType.fromString(type), workspaceId, mainId);

            } else {
                throw new IllegalArgumentException(String.format("Malformed PowerBI Object Reference: %s", str));
            }
        }
    }

}
