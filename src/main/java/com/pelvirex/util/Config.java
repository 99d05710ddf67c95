/*
 * Reads insight and collector settings from INI files and can write a new collector config file.
 * The static side loads conf once in init, from the mi.config_file property or CONF_FILE, or from
 * environment defaults when that file is absent; get then looks up a key in a section and falls
 * back to DEFAULT. An instance parses a file with [authentication] and [parameters] sections,
 * taking any missing parameter from the static defaultMap. buildConfigFile, createConfig and main
 * write such a file. The constructor and main record the path in the static configFile.
 */
package com.pelvirex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.ParameterTypeDeserializer;
import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.ParameterValueDeserializer;
import com.pelvirex.collector.plugin.PropertiesDeserializer;
import com.pelvirex.collector.plugin.json.BooleanJsonDeserializer;
import com.pelvirex.collector.plugin.json.CommandTypeJsonDeserializer;
import com.pelvirex.collector.plugin.settings.CommandType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to pull information from or install the config.ini file
 * 
 * 
 * <pre>
 * The config file would look something like...
 * [DEFAULT]
 * username = my_username
 * password = super_secret
 * host = localhost
 * database = dashboard
 * 
 * [insightd]
 * hostname = agent01
 * 
 * [column_overrides]
 * mysql = mi_post_id, string, row_id
 * 
 * [environment]
 * PATH = $PATH:/lib/mysql/bin
 * </pre>
 */
public class Config {
  /**
   * Our logger
   */
  public static Logger logger = LoggerFactory.getLogger(Config.class);
  
  /**
   * Our parsed config file contents
   */
  protected static Ini conf;
  
  /**
   * Used only when the mi.config_file system property is not set.
   */
  protected static String CONF_FILE = "/etc/mi/insight.conf";
  
  protected static String aesFile = "/var/www/aes_password";
  
  /**
   * getDbPass passes the password through AES.decode only when this is true; init sets it to false
   * when it builds its settings from the environment.
   */
  protected static boolean USE_ENCRYPTION = false;
  
  /**
   * The date pattern matches getDateFormat, and the adapters for Boolean and boolean share one
   * deserializer, so both forms parse the same way.
   */
  public static Gson gson = new GsonBuilder()
      .disableHtmlEscaping()
      .setDateFormat("yyyy-MM-dd HH:mm:ss")
      .registerTypeAdapter(ParameterType.class, new ParameterTypeDeserializer())
      .registerTypeAdapter(Properties.class, new PropertiesDeserializer())
      .registerTypeAdapter(ParameterValue.class, new ParameterValueDeserializer())
      .registerTypeAdapter(Boolean.class, new BooleanJsonDeserializer())
      .registerTypeAdapter(boolean.class, new BooleanJsonDeserializer())
      .registerTypeAdapter(CommandType.class, new CommandTypeJsonDeserializer())
      .create();
 
  /**
   * The default configuration file to parse
   */
  public static final String DEFAULT_CONFIG_FILE = "./config/config.ini";
  
  public static final String ERROR_LOG_FILE = "/var/log/insight/error.log";
  
  /**
   * Grab a value from the config file
   * 
   * @param section DEFAULT or other
   * @return a map of all the keys and values from the config file
   */
  public static HashMap<String,String> get(String section) throws IOException
  {
    init();
    
    // The copy means changes by the caller don't reach conf; a missing section makes conf.get
    // return null, and the HashMap copy constructor then throws NullPointerException.
    return new HashMap<>(conf.get(section));
  }
  
  /**
   * Creates a "yyyy-MM-dd HH:mm:ss" date format
   */
  public static SimpleDateFormat getDateFormat() {
	  // Returns a new instance on each call, because SimpleDateFormat is not thread-safe and must
	  // not be shared across threads.
	  return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }
  
  /**
   * Grab a value from the config file
   * 
   * @param section DEFAULT or other
   * @param key which field to lookup
   * @return the value or null
   */
  public static String get(String section, String key) throws IOException
  {
    init();
    
    // Each getter below asks for the insightd section; when it has no value or an empty one, the
    // DEFAULT section answers, so an empty [insightd] password falls back to the DEFAULT password.
    String val = conf.get(section, key);
    
    // Then check the common section
    if (val == null || val.equals(""))
      val = conf.get("DEFAULT", key);
    
    // Null when neither section has the key.
    return val;
  }
  
  private static String getEnv(String key, String defaultVal) {
      // An unset or empty variable both give the default, so MI_DB_HOST="" yields "localhost".
      String val = System.getenv(key);
      if(val == null || val.isEmpty())
	  val = defaultVal;
      return val;
  }
  
  private static String getDefaultTimeZone() {
      return TimeZone.getDefault().getID();
  }
  
 /**
  *  Loads the config file once; without the file, defaults are taken from the environment.
  * 
  * @throws IOException
 */
  protected static synchronized void init() throws IOException
  {
    // It's already been loaded.  We can move along
    if (conf != null)
      return;
    
    logger.debug("Init Config.");
    
    // A system property overrides the built-in path.
    String configFilePath = System.getProperty("mi.config_file", CONF_FILE);
    logger.debug("Use config file {}", configFilePath);
    
    File f = new File(configFilePath);
    // Only this path reads settings from the file, and it leaves USE_ENCRYPTION as it is.
    if (f.exists())
      conf = new Ini(f);
    else {
      // The values go into DEFAULT only, so getDbHost, which asks for insightd/host, finds no
      // insightd section and falls back to DEFAULT, getting MI_DB_HOST or "localhost".
      conf = new Ini();
      String 
        user = getEnv("MI_DB_USER", "root"), 
        host = getEnv("MI_DB_HOST", "localhost"), 
        pass = getEnv("MI_DB_PASS", ""), 
        db = getEnv("MI_DB_DATABASE", "dashboard"), 
        timeZone = getDefaultTimeZone();
      
      conf.put("DEFAULT", "host", host);
      conf.put("DEFAULT", "username", user);
      conf.put("DEFAULT", "password", pass);
      conf.put("DEFAULT", "database", db);
      conf.put("DEFAULT", "time_zone", timeZone);
      USE_ENCRYPTION = false;
    }
  }
  
  public static String getAESFile(){
    return aesFile;
  }
  
  public static void setAESFile(String f){
    aesFile = f;
  }
  
  /**
   * Look up the system username (can be overwritten by calling process)
   * 
   * @return string
   */
  public static String getDbUser() throws IOException { return get("insightd", "username"); }
  
  /**
   * Look up the system password (can be overwritten by calling process)
   * 
   * @return string
   */
  public static String getDbPass() throws Exception {
      String password = get("insightd", "password");
      // A missing password is returned as null without running the crypt tool.
      if(password != null && USE_ENCRYPTION) { return AES.decode(password); }
      return password;
  }

  /**
   * Look up the system host (can be overwritten by calling process)
   * 
   * @return string
   */
  public static String getDbHost() throws IOException { return get("insightd", "host"); }

  /**
   * Look up the database name (can be overwritten by calling process)
   * 
   * @return string
   */
  public static String getDbName() throws IOException { return get("insightd", "database"); }
  
  /**
   * Look up the time zone (can be overwritten by calling process or INI)
   * 
   * @return string
   */
  public static String getDbTimeZone() throws IOException { return get("insightd", "time_zone"); }
  
  /**
   * Look up the database port (can be overwritten by the calling process or INI)
   * 
   * @return string
   */
  public static String getDbPort() throws IOException { return get("insightd", "port"); }
  
  /**
   * Static and shared by all instances; initializeDefaultMap puts the same eight keys each time,
   * so repeated calls don't grow it.
   */
  private static HashMap<String, Integer> defaultMap = new HashMap<String, Integer>();
  /**
   * Filled by parseConfigFile with one entry for each defaultMap key.
   */
  private HashMap<String, Integer> valueMap = new HashMap<String, Integer>();
 
  
  private final static String USAGE = "config [-f configFile] [-s inputFile]\n";
	    
  /**
   * These four are used when a file has to be created or completed: password and URL by
   * buildConfigFile, scheme and port by addDefaultsToConfigUrl.
   */
  private final static String DEFAULT_PASSWORD = "";
  private final static String DEFAULT_URL = "server.example";
  private final static int DEFAULT_PORT = 8443;
  private final static String DEFAULT_SCHEME = "https";

  private String hostname;
  private String password;
  private String timeZone;
  private URL requestURL;
  private URL proxyServerURL;

  /**
   * Static, so it holds the path from the last constructor call or main run, whichever came last.
   */
  private static String configFile;
  
  private static final String COMMAND_NAME = "dc-config";  

  
  private static void initializeDefaultMap() {
    defaultMap.put("PollingInterval", 1);
    defaultMap.put("FetchTimeoutInterval", 30);
    defaultMap.put("FetchRestartsAllow", 3);
    defaultMap.put("FetchRestartWait", 300);
    defaultMap.put("PostingTimeoutInterval", 10);
    defaultMap.put("PostingRestartsAllow", 3);
    defaultMap.put("PostingRestartWait", 300);
    defaultMap.put("HeartbeatAlertInterval", 10);
  }
    
  
  public Config(String inConfigFile) throws IOException
  {
    Config.configFile = inConfigFile;
    // The defaults must be in place first, because parseConfigFile fills valueMap only for keys in
    // defaultMap; with an empty map, valueMap would stay empty.
    initializeDefaultMap();
    parseConfigFile(Config.configFile);
  }
  
  public Integer getConfigValue(String key){
	 // Null for any key outside defaultMap.
	 return valueMap.get(key);
  }
  
  public String getHostname(){
	  return this.hostname;
  }
  
  public String getPassword(){
	  return this.password;
  }
  
  public URL getRequestURL(){
	  return this.requestURL;
  }
  
  public URL getProxyServer(){
	  return this.proxyServerURL;
  }
  

  void parseConfigFile(String configFile) throws IOException 
  {
	  Ini ini = new Ini();
	  try (FileReader reader = new FileReader(configFile)) {
		  ini.load(reader);
	  }
      // The [authentication] section is required: without it auth is null and the fetch calls
      // below fail.
      Profile.Section auth = (Profile.Section) ini.get("authentication");
      hostname = auth.fetch("hostname");
      password = auth.fetch("password");
      if (null != hostname) hostname = hostname.trim();
      if (null != password) password = password.trim();
      
      String url = auth.fetch("requestURL");
      // requestURL is required as well, because addDefaultsToConfigUrl calls contains on it.
      requestURL = addDefaultsToConfigUrl(url);
      
      String proxyServerStr = auth.fetch("proxyServer");
      // The proxy is optional; a missing or blank value leaves proxyServerURL null.
      if (!StringUtils.isNullOrWhitespace(proxyServerStr)) {
    	proxyServerURL = new URL(proxyServerStr);
      }
      
	  Profile.Section params = (Profile.Section) ini.get("parameters");
      for (Map.Entry<String, Integer> entry: defaultMap.entrySet()) {
    	  String key = entry.getKey();
    	  // ini4j converts the text to an Integer; PollingInterval = 5 gives 5, and a missing key
    	  // gives null, which selects the default 1 below.
    	  Integer iniValue = params.get(key, Integer.class);
    	  if(iniValue != null) {
    		  try {
    			  valueMap.put(key, iniValue );
    		  } catch (Exception e) {
    			  valueMap.put(key, entry.getValue());
    		  }
    	  } else {
    		  valueMap.put(key, entry.getValue()); 
    	  }
      }
  }

  private URL addDefaultsToConfigUrl(String requestURL) throws MalformedURLException {
      // The default value "server.example" becomes https with host server.example, port 8443 and
      // an empty path; an explicit port such as 80 is kept.
      if (!requestURL.contains("://")) {
        requestURL = DEFAULT_SCHEME + "://" + requestURL;
      }
      URL configUrl = new URL(requestURL);
      
      int port = configUrl.getPort();
      if (port == -1) { port = DEFAULT_PORT; }
      
      // Only protocol, host, port and path are copied, so any query or user info in the original
      // value is dropped.
      return new URL(configUrl.getProtocol(), configUrl.getHost(), port, configUrl.getPath());
  }

  private static String getMachineName() throws SocketException {
	  String name = "";
	  Enumeration<NetworkInterface> enet = NetworkInterface.getNetworkInterfaces();
	  // Stops at the first non-loopback address whose canonical host name differs from its numeric
	  // address, meaning a name was resolved; returns "" when no such address exists.
	  while(enet.hasMoreElements() && name.isEmpty()) {
		  NetworkInterface net = enet.nextElement();
		  if (net.isLoopback()) {continue;}
		  Enumeration<InetAddress>  eaddr = net.getInetAddresses();
		  while(eaddr.hasMoreElements()) {
			  InetAddress inet = eaddr.nextElement();
			  if (!inet.getCanonicalHostName().equalsIgnoreCase(inet.getHostAddress())) {
				  name = inet.getCanonicalHostName();
				  break;
			  }
		  }
	  }
	  return name;
  }
  
  
  protected static void printHelpAndQuit(Options options, String message) {
      // Exit code 0 for a plain help request and 1 when an error message is printed; either way
      // the JVM exits after help and USAGE are printed.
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

 
  
  public static void buildConfigFile(String outputFileName, String inputFileName) throws IOException
  {

	  if (outputFileName == null) {
		  outputFileName = DEFAULT_CONFIG_FILE;
	  }
      File file = new File(outputFileName);
      // An existing file must be writable; for a new file the parent directory must be writable,
      // and a bare file name with no parent skips that check.
      if ((file.exists() &&  ! file.canWrite()) ||
    		  (! file.exists() && file.getParentFile() != null && ! file.getParentFile().canWrite())) {
    	  throw new IOException("Can't create config file " +file);
      }

      Ini ini = new Ini();
      // With a sample file its contents are copied as they are; otherwise [authentication] and
      // [parameters] are built from the defaults.
      if (inputFileName != null) {
          try (FileReader reader = new FileReader(inputFileName)) {
              ini.load(reader);
          }
      } else {
    	  // Filled here because this static method can run before any constructor has populated
    	  // defaultMap.
    	  initializeDefaultMap();
    	  ini.add("authentication");
    	  Profile.Section auth = (Profile.Section) ini.get("authentication");
    	  // May be empty when getMachineName finds no resolvable address, giving an empty hostname
    	  // entry.
    	  String hostname = getMachineName();
    	  auth.add("hostname", hostname);
    	  auth.add("password", DEFAULT_PASSWORD);
    	  auth.add("requestURL", DEFAULT_URL);
    	  Iterator<Map.Entry<String, Integer>> itr = defaultMap.entrySet().iterator();
    	  ini.add("parameters");
    	  Profile.Section parms = (Profile.Section) ini.get("parameters");
    	  while(itr.hasNext()) {
    		  Map.Entry<String, Integer> entry = itr.next();
    		  String key = entry.getKey();
    		  String value = entry.getValue().toString();
    		  parms.add(key, value);
    	  }
          

      }
      ini.store(file);
     
  }
  
  public static void main(String[] args){

      CommandLineParser parser = new GnuParser();
      Options options = new Options();
      options.addOption("h", "help", false, "Print this screen");
      options.addOption("f", "conf", true, "Optional config file to write to.");
      options.addOption("s", "sample", true, "Optional sample file to use.");
      
      CommandLine cmd = null;
      try {
    	  cmd = parser.parse(options, args);
    	  // The help option prints help and exits, and a parse error exits with code 1 through the
    	  // catch, so cmd is set whenever the next block runs.
    	  if (cmd.hasOption("h")) { printHelpAndQuit(options, null); }
      }
      catch (Exception e) {
    	  printHelpAndQuit(options, e.getMessage());
      }
      try {
        // Also records the chosen path in the static configFile. Without the option,
        // DEFAULT_CONFIG_FILE is used.
        buildConfigFile(configFile = cmd.getOptionValue("conf", DEFAULT_CONFIG_FILE), cmd.getOptionValue("sample"));
    
        System.out.println("Successfully wrote " + configFile);  
      }
      catch (Exception e) {
        // A write failure is only printed here and does not exit the JVM.
        System.err.println(e);
        e.printStackTrace();
      }
  }  

  public static boolean createConfig(String configPath) throws IOException{
	  File file = new File(configPath);
      // Writes a new file only when none exists, creating missing parent folders first; returns
      // true when a file was written and false when an existing file was left as it is.
      if (!file.exists()) {
        if( file.getParent() != null) {
          File configFolder = new File(file.getParent());
          configFolder.mkdirs();
        }
        buildConfigFile(configPath, null);
        return true;
      }
	  return false;
  }
  
  public static String getConfigFile(){
    // Null until the constructor or main has set it.
    return configFile;
  }
  
  public static String getConfigPath() {
		try {
			return new File(configFile).getCanonicalPath();
		} catch (IOException e) {
			// When the path can't be resolved, an empty string is returned instead of an
			// exception.
			return "";
		}
	  
  }
}
