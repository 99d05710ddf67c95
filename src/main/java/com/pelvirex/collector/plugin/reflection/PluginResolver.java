/*
 * Finds plugin classes among the subtypes from one shared package scan and creates them by
 * reflection. A name lookup filters subtypes of MIPlugin or QueryPlugin through a predicate on the
 * Plugin annotation value. Exactly one match is required; otherwise a not-found or
 * multiple-declaration exception is raised. MIPlugin classes are built through a public
 * constructor taking a QueryRequest, and QueryPlugin classes through their no-argument
 * constructor. The listing methods skip classes that fail to instantiate instead of aborting.
 */
package com.pelvirex.collector.plugin.reflection;

import com.google.common.base.Predicate;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.WrappedException;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Find and instantiate plugins by their annotations
 */
public class PluginResolver {

    private static Logger logger = LoggerFactory.getLogger(PluginResolver.class);

    /**
     * Scans the com.pelvirex package tree once, when the class is loaded, and this scan is
     * reused for every lookup.
     */
    private static Reflections reflections = new Reflections("com.pelvirex");

    /**
     * Only static members are used, so instances are not created.
     */
    private PluginResolver() {
    }

    /**
     * Picks the single MIPlugin subtype whose annotation name matches and builds it with the given
     * request. More than one match raises a plain MIException without the class list. If the
     * constructor itself throws, only the cause's message is kept in a new MIException. A missing
     * QueryRequest constructor or any other reflective failure is wrapped in WrappedException
     * instead.
     */
    public static MIPlugin getPluginV2(String name, QueryRequest request) throws MIException {
        Set<Class<? extends MIPlugin>> plugins = reflections.getSubTypesOf(MIPlugin.class);
        plugins = ReflectionUtils.getAll(plugins, pluginByName(name));
        if (plugins.isEmpty()) throw new PluginNotFoundException(name);
        if (plugins.size() > 1) throw new MIException("Multiple plugin declaration");

        Class<? extends MIPlugin> pluginClass = plugins.iterator().next();
        try {
            Constructor<? extends MIPlugin> constructor = pluginClass.getConstructor(QueryRequest.class);
            return constructor.newInstance(request);
        } catch (InvocationTargetException invocationException ) {
            throw new MIException(invocationException.getTargetException().getMessage());
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Same lookup for QueryPlugin subtypes, but duplicates raise
     * MultiplePluginDeclarationException listing the classes, and the instance comes from the
     * public no-argument constructor.
     */
    @Deprecated
    public static QueryPlugin getPlugin(String name) throws MIException {
        Set<Class<? extends QueryPlugin>> queryPlugins = reflections.getSubTypesOf(QueryPlugin.class);
        queryPlugins = ReflectionUtils.getAll(queryPlugins, pluginByName(name));
        if (queryPlugins.isEmpty()) throw new PluginNotFoundException(name);
        if (queryPlugins.size() > 1) throw new MultiplePluginDeclarationException(name, queryPlugins);

        Class<? extends QueryPlugin> pluginClass = queryPlugins.iterator().next();
        try {
            return pluginClass.newInstance();
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Creates one instance of every scanned QueryPlugin subtype, annotated or not. A class that
     * cannot be built is logged and left out, so the list may be shorter than the set of subtypes.
     */
    public static List<QueryPlugin> getAllQueryPlugins() {
        List<QueryPlugin> plugins = new ArrayList<QueryPlugin>();
        for (Class<? extends QueryPlugin> clazz : reflections.getSubTypesOf(QueryPlugin.class)) {
            try {
                plugins.add(clazz.newInstance());
            } catch (Exception e) {
                logger.error("Cannot create instance of type '{}' : {}", clazz.getName(), e.getMessage());
            }
        }
        return plugins;
    }

    /**
     * Builds each MIPlugin subtype with an empty QueryRequest. A class lacking a public
     * QueryRequest constructor, or whose construction fails, is skipped with a warning rather than
     * ending the loop.
     */
    public static List<MIPlugin> getAllPlugins() {
        List<MIPlugin> plugins = new ArrayList<>();

        for (Class<? extends MIPlugin> clazz : reflections.getSubTypesOf(MIPlugin.class)) {
            try {
                Constructor<? extends MIPlugin> constructor = clazz.getConstructor(QueryRequest.class);
                plugins.add(constructor.newInstance(new QueryRequest()));
            } catch (NoSuchMethodException e) {
                logger.warn("Could not find appropriate MIPlugin constructor.");
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
                logger.warn("Could not instantiate plugins objects.");
            }

        }
        return plugins;
    }


    public static String getName(QueryPlugin plugin) {
        return getName(plugin.getClass());
    }

    /**
     * Returns the annotation value, or null with a warning when the class is not annotated, so
     * callers must handle null.
     */
    public static String getName(Class<? extends QueryPlugin> clazz) {
        Plugin pl = clazz.getAnnotation(Plugin.class);
        if (pl == null) {
            logger.warn("QueryPlugin '{}' has no Plugin annotation", clazz);
            return null;
        }
        return pl.value();
    }

    public static String getPluginName(Class<? extends MIPlugin> clazz) {
        Plugin pl = clazz.getAnnotation(Plugin.class);
        if (pl == null) {
            logger.warn("QueryPlugin '{}' has no Plugin annotation", clazz);
            return null;
        }
        return pl.value();
    }

    /**
     * Reads the annotation from the instance's runtime class, so a subclass that is not annotated
     * itself yields null.
     */
    public static String getPluginName(MIPlugin plugin) {
        Class clazz = plugin.getClass();
        Plugin pl = plugin.getClass().getAnnotation(Plugin.class);
        if (pl == null) {
            logger.warn("QueryPlugin '{}' has no Plugin annotation", clazz);
            return null;
        }
        return pl.value();
    }

    /**
     * The predicate is shared by both name lookups. An unannotated class never matches, and case
     * is ignored. Two classes annotated "csv" and "CSV" would therefore both match "Csv" and
     * trigger the multiple-declaration error.
     */
    private static Predicate<Class> pluginByName(final String name) {
        return new Predicate<Class>() {
            public boolean apply(Class clazz) {
                String pluginName = getPluginName(clazz);
                if (pluginName != null)
                    return pluginName.equalsIgnoreCase(name);
                return false;
            }
        };
    }
}
