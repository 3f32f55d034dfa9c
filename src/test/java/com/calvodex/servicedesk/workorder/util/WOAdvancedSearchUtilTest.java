package com.calvodex.servicedesk.workorder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The advanced search's criteria as shown to the user. */
class WOAdvancedSearchUtilTest {

    @Test
    void anEndsWithConditionIsShownAsEndsWith() throws Exception {
        assertEquals("Condition ends", WOAdvancedSearchUtil.getInstance().getCriteriaValues("ends with", null));
    }
}
