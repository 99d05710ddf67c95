package com.pelvirex.collector.plugin.tenten;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.fenlano.javasdk1010.JavaSDK1010;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("1010data")
public class FenlaNoPlugin extends MIPlugin
{
    private static Logger logger = LoggerFactory.getLogger(FenlaNoPlugin.class);
    private FenlaNoSettings settings;

    public static final int ERROR_CODE_ALREADY_LOGGED_IN = -5;
    public static final int ERROR_CODE_SESSION_THROTTLED = -45;
    public static final int ERROR_CODE_NOT_LOGGED_IN = 35;
    // number of login retries for the specific retry error codes.
    public static int LOGIN_ERROR_RETRY_ATTEMPTS = 3;
    public static int LOGIN_ERROR_RETRY_SLEEP_TIME_IN_MILLIS = 30000; // in milli-seconds

    private int loginHandle = -1;
    private int batchSize = 1000;

    private JavaSDK1010 link;
    // optional system ID based login from pool
    private boolean useSAM = false;

    public FenlaNoPlugin(QueryRequest request)
    {
        super(request);
        settings = (FenlaNoSettings)createSettings(FenlaNoSettings.class);
        validate(request);
    }

    public DataCollectorResponse getDataFromSource()
    {
        DataCollectorResponse response = null;
        int queryId = -1;
        try
        {
            // Flush needs a login group; it sends the command and returns an empty response
            // without running a query.
            if (settings.isFlush() && !settings.getLoginGroup().isEmpty())
            {
                flush(settings.getUri(), settings.getUsername(), settings.getPassword(), settings.getLoginGroup());
                return new QueryResponse();
            }
            queryId = link.newquery1010();
            if (queryId < 0)
            {
                throw new TenTenException(link, loginHandle, "Invalid query");
            }
            logger.debug("1010data Execute Query: " + settings.getQuery());

            link.querymode1010(queryId, settings.getWindowSize(), 0);
            
            link.prepquery1010(queryId, settings.getTablePath(), settings.getQuery());
            int LOGIN_ATTEMPTS = 1;
            for (int i = 0; i < LOGIN_ATTEMPTS; i++)
            {
                // On error code 35 (not logged in) the plugin logs in again once; any other
                // failure ends the query.
                if (link.runquery1010(loginHandle, queryId) < 0)
                {
                    int rc = Integer.parseInt(getReturnCode());
                    if (rc != ERROR_CODE_NOT_LOGGED_IN)
                    {
                        throw new TenTenException(link, loginHandle, "Error running query");
                    }
                    // If this error code is returned then redo login.
                    connect();
                }
                else
                {
                    break;
                }
            }

            // The query is run again after the loop, so after a successful first run it runs
            // twice.
            if (link.runquery1010(loginHandle, queryId) < 0)
            {
                throw new TenTenException(link, loginHandle, "Error running query");
            }
            return makeQueryResponse(queryId, getRequest().getBooleanPluginProperty("guessDates"));
        }
        catch (Exception e)
        {
            // Empty results from the gateway come back as errors; these two messages are turned
            // into an empty response rather than a failure.
            if (e.getMessage() != null && (e.getMessage().contains("no records selected") || e.getMessage().contains("No rows tabulated")))
            {
                return new QueryResponse();
            }
            StatusResponse response1 = new StatusResponse();
            response1.setError(e.getMessage());
            return response1;
        }
        finally
        {
            // A query id is dropped only if newquery1010 gave a non-negative id; logout always
            // runs, even after flush or an error.
            if (queryId >= 0)
            {
                link.dropquery1010(queryId);
            }
            logout();
        }
    }

    private void logout()
    {
        try {
            if (link != null)
            {
                if (logger.isDebugEnabled()){
                    logger.debug("1010data logout; loginHandle="+loginHandle+ "; useSAM="+useSAM);
                }
                // A SAM login hands its system id back to the pool with release rather than
                // logging it out.
                if (useSAM)
                {
                    link.release1010(loginHandle);
                }
                else
                {
                    link.logout1010(loginHandle);
                }
            }
        }
        catch (Exception e)
        {
            logger.debug("Error in logout: {}", e);
        }
    }

    public void validate(QueryRequest request) throws IllegalArgumentException
    {
        Validate.isTrue(request.hasAuthParams());
        // username required for either SAM or non-SAM based logons
        Validate.notNull(settings.getUri(), "1010data gateway cannot be empty");
        Validate.isTrue(settings.getUri().startsWith("http"), "The 1010data gateway must be an http:// or https:// link");
        Validate.notEmpty(settings.getUsername(), "1010data username must be present");
        Validate.notEmpty(settings.getPassword(), "1010data password must be present");

        if (settings.isFlush())
        {
            Validate.notEmpty(settings.getLoginGroup(), "1010data loginGroup parameter must be set for flush command");
        }
        else
        {
            Validate.notEmpty(settings.getTablePath(), "1010data tablePath parameter must be set for this query");
            Validate.notEmpty(settings.getQuery(), "No 1010data query to run!");
        }
        // an empty loginMode is allowed.
        if (!settings.getLoginMode().isEmpty())
        {
            Validate.isTrue(settings.getLoginMode().matches("^((?i)kill|keep)$"), "loginMode must be 'kill','keep', or empty. Found: " + settings.getLoginMode());
        }

        // windowSize is checked before connecting, so a bad value costs no login.
        Validate.isTrue(settings.getWindowSize() > 0, "windowSize must be positive integer");

        try
        {
            logger.debug("1010data Validate Query: " + settings.getQuery());
            // Login happens while the plugin is built, and a failed login or query check is logged
            // out and raised as IllegalArgumentException.
            connect();
            // This will throw an exception if not valid:
            validateQuery(settings);
        }
        catch (TenTenException e)
        {
            String errorMsg = e.getMessage();
            logout();
            throw new IllegalArgumentException(errorMsg);
        }
    }

    // Handle the first half of communicating with 1010Data, login.
    void connect() throws TenTenException
    {
        if (link == null)
        {
            link = new JavaSDK1010();
        }
        String username = settings.getUsername();
        // Default to DENY ("keep"); KILL if requested. A SAM login switches to
        // POSSESS below unless KILL was requested.
        SessionHandling sessionHandling = SessionHandling.DENY;
        String loginMode = settings.getLoginMode();
        if (null != loginMode && loginMode.equalsIgnoreCase("KILL"))
        {
            sessionHandling = SessionHandling.KILL;
        }
        // use login pool with system id and password
        if (useSAM = !settings.getLoginGroup().isEmpty())
        {
            // if querying/running against 1010Data with valid loginGroup set,
            // login is instead done against SAM pool and will possess a system id
            sessionHandling = SessionHandling.POSSESS;
            // KILL still wins over POSSESS when both a login group and loginMode KILL are set.
            if (null != loginMode && loginMode.equalsIgnoreCase("KILL"))
            {
                sessionHandling = SessionHandling.KILL;
            }
            // returns array of strings with system_id, pool, and, if no valid id can be assigned, error text
            String[] res = link.getuid1010(settings.getUri(), settings.getUsername(), settings.getPassword(), settings.getLoginGroup());
            // res[0] holds the system id and res[2] any error text; a missing id means nothing was
            // assigned from the pool.
            if (res == null || res[0] == null)
            {
                String msg = "Failed getting a login from the SAM pool";
                if (res != null && res[2] != null)
                {
                    msg += ": "+res[2];
                }
                throw new TenTenException(msg);
            }
            username = res[0];
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("1010data login attempt; sessionHandling="+sessionHandling+ "; useSAM="+useSAM);
        }

        // attempt initial login
        loginHandle = link.login1010(settings.getUri(), username, settings.getPassword(), sessionHandling.value());
        int tryNumber = 1;

        // if received error is related to login retries, then setup retry as per set variable
        while(tryNumber <= LOGIN_ERROR_RETRY_ATTEMPTS && isLoginRetryError())
        {
            // If logging at bigger intervals required, change following log level to something like "info", so log stream is not flooded with messages.
            if (logger.isDebugEnabled()){
                logger.debug("1010data login failed; loginHandle="+loginHandle+ "; error="+getFriendlyLoginError() + "; sessionHandling="+sessionHandling+"; try again after delay; retry="+tryNumber +"; sleep="+LOGIN_ERROR_RETRY_SLEEP_TIME_IN_MILLIS+" (millisecs)");
            }

            // wait before each retry.
            try
            {
                Thread.sleep(LOGIN_ERROR_RETRY_SLEEP_TIME_IN_MILLIS);
            }
            catch (InterruptedException e)
            {
                logger.info("Interrupted sleep wait on login to 1010Data; retry=" + tryNumber);
                Thread.currentThread().interrupt();
                // An interrupt stops the retries; the handle from the last attempt is then judged
                // below.
                break;
            }

            loginHandle = link.login1010(settings.getUri(), username, settings.getPassword(), sessionHandling.value());
            tryNumber++;
        }

        // Login unsuccessful
        if (loginHandle < 0)
        {
            logger.debug("1010data login failed; loginHandle="+loginHandle+ "; error="+getFriendlyLoginError() + "; sessionHandling="+sessionHandling+
                    "; tries="+tryNumber);
            // tryNumber counts the first login too, so three failed retries report 4 attempts.
            throw new TenTenException("1010data login failed with error: "+getFriendlyLoginError() + " ("+loginHandle+") after "+tryNumber+" attempt(s)" );
        }

        // Login successful
        if (logger.isDebugEnabled())
        {
            logger.debug("1010data login success; loginHandle=" + loginHandle + "; rc=" + getReturnCode()+ "; sessionHandling="+sessionHandling+"; tries="+tryNumber);
        }
    }

    /**
     * Method to return failure in friendly readable format.
     * @return Reason of login failure.
     */
    public String getFriendlyLoginError() {
    String message = "";
    switch (loginHandle) {
        case ERROR_CODE_SESSION_THROTTLED:
            message = "Session blocked via throttling";
            break;
        case ERROR_CODE_ALREADY_LOGGED_IN:
            message = "Session blocked on another in use";
            break;
        default:break;
    }
    return message;
}

    /**
    * Get error code
    * @return String Code of the login error.
    */
    public String getReturnCode() {
        String code = "";
        // A negative handle is a failed login, so there is no session to ask for a return code and
        // "" is returned.
        if (loginHandle >= 0) {
            code = link.rc1010(loginHandle);
        }
        return code;
    }

    public boolean isLoginRetryError() {
        boolean shouldRetry = false;
        switch (loginHandle) {
            case ERROR_CODE_SESSION_THROTTLED :
            case ERROR_CODE_ALREADY_LOGGED_IN:
                shouldRetry = true;
                break;
            default:break;
        }
        return shouldRetry;
    }

    /**
     * Wrapper around expand1010.  Check we should expand, run it if so, and 
     * handle error reporting and exceptions-raising if warranted.
     */
    boolean validateQuery(FenlaNoSettings settings) throws TenTenException
    {
        if (settings.isFlush())
        {
            return true;
        }
        int result = link.expand1010(loginHandle, settings.getTablePath(), settings.getQuery());
        // Only -1 and 0 are accepted; any other expand1010 result throws and the query is refused.
        switch (result)
        {
          // -1 = Graceful failure, assume the XML is valid:
          case -1:
            logger.debug("expand1010 not implemented by gateway {}, assuming valid.",
                         settings.getUri());
            break;
          // 0 = No errors encountered, continue:
          case 0:
            logger.debug("expand1010 says query is VALID");
            break;
          // anything else = Errors encountered:
          default:
            logger.debug("expand1010 says query is INVALID");
            throw new TenTenException(link, loginHandle, "Invalid query XML");
        }
        return true;
    }

    int flush(String gateway, String username, String password, String samGroup) throws TenTenException
    {
        logger.debug("1010data flush attempt; user="+username+"; useSAM="+useSAM + "; SAM=" + samGroup);
        int result = link.flush1010(gateway,  username, password, samGroup);
        logger.debug("1010data flush result="+result+"; user="+username+"; useSAM="+useSAM + "; SAM=" + samGroup);
        return result;
    }

    /**
     * Take the results of a completed query and make a response
     * that the ETL framework understands.  Converts between 1010Data
     * types and the four supported by the plugin, using the column
     * data type information from 1010 to guide how to format output.
     * 
     * @param queryId An ID created by calling link.newquery1010.
     * @param guessDates Whether integer columns holding yyyyMMdd values should be treated as dates.
     * @return A QueryResponse as used by the ETL framework.
     * @throws Exception Thrown when something goes wrong.
     */
    QueryResponse makeQueryResponse(int queryId, boolean guessDates) throws Exception
    {
        // Start by determining if the returned data in the columns is 
        // a formatted - either a date or a timestamp.  We can detect this
        // two ways: type (int or double) and date format flag ("datexxx").
        // The array typeDetermined tracks which column types have been
        // determined; columns whose values so far are ambiguous keep ""
        // until a non-ambiguous value is seen.
        List<QueryResponse.HeaderEntry> head = new ArrayList<QueryResponse.HeaderEntry>();
        Object[][] cols = link.querycols1010(queryId);
        QueryResponse response = new QueryResponse();
        if (cols == null)
        {
            throw new TenTenException(link, loginHandle);
        }

        for (Object[] column : cols)
        {
            head.add(new QueryResponse.HeaderEntry((String)column[5], getColumnType(column)));
        }
        response.setHeader(head);
        long dataSize = link.queryrows1010(queryId);
        // The row count is cast to int for the initial capacity, so counts past Integer.MAX_VALUE
        // would overflow here.
        List<List<Object>> rows = new ArrayList<List<Object>>((int)dataSize);
        long pos = 0;
        boolean first = true;
        boolean[] typeDetermined = null;
        while (pos < dataSize)
        {
            Object[][] data = link.getdataRM1010(queryId, pos, batchSize, cols);
            // The position moves by a full batch even when the last batch is shorter; the loop
            // ends because pos then passes dataSize.
            pos += batchSize;
            for (Object[] row : data)
            {
                int i = 0;
                Object[] newRow = new Object[cols.length];
                if (first)
                {
                    // The per-column flags are sized from the first row and then shared by every
                    // later batch.
                    typeDetermined = new boolean[row.length];
                    Arrays.fill(typeDetermined, false);
                }
                for (Object f : row)
                {
                    ParameterType t = response.getHeader().get(i).getType();
                    if (t.equals(ParameterType.DATE))
                    {
                        typeDetermined[i] = true;
                        f = get1010DateString(f, (String)(cols[i][2]));
                    }
                    else if (t.equals(ParameterType.INTEGER))
                    {
                        // Integer.MIN_VALUE is how null integers arrive, so it is turned into a
                        // real null.
                        if (f != null && f.toString().equals(String.valueOf(Integer.MIN_VALUE)))
                        {
                            f = null;
                        }
                        if (!typeDetermined[i] && guessDates)
                        {
                            Object converted = guessDateConversion(f);
                            // An empty string marks a value that cannot yet decide between DATE
                            // and INTEGER; it is fixed once a clear value arrives.
                            if ("".equals(converted))
                            {
                                logger.debug("infer dates: ambiguous whether DATE or INTEGER for returned value {}", f);
                                f = "";
                            }
                            else if (!converted.equals(f))
                            {
                                typeDetermined[i] = true;
                                // Once one value parses as yyyyMMdd, the whole column is rewritten
                                // as date4y, and later values go through the DATE branch.
                                cols[i][2] = "date4y";
                                response.getHeader().get(i).setType(ParameterType.DATE);
                                f = converted;
                            }
                            else
                            {
                                if (!typeDetermined[i])
                                {
                                    // the column is an INTEGER, so earlier
                                    // ambiguous values go back to null
                                    for (int j = 0; j < rows.size(); j++)
                                    {
                                        if ("".equals(rows.get(j).get(i)))
                                        {
                                            rows.get(j).set(i, null);
                                        }
                                    }
                                }
                                typeDetermined[i] = true;
                            }
                        }
                    }
                    else if (t.equals(ParameterType.DECIMAL))
                    {
                        typeDetermined[i] = true;
                        // also inspect decimal col and covert NaN and infinities to nulls
                        try
                        {
                            // Only Double values are checked; any other object throws
                            // ClassCastException and is left unchanged.
                            Double d = (Double)f;
                            if (d.equals(Double.NaN) || d.equals(Double.POSITIVE_INFINITY) || d.equals(Double.NEGATIVE_INFINITY))
                            {
                                f = null;
                            }
                        }
                        catch (ClassCastException e)
                        {
                            // Ignore, as double columns with no values
                            // should remain empty.
                        }
                    }
                    newRow[i++]= f;
                }
                first = false;
                rows.add(Arrays.asList(newRow));
            }
        }
        
        response.setData(rows);

        return response;
    }

    /**
     * 1010Data column info uses types "int" and "double", but our ETL
     * parameter types allow only for "date", integer, "decimal", 
     * "varchar" or "text".  Thus, we have to convert between them.
     * 1010's int is our integer, but 1010's double might be either
     * "double" (float point) or "datexxx", which is an integer representing
     * a date or time.  This means we have to look at the date format(s)
     * and convert our types accordingly.
     * 
     * @param colinfo An array of column info from 1010's link.querycols1010.
     * @return The ETL type we should use for such data.
     * @see com.pelvirex.collector.plugin.ParameterType
     */
    static ParameterType getColumnType(Object[] colinfo)
    {
        String rawtype = (String)(colinfo[1]);
        String format = (String)(colinfo[2]);
        ParameterType type = ParameterType.TEXT;

        // Any raw type other than int or double stays TEXT, whatever its format.
        if (rawtype.equals("int") || rawtype.equals("double"))
        {
            // Removing the first "4y" lets formats like "date4y" and "month4y" be matched by their
            // plain prefix.
            String test = format.replaceFirst("4y", "");

            if (test.startsWith("date") || test.startsWith("month") ||
                    test.startsWith("quarter") || test.startsWith("hm"))
            {
                type = ParameterType.DATE;
            }
            else
            {
                type = ParameterType.INTEGER;
            }
        }

        // A double with no date-like format becomes DECIMAL, overriding the INTEGER chosen above.
        if (rawtype.equals("double") && type != ParameterType.DATE)
        {
            type = ParameterType.DECIMAL;
        }

        return type;
    }

    /**
     * Convert a long based 1010Data date/time into a date/time string
     * that MySQL's TIMESTAMP type can handle.
     *
     * When 1010Data stores instances of date/times they are coerced into Integers or Doubles.
     * The schema/table metadata emit by the 1010Data API describe the data type as Integer or Double, but also include a
     * format string that describes the type of data that is represented i.e (format: date4y)
     *
     * This utility method detects the date/time type based on the format string and returns a String
     * representation that can be converted into a MySQL TIMESTAMP.
     *
     * Nulls are also handled in this method: null, empty values and Integer.MIN_VALUE (-2147483648),
     * which 1010Data emits for nulls, are returned as an empty String.
     *
     * @param data  The Date or Time value.
     * @param format The format of the value (it's either a date or timestamp).
     * @return A MySQL TIMESTAMP-friendly string representing the 1010Data date/time.
     */

    static String get1010DateString(Object data, String format) throws Exception
    {
      String s ;
      // Null, empty and Integer.MIN_VALUE all map to an empty string before any format branch
      // runs.
      if (data == null || data.equals("") || (s = data.toString()).equals(String.valueOf(Integer.MIN_VALUE)))
      {
          return "";
      }
      if (format.equals("datehms24"))
      {
          // Combination date-time format: the integer part is a day offset from 12/31/2034,
          // the fractional part gives the time of day
          Calendar epoch = new GregorianCalendar();
          epoch.setTime(new SimpleDateFormat("yyyyMMdd").parse("20341231"));
          String[] dateparts = s.split("\\.");
          // Exactly one dot is required; a value with no fractional part cannot be split and fails
          // here.
          if (dateparts.length != 2)
          {
              throw new Exception("Can't parse datehms24 format: " + s);
          }
          else
          {
              // The integer part is added as a day count to the 2034-12-31 base, so negative
              // values move back before that date.
              epoch.add(Calendar.DATE, Integer.parseInt(dateparts[0]));
              // The time of day is taken as one minus the fraction of a day, so a fraction of .25
              // gives 64800 seconds, that is 18:00:00.
              int totalsecs = (int)(86400.0 * (1.0 - Double.parseDouble("." + dateparts[1])));
              // A full day of seconds is midnight at the start of the next day.
              if (totalsecs >= 86400)
              {
                  epoch.add(Calendar.DATE, 1);
                  totalsecs -= 86400;
              }
              int year = epoch.get(Calendar.YEAR);
              int month = epoch.get(Calendar.MONTH) + 1;
              int day = epoch.get(Calendar.DAY_OF_MONTH);
              // Whole hours, e.g. totalsecs 45296 gives hour 12 and 296 seconds left over, which
              // become 4 minutes and 56 seconds.
              int hour = (int)((totalsecs - totalsecs % 3600) / 3600);
              int secs = totalsecs % 3600;
              int mins = (int)((secs - secs % 60) / 60);
              secs = secs % 60;
              // Only the month gets a leading zero; day, hour, minute and second stay unpadded
              // unless minutes or seconds are zero, which print as "00".
              return String.format("%s-%s-%s %s:%s:%s", year, month < 10 && month < 11 && month < 12 ? "0" + String.valueOf(month) : month, day, hour, mins == 0 ? "00" : mins, secs == 0 ? "00" : secs);
          }
      }
      else if (format.startsWith("quarter"))
      {
          // Quarters format, s is the year followed by the quarter number.  Use the first
          // day of the first month of the quarter as the representative day.
          String y = s.substring(0, 4);
          // Everything after the four-digit year is the quarter, so "20173" gives quarter 3 and
          // month (3-1)*3+1 = 7, i.e. "2017-07-01 00:00:00".
          int q = Integer.parseInt(s.substring(4));
          return String.format("%s-%02d-01 00:00:00", y, ((q-1) * 3) + 1);
      }
      else if (format.startsWith("date"))
      {
          // date4y and simple date format, all other format strings that contain the word date use this logic
          return String.format("%s-%s-%s 00:00:00", s.substring(0, 4), s.substring(4, 6), s.substring(6, 8));
      }
      else if (format.startsWith("month"))
      {
          // month format, s is in the form of 201703; use the first day of the month
          return String.format("%s-%s-01 00:00:00", s.substring(0, 4), s.substring(4, 6));
      }
      else if (format.matches("hms?\\d+"))
      {
          if (format.startsWith("hms"))
          {
              logger.debug("String s = {}", s);
              // A five-digit hms value means the leading zero of the hour was dropped by the
              // integer, e.g. 93015 becomes 09:30:15.
              while (s.length() < 5) {
                  s = "0" + s;
              }
              if (5 == s.length()) {
                  // single-digit hour
                  return String.format("1970-01-01 %s:%s:%s", "0"+ s.substring(0, 1), s.substring(1, 3), s.substring(3, 5));
              }
              // two-digit hour
              return String.format("1970-01-01 %s:%s:%s", s.substring(0, 2), s.substring(2, 4), s.substring(4, 6));
          }
          // hm = hours, minutes no seconds
          while (s.length() < 4) {
              s = "0" + s;
          }
          return String.format("1970-01-01 %s:%s:00", s.substring(0, 2), s.substring(2, 4));
      }
      else
      {
          // We shouldn't be getting anything other than this, so raise an exception.
          throw new Exception("Don't understand 1010 dateformat: " + format);
      }
  }

    /**
     * Given any object, return a Date object as a string if it looks like
     * a 19620205 integer for example (4 digit year + 2 digit month + 2 digit day)
     * else return the object.  Null and Integer.MIN_VALUE give an empty string.
     */
    public static Object guessDateConversion(Object object) throws Exception {
        String number;
        if (object == null || (number = object.toString()).equals(String.valueOf(Integer.MIN_VALUE)))
        {
            return "";
        }

        // look for years 1000-2999, months 01-12, days 01-31, e.g. integer 19620205
        String pattern = "^[12]\\d{3}(?:0[1-9]|1[0-2])(?:0[1-9]|[1-2]\\d|3[01])$";
        // Only years 1000-2999 with valid month and day ranges count as dates; 20170230 still
        // passes because days are not checked against the month.
        if (number.matches(pattern)) {
            return get1010DateString(object, "date4y");
        }

        return object;
    }
}
