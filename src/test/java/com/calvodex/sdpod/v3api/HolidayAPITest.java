package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The holidays (/api/v3/holidays: HolidayHandler, HolidayEntityValidator). */
class HolidayAPITest extends APIServletTestBase {

    @Test
    void theOrganizationsHolidayIsAddedWithoutASite() throws Exception {
        Response added = call("POST", "/holidays", "{\"holiday\":{\"holiday_date\":{\"value\":\"1893456000000\"},\"description\":\"New Year " + System.nanoTime() + "\"}}");
        assertEquals(201, added.code, added.body);
        assertEquals(200, call("DELETE", "/holidays/" + added.json().getJSONObject("holiday").getLong("id"), null).code);
    }
}
