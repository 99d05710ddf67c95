/*
 * Posts the image settings as a URL-encoded form to the render endpoint and hands the reply to a
 * Renderer strategy that shapes the ServiceResponse. A 200 goes to the renderer; any other status
 * has its body logged and returns an error response carrying the status line. I/O failures become
 * error responses, while reflection failures propagate to the caller.
 */
package com.pelvirex.collector.plugin.image;

import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.MediaResponse;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.SerializedQueryResponse;
import com.pelvirex.collector.plugin.ServiceResponse;
import com.pelvirex.util.WebClients;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderClient {
  private static Logger logger = LoggerFactory.getLogger(RenderClient.class);
  private HttpClient http = WebClients.getDefault();

  RenderClient() {
  }

  public static interface Renderer {
    ServiceResponse render(HttpEntity e) throws Exception;
  }

  public static class PhantomRenderer implements Renderer {
    @Override
    public ServiceResponse render(HttpEntity e) throws Exception {
      // Passes the body stream and its MIME type on without reading them here.
      return new MediaResponse(e.getContent(), ContentType.fromMimeType(e.getContentType().getValue()));
    }
  }

  public static class TestRenderer implements Renderer {

    @Override
    public ServiceResponse render(HttpEntity e) throws Exception {
      StringWriter w = new StringWriter();
      // Reads the whole body into memory and re-encodes it with the platform default charset.
      IOUtils.copy(e.getContent(), w);
      return new SerializedQueryResponse(w.toString().getBytes());
    }
  }

  public ServiceResponse render(ImageSettings settings, Renderer renderer) throws Exception {
    HttpPost req = new HttpPost();
    List<NameValuePair> nvps = new ArrayList<>();
    try {
    for (String p : ImageSettings.renderParams) {
      Method m = settings.getClass().getDeclaredMethod("get"+StringUtils.capitalize(p));
      // A missing getter throws NoSuchMethodException and a non-String result throws
      // ClassCastException; neither is an IOException, so both escape this method.
      String val = (String) m.invoke(settings);
      nvps.add(new BasicNameValuePair(p, val));
    }

    req.setEntity(new UrlEncodedFormEntity(nvps));
    req.setURI(settings.getRenderEndpoint());

    logger.debug("Hitting {}", settings.getRenderEndpoint());
    HttpResponse resp = http.execute(req);
    logger.debug("HTTP Response: {}", resp.getStatusLine());
    HttpEntity e = resp.getEntity();
    // Only exactly 200 counts as success; 201 or 204 take the error path.
    switch(resp.getStatusLine().getStatusCode()) {
      case 200:
        return renderer.render(e);
      default:
        logger.debug("Failed getting render image");
        StringWriter w = new StringWriter();
        IOUtils.copy(e.getContent(), w);
        logger.debug("HttpResp: {}", w.toString());
        return new QueryResponse(new Exception(resp.getStatusLine().toString()));
    }

    } catch(IOException e) {
      logger.error(e.toString());
      e.printStackTrace();
      return new QueryResponse(e);
    }
  }
}
