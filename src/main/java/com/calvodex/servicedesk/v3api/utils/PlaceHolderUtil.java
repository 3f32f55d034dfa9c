/*
 * Turns autofill strings into field values and supplies per-user default values. autoFill looks
 * for a "$(name)" token and, when a PlaceHolder is found for it, takes that holder's value for the
 * operation and field. Otherwise the raw string is used, except that on ADD, lookup fields turn it
 * into a reference bean. getInstance lazily creates one shared instance, whose methods return the
 * current user's sites, department or a worklog config flag.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceHolderUtil {

	private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtil.class.getName());

	/**
	 * Non-greedy capture stops at the first ")": for "a $(x) b $(y)" the first find yields "x".
	 */
	private static final Pattern AUTOFILL_PATTERN = Pattern.compile("\\$\\((.*?)\\)");
	private static PlaceHolderUtil instance = null;

	/**
	 * The instance is created on first call, not in a static initializer. When the service desk
	 * build check passes, the class is loaded by name instead of using this class, so the cast
	 * needs it to be a subtype. If creation throws, null is returned and the next call tries
	 * again.
	 */
	public static PlaceHolderUtil getInstance() {
		if (instance == null) {
			try {
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					instance = (PlaceHolderUtil) Class.forName("com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt").newInstance();
				}
				else {
					instance = new PlaceHolderUtil();
				}
			} catch (Exception e) {
				LOGGER.severe("PlaceHolderUtil Instantiation failed");
				e.printStackTrace();
			}
		}
		return instance;
	}


    /**
     * The token may sit anywhere in the string, since find is not anchored. If no holder is
     * resolved, the whole original string goes to the literal path.
     */
    public static Object autoFill(String placeHolderString, Field field, EntityOperation operation) throws Exception{
        PlaceHolder holder = getHolder(placeHolderString);
        Object replaceValue = null;
        if(holder != null)
        {
        	replaceValue = getReplaceValForVariable(holder, field, operation);
        }
        else
        {
        	replaceValue = getReplaceValForNonVariable(placeHolderString, field, operation);
        }
        return replaceValue;
    }
    
    //This method is used to get the replace value for the field used for normal placeholder
    public static Object getReplaceValForVariable(PlaceHolder holder, Field field, EntityOperation operation) throws Exception{
    	
    	Object replaceValue = null;
        if (holder != null) {
            replaceValue = holder.getReplaceVal(operation, field);

            // Date and datetime fields get the raw value wrapped, so a holder value v becomes
            // {"value": v}; other field types get v unchanged.
            if(field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME))){
                JSONObject dateObj = new JSONObject();
                dateObj.put("value",replaceValue);
                replaceValue = dateObj;
            }
        }
      return replaceValue;  
    }
    
    //This method is used to get the replace value for the field used for nonstandard placeholder
    public static Object getReplaceValForNonVariable(String placeHolderString, Field field, EntityOperation operation) throws Exception{
        String toReplace = placeHolderString;
        Object replaceValue = null;
       
        // On ADD, a dynamic lookup field treats the string as an id. That id is checked against
        // the allowed values, and the partial data of the referenced record becomes the value.
        if (field.isDynamicField() && (field.getRefEntityName() != null) && operation.equals(EntityOperation.ADD)) {
            //For Dynamic Fields Partial Data
            EntityBeanObject refJson = EntityBeanObject.getNewBeanObject(field.getRefEntity());
            refJson.put("id", toReplace);
            Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null, refJson, null);
            EntityBeanObject partialData = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), refId);

            replaceValue = partialData;
        } else if ((field.getRefEntityName() != null) && operation.equals(EntityOperation.ADD)) {
            // A plain lookup on ADD treats the string as a name. For "Hardware" the result is
            // {"name":"Hardware","id":<resolved id>}, and an id the check already put on the bean
            // is kept.
            String key = "name";
            String value =  toReplace;
            EntityBeanObject refJson = EntityBeanObject.getNewBeanObject(field.getRefEntity());
            refJson.put(key, value);

            //For populating id if user added name for look up field
            Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null, refJson, null);
            if(!refJson.has("id")){
                refJson.put("id", refId);
            }

            replaceValue = refJson;
        } else {
            // Any other field type, or an operation other than ADD, keeps the literal string.
            replaceValue =  toReplace;
        }
        return replaceValue;
    }

    public static PlaceHolder getHolder(String placeHolderString){
        Matcher matcher = AUTOFILL_PATTERN.matcher(placeHolderString);
        if(matcher.find()){
            return PlaceHolder.getHolder(matcher.group(1));
        }
        return null;
    }

    /**
     * A resolved holder decides for itself. A string without a leading "$" is a literal and always
     * counts as having a value. A "$" string with no holder, such as an unrecognised "$(x)", gives
     * false.
     */
    public static boolean hasValueForOperation(String placeHolderString, EntityOperation oper) {
        PlaceHolder holder = PlaceHolderUtil.getHolder(placeHolderString);
        if(holder != null)
        {
        	return holder.hasValueForOperation(oper);
        }
        else if (!placeHolderString.startsWith("$")) //For non standard placeholders
        {
        	return true;
        }
        return false;
    }

    /**
     * Returns null when the site list is null or a lookup fails. Each site id becomes a temporary
     * bean of the field's reference entity, in the order the list gives.
     */
    public Object getSitesForUser(Field field) {
        JSONArray returnObj = null;
        try {
            Long userId = SDPAPIUtil.getLoggedInUser();
            Vector<Long> sites = ServiceDeskUtil.getInstance().getSites(userId);

            if (sites != null) {
                returnObj = new JSONArray();
                EntityBeanObject bean;
                for (Long id : sites) {
                    bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
                    returnObj.put(bean);
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Exception while fetching sites for the user");
            e.printStackTrace();
        }

        return returnObj;
    }

    public Object getDepartmentForUser(Field field) {
        JSONObject returnObj = null;
        try {
            Long userId = SDPAPIUtil.getLoggedInUser();
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
            // A failure in either lookup is logged and null is returned.
            returnObj = EntityBeanUtil.getTempObject(field.getRefEntity(), deptId);
        } catch (Exception e) {
            LOGGER.severe("Exception while fetching department for the user");
            e.printStackTrace();
        }

        return returnObj;
    }
    
    /**
     * Whatever the global config returns is passed through, and false stands in when the read
     * throws.
     */
    public Object getWorklogIncludeNonOperationalHrs(Field field){
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("Include_non_operational_hours","Worklog");
        } catch (Exception e) {
            LOGGER.severe("Exception while fetching Include_non_operational_hours from Golbal Config");
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Unlike getHolder, this needs the whole string to be the token, so "x $(a)" is not a
     * placeholder.
     */
    public static boolean isPlaceholder(String val){
  	  return val.startsWith("$(") && val.endsWith(")");
    }
    
    /**
     * "$(Me)" gives "Me" by dropping the two-character prefix and the closing ")". Strings that
     * are not placeholders come back unchanged.
     */
    public static String getPlaceholderVariable(String placeholder){
  	  if(isPlaceholder(placeholder)){
  		  return placeholder.substring(2,placeholder.length()-1);
  	  }
  	  return placeholder;
    }
    
    /**
     * The id keeps the full placeholder string, while the name is the localised label looked up by
     * its bare variable.
     */
    public static JSONObject getDisplayJSON(String placeholder){
  	  JSONObject placeholderJSON = new JSONObject();
  	  placeholderJSON.put("id",placeholder);
  	  placeholderJSON.put("name",CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(getPlaceholderVariable(placeholder)));
  	  return placeholderJSON;
    }
	
	/**
	 * In this class this and the status, group and change getters below all return null.
	 * getInstance may hand out the class loaded by name instead of this one.
	 */
	public Object getPendingStatuses(Field field) {
		return null;
	}

	public Object getGroupsForUser(Field field) {
		return null;
	}
	
	public Object getCompletedStatuses(Field field) {
		return null;
	}

	public Object getCancelledStatus(Field field) {
		return null;
	}

	public Object getApprovedStatus(Field field) {
		return null;
	}
	
	public Object getUnApprovedStatus(Field field) {
		return null;
	}

	public Object getOpenStatus(Field field) {
		return null;
	}

	public Object getClosedStatus(Field field) {
		return null;
	}
	
	public Object getMyChanges(Field field) {
		return null;
	}
}
