/*
 * Feeds hand-written reply bodies to the bean parsers and expects each to report failure.
 * Result.parse and User.parse must give a non-zero errorCode, SidSync.parseGetSid must give null,
 * and User.parseList must throw an AppException of type TYPE_IO. The bodies cover non-JSON text,
 * an empty object and objects missing required fields.
 */
package com.talrato.smarthome.app.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.app.AppException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Server replies that are not what a parser reads count as failures, never as success. */
public class ReplyParseTest extends JobTestSupport {

	@Test
	public void malformedRepliesAreFailures() throws Exception {
		// A body that is not JSON at all.
		assertTrue(Result.parse(reply("<html>busy</html>")).errorCode != 0);
		// An empty object carries no errorcode, so it cannot count as success.
		assertTrue(Result.parse(reply("{}")).errorCode != 0);
		// a user without its online field
		assertTrue(User.parse(reply("{\"errorcode\":0,\"data\":{\"uid\":\"1\",\"account\":\"a\",\"type\":\"humn\",\"sn\":\"\",\"alias\":\"\"}}")).errorCode != 0);
		// an insert answered with no sid
		assertNull(SidSync.parseGetSid(reply("{\"errorcode\":0,\"data\":[]}")));
		try {
			// Each listed member has only uid and account.
			User.parseList(reply("{\"errorcode\":0,\"data\":[{\"uid\":\"1\",\"account\":\"a\"}]}"));
			fail("a member without its fields was listed");
		} catch (AppException e) {
			assertEquals(AppException.TYPE_IO, e.getType());
		}
	}

	private static InputStream reply(String body) {
		// Encoded with the platform default charset; the bodies are plain ASCII, so the bytes are
		// the same under any common default.
		return new ByteArrayInputStream(body.getBytes());
	}
}
