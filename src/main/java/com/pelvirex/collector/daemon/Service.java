/*
 * Windows service entry point that runs a WorkDispatcher on its own thread with ./conf/config.ini,
 * resolved against the working directory. It checks the inherited shutdown flag every 10 seconds,
 * then stops the dispatcher and waits for its thread before returning 0.
 */
package com.pelvirex.collector.daemon;

import java.io.File;
import java.io.IOException;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

/**
 * Production starter executable. For Windows environment.
 *
 */

public class Service extends AbstractService {

	@Override
	public int serviceMain(String[] args) throws ServiceException {

		File confFile = new File("./conf/config.ini");
		String conf;

		try {
			conf = confFile.getCanonicalPath();
		} catch (IOException e) {
			conf = "./conf/config.ini";
		}

		WorkDispatcher d;

		try {
			d = new WorkDispatcher(conf);
		} catch (Exception e) {
			// A construction failure becomes a ServiceException, so the service reports that it
			// failed to start.
			throw new ServiceException("Unable to start service. " + e);
		}

		Thread t = new Thread(d);
		t.start();
		while (!shutdown) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// An interrupt is treated as a shutdown request.
				shutdown = true;
			}
		}
		d.setRunning(false);
		try {
			// Waits for the dispatcher loop to finish, which can take up to one poll interval
			// after setRunning(false).
			t.join();
		} catch (InterruptedException e) {
			shutdown = true;
		}

		return 0;
	}

}
