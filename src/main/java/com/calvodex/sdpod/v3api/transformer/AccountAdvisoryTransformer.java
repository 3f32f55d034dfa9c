/*
 * Runs the base transform on account advisory JSON, then removes added_by and show_to_requester
 * for any user whose roles lack ViewAccounts.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class AccountAdvisoryTransformer extends EntityTransformer {

	private static Logger logger = Logger
			.getLogger(AccountAdvisoryTransformer.class.getName());

	public AccountAdvisoryTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,
			ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The base transform runs first, so the removals below act on its finished output.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if (!ServiceDeskUtil.getInstance().isUserContainsRole(
				"ViewAccounts")) {
			entityJson.remove("added_by");
			entityJson.remove("show_to_requester");
		}
	}

}
