package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.spotfire.SpotfireSettings;
import com.pelvirex.collector.plugin.spotfire.exception.CredentialsException;
import com.pelvirex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each web player job in PhantomJS: starts the driver from path_to_phantom_js, hands it to
 * the job's runnable on a thread of its own, waits on the runnable's latch for at most the timeout
 * setting (milliseconds), then gives back the runnable's result or rethrows its exception. The
 * browser is closed after every job.
 */
public class PJSClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(PJSClient.class);

    private final SpotfireSettings settings;

    public PJSClient(SpotfireSettings settings) throws CredentialsException, IOException {
        this.settings = settings;
    }

    public void testConnection() throws Exception {
        run(new TestConnectionPJSRunnable(settings));
    }

    public List<ExternalReport> parseObjects() throws Exception {
        ObjectsAbstractPJSRunnable runnable = new ObjectsAbstractPJSRunnable(settings);
        run(runnable);
        return runnable.getParsedObjects();
    }

    public MediaResponse getImage(List<RequestParameter> requestParameters) throws Exception {
        ScreenshotPJSRunnable runnable = new ScreenshotPJSRunnable(settings);
        runnable.setRequestParameters(requestParameters);
        run(runnable);
        return runnable.getImage();
    }

    /**
     * The data runnable takes its schema branch from the command setting.
     */
    public QueryResponse getSchema() throws Exception {
        settings.setCommand(CommandType.getSchema);
        return pullData(null);
    }

    public QueryResponse getData(List<RequestParameter> requestParameters) throws Exception {
        settings.setCommand(CommandType.query);
        return pullData(requestParameters);
    }

    private QueryResponse pullData(List<RequestParameter> requestParameters) throws Exception {
        DataAbstractPJSRunnable runnable = new DataAbstractPJSRunnable(settings);
        runnable.setRequestParameters(requestParameters);
        run(runnable);
        return runnable.getData();
    }

    private void run(AbstractPJSRunnable runnable) throws Exception {
        File executable = new File(settings.getPathToPhantomJS());
        FileUtils.checkExecutable(executable);
        PhantomJSDriverService service = new PhantomJSDriverService.Builder()
                .usingPhantomJSExecutable(executable)
                .build();
        RemoteWebDriver driver = null;
        Thread thread = null;
        try {
            DesiredCapabilities capabilities = new DesiredCapabilities();
            capabilities.setJavascriptEnabled(true);
            capabilities.setCapability("takesScreenshot", true);
            capabilities.setCapability(PhantomJSDriverService.PHANTOMJS_EXECUTABLE_PATH_PROPERTY, executable.getPath());
            driver = new PhantomJSDriver(service, capabilities);
            driver.manage().window().setSize(new Dimension(settings.getImageWidth(), settings.getImageHeight()));
            runnable.setWebDriver(driver);

            thread = new Thread(runnable);
            LOGGER.debug("Start {}", runnable.getClass().getSimpleName());
            thread.start();
            if (!runnable.getCountDownLatch().await(settings.getTimeout(), TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Spotfire web player did not answer within " + settings.getTimeout() + " ms");
            }
            if (runnable.getThrownException() != null) {
                throw runnable.getThrownException();
            }
        } finally {
            if (thread != null) {
                thread.interrupt();
            }
            if (driver != null) {
                try {
                    driver.close();
                } catch (Exception e) {
                    LOGGER.warn("Could not close the browser: {}", e.getMessage());
                }
            }
            service.stop();
        }
    }
}
