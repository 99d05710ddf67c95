/*
 * Produces a screenshot of the configured page by starting a PhantomJS browser through Selenium,
 * loading the supplied cookies into it and handing the driver to a ScreenshotRunnable on a new
 * thread. The calling thread waits on the runnable's latch, then rethrows any exception the worker
 * recorded or returns its cropped image. The driverService field is set inside initPhantomJS and
 * read in the cleanup, so a service that was built is stopped even when driver creation or a later
 * step fails. Each pullImage call starts its own browser and thread and tears them down before it
 * returns.
 */
package com.pelvirex.collector.plugin.beckon.phantomjs;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.beckon.BeckonSettings;
import com.pelvirex.util.FileUtils;
import com.pelvirex.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.cookie.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taking screenshots from a pulling thread (special waiting thread). Main (current) thread waits
 * up to {@link #TIMEOUT} seconds in <code>CountDownLatch#await</code>
 * and finally stops pulling thread and closes <code>DriverService</code>.
 */
public class ScreenshotMaker {

    private static Logger logger = LoggerFactory.getLogger(ScreenshotMaker.class);

    /**
     * Source of the PhantomJS path, the window size and the target URL; it is also passed on to
     * the worker.
     */
    protected BeckonSettings settings;
    /**
     * Apache HttpClient cookies, converted to Selenium cookies when the driver is set up; the list
     * must not be null.
     */
    private List<Cookie> cookies;
    private DriverService driverService;

    public ScreenshotMaker(BeckonSettings settings, List<Cookie> cookies) {
        this.settings = settings;
        this.cookies = cookies;
    }

    public BufferedImage pullImage() throws Exception {
        Thread thread = null;
        RemoteWebDriver driver = null;

        try {
            driver = initPhantomJS();

            String targetUrl = settings.buildTargetURL();

            ScreenshotRunnable runnable = new ScreenshotRunnable(driver, targetUrl, settings);
            thread = new Thread(runnable);
            logger.debug("Start pulling thread");
            thread.start();

            logger.debug("Wait for result. Timeout {}", TIMEOUT);
            // A true result also makes the worker's writes to its image and exception fields
            // visible here, because countDown happens-before a successful await. False means 90
            // seconds passed with no result.
            boolean hasResult = runnable.getCountDownLatch().await(TIMEOUT, TimeUnit.SECONDS);
            if (!hasResult) {
                throw new TimeoutException("Image pulling timeout");
            }

            // The worker catches its own failures, so this rethrow is how an error in the page
            // load or crop reaches the caller.
            if (runnable.getThrownException() != null) {
                throw runnable.getThrownException();
            }

            // Not null here, because the worker throws when the image cannot be read, and that
            // exception is rethrown above.
            BufferedImage res = runnable.getElementScreenShot();
            logger.debug("Image ready. Size: {}x{}", res.getWidth(), res.getHeight());

            return res;
        } finally {
            // Interrupting ends the worker's polling loop; during its 10 s render wait it only
            // wakes the worker.
            if (thread != null) {
                try {
                    logger.debug("Stop screenshot thread");
                    thread.interrupt();
                } catch (Exception e) {
                    logger.warn("Screenshot thread actually stopped");
                }
            }

            // On timeout the worker may still be running when the driver closes underneath it.
            if (driver != null) {
                try {
                    logger.debug("Close WebDriver");
                    driver.close();
                } catch (Exception e) {
                    logger.warn("WebDriver actually closed");
                }
            }

            if (driverService != null) {
                try {
                    logger.debug("Stop DriverService");
                    driverService.stop();
                } catch (Exception e) {
                    logger.warn("DriverService actually stoped");
                }
            }
        }
    }


    /**
     * Seconds the caller waits for the worker. It has to exceed the worker's fixed 10-second
     * render wait plus page load and polling time, or every capture times out.
     */
    private static final int TIMEOUT = 90;

    /**
     * Builds the capabilities, checks the executable, starts the service and driver, sizes the
     * window to the configured image size and loads the cookies. A blank path throws before any
     * process starts.
     */
    private RemoteWebDriver initPhantomJS() throws Exception {

        logger.debug("Init web driver (phantomJS)");
        DesiredCapabilities cap = new DesiredCapabilities();
        cap.setJavascriptEnabled(true);
        cap.setCapability("takesScreenshot", true);
        cap.setCapability(PhantomJSDriverService.PHANTOMJS_EXECUTABLE_PATH_PROPERTY, settings.getPathToPhantomJS());

        String pathToPhantomJS = settings.getPathToPhantomJS();
        if (StringUtils.isNullOrWhitespace(pathToPhantomJS)) {
            throw new MIRuntimeException("Path to PhantomJS not specified");
        }
        File phantomJSExecutable = new File(pathToPhantomJS);
        FileUtils.checkExecutable(phantomJSExecutable);

        PhantomJSDriverService phantomJSDriverService = new PhantomJSDriverService.Builder()
                .usingPhantomJSExecutable(phantomJSExecutable)
                .build();
        this.driverService = phantomJSDriverService;

        RemoteWebDriver driver = new PhantomJSDriver(phantomJSDriverService, cap);

        logger.debug("PhantomJS version: {}", driver.getCapabilities().getVersion());
        // Sets the browser window to the configured image width and height before any page loads.
        driver.manage().window().setSize(new Dimension(settings.getImageWidth(), settings.getImageHeight()));
        logger.debug("Load cookies");
        List<org.openqa.selenium.Cookie> cookies = getConvertedCookies();
        for (org.openqa.selenium.Cookie cookie : cookies) {
            driver.manage().addCookie(cookie);
        }

        logger.debug("Driver ready");

        return driver;
    }

    private List<org.openqa.selenium.Cookie> getConvertedCookies() {
        return convertToSeleniumCookies(cookies);
    }

    private static List<org.openqa.selenium.Cookie> convertToSeleniumCookies(List<Cookie> cookies) {

        List<org.openqa.selenium.Cookie> newCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            newCookies.add(convertToSeleniumCookie(cookie));
        }
        return newCookies;
    }

    /**
     * Copies the name, value, domain, path, expiry and secure flag one for one; no other
     * attributes of the source cookie are passed to the constructor.
     */
    private static org.openqa.selenium.Cookie convertToSeleniumCookie(Cookie cookie) {

        org.openqa.selenium.Cookie newCookie = new
                        org.openqa.selenium.Cookie(
                        cookie.getName(),
                        cookie.getValue(),
                        cookie.getDomain(),
                        cookie.getPath(),
                        cookie.getExpiryDate(),
                        cookie.isSecure()
                );

        return newCookie;

    }


}
