package com.pelvirex.collector.standalone;

import com.pelvirex.util.AES;
import com.pelvirex.util.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Wrapper object for a jdbc connection within a particular database context.
 *  With a blank initialization, will return a MySQL database connection
 *  for the local machine.
 *  By identifying a db_id, will create object to get connection to configured
 *  database target.
 */
public class SourceDatabase {
	private static Logger logger = LoggerFactory.getLogger(SourceDatabase.class);
	// Parameters set up during DB initialization
	private String     databaseId;
	private Connection connection;
	private String     connectionString;
	private String     user;
	private String     password;
	private String     driverClass;
	private boolean    timeZoneNeeded;

	// Parameters stored in configuration file.
	// Optimized for Instant Insight application
	public  static Connection       appConnection;
	private static String           appConnectionString;
	private static String           appConnectionUser;
	private static String           appConnectionPass;
	private static String           appConnectionDb;
	private static final String     fGET_DB_INFO_BY_KEY_Q = "select s.username, s.password, s.jdbc_string, s.report_data_table_access_ind, d.class_name from source_database_connection s, jdbc_driver d where s.jdbc_driver_id = d.jdbc_driver_id and s.source_database_connection_id=?";
	/**
	 * One shared statement for all instances, so concurrent lookups would overwrite each other's
	 * parameter.
	 */
	private static PreparedStatement connectionStatement;
	
	public SourceDatabase () throws Exception {
		this.driverClass      = "com.mysql.jdbc.Driver";
		this.connectionString = "jdbc:mysql://localhost";
		this.user             = Config.getDbUser();
		this.password         = Config.getDbPass();
	}
	
	public SourceDatabase(int databaseId) throws Exception{
		this(Integer.toString(databaseId));
	}
	/**
	 * Constructor that loads the connection info of a configured source
	 * database from the Instant Insight application database.
	 * @param databaseId   source_database_connection db id
	 * @throws Exception
	 */
	public SourceDatabase (String databaseId) throws Exception {
		try {
			this.databaseId = databaseId;
			// The application connection and statement are prepared once; later instances reuse
			// them, and they are prepared again once the connection is no longer valid.
			if (appConnection == null || !appConnection.isValid(0)) {
				initialize ();
			}
			fetchConnectionInfo ();
		} catch (java.lang.ClassNotFoundException e) {
			throw new Exception ("JDBC driver not present for instant insight db connection. Error: " + e);
		} catch (java.sql.SQLException e) {
			throw new Exception ("Could not connect to source db (" + connectionString + "): " + e);
		}
	}
	
	/**
	 * Fetch connection string, user, and password from instant insight
	 * database for the source database with the Id specified upon
	 * instantiation.
	 * @throws Exception
	 */
	private void fetchConnectionInfo () throws SQLException, Exception {
		connectionStatement.setString (1, this.databaseId);
		try (ResultSet rs = connectionStatement.executeQuery()) {
		if (rs.next()) {
			this.setUser (rs.getString(1));
			// The stored password is AES-encoded and decoded before use.
			this.setPassword (AES.decode(rs.getString(2)));
			this.setTimeZoneNeeded(rs.getString(4));
			this.setDriverClass(rs.getString(5));
			// Set last because setConnectionString may append a MySQL option to the stored string.
			this.setConnectionString (rs.getString(3));
		} else {
			throw new Exception ("Can't find JDBC connection string for source_database_connection_id = " + this.databaseId);
		}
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
		appConnectionString = "jdbc:mysql://" + Config.getDbHost() + ":" + Config.getDbPort() + "/" +appConnectionDb;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			appConnection = DriverManager.getConnection(appConnectionString, appConnectionUser, appConnectionPass);
			connectionStatement = appConnection.prepareStatement(fGET_DB_INFO_BY_KEY_Q);
		} catch (Exception e) {
			throw new Exception("Could not connect to Instant Insight Application database: " + e);
		}
		return true;
	}
	
	public String getConnectionString () {
		return this.connectionString;
	}
	
	/**
	 * Set connection string for database.
	 * Modify driver string for MySQL to force zero dates to come out as null.
	 * @param connectionString   Connection string to use for the data source connection.
	 */
	public void setConnectionString (String connectionString) {
		if (!connectionString.contains("zeroDateTimeBehavior") && connectionString.startsWith("jdbc:mysql:")) {
			this.connectionString
		        = connectionString
		        + ((connectionString.contains("?")) ? "&" : "?")
		        + "zeroDateTimeBehavior=convertToNull";
		} else {
			this.connectionString = connectionString;
		}
		logger.debug("ConnectionString = {}", this.connectionString);
	}
	
	public void setUser (String user) {
		this.user = user;
	}
	
	public String getUser () {
		return this.user;
	}
	public void setPassword (String password) {
		this.password = password;
	}

	public String getPassword () {
		return this.password;
	}
	
	public void setDriverClass (String driverClass) {
		this.driverClass = driverClass;
	}

	public String getDriverClass () {
		return this.driverClass;
	}
	public boolean isTimeZoneNeeded() {
		return timeZoneNeeded;
	}

	public void setTimeZoneNeeded(boolean timeZoneNeeded) {
		this.timeZoneNeeded = timeZoneNeeded;
	}

	public boolean setTimeZoneNeeded(String val) {
		boolean res = false;
		// Case-insensitive y, yes, on, t, true or 1 count as true; null or anything else gives
		// false.
		if(val != null && Pattern.matches("(?i)^(y(es)?|on|t(rue)?|1)$", val)){
			res = true;
		}
		this.timeZoneNeeded = res;
		return res;
	}
	
	public void setConnection(Connection conn){
		this.connection = conn;
	}
	
	/**
	 * Opens the connection lazily on first call and returns the same one afterwards.
	 */
	public Connection getConnection() throws Exception{
		if(connection == null){
			Class.forName(driverClass);
			connection = DriverManager.getConnection (connectionString, user, password );
		}
		return connection;
	}
}
