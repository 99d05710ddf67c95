/*
 * Runs one QueryPlugin from the command line: reads connection JSON from -p and query JSON from -q
 * or from the file named by -f, builds a QueryRequest through QueryObject, then validates and
 * executes it on the plugin. The response is serialized and printed to standard output. Any
 * exception raised along that path is wrapped in a QueryResponse and printed the same way instead
 * of escaping. The request URI comes from the connection properties under the uriParam key, and
 * the credentials come from the "username" and "password" keys.
 */
package com.pelvirex.collector.standalone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.IServiceResponse;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.util.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;

@Deprecated
public class PluginRunner {
	QueryPlugin plugin;
	/**
	 * Key looked up in the connection properties to get the request URI; setUriParam must be
	 * called before run for a different key to take effect.
	 */
	String uriParam = "uri";
	private PluginRunner(QueryPlugin plugin){
		this.plugin = plugin;
	}
	
	public void setUriParam(String uri){
		this.uriParam = uri;
	}
	
	/**
	 * Each call wraps the given plugin in a new runner, so runners never share uriParam.
	 */
	public static PluginRunner getInstance(QueryPlugin plugin){
		PluginRunner r = new PluginRunner(plugin);
		return r;
	}
	
	/**
	 * Flattens a JSON object into string properties, e.g. {"uri":"x","port":5} gives uri=x and
	 * port="5" through getAsString. A null or empty input gives empty Properties. Input that is
	 * not an object makes getAsJsonObject throw before the check below, and nested objects make
	 * getAsString throw.
	 */
	public static Properties getConnectionProperties(String paramJSON) {
		Properties properties = new Properties();

		if (paramJSON == null || paramJSON.equals("")) {
			return properties;
		}
		
		JsonObject connectionPropertiesJson = new JsonParser().parse(paramJSON).getAsJsonObject();
		if (connectionPropertiesJson != null && connectionPropertiesJson.isJsonObject()) {
        	for(Map.Entry<String, JsonElement> entry: connectionPropertiesJson.entrySet()) {
        		properties.put(entry.getKey(), entry.getValue().getAsString());
        	}
		} else {
            throw new RuntimeException("Invalid connection parameters");
        }
		return properties;
	}
	public void run(String []args){
		
		IServiceResponse response = null;
		
		try {
			CommandLine cl = parseCLArgs(args);
		
			// One of -q or -f is required; when both are given, the -f file wins.
			if (!cl.hasOption("q") && !cl.hasOption("f")) {
				System.out.println("Either -f or -q option must be used to invoke plugin\n");
				System.exit(1);
			}
			
			String queryJSON;
			if(cl.hasOption("f")){
				queryJSON = readQueryFromFile(cl.getOptionValue("f"));
			}
			else{
				queryJSON = cl.getOptionValue("q");
			}
			// prepareOptions marks -p as required, so parsing has already failed and exited when
			// it is absent.
			String paramJSON = cl.getOptionValue("p");

			Properties pluginProps = getConnectionProperties(paramJSON);

			// Gson fills the fields by reflection, so QueryObject.setQuery is not called on this
			// path.
			QueryObject  obj = Config.gson.fromJson(queryJSON, QueryObject.class);
		    
		    QueryRequest request = obj.getQueryRequest(plugin.getPluginName(), pluginProps, 
		    		pluginProps.getProperty(uriParam),
		    		pluginProps.getProperty("username"),
		    		pluginProps.getProperty("password"));
		    
		    // validate runs before executeQuery; an exception from either is caught below and
		    // becomes the printed response.
		    plugin.validate(request);
		    response = plugin.executeQuery(request);
			
		} catch (Exception e) {
			response = new QueryResponse(e);
		} finally{

			// Null only when executeQuery returns null, in which case nothing is printed.
			if(response != null){
				try {
					byte[] bytes = response.serialize();
					// An image is binary: printed Base64-encoded under "image", as data-collector does.
					System.out.println(response.getContentType() == ContentType.PNG ? Config.gson.toJson(
							Collections.singletonMap("image", Base64.encodeBase64String(bytes))) : new String(bytes));
				} catch (SerializationException e) {
					// A serialization failure still yields a one-line JSON error object.
					System.out.println("{\"error\":\"error generating response: "+e+"\"}");
				}
			}
		}
	}
	
	/**
	 * OptionBuilder keeps static state: each hasArg, withDescription and isRequired call
	 * configures the next create, which then resets it, so these calls must stay in this order
	 * before their create.
	 */
	private static Options prepareOptions(){
		 OptionBuilder.hasArg();
	     OptionBuilder.withDescription("Connection parameters");
	     OptionBuilder.isRequired();
	     Option jsonParam = OptionBuilder.create ("p");
	     
	     OptionBuilder.hasArg();
	     OptionBuilder.withDescription("Query string");
	     Option fecthCommand = OptionBuilder.create ("q");
	     
	     Options options = new Options ();
	     options.addOption (jsonParam);
	     options.addOption (fecthCommand);
	     options.addOption ("f", "file", true, "File containing the query to run");
	  	 return options;
		
	}
	/**
	 * On a ParseException this prints usage and exits with status 1, so callers only ever see a
	 * parsed CommandLine.
	 */
	private static CommandLine parseCLArgs(String []args) throws FileNotFoundException, IOException{
		CommandLineParser parser = new GnuParser ();
		Options options = prepareOptions();
		
		 try{
		     CommandLine cl = parser.parse (options, args);
		     
		     cl = parser.parse(options, args );
		     return cl;
		 }
		 catch (ParseException exp){
			 String msg = "Can not parse arguments.  Reason: " + exp.getMessage () + "\n";
			 printUsage (msg, options);
			 System.exit (1);
			 return null;
		 }
	}
	/**
	 * Joins lines with '\n' and removes the trailing one, e.g. a file "a\r\nb\n" gives "a\nb"; an
	 * empty file gives "".
	 */
	private static String readQueryFromFile(String filename) throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(filename));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
	        sb.append(line).append('\n');
	    }
	    if(sb.length() > 0){    	
	    	sb.deleteCharAt(sb.length()-1);
	    }
	    reader.close();
	    return sb.toString();
	}
	private static void printUsage (final String errorMsg, final Options options) {
	    System.out.println (errorMsg);
	    HelpFormatter formatter = new HelpFormatter ();
	    formatter.printHelp ("java -jar plugin.jar", options);
	    
	}
}
