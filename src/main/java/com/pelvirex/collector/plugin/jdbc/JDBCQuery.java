/*
 * Runs a request's SQL over JDBC and returns either a JDBCQueryResponse that holds the result set
 * and the still-open connection, or a StatusResponse with a message. getDataFromSource() validates
 * the request, loads the named driver and connects. It then runs the query either as one statement
 * or as a script split into statements run in turn, keeping the last result set produced.
 * Variables are bound as prepared-statement parameters by bindVariables() where allowed, and
 * otherwise interpolated into the text. Most error paths hand the connection to closeQuietly(),
 * which rolls back uncommitted work before closing.
 */
package com.pelvirex.collector.plugin.jdbc;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.PluginParameter;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.util.Config;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("jdbc")
public class JDBCQuery extends MIPlugin {

  private static Logger logger = LoggerFactory.getLogger(JDBCQuery.class);

  private static final String PLUGIN_NAME = "jdbc";
  private static final String PLUGIN_VERSION = "CORE v0.3";
  private static final String DRILL_DRIVER = "org.apache.drill.jdbc.Driver";
  /**
   * A URI for this driver gets useLOBs=false appended before connecting.
   */
  private static final String JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver";


  /**
   * The only parameter this plugin declares is the driver class name, which validate() requires.
   */
  private static final PluginParameter[] params = {
      new PluginParameter(
          "jdbcDriver",
          null,
          false,
          "A class name to use for the jdbc connection (ex: com.mysql.jdbc.Driver)",
          "A JDBC driver must be present in order to actually send data to and from the database server. Enter the class name of the JDBC driver you wish to use to connect to this datasource. In order to actually use this data source, you will need to make sure that the Jar file containing the jdbc driver is in the DataCollector's classpath. ")
  };



  public JDBCQuery(QueryRequest request) {
    super(request);
  }



  @Override
  public DataCollectorResponse testConnection() {
    logger.info("Test connection.");

    DataCollectorResponse response = getDataFromSource();
    // A StatusResponse from getDataFromSource() is passed back as is, and any other response type
    // is replaced by a new StatusResponse.
    return ((response.getClass().equals(StatusResponse.class)) ? response : new StatusResponse());
  }



  @Override
  public DataCollectorResponse getDataFromSource() {
    validate(getRequest());

    String driverClass = null;
    Connection conn = null;
    StatusResponse statusResponse = new StatusResponse();
    // Counts batch statements that have run, and the SQLException handler uses it to decide
    // whether the whole query may be retried.
    int executedStatements = 0;

    logger.debug("Initializing JDBC query execution");
    /* get the jdbc driver class name */
    try {
      driverClass = getRequest().getPluginProperty("jdbcDriver");
      logger.debug("JDBC driver {}", driverClass);
      // Class.forName loads the driver class and runs its static initializer, and the lock lets
      // only one thread at a time run this block.
      synchronized (DriverManager.class) {
        Class<?> driver = Class.forName(driverClass);

        logger.debug("loadding jdbc driver success" + driver.getName());
      }

      String uri = getRequest().getUri();
      if (driverClass.equals(JTDS_DRIVER))
        uri += ";useLOBs=false";

      conn =
          DriverManager.getConnection(uri, getRequest().getUsername(), getRequest().getPassword());

      logger.debug("Successfully connected to {}.", getRequest().getUri());


      // A test stops once the connection opens: the connection is closed and a success status
      // returned, so no query is needed, which is why validate() skips the query check for tests.
      if (getRequest().isTest()) {
        statusResponse = new StatusResponse();
        statusResponse.setInfo(Arrays.asList("test success"));
        closeQuietly(conn);

        return statusResponse;
      }

      /* Set the Time Zone if it's set */
      String timeZoneId = getRequest().getPluginProperty("timeZoneId");
      // The offset from TimeUtils is bound into a SET time_zone statement that runs before the
      // main query.
      if (!StringUtils.isNullOrWhitespace(timeZoneId)) {
        logger.debug("Set time zone to {}", timeZoneId);
        String timeOffset = TimeUtils.getFormatedTimeOffset(timeZoneId);
        PreparedStatement tzStatement = conn.prepareStatement("SET time_zone = ?;");
        tzStatement.setString(1, timeOffset);
        tzStatement.executeQuery();
      }

      ResultSet result = null;
      // disable prepare statement for Drill
      boolean isSupportedDynamicParameters = !DRILL_DRIVER.equals(driverClass);
      boolean noBatch = getRequest().getBooleanPluginProperty("noBatch");

      // noBatch sends the whole query as one statement. With variables they become ? placeholders
      // bound in order by bindVariables(), and without them the interpolated text runs directly.
      if (noBatch) {
        String query = getRequest().getInterpolatedQuery("?");
        if (getRequest().hasVariables()) {
          PreparedStatement stmt = conn.prepareStatement(query);

          bindVariables(stmt, getRequest().getQuery(), getRequest());
          result = stmt.executeQuery();
        } else {
          Statement stmt = conn.createStatement();

          result = stmt.executeQuery(query);
        }
      } else {
        try {
          // With autocommit off, script statements persist only if the script commits, and error
          // paths roll back through closeQuietly(). Drivers that reject the switch keep autocommit
          // on.
          conn.setAutoCommit(false);
          logger.debug(
              "AutoCommit is turned OFF. Call commit() in your query if you want DML to persist the transaction.");
        } catch (SQLException e) {
          logger.debug("JDBC Driver does not support autocommit. AutoCommit staying ON");
        }
        // This pattern may be null, which sends every statement down the plain-statement path.
        Pattern makeVariablePattern = QueryRequest.makeVariablePattern(getRequest().getQueryParams());

        // An empty script aborts through the final generic Exception handler.
        String[] sqlScript = SQLParser.parse(getRequest().getQuery());
        if (sqlScript.length == 0)
          throw new Exception("No batch query to execute");
        for (String sql : sqlScript) {
          // A statement is prepared only when the request has variables, the driver is not Drill
          // and this statement matches a variable reference. Other statements run as plain text,
          // passed through interpolateQuery with a null placeholder when the request has
          // variables.
          if (makeVariablePattern != null
              && getRequest().hasVariables()
              && isSupportedDynamicParameters
              && makeVariablePattern.matcher(sql).find()) {
            // PREPARE STATEMENT
            String query =
                QueryRequest.interpolateQuery(sql, "?", getRequest().getQueryParams());

            logger.debug("BATCH PREPARE JDBC: {}, VARS: {}", query, getRequest().getQueryParams());
            PreparedStatement stmt = conn.prepareStatement(query);
            bindVariables(stmt, sql, getRequest());
            // execute() is true only when the statement produced a result set, and each such
            // statement overwrites result, so the last one wins. Example: UPDATE then SELECT
            // leaves the SELECT's rows, and SELECT then UPDATE also keeps the SELECT's rows.
            if (stmt.execute()) {
              result = stmt.getResultSet();
            }
          } else {
            // regular execute
            if (getRequest().hasVariables()) {
              logger.debug("JDBC Driver doesn't support dynamic parameters");

              sql =
                  QueryRequest.interpolateQuery(sql, null, getRequest().getQueryParams());
            }

            logger.debug("BATCH JDBC: {}", sql);
            Statement stmt = conn.createStatement();
            if (stmt.execute(sql)) {
              result = stmt.getResultSet();
            }
          }
          executedStatements++;
        }
      }
      // A script in which no statement returns rows leaves result null, and that is reported as an
      // error.
      if (result == null) {
        throw new MIRuntimeException(
            "Resulting DataSet is a null value, please check syntax in your query.");
      }

      // The connection is left open here because the response takes it together with the result
      // set.
      return new com.pelvirex.collector.plugin.pluginterface2.response.JDBCQueryResponse(result, conn);
    } catch (ClassNotFoundException cnfe) {
      logger.error("JDBC Driver not found: {}", driverClass);
      statusResponse = new StatusResponse();
      statusResponse.setError("JDBC Driver for classname '" + driverClass + "' not found");
      return statusResponse;
    } catch (SQLRecoverableException sqlre) {
      logger.error("SQLRecoverableException: {}", sqlre.getMessage());

      String server = getRequest().getPluginProperty("server");
      if (server == null || server.isEmpty()) {
        server = getRequest().getUri();
      }

      statusResponse = new StatusResponse();
      statusResponse.setError(String.format(
          "%s: Name or service not known. Verify host is reachable and port is open.", server));

      return statusResponse;
    } catch (SQLException sqle) {
      logger.error("SQLException: {}", sqle.getMessage());
      // Once a statement of the batch has run, the query is not run again as a whole.
      if (executedStatements > 0) {
        closeQuietly(conn);
        statusResponse.setError(sqle.getMessage());
        return statusResponse;
      }
      // When nothing has run yet, for example because the time-zone SET or a prepare failed, the
      // whole query is retried as one plain statement on the same connection, interpolated if it
      // has variables.
      try {
        String sqlQuery = getRequest().getQuery();

        if (getRequest().hasVariables()) {
          sqlQuery = getRequest().getInterpolatedQuery();
        }

        // conn is null when connecting itself failed, so there is nothing to retry on.
        if (conn != null) {
          Statement statement = conn.createStatement();
          ResultSet resultSet = statement.executeQuery(sqlQuery);
          if (resultSet == null) {
            throw new Exception(
                "Resulting DataSet is a null value, please check syntax in your query.");
          }
          return new com.pelvirex.collector.plugin.pluginterface2.response.JDBCQueryResponse(resultSet,
              conn);
        } else {
          statusResponse.setError("Could not create jdbc statement due connection object is null.");
          return statusResponse;
        }
      } catch (Exception e) {
        closeQuietly(conn);
        statusResponse.setError(e.getMessage());
        return statusResponse;
      }
    } catch (ParseException pe) {
      logger.error("ParseException: {}", pe.getMessage());
      closeQuietly(conn);

      statusResponse.setError(pe.getMessage());
      return statusResponse;
    } catch (Exception e) {
      logger.error("Exception: {}", e.getMessage());
      closeQuietly(conn);

      statusResponse.setError(e.getMessage());
      return statusResponse;
    }
  }



  /**
   * Binds each variable named in the query, in the order getVariableBindList returns them, to JDBC
   * parameter positions starting at 1. Values are looked up in the request's parameters by
   * lower-cased name.
   */
  private void bindVariables(PreparedStatement stmt, String query, QueryRequest request)
      throws SQLException, ParseException {
    int i = 1;

    for (String var : request.getVariableBindList(query)) {
      ParameterValue p = (ParameterValue) request.getQueryParams().get(var.toLowerCase(new Locale("UTF-8")));

      logger.debug("Binding variable {} of type {}, value={}", new Object[] {var, p.getType(),
          p.getValue()});

      switch (p.getType()) {
        case DATE:

          // A value with four, two and two digits and no time part gets 00:00:00 appended before
          // parsing with Config.getDateFormat(). setValue changes the stored parameter as well.
          if (p.getStringValue().matches("\\d{4}-\\d{2}-\\d{2}")) {
            p.setValue(p.getStringValue() + " 00:00:00");
          }

          long paramTime = Config.getDateFormat().parse(p.getStringValue()).getTime();

          stmt.setTimestamp(i, new Timestamp(paramTime));
          break;
        case DECIMAL:
          BigDecimal d = null;

          // Strings are trimmed first, so " 12.50 " binds as 12.50. Doubles go through
          // BigDecimal.valueOf, which uses the double's string form, so 0.1 binds as 0.1. Any
          // other type raises ParseException.
          if (p.getValue() instanceof String) {
            d = new BigDecimal(((String) p.getValue()).trim());
          } else if (p.getValue() instanceof Double) {
            d = BigDecimal.valueOf((Double) p.getValue());
          } else if (p.getValue() instanceof BigDecimal) {
            d = (BigDecimal) p.getValue();
          } else {
            throw new ParseException("Could not parse " + p.toString(), 0);
          }

          stmt.setBigDecimal(i, d);
          break;
        case INTEGER:
          // A String is parsed as a long, so "42" binds with setLong, and an Integer binds with
          // setInt. Anything else must be a Long, or the cast throws ClassCastException.
          if (p.getValue() instanceof String) {
            stmt.setLong(i, Long.parseLong((String) p.getValue()));
          } else if (p.getValue() instanceof Integer) {
            stmt.setInt(i, (Integer) p.getValue());
          } else {
            stmt.setLong(i, (Long) p.getValue());
          }

          break;
        default:
          // String
          stmt.setString(i, (String) p.getValue());
          break;
      }

      ++i;
    }
  }



  /**
   * Rolls back first when autocommit is off, so uncommitted batch work is discarded. Each step
   * logs and swallows its own SQLException, so close still runs if the rollback fails.
   */
  private static void closeQuietly(Connection conn) {
    if (conn == null) {
      return;
    }
    try {
      if (!conn.getAutoCommit()) {
        conn.rollback();
      }
    } catch (SQLException e) {
      logger.debug("Could not roll back JDBC connection: {}", e.getMessage());
    }
    try {
      conn.close();
    } catch (SQLException e) {
      logger.debug("Could not close JDBC connection: {}", e.getMessage());
    }
  }



  /**
   * Validate.notEmpty throws IllegalArgumentException with the given message. The query is
   * required only for non-test requests.
   */
  public void validate(QueryRequest request) throws IllegalArgumentException {
    Validate.notEmpty(request.getPluginProperties(), "Plugin Properties can not be empty");
    Validate.notEmpty(request.getPluginProperty("jdbcDriver"),
        "The 'jdbcDriver' connection parameter must be set");
    Validate.notEmpty(request.getUri(), "A query URI must be set");
    if (!request.isTest()) {
      Validate.notEmpty(request.getQuery(), "A query must be set");
    }
  }



  @Override
  public List<PluginParameter> getPluginParameters() {
    // Arrays.asList gives a fixed-size list backed by the static params array.
    return Arrays.asList(params);
  }
}
