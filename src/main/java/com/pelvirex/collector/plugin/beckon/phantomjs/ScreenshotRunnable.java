/*
 * Runs on the worker thread that pullImage starts. It opens the target URL, polls until the
 * dashboard or card element appears, restyles the page with jQuery, waits for charts to draw, then
 * takes a screenshot and crops it to the element. Results reach the waiting thread only through
 * the elementScreenShot and thrownException fields. The latch is counted down in every outcome, so
 * a finished run always releases the waiter.
 */
package com.pelvirex.collector.plugin.beckon.phantomjs;

import com.pelvirex.collector.plugin.beckon.BeckonSettings;
import com.pelvirex.collector.plugin.beckon.entity.BeckonObjectType;
import com.pelvirex.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taking element screenshot from PhantomJS
 *
 */
public class ScreenshotRunnable implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(ScreenshotRunnable.class);
    private static final String CARD_SELECTOR = "div.windowBody div.expanded-mode-main-content div[card=card]";
    private static final String SVG_IN_CARD_SELECTOR = "div.windowBody div.expanded-mode-main-content div[card=card] svg";
    /**
     * Hides overflow of the expanded card content before capture; it runs only on card pages.
     */
    private static final String CARD_SCRIPT = "$('div.windowBody div.expanded-mode-main-content div.expanded-content').css('overflow','hidden')";
    private static final String DASHBOARD_SELECTOR = "div.layoutPanel.ng-isolate-scope";

    private BufferedImage elementScreenShot;
    private Exception thrownException;
    /**
     * Has a count of one and is released once, in the finally block of run.
     */
    private CountDownLatch ready;
    private RemoteWebDriver webDriver;
    private String url;
    private BeckonSettings settings;
    private boolean blocked = false;

    public ScreenshotRunnable(RemoteWebDriver driver, String targetUrl, BeckonSettings settings) {
        this.webDriver = driver;
        this.url = targetUrl;
        this.settings = settings;
        ready = new CountDownLatch(1);
    }

    /**
     * Catches every Exception from makeScreenshot and stores it instead of letting the thread die,
     * so pullImage can rethrow it on the caller's thread.
     */
    @Override
    public void run() {
        logger.debug("Thread started");

        try {
            makeScreenshot();
        } catch (Exception e) {
            logger.error("Error in thread: {}", e.getMessage());
            thrownException = e;
        } finally {
            ready.countDown();
        }

    }

    private void makeScreenshot() {
        logger.debug("Open page: {}", url);
        webDriver.get(url);

        WebElement element = null;

        boolean pageReady = false;
        final int delayTime = 500;

        String script = null;
        String targetCssSelector;
        // Any object type other than Dashboard, that is Chart or Card, takes the card path; a null
        // type throws here.
        boolean isDashboard = settings.getObjectType().equals(BeckonObjectType.Dashboard);
        if (isDashboard) {
            targetCssSelector = DASHBOARD_SELECTOR;
        } else {
            // Card pages are reloaded once after the first load, before polling starts.
            webDriver.navigate().refresh();
            targetCssSelector = CARD_SELECTOR;
            script = CARD_SCRIPT;
        }

        Dimension svgSize = null;

        // Polls every 500 ms with no limit of its own; only the waiter's timeout bounds it, and an
        // interrupt stops it.
        while (!pageReady) {
            final int delayTimeOut = delayTime;
            try {
                Thread.sleep(delayTimeOut);
            } catch (InterruptedException e) {
                logger.warn("Timeout error, message - {}", e.getMessage());
                // Restores the interrupt flag that sleep cleared, then aborts; run records the
                // IllegalStateException.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for content", e);
            }
            List<WebElement> elems = webDriver.findElementsByCssSelector(targetCssSelector);
            logger.debug("Waiting for content. Current source length: {}", webDriver.getPageSource().length());
            if (elems.isEmpty()) {
                continue;
            }
            // Set on the first match, so the rest of this body runs once and the loop then exits.
            pageReady = true;

            logger.debug("Elems found {}", elems.size());

            // Only the first matching element is captured and cropped.
            element = elems.get(0);
            if (!StringUtils.isNullOrWhitespace(script)) {
                logger.debug("Executing preparing script");
                webDriver.executeScript(script);
            }

            //set font for card titles
            script = "$('.card-title').css('font-family','Arial')";
            // Runs on both dashboard and card pages, after the card script, and relies on the page
            // providing jQuery as $.
            webDriver.executeScript(script);
            logger.debug("Waiting for visualization update");
            final int delayImageUpdate = 10000;
            try {
                // An interrupt here is swallowed and its flag cleared, so the capture goes on with
                // whatever has drawn by then.
                Thread.sleep(delayImageUpdate);
            } catch (InterruptedException e) {
                logger.warn("Timeout error, message - {}", e.getMessage());
            }
            // The first svg inside the element sets the crop size for cards. With none, svgSize
            // stays null and the whole element is used.
            List<WebElement> svgs = element.findElements(By.tagName("svg"));
            if (!svgs.isEmpty()) {
                logger.debug("Found {} svg images", svgs.size());
                svgSize = svgs.get(0).getSize();
            }
        }
        logger.debug("Making screenshot...");
        // The crops below use the element's page location as coordinates in this image.
        File resFile = webDriver.getScreenshotAs(OutputType.FILE);
        logger.debug("Image saved to temporary file: {}", resFile.getAbsolutePath());
        try {
            elementScreenShot = ImageIO.read(resFile);
        } catch (IOException e) {
            logger.warn("Could not read result image file, error - {}", e.getMessage());
            throw new IllegalStateException("Could not read result image file", e);
        } finally {
            // The temporary file is deleted whether or not the read succeeded.
            resFile.delete();
        }
        // ImageIO.read returns null instead of throwing when no installed reader understands the
        // file.
        if (elementScreenShot == null) {
            throw new IllegalStateException("Could not read result image file");
        }

        // Get the location of element on the page
        Point location = element.getLocation();

        // Get width and height of the element
        Dimension size = element.getSize();

        // For example, an element at (20, 40) sized 800x600 with an svg of 500x300 gives a 600x400
        // crop from (20, 40); with an svg of 750x300 the width is capped at 800.
        if (!isDashboard && svgSize != null) {
            // crop to the svg size plus a 100px margin, but not beyond the element
            elementScreenShot = elementScreenShot.getSubimage(
                    location.x,
                    location.y,
                    Math.min(size.getWidth(), svgSize.getWidth() + 100),
                    Math.min(size.getHeight(), svgSize.getHeight() + 100));
        } else {
            // getSubimage throws if the element extends past the screenshot.
            elementScreenShot = elementScreenShot.getSubimage(
                    location.x,
                    location.y,
                    size.getWidth(),
                    size.getHeight());
        }
        logger.debug("Image loaded. Stop thread.");
    }

    public CountDownLatch getCountDownLatch() {
        return ready;
    }

    public Exception getThrownException() {
        return thrownException;
    }

    public BufferedImage getElementScreenShot() {
        return elementScreenShot;
    }

    public boolean getBlocked() {
        return this.blocked;
    }
}
