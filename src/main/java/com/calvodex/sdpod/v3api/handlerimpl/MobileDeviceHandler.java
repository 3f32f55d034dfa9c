/*
 * Registers a mobile device for notifications. After the usual conversion, it looks up
 * MobileNotifications by the input device_id. When a row exists, the converted row is marked
 * registered, given the stored UID and a fresh creation time, and then applied to the looked-up
 * data object, which is returned. When no row exists, the newly converted object is returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MobileDeviceHandler extends DefaultEntityHandler {

    public MobileDeviceHandler(Entity e){
        super(e);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject inputDOB = super.convertToDO(apiRequest);
		// checks whether a "UID" already exists for this device id; if so, the existing row is updated
		String deviceId = apiRequest.inputData.getCurrentBeanObject().getString("device_id");
		// getString above throws when device_id is missing, so every request must carry one.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("MobileNotifications"));
		sql.addSelectColumn(Column.getColumn("MobileNotifications", "UID"));
		sql.setCriteria(new Criteria(Column.getColumn("MobileNotifications", "DEVICEID"), deviceId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(!dob.isEmpty()){
			Row row = inputDOB.getFirstRow("MobileNotifications");
			row.set("ISREGISTERED", true);
			// The stored UID is copied into the input row before updateRow, so the returned object
			// keeps the existing UID together with the new values.
			row.set("UID", dob.getFirstValue("MobileNotifications", "UID"));
			row.set("CREATEDTIME", System.currentTimeMillis());
			dob.updateRow(row);
			return dob;
		}
        return inputDOB;
    }
}
