/*
 * Holds the external script plugin's settings, which are filled from annotated properties; the
 * separator accepts either of two keys and defaults to a comma. parseQuery recognises the two
 * test-connection queries and switches the command to testConnection. When CSV output is on, it
 * then copies the header flag and separator into the CSV options that ExternalQueryClient later
 * hands to the CSV parser. On its first call, getExecutableDirectories builds the list of
 * directories an executable may live in: the fixed ExternalQuery.EXECUTABLE_DIRS first, then each
 * configured directory.
 */
package com.pelvirex.collector.plugin.extern;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the external script plugin. parseQuery is overridden to handle
 * test connection queries and to apply the CSV options.
 */
public class ExternalPluginSettings extends PluginSettings {

    private static final Logger logger = LoggerFactory.getLogger(ExternalPluginSettings.class);

    @Property("executable")
    private String executable = "";
    @Property("CSVHeaders")
    private boolean withCSVHeaders;
    @Property("arguments")
    private String arguments = "";
    @Property("CSVOutput")
    private boolean isCSVOutput;
    @Property({ "CSVSeparator", "separator" })
    private String separator = ",";
    @Property("expectQueryRequest")
    private boolean isExpectedQueryRequest;
    @PropertyArray("directories")
    private List<String> directories;
    /**
     * Cache for getExecutableDirectories. It stays null until that method's first call and is not
     * a bound property.
     */
    private List<File> execDirectories = null;

    @Override
    protected void parseQuery(QueryRequest request) throws ParseException {
        // The query must equal one of the two strings exactly once surrounding whitespace is
        // trimmed, so "command=test" without spaces is not treated as a test.
        boolean isTest = request.getQuery().trim().equals("command = test") 
                || request.getQuery().trim().equals("command = testConnection");  //Workaround for test connections
        if(isTest){
            // A failure to switch the command is only logged; parsing goes on and the CSV options
            // are still applied.
            try{
                setCommand(CommandType.testConnection);
            }catch (Exception e){
                logger.error("Can not test connection.");
            }
        }
        //updating settings
        if(isCSVOutput()){
            // Runs whether or not the query was a test. Without it, the CSV parser would not see
            // the configured header flag and separator.
            CsvOptions opts = getCsvOptions();
            opts.setHeaderLabelsExists(isWithCSVHeaders());
            opts.setSeparator(getSeparator());
         }
    }

    public String getSeparator() {
        return separator;
    }

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public boolean isWithCSVHeaders() {
        return withCSVHeaders;
    }

    public void setWithCSVHeaders(boolean withCSVHeaders) {
        this.withCSVHeaders = withCSVHeaders;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public boolean isCSVOutput() {
        return isCSVOutput;
    }

    public void setCSVOutput(boolean CSVOutput) {
        isCSVOutput = CSVOutput;
    }

    public boolean isExpectedQueryRequest() {
        return isExpectedQueryRequest;
    }

    public void setExpectedQueryRequest(boolean expectedQueryRequest) {
        isExpectedQueryRequest = expectedQueryRequest;
    }
    
    public List<String> getDirectories() {
        return directories;
    }
    
    public void setDirectories(List<String> directories) {
        this.directories = directories;
    }
    
    public List<File> getExecutableDirectories(){
        // Built once and cached, so directories set through setDirectories after the first call
        // are not reflected.
        if(execDirectories == null){
            // Copied into a new list because EXECUTABLE_DIRS is unmodifiable, and add would throw
            // UnsupportedOperationException on it.
            execDirectories = new ArrayList<File>(ExternalQuery.EXECUTABLE_DIRS);
            if(getDirectories() != null){
                for(String dir : getDirectories() ){
                    execDirectories.add(new File(dir));
                }
            }
            logger.debug("Executable directories are {}", execDirectories);
        }
        return execDirectories;
    }

}
