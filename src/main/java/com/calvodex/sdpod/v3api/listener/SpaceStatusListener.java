/*
 * Guards space status names. Before an add, or an update that changes the name, the trimmed name
 * is copied to internal_name and rejected with code 4008 when it matches any of five reserved
 * names, ignoring case. On update, a status that isDefaultStatus finds in SpaceStatusDefinition
 * under a reserved internal name skips both the copy and the check. Nothing runs after the write.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Map;

public class SpaceStatusListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject newBean = event.new_beanobj;
        // Add has no differing values, so the map is read only for other events.
        Map<String, FieldDiff> differingValues = !EventType.ADD.equals(event.getType()) ? event.differingValues : null;
        if (EventType.ADD.equals(event.getType()) || (differingValues != null && differingValues.containsKey("name") && EventType.UPDATE.equals(event.getType()))) {
            String name = newBean.getString("name");
            // Trimming runs before the reserved-name check, so " closed " becomes "closed" and is
            // rejected.
            if(name != null &&!"".equals(name)) name = name.trim();
            if (EventType.ADD.equals(event.getType())) {
                // internal_name is set before the check, so a rejected add throws with the bean
                // already changed.
                newBean.putOpt("internal_name",name);
                if ("Active".equalsIgnoreCase(name) || "Inactive".equalsIgnoreCase(name) || "Closed".equalsIgnoreCase(name) || "Under Maintenance".equalsIgnoreCase(name) || "Under Construction".equalsIgnoreCase(name)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
            // default statuses keep their internal name
            if (EventType.UPDATE.equals(event.getType()) && !isDefaultStatus(newBean.getId())) {
                newBean.putOpt("internal_name", name);
                if ("Active".equalsIgnoreCase(name) || "Inactive".equalsIgnoreCase(name) || "Closed".equalsIgnoreCase(name) || "Under Maintenance".equalsIgnoreCase(name) || "Under Construction".equalsIgnoreCase(name)) {
                    throw new SDPAPIException(4008, "name");
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

    }

    /**
     * Returns true only when a SpaceStatusDefinition row has the given id and an internal name in
     * the reserved list; for example, a status with id 12 and internal name Closed gives true, and
     * the same id with internal name Open gives false.
     */
    public Boolean isDefaultStatus(Long statusId) throws Exception{
        ArrayList defaultStatusInternalNames = new ArrayList<String>();
        defaultStatusInternalNames.add("Active");
        defaultStatusInternalNames.add("Under Maintenance");
        defaultStatusInternalNames.add("Closed");
        defaultStatusInternalNames.add("Under Construction");
        defaultStatusInternalNames.add("Inactive");

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SpaceStatusDefinition"));
        sql.addSelectColumn(Column.getColumn("SpaceStatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("SpaceStatusDefinition","INTERNALNAME"));
        // The IN criterion limits the match to the five reserved internal names, and the equality
        // criterion narrows it to the one id.
        Criteria defaultStatusCriteria = new Criteria(Column.getColumn("SpaceStatusDefinition","INTERNALNAME"),defaultStatusInternalNames.toArray(),QueryConstants.IN);
        defaultStatusCriteria = defaultStatusCriteria.and(new Criteria(Column.getColumn("SpaceStatusDefinition","STATUSID"),statusId,QueryConstants.EQUAL));
        sql.setCriteria(defaultStatusCriteria);
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);

        Row statusRow = statusDO.getRow("SpaceStatusDefinition");
        // Any matching row is enough; its values are not read.
        if(statusRow != null) return true;
        
        return false;
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
    
}
