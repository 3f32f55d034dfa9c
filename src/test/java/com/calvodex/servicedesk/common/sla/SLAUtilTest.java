package com.calvodex.servicedesk.common.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.adventnet.mfw.TestDatabase;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/** SLAUtil.findTime over whole working days: a day less an hour, from the start of a day. */
class SLAUtilTest {

    @Test
    void aDayLessAnHourEndsAnHourBeforeTheDay() throws Exception {
        TestDatabase.open();
        SLAUtil sla = SLAUtil.getInstance();
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Long aDay = sla.findTime(midnight, 1L, 0L, 0L, null, true, false, false);
        Long lessAnHour = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> sla.findTime(midnight, 1L, -1L, 0L, null, true, false, false));
        assertEquals(sla.findTime(aDay, 0L, -1L, 0L, null, true, false, false), lessAnHour);
    }
}
