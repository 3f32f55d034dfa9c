/*
 * Both event hooks do nothing, and delete failures are reported as needing no notification. A
 * static concurrent map from Long to lists of JSON objects is kept, along with a private check for
 * whether an update changed a connector.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("checkstyle:MemberName")
public class ConnectorListener implements EntityListener {

    protected static final Logger LOGGER = Logger.getLogger(ConnectorListener.class.getName());

    /**
     * Static, so one map is shared by every instance and thread.
     */
    private static final ConcurrentHashMap<Long, List<JSONObject>> EXECUTIONS = new ConcurrentHashMap<>();
    
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
    
    /**
     * Returns false for any event that is not an update. Otherwise it compares the old read-only
     * bean with the new bean under the module of the old connector's workflow.
     */
    private boolean isUpdated(EntityEvent event) throws Exception {
        if (!event.getType().equals(EventType.UPDATE)) {
            return false;
        }
   
        ConnectorBean oldConn = (ConnectorBean) event.old_ro_beanobj;
        ConnectorBean newConn = (ConnectorBean) event.new_beanobj;
        return !WorkflowUtil.areConnectorsSimilar(oldConn, newConn, WorkflowUtil.getModule(oldConn.getWorkflow()));
    }

}
