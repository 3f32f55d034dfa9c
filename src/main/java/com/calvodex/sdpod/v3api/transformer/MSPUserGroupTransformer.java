/*
 * When user groups are shown under an announcement parent, each name is prefixed with its account
 * name in the form "Account » Group". This is the same format MSPAnnouncementTransformer uses for
 * its nested groups.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPUserGroupTransformer extends EntityTransformer {
	
	public MSPUserGroupTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	 public void transformEntityJSON(EntityBeanObject entityJSON,  ListInfo listInfo, Map additionalInfo,  NavigationInfo navInfo) throws Exception
	 {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		// Either a missing navInfo or a missing parent entity leaves the name unchanged. The
		// parent name is compared without regard to case.
		if (navInfo != null && navInfo.getParentEntity() !=null && "announcement".equalsIgnoreCase(navInfo.getParentEntity().getName()))
		{
			// optLong gives 0 when the group has no account, and the name lookup receives that 0.
			Long accountId = entityJSON.optLong("account");
			String accountName = AccountUtil.getInstance().getAccountName(accountId);
			String ug_name = entityJSON.optString("name");
			ug_name = accountName + " " + '\u00bb' + " " + ug_name;
			entityJSON.put("name", ug_name);
		}
	 }
}
