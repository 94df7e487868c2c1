/*
 * Exposes two SQLite tables, a timeline and its comments, through a content provider keyed by URI.
 * A static UriMatcher turns each incoming URI into an integer code. Query and insert act only on
 * the bare table URIs, while update and delete act only on single-row URIs ending in a numeric id.
 * The nested DatabaseHelper creates both tables on first open and upgrades older databases one
 * column at a time. Every write notifies the ContentResolver, and query registers the queried URI
 * on its cursor so that observers learn of changes.
 */
package com.talrato.smarthome.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talrato.smarthome.tools.DebugUtils;

public class MyAppContentProvider extends ContentProvider {
	/**
	 * Every content URI and matcher pattern below is built from this authority, so changing it
	 * changes all of them at once.
	 */
	public static final String AUTHORITY = "com.talrato.smarthome.provider.MyAppContentProvider";

	private static final String TIMELINE_TABLE_NAME = "timeline";
	private static final String TIMELINE_COMMENT_TABLE_NAME = "timelinecomment";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_TIMELINE = Uri.parse(CONTENT_URI
			+ "/" + TIMELINE_TABLE_NAME);
	public static final Uri CONTENT_URI_TIMELINE_COMMENT = Uri.parse(CONTENT_URI
			+ "/" + TIMELINE_COMMENT_TABLE_NAME);

	private static final String TAG = "MyAppContentProvider";

	private static final String DATABASE_NAME = "smarthome.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
	 * schema step needs a matching case there.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Holds the writable database that insert, update and delete fetch again at the start of each
	 * call.
	 */
	private SQLiteDatabase sqlDB;
	private MyAppContentProvider.DatabaseHelper dbHelper;

	/**
	 * 2 << 12 is 8192, so the four matcher codes are 8196 to 8199; they only need to differ from
	 * each other and from NO_MATCH (-1).
	 */
	private static final int MY_BASE = 2 << 12;
	private static final int TIMELINE = MY_BASE + 4;
	private static final int TIMELINE_ID = MY_BASE + 5;
	private static final int TIMELINE_COMMENT = MY_BASE + 6;
	private static final int TIMELINE_COMMENT_ID = MY_BASE + 7;

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// '#' matches one numeric path segment, so timeline/42 gives TIMELINE_ID while
		// timeline/abc gives NO_MATCH.
		sURIMatcher.addURI(AUTHORITY, TIMELINE_TABLE_NAME, TIMELINE);
		sURIMatcher.addURI(AUTHORITY, TIMELINE_TABLE_NAME + "/#",
				TIMELINE_ID);
		sURIMatcher.addURI(AUTHORITY, TIMELINE_COMMENT_TABLE_NAME,
				TIMELINE_COMMENT);
		sURIMatcher.addURI(AUTHORITY, TIMELINE_COMMENT_TABLE_NAME
				+ "/#", TIMELINE_COMMENT_ID);
	}

	/**
	 * Column names are shared by the table-creation SQL and by callers building projections or
	 * ContentValues; ID reuses _id, which is the column whereWithId filters on.
	 */
	public interface TimelineColumns {
		public static final String ID = BaseColumns._ID;
		public static final String SID = "sid";
		public static final String UID = "uid";
		public static final String CID = "cid";
		public static final String TYPEUNUSE = "type";
		public static final String UTYPE = "utype";
		public static final String VALUE = "value";
		public static final String TOUID = "touid";
		public static final String USERNAME = "username";
		public static final String ORIGINAL = "original";
		public static final String TIMESTAMP = "timestamp";
	}
	public interface TimelineCommentColumns {
		public static final String ID = BaseColumns._ID;
		public static final String SID = "sid";
		public static final String UID = "uid";
		public static final String CID = "cid";
		public static final String TIMELINE_ID = "timeline_id";
		public static final String TIMELINE_SID = "timeline_sid";
		public static final String USERNAME = "username";
		public static final String UTYPE = "utype";
		public static final String TEXT = "text";
		public static final String IMAGE = "image";
		public static final String EMOTION = "emotion";
		public static final String FACE = "face";
		public static final String AUDIO = "audio";
		public static final String VIDEO = "video";
		public static final String TIMESTAMP = "timestamp";
	}

	/**
	 * Opens smarthome.db at DATABASE_VERSION; the framework calls onCreate when the file is
	 * missing and onUpgrade when the stored version is lower.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Lists every current column except the key, so a fresh install gets the full schema
			// without running any upgrade step.
			String createTimelineColumns = TimelineColumns.SID + " text, "
					+ TimelineColumns.UID + " text, "
					+ TimelineColumns.CID + " text, "
					+ TimelineColumns.TYPEUNUSE + " integer, "
					+ TimelineColumns.UTYPE + " text, "
					+ TimelineColumns.VALUE + " text, "
					+ TimelineColumns.TOUID + " text, "
					+ TimelineColumns.USERNAME + " text, "
					+ TimelineColumns.ORIGINAL + " integer, "
					+ TimelineColumns.TIMESTAMP + " integer";
			// _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the increasing row ids
			// that insert returns and appends to its notify URI.
			String createTimelineSql = "Create table " + TIMELINE_TABLE_NAME
					+ "( " + TimelineColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ createTimelineColumns
					+ ");";
			db.execSQL(createTimelineSql);

			String createTimelineCommentColumns = TimelineCommentColumns.SID + " text, "
					+ TimelineCommentColumns.UID + " text, "
					+ TimelineCommentColumns.CID + " text, "
					+ TimelineCommentColumns.TIMELINE_ID + " integer, "
					+ TimelineCommentColumns.TIMELINE_SID + " text, "
					+ TimelineCommentColumns.USERNAME + " text, "
					+ TimelineCommentColumns.UTYPE + " text, "
					+ TimelineCommentColumns.TEXT + " text, "
					+ TimelineCommentColumns.IMAGE + " text, "
					+ TimelineCommentColumns.EMOTION + " integer, "
					+ TimelineCommentColumns.FACE + " text, "
					+ TimelineCommentColumns.AUDIO + " text, "
					+ TimelineCommentColumns.VIDEO + " text, "
					+ TimelineCommentColumns.TIMESTAMP + " integer";
			String createTimelineCommentSql = "Create table " + TIMELINE_COMMENT_TABLE_NAME
					+ "( " + TimelineCommentColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ createTimelineCommentColumns
					+ ");";
			db.execSQL(createTimelineCommentSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// each case falls through so every later upgrade step is applied too
			switch(oldVersion) {
			// Worked example: a version 4 database enters at case 4, adds audio to comments,
			// original to timeline and video to comments, and so reaches version 7. An oldVersion
			// with no case does nothing.
			case 1:
				
				db.execSQL("ALTER TABLE "
						+ TIMELINE_COMMENT_TABLE_NAME
						+ " ADD " + TimelineCommentColumns.FACE + " TEXT");
				
			case 2:
				db.execSQL("ALTER TABLE "
						+ TIMELINE_TABLE_NAME
						+ " ADD " + TimelineColumns.CID + " TEXT");
				
				db.execSQL("ALTER TABLE "
						+ TIMELINE_COMMENT_TABLE_NAME
						+ " ADD " + TimelineCommentColumns.CID + " TEXT");
				
			case 3:
				db.execSQL("ALTER TABLE "
						+ TIMELINE_TABLE_NAME
						+ " ADD " + TimelineColumns.UTYPE + " TEXT");
				
				db.execSQL("ALTER TABLE "
						+ TIMELINE_COMMENT_TABLE_NAME
						+ " ADD " + TimelineCommentColumns.UTYPE + " TEXT");
				
			case 4:
				db.execSQL("ALTER TABLE "
						+ TIMELINE_COMMENT_TABLE_NAME
						+ " ADD " + TimelineCommentColumns.AUDIO + " TEXT");
				
			case 5:
				db.execSQL("ALTER TABLE "
						+ TIMELINE_TABLE_NAME
						+ " ADD " + TimelineColumns.ORIGINAL + " TEXT");
			case 6:
				db.execSQL("ALTER TABLE "
						+ TIMELINE_COMMENT_TABLE_NAME
						+ " ADD " + TimelineCommentColumns.VIDEO + " TEXT");
			}
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new MyAppContentProvider.DatabaseHelper(getContext());
		return dbHelper == null ? false : true;
	}

	/**
	 * All data methods are synchronized on this instance, because insert, update and delete share
	 * the sqlDB field. The helper's database stays open, so cursors handed out keep working.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Only TIMELINE and TIMELINE_COMMENT are queried; any other code, including the single-row
		// codes, leaves c null, and null is returned.
		int code = sURIMatcher.match(uri);
		Cursor c = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		try {
			switch (code) {
			case TIMELINE:
				qb.setTables(TIMELINE_TABLE_NAME);
				// No groupBy or having is used; the selection, its arguments and the sort order
				// pass straight to SQLite.
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case TIMELINE_COMMENT:
				qb.setTables(TIMELINE_COMMENT_TABLE_NAME);
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
		} catch (SQLiteException e) {
			throw e;
		}

		if (c != null) {
			// Flags the cursor as changed when a later notifyChange reaches this URI, such as the
			// notifications sent by insert, update and delete.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues contentvalues) {
		DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "db insert uri:" + uri);
		long id = 0;

		int code = sURIMatcher.match(uri);

		sqlDB = dbHelper.getWritableDatabase();

		try {
			switch (code) {
			case TIMELINE:
				// SQLiteDatabase.insert returns -1 on failure, which the id > 0 check below turns
				// into an SQLException.
				id = sqlDB.insert(TIMELINE_TABLE_NAME, "", contentvalues);
				break;
			case TIMELINE_COMMENT:
				id = sqlDB.insert(TIMELINE_COMMENT_TABLE_NAME, "", contentvalues);
				break;
			}
		} catch (SQLiteException e) {
			throw e;
		}

		// id stays 0 for a URI that matches neither table, so single-row and unknown URIs also end
		// in the SQLException at the bottom.
		if (id > 0) {
			Uri notifyUri = null;
			switch (code) {
			case TIMELINE:
				notifyUri = ContentUris.appendId(CONTENT_URI_TIMELINE.buildUpon(), id)
				.build();
				getContext().getContentResolver().notifyChange(notifyUri, null);
				break;
			case TIMELINE_COMMENT:
				notifyUri = ContentUris.appendId(CONTENT_URI_TIMELINE_COMMENT.buildUpon(), id)
				.build();
				getContext().getContentResolver().notifyChange(notifyUri, null);
				break;
			}
			DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "db insert end id:" + id);
			return notifyUri;
		}

		throw new SQLException("Failed to insert row into" + uri);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "db update uri:" + uri + " selection:" + selection);
		int count = 0;
		sqlDB = dbHelper.getWritableDatabase();
		int code = sURIMatcher.match(uri);
		try {
			switch (code) {
			case TIMELINE_ID:
				// The path segments of timeline/42 are [timeline, 42], so index 1 is the row id,
				// which the matcher has already checked is numeric.
				String id = uri.getPathSegments().get(1);
				DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "timenline update id:" + id);
				count = sqlDB.update(TIMELINE_TABLE_NAME, values,
						whereWithId(id, selection), selectionArgs);
				break;
			case TIMELINE_COMMENT_ID:
				id = uri.getPathSegments().get(1);
				DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "timenline comment update id:" + id);
				count = sqlDB.update(TIMELINE_COMMENT_TABLE_NAME, values,
						whereWithId(id, selection), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			throw e;
		}
		// Notifies even when count is 0, so observers reload whether or not a row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "db update end");
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "db delete uri:" + uri + " selection:" + selection);
		int count = 0;
		sqlDB = dbHelper.getWritableDatabase();
		int code = sURIMatcher.match(uri);
		try {
			switch (code) {
			case TIMELINE_ID:
				String id = uri.getPathSegments().get(1);
				count = sqlDB.delete(TIMELINE_TABLE_NAME,
						whereWithId(id, selection), selectionArgs);
				break;

			case TIMELINE_COMMENT_ID:
				id = uri.getPathSegments().get(1);
				count = sqlDB.delete(TIMELINE_COMMENT_TABLE_NAME,
						whereWithId(id, selection), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			throw e;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		DebugUtils.output(getContext(), DebugUtils.MODE_ALL, TAG, "db delete end");
		return count;
	}

	/**
	 * Combines the row id with an optional caller filter: id 42 with selection uid=? gives _id=42
	 * AND (uid=?), and a null selection gives only _id=42. The parentheses stop an OR inside the
	 * selection from widening the match past the id.
	 */
	private String whereWithId(String id, String selection) {
		StringBuilder where = new StringBuilder(256);

		where.append(BaseColumns._ID);
		where.append("=");
		where.append(id);
		if (selection != null) {
			where.append(" AND (");
			where.append(selection);
			where.append(')');
		}

		return where.toString();
	}
}
