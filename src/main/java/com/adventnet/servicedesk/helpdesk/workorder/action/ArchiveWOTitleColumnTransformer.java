/*
 * Reuses the inherited link rendering for archived requests, reading request descriptions from the
 * Arc_WorkOrder table and the category from the row's CATEGORYNAME property.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.TransformerContext;

import java.util.ArrayList;
import java.util.HashMap;

public class ArchiveWOTitleColumnTransformer extends QueryLinkTransformer{

	 @Override
	 public HashMap<Long,String> getDescriptionForRequestIDs(ArrayList requestIds) throws Exception{
		 return getDescriptionForRequests(requestIds,"Arc_WorkOrder");
	 }

	 @Override
	 public String getCategoryValue(TransformerContext tableContext) {
		 return (String)tableContext.getAssociatedPropertyValue("CATEGORYNAME");
	 }
}
