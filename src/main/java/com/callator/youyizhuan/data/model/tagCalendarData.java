/*
 * Carries a list of calendar entries, each with start and end times, reminder minutes, a title and
 * a description, plus a title key.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagCalendarData {

    public List<tagCalendarItem> calendarData;

    public static class tagCalendarItem {
        public long startTime;
        public long endTime;
        public int remindMinutes;
        public String title;
        public String desc;
    }

    public String titleKey;
}
