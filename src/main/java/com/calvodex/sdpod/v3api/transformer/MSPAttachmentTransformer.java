/*
 * For attachments listed under an account parent, users holding ViewAccounts get a toDisplay flag.
 * It is read from the TODISPLAY column of the AccountAttachments row whose ATTACHMENTID matches
 * the attachment id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPAttachmentTransformer extends AttachmentTransformer {

	public MSPAttachmentTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,
			ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// navInfo and its parent entity are dereferenced without checks, so both must be present
		// for every call.
		if ("account".equals(navInfo.getParentEntity().getName())
				&& (ServiceDeskUtil.getInstance()
						.isUserContainsRole("ViewAccounts"))) {
			Long attachmentId = entityJSON.getId();
			Boolean toDisplay = (Boolean) DBUtilities
					.getInstance()
					.getResultObject(
							"AccountAttachments",
							new Criteria(
									Column.getColumn("AccountAttachments",
											"ATTACHMENTID"), attachmentId,
									QueryConstants.EQUAL), "TODISPLAY");
			// The looked-up value is put as returned, so a missing row yields whatever
			// getResultObject gives back.
			entityJSON.put("toDisplay", toDisplay);
		}

	}
}
