/*
 * Wraps a problem's JSON data. Plain attributes are read as strings or Longs, while referenced
 * entities such as status, technician or category are read as the id inside the nested object.
 * Reference setters store a temporary object built by EntityBeanUtil for the given id, or JSON
 * NULL when the id is null. The matching getters then read the id back from that nested object.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Problem extends DynamicEntityBean{

	
	private static Logger logger = Logger.getLogger(WorkOrder.class.getName());
	/**
	 * Key for both the problem's own id and the id inside each nested reference object.
	 */
	public static final String ID = "id";

	public Long getProbelmID(){
		return getLongValue(ID);
	}

	public void setProblemID(Long problemID) {
		put(ID , problemID);
	}
	/**
	 * A missing key and JSON NULL both come back as null.
	 */
	private Object getValue(String attributeName) {
		if(has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		else {
			return null;
		}
	}
	 public Long getCategoryID(){
		 return getReferEntityID("category");
	}
	 

	 /**
	  * Resolution and workaround are read as plain values parsed to Long, not as nested references
	  * like the other ids.
	  */
	 public Long getResolutionID(){
		 return getLongValue("resolution");
	}
	 
	  public Long getWorkaroundID(){
		 return getLongValue("workaround");
	}
	  
	 public Long getRootCauseID(){
		 return getReferEntityID("root_cause");
	}
	 
	 public Long getUrgencyID(){
		 return getReferEntityID("urgency");
	}
	 
	 public Long getPriorityID(){
		 return getReferEntityID("priority");
	}
	 
	 public Long getImpactID(){
		 return getReferEntityID("impact");
	}
	
	 public Long getWorklogID(){
		 return getReferEntityID("worklog");
	}
	 
	 /**
	  * Returns null when the key is absent or JSON NULL; otherwise the stored value is cast to
	  * JSONArray.
	  */
	 public JSONArray getServices(){
		 return (JSONArray) getValue("affected_service");
	}
	 
	 public JSONArray getAsset(){
		 return (JSONArray) getValue("associated_asset");
	}
	 
	 public Long getTechnicianID(){
		 return getReferEntityID("technician");
	}
	 
	 public Long getSiteID(){
		 return getReferEntityID("site");
	} 
	 public Long getGroupID(){
		 return getReferEntityID("group");
	 }
	 
	 /**
	  * Reads the nested object under the attribute and returns its id. An absent reference yields
	  * null, and an id of 0 is also turned into null, so {"id":0} and a missing reference look the
	  * same to callers.
	  */
	 public Long getReferEntityID(String attributeName) {
			EntityBeanObject beanObject = getEntityBeanObject(attributeName);
			if(beanObject == null) {
				return null;
			}
			Long returnLong = beanObject.optLong(ID);
			if(returnLong!= null && new Long(0l).equals(returnLong)) {
				returnLong = null;
			}
			return returnLong;
	   }
	 
	 public void setClosedTime(Long time){
		 setValue("closed_time",time);
	 }
	 
	 public String getDescription(){
		 return getStringValue("description");
	 }

	 public void setDescription(String description){
		 setValue("description",description);
	 }


	 public void setValue(String attributeName , Object value) {
			put(attributeName , value);
	 }

		/**
		 * Converts any stored value to text, so the number 5 becomes "5".
		 */
		private String getStringValue(String attributeName) {
			Object returnVal = getValue(attributeName);
			return returnVal != null ? returnVal.toString() : null;
		}
 
		/**
		 * Parses the value's text, so both 7 and "7" become 7L. A non-numeric string throws
		 * NumberFormatException.
		 */
		private Long getLongValue(String attributeName) {
			Object value = getValue(attributeName);
			return value != null ? new Long(value.toString()) : null;
		}


		public Long getStatusID(){
			return getReferEntityID("status");
		}

		/**
		 * For every reference setter here, the entity name passed equals the attribute name.
		 */
		public void setStatusID(Long statusID){
			setReferEntityID("status" , "status" , statusID);
		}

		public void setTechnicianID(Long technicianid) {
			setReferEntityID("technician" , "technician" , technicianid);
		}



		public Long getSubCategoryID(){
			return getReferEntityID("subcategory");
		}

		public Long getItemID(){
			return getReferEntityID("item");
		}

		/**
		 * A null id stores JSON NULL, which clears the reference. Otherwise the temporary object
		 * is stored; if building it throws, the message is logged and the attribute keeps its
		 * previous value.
		 */
		private void setReferEntityID(String attributeName , String entity , Long id) {
			if(id == null) {
				put(attributeName , NULL);
			}
			else {
				try {
					put(attributeName , EntityBeanUtil.getTempObject(entity, id));
				}
				catch(Exception ex) {
					logger.log(Level.SEVERE, ex.getMessage());
				}
			}
		}

		public void setItemID(Long itemID){
			setReferEntityID("item" , "item" , itemID);
		}

		public void setGroupID(Long groupID){
			setReferEntityID("group" , "group" , groupID);
		}

		public void setSubCategoryID(Long subCategoryID){
			setReferEntityID("subcategory" , "subcategory" , subCategoryID);
		}

	 public Long getReportedByID() {
		 return getReferEntityID("reported_by");
	 }
}
