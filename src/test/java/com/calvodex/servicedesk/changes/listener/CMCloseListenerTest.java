package com.calvodex.servicedesk.changes.listener;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The close stage's listener after a change is saved (its cancel and close-notification checks).
 */
class CMCloseListenerTest {

    @Test
    void aChangeSavedWithoutAStatusPassesTheAfterSaveChecks() throws Exception {
        TestDatabase.open();
        APIRequest request = APIRequest.getInstance(null, null, true, EntityOperation.UPDATE);
        EntityBeanObject change = new EntityBeanObject();
        change.put("title", "Patch the mail relay");
        EntityEvent event = new EntityEvent(request, EventType.UPDATE, Entity.getByName("change"), null, change, new HashMap<>());
        assertDoesNotThrow(() -> CMCloseListener.getInstance().afterDBEvent(event));
    }
}
