/*
 * Receives connector entity events, but both database hooks do nothing. A private isUpdated check
 * reports whether an update really changed a connector. It compares the old and new beans with
 * WorkflowUtil, using the module of the old connector's workflow.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ConnectorListener implements EntityListener {
    /**
     * A static map keyed by Long, so every listener instance shares the same contents;
     * ConcurrentHashMap allows access from several threads.
     */
    private static final ConcurrentHashMap<Long, List<JSONObject>> EXECUTIONS = new ConcurrentHashMap();


    public ConnectorListener() {
    }

    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    public void afterDBEvent(EntityEvent event) throws Exception {
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Any event other than UPDATE returns false. For an update, it returns true only when
     * WorkflowUtil judges the two connectors not similar.
     */
    private boolean isUpdated(EntityEvent event) throws Exception {
        if (!event.getType().equals(EventType.UPDATE)) {
            return false;
        } else {
            ConnectorBean oldConn = (ConnectorBean)event.old_ro_beanobj;
            ConnectorBean newConn = (ConnectorBean)event.new_beanobj;
            return !WorkflowUtil.areConnectorsSimilar(oldConn, newConn, WorkflowUtil.getModule(oldConn.getWorkflow()));
        }
    }
}
