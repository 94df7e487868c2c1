/*
 * Checks the app's default uncaught-exception handler. Before the class runs, a recording handler
 * is made the JVM default, so the app's handler finds it as the one to hand on to. The test then
 * calls whatever default is current with a crash. It expects the crash written to the debug log
 * and passed to the recording handler. The earlier default is put back afterwards so later test
 * classes see it unchanged.
 */
package com.talrato.smarthome.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.tools.DebugUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppExceptionTest extends JobTestSupport {

	/**
	 * The JVM default at class start, put back by restoreHandler.
	 */
	private static Thread.UncaughtExceptionHandler sBefore;
	/**
	 * One-element array so the lambda can store the throwable it is given; the test expects that
	 * very crash object here.
	 */
	private static final Throwable[] sHandedOn = new Throwable[1];

	/** The handler that is the default before the app starts, which the app's handler must hand on to. */
	@BeforeClass
	public static void installPreviousHandler() {
		sBefore = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> sHandedOn[0] = ex);
	}

	@AfterClass
	public static void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(sBefore);
	}

	@Test
	public void uncaughtExceptionIsWrittenToTheDebugLogAndHandedOn() throws Exception {
		Throwable crash = new IllegalStateException("crash of job 27");
		// Calling the handler directly runs it on the test thread, before the debug file is read
		// on the next line.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		String log = new String(Files.readAllBytes(DebugUtils.getDebugFile(app).toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("<AppException>: Version: 1.0(1)"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: crash of job 27"));
		// The stack trace must be logged too, down to this test method's frame.
		assertTrue(log, log.contains("at " + getClass().getName() + ".uncaughtExceptionIsWrittenToTheDebugLogAndHandedOn"));
		assertSame(crash, sHandedOn[0]);
	}
}
