package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.spotfire.SpotfireSettings;
import com.pelvirex.collector.plugin.spotfire.exception.CredentialsException;

import java.util.concurrent.CountDownLatch;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs into the Spotfire Web Player and then runs pullData, meant to run on its own thread.
 * setWebDriver must be called before run. A waiting caller blocks on the latch, then reads
 * getThrownException.
 */
public abstract class AbstractPJSRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPJSRunnable.class);
    private static final String WEB_PLAYER_PATH = "/spotfire/wp";
    private static final String START_PAGE_PATH = "/spotfire/wp/startPage";
    private static final String LOGIN_PATH = "login.html";
    private static final String BLANK_PAGE = "about:blank";

    /**
     * Selector for Login button
     */
    private static final String LOGIN_BUTTON_SELECTOR = "button.LoginButton.ng-binding";

    /**
     * Selector for visual content in page
     */
    static final String VIS_CONT_SELECTOR = "div.sf-element-visual-content";

    private static final int LOGIN_ATTEMPTS = 3;

    protected RemoteWebDriver webDriver;
    protected SpotfireSettings settings;
    private Exception thrownException;
    private CountDownLatch ready;
    private String url;

    public AbstractPJSRunnable(SpotfireSettings settings) {
        this.url = settings.getWebPlayer();
        this.settings = settings;
        ready = new CountDownLatch(1);
    }

    @Override
    public void run() {
        try {
            String wUrl = this.url + WEB_PLAYER_PATH;
            LOGGER.debug("Open page: {}", wUrl);
            webDriver.get(wUrl);
            makeLogin();
            // Login can leave the browser on another page, so it returns to the bare web player
            // URL.
            if (!webDriver.getCurrentUrl().equals(url)) {
                webDriver.get(url);
            }

            pullData();
        } catch (Exception e) {
            LOGGER.error("Error in thread: {}", e.getMessage());
            thrownException = e;
        } finally {
            // Released in finally so the waiting thread never blocks forever, even on failure. The
            // count starts at 1, so this single call releases it.
            ready.countDown();
        }
    }

    /**
     * Log in into Spotfire Web Player
     */
    private void makeLogin() throws CredentialsException, InterruptedException {
        // A redirect to the start page means the session is already authenticated, so no form is
        // filled.
        if (webDriver.getCurrentUrl().contains(START_PAGE_PATH)) {
            LOGGER.debug("Already logged in");
            return;
        }
        LOGGER.debug("Login");
        try {
            // Fixed pause before looking for the login form.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            // restore the interrupt status
            Thread.currentThread().interrupt();
        }

        LOGGER.debug("Login URL: {}", webDriver.getCurrentUrl());
        //try to login couple of times in case of UI issue
        for (int loginCounter = 0; loginCounter < LOGIN_ATTEMPTS; loginCounter++) {
            try {
                clickLoginBtn();
                break;
            } catch (Exception e) {
                LOGGER.warn("Couldn't log in, message - {}", e.getMessage() + "Retrying to connect.");
                Thread.sleep(2000);
            }
        }

        // Still being on the login page or a blank page means the login failed. This raises
        // MIRuntimeException, not CredentialsException.
        if (webDriver.getCurrentUrl().contains(LOGIN_PATH)
                || webDriver.getCurrentUrl().contains(AbstractPJSRunnable.BLANK_PAGE)) {
            throw new MIRuntimeException("Unable to log in.");
        }

        LOGGER.debug("Curr URL {}", webDriver.getCurrentUrl());
    }

    /**
     * Helper method for login action.
     */
    private void clickLoginBtn() {
        // A missing field throws NoSuchElementException, which the retry loop in makeLogin
        // catches.
        WebElement usernameInput = webDriver.findElementByName("username");
        WebElement passwordInput = webDriver.findElementByName("password");
        usernameInput.clear();
        usernameInput.sendKeys(settings.getUsername());
        passwordInput.clear();
        passwordInput.sendKeys(settings.getPassword());
        webDriver.findElementByCssSelector(LOGIN_BUTTON_SELECTOR).click();
        try {
            // Fixed wait so the post-login navigation finishes before the URL is inspected.
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            // restore the interrupt status
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Sets the {@link RemoteWebDriver}
     * @param webDriver WebDriver
     */
    public void setWebDriver(RemoteWebDriver webDriver) {
        this.webDriver = webDriver;
    }

    /**
     * Returns the thrown exception during execution 
     * @return exception if any
     */
    public Exception getThrownException() {
        return thrownException;
    }

    /**
     * Retrieves count down latch
     * @return The count down latch
     */
    public CountDownLatch getCountDownLatch() {
        return ready;
    }

    /**
     * This method should be one of the main methods of thread.
     * pullData should be use in {@link #run()} internally,
     * after successfully login into Spotfire Web Player.
     *
     * @throws Exception
     */
    protected abstract void pullData() throws Exception;

    /**
     * Escapes backslashes and double quotes, so the text stands as one string of a configuration
     * block, e.g. a filter name or value.
     */
    protected static String escapeBlockString(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
