/*
 * Saves the template layout settings held as GlobalConfig rows. Each row is validated before
 * saving, and a system log entry records the input after each save.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemplateLayoutSettingsHandler extends SettingsDefaultHandler {

	private static final Logger LOGGER = Logger.getLogger(TemplateLayoutSettingsHandler.class.getName());
	
	 public TemplateLayoutSettingsHandler(SettingsEntity entity) {
	        super(entity);
	    }
	 
	 protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception
		{
		 // Each row is checked in turn, and the first invalid one throws 4001. ViewType must be
		 // CardView, PanelView or ListView. Every other parameter must be exactly "true" or
		 // "false", so a null value fails.
		 boolean isValidData = true;
		 Iterator iter = newDO.getRows("GlobalConfig");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				String paramName = (String)row.get("PARAMETER");
				String paramValue = (String)row.get("PARAMVALUE");
				if("ViewType".equals(paramName))
				{
					isValidData = ("CardView".equals(paramValue) || "PanelView".equals(paramValue) ||"ListView".equals(paramValue)); 
				}
				else
				{
					isValidData = "true".equals(paramValue) || "false".equals(paramValue);
				}
				
				if(!isValidData)
				{
					throw new SDPAPIException(4001);
				}
			}
		 
		
	}
	 
	 @Override
	 public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
	  super.saveSettings(inputData, er);
	  try {
	   // Logging happens only after the save succeeds. A logging failure is printed, not rethrown,
	   // so the save still stands.
	   ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Customize Portal Layout", "Service Catalog Layout Setting is updated.\n"+inputData.getInputJSON(), "", 2, 2);
	  }
	  catch(Exception e) {
	   e.printStackTrace();
	  }
	 }
	 
}
