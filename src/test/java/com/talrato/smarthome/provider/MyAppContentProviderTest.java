/*
 * Exercises MyAppContentProvider through the app's ContentResolver. Table uris for timelines and
 * comments accept insert and query, and row uris accept update and delete. Each wrong pairing must
 * be rejected without changing data. A second test checks that a cursor held open across an insert
 * sees the new row after requery.
 */
package com.talrato.smarthome.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.talrato.smarthome.JobTestSupport;

import org.junit.Test;

public class MyAppContentProviderTest extends JobTestSupport {

	@Test
	public void tableUrisTakeInsertAndQueryRowUrisTakeUpdateAndDelete() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		Uri timelines = MyAppContentProvider.CONTENT_URI_TIMELINE;
		Uri comments = MyAppContentProvider.CONTENT_URI_TIMELINE_COMMENT;

		Uri first = resolver.insert(timelines, values("value", "one"));
		Uri second = resolver.insert(timelines, values("value", "two"));
		// Ids are handed out in order: the second insert's uri carries the first's id plus one.
		assertEquals(ContentUris.withAppendedId(timelines, ContentUris.parseId(first) + 1), second);
		Uri comment = resolver.insert(comments, values("text", "hi"));
		resolver.insert(comments, values("text", "x"));

		assertEquals(1, resolver.update(first, values("value", "uno"), null, null));
		// The selection is applied along with the row id, and here it still matches.
		assertEquals(1, resolver.update(comment, values("text", "hey"), "text=?", new String[] {"hi"}));
		// The text is now "hey", so the same selection matches nothing and the count is 0.
		assertEquals(0, resolver.update(comment, values("text", "no"), "text=?", new String[] {"hi"}));
		assertEquals(1, resolver.delete(second, null, null));
		assertEquals("[uno]", column(resolver.query(timelines, null, null, null, "_id")));
		assertEquals("[hey, x]", column(resolver.query(comments, null, null, null, "_id")));

		// Row uris cannot be queried: the provider returns null, as it does for an unknown path.
		assertNull(resolver.query(first, null, null, null, null));
		assertNull(resolver.query(Uri.withAppendedPath(MyAppContentProvider.CONTENT_URI, "other"), null, null, null, null));
		try {
			// Insert on a row uri fails with SQLException, while update and delete on a table uri
			// throw IllegalArgumentException.
			resolver.insert(first, values("value", "three"));
			fail("insert on a row URI");
		} catch (SQLException expected) {
		}
		try {
			resolver.update(timelines, values("value", "all"), null, null);
			fail("update on a table URI");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(comments, null, null);
			fail("delete on a table URI");
		} catch (IllegalArgumentException expected) {
		}
		// The rejected calls must have left both tables as they were.
		assertEquals("[uno]", column(resolver.query(timelines, null, null, null, "_id")));
		assertEquals("[hey, x]", column(resolver.query(comments, null, null, null, "_id")));
	}

	@Test
	public void aCursorKeptOpenAcrossAWriteReadsAgain() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		Uri timelines = MyAppContentProvider.CONTENT_URI_TIMELINE;
		resolver.insert(timelines, values("value", "one"));
		Cursor kept = resolver.query(timelines, null, null, null, "_id");
		resolver.insert(timelines, values("value", "two"));
		// requery returns true when the re-run succeeds; the kept cursor then lists both rows.
		assertTrue(kept.requery());
		assertEquals("[one, two]", column(kept));
	}

	private static ContentValues values(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put(key, value);
		return cv;
	}

	/** The value or text column of each row. */
	private static String column(Cursor c) {
		StringBuilder sb = new StringBuilder("[");
		// Timelines carry a value column and comments a text column; getColumnIndex gives -1 for
		// the missing one.
		int index = c.getColumnIndex("value") >= 0 ? c.getColumnIndex("value") : c.getColumnIndex("text");
		while (c.moveToNext()) {
			// The separator is added only after the opening bracket, so a cursor with no rows
			// gives "[]".
			sb.append(sb.length() > 1 ? ", " : "").append(c.getString(index));
		}
		// Closes the cursor, so a cursor passed here cannot be read again.
		c.close();
		return sb.append(']').toString();
	}
}
