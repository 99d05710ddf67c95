/*
 * Opens one Spotfire document with a configuration block that selects a page and applies filters,
 * finds the requested visual and keeps a crop of it. pullData does all browser work and stores the
 * cropped image in screenshot, and getImage then encodes that as PNG. setRequestParameters has to
 * be called before pullData for its filters to apply.
 */
package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.spotfire.SpotfireSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotPJSRunnable extends AbstractPJSRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotPJSRunnable.class);

    /**
     * Set by pullData to the cropped element image; null until a run succeeds.
     */
    private BufferedImage screenshot;
    private List<RequestParameter> requestParameters;

    public ScreenshotPJSRunnable(SpotfireSettings settings) {
        super(settings);
    }

    @Override
    protected void pullData() throws Exception {

        // The block starts with SetPage using the configured page index, so 2 gives
        // SetPage(pageIndex="2");.
        String setPage = String.format("SetPage(pageIndex=\"%s\");", settings.getVisualElementIndex());
        String confBlock = setPage;

        // Request parameters come first, then filters from settings; either list may be null or
        // empty.
        List<ExternalFilterCriteria> filters = new ArrayList<>();
        if (!CollectionUtils.isEmpty(requestParameters)) {
            filters.addAll(requestParameters);
        }

        if (!CollectionUtils.isEmpty(settings.getExternalFilters())) {
            filters.addAll(settings.getExternalFilters());
        }

        if (!filters.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (ExternalFilterCriteria filterCriteria : filters) {
                // Criteria that are null or have no values add nothing to the block.
                if (filterCriteria != null && filterCriteria.getFilterValues() != null && !filterCriteria.getFilterValues().isEmpty()) {
                    buffer.append("SetFilter(columnName=\"")
                            .append(escapeBlockString(filterCriteria.getFilterName().trim()))
                            .append("\",values={\"");
                    List<String> filterValues = filterCriteria.getFilterValues();
                    for (String filterValue : filterValues) {
                        buffer.append(escapeBlockString(filterValue))
                                .append("\",\"");
                    }
                    // Each value was followed by "," plus a quote, so removing the last two
                    // characters leaves the closing quote: "Region" with East and West yields
                    // SetFilter(columnName="Region",values={"East","West"});.
                    buffer.delete(buffer.length() - 2, buffer.length());
                    buffer.append("});");
                }
            }
            String setFilter = buffer.toString();
            confBlock += setFilter;
        }

        // Document path and the whole block are URL-encoded as UTF-8 so quotes, braces and
        // semicolons pass as query values.
        String url = String.format("%s/spotfire/wp/OpenAnalysis?file=%s&configurationBlock=%s",
                settings.getWebPlayer(), URLEncoder.encode(settings.getDocumentPath(), "UTF-8"), URLEncoder.encode(confBlock, "UTF-8"));

        webDriver.get(url);
        LOGGER.debug("Built url: {}", url);
        // Fixed six-second wait for the document and configuration block to render before visuals
        // are read.
        Thread.sleep(6000);

        // Debug mode waits ten more seconds and writes the page source to a fixed log file,
        // replacing its contents.
        if (settings.isDebugMode()) {
            Thread.sleep(10000);
            LOGGER.debug("Logging page source - {}", webDriver.getCurrentUrl());
            try (FileOutputStream pageSourceOut = new FileOutputStream("/opt/mi/datacollector/logs/page_source.log")) {
                IOUtils.write(webDriver.getPageSource(), pageSourceOut);
            }
        }

        List<WebElement> elementsByCssSelector = webDriver.findElementsByClassName("sf-element-visual");
        WebElement webElement;
        // Several visuals are narrowed by title, exactly one is used directly, and none raises
        // MIException.
        if (elementsByCssSelector.size() > 1) {
            webElement = findWebElementByTitle(elementsByCssSelector, settings.getVisualElemPath());
        } else if (elementsByCssSelector.size() == 1) {
            LOGGER.debug("Have found image.");
            webElement = elementsByCssSelector.get(0);
        } else {
            throw new MIException("Could not find css selector for tibco image");
        }

        // With a single element these min/max steps reduce to its box: location (10,20) and size
        // 300x200 give min (10,20) and max (310,220).
        Point max = new Point(0, 0);
        Point min = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

        LOGGER.debug("Curr URL {}", webDriver.getCurrentUrl());
        Point location = webElement.getLocation();
        Dimension size = webElement.getSize();
        min.x = (min.x < location.x ? min.x : location.x);
        min.y = (min.y < location.y ? min.y : location.y);
        max.x = (max.x > location.x + size.width ? max.x : location.x + size.width);
        max.y = (max.y > location.y + size.height ? max.y : location.y + size.height);


        LOGGER.debug("window size should be: {}x{}", max.x, max.y);

        LOGGER.debug("Making screenshot...");
        File srcFile = webDriver.getScreenshotAs(OutputType.FILE);
        LOGGER.debug("Image saved to temporary file: {}", srcFile.getAbsolutePath());

        try {
            screenshot = ImageIO.read(srcFile);
        } finally {
            // The temporary file is deleted even when reading it fails.
            srcFile.delete();
        }
        // ImageIO.read returns null when no reader handles the file.
        if (screenshot == null) {
            throw new MIException("Could not read result image file");
        }
        LOGGER.debug("Img {} * {}", screenshot.getWidth(), screenshot.getHeight());
        LOGGER.debug("Elem clip: {} {} {} {}", min.x, min.y, max.x - min.x, max.y - min.y - 1);
        // Crops to the element box, such as x 10, y 20, width 300, height 200; getSubimage throws
        // RasterFormatException if the box reaches past the screenshot.
        screenshot = screenshot.getSubimage(min.x, min.y, max.x - min.x, max.y - min.y);
    }

    private WebElement findWebElementByTitle(List<WebElement> webElements,
                                             String visualElementPath) throws Exception {
        // The title to match is the second "/" segment, so "Overview/Chart" gives "Chart"; a path
        // with fewer than two segments throws ArrayIndexOutOfBoundsException.
        String[] path = visualElementPath.split("/");
        String elementTitle = path[1];
        for (WebElement element : webElements) {
            String title =
                    element
                            .findElement(By.cssSelector(
                                    ".flex-item.sf-element-text-box"))
                            .getAttribute("title");
            // The first element whose title matches wins; an element lacking the text box throws
            // NoSuchElementException out of this method.
            if (title.equals(elementTitle)) {
                return element;
            }
        }
        throw new Exception("Couldn't find specified element.");
    }

    /**
     * Gets image.
     *
     * @return Screenshot image on spotfire dashboard
     * @throws Exception
     */
    public MediaResponse getImage() throws Exception {
        LOGGER.debug("Convert image to InputStream");

        // Encodes the stored screenshot as PNG in memory; before a successful pullData it is null
        // and ImageIO.write rejects it with IllegalArgumentException.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(screenshot, "png", baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());

        return new MediaResponse(is, ContentType.PNG);
    }

    /**
     * Stored for the next pullData; null is allowed and adds no request filters.
     */
    public void setRequestParameters(List<RequestParameter> requestParameters) {
        this.requestParameters = requestParameters;
    }
}
