/*
 * Keeps one settings holder per plugin name, each merging two property sources: a
 * "<name>.conf.default" resource looked up through the plugin class, and a "<name>.conf" file in
 * the directory holding the plugin's code location. Each constructor records the class and name,
 * then loads the resource, then the file. Lookups prefer the file's value and fall back to the
 * resource's. generateDefaultExternalConfig copies the resource out to that file when the file is
 * absent. The static cache is keyed by plugin name, so the first holder made for a name is
 * returned by every later call with that name, whichever overload or argument is used.
 */
package com.pelvirex.collector.plugin.settings;

import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.reflection.PluginResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesManager{

    private static Logger logger = LoggerFactory.getLogger(PropertiesManager.class);

    /**
     * Only ever added to, never cleared, so each name's files are read once and later edits to
     * them are not seen by a cached holder.
     */
    private static Map<String, PropertiesManager> instances = new HashMap<String, PropertiesManager>();

    private Properties externalProps; // external props from config
    /**
     * Stays null when the resource is missing; the has and get methods treat null as a set with no
     * keys.
     */
    private Properties internalPrors; // default props inside jar

    private String configName;
    private String pathToCurrentJar;
    private Class<? extends QueryPlugin> pluginClass;
    /**
     * Each constructor sets just one of pluginClass and pluginV2Class; methods that need a class
     * test pluginClass first.
     */
    private Class<? extends MIPlugin> pluginV2Class;

    private PropertiesManager(QueryPlugin queryPlugin){
        pluginClass = queryPlugin.getClass();
        configName = queryPlugin.getPluginName();

        // configName and the class must be set before these calls, because both loaders build
        // their lookups from them.
        initInternalProps();
        initExternalProps();
    }

    private PropertiesManager(Class<? extends MIPlugin> clazz){
        pluginV2Class = clazz;
        configName = PluginResolver.getPluginName(clazz);

        initInternalProps();
        initExternalProps();
    }

    private PropertiesManager(MIPlugin plugin){
        pluginV2Class = plugin.getClass();
        configName = plugin.getPluginName();

        initInternalProps();
        initExternalProps();
    }

    /**
     * One instance is made only to read its name, and on a cache miss a second is made for the
     * holder; clazz needs an accessible no-arg constructor, and newInstance failures propagate to
     * the caller.
     */
    public static PropertiesManager getInstance( Class<? extends QueryPlugin> clazz ) throws InstantiationException, IllegalAccessException {
        String name = clazz.newInstance().getPluginName();
        if (instances.containsKey(name)) {
            return instances.get(name);
        } else {
            PropertiesManager instance = new PropertiesManager(clazz.newInstance());
            instances.put(name, instance);
            return instance;
        }
    }

    public static PropertiesManager getInstance(QueryPlugin queryPlugin) throws InstantiationException, IllegalAccessException {
        String name = queryPlugin.getPluginName();
        if (instances.containsKey(name)) {
            return instances.get(name);
        } else {
            PropertiesManager instance = new PropertiesManager(queryPlugin);
            instances.put(name, instance);
            return instance;
        }
    }

    /**
     * A holder cached earlier under the same name by a getInstance overload is returned as is.
     */
    public static PropertiesManager getInstanceByPluginClass(Class<? extends MIPlugin> pluginClass){
        String name = PluginResolver.getPluginName(pluginClass);
        if (instances.containsKey(name)) {
            return instances.get(name);
        } else {
            PropertiesManager instance = new PropertiesManager(pluginClass);
            instances.put(name, instance);
            return instance;
        }
    }

    private void initExternalProps() {
        logger.debug("Init external properties");

        // For a plugin named foo loaded from /opt/app/plugins/foo.jar this is
        // /opt/app/plugins/foo.conf.
        File confFile = new File(getPathToJar(), String.format("%s.conf", configName));
        // Returning here leaves externalProps null, so lookups fall through to the internal
        // values.
        if(!confFile.exists()) {
            logger.warn("Config file not found: {}", confFile.getAbsolutePath());
            return;
        }

        try {
            String propertiesString;
            try (InputStream is = new FileInputStream(confFile)) {
                propertiesString = IOUtils.toString(is);
            }
            //Escape special chars
            propertiesString = propertiesString.replace("\\", "\\\\");
            externalProps = new Properties();
            externalProps.load(new StringReader(propertiesString) );
            logger.debug("Loaded external props.: {}", externalProps.keySet());
        } catch (IOException e) {
            logger.warn("Can't load properties from file: {}", e.getMessage());
            // After a read failure only internal values are returned.
            externalProps = null;
        }

    }

    private void initInternalProps() {

        logger.debug("Init internal properties");

        InputStream is = getInternalConfigStream();
        if(is == null){
            logger.warn("Default config not found in jar.");
            return;
        }

        // Created before loading, so a failed load leaves an empty or partly filled set rather
        // than null.
        internalPrors = new Properties();
        try {
            String propertiesString = IOUtils.toString(is);
            //Escape special chars
            propertiesString = propertiesString.replace("\\", "\\\\");
            internalPrors.load(new StringReader(propertiesString) );
        } catch (IOException e) {
            logger.warn("Can't load default properties from jar: {}", e.getMessage());
            externalProps = null;
        } finally {
            // Closes the resource stream on both the success and failure paths.
            IOUtils.closeQuietly(is);
        }

        logger.debug("Loaded internal props.: {}", internalPrors.keySet());
    }

    public boolean hasProperty(String name){
        return hasInternalProperty(name) || hasExternalProperty(name);
    }
    public boolean hasInternalProperty(String name){
        return internalPrors != null && internalPrors.containsKey(name);
    }
    public boolean hasExternalProperty(String name){
        return externalProps != null && externalProps.containsKey(name);
    }

    public String getInternalPropertyStr(String name){
        if(internalPrors == null){
            return null;
        }
        return internalPrors.getProperty(name);
    }
    public String getExternalPropertyStr(String name){
        if(externalProps == null){
            return null;
        }
        return externalProps.getProperty(name);
    }
    /**
     * A non-null external value wins. A key found only in the resource comes from there. A key in
     * neither returns null.
     */
    public String getPropertyStr(String name){
        String res = getExternalPropertyStr(name);
        if(res != null){
            logger.debug("Return external prop.:{} => {}", name, res);
            return res;
        }
        res = getInternalPropertyStr(name);
        logger.debug("Return internal prop.:{} => {}", name, res);
        return res;
    }

    public int getPropertyInt(String name){
        String strVal = getPropertyStr(name);
        // A missing key yields null and a non-numeric value fails, both with
        // NumberFormatException.
        int res = Integer.parseInt(strVal);
        return res;
    }

    public boolean getPropertyBool(String name) throws Exception {
        String val =  getPropertyStr(name);

        boolean res = false;

        // Case-insensitive. y, yes, on, t, true and 1 give true. n, no, off, f, false, 0, the
        // empty string, or a missing key give false. Anything else, such as "maybe", throws
        // IllegalArgumentException.
        if((val != null) && (Pattern.matches("(?i)^(y(es)?|on|t(rue)?|1)$", val))){
            res = true;
        }
        else if ((val != null) && ! Pattern.matches("(?i)^(no?|off|f(alse)?|0)?$", val)){
            throw new IllegalArgumentException(val + ": does not appear to be a boolean parameter");
        }

        return res;
    }

    public void generateDefaultExternalConfig() {
        logger.debug("Generate default external properties");

        // Opened before the checks, so each early return below closes it first.
        InputStream is = getInternalConfigStream();

        File confFile = new File(getPathToJar(), String.format("%s.conf", configName));
        if(confFile.exists()){
            logger.debug("Config file already exists");
            IOUtils.closeQuietly(is);
            return;
        }

        try {
            confFile.getParentFile().mkdirs();
            // The file is created before the resource check, so a missing resource still leaves an
            // empty conf file, which initExternalProps will later load as an empty set.
            confFile.createNewFile();
        } catch (IOException e) {
            logger.error("Can't create new file: {}", e.getMessage());
            IOUtils.closeQuietly(is);
            return;
        }

        if(is == null){
            logger.warn("Default config not found in jar. Leave file empty");
            return;
        }

        try {
            OutputStream os = new FileOutputStream(confFile);
            byte[] buf = new byte[1024];
            int read = 0;
            // Copies 1024-byte chunks until read reports end of stream with -1.
            while( (read = is.read(buf)) > 0){
                os.write(buf, 0, read);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            logger.error("Can't write to config file: {}", e.getMessage());
            return;
        }

        logger.debug("Config file created");
    }

    private InputStream getInternalConfigStream(){
        InputStream is;
        if( pluginClass != null ) {
            is = pluginClass.getResourceAsStream(String.format("/%s.conf.default", configName));
        } else {
            is = pluginV2Class.getResourceAsStream(String.format("/%s.conf.default", configName));
        }
        return is;
    }

    public String getPathToJar(){
        // Resolved once per holder and reused by both the loading and the generating paths.
        if(pathToCurrentJar == null) {
            if (pluginClass != null) {
                pathToCurrentJar = getPathToJarByClass(pluginClass);
            } else {
                pathToCurrentJar = getPathToJarByClass(pluginV2Class);
            }
        }

        return pathToCurrentJar;
    }

    public static String getPathToJarByClass(final Class<?> clazz) {

        // This is the path part of the code-source URL, so it may hold escapes such as %20. For a
        // jar its parent is the jar's directory; for a class directory it is the directory above
        // it.
        String jarPath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
        File jarFile = new File(jarPath);

        File curDir = jarFile.getParentFile(); //If jar

        String jarLocation = curDir.getAbsolutePath();

        try {
            // Plus signs become %2B before decoding so URLDecoder keeps them literal instead of
            // turning them into spaces: /opt/my%20dir+x decodes to /opt/my dir+x.
            jarLocation = URLDecoder.decode(jarLocation.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            logger.error("Unsupported Encoding.");
        }

        logger.debug("Jar dir: {}", jarLocation);

        // The working directory is only logged and plays no part in the returned path.
        File workingDir = Paths.get(".").toFile();
        logger.debug("Working dir: {}", workingDir);

        return jarLocation;
    }
};
