/*
 * Query plugin that runs an external executable and returns its parsed output. Both executeQuery
 * and validate first call getSettings, which builds an ExternalPluginSettings from the first
 * request seen and keeps it in the settings field for the life of the instance. executeQuery hands
 * those settings to a new ExternalQueryClient, which either checks the executable for a test
 * request or runs it. validate rejects a request with no plugin properties or no query. It also
 * rejects an executable that does not exist or whose parent directory is not exactly one of the
 * settings' executable directories.
 */
package com.pelvirex.collector.plugin.extern;

import com.pelvirex.collector.plugin.PluginParameter;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.settings.SettingsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Query plugin.  Execute an external process and parse STDOUT as CSV/JSON query response
 */
@Plugin("script")
public class ExternalQuery extends QueryPlugin {
    private static Logger logger = LoggerFactory.getLogger(ExternalQuery.class);
    
    @SuppressWarnings("unused")
    String pluginVersion = "CORE v0.5";
    
    /**
     * Fixed base list of executable directories; ExternalPluginSettings copies it and appends the
     * configured directories.
     */
    protected static final List<File> EXECUTABLE_DIRS; 
    
    static {
        List<File> tmp = new ArrayList<File>();
        tmp.add(new File("/opt/mi/custom/scripts"));
        tmp.add(new File("C:\\Program Files (x86)\\Metric Insights\\Insightd\\custom\\scripts"));
        EXECUTABLE_DIRS = Collections.unmodifiableList(tmp);
    }

    private static PluginParameter[] params = {
        new PluginParameter(
                "executable",
                "The executable string that should be run", "Set up the command line that should be run for this plugin."
                + "The executable name must reside in the configured plugins directory, ex: "
                + "\"my_plugin -q '%query '\" or "
                + "\"/path/to/plugins_dir/my_plugin -q '%request'. "
                + "The %request will expand to the serialized form of the "
                + "QueryRequest object which is currently in JSON." )
    };
    
    /**
     * Set by the first successful getSettings call and reused afterwards, even when a later
     * request carries different properties.
     */
    private ExternalPluginSettings settings;

    @Override
    public QueryResponse executeQuery(QueryRequest request) {
        // Must run before the client is built, since the client is given the settings field rather
        // than this call's return value.
        getSettings(request);
        ExternalQueryClient client = new ExternalQueryClient(settings);
        if (request.isTest()) {
            return client.checkExecutableFile();
        } else {
            return client.executeScript(request);
        }
    }

    /**
     * Validate connection
     * 
     * @param request
     * @throws IllegalArgumentException
     * @see com.pelvirex.collector.plugin.QueryPlugin#validate(com.pelvirex.collector.plugin.QueryRequest)
     */
    @Override
    public void validate(QueryRequest request) throws IllegalArgumentException {
        getSettings(request);
        List<File> execDirs = settings.getExecutableDirectories();
        
        Validate.notEmpty(request.getPluginProperties(), "Plugin Properties cannot be empty.");
        Validate.notNull(request.getQuery(), "Must have a query to run");
        // The executable defaults to an empty string, which passes this check. Because new
        // File("") does not exist, such a request fails with "File not found" below.
        Validate.notNull(settings.getExecutable(), "The 'executable' connection parameter must be set."); 
        
        File exec = new File(settings.getExecutable());
        if (! exec.exists()) {
            throw new IllegalArgumentException("File not found: "+settings.getExecutable());
        }
        boolean isSafe = false;
        for (File safeDir : execDirs) {
            // Only the direct parent's absolute path is compared, by exact string equality, so an
            // executable in a subfolder of a listed directory is rejected.
            if ( exec.getParentFile().getAbsolutePath().equals( safeDir.getAbsolutePath() ) ) {
                isSafe = true;
                break;
            }
        }
        Validate.isTrue(isSafe, exec+" must be in a trusted location: "+Arrays.asList(execDirs));
    }

    public List<PluginParameter> getPluginParameters() {
        return Arrays.asList(params);
    }

    /** 
     * Since this plugin can be registered with varying
     * names, the <code>jobType</code> may need to be inspected by the instance. 
     * @param jobType the name supplied when requesting an instance (the plugin name)
     * @return An instance 
     * @see com.pelvirex.collector.plugin.QueryPlugin#getInstance(java.lang.String)
     */
    @Override
    public QueryPlugin getInstance(String jobType) {
        // Any other job type yields null rather than an instance.
        if (jobType.equals(getPluginName()) || jobType.equals("executable")) {
            return new ExternalQuery();
        }
        return null;
    }

    private ExternalPluginSettings getSettings(QueryRequest request) {
        if(settings == null){
            try{
                // Any parser failure is logged together with the request JSON and rethrown as
                // IllegalArgumentException carrying only the original message. The settings field
                // then stays null, so the next call tries again.
                settings = SettingsFactory.create(ExternalPluginSettings.class, request, this);
            }catch (Exception e){
                logger.error("Error in settings parser: " + e);
                logger.error("Request " + request.toJson());
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        return settings;
    }

    
}
