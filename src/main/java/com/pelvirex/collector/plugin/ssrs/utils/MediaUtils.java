/*
 * Builds the report server URL that renders a report as a PNG image or as a PDF, choosing the form
 * from the settings' command. The server base, the URL-encoded web path and the URL-encoded report
 * id go into a fixed query template. The caller's reportParams string is appended raw, directly
 * after the report id with no separator of its own.
 */
package com.pelvirex.collector.plugin.ssrs.utils;

import com.pelvirex.collector.plugin.ssrs.SSRSSettings;

import java.net.URL;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaUtils
{
  private static Logger logger = LoggerFactory.getLogger(MediaUtils.class);
  
  private static final int DEFAULT_WIDTH_IN = 18;
  private static final int DEFAULT_HEIGHT_IN = 10;
  private static final int DEFAULT_DPI = 300;

  /**
   * Pages are 18 by 10 inches with zero margins, so at the default 300 dpi the image is 5400 by
   * 3000 pixels.
   */
  private static final String IMG_TEMPLATE = "%s/%s?%s%s&rs:Format=IMAGE&rc:OutputFormat=PNG&rc:PageWidth=%din&rc:PageHeight=%din&rc:DpiX=%d&rc:DpiY=%d&rc:MarginTop=0in&rc:MarginLeft=0in&rc:MarginRight=0in&rc:MarginBottom=0in";
  private static final String PDF_TEMPLATE = "%s/%s?%s%s&rs:Command=Render&rs:Format=PDF";

  public static URL makeURL(SSRSSettings settings, String reportParams, int dpi) throws Exception
  {
    com.pelvirex.collector.plugin.settings.url.URL server = settings.getURLServer();
    logger.debug("Make url for {}", server);
    String reportId = settings.getExternalReportId();
    String url;
    
    logger.debug("external report id: '{}', webPath '{}'", reportId, server.getPath());
    switch (settings.getCommand())
    {
    case getImage:
      // URLEncoder turns a '/' in the path into %2F and a space into '+', so "Reports/Sales"
      // becomes "Reports%2FSales".
      url = String.format(IMG_TEMPLATE, 
          server.getWith(true, true, false),
          URLEncoder.encode(server.getPath(), "UTF-8"), 
          //leave reportId encoded, but leave other params raw.
          URLEncoder.encode(reportId, "UTF-8"), reportParams,
          DEFAULT_WIDTH_IN, DEFAULT_HEIGHT_IN, dpi, dpi);
      break;
    case getPDF:
      // Unlike the image form, the PDF form passes true as the third getWith argument.
      url = String.format(PDF_TEMPLATE, 
          server.getWith(true, true, true),
          URLEncoder.encode(server.getPath(), "UTF-8"),
          //leave reportId encoded, but leave other params raw.
          URLEncoder.encode(reportId, "UTF-8"), reportParams);    
      break;
    default:
      // getSchema, testConnection, getObjects and query all pass SSRSRequestValidator but still
      // fail here, because only the two render commands have a template.
      throw new IllegalArgumentException("Can't generate url. Command must be getImage or getPDF");
    }
    
    return new URL(url);
  }

  public static URL makeURL(SSRSSettings settings, String reportParams) throws Exception
  {
    return makeURL(settings, reportParams, DEFAULT_DPI);
  }
}
