package com.calvodex.servicedesk.change.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** AccessTheChange.getActiveStatusDefinition: the active change statuses, id to display name. */
class AccessTheChangeTest {

    @Test
    void theActiveStatusDefinitionsAreTheStatuses() throws Exception {
        TestDatabase.open();
        Map statuses = AccessTheChange.getInstance().getActiveStatusDefinition(null);
        // the seeded status of a change's submission stage, not the stage
        assertTrue(statuses.containsValue("Requested") && !statuses.containsValue("Submission"), String.valueOf(statuses));
    }
}
