/*
 * Prefixes a site's name with its owning account's name, for example "North » Main". This happens
 * only for non-internal API requests made with no account context, meaning the thread's account id
 * is null or 0. Inside an account context, and for internal or absent requests, site names pass
 * through unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Map;

public class MSPSiteEntityTransformer extends EntityTransformer {

	public MSPSiteEntityTransformer(Entity entity) {
	    super(entity);
	  }
	  @Override
	  public void transformEntityJSON(EntityBeanObject entityJSON,  ListInfo listInfo,
		      Map additionalInfo,  NavigationInfo navInfo) throws Exception
		  {
		 super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		  String siteId = entityJSON.optString("id");
		  boolean appendAccountName = false;
		  Long accountID =  AccountThreadLocal.getAccountId();
		  APIRequest request = APIContext.getAPIRequest();
			
		  if(request != null && !request.isInternalReq)
		 {
			 // A null or 0 account id means no single account is in scope, so the owning account
			 // is shown to tell sites apart.
			 if(accountID == null || Long.valueOf(0).equals(accountID))
			 {
 				 appendAccountName = true;
			 }
			 // Skips the rename when the id is null or the literal text "null", because the id
			 // must be parsed as a long to find the site's account.
			 if(appendAccountName && siteId != null && !"null".equals(siteId))
			 {
		   Long accountId =  AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId));
		   String accountName = AccountUtil.getInstance().getAccountName(accountId);
		   String siteName = entityJSON.optString("name");
		   siteName =  accountName+" "+'\u00bb'+" "+siteName;
		   entityJSON.put("name", siteName);
	      }
	 	 }
		 }
}
