/*
 * Keeps the release closure rules, workflows and templates in step with changes to release
 * additional fields and their options. After a field is added, a closure rule for its column is
 * created in the submission stage. After a field is deleted, that rule is removed; after a
 * display-name change, the rule's stored display name is updated. Marking a field or one of its
 * options as deleted passes the change to the release workflow, and for fields also to the release
 * template. Failures are logged at warning level and not rethrown.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReleaseUDFAgent extends DefaultUDFAgent {

	
	private static final Logger LOGGER = Logger.getLogger(ReleaseUDFAgent.class.getName());

	public ReleaseUDFAgent(String category) {
		super(category);
	}
	
	public void fieldsPostDBOperations(EntityEvent event) {
		
		EventType eventType = event.getType();
		
		// On delete there is no new bean, so the column name and display name come from the old
		// read-only bean.
		EntityBeanObject udfBean = (event.new_beanobj != null) ? event.new_beanobj : event.old_ro_beanobj;
		
		String columnName = udfBean.optString("name");
		String displayName = udfBean.optString("display_name");

        try {
            if (eventType.equals(EventType.ADD)) {
            	// New fields get a non-mandatory closure rule in the submission stage
            	DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("ReleaseClosureRules");
				row.set("COLUMNNAME", columnName);
				row.set("DISPLAYNAME", displayName);
				row.set("MANDATORY", false);
				row.set("STAGEID", ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()));
				dobj.addRow(row);
				DataAccessUtil.getInstance().add(dobj);
            } 
            
            else if (eventType.equals(EventType.DELETE)) {
            	Criteria crit = new Criteria(Column.getColumn("ReleaseClosureRules", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
				DataAccessUtil.getInstance().delete(crit);
            } 
            
            else if(EventType.MARKED_AS_DELETED.equals(eventType)) {
            	handleUDFDelete(udfBean);
            }
            
            else if(event.differingValues.containsKey("display_name")) {
            	Criteria crit = new Criteria(Column.getColumn("ReleaseClosureRules", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
				DataObject dobj =  DataAccessUtil.getInstance().get("ReleaseClosureRules", crit);
				dobj.set("ReleaseClosureRules", "DISPLAYNAME", displayName );
				DataAccessUtil.getInstance().update(dobj);
            }
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Change operation [{0}].", new Object[]{eventType.name()});
			LOGGER.log(Level.WARNING, "Error Trace : ", e);
		}
	}



	private void handleUDFDelete(EntityBeanObject udfBean) throws Exception {
		// Workflows get the field ID and display name, while templates get the column name.
		WorkflowUtil.getInstance("release").handleUDFDelete(udfBean.getId(), udfBean.get("display_name").toString());
		TemplateUtil.handleDynamicFieldDelete("release", "release_template", udfBean.get("name").toString());
	}

	public void optionsPostDBOperations(EntityEvent event) {
		
		EventType eventType = event.getType();
		
		EntityBeanObject udfOptionBean = (event.new_beanobj != null) ? event.new_beanobj : event.old_ro_beanobj;
		
		// The field that owns the option comes from the parent bean in the request's auth info.
		// Its ID and display name identify the value to the workflow along with the option's ID.
		EntityBeanObject udfFieldObj = event.request.authInfo.parentInfo.getParentBean();
		
		try {
			if(EventType.MARKED_AS_DELETED.equals(eventType)) {
				WorkflowUtil.getInstance("release").handleUDFValueDelete(udfFieldObj.getId(), udfFieldObj.get("display_name").toString(), udfOptionBean.getId().toString());
        	}
        } catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Option Change operation [{0}].", new Object[]{eventType.name()});
			LOGGER.log(Level.WARNING, "Error Trace : ", e);
        }
		
	}
}
