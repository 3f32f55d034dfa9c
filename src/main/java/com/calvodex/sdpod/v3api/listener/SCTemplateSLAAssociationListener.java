/*
 * After an SLA association on a template is deleted, the code clears its default mark so the
 * association is no longer treated as the default.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCTemplateSLAAssociationListener implements EntityListener {

	private static Logger logger = Logger.getLogger(SCTemplateSLAAssociationListener.class.getName());
	
	public void beforeDBEvent(EntityEvent event) throws Exception {		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.isMarkedAsDeleted()) {
			// The association id is the request's entity id, and only the
			// SC_TemplateSLAAssociation row with that ID gets ISDEFAULT set to false.
			Long associationId = event.request.entityId;
			try {
				UpdateQuery updQuery = new UpdateQueryImpl("SC_TemplateSLAAssociation");
	            updQuery.setUpdateColumn("ISDEFAULT", false);
	            Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), associationId, QueryConstants.EQUAL);
	            updQuery.setCriteria(crit);
	            ResourcesUtil.getInstance().update(updQuery);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while dissociating a SLA Association");
				e.printStackTrace();
			}
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		// Always reports that no notification is needed on a delete failure.
		return false;
	}

}
