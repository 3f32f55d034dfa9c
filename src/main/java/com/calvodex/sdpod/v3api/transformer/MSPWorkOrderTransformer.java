/*
 * After the base work order transform, the bean is handed to MSPWorkOrderValidationUtil, which
 * removes billing details when they are not allowed. The cast requires every bean passed here to
 * be an MSPWorkOrder, or it throws ClassCastException.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPWorkOrderTransformer extends WorkOrderTransformer
{
       private static Logger logger = Logger.getLogger(MSPWorkOrderTransformer.class.getName());
	public MSPWorkOrderTransformer(Entity entity)
	{
	       super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson , ListInfo listInfo , Map additionalInfo , NavigationInfo navInfo) throws Exception
	{
		 super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		 MSPWorkOrder woBean = (MSPWorkOrder)entityJson;
		 MSPWorkOrderValidationUtil.getInstance().removeBillingDetailsIfNotAllowed(woBean);
	}
}
