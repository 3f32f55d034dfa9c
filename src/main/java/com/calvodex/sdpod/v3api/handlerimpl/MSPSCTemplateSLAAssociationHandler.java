/*
 * Adds account rules to the handler for SLA associations of service-template requests. On edit,
 * making an association the default SLA deletes its account mappings from the data object being
 * saved. When an association is picked as an allowed value, a technician who is not the system
 * user has it checked against the template, requester and site of the work order in the request. A
 * failed check raises error 4001 naming the field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;

import org.json.JSONObject;

public class MSPSCTemplateSLAAssociationHandler extends SCTemplateSLAAssociationHandler
{
	public MSPSCTemplateSLAAssociationHandler(Entity entity)
	{
		super(entity);
	}
	

	// Removes account mappings when the association is made the default SLA
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj)	throws Exception
	{
		// The base edit runs first, so the rows it puts in dobj are there before the mapping rows
		// are pruned.
		super.updateDOForEdit( apiRequest, dobj);
		
		SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean)apiRequest.inputData.getCurrentBeanObject();
		Long assnId = currentBean.getId(); 
		Boolean isDefaultSla = currentBean.getIsDefaultSla();
		
		// Both conditions must hold: the flag is true, and the client sent is_default_sla in this
		// request. An edit that leaves the flag out keeps existing mappings, even on an
		// association that is already default.
		if(isDefaultSla && currentBean.isUserGivenField("is_default_sla"))
		{
			// Rows are removed only if the mapping table was loaded into dobj. Otherwise there is
			// nothing here to delete.
			if(dobj.containsTable("SC_TemplateSLAAssociationAcc_Mapping"))
			{
				// Only mapping rows for this association id are deleted, so other associations'
				// account mappings in the same data object remain.
				Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID"), assnId, QueryConstants.EQUAL);  // No I18N
				dobj.deleteRows("SC_TemplateSLAAssociationAcc_Mapping", crit);
			}
		}
		
	}
	
	
    // Validate technician for request template and requester
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        // Whatever the base check returns is passed through. A null id skips the account
        // validation below and is returned as null.
        Long associationId = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // validation is done only for technicians
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && associationId != null)
        {
        	boolean isSystemUser = HdServiceDeskUtil.getInstance().isSystemUserInAPI();
        	if (!isSystemUser)
        	{
        		// The current input bean is cast to MSPWorkOrder, so this path expects the
        		// association to be picked from a work-order request.
        		MSPWorkOrder currentBean = (MSPWorkOrder)apiRequest.inputData.getCurrentBeanObject();
        		
        		Long templateId = currentBean.getTemplateID();
        		
        		Long siteId = currentBean.getSiteID();
        		Long requesterId = currentBean.getRequesterID();
        		// The template, requester and site ids are read from the bean and handed on as
        		// they are. The association is rejected when the util reports it does not fit
        		// them.
        		if (! MSPServiceTemplateUtil.getInstance().validateRequestSLAAssociation(associationId, templateId, requesterId, siteId))
        		{
        				throw new SDPAPIException(4001, referringField.getName());
        		}
        	}
       }
        
       return associationId;
    }


}
