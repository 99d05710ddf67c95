/*
 * Looks up a source database's connection details by id in the application's MySQL database and
 * stores them through the inherited setters. The application connection, its URL and the prepared
 * lookup statement are static and shared by every instance; the first id-based constructor opens
 * them and later ones reuse them. Once loaded, setValuesIntoRequest copies the driver, the syntax
 * provider, an optional time zone, the URL and the credentials into a QueryRequest.
 */
package com.pelvirex.collector.mdata;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.standalone.SourceDatabase;
import com.pelvirex.util.AES;
import com.pelvirex.util.Config;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDSourceDataBase extends SourceDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(MDSourceDataBase.class);
    private String databaseId;

    private static String appConnectionString;

    /**
     * Prepared once in initialize and reused for every lookup; only the id parameter changes
     * between executions.
     */
    private static PreparedStatement connectionStatement;

    private String syntaxProviderClassName;

    /**
     * Result columns by position: 1 user, 2 stored password, 3 JDBC URL, 4 the value passed to
     * setTimeZoneNeeded, 5 driver class, 6 syntax provider class name.
     */
    private static final String fGET_DB_INFO_BY_KEY_Q = "SELECT source_database_connection.username, source_database_connection.password, "
            + "source_database_connection.jdbc_string, source_database_connection.report_data_table_access_ind, "
            + "jdbc_driver.class_name ,  jdbc_driver.aqb_syntax_provider_classname "
            + "FROM source_database_connection "
            + "INNER JOIN jdbc_driver ON source_database_connection.jdbc_driver_id = jdbc_driver.jdbc_driver_id "
            + "where source_database_connection.source_database_connection_id=?;";

    public MDSourceDataBase(int databaseId) throws Exception {
        this(Integer.toString(databaseId));
    }

    /**
     * Reads nothing from the database; this class only presets the syntax provider name to MySQL,
     * and the other connection details stay unset here.
     */
    public MDSourceDataBase() throws Exception {
        super();
        setSyntaxProviderClassName("com.adbs.syntax.MySQLSyntaxProvider");
    }

    public MDSourceDataBase(String databaseId) throws Exception {
        super();
        try {
            this.databaseId = databaseId;
            // The connection must exist before the lookup, because fetchConnectionInfo uses the
            // shared prepared statement that initialize creates.
            if (appConnection == null)
                initialize();
           fetchConnectionInfo();
        } catch (ClassNotFoundException e) {
            LOGGER.error("JDBC driver not present for instant insight db connection. Error: ");
            throw e;
        } catch (SQLException e) {
            LOGGER.error(
                    "Could not connect to source db (" + appConnectionString + ")"
                            + e.getMessage() + " with database id : " + databaseId);
            throw e;
        } catch (Exception e) {
            LOGGER.error("fetch connection info faild");
            throw e;
        }
    }

    /**
     * Returns true; a failed connection is logged and rethrown as an IOException.
     */
    private static boolean initialize() throws IOException {
        final String DB_HOST = Config.getDbHost();
        final String DB_PORT = Config.getDbPort();
        final String DB_NAME = Config.getDbName();

        appConnectionString = "jdbc:mysql://" + DB_HOST + ":" + DB_PORT + "/" + DB_NAME;
        try {
            Class.forName("com.mysql.jdbc.Driver");
            appConnection = DriverManager.getConnection(appConnectionString, Config.getDbUser(), Config.getDbPass());
            connectionStatement = appConnection.prepareStatement(fGET_DB_INFO_BY_KEY_Q);

        } catch (Exception e) {
            LOGGER.error("Could not connect to Instant Insight Application database: ");
            throw new IOException("Could not connect to Instant Insight Application database", e);
        }
        return true;
    }

    public String getSyntaxProviderClassName() {
        return syntaxProviderClassName;
    }

    public void setSyntaxProviderClassName(String syntaxProviderClassName) {
        this.syntaxProviderClassName = syntaxProviderClassName;
    }

    private void fetchConnectionInfo() throws Exception {
        ResultSet rs = null;
        try {
            // The id is bound as a string, so the int constructor's value travels as its decimal
            // text.
            connectionStatement.setString(1, databaseId);
            rs = connectionStatement.executeQuery();
        } catch (Exception e) {
            LOGGER.error("execute query faled with databaseId: " + databaseId + " " + e.getMessage() );
            throw e;
        }
        // If the query threw above, the error has already been rethrown, so rs is set here.
        try {
            if (rs.next()) {
                setUser(rs.getString(1));
                // The password column is passed through AES.decode before it is stored.
                setPassword(AES.decode(rs.getString(2)));
                setTimeZoneNeeded(rs.getString(4));
                setDriverClass(rs.getString(5));
                setConnectionString(rs.getString(3));
                setSyntaxProviderClassName(rs.getString(6));
            } else {
                LOGGER.error(
                        "Can't find JDBC connection string for source_database_connection_id = " + databaseId);
                throw new Exception(
                        "Can't find JDBC connection string for source_database_connection_id = " + databaseId);
            }
        } finally {
            rs.close();
        }
    }

	public void setValuesIntoRequest(QueryRequest queryRequest) {
		// Properties rejects null values, so the syntax provider and driver class names must be
		// set before this call.
		Properties p = queryRequest.getPluginProperties();
		p.setProperty("syntaxProviderClassName", getSyntaxProviderClassName());
		p.setProperty("jdbcDriver", getDriverClass());
		if (isTimeZoneNeeded()) {
			// A missing time zone setting is logged and skipped rather than failing the request.
			try {
				p.setProperty("timeZoneId", Config.getDbTimeZone());
			} catch (Exception e) {
				LOGGER.error("Could not read timeZone from config.");
			}
		}
		queryRequest.setUri(getConnectionString());
		queryRequest.setUsername(getUser());
		queryRequest.setPassword(getPassword());
	}
}
