/*
 * Runs the page's calendar handlers against a calendar provider backed by an in-memory SQLite
 * database, and checks the result codes, the rows written and the permission paths. The provider
 * keeps its database and refused set in static fields. So tests clear refused and register the
 * provider again before relying on them, and read rows straight from Calendars.db. events builds
 * the JSON the handlers take, and count reads a table's size.
 */
package com.callator.youyizhuan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.callator.youyizhuan.ui.WebActivity;
import com.callator.yyz.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** natAddCalendar, natCheckCalendar(2), natReqCalendarPermission against a calendar provider made here. */
public class CalendarTest extends PageTestBase {

    /** The calendar provider: one table per path (calendars, events, reminders); a refused table takes no rows. */
    public static class Calendars extends ContentProvider {
        /**
         * Static so tests can read and seed rows directly; each registration runs onCreate and
         * replaces it with an empty database.
         */
        static SQLiteDatabase db;
        /**
         * Table names whose inserts fail; nothing clears it but the tests themselves.
         */
        static final java.util.Set<String> refused = new java.util.HashSet<>();

        @Override public boolean onCreate() {
            // A null path gives an in-memory database that disappears with the object.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calendars (_id integer primary key, name, account_name, account_type, calendar_displayName,"
                    + " visible, calendar_color, calendar_access_level, sync_events, calendar_timezone, ownerAccount, canOrganizerRespond)");
            db.execSQL("create table events (_id integer primary key, title, description, calendar_id integer, dtstart integer,"
                    + " dtend integer, hasAlarm, eventTimezone)");
            db.execSQL("create table reminders (_id integer primary key, event_id integer, minutes, method)");
            return true;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The first path segment names the table. A refused table gives null as a failed
            // insert would; otherwise the new row id is appended to the URI.
            return refused.contains(uri.getPathSegments().get(0)) ? null : ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void grantCalendar(boolean grant) {
        String[] both = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
    }

    /**
     * Arguments come in triples of title, description and start in seconds; end is start + 60 and
     * the reminder is 5 minutes. Starts must be boxed Long, since the cast from Object throws for
     * an Integer. For example ("a", "b", 10L) gives start 10, end 70. No triples give an empty
     * calendarData.
     */
    private static String events(String titleKey, Object... titleDescStart) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < titleDescStart.length; i += 3) {
            items.put(new JSONObject().put("title", titleDescStart[i]).put("desc", titleDescStart[i + 1])
                    .put("startTime", titleDescStart[i + 2]).put("endTime", (long) titleDescStart[i + 2] + 60).put("remindMinutes", 5));
        }
        return new JSONObject().put("titleKey", titleKey).put("calendarData", items).toString();
    }

    private static int count(String table) {
        try (Cursor c = Calendars.db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void addMakesTheCalendarReplacesOldEventsAndChecksFindThem() throws Exception {
        Calendars.refused.clear();
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        // With permission denied the add waits for the permission request; granting it answers 1
        // and creates the app's calendar.
        grantCalendar(false);
        String id = send("natAddCalendar", events("【签到】", "【签到】旧", "旧", 10L));
        answerPermissionRequest(true);
        assertEquals(1, answer(id).getInt("result"));
        assertEquals(1, count("calendars"));

        // The second add uses the same title key, so the earlier event is replaced. Two events
        // remain, each with one reminder. The start of 1700000000 seconds is stored as
        // 1700000000000 ms with an alert reminder of 5 minutes.
        assertEquals(1, result("natAddCalendar", events("【签到】", "【签到】提醒", "领奖励", 1700000000L, "其它", "说明", 1700003600L)));
        try (Cursor c = Calendars.db.rawQuery("select title, dtstart, minutes, method from events join reminders on event_id = events._id order by dtstart", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("【签到】提醒", c.getString(0));
            assertEquals(1700000000000L, c.getLong(1));
            assertEquals(5, c.getInt(2));
            assertEquals(CalendarContract.Reminders.METHOD_ALERT, c.getInt(3));
        }
        assertEquals(2, count("reminders"));

        // Results as the checks give them. natCheckCalendar finds the titled event (1).
        // natCheckCalendar2 with start 0 still finds "其它" (1), but a start one second off the
        // stored one gives -2. An unknown title gives 0, and an add with an empty list answers 0.
        assertEquals(1, result("natCheckCalendar", events("", "【签到】提醒", "领奖励", 1700000000L)));
        assertEquals(1, result("natCheckCalendar2", events("", "其它", "说明", 0L)));
        assertEquals(-2, result("natCheckCalendar2", events("", "【签到】提醒", "领奖励", 1700000001L)));
        assertEquals(0, result("natCheckCalendar", events("", "无说明", "", 0L)));
        assertEquals(0, result("natAddCalendar", events("")));
    }

    @Test
    public void refusalFailureCodesAndThePermissionAskedFromThePage() throws Exception {
        grantCalendar(false);
        String id = send("natCheckCalendar", events("", "a", "b", 0L));
        // Refusing the request answers -4.
        answerPermissionRequest(false);
        assertEquals(-4, answer(id).getInt("result"));

        // The provider refuses the calendar, the event, then the reminder.
        grantCalendar(true);
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        String[] tables = {"calendars", "events", "reminders"};
        // Refusing the calendars, events and reminders tables in turn gives -1, -2 and -3,
        // computed as -1 - i.
        for (int i = 0; i < 3; i++) {
            Calendars.refused.clear();
            Calendars.refused.add(tables[i]);
            assertEquals(-1 - i, result("natAddCalendar", events("k", "a", "b", 0L)));
        }
        // Only the run that refused reminders had already inserted its event, and that event
        // stays, so one event remains.
        assertEquals(1, count("events"));

        // Asked from a page that natOpenNewWeb opened, answered when the user comes back.
        grantCalendar(false);
        send("natOpenNewWeb", "{\"url\":\"http://127.0.0.1/w.html\"}");
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Later sends go to the page in the new WebActivity.
        tbs = web.get().findViewById(R.id.webView);
        String ask = send("natReqCalendarPermission", "");
        // From that page the request opens the app's details settings, and the page gets no answer
        // until the activity resumes with permission granted: type 4, result 1.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(web.get()).getNextStartedActivity().getAction());
        assertNull(answer(ask));
        grantCalendar(true);
        web.pause().resume();
        JSONObject reply = answer(ask);
        assertEquals(4, reply.getInt("type"));
        assertEquals(1, reply.getInt("result"));
    }

    @Test
    public void addKeepsToTheAppsOwnCalendarBesideAnAccountsOne() throws Exception {
        Calendars.refused.clear();
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        grantCalendar(true);
        // An account's calendar with id 7 holds an event whose title starts with the key.
        Calendars.db.execSQL("insert into calendars (_id, name, account_name, account_type) values (7, 'me', 'me@example.com', 'com.google')");
        Calendars.db.execSQL("insert into events (title, calendar_id) values ('【签到】我的', 7)");
        assertEquals(1, result("natAddCalendar", events("【签到】", "【签到】提醒", "领奖励", 1700000000L)));
        // The add makes the app's own calendar, id 8, instead of using the account's, and leaves
        // the account's event alone. The new event takes the device's default time zone.
        assertEquals(2, count("calendars"));
        try (Cursor c = Calendars.db.rawQuery("select calendar_id, eventTimezone from events where title = '【签到】提醒'", null)) {
            c.moveToFirst();
            assertEquals(8, c.getInt(0));
            assertEquals(java.util.TimeZone.getDefault().getID(), c.getString(1));
        }

        // An event without a title in the app's calendar is passed over.
        Calendars.db.execSQL("insert into events (calendar_id) values (8)");
        assertEquals(1, result("natAddCalendar", events("【签到】", "【签到】新", "领奖励", 1700003600L)));
        assertEquals(3, count("events"));
    }
}
