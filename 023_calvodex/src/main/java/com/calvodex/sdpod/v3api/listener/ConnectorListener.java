/*
 * Implements the entity listener for connectors with empty before and after callbacks, and reports
 * that delete failures need no notification. The private isUpdated check treats an event as a
 * change only when it is an UPDATE and WorkflowUtil finds the old and new connector beans not
 * similar. That comparison uses the module of the old connector's workflow.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConnectorListener implements EntityListener {
    protected static final Logger LOGGER = Logger.getLogger(ConnectorListener.class.getName());
    /**
     * Static and concurrent, so one map keyed by a Long id is shared by every instance and thread.
     */
    private static final ConcurrentHashMap<Long, List<JSONObject>> EXECUTIONS = new ConcurrentHashMap<Long, List<JSONObject>>();

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }


    private boolean isUpdated(EntityEvent entityEvent) throws Exception {
        if (!entityEvent.getType().equals(EventType.UPDATE)) {
            return false;
        }
        ConnectorBean oldConn = (ConnectorBean) entityEvent.old_ro_beanobj;
        ConnectorBean newConn = (ConnectorBean) entityEvent.new_beanobj;
        return !WorkflowUtil.areConnectorsSimilar(oldConn, newConn, WorkflowUtil.getModule(oldConn.getWorkflow()));
    }


}
