/*
 * Validates space status names before they are saved. On an add, or on an update whose changes
 * include the name, beforeDBEvent trims the name, copies it into internal_name and rejects any of
 * the five reserved names with error 4008. On an update this applies only when isDefaultStatus
 * finds that the record is not one of the stored default statuses, so default statuses keep their
 * internal name. afterDBEvent does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

@SuppressWarnings("unchecked")
public class SpaceStatusListener implements EntityListener {
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EntityBeanObject newBean = event.new_beanobj;

		// Stays null on an add, so only the event type decides whether the name branch runs.
		Map<String, FieldDiff> differingValues = null;
		if(!EventType.ADD.equals(event.getType()))
		{
			differingValues = event.differingValues;
		}

		if(EventType.ADD.equals(event.getType()) || (differingValues != null && differingValues.containsKey("name") && EventType.UPDATE.equals(event.getType())))
		{
			String name = newBean.getString("name");
			// Empty and null names are left as they are; a null name matches no reserved name, so
			// it is not rejected here. Example: " closed " becomes "closed", which matches
			// "Closed" ignoring case and throws 4008.
			name = name != null && !"".equals(name) ? name.trim() : name;
			if( EventType.ADD.equals(event.getType()))
			{
				newBean.putOpt("internal_name", name);
				if("Active".equalsIgnoreCase(name) || "Inactive".equalsIgnoreCase(name) || "Closed".equalsIgnoreCase(name) || "Under Maintenance".equalsIgnoreCase(name) || "Under Construction".equalsIgnoreCase(name) )
				{
					throw new SDPAPIException(4008, "name");
				}
			}
			// The isDefaultStatus query runs only for updates that change the name.
			if ( EventType.UPDATE.equals(event.getType()) && !isDefaultStatus(newBean.getId()))
			{
				newBean.putOpt("internal_name", name);
				if("Active".equalsIgnoreCase(name) || "Inactive".equalsIgnoreCase(name) || "Closed".equalsIgnoreCase(name) || "Under Maintenance".equalsIgnoreCase(name) || "Under Construction".equalsIgnoreCase(name) )
				{
					throw new SDPAPIException(4008, "name");
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
	}

	public boolean isNotificationNeededForDeleteFailure()
	{
		return false;
	}

    /**
     * Queries SpaceStatusDefinition with a criteria on INTERNALNAME over the five default names,
     * combined with one on STATUSID for statusId. Returns TRUE when any row comes back and FALSE
     * otherwise.
     */
    public Boolean isDefaultStatus(Long statusId) throws Exception {
        ArrayList defaultStatusInternalNames = new ArrayList();
        defaultStatusInternalNames.add("Active");
        defaultStatusInternalNames.add("Under Maintenance");
        defaultStatusInternalNames.add("Closed");
        defaultStatusInternalNames.add("Under Construction");
        defaultStatusInternalNames.add("Inactive");

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SpaceStatusDefinition"));
        sql.addSelectColumn(Column.getColumn("SpaceStatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("SpaceStatusDefinition", "INTERNALNAME"));
        Criteria defaultStatusCriteria = new Criteria(Column.getColumn("SpaceStatusDefinition", "INTERNALNAME"), defaultStatusInternalNames.toArray(), 8);
        defaultStatusCriteria = defaultStatusCriteria.and(new Criteria(Column.getColumn("SpaceStatusDefinition", "STATUSID"), statusId, 0));
        sql.setCriteria(defaultStatusCriteria);

        DataObject statusDO = DataAccessUtil.getInstance().get(sql);
        Row statusRow = statusDO.getRow("SpaceStatusDefinition");

        if(statusRow != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
