/*
 * Command-line entry point that runs one query and writes the result to standard output. It first
 * handles the help, version, driver-listing, plugin-listing and JDBC-test modes, each of which
 * exits the JVM. Otherwise it reads the query from -q, from -f or from piped stdin. The query is
 * parsed as a JSON QueryRequest, with a fallback to the legacy QueryObject form, which needs a
 * dbkey. Execution tries the new MIPlugin interface first and the older QueryPlugin second, and
 * any Throwable is written to stdout as a serialized error QueryResponse.
 */
package com.pelvirex.collector.standalone;

import com.google.gson.JsonParseException;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.mdata.MDSourceDataBase;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.IServiceResponse;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.RequestDispatcher;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.reflection.PluginNotFoundException;
import com.pelvirex.collector.plugin.reflection.PluginResolver;
import com.pelvirex.util.Config;
import com.pelvirex.util.DriverSleuth;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standalone JDBC DataCollector for Metric On Demand
 */
public class DataCollector {
    private static Logger logger = LoggerFactory.getLogger(DataCollector.class);

    private static final String COMMAND_NAME = "data-collector";
    private static final String USAGE =
            "\nThe query to run should be passed in on STDIN OR via one of the -q/-f options\n\n" +
                    "The format of the query should be a simple SQL select statement OR a serialized\n" +
                    "QueryRequest object of the form:\n" +
                    "   {\n" +
                    "      'type' : '<query_type>',\n" +
                    "      'query' : 'select * from table where col = :bind_var1',\n" +
                    "      'uri' : '<query_uri>',\n" +
                    "      'queryParams' : {\n" +
                    "         'bind_var1' : { 'type' : 'VARCHAR', 'value' : <bind_val1> },\n" +
                    "         ...\n" +
                    "      },\n" +
                    "      [ 'connectionParams' : { 'param1': 'val1', 'param2' : 'val2', ... } ]\n" +
                    "   }\n\n" +
                    "Bind variable types are 'VARCHAR', 'NVARCHAR', 'INTEGER', 'DECIMAL', and 'DATE'\n" +
                    "with a default type of 'VARCHAR'.\n";


    protected static void printHelpAndQuit(Options options, String message) {

        // Exits with 0 when help was requested (no message) and 1 for an error message; because
        // System.exit never returns, callers can assume execution stops here.
        int resultCode = 0;
        if (message != null) {
            System.err.printf("ERROR: %s\n\n", message);
            resultCode = 1;
        }
        HelpFormatter h = new HelpFormatter();
        h.printHelp(COMMAND_NAME, options, true);
        System.out.println(USAGE);
        System.exit(resultCode);
    }

    public static void main(String[] args) {
        QueryRequest request = null;
        PrintStream out = System.out;
        Properties props = new Properties();

        // Names the main thread with a zero-padded random number from 0 to 9999; for example,
        // nextInt returning 42 gives "0042".
        Thread.currentThread().setName(String.format("%04d", new Random().nextInt(10000)));
        try {
            // The build properties are optional: a missing resource or a load failure is only
            // logged, and --version then prints just the product line.
            InputStream propStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/build.properties");
            if (propStream != null) {
                props.load(propStream);
            }
        } catch (Exception e) {
            // not that big a deal if it's not there
            logger.debug("Couldn't load build property file: " + e);
        }

        try {
           // Replaces the output stream with an autoflushing UTF-8 stream; if this throws, the
           // error handler at the end still writes to plain System.out.
           out = new PrintStream(System.out, true, "UTF-8");

            CommandLineParser parser = new GnuParser();
            Options options = new Options();
            options.addOption("h", "help", false, "Print this screen");
            options.addOption("v", "version", false, "Print version information and exit");
            options.addOption("f", "file", true, "File containing the query to run");
            options.addOption("d", "dbkey", true, "Configured database_connection_id that defines the database to connect to.");
            options.addOption("q", "query", true, "Query string to execute");
            options.addOption("l", "list", false, "List the currently installed JDBC driver classes and exit.");
            options.addOption("p", "plugins", false, "List the currently installed Plugins and exit.");
            options.addOption("t", "test", false, "Test JDBC connectivity and exit.");
            CommandLine cmd = null;
            try {
                // Any parse error prints help and exits, so cmd is non-null for all the code after
                // this block.
                cmd = parser.parse(options, args);

                // help!
                if (cmd.hasOption("h")) {
                    printHelpAndQuit(options, null);
                }

                // Version details are printed only when build.version was found in the properties.
                if (cmd.hasOption("version")) {
                    String vers = "Metric Insight Collector Framework\n";
                    if (props.getProperty("build.version") != null)
                        vers += String.format("Version %s (%s)\n", props.getProperty("build.version"), props.getProperty("build.timestamp"));
                    System.out.printf(vers);
                    System.exit(0);
                }


            } catch (Exception e) {
                printHelpAndQuit(options, e.getMessage());
            }

            if (logger.isDebugEnabled())
                logger.debug("Standalone data collector called with options:\n\tdbkey={}\n\tquery={}\n\tfile={}\n\tlist={}\n\ttest={}\n"
                        , cmd.getOptionValue("dbkey"), cmd.getOptionValue("query"), cmd.getOptionValue("file"), cmd.hasOption("list") ? "true" : "false", cmd.hasOption("test") ? "true" : "false");


            if (cmd.hasOption("list")) {
                // print installed driver classes
                String[] files = cmd.getArgs();
                // Extra positional arguments, when present, are handed to DriverSleuth as files to
                // search; otherwise it searches the class path.
                if (files != null && files.length > 0) {
                    for (String cls : DriverSleuth.getDriverClasses(files)) {
                        System.out.println(cls);
                    }
                } else {
                    for (String cls : DriverSleuth.getDriverClassesInPath()) {
                        System.out.println(cls);
                    }
                }
                System.exit(0);
            }

            if (cmd.hasOption("plugins")) {
                // Lists old-style QueryPlugins first, then new-interface plugins, in the same
                // output format.
                for (QueryPlugin plug : PluginResolver.getAllQueryPlugins()) {
                    System.out.println(String.format("Plugin %s, version %s", plug.getPluginName(), plug.getPluginVersion()));
                }

                for (MIPlugin plugin : PluginResolver.getAllPlugins()) {
                    System.out.println(String.format("Plugin %s, version %s", plugin.getPluginName(), plugin.getPluginVersion()));
                }

                System.exit(0);
            }

            if (cmd.hasOption("test")) {
                // test JDBC connectivity
                String[] jdbcArgs = cmd.getArgs();
                // Needs at least the driver class and the JDBC URI; user and password are optional
                // and stay null when omitted.
                if (jdbcArgs.length < 2) {
                    System.err.println("usage: data-collector -test <jdbc_class> <jdbc_uri> [<user>] [<pass>]");
                    System.exit(1);
                }

                String user = null, pass = null;
                if (jdbcArgs.length > 2) user = jdbcArgs[2];
                if (jdbcArgs.length > 3) pass = jdbcArgs[3];

                String clazz = jdbcArgs[0];
                String uri = jdbcArgs[1];

                logger.info("Testing JDBC Connection to {}...\n", uri);
                try {
                    // Loading the class registers the driver with DriverManager before the
                    // connection attempt; success exits with 0 and any failure exits with 1.
                    Class.forName(clazz);
                    DriverManager.getConnection(uri, user, pass);
                    System.out.printf("Successfully connected to %s\n", uri);
                    System.exit(0);

                } catch (Exception e) {
                    System.err.printf("ERROR connecting to %s\n%s\n", uri, e);
                    System.exit(1);
                }


            }


            // get query request
            String queryContents;
            // Query sources are checked in priority order: -q first, then -f, then stdin.
            if (cmd.hasOption("query")) {
                queryContents = cmd.getOptionValue("query");

            } else {
                BufferedReader reader;

                if (cmd.hasOption("file")) {
                    // open file
                    reader = new BufferedReader(new FileReader(cmd.getOptionValue("file")));
                } else {
                    // read in query from stdin, waiting for it when it is piped; a terminal gets the help
                    reader = new BufferedReader(new InputStreamReader(System.in));

                    // An attached console means stdin is interactive rather than piped, so help is
                    // shown and the program exits instead of blocking for input.
                    if(System.console() != null) {
                        printHelpAndQuit(options, "A query must be passed in via STDIN or one of the -q or -f options");
                    }



                }

                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are rejoined with '\n', and the final newline is removed below; both
                // "a\nb" and "a\nb\n" end up as "a\nb".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                reader.close();

                // delete the last newline we inserted
                if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                queryContents = sb.toString();
            }

            String limit = null;
            // An empty or whitespace-only query raises an exception that the outer catch reports
            // as an error response.
            if (StringUtils.isNullOrWhitespace(queryContents)) {
                throw new Exception("No query to run");
            }

            // try to parse a QueryRequest from the input string
            try {

                // For "metadata" requests given a dbkey, repository connection data from that key
                // is filled into the request before it is used.
                request = QueryRequest.fromJson(queryContents);
                if (request.getType() != null && request.getType().equals("metadata") && cmd.hasOption("dbkey")) {
                    //gets repo connection data
                    MDSourceDataBase mdSourceDataBase = new MDSourceDataBase(cmd.getOptionValue("dbkey"));
                    mdSourceDataBase.setValuesIntoRequest(request);

                }
                // The optional row cap, read from connectionParams, is applied later only on the
                // QueryPlugin path.
                limit = request.getConnectionParams().get("_dataset_max_rows");
                logger.debug("Successfully parsed QueryRequest, result = {}", request.toString());
                // A JSON object without a type is deliberately routed to the legacy parser by
                // throwing JsonParseException.
                if (request.getType() == null) {
                    logger.debug("Null plugin type, assuming legacy QueryObject format");
                    throw new JsonParseException("");
                }
            } catch (JsonParseException je) {

                // parsing didn't work or didn't yield a valid QueryRequest,
                // try to parse a QueryObject (legacy format)
                logger.debug("Failed parsing QueryRequest format, trying QueryObject.");
                QueryObject qobject = new QueryObject();
                // The case-insensitive, dot-all pattern treats input as raw SQL when it begins,
                // after optional whitespace, with "select"; for example "  SELECT 1 FROM t" takes
                // this branch. Anything else is parsed as a legacy JSON QueryObject.
                if (queryContents.matches("^(?ims)\\s*select.*")) {
                    qobject = new QueryObject(queryContents);
                } else {
                    qobject = QueryObject.fromJson(queryContents);
                }
                // legacy queries need a dbkey

                if (!cmd.hasOption("dbkey")) {
                    // Both legacy forms need a dbkey to build the request, so its absence prints
                    // help and exits with 1.
                    printHelpAndQuit(options, "A dbkey is required for legacy queries.");
                }
                // The connection defined by the dbkey turns the legacy object into a full
                // QueryRequest.
                SourceDatabase db = new SourceDatabase(cmd.getOptionValue("dbkey"));
                request = qobject.getQueryRequest(db);

            }

            // dump the query we're going to execute
            request.logQuery();

            // try the plugin with the new interface first
            MIPlugin pluginV2 = null;
            // A missing new-interface plugin is only logged, and pluginV2 stays null so that the
            // old interface is tried.
            try {
                pluginV2 = PluginResolver.getPluginV2(request.getType(), request);
                logger.debug("The pluginV2 ({}) was instantiated successfully.", request.getType());
            } catch (PluginNotFoundException exc) {
                logger.warn("Can not instantiate plugin({}) with new interface. Trying to create old one.", request.getType());
            }

            if (pluginV2 != null) {
                logger.debug("Plugin info: {} - {}", pluginV2.getPluginName(), pluginV2.getPluginVersion());

                // The response is streamed straight to the output, followed by a newline; the
                // stream is closed in the finally block whether copying succeeds or not.
                DataCollectorResponse response = RequestDispatcher.dispatch(request.getCommand(), pluginV2);
                InputStream dataStream = null;
                try {
                    dataStream = response.serializeToStream();
                    IOUtils.copy(dataStream, out);
                    logger.debug("serialization to stream was successful");
                    out.println();
                }
                catch (Exception e){
                    logger.error("collecting data failed", e);
                    // Rethrown so that the outer handler also writes an error response after what
                    // may already be partial output.
                    throw e;
                }finally {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                }

            } else {
                // run the query!
                QueryPlugin plugin = PluginResolver.getPlugin(request.getType());
                logger.debug("Plugin info: {} - {}", plugin.getPluginName(), plugin.getPluginVersion());
                // validate runs before execution because plugins normalize the request there, for
                // example by adding a URL scheme or filling default field names.
                plugin.validate(request);
                IServiceResponse response = plugin.executeQuery(request);
                // Binary content types (PNG, PDF and CSV) are Base64-encoded into a one-key JSON
                // object keyed "image", "pdf" or "csv".
                if (response.getContentType().equals(ContentType.PNG)) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("image", new String(Base64.encodeBase64(response.serialize())));
                    Config.gson.toJson(resp, out);
                } else if (response.getContentType().equals(ContentType.PDF)) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("pdf", new String(Base64.encodeBase64(response.serialize())));
                    Config.gson.toJson(resp, out);
                } else if (response.getContentType().equals(ContentType.CSV)) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("csv", new String(Base64.encodeBase64(response.serialize())));
                    Config.gson.toJson(resp, out);
                } else {
                    // Other content is written as serialized bytes; a QueryResponse with a
                    // non-empty limit is truncated to that many rows, and a non-numeric limit
                    // throws NumberFormatException, which is reported through the outer catch.
                    if (response instanceof QueryResponse && limit != null && !limit.isEmpty()) {
                        out.write(((QueryResponse) response).serialize(Integer.parseInt(limit)));
                    } else {
                        out.write(response.serialize());
                    }
                }
                out.println();
            }

            // yay! everything worked
        } catch (Throwable throwable) {
            // Catching Throwable also covers Errors, so callers always get a serialized response
            // on stdout; main then returns normally rather than calling System.exit.
            for (StackTraceElement elem : throwable.getStackTrace()) {
                logger.error("Trace {}", elem);
            }
            // something didn't work!
            QueryResponse response = new QueryResponse(throwable);
            // When even the error response cannot be written, the failure goes only to the log and
            // to stderr.
            try {
                out.write(response.serialize());
                out.println();

            } catch (SerializationException se) {
                logger.error("Something weird happened when serializing final execption to out stream: {}", se);
                se.printStackTrace(System.err);
            } catch (IOException ie) {
                logger.error("Something *really* weird happened writing final exception to out stream: {}", ie);
                ie.printStackTrace(System.err);
            }
        }
    }
}
