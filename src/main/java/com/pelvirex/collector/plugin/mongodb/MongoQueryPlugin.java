/*
 * Runs a query against MongoDB by driving the mongo shell as an external process and turns its
 * printed JSON into a tabular QueryResponse. executeQuery binds named parameters into the query
 * text and writes it to a temp file wrapped in printjson(...toArray()). It then builds the shell
 * command line, runs it and waits. Before parsing, it rewrites shell-only output such as ObjectId,
 * ISODate and NumberLong into plain JSON. Column headers and types come from the first document
 * only, and rows are then read by those header names; the dateTransformer field carries state from
 * header detection into row building.
 */
package com.pelvirex.collector.plugin.mongodb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.ServiceResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("mongodb")
public class MongoQueryPlugin extends QueryPlugin {
  private static Logger logger = LoggerFactory.getLogger(MongoQueryPlugin.class);



  /**
   * Set as a side effect of isAttributeValueDate to the transformer of the format that matched,
   * then stored per column in buildOutputHeaders and reloaded for each date cell in
   * buildOutputRows.
   */
  private Config.DateTransformer dateTransformer;

  /**
   * Maps a column name to its transformer for columns detected as DATE. Entries live as long as
   * this plugin instance.
   */
  private Map<String, Config.DateTransformer> dateTransformers =
      new HashMap<String, Config.DateTransformer>();

  /**
   * Any exception from any step becomes a QueryResponse carrying that exception, so the caller
   * gets a response instead of a throw. The finally block removes the temp file on both paths.
   */
  @Override
  public ServiceResponse executeQuery(QueryRequest request) {
    logger.debug("Initializing MongoDB query execution");
    // Stays empty until createTmpFile returns, which lets finally skip deletion when an earlier
    // step failed.
    String queryTmpFilePath = "";
    QueryResponse response = null;
    try {
      String mongoQuery = bindVariables(request);
      logger.debug("variables bound. final mongoQuery is {}", mongoQuery);
      queryTmpFilePath = createTmpFile(request, mongoQuery);
      logger.debug("queryTmpFilePath is {}", queryTmpFilePath);
      CommandLine commandLine = prepare(request, queryTmpFilePath);
      logger.debug("commandLine created");
      String commandOutput = executeCommand(commandLine, queryTmpFilePath);
      logger.debug("command executed. commandOutput follows\n<commandOutput>{}\n</commandOutput>",
          commandOutput);
      response = processCommandOutput(commandOutput);
      logger.debug("Command Output processed.");
    } catch (Exception e) {
      logger.error("Exception somewhere in executeQuery", e);
      response = new QueryResponse(e);
    } finally {
      if (!queryTmpFilePath.isEmpty()) {
        File f = new File(queryTmpFilePath);
        if (f.exists()) {
          f.delete();
        }
      }
    }
    logger.debug("MongoDB query execution complete. Returning QueryResponse as {}",
        response.toString());
    return response;
  }



  /**
   *
   * Bind variables and return the final query string.
   *
   */
  private String bindVariables(QueryRequest request) throws ParseException {
    String mongoQuery = request.getQuery();
    if (request.hasVariables()) {
      String value = null;
      for (Map.Entry<String, ParameterValue> entry : request.getQueryParams().entrySet()) {
        value = null;
        switch (entry.getValue().getType()) {
          // The DATE text must match yyyy-MM-dd HH:mm:ss, read in the JVM default time zone, or
          // the ParseException aborts the whole query. The shell receives new Date(epoch millis).
          case DATE:
            StringBuilder replacedDateValue = new StringBuilder("new Date(");
            replacedDateValue.append(Config.dateFormatCatchers[0]
                .parse(entry.getValue().getStringValue()).getTime());
            replacedDateValue.append(")");
            value = replacedDateValue.toString();
            break;
          case INTEGER:
          case DECIMAL:
            // Numbers are inserted unquoted, so 42 stays 42 in the query.
            value = entry.getValue().getStringValue();
            break;
          default:
            // escape backslashes and quotes so the value stays inside the string literal
            value = "'" + entry.getValue().getStringValue().replace("\\", "\\\\").replace("'", "\\'")
                + "'";
            break;
        }
        logger.debug("replacing param {} with value {}", entry.getKey(), value);
        // Pattern.quote keeps regex characters in the key literal. The lookahead stops :id from
        // also matching the start of :idx, and quoteReplacement keeps $ and backslashes in the
        // value literal. Parameters are applied in the map's iteration order.
        mongoQuery = mongoQuery.replaceAll(":" + Pattern.quote(entry.getKey()) + "(?![A-Za-z0-9_])",
            Matcher.quoteReplacement(value));
      }
    }
    return mongoQuery;

  }

  /**
   * Creates the temp folder when missing and writes the query so that the shell prints the whole
   * result as one JSON array. The timestamp prefix plus the random part from createTempFile keeps
   * file names distinct.
   */
  private String createTmpFile(QueryRequest request, String mongoQuery) throws IOException {
    File dirPath = new File(request.getPluginProperty("temp.folder.path"));
    if (!dirPath.exists()) {
      logger.debug("{} directory does not exist. Attempting creation",
          request.getPluginProperty("temp.folder.path"));
      dirPath.mkdirs();
      logger.debug("{} created {}", request.getPluginProperty("temp.folder.path"), true);
    }
    File tempFile = File.createTempFile("" + System.currentTimeMillis(), null, dirPath);
    logger.debug("Created temp file with mongoQuery to pass to mongo. absolute path: {}",
        tempFile.getAbsolutePath());
    FileWriter writer = new FileWriter(tempFile);
    // For example, db.c.find({}) is written as printjson(db.c.find({}).toArray()).
    writer.append("printjson(" + mongoQuery + ".toArray())");
    writer.close();
    return tempFile.getAbsolutePath();
  }

  /**
   * The arguments are the URI, --quiet and the script path, followed by credentials when present.
   * Passing false to addArgument hands the value over without Commons Exec adding quotes.
   */
  private CommandLine prepare(QueryRequest request, String queryTmpFilePath) {
    String mongo = request.getPluginProperty("mongo.executable.path");
    CommandLine commandLine = new CommandLine(mongo);
    commandLine.addArgument(request.getUri());

    commandLine.addArgument("--quiet");
    commandLine.addArgument(queryTmpFilePath);

    if (request.hasAuthParams()) {
      // An empty authDb property leaves out --authenticationDatabase.
      if (!"".equals(request.getPluginProperty("authDb"))) {
        commandLine.addArgument("--authenticationDatabase");
        commandLine.addArgument(request.getPluginProperty("authDb"), false);
      }
      // The username is joined to -u as one argument, while the password follows -p as a separate
      // argument.
      commandLine.addArgument("-u" + request.getUsername(), false);
      commandLine.addArgument("-p");
      commandLine.addArgument(request.getPassword(), false);
    }
    // only the executable is logged, the arguments may hold the password
    logger.debug("Using command line: {}", commandLine.getExecutable());
    return commandLine;
  }



  /**
   * The process runs asynchronously, with stdout and stderr pumped into separate buffers. waitFor
   * blocks until the process ends, so the buffers are complete before they are read.
   */
  private String executeCommand(CommandLine commandLine, String queryTmpFilePath)
      throws ExecuteException, IOException, InterruptedException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();

    PumpStreamHandler streamHandler = new PumpStreamHandler(out, err);

    DefaultExecuteResultHandler executeResultHandler = new DefaultExecuteResultHandler();

    DefaultExecutor executor = new DefaultExecutor();

    executor.setStreamHandler(streamHandler);
    executor.execute(commandLine, executeResultHandler);

    executeResultHandler.waitFor();
    if (executeResultHandler.getExitValue() != 0) {
      // report stdout as the error message when there is any, otherwise the executor's exception
      logger.debug("exit value is non zero ({}). Trouble! out stream is {}",
          executeResultHandler.getExitValue(), out.toString());
      if (out.toString().isEmpty()) {
        throw executeResultHandler.getException();
      } else {
        throw new RuntimeException(out.toString());
      }

    }
    return out.toString();
  }

  /**
   * An empty array gives a response with no headers and no data. Headers are built before rows
   * because buildOutputRows reads them, along with the per-column date transformers they register.
   */
  private QueryResponse processCommandOutput(String commandOutput) {
    QueryResponse response = new QueryResponse();
    // massageCommandOutput turns the shell printout into JSON that Gson accepts, and a bare null
    // output becomes an empty array.
    JsonElement element = new JsonParser().parse(massageCommandOutput(commandOutput));

    JsonArray jsonArray = element.getAsJsonArray();
    if (jsonArray.size() != 0) {
      logger.debug("Building output headers...");
      buildOutputHeaders(jsonArray, response);
      logger.debug("Building output headers complete");
      buildOutputRows(jsonArray, response);
    }
    return response;
  }


  /**
   * Each document becomes one row with one cell per header, in header order. A missing key or JSON
   * null gives null, objects and arrays are kept as their JSON text, and booleans stay Boolean.
   */
  private void buildOutputRows(JsonArray jsonArray, QueryResponse response) {
    JsonObject obj = null;
    JsonPrimitive primitive;
    Iterator<JsonElement> iterator = jsonArray.iterator();
    List<List<Object>> rows = new ArrayList<List<Object>>();
    List<Object> row = null;
    while (iterator.hasNext()) {
      obj = (JsonObject) iterator.next();
      row = new ArrayList<Object>();
      for (int i = 0; i < response.getHeader().size(); i++) {
        JsonElement element = obj.get(response.getHeader(i).getName());
        if (element == null || !element.isJsonPrimitive()) {
          row.add(element == null || element.isJsonNull() ? null : element.toString());
          continue;
        }
        primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
          row.add(primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
          // Every number becomes a Double, so 3 is stored as 3.0.
          row.add(primitive.getAsNumber().doubleValue());
        } else if (primitive.isString()) {
          // Only strings in columns typed DATE from the first document are converted, and strings
          // in other columns are kept as they are.
          if (ParameterType.DATE.equals(response.getHeader(i).getType())) {
            // Loads this column's transformer into the shared field that transformDateInOutput
            // reads.
            dateTransformer = dateTransformers.get(response.getHeader(i).getName());
            row.add(transformDateInOutput(primitive.getAsString()));
          } else {
            row.add(primitive.getAsString());
          }
        }
      }
      rows.add(row);
    }
    response.setData(rows);
  }

  /**
   * Returns the transformed text, or the original value unchanged when the transformer cannot
   * parse it, so one odd date does not fail the query.
   */
  private Object transformDateInOutput(String value) {
    try {
      return dateTransformer.transform(value);
    } catch (ParseException e) {
      logger.error("Error transformDateInOutput", e);
      e.printStackTrace();
    }
    return value;
  }

  /**
   * Headers follow the keys of the first document in order. Booleans are typed STRING, numbers
   * DECIMAL, strings that look like dates DATE and other strings TEXT, while null, object and
   * array values leave the type null. Keys that appear only in later documents get no column.
   */
  private void buildOutputHeaders(JsonArray jsonArray, QueryResponse response) {
    JsonObject obj = (JsonObject) jsonArray.get(0);
    Set<Map.Entry<String, JsonElement>> entrySet = obj.entrySet();
    ParameterType valueType = null;
    for (Map.Entry<String, JsonElement> entry : entrySet) {
      valueType = null;
      JsonElement value = entry.getValue();
      if (value.isJsonPrimitive()) {
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
          valueType = ParameterType.STRING;
        } else if (primitive.isNumber()) {
          valueType = ParameterType.DECIMAL;
        } else if (primitive.isString()) {
          if (primitive.getAsString() != null && isAttributeValueDate(primitive.getAsString())) {
            valueType = ParameterType.DATE;
            // dateTransformer was just set by isAttributeValueDate, so this records the
            // transformer that belongs to the format that recognised the value.
            dateTransformers.put(entry.getKey(), dateTransformer);
          } else {
            valueType = ParameterType.TEXT;
          }
        }
      }
      response.addHeaderColumn(entry.getKey(), valueType);
      logger.debug("Detected header column {} ({})", entry.getKey(), valueType);
    }
  }

  /**
   * Tries each format in array order and stops at the first one that parses, so the full date-time
   * format wins over the date-only one, and a parse failure moves on to the next format.
   * SimpleDateFormat.parse ignores trailing text, so a string that only begins with a date also
   * counts.
   */
  private boolean isAttributeValueDate(String value) {
    for (int i = 0; i < Config.dateFormatCatchers.length; i++) {
      try {
        if (Config.dateFormatCatchers[i].parse(value) != null) {
          dateTransformer = Config.dateFormatTransformers[i];
          return true;
        }
      } catch (Exception exception) {
      }
    }
    return false;
  }

  /**
   * This function does the following:
   * 
   * 1. If its a single row (i.e. does not start with [ and end with ]), then make it an array with
   * one row. 2. If it has multiple rows, then just convert into an Array.
   * 
   * @param commandOutput the output generated as a result of running the command
   * @return String massaged command output.
   */
  private String massageCommandOutput(String commandOutput) {

    if (commandOutput == null) {
      return null;
    }
    commandOutput = commandOutput.trim();

    // A bare null printout is treated as an empty result.
    if (commandOutput.equals("null")) {
      return "[]";
    }
    logger.debug("command output = '{}'", commandOutput);
    // A single printed document, without brackets, is wrapped into a one-element array.
    if (!commandOutput.startsWith("[")) {
      commandOutput = "[" + commandOutput + "]";
    }
    // Joins adjacent documents printed with no separator or with whitespace between them, so that
    // '} {' or '}' followed by a newline and '{' becomes '},{'.
    commandOutput = commandOutput.replaceAll("\\}(\\s+|\\s?)\\{", "},{");

    // now let's handle fields that GSON does not like.
    // 1. ObjectID Primary Key
    commandOutput =
        commandOutput.replaceAll("\\\"_id\\\"\\s:\\sObjectId\\(\\\"[A-Za-z0-9]+\\\"\\),", "");
    // 2. ISODateTime
    commandOutput =
        commandOutput.replaceAll("ISODate\\(\\\"(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}:\\d{2})\\.\\d{3}Z\\\"\\)", "\"$1 $2\"");
    // Does the same rewrite for timestamps without milliseconds, after the millisecond form has
    // been handled. An ISODate holding a T and Z around 10:20:30 becomes a quoted string with a
    // space before 10:20:30, which is the first catcher's format, so such fields are typed DATE.
    commandOutput =
        commandOutput.replaceAll("ISODate\\(\\\"(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}:\\d{2})Z\\\"\\)", "\"$1 $2\"");
    // NumberLong(123) becomes 123 so that it parses as a JSON number. Only the unquoted digit form
    // matches.
    commandOutput =
        commandOutput.replaceAll("NumberLong\\((([0-9])+)\\)", "$1");

    return commandOutput;

  }

  /**
   * Returns a fresh plugin, with its own date transformer state, only when jobType equals this
   * plugin's name, and otherwise returns null.
   */
  @Override
  public QueryPlugin getInstance(String jobType) {
    if (jobType.equals(this.getPluginName())) {
      return new MongoQueryPlugin();
    }
    return null;
  }

  /**
   * Fills in defaults on the request in place before execution: the URI, the mongo executable path
   * and the temp folder path.
   */
  @Override
  public void validate(QueryRequest request) throws IllegalArgumentException {
	// without a URI, build one from the server and dbname properties
	if (request.getUri() == null || request.getUri().isEmpty()) {
	  // The server property is required only when no URI was given.
	  if (request.getPluginProperty("server").isEmpty()) {
	    throw new IllegalArgumentException("A mongo URI must be present. Please set"
	        + " the 'server' property");
      }
	  String uri = request.getPluginProperty("server");
	  if (!request.getPluginProperty("dbname").isEmpty()) {
	    uri += "/" + request.getPluginProperty("dbname");
	  }
	  logger.debug("Setting URI to {}", uri);
	  request.setUri(uri);
	}

    // A URI without a slash gets dbname appended, so host:27017 with dbname sales becomes
    // host:27017/sales. A URI built above already holds the slash, so it is not extended twice.
    if (request.getUri().indexOf("/") < 0 && !request.getPluginProperty("dbname").isEmpty()) {
      request.setUri(request.getUri() + "/" + request.getPluginProperty("dbname"));
    }

    if (request.getPluginProperty("mongo.executable.path").isEmpty()) {
      request.setPluginProperty("mongo.executable.path", "mongo");
    }
    if (request.getPluginProperty("temp.folder.path").isEmpty()) {
      // createTmpFile creates this folder if it does not exist.
      request.setPluginProperty("temp.folder.path", "/tmp/mi-plugin-mongo");
    }
  }
}
