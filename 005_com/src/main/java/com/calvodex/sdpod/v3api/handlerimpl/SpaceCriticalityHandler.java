/*
 * Serves space criticality records: allowed-value listings return only id, name and icon_name, and
 * HTML handling also runs the space default-icon step on each record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

public class SpaceCriticalityHandler extends DefaultEntityHandler {

	public SpaceCriticalityHandler(Entity entity) {
		super(entity);
	}
	
	
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"id","name","icon_name"};
	}
	
	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest)
			throws Exception {
		// The copy is taken before the parent's HTML handling runs, so the icon helper gets the
		// bean as it was on entry, plus the first SpaceCriticalitiesDefinition row.
		EntityBeanObject clonedEntityJSON = (EntityBeanObject) entityJSON.clone();
		super.handleHTMLContent(entityJSON, dobj, apiRequest);
		SpaceUtil.handleSpaceDefaultIcons(clonedEntityJSON, dobj,
				dobj.getFirstRow("SpaceCriticalitiesDefinition"), apiRequest.entity.getName());
	}
	
	

}
