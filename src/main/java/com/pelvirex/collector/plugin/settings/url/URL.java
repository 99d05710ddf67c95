/*
 * Parses a URL-like string into schema, host, port and path with a named-group regex, then
 * resolves any part the string left out at the time it is read. parse(String) fills the fields and
 * flags which parts were absent; the overload with defaults then fills an absent port or schema
 * from given strings and attaches a fallback URL. getSchema, getPort and getPath fall back in turn
 * to the port's schema, the schema's port, the fallback URL and Schema.DEFAULT, and getWith
 * renders the chosen parts through a StringTemplate. Text that does not match, a port outside the
 * allowed range, a dotted-number host that is not valid IPv4 or an unknown scheme name raises an
 * exception.
 */
package com.pelvirex.collector.plugin.settings.url;

import com.pelvirex.util.StringUtils;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;

public class URL {
    
    public static Logger  logger = LoggerFactory.getLogger(URL.class);
    
    public static final String URL_REGEX = "^((?<schema>(https?|wss?)):\\/\\/)?(?<host>([\\w-]+\\.)*[\\w-]+)(:(?<port>\\d{1,5}))?(?<path>(\\/[\\w-\\.%]*)*\\/?)?$";
    private final static Pattern urlPattern = Pattern.compile(URL_REGEX);
    /**
     * Accepts a dotted quad with each octet from 0 to 255.
     */
    private final static Pattern ipPattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    
    private URL defaultUrl;
    private Schema schema;
    private String host;
    private int port;
    private String path;
    /**
     * Each flag is true when parse found that part absent, and it makes the matching getter
     * compute a fallback instead of returning the field.
     */
    private boolean isDefaultPort, isDefaultPath, isDefaultSchema;
    private String originalValue;
    
    private URL() {
    }
    
    /**
     * The flags stay false here, so the getters return exactly these values with no fallback.
     */
    private URL(String schema, String host, int port, String path) {
        this.setSchema(schema);
        this.host = host;
        this.port = port;
        this.path = path;
    }
    
    public final static URL defaultUrl(String schema, String host, int port, String path) {
        return new URL(schema, host, port, path);
    }
    
    /**
     * The port and schema strings only fill parts missing from value: with "8080" and "https",
     * "host-1" gets port 8080 and schema https, while "host-1:9000" keeps 9000; a non-numeric port
     * string raises NumberFormatException.
     */
    public final static URL parse(URL defaultURL, String port, String schema, String value) throws MalformedURLException {
        logger.debug("Starting parsing url: {}", value);
        URL url = parse(value);
        if (url.isDefaultPort() && !StringUtils.isNullOrWhitespace(port)){
            url.setPort(port);
        }
        if (url.isDefaultSchema() && !StringUtils.isNullOrWhitespace(schema)){
            url.setSchema(schema);
        }
        url.setDefaultUrl(defaultURL);
        return url;
    }
    
    public final static URL parse(String value) throws MalformedURLException {
        
        URL res = new URL();
        
        Matcher matcher = urlPattern.matcher(value);
        if (matcher.matches()) {
            res.originalValue = value;
            res.setSchema(matcher.group("schema"));
            if (matcher.group("host").matches("([0-9]*\\.){3}[0-9]*"))
                chackIP(matcher.group("host"));
            res.setHost(matcher.group("host"));
            res.setPort(matcher.group("port"));
            res.setPath(matcher.group("path"));
            // The flags are derived after the setters, and at this point isDefaultPort and
            // isDefaultSchema are still false, so the getters return the raw fields: a missing
            // port reads as -1 and a missing schema as null.
            if (res.getPort() == -1) res.isDefaultPort = true;
            if (res.getSchema() == null) res.isDefaultSchema = true;
            if (StringUtils.isNullOrWhitespace(res.getPath())) res.isDefaultPath = true;
            return res;
        } else {
            logger.error("Value: {} doesn't match to url pattern", value);
            throw new MalformedURLException("Value doesn't match to url pattern");
        }
    }
    
    /**
     * The raw port field is read here, not getPort, so getSchema and getPort do not recurse;
     * "host-1:443" resolves to https, and "host-1" with no fallback URL resolves to http.
     */
    public Schema getSchema() {
        if (!isDefaultSchema()) return this.schema;
        if (port > 0) {
            logger.debug("using default schema for port: {} ", this.port);
            return Schema.byPort(this.port);
        }
        if (isDefaultSchema()) {
            if (defaultUrl == null) return Schema.DEFAULT;
            logger.debug("using default schema from setting ");
            return defaultUrl.getSchema();
        }
        return Schema.DEFAULT;
    }
    
    /**
     * Blank input leaves the schema and its flag as they were; Schema.fromString throws
     * IllegalArgumentException for a name it does not know.
     */
    public void setSchema(String schema) {
        if (StringUtils.isNullOrWhitespace(schema)) return;
        this.isDefaultSchema = false;
        this.setSchema(Schema.fromString(schema));
    }
    
    public void setSchema(Schema schema) {
        this.schema = schema;
    }
    
    public boolean isSecure() {
        return getSchema().isSecure();
    }
    
    public String getHost() {
        return this.host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public int getPort() {
        if (!isDefaultPort()) return this.port;
        if (getSchema() != null) {
            logger.debug("using default port for schema: {} ", this.port);
            return getSchema().getDefaultPort();
        }
        if (isDefaultPort()) {
            if (defaultUrl == null) return Schema.DEFAULT.getDefaultPort();
            logger.debug("using default port from setting ");
            return defaultUrl.getPort();
        }
        return -1;
    }
    
    private void setPort(String port) throws MalformedURLException {
        setPort(StringUtils.isNullOrWhitespace(port) ? -1 : Integer.parseInt(port));
    }
    
    /**
     * Bounds are inclusive and -1 is accepted, so a direct call with -1 makes getPort return -1
     * rather than a fallback, while 70000 throws MalformedURLException.
     */
    public void setPort(int port) throws MalformedURLException {
        if (port >= -1 && port <= 65535) {
            this.isDefaultPort = false;
            this.port = port;
        } else {
            logger.error("Invalid port value: {}", port);
            throw new MalformedURLException(String.format("Invalid port value: %s", port));
        }
    }
    
    /**
     * An absent path takes the fallback URL's path if it has one, otherwise the empty string.
     */
    public String getPath() {
        if (!isDefaultPath) return this.path;
        if (defaultUrl != null && defaultUrl.getPath() != null) {
            logger.debug("using default value for URL path: {}",defaultUrl.getPath());
            return defaultUrl.getPath();
        }
        return "";
    }
    
    public void setPath(String path) {
        this.isDefaultPath = false;
        this.path = path;
    }
    
    public String getOriginalValue() {
        return originalValue;
    }
    
    public String getWith(boolean schema, boolean port, boolean path) {
        String templateStr = "<if(schema)><schema>://<endif><host><if(port)>:<port><endif><path>";
        ST st = new ST(templateStr);
        st.add("host", getHost());
        st.add("schema", schema ? getSchema().toString() : null);
        st.add("port", port ? getPort() : null);
        st.add("path", path ? getPath().toString() : null);
        return st.render();
    }
    
    private static void chackIP(String address) throws MalformedURLException {
        Matcher matcher = ipPattern.matcher(address);
        if (!matcher.matches()) {
            logger.error("ip address : {} is invalid ", address);
            throw new MalformedURLException(String.format("Invalid IP address %s", address));
        }
    }
    
    public boolean isDefaultPort() {
        return isDefaultPort;
    }
    
    public boolean isDefaultPath() {
        return isDefaultPath;
    }
    
    public boolean isDefaultSchema() {
        return isDefaultSchema;
    }
    
    public URL getDefaultUrl() {
        return defaultUrl;
    }
    
    public void setDefaultUrl(URL defaultUrl) {
        this.defaultUrl = defaultUrl;
    }
    
}
