/*
 * Static helpers that map Timeline and TimelineComment objects to and from rows of
 * MyAppContentProvider through the ContentResolver. Inserts return the new row id parsed from the
 * returned URI, and deletes and updates address one row by appending the id to the table URI.
 * Queries build their selection string by hand, copy each cursor row's columns back into bean
 * fields, and close the cursor before returning. When no row matches, the query methods return
 * null rather than an empty list or array.
 */
package com.talrato.smarthome.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;

import java.util.ArrayList;

public class MyAppContentHelper {

    static final String TAG = "MyAppContentHelper";

    /*
     * Timeline
     */
    public static int insertTimeline(Context act, Timeline timelineInfo) {

        ContentValues valuesTimeline = new ContentValues();

        // A new row starts with original equal to timestamp; updateTimeline writes the two columns
        // separately, so they can diverge later.
        timelineInfo.original = timelineInfo.timestamp;

        valuesTimeline.put("sid", timelineInfo.sid);
        valuesTimeline.put("uid", timelineInfo.uid);
        valuesTimeline.put("cid", timelineInfo.cid);
        valuesTimeline.put("timestamp", timelineInfo.timestamp);
        valuesTimeline.put("utype", timelineInfo.utype);
        valuesTimeline.put("original", timelineInfo.original);
        valuesTimeline.put("value", timelineInfo.value);
        valuesTimeline.put("username", timelineInfo.username);
        // touid is stored on insert but is not written by updateTimeline or read back by the query
        // methods.
        valuesTimeline.put("touid", timelineInfo.touid);

        Uri uri = act.getContentResolver().insert(
                MyAppContentProvider.CONTENT_URI_TIMELINE, valuesTimeline);
        long timeline_id = ContentUris.parseId(uri);

        return (int) timeline_id;
    }

    /**
     * Writes one comment row, linked to its timeline by both the local timeline_id and
     * timeline_sid, and returns the new row id as an int.
     */
    public static int insertTimelineComment(Context act, TimelineComment timelineCommentInfo) {

        ContentValues valuesTimelineComment = new ContentValues();
        valuesTimelineComment.put("sid", timelineCommentInfo.sid);
        valuesTimelineComment.put("uid", timelineCommentInfo.uid);
        valuesTimelineComment.put("cid", timelineCommentInfo.cid);
        valuesTimelineComment.put("timestamp", timelineCommentInfo.timestamp);
        valuesTimelineComment.put("timeline_id", timelineCommentInfo.timelineId);
        valuesTimelineComment.put("timeline_sid", timelineCommentInfo.timelineSid);
        valuesTimelineComment.put("text", timelineCommentInfo.text);
        valuesTimelineComment.put("image", timelineCommentInfo.image);
        valuesTimelineComment.put("face", timelineCommentInfo.face);
        valuesTimelineComment.put("audio", timelineCommentInfo.audio);
        valuesTimelineComment.put("video", timelineCommentInfo.video);
        valuesTimelineComment.put("username", timelineCommentInfo.userName);

        Uri uri = act.getContentResolver().insert(MyAppContentProvider.CONTENT_URI_TIMELINE_COMMENT, valuesTimelineComment);
        long timeline_comment_id = ContentUris.parseId(uri);

        return (int) timeline_comment_id;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void deleteTimeline(Context act, int id) {

        Uri uri = ContentUris.withAppendedId(MyAppContentProvider.CONTENT_URI_TIMELINE, id);
        act.getContentResolver().delete(uri, null, null);
    }

    public static void deleteTimelineComment(Context act, int id) {

        Uri uri = ContentUris.withAppendedId(MyAppContentProvider.CONTENT_URI_TIMELINE_COMMENT, id);
        act.getContentResolver().delete(uri, null, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void updateTimeline(Context act, Timeline timelineInfo, int id) {

        Uri uri = ContentUris.withAppendedId(MyAppContentProvider.CONTENT_URI_TIMELINE, id);

        ContentValues cv = new ContentValues();
        cv.put("sid", timelineInfo.sid);
        cv.put("uid", timelineInfo.uid);
        cv.put("cid", timelineInfo.cid);
        cv.put("username", timelineInfo.username);
        cv.put("timestamp", timelineInfo.timestamp);
        cv.put("utype", timelineInfo.utype);
        cv.put("value", timelineInfo.value);
        cv.put("original", timelineInfo.original);

        act.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Every column is replaced, so the caller must pass a fully filled TimelineComment, not just
     * the changed fields.
     */
    public static void updateTimelineComment(Context act, TimelineComment timelineCommentInfo, int id) {

        Uri uri = ContentUris.withAppendedId(MyAppContentProvider.CONTENT_URI_TIMELINE_COMMENT, id);

        ContentValues cv = new ContentValues();
        cv.put("uid", timelineCommentInfo.uid);
        cv.put("cid", timelineCommentInfo.cid);
        cv.put("sid", timelineCommentInfo.sid);
        cv.put("timestamp", timelineCommentInfo.timestamp);
        cv.put("timeline_id", timelineCommentInfo.timelineId);
        cv.put("timeline_sid", timelineCommentInfo.timelineSid);
        cv.put("text", timelineCommentInfo.text);
        cv.put("image", timelineCommentInfo.image);
        cv.put("face", timelineCommentInfo.face);
        cv.put("audio", timelineCommentInfo.audio);
        cv.put("video", timelineCommentInfo.video);
        cv.put("username", timelineCommentInfo.userName);

        act.getContentResolver().update(uri, cv, null, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 按cid和时间范围查询，len大于0时按时间倒序只取len条
     */
    public static ArrayList<Timeline> queryTimeline(Context act, String cid, long from, long to, long len) {

        String queryCondition = "";

        if (cid != null && cid.length() > 0) {

            if (queryCondition.length() > 0) {
                queryCondition += " AND ";
            }

            // Single quotes inside cid are doubled, so a value like O'B becomes 'O''B' and cannot
            // end the literal early.
            queryCondition += " " + "cid" + "=" + "'" + cid.replace("'", "''") + "'" + " ";
        }

        // The lower bound only applies when no row limit is set. With a limit, the result is the
        // newest len rows at or before to.
        if (from > 0 && len == 0) {
            if (queryCondition.length() > 0) {
                queryCondition += " AND ";
            }

            queryCondition += " " + "timestamp" + ">=" + "'" + from + "'" + " ";
        }

        // A to of zero or less means no upper bound.
        if (to > 0) {
            if (queryCondition.length() > 0) {
                queryCondition += " AND ";
            }

            queryCondition += " " + "timestamp" + "<=" + "'" + to + "'" + " ";
        }

        String sort;
        // LIMIT is passed inside the sort-order argument, so it ends up after ORDER BY in the
        // query the provider runs.
        if (len > 0) {
            sort = "timestamp" + " COLLATE LOCALIZED DESC LIMIT "
                    + len;
        } else {
            sort = "timestamp" + " COLLATE LOCALIZED DESC";
        }

        Uri timelineUri = MyAppContentProvider.CONTENT_URI_TIMELINE;
        String[] timelineColumns = new String[]{
                "_id",
                "sid",
                "uid",
                "cid",
                "timestamp",
                "utype",
                "value",
                "original",
                "username",
        };

        // Stays null when the cursor is null or empty, so callers must check for null rather than
        // an empty list.
        ArrayList<Timeline> timelineInfoList = null;

        Cursor timelineCursor = act.getContentResolver().query(timelineUri, timelineColumns, queryCondition, null, sort);

        if (timelineCursor != null && timelineCursor.moveToFirst()) {

            timelineInfoList = new ArrayList<Timeline>();

            do {
                Timeline timelineInfo = new Timeline();
                timelineInfo.id = timelineCursor.getInt(timelineCursor.getColumnIndex("_id"));
                timelineInfo.sid = timelineCursor.getString(timelineCursor.getColumnIndex("sid"));
                timelineInfo.uid = timelineCursor.getString(timelineCursor.getColumnIndex("uid"));
                timelineInfo.cid = timelineCursor.getString(timelineCursor.getColumnIndex("cid"));
                timelineInfo.timestamp = timelineCursor.getLong(timelineCursor.getColumnIndex("timestamp"));
                timelineInfo.utype = timelineCursor.getString(timelineCursor.getColumnIndex("utype"));
                timelineInfo.value = timelineCursor.getString(timelineCursor.getColumnIndex("value"));
                timelineInfo.original = timelineCursor.getLong(timelineCursor.getColumnIndex("original"));
                timelineInfo.username = timelineCursor.getString(timelineCursor.getColumnIndex("username"));

                timelineInfoList.add(timelineInfo);
            }
            while (timelineCursor.moveToNext());
        }

        // Runs on every path where a cursor came back, including the empty one.
        if (timelineCursor != null && !timelineCursor.isClosed()) {
            timelineCursor.close();
        }

        return timelineInfoList;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static Timeline queryTimelineWithId(Context act, int id) {

        Timeline timelineInfo = null;
        String queryCondition = "";

        if (queryCondition.length() > 0) {
            queryCondition += " AND ";
        }

        // id is an int, so it is inserted without escaping.
        queryCondition += " " + "_id" + "=" + "'" + id + "'" + " ";

        Uri timelineUri = MyAppContentProvider.CONTENT_URI_TIMELINE;
        String[] timelineColumns = new String[]{
                "_id",
                "cid",
                "sid",
                "uid",
                "timestamp",
                "utype",
                "value",
                "original",
                "username",
        };

        Cursor timelineCursor = act.getContentResolver().query(timelineUri, timelineColumns, queryCondition, null, null);

        if (timelineCursor != null && timelineCursor.moveToFirst()) {
            timelineInfo = new Timeline();
            timelineInfo.id = timelineCursor.getInt(timelineCursor.getColumnIndex("_id"));
            timelineInfo.cid = timelineCursor.getString(timelineCursor.getColumnIndex("cid"));
            timelineInfo.sid = timelineCursor.getString(timelineCursor.getColumnIndex("sid"));
            timelineInfo.uid = timelineCursor.getString(timelineCursor.getColumnIndex("uid"));
            timelineInfo.timestamp = timelineCursor.getLong(timelineCursor.getColumnIndex("timestamp"));
            timelineInfo.utype = timelineCursor.getString(timelineCursor.getColumnIndex("utype"));
            timelineInfo.value = timelineCursor.getString(timelineCursor.getColumnIndex("value"));
            timelineInfo.original = timelineCursor.getLong(timelineCursor.getColumnIndex("original"));
            timelineInfo.username = timelineCursor.getString(timelineCursor.getColumnIndex("username"));
        }

        if (timelineCursor != null && !timelineCursor.isClosed()) {
            timelineCursor.close();
        }

        return timelineInfo;
    }

    /**
     * Returns the first row with this sid, or null when none matches.
     */
    public static Timeline queryTimelineWithSid(Context act, String timelinSid) {

        Timeline timelineInfo = null;
        String queryCondition = "";

        if (queryCondition.length() > 0) {
            queryCondition += " AND ";
        }

        // For a null sid, string concatenation produces the literal text null, so the condition
        // becomes sid='null' rather than a NULL test.
        queryCondition += " " + "sid" + "=" + "'"
                + (timelinSid == null ? null : timelinSid.replace("'", "''")) + "'" + " ";

        Uri timelineUri = MyAppContentProvider.CONTENT_URI_TIMELINE;
        String[] timelineColumns = new String[]{
                "_id",
                "sid",
                "uid",
                "cid",
                "timestamp",
                "utype",
                "value",
                "original",
                "username",
        };

        Cursor timelineCursor = act.getContentResolver().query(timelineUri, timelineColumns, queryCondition, null, null);

        if (timelineCursor != null && timelineCursor.moveToFirst()) {

            timelineInfo = new Timeline();
            timelineInfo.id = timelineCursor.getInt(timelineCursor.getColumnIndex("_id"));
            timelineInfo.sid = timelineCursor.getString(timelineCursor.getColumnIndex("sid"));
            timelineInfo.uid = timelineCursor.getString(timelineCursor.getColumnIndex("uid"));
            timelineInfo.cid = timelineCursor.getString(timelineCursor.getColumnIndex("cid"));
            timelineInfo.timestamp = timelineCursor.getLong(timelineCursor.getColumnIndex("timestamp"));
            timelineInfo.utype = timelineCursor.getString(timelineCursor.getColumnIndex("utype"));
            timelineInfo.value = timelineCursor.getString(timelineCursor.getColumnIndex("value"));
            timelineInfo.original = timelineCursor.getLong(timelineCursor.getColumnIndex("original"));
            timelineInfo.username = timelineCursor.getString(timelineCursor.getColumnIndex("username"));
        }

        if (timelineCursor != null && !timelineCursor.isClosed()) {
            timelineCursor.close();
        }

        return timelineInfo;
    }

    /**
     * Returns all comments of one timeline, newest first, or null if there are none. A timelineId
     * of zero or less adds no condition and returns every comment in the table.
     */
    public static TimelineComment[] queryTimelineCommentWithTimelinId(Context act, int timelineId) {

        String queryCondition = "";

        if (timelineId > 0) {

            if (queryCondition.length() > 0) {
                queryCondition += " AND ";
            }

            // SQLite accepts == as equality, so this matches timeline_id exactly.
            queryCondition += " " + "timeline_id" + "==" + "'" + timelineId + "'" + " ";
        }

        String sort = "timestamp" + " COLLATE LOCALIZED DESC";

        Uri timelineCommentUri = MyAppContentProvider.CONTENT_URI_TIMELINE_COMMENT;
        String[] timelineCommentColumns = new String[]{
                "_id",
                "sid",
                "uid",
                "cid",
                "timestamp",
                "timeline_id",
                "timeline_sid",
                "text",
                "image",
                "username",
                "emotion",
                "face",
                "audio",
                "video"
        };

        TimelineComment[] timelinCommentInfoList = null;

        Cursor timelineCommentCursor = act.getContentResolver().query(timelineCommentUri, timelineCommentColumns, queryCondition, null, sort);

        if (timelineCommentCursor != null && timelineCommentCursor.moveToFirst()) {

            // The array is sized from the cursor's row count, and i fills it in cursor order,
            // keeping the descending timestamp sort.
            timelinCommentInfoList = new TimelineComment[timelineCommentCursor.getCount()];

            int i = 0;

            do {
                TimelineComment timelineCommentInfo = new TimelineComment();
                timelineCommentInfo.id = timelineCommentCursor.getInt(timelineCommentCursor.getColumnIndex("_id"));
                timelineCommentInfo.sid = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("sid"));
                timelineCommentInfo.uid = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("uid"));
                timelineCommentInfo.cid = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("cid"));
                timelineCommentInfo.timestamp = timelineCommentCursor.getLong(timelineCommentCursor.getColumnIndex("timestamp"));
                timelineCommentInfo.timelineId = timelineCommentCursor.getInt(timelineCommentCursor.getColumnIndex("timeline_id"));
                timelineCommentInfo.timelineSid = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("timeline_sid"));
                timelineCommentInfo.text = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("text"));
                timelineCommentInfo.image = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("image"));
                // emotion is read as an int, unlike the text columns around it, and is not written
                // by insertTimelineComment or updateTimelineComment.
                timelineCommentInfo.emotion = timelineCommentCursor.getInt(timelineCommentCursor.getColumnIndex("emotion"));
                timelineCommentInfo.face = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("face"));
                timelineCommentInfo.audio = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("audio"));
                timelineCommentInfo.video = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("video"));
                timelineCommentInfo.userName = timelineCommentCursor.getString(timelineCommentCursor.getColumnIndex("username"));

                timelinCommentInfoList[i++] = timelineCommentInfo;
            }
            while (timelineCommentCursor.moveToNext());
        }

        // The cursor is closed before the array is returned, so no cursor escapes to the caller.
        if (timelineCommentCursor != null && !timelineCommentCursor.isClosed()) {
            timelineCommentCursor.close();
        }

        return timelinCommentInfoList;
    }
}
