/*
 * Writes reminder events into a calendar under the app's own local account in the Android calendar
 * provider, and checks whether a given event is already there. Both public requests store the
 * callback, check calendar read and write permission, ask for it when missing, and answer with a
 * JSON string {"result":n}. ensureCalendar finds the account's calendar by account name and type,
 * creating it through a sync-adapter URI when it is absent. Inserting first deletes earlier events
 * whose title contains the request's titleKey, together with their reminders, then adds each item
 * with one alert reminder. Checking compares only the first item with the calendar's events.
 */
package com.callator.youyizhuan.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.draritix.ResponseCallback;
import com.callator.youyizhuan.data.model.tagCalendarData;

import lib.core.common.permission.PermissionCallback;
import lib.core.common.permission.PermissionHelper;

import java.util.List;
import java.util.TimeZone;

/**
 * 手机日历操作辅助类
 *
 */

public class CalendarHelper {

    /**
     * These four values define the calendar, but queryCalendarId looks it up only by account name
     * and type, so changing either of those makes a new calendar be created on the next request.
     */
    private static String calendarName = "appsite"; //日历名称
    private static String accountName = "appsite.example"; //日历的账户名
    private static String accountType = CalendarContract.ACCOUNT_TYPE_LOCAL;
    private static String calendarDisplayName = "应用助手";
    /**
     * These are static, so every request replaces the callback of the previous one; the title
     * filter is set by the insert that uses it.
     */
    private static ResponseCallback resultCallback;
    private static String eventTitleFilter; //事件的标题包含该字段，会被认为是系统生成的事件，发现后就会删除

    /**
     * 创建本地日历
     */
    private static long createLocalCalendar(Context context) {
        // Returns the new row id parsed from the insert URI, or -1 when the provider returns null.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues contentValues = new ContentValues();
        //手机日历名称
        contentValues.put(CalendarContract.Calendars.NAME, calendarName);
        //账户名
        contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        //账户类型
        contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        //日历显示名称
        contentValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);
        //是否可见,1代表显示
        contentValues.put(CalendarContract.Calendars.VISIBLE, 1);
        //日历颜色
        contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        //用户权限
        contentValues.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        contentValues.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        contentValues.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        contentValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        contentValues.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Only a sync adapter may insert a calendar, which needs caller_is_syncadapter plus the
        // account name and type as query parameters on the URI.
        uri = uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();

        Uri result = context.getContentResolver().insert(uri, contentValues);
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 请求插入事件
     */
    public static void requestInsertEvents(final Activity activity, final tagCalendarData data, final ResponseCallback callback) {
        resultCallback = callback;
        // Both permissions are required: read to find the calendar and events, write to add and
        // delete them.
        boolean hasPermission = PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_CALENDAR) && PermissionHelper.hasPermission(activity, Manifest.permission.READ_CALENDAR);
        if (hasPermission) {
            // Runs synchronously on the calling thread, so the callback is answered before this
            // method returns.
            int result = insertEvents(activity.getApplicationContext(), data);
            if (resultCallback != null) {
                callback.onResponse("{\"result\":" + result + "}");
            }
        } else {
            //请求日历权限
            String[] permissions = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
            // With permission missing, the work runs only from onGranted; onDenied answers -4
            // whether or not the user chose never to be asked again.
            PermissionHelper.requestPermissions(activity, permissions, new PermissionCallback() {

                @Override
                public void onGranted() {
                    int result = insertEvents(activity.getApplicationContext(), data);
                    if (resultCallback != null) {
                        callback.onResponse("{\"result\":" + result + "}");
                    }
                }

                @Override
                public void onDenied(List<String> deniedList, boolean isNeverAsk) {
                    if (resultCallback != null) {
                        callback.onResponse("{\"result\":-4}"); // 用户取消
                    }
                }
            });
        }
    }

    /**
     * 插入事件
     */
    private static int insertEvents(Context context, tagCalendarData data) {
        // Result codes: -1 no calendar, 0 an empty list or an item without a title, -2 or -3 from
        // a failed event or reminder insert, and 1 once all items were added.
        int calId = ensureCalendar(context); //获取日历Id
        if (calId == -1) {
            return -1;
        }
        if (data.calendarData == null || data.calendarData.size() <= 0) {
            return 0;
        }
        eventTitleFilter = data.titleKey;
        // Deletion runs before the loop, and the loop stops at the first failing item: with items
        // A, B and an untitled C, A and B stay inserted, the old events are already gone, and the
        // result is 0.
        deleteOldEvents(context, calId);
        for (tagCalendarData.tagCalendarItem item : data.calendarData) {
            if (TextUtils.isEmpty(item.title)) {
                return 0;
            }
            int result = insertEvent(context, item, calId);
            if (result != 1) {
                return result;
            }
        }
        return 1;
    }

    /**
     * 插入单个事件
     */
    private static int insertEvent(Context context, tagCalendarData.tagCalendarItem item, long calId) {
        ContentValues values = new ContentValues();
        //标题、描述、日历ID、开始时间、结束时间、时区
        values.put(CalendarContract.Events.TITLE, item.title);
        values.put(CalendarContract.Events.DESCRIPTION, item.desc);
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        // Item times are in seconds and the provider takes milliseconds, so a startTime of 60 is
        // stored as 60000.
        values.put(CalendarContract.Events.DTSTART, item.startTime * 1000);
        values.put(CalendarContract.Events.DTEND, item.endTime * 1000);
        // Marks the event as having an alarm; the reminder row added below supplies its lead time.
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        // 插入日历事件
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // A failed event insert returns before any reminder is written.
        if (uri == null) {
            return -2;
        }

        // 获取事件id
        long eventId = ContentUris.parseId(uri);
        //事件提醒的设定
        values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        //提前多少分钟提醒
        values.put(CalendarContract.Reminders.MINUTES, item.remindMinutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        uri = context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
        // When the reminder insert fails, the event row inserted above stays in the calendar.
        if (uri == null) {
            return -3;
        }
        return 1; // for success
    }

    /**
     * 检查事件
     */
    private static int checkEvents(Context context, tagCalendarData data) {
        // Only the first item is checked: -1 means no calendar, 0 an empty list, and otherwise
        // findMatchingEvent decides.
        int calId = ensureCalendar(context); //获取日历Id
        if (calId == -1) {
            return -1;
        }
        if (data.calendarData == null || data.calendarData.size() <= 0) {
            return 0;
        }
        return findMatchingEvent(context, calId, data.calendarData.get(0));

    }

    /**
     * 确认日历已创建
     */
    private static int ensureCalendar(Context context) {
        // Queries, creates the calendar if absent, then queries again, so the id always comes from
        // the provider lookup rather than the insert URI.
        int calId = queryCalendarId(context);
        if (calId >= 0) {
            return calId;
        }

        //不存在，先创建，再获取
        long result = createLocalCalendar(context);
        if (result < 0) {
            return -1;
        }

        // If the new calendar is still not found under the account, the query yields -1.
        return queryCalendarId(context);
    }

    /**
     * 查询日历Id
     */
    private static int queryCalendarId(Context context) {
        //查询日历
        Cursor cursor = context.getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI, null, CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND "
                        + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?", new String[]{accountName, accountType}, null);

        if (cursor == null) {
            if (cursor != null) {
                cursor.close();//释放资源
            }
            return -1;
        }

        // Returns the _ID of the first calendar under the app's own account. Returns -1 when the
        // cursor is null or empty.
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                return cursor.getInt(idIndex); //获取日历id
            }
        } finally {
            if (cursor != null) {
                cursor.close();//释放资源
            }
        }
        return -1;
    }

    /**
     * 请求检查日历的事件
     */
    public static void requestCheckEvents(Activity activity, final tagCalendarData data, final ResponseCallback callback) {
        resultCallback = callback;
        boolean hasPermission = PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_CALENDAR) && PermissionHelper.hasPermission(activity, Manifest.permission.READ_CALENDAR);
        if (hasPermission) {
            int result = checkEvents(activity.getApplicationContext(), data);
            if (resultCallback != null) {
                callback.onResponse("{\"result\":" + result + "}");
            }
        } else {
            //请求日历权限
            String[] permissions = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
            PermissionHelper.requestPermissions(activity, permissions, new PermissionCallback() {

                @Override
                public void onGranted() {
                    int result = checkEvents(activity.getApplicationContext(), data);
                    if (resultCallback != null) {
                        callback.onResponse("{\"result\":" + result + "}");
                    }
                }

                @Override
                public void onDenied(List<String> deniedList, boolean isNeverAsk) {
                    if (resultCallback != null) {
                        callback.onResponse("{\"result\":-4}"); // 用户取消
                    }
                }
            });
        }
    }

    /**
     * 查找匹配事件
     */
    private static int findMatchingEvent(Context context, long calId, tagCalendarData.tagCalendarItem item) {
        // An item needs both a title and a description to be compared; otherwise the result is 0.
        if (item == null || TextUtils.isEmpty(item.title) || TextUtils.isEmpty(item.desc)) {
            return 0;
        }

        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events._ID,
        };

        // Every event of the calendar is read and compared here; the provider filters by calendar
        // id only, not by title or time.
        String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(calId)};
        Cursor cursor = context.getContentResolver()
                .query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor == null) {
            return -1;
        }
        if (cursor.moveToFirst()) {
            do {
                String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                String desc = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                String startTime = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                String endTime = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND));

                // A start time of 0 means only the title and description are compared.
                if (item.startTime == 0) {
                    // 没有起始时间时，只比较标题和内容
                    if (item.title.equals(title) && item.desc.equals(desc)) {
                        cursor.close();
                        return 1;
                    }
                } else {
                    // 判断事件标题、内容、起始时间是否都相同
                    if (item.title.equals(title) && item.desc.equals(desc) && (item.startTime + "000").equals(startTime) && (item.endTime + "000").equals(endTime)) {
                        cursor.close();
                        return 1;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // -2 means the calendar exists but no event matched, while -1 above means the query gave
        // no cursor.
        return -2;
    }

    /**
     * 删除旧的事件
     */
    private static void deleteOldEvents(Context context, long calId) {
        // Without a titleKey nothing is deleted, so old events stay and the new ones are added
        // beside them.
        if (TextUtils.isEmpty(eventTitleFilter)) {
            return;
        }
        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events._ID,
        };

        String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(calId)};
        Cursor cursor = context.getContentResolver()
                .query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                // 事件标题包含关键词，表示是系统生成的，要删除掉
                if (title != null && title.contains(eventTitleFilter)) {
                    long eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
                    // The event's reminders are removed first, then the event row itself by id.
                    deleteReminders(context, eventId);
                    context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "(" + CalendarContract.Events._ID + " = ?)", new String[]{String.valueOf(eventId)});
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * 删除旧的事件提醒
     */
    private static void deleteReminders(Context context, long eventId) {
        String selection = "(" + CalendarContract.Reminders.EVENT_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        context.getContentResolver()
                .delete(CalendarContract.Reminders.CONTENT_URI, selection, selectionArgs);
    }

}
