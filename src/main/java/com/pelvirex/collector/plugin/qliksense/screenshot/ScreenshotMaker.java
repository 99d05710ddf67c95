/*
 * Takes a screenshot of a Qlik Sense page through Selenium, using headless Chrome or PhantomJS.
 * pullImage takes the next user from the settings, builds a driver for them and runs a
 * ScreenshotRunnable on its own thread, waiting on its latch for at most the pull timeout. If the
 * page shows a delayed modal, the user is marked blocked and the loop tries the next one.
 * Otherwise a timeout, the thread's exception or the image ends the call. The init methods store
 * their driver service in a field shared by all calls on an instance, and pullImage stops that
 * service.
 */
package com.pelvirex.collector.plugin.qliksense.screenshot;

import com.pelvirex.collector.plugin.qliksense.QlikSenseRestClient;
import com.pelvirex.collector.plugin.qliksense.QlikSenseSettings;
import com.pelvirex.collector.plugin.settings.url.URL;
import com.pelvirex.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ScreenshotMaker {

    private static Logger logger = LoggerFactory.getLogger(ScreenshotMaker.class);

    private QlikSenseRestClient restClient;
    /**
     * Set by initPhantomJS or initChrome for the current attempt and stopped by pullImage; reset
     * to null after a blocked attempt.
     */
    private DriverService driverService;

    public ScreenshotMaker(QlikSenseRestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Ends by returning an image or throwing. The loop has no retry cap of its own, so it runs
     * once for each user the settings hand out until one is not blocked.
     */
    public BufferedImage pullImage(QlikSenseSettings settings) throws Exception {
    
        Thread thread = null;
        RemoteWebDriver driver = null;
        boolean retryToPull = true;
        settings.getQlikUsersMap();
        BufferedImage res = null;
        String username = null;
        try {
        		
        	ScreenshotRunnable runnable;
       		while(retryToPull) {
       			logger.debug("User: {}", System.getProperty("user.name"));
       			username = settings.getNextUser();
       			driver = initDriver(username, settings);
       			String targetUrl = settings.buildSingleApiURL();
       			runnable = new ScreenshotRunnable(driver, targetUrl, settings.getDebugPath());
       			thread = new Thread(runnable);
       			logger.debug("Start pulling thread");
       			thread.start();
       			logger.debug("Wait for result. Timeout {}",settings.getImagePullTimeout());
       			// Returns false if the timeout passes before the runnable counts down; the worker
       			// thread then keeps running until the finally block interrupts it.
       			boolean hasResult = runnable.getCountDownLatch().await(settings.getImagePullTimeout(), TimeUnit.MILLISECONDS);
       			// Checked before hasResult, so a blocked page leads to a retry with another user
       			// whatever the latch reported.
       			retryToPull = runnable.getBlocked();

       			if (retryToPull) {
					// mark the current user as blocked and try again
					logger.debug("Is Blocked");
					settings.getQlikUsersMap().put(settings.getCurrentUser(), true);
					// release this attempt's thread, driver and service before the next user
					thread.interrupt();
					// Without this cleanup the next initDriver would overwrite driverService, and
					// the old service would never be stopped.
					try {
						driver.close();
					} catch (Exception e) {
						logger.warn("WebDriver actually closed");
					}
					// Clearing the driver and the field keeps the finally block from closing them
					// a second time if the next attempt fails before setting them again.
					driver = null;
					try {
						driverService.stop();
					} catch (Exception e) {
						logger.warn("DriverService actually stoped");
					}
					this.driverService = null;
       			}
       			else if (hasResult == false) {
       				throw new TimeoutException("Image pulling timeout");
       			}
       			else if (runnable.getThrownException() != null) {
       				// Exceptions caught on the worker thread are rethrown here on the calling
       				// thread.
       				throw runnable.getThrownException();
       			}
       			else {
       			    res = runnable.getElementScreenShot();
       			    logger.debug("Image ready. Size: {}x{}", res.getWidth(), res.getHeight());
       			    return res;
       			}
       		}
       		
            return res;
        } finally {
            // release resources in reverse order
            if (thread != null) {
                try {
                    logger.debug("Stop screenshot thread");
                    // Interrupting makes any Thread.sleep in the worker throw
                    // InterruptedException, which the runnable catches and records.
                    thread.interrupt();
                } catch (Exception e) {
                    logger.warn("Screenshot thread actually stoped");
                }
            }
            if (driver != null) {
                try {
                    logger.debug("Close WebDriver");
                    driver.close();
                } catch (Exception e) {
                    logger.warn("WebDriver actually closed");
                }
            }
            if (this.driverService != null) {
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
     * Only CHROMIUM selects Chrome, and every other driver type falls back to PhantomJS; a null
     * type makes the switch throw NullPointerException.
     */
    private RemoteWebDriver initDriver(String usernameWithDomain, QlikSenseSettings settings) throws Exception {
        switch (settings.getSeleniumDriverType()) {
            case CHROMIUM: return initChrome(usernameWithDomain, settings);
        }
        return initPhantomJS(usernameWithDomain, settings);
    }

    /**
     * PASS or BOTH sends the username and password as PhantomJS page settings; CERT or BOTH loads
     * session cookies from the REST client after the window is sized. The executable is checked
     * before the service is built.
     */
    private RemoteWebDriver initPhantomJS(String usernameWithDomain, QlikSenseSettings settings) throws Exception {
        logger.debug("Init web driver (phantomJS)");
        DesiredCapabilities cap = new DesiredCapabilities();
        cap.setJavascriptEnabled(true);
        cap.setCapability("takesScreenshot", true);
        logger.debug("Set user-agent: {}", settings.getUserAgent());
        cap.setCapability("phantomjs.page.settings.userAgent", settings.getUserAgent());
        if (settings.getPhantomJSAuthType().equals(PhantomJSAuthType.BOTH)
                || settings.getPhantomJSAuthType().equals(PhantomJSAuthType.PASS)) {
            logger.debug("Pass username/password to PhantomJS");
            cap.setCapability("phantomjs.page.settings.userName", usernameWithDomain);
            cap.setCapability("phantomjs.page.settings.password", settings.getPassword());
        }
        cap.setCapability("phantomjs.binary.path", settings.getPathToPhantomJS());
        File phantomJSExecutable = new File(settings.getPathToPhantomJS());
        FileUtils.checkExecutable(phantomJSExecutable);
        PhantomJSDriverService phantomJSDriverService = new PhantomJSDriverService.Builder()
                .usingPhantomJSExecutable(phantomJSExecutable)
                .build();
        // Stored before the driver is created, so if the PhantomJSDriver constructor throws,
        // pullImage's finally block still stops this service.
        this.driverService = phantomJSDriverService;

        RemoteWebDriver driver = new PhantomJSDriver(phantomJSDriverService, cap);
        logger.debug("PhantomJS version: {}", driver.getCapabilities().getVersion());
        // The page is laid out at the configured image width and height.
        driver.manage().window().setSize(new Dimension(settings.getImageWidth(), settings.getImageHeight()));
  
        
        // Other option is to pass cookies to selenium
        if (settings.getPhantomJSAuthType().equals(PhantomJSAuthType.BOTH)
                || settings.getPhantomJSAuthType().equals(PhantomJSAuthType.CERT)) {
            logger.debug("Load cookies");
            List<org.openqa.selenium.Cookie> cookies = restClient.getSeleniumSessionCookie(settings);
            for (Cookie cookie : cookies) {
                driver.manage().addCookie(cookie);
            }
        }
        logger.debug("Driver ready");
        return driver;
    }

    /**
     * Runs Chrome headless with the fixed user agent below rather than the one in the settings.
     * Username and password are not passed; only cookies are added, and only when the auth type is
     * CERT or BOTH.
     */
    private RemoteWebDriver initChrome(String usernameWithDomain, QlikSenseSettings settings) throws Exception {
        logger.debug("Init web driver (chrome)");
        Map<String, String> envParams = new HashMap<>();
        String pathToChromedriver = settings.getPathToChromeDriver();
        File chromiumExecutable = new File(pathToChromedriver);
        FileUtils.checkExecutable(chromiumExecutable);
        logger.debug("Start chrome service. Path to chromedriver: {}", pathToChromedriver);
        // A free port is picked for each service, so a new service does not need a fixed port to
        // be open.
        this.driverService = new ChromeDriverService.Builder().usingAnyFreePort().usingDriverExecutable(chromiumExecutable)
                .withEnvironment(envParams)
                .build();
        
        String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:57.0) Gecko/20100101 Firefox/57.0";
        logger.debug("Set 'User-Agent' header to {}", userAgent);

        ChromeOptions options = new ChromeOptions();
        options.addArguments("--user-agent=" + userAgent, "--headless", "--disable-gpu");
        
        ChromeDriver driver = new ChromeDriver((ChromeDriverService) this.driverService, options);
        logger.debug("Driver ready");
        
        URL serverUrl = settings.getServerUrl();
        String aboutURL = String.format("%s://%s/about",
                (serverUrl.getSchema().isSecure()) ? "https" : "http",
                serverUrl.getHost());
        
        // open a page on the server's domain before adding its cookies
        logger.debug("Hitting temp url: {}", aboutURL);
        // WebDriver accepts cookies only for the domain of the page that is loaded, so the cookies
        // below need this page open first.
        driver.get(aboutURL);

        if (settings.getPhantomJSAuthType().equals(PhantomJSAuthType.BOTH)
                || settings.getPhantomJSAuthType().equals(PhantomJSAuthType.CERT)) {
            logger.debug("Load cookies");
            List<org.openqa.selenium.Cookie> cookies = restClient.getSeleniumSessionCookie(settings);
            for (Cookie cookie : cookies) {
                driver.manage().addCookie(cookie);
            }
        }

        return driver;
    }
}
