package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The periods that the reports filter by (DateTime.determine_From_To_Times, as the summary and audit
 * reports call it): a week starts on the week start day of the settings, Sunday where none is set.
 */
class DateTimeTest {

    @Test
    void thisWeekRunsFromSundayToSaturdayWhereNoWeekStartDayIsSet() throws Exception {
        TestDatabase.open();
        long administrator;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet login = connection.createStatement().executeQuery("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")) {
            login.next();
            administrator = login.getLong(1);
        }
        long now = System.currentTimeMillis();
        Hashtable period = DateTime.determine_From_To_Times("this_week", administrator);
        long from = (Long) period.get("date1");
        long to = (Long) period.get("date2");
        assertTrue(from <= now && now <= to, period.toString());
        Calendar start = TimeZoneUtil.getCalendarPersonalized(Locale.US, administrator);
        start.setTimeInMillis(from);
        assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        start.setTimeInMillis(to);
        assertEquals(Calendar.SATURDAY, start.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    void aMailDateInTheAfternoonKeepsItsHour() {
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2024, Calendar.MARCH, 5, 15, 4, 5);
        String date = DateTime.longdateToString(afternoon.getTimeInMillis());
        assertTrue(date.contains(" 15:04:05 "), date);
    }
}
