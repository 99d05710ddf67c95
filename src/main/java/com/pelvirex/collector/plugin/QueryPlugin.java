package com.pelvirex.collector.plugin;

import com.pelvirex.collector.plugin.reflection.PluginResolver;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface class to be implemented by all classes using this plugin implementation
 * 
 *
 */
@Deprecated public abstract class QueryPlugin {
	private static ServiceLoader<QueryPlugin> registry = ServiceLoader.load(QueryPlugin.class);
	private static Logger logger = LoggerFactory.getLogger(QueryPlugin.class);

    @Deprecated  public static QueryPlugin getPlugin(String jobType) throws PluginNotFoundException {
		logger.debug("Finding query plugin for name={}", jobType);

		// Return the first registered plugin that accepts the name.
		for (QueryPlugin p : registry) {
			logger.debug("Checking {}", p.getPluginName());
			QueryPlugin plugin = p.getInstance(jobType);
			if (plugin != null) {
				logger.debug("Returning new plugin object {}", plugin );
				return plugin;
            }
        }
        throw new PluginNotFoundException(jobType);
    }

    /**
     * Returns a QueryPlugin extension for the provided plugin name (jobType), or null if this QueryPlugin cannot
     * handle the name.
     * @param jobType
     * @return Either this, null, or a stored instance of a QueryPlugin.
     */
    public abstract QueryPlugin  getInstance(String jobType);

    /**
     * The name of the implemented plugin.
     * @return The name of the plugin.
     */
    final public String getPluginName() {
		return PluginResolver.getName(this);
	}

    final public String getPluginVersion() {
        Package pkg = getClass().getPackage();
        return pkg.getImplementationVersion();
    }

	/**
	 * Main implementation of the plugin
	 * @param request The request data of this query
	 * @return The results of the query.
	 *
	 * @see QueryRequest
	 * @see ServiceResponse
	 */
	public abstract ServiceResponse executeQuery(QueryRequest request);


    /**
     * Called when a query needs to be validated.
     * This class throws an {@link IllegalArgumentException} when validation fails, so the caller knows what to complain about.
     * @param request The request data.
     * @throws IllegalArgumentException When validation fails
     *
     * @see QueryRequest
     */
    public abstract void validate(QueryRequest request) throws IllegalArgumentException;
}
