/*
 * Image plugin that, after validate has turned the request into ImageSettings, answers the
 * getImage and testConnection commands by having RenderClient post those settings to a render
 * service and return the image. Every other command, and any exception thrown along the way, comes
 * back as an error QueryResponse.
 */
package com.pelvirex.collector.plugin.image;

import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.ServiceResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.settings.SettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("image")
public class ImagePlugin extends QueryPlugin  {
  private static Logger logger = LoggerFactory.getLogger(ImagePlugin.class);
  /**
   * Stays null until validate runs, and executeQuery reads it, so validate must be called first.
   */
  ImageSettings settings = null;
  private RenderClient client = new RenderClient();
  
  @Override
  public QueryPlugin getInstance(String jobType) {
    // Only a job type matching the plugin name yields a fresh plugin; any other returns null.
    if(jobType.equals(getPluginName())) {
      return new ImagePlugin();
    }
    return null;
  }

  @Override
  public ServiceResponse executeQuery(QueryRequest queryRequest) {
    logger.debug("Query execution");
    try {
      logger.debug("Query command type - "+ settings.getCommand());
      switch (settings.getCommand()) {
        case getImage:
        case testConnection:
          // Both commands take the same path, so a connection test fetches a real image.
          return client.render(settings, new RenderClient.PhantomRenderer());
        default:
          return new QueryResponse(new Exception("The image plugin only responds to the getImage command"));
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
      return new QueryResponse(e);
    }
  }

  @Override
  public void validate(QueryRequest request) {
    logger.debug("Validating fields");
    try {
      settings = (ImageSettings) SettingsFactory.create(ImageSettings.class, request, this);
    } catch (Exception e) {
      logger.error("Validate failed "+e.getMessage());
      throw new IllegalStateException("Validate failed. Reason: "+e.getMessage());
    }
    if (request.getUri().isEmpty()) {
      throw new IllegalArgumentException("A URI parameter is required");
    }
  }
}
