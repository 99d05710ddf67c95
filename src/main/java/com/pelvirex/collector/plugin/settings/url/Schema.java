/*
 * Keeps a shared, mutable registry of URL schemes, each with a default port and a secure flag,
 * seeded in the static block, and looks entries up by name or by port. fromString and byPort scan
 * the list in insertion order and return the first match, or throw IllegalArgumentException when
 * nothing matches. addSchema changes a same-named entry in place or appends a new one, and every
 * later lookup sees the change.
 */
package com.pelvirex.collector.plugin.settings.url;

import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Schema {
    
    public static Logger logger = LoggerFactory.getLogger(Schema.class);
    
    /**
     * List order is lookup order, so byPort returns the first schema with a matching port: 80
     * resolves to http rather than ws, and 443 to https rather than wss.
     */
    final static List<Schema> defaultValues = new ArrayList<Schema>();
    public final static Schema DEFAULT;
    
    private String name;
    private int defaultPort;
    private boolean secure;
    
    static{
        defaultValues.add(new Schema("http", 80, false));
        defaultValues.add(new Schema("https", 443, true));
        defaultValues.add(new Schema("ws", 80, false));
        defaultValues.add(new Schema("wss", 443, true));
        defaultValues.add(new Schema("ftp", 21, false));
        defaultValues.add(new Schema("sftp", 22, true));
        
        // DEFAULT is the same object as the first seeded entry, http, so an addSchema update to
        // http also changes DEFAULT.
        DEFAULT = defaultValues.get(0);
    }
    
    private Schema(String name, int port, boolean secure) {
        this.name = name;
        this.defaultPort = port;
        this.secure = secure;
    }
    
    public int getDefaultPort() {
        return defaultPort;
    }
    
    public boolean isSecure() {
        return this.secure;
    }
    
    public static Schema fromString(String value) throws IllegalArgumentException {
        // Null or blank input skips the search and falls through to the exception; names match
        // case-insensitively, so "HTTPS" returns the https entry.
        if (!StringUtils.isNullOrWhitespace(value)) {
            for (Schema schema : defaultValues){
                if (value.equalsIgnoreCase(schema.getName())) return schema;
            }
        }
        logger.error("There is no one schema with the same value, use schemas with name: {} ", getSchemaNames());
        throw new IllegalArgumentException(String.format("Schema must be %s", getSchemaNames()));
    }
    
    public static Schema byPort(int port) throws IllegalArgumentException {
        if (port > 1 || port < 65535) {
            // A port that no schema uses, such as 8080, finds no entry and ends in the exception
            // below.
            for (Schema schema : defaultValues){
                if (port == schema.getDefaultPort()) return schema;
            }
        }
        logger.error("There is no default schema corresponding port: " + port + ", please, provide schema in URL");
        throw new IllegalArgumentException(String.format("There is no default schema corresponding port: %s, please, provide schema in URL", port));
    }
    
    /**
     * Names match case-insensitively, so "HTTP" updates the seeded http entry and returns true; an
     * unknown name appends a new entry and returns the list's add result.
     */
    public boolean addSchema(final String name, final int port, final boolean secure) {
        for (Schema schema : defaultValues){
            if (name.equalsIgnoreCase(schema.getName())) {
                schema.setSecure(secure);
                schema.setDefaultPort(port);
                logger.debug("schema: {} has updated", name);
                return true;
            }
        }
        logger.debug("schema: {} has added", name);
        return defaultValues.add(new Schema(name, port, secure));
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }
    
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    
    /**
     * Each name is followed by ", ", so the seeded list gives "http, https, ws, wss, ftp, sftp, "
     * including the trailing separator.
     */
    private static String getSchemaNames() {
        String result = "";
        for (Schema schema : defaultValues){
            result = result.concat(schema.getName() + ", ");
        }
        return result;
    }
    
    private static String getSchemaPorts() {
        String result = "";
        for (Schema schema : defaultValues){
            result = result.concat(schema.getDefaultPort() + ", ");
        }
        return result;
    }
    
    @Override
    public String toString() {
        // The stored name may keep its case from addSchema, but rendering always lowercases it,
        // and URL.getWith uses this text.
        return this.name.toLowerCase();
    }
}
