/*
 * Command-line tool that runs one WebQuery. Credentials come either from the options or, with -d,
 * from the application database by element id. The query is the -l URL, and -v JSON variables are
 * added as text parameters. After executing, the serialized response is written to standard output
 * as UTF-8. Static fields hold the credentials and the application connection shared by main,
 * initialize and fetchConnectionInfo. initialize must run first because it prepares the statement
 * the lookup uses. Any exception is logged and printed as a JSON QueryResponse.
 */
package com.pelvirex.collector.standalone;

import com.google.gson.reflect.TypeToken;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.web.WebQuery;
import com.pelvirex.util.AES;
import com.pelvirex.util.Config;

import java.io.PrintStream;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServiceCollector {
	/**
	 * Set from the -d option and bound into the credentials lookup.
	 */
	private static String  webServiceId;
	protected String  connectionString;
	private   static String  user;
	private   static String  password;

	private static Connection appConnection;
	private static String     appConnectionString;
	private static String     appConnectionUser;
	private static String     appConnectionPass;
	private static String     appConnectionDb;
	/**
	 * Returns the username and stored password of the credentials linked to one dashboard element
	 * id.
	 */
	private static final String     fGET_WS_INFO_BY_KEY_Q = "select w.username, w.password from dashboard_element e join web_service_credentials w using ( web_service_credentials_id ) where e.element_id = ?";
	private static PreparedStatement connectionStatement;
	/**
	 * Set only when credentials come from the command line; used in the error log.
	 */
	private static String     uri;
	
	private static Logger logger = LoggerFactory.getLogger(WebServiceCollector.class);
	
	private static final String COMMAND_NAME = "ws-collector";
	private static final String USAGE = "ws-collector -l uri -u username -p password [-v variables | -f paramFile]\n" +
		"\n" +
	  "The URL to use should be passed in on STDIN OR via one of the -p/-f options\n" +
	  "\n" +
	  "The format of the parameters should be a JSON object\n" +
	  "of the form:\n" +
	  "   {\n" +
	  "      'uri' : 'select * from table where col = :bind_var1',\n" +
	  "      'variables' : [\n" +
	  "         { 'name' : 'bind_var1', 'type' : 'VARCHAR', 'value' : <bind_val1> },\n" +
      "         ...\n" +
	  "      ]\n" +
	  "   }\n" +
      "\n" +
	  "Bind variable types are 'VARCHAR', 'NVARCHAR', 'INTEGER', 'DECIMAL', and 'DATE'\n" +
      "with a default type of 'VARCHAR'.\n" +
	  "";

	/**
	 * Exits 0 when message is null and 1 otherwise, printing the error to standard error first; it
	 * never returns normally.
	 */
	protected static void printHelpAndQuit(Options options, String message) {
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


	/**
	 * Fetch user and password from instant insight
	 * database for the web service with the Id specified
	 * on the command line.
	 * @throws Exception
	 */
	private static void fetchConnectionInfo () throws SQLException, Exception {
		// Binds the id to the query's only placeholder; connectionStatement is null until
		// initialize has run.
		connectionStatement.setString (1, webServiceId);
		ResultSet rs = connectionStatement.executeQuery();
		if (rs.next()) {
			user     = rs.getString(1);
			// The stored password is decoded with AES.decode before use.
			password = AES.decode(rs.getString(2));
			logger.debug("Got web service user as {}", user);
		} else {
			throw new Exception ("Can't find web service credentials for id = " + webServiceId);
		}
	}

	/**
	 * Initialize Instant Insight application database connection
	 * using the database settings from Config.
	 *
	 * @return   true on successful establishment of connection
	 * @throws   Exception on failure to connect
	 */
	private static boolean initialize () throws Exception {
		appConnectionUser   = Config.getDbUser();
		appConnectionPass   = Config.getDbPass();
		appConnectionDb     = Config.getDbName();
		appConnectionString = "jdbc:mysql://" + Config.getDbHost() + "/" +appConnectionDb;
		
		logger.debug("Initializing app connection to {}", appConnectionString);
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
			appConnection       = DriverManager.getConnection(appConnectionString, appConnectionUser, appConnectionPass);
			logger.debug("Connected.");
			// Prepared once here and reused by fetchConnectionInfo.
			connectionStatement = appConnection.prepareStatement(fGET_WS_INFO_BY_KEY_Q);
		} catch (Exception e) {
			throw new Exception("Could not connect to Instant Insight Application database: " + e);
		}
		return true;
	}

	public static void main(String[] args) {
		try {
			CommandLineParser parser = new GnuParser();

			// Longer hand option names
			Options opts = new Options();
			// The long names given here are the ones later passed to hasOption and getOptionValue.
			opts.addOption("l", "url",        true,  "URI that defines the web service to connect to.");
			opts.addOption("h", "help",       false, "Print this screen");
			opts.addOption("d", "id",         true,  "Configured web service credentials_id to use when connecting. Not currently used.");
			opts.addOption("u", "user",       true,  "Username for authentication.");
			opts.addOption("p", "password",   true,  "Password for authentication. Not currently used.");
			opts.addOption("v", "variables",  true,  "Variable string for web service call.");
			CommandLine cmd = null;
			try {
				cmd = parser.parse(opts, args);
				if (cmd.hasOption("h")) {
					printHelpAndQuit(opts, null);
					System.exit(0);
				}
			} catch (Exception e) {
				// A parse error exits with status 1, so cmd is not null past this block.
				printHelpAndQuit(opts, e.getMessage());
			}

			// Dealing with errors
			// Either a username or web service credentials id must be provided.
			if (!cmd.hasOption("id") && !cmd.hasOption("user")) {
				printHelpAndQuit(opts, "Either a username or a web service credentials id is required.");
			}

			// Grab either the db credentials or what's on the command line.
			if (cmd.hasOption("id")) {
				webServiceId = cmd.getOptionValue("id");

				// Order matters: initialize opens the connection and prepares the statement that
				// fetchConnectionInfo executes.
				initialize ();
				fetchConnectionInfo ();
			} else {
				user      = cmd.getOptionValue("user");
				// Options that are absent leave these fields null.
				password  = cmd.getOptionValue("password");
				uri       = cmd.getOptionValue("url");
			}

			logger.info("Creating new query request object");
			QueryRequest request = new QueryRequest ();

			request.setUsername(user);
			request.setPassword(password);
			// The query is always the -l value, whichever branch supplied the credentials.
			request.setQuery(cmd.getOptionValue("url"));

			logger.info("Parsing variables option");
			// The TypeToken subclass keeps the generic Map<String,String> type so Gson builds a
			// map of strings.
			Type mapType = new TypeToken<Map<String,String>>(){}.getType();

			// Gson returns null for a missing -v, so the else branch runs; -v '{"q":"x"}' gives
			// param q of type TEXT with value "x".
			Map <String, String> variables = Config.gson.fromJson (cmd.getOptionValue("variables"), mapType);
			if (variables != null) {
				logger.debug ("Got some query variables, need to turn into QueryRequest format.");
				HashMap <String, ParameterValue> params = new HashMap <String, ParameterValue>(variables.size());
				for (String var : variables.keySet()) {
					// Every variable is typed TEXT, whatever its content.
					params.put (var, new ParameterValue (ParameterType.TEXT, variables.get(var)));
				}
				request.setQueryParams(params);
			} else {
				logger.info("No variables");
			}

			logger.info("executing request...");

			WebQuery p = new WebQuery ();
			p.validate (request );
			QueryResponse response = p.executeQuery(request );
			// Autoflushing stream so the bytes are written as UTF-8 output.
			PrintStream out = new PrintStream (System.out, true, "UTF-8");

			// A non-empty "_dataset_max_rows" connection parameter caps the serialized rows. A
			// non-numeric value throws NumberFormatException, which the outer catch prints as an
			// error response.
			String limit = request.getConnectionParams ().get ("_dataset_max_rows");
			if(limit != null && !limit.isEmpty()){
				out.write(response.serialize(Integer.parseInt(limit)));
			}
			else{
				out.write(response.serialize());
			}
			out.print ("\n");
		} catch (Exception e) {
			logger.error ("WebQuery processing exception for URI {}: Exception: {}",
					      new Object [] { uri, e });
			// The exception is wrapped in a QueryResponse so callers still receive JSON on
			// standard output.
			QueryResponse r = new QueryResponse (e);
			System.out.println(Config.gson.toJson(r));
		}
	}
}
