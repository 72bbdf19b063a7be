package com.garvatix.ifx;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * What every job test class does around its tests: the replacement server runs for the class, and each test ends
 * logged out, as the next test's launcher expects.
 */
public abstract class JobTestBase {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		AppHost.stopServer(server);
	}

	@After
	public void logOut() throws Exception {
		AppHost.logOut();
	}
}
