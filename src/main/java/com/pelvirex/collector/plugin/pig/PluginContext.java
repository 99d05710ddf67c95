/*
 * Prepares a Pig script for a query: it opens a MapReduce-mode PigServer from the request's plugin
 * properties, expands parameters in the script, strips the trailing dump statement while
 * remembering its alias, and registers the rest with a GruntParser bound to the server. Callers
 * then execute the parser, read the alias schema with getAliasSchema and pull result tuples with
 * getResultIterator, all against the same server and alias. If the script cannot be prepared,
 * construction shuts the server down and throws IllegalArgumentException.
 */
package com.pelvirex.collector.plugin.pig;

import com.pelvirex.collector.plugin.QueryRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.PigContext;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.tools.grunt.GruntParser;
import org.apache.pig.tools.parameters.ParameterSubstitutionPreprocessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginContext.class);
    private PigServer server;
    private String script;
    private String alias;
    private boolean processed = false;
    private QueryRequest request;
    private GruntParser parser;

    /**
     * Both Exception and Error from parsing are caught so the server opened just before is shut
     * down before rethrowing.
     */
    PluginContext(QueryRequest request) throws IllegalArgumentException {
        this.request = request;
        server = initializeServer(request);
        script = request.getInterpolatedQuery(null, true);
        try {
            parseScript();
        } catch (Exception e) {
            server.shutdown();
            throw new IllegalArgumentException("Failed parsing pig script: " + e.toString());
        } catch (Error e) {
            server.shutdown();
            throw new IllegalArgumentException("Syntax error: " + e.toString());
        }
    }


    public PigServer getServer() {
        return server;
    }

    public String getScript() {
        return script;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isProcessed() {
        return processed;
    }

    public QueryRequest getRequest() {
        return request;
    }

    public GruntParser getParser() {
        return parser;
    }

    
    private PigServer initializeServer(QueryRequest queryRequest) throws IllegalArgumentException {
        Properties pigProperties = queryRequest.getPluginProperties();
        Iterator<Map.Entry<Object, Object>> iterator = pigProperties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Object> e = iterator.next();
            // Entries whose value prints as empty are removed through the iterator before the
            // properties reach PigContext.
            if (e.getValue().toString().isEmpty()) {
                iterator.remove();
            }
        }
        
        try {
            PigContext ctx = new PigContext(ExecType.MAPREDUCE, pigProperties);

            return new PigServer(ctx);
        } catch (ExecException e) {
            LOGGER.error("Unexpected error initializing PigServer {}", e);
            throw new IllegalArgumentException("Could not initialize pig server");
        }
    }

    private void parseScript() throws Exception {
        if (!processed) {
            // Expands parameter references in the interpolated script, and the expanded output
            // replaces the script text.
            ParameterSubstitutionPreprocessor psp = new ParameterSubstitutionPreprocessor(50);
            StringWriter writer = new StringWriter();
            BufferedReader reader = new BufferedReader(new StringReader(getScript()));
            psp.genSubstitutedFile(reader, writer, null, null);
            script = writer.toString();

            // Matches a final dump statement followed only by whitespace or -- comments up to the
            // end of the script, so a script ending in DUMP result; -- done yields alias result,
            // while a dump followed by further statements is not matched.
            Pattern aliasPattern = Pattern.compile("dump\\s+(\\w+)\\s*;(?:\\s|--.*)*+$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = aliasPattern.matcher(script);
            if (!matcher.find()) {
                throw new IllegalArgumentException("Pig script doesn't end with dump command");
            }

            matcher.reset();
            while (matcher.find()) {
                alias = matcher.group(1);
                // The dump is removed so parsing only registers the pipeline, and its output is
                // fetched later through openIterator on the alias.
                script = matcher.replaceFirst("");
            }
            
            parser = new GruntParser(new BufferedReader(new StringReader(getScript())));
            parser.setInteractive(false);
            parser.setParams(getServer());

            // processed is set before parseOnly, so it stays true even if parsing throws.
            processed = true;
            parser.parseOnly();
        }
    }
    
    public Schema getAliasSchema() throws IOException {
        // dumpSchema also prints the schema; it goes to stderr, since stdout carries only the result.
        PrintStream out = System.out;
        System.setOut(System.err);
        try {
            return server.dumpSchema(alias);
        } finally {
            // Restored in finally so stdout is put back even when dumpSchema throws.
            System.setOut(out);
        }
    }
    
    public Iterator<Tuple> getResultIterator() throws IOException {
        return server.openIterator(alias);
    }

}
