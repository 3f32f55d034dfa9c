package com.calvodex.externalcache;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The cached view's sort on a date of a referred entity (SortViewDataInCache's dotted datetime key). */
class SortBasedOnlyOnDateTest {

    @Test
    void aDottedDateKeyComparesTheReferredDates() {
        JSONObject earlier = new JSONObject("{\"problem\":{\"created_time\":{\"value\":\"1000\"}}}");
        JSONObject later = new JSONObject("{\"problem\":{\"created_time\":{\"value\":\"2000\"}}}");
        assertTrue(new SortBasedOnlyOnDate("problem.created_time", "asc").compare(earlier, later) < 0);
    }
}
