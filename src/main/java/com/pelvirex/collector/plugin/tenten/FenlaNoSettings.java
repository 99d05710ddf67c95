package com.pelvirex.collector.plugin.tenten;

import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenlaNoSettings extends PluginSettings
{
    private static Logger logger = LoggerFactory.getLogger(FenlaNoSettings.class);
    private static Pattern NOTE_PATTERN = Pattern.compile("<note.*>Applied to table: (.*)</note>");

    /**
     * Format used to send dates to 1010Data: MM/dd/yyyy surrounded by single tics.
     */
    private static final String DATE_FORMAT = "''MM/dd/yyyy''";
    /**
     * Format of date parameter values as they arrive in the request.
     */
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private String uri;
    // optional login behavior
    // none - "keep" default
    // KILL - kill existing login and connect as new one
    // Keep - don't login if there is an existing session
    @Property("loginMode")
    private String loginMode = "";
    // SAM login mode, if specified, logs in with a system id taken from the SAM pool
    // using username and password; omitting loginGroup will login directly using username
    @Property("loginGroup")
    private String loginGroup = "";
    @Property("windowSize")
    private int windowSize = 10000;
    @Property("flush")
    private boolean flush = false;
    /*
     * Look for trailing comment like:
     *
     * <note regarding="t/root/public/product_quantity_timepurchase,report/Report" class="Report" type="general">Applied to table: t/root/public/product_quantity_timepurchase</note>
     *
     * when intepreting the 1010 query to get correct table path. 
     * 
     */
    private String tablePath;
    @Property("guessDates")
    private boolean guessDates = false;

    protected void parseQuery(QueryRequest request)
    {
        // Accepts "command=flush" or "command==flush" with any spacing; only a value of exactly
        // flush sets the flag.
        if (getQuery() != null && getQuery().matches("^\\s*command\\s*==?\\s*[^ ]+.*$"))
        {
            String[] parts = getQuery().split("\\s*==?\\s*", 2);
            String key = parts[0].trim();
            logger.debug("Setting '{}' => '{}'", key, parts[1]);
            if (parts[1].trim().toLowerCase().matches("flush"))
            {
                flush = true;
            }
        }
        // A query that is only the word flush also selects the flush command.
        if (getQuery() != null && getQuery().matches("^\\s*flush\\s*$"))
        {
            logger.debug("Setting 'command' => 'flush'");
            flush = true;
        }
    }

    public void parseExtraFields(QueryRequest request) throws Exception
    {
        uri = request.getUri();
        // The request uri wins; if it is absent, the uri property is used, then gateway when uri
        // is empty.
        if (uri == null)
        {
            uri = request.getPluginProperty("uri");
            if (uri.isEmpty())
            {
                uri = request.getPluginProperty("gateway");
            }
        }
        if (!uri.isEmpty())
        {
            logger.debug("Setting 'uri' => '{}'", uri);
        }

        setQuery(applyParameters(request.getQuery(), request.getQueryParams()));

        tablePath = request.getPluginProperty("tablePath");
        // With no tablePath property, the table is read from the "Applied to table" note inside
        // the query.
        if (tablePath == null || tablePath.isEmpty())
        {
            Matcher matcher = NOTE_PATTERN.matcher(request.getInterpolatedQuery());
            if (matcher.find())
            {
                tablePath = matcher.group(1);
            }
        }
        // getPluginProperty gives "" for a missing property, so tablePath is empty, never null,
        // when there is neither a property nor a matching note.
        if (!tablePath.isEmpty())
        {
            logger.debug("Setting 'tablePath' => '{}'", tablePath);
        }
    }

    /**
     * Run all the configured parameters in and escape them in the query
     * and save the result.
     *
     * @param query Query string with parameters.
     * @param queryParams List of parameters to apply to the above query.
     *
     * @return The query with parameters correctly inserted.
     * @throws ParseException Thrown if a date is detected, but can't be
     * parsed correctly.
     */
    private String applyParameters(String query, Map<String, ParameterValue> queryParams) throws ParseException
    {
        // Format to send dates to 1010 with.
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        DateFormat jsonFormatter = new SimpleDateFormat(JSON_DATE_FORMAT);
        if (queryParams != null)
        {
            String value = null;
            for (Map.Entry<String, ParameterValue> entry : queryParams.entrySet())
            {
                value = null;
                switch (entry.getValue().getType())
                {
                    case DATE:
                        // Dates arrive as yyyy-MM-dd HH:mm:ss and leave as quoted MM/dd/yyyy, e.g.
                        // '02/05/1962'; the time is dropped.
                        Date date = jsonFormatter.parse(entry.getValue().getStringValue());
                        value = formatter.format(date);
                        break;
                    case INTEGER:
                    case DECIMAL:
                        value = entry.getValue().getStringValue();
                        break;
                    case TEXT:
                    default:
                        // 1010Data escaping is currently done by surrounding
                        // a string/text parameter by single tics and doubling
                        // any embedded tics. This is similar to MySQLs special
                        // quoting mode. XML markup characters are written as
                        // entities, since the query itself is XML.
                        value = quoteText(entry.getValue().getStringValue());
                        break;
                }
                // The name is matched literally and as a whole word, so ":id" leaves ":idx" alone;
                // quoteReplacement keeps $ and \ in values literal.
                query = query.replaceAll(":" + Pattern.quote(entry.getKey()) + "(?!\\w)", Matcher.quoteReplacement(value));
            }
        }

        return query;
    }

    private static String quoteText(String text)
    {
        // A null value becomes an empty quoted string ''.
        String s = text == null ? "" : text;
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                // Tics are doubled so text cannot close the quotes, e.g. O'Neil becomes 'O''Neil'.
                case '\'': sb.append("''"); break;
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c); break;
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public String getUri()
    {
        return uri;
    }

    public String getTablePath()
    {
        return tablePath;
    }

    public String getLoginMode()
    {
        return loginMode;
    }

    public String getLoginGroup()
    {
        return loginGroup;
    }

    public boolean isFlush()
    {
        return flush;
    }

    public boolean isGuessDates()
    {
        return guessDates;
    }

    public int getWindowSize()
    {
        return windowSize;
    }

}
