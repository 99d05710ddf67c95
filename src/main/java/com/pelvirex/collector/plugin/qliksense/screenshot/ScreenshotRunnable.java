/*
 * Runs on its own thread to load a Qlik Sense page in the given WebDriver, poll until content
 * appears or a delayed modal shows, and capture the window as a BufferedImage. It leaves its
 * results in fields that the caller reads after the latch counts down: the image, a caught
 * exception, or the blocked flag. The latch counts down on every outcome, so a waiting caller is
 * always released.
 */
package com.pelvirex.collector.plugin.qliksense.screenshot;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotRunnable implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(ScreenshotRunnable.class);
	
	private BufferedImage elementScreenShot;
	private Exception thrownException;
	/**
	 * Has a count of one and is released once, when run finishes.
	 */
	private CountDownLatch ready;
	private RemoteWebDriver webDriver;
	private String url;
	private boolean blocked = false;
	private String debugPath;
	
	public ScreenshotRunnable(RemoteWebDriver driver, String targetUrl, String debugPath) {
		this.webDriver = driver;
		this.url = targetUrl;
		this.debugPath = debugPath;
        ready = new CountDownLatch(1);
	}
	
	@Override
	public void run() {
		logger.debug("Thread started");
		try {
			
			logger.debug("Open page: {}", url);
			webDriver.get(url);
			// c counts polls. With 500 ms sleeps, every 20th poll (the first included) saves a
			// debug snapshot when debugPath is set, so one is saved roughly every ten seconds or
			// more.
			int c = 0;
			boolean pageReady = false;
			// No limit on polls: the loop ends only on content, on a delayed modal, on an
			// exception, or on an interrupt during sleep.
			while (!pageReady) {
			    Thread.sleep(500);
			    List<WebElement> elems = null;
				elems = webDriver.findElementsByCssSelector("article#content article");
			    logger.debug("Waiting for content. Current source length: {}", webDriver.getPageSource().length());
			    if (c % 20 == 0 && debugPath != null) {
			    	// A slash is added only if it is missing. For example, debugPath "dbg" at
			    	// 14:05:09 gives dbg/snap14-05-09, saved as both .png and .txt.
			    	String tmpPath = String.format("%s%ssnap%s", debugPath, (debugPath.endsWith("/") ? "" : "/"), new SimpleDateFormat("HH-mm-ss").format(new Date()));
			    	logger.debug("Save debug info to {}", tmpPath);
					File tmpScreenShot = webDriver.getScreenshotAs(OutputType.FILE);
					try (FileInputStream in = new FileInputStream(tmpScreenShot);
							FileOutputStream out = new FileOutputStream(tmpPath + ".png")) {
						IOUtils.copy(in, out);
					}
					tmpScreenShot.delete();
					String source = webDriver.getPageSource();
					try (FileOutputStream out = new FileOutputStream(tmpPath + ".txt")) {
						IOUtils.write(source, out);
					}
			    } 
			    c++;
			    // Content is checked before the modal, so a page showing both counts as ready; the
			    // 5 s pause gives the visualizations time to update.
			    if (!elems.isEmpty()) {
			    	pageReady = true;
			    	logger.debug("Waiting for visualization update");
			    	Thread.sleep(5000);
			    } else if (!webDriver.findElementsByCssSelector(".qui-delayedModal").isEmpty()) {
			    	logger.error("Delayed modal is found");
			    	blocked = true;
			    	// After the break the screenshot below is still taken, but the caller checks
			    	// blocked first and retries.
			    	break;
			    }
			} 
			logger.debug("Making screenshot...");
			File resFile = webDriver.getScreenshotAs(OutputType.FILE);
			logger.debug("Image saved to temporary file: {}", resFile.getAbsolutePath());
			try {
				elementScreenShot = ImageIO.read(resFile);
			} finally {
				// The temporary file is deleted even if ImageIO.read throws.
				resFile.delete();
			}
			// ImageIO.read returns null when no registered reader handles the file's format.
			if (elementScreenShot == null) {
				throw new IllegalStateException("Could not read result image file");
			}
			logger.debug("Image loaded. Stop thread.");
		} catch (Exception e) {
			logger.error("Error in thread: {}", e.getMessage());
			thrownException = e;
		} finally {
			ready.countDown();
		}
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
		return blocked;
	}
}
