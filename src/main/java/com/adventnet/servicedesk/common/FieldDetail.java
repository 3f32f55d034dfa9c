/*
 * Holds one form field's description: its name and label, its stored value and display text, its
 * type, its layout cells and its mandatory, editable, viewable and enabled flags. Instances come
 * from a JSON object, a property map or argument lists, and every constructor ends by making sure
 * the shared static typeMap is built. That map links known column names to a type class such as
 * "Pick List" or "Date/Time Field". getType and getMajorType fall back on it, and getDisplayValue
 * uses the resolved class to turn a pick-list value into its label through allowedValues. Static
 * comparators order fields by position or by UDF type, and clone gives a shallow copy.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldDetail implements Cloneable {
    
    private static Logger logger = Logger.getLogger(FieldDetail.class.getName());
    private String type;
    private String majorType;
    private String name;
    private String displayName;
    private String formName;
    /**
     * Raw stored value. getDisplayValue matches it by toString against allowed-value ids, and the
     * SITEID lookup casts it to Long.
     */
    private Object value;
    /**
     * Fallback text that getDisplayValue returns whenever no pick-list match or site name is
     * produced.
     */
    private String displayValue;
    private Object defaultValue;
    private Boolean mandatory = false;
    private Boolean editable = true;
    private Boolean viewable = true;
    private Boolean enabled = true;
    /**
     * Boxed so it can stay unset. The map constructor stores -1 when POSITION is absent, and
     * getPosition unboxes it to int for the comparators.
     */
    private Integer position;
    private int rowSpan = 1;
    private int colspan = 1;
    private int rowIndex;
    private int columnIndex;
    private Boolean isUDF = false;
    private Boolean removable = true;
    private Boolean isServiceUDF = false;
    private Long columnAliasId;
    private Integer tabIndex;
    private Boolean is_common_udf = false;
    /**
     * Entries are Strings for UDF fields and CommonListForm objects otherwise, because
     * getDisplayValue casts each entry according to isUDF.
     */
    private ArrayList allowedValues;
    private HashMap listValues;
    /**
     * Shared by all instances and filled once by initTypeMap. Keys are field names, matched
     * exactly, including case.
     */
    private static HashMap typeMap = null;

    /**
     * Keys missing from the JSON leave the field defaults in place. Like the other constructors,
     * this one calls initTypeMap.
     */
    public FieldDetail(JSONObject json) throws JSONException {
    	// DEFAULTVALUE fills value rather than defaultValue, and VIEWID becomes the name. getInt
    	// and getBoolean throw JSONException when a present key holds a value that cannot be
    	// converted.
    	if(json.has("VIEWID")){
    	   this.name = json.getString("VIEWID");
    	}
    	if(json.has("TITLE")){
    	  this.displayName = json.getString("TITLE");
    	}
    	if(json.has("TYPE")){
    	 this.type = json.getString("TYPE");
    	}
    	if(json.has("DEFAULTVALUE")){
    	 this.value = json.get("DEFAULTVALUE");
    	}
    	if(json.has("INDEX_NO")){
    	 this.position = json.getInt("INDEX_NO");
    	}
    	if(json.has("ROWINDEX")){
    	 this.rowIndex = json.getInt("ROWINDEX");
    	}
    	if(json.has("COLUMNINDEX")){
    	 this.columnIndex = json.getInt("COLUMNINDEX");
    	}
    	if(json.has("COLSPAN")){
    	 this.colspan = json.getInt("COLSPAN");
    	}
    	if(json.has("ROWSPAN")){
    	 this.rowSpan = json.getInt("ROWSPAN");
    	}
    	if(json.has("MANDATORY")){
    	 this.mandatory = json.getBoolean("MANDATORY");
    	}
    	if(json.has("EDITABLE")){
    	 this.editable = json.getBoolean("EDITABLE");
    	}
    	if(json.has("VIEWABLE")){
    	 this.viewable = json.getBoolean("VIEWABLE");
    	}
    	if(json.has("isUDF")){
    	 this.isUDF = json.getBoolean("isUDF");
    	}
    	if(json.has("isServiceUDF")){
    	 this.isServiceUDF = json.getBoolean("isServiceUDF");
    	}
    	initTypeMap();
    }
    
    /**
     * A null displayName falls back to name and a null displayValue falls back to
     * value.toString(), so value must be non-null whenever displayValue is null.
     */
    public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory) throws Exception {
        this.name = name;
        this.value = value;
        this.mandatory = mandatory;
        this.displayName = displayName == null ? name : displayName;
        this.displayValue = displayValue == null ? value.toString() : displayValue;
        initTypeMap();
    }
    
    /**
     * Applies the same fallbacks as the five-argument form. allowedValues is kept by reference, so
     * later changes to the caller's list show up in getDisplayValue.
     */
    public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory, String type, ArrayList allowedValues) throws Exception {
        this.name = name;
        this.type = type;
        this.value = value;
        this.mandatory = mandatory;
        this.displayName = displayName == null ? name : displayName;
        this.displayValue = displayValue == null ? value.toString() : displayValue;
        this.allowedValues = allowedValues;
        initTypeMap();
    }
    
    /**
     * Sets only the name, the flags and the position. type stays null, so getType answers from
     * typeMap by name.
     */
    public FieldDetail(String name, boolean mandatory, boolean edit, boolean view, int position) throws Exception {
        this.name = name;
        this.mandatory = mandatory;
        this.editable = edit;
        this.viewable = view;
        this.position = position;
        initTypeMap();             
    }
    
    public FieldDetail(String fieldID, String fieldName, String fieldType) {
    	this.name = fieldID;
    	this.displayName = fieldName;
    	this.type = fieldType;
    	initTypeMap();
    }
    
    public FieldDetail(String fieldID) {
    	this.name = fieldID;
    	initTypeMap();
    }
    
    /**
     * Each property is cast to its expected class, so a wrong class throws ClassCastException.
     * Absent keys fall back to defaults: mandatory false, the other flags true, position, rowIndex
     * and columnIndex -1, and both spans 1. Example: a map holding only FIELD_ID "STATUSID" yields
     * position -1, rowSpan 1 and mandatory false, and since type is null, getType returns "Pick
     * List".
     */
    public FieldDetail(HashMap fieldProperties) {
        type = (String) fieldProperties.get("FIELD_TYPE");        
        name = (String) fieldProperties.get("FIELD_ID");
        displayName = (String) fieldProperties.get("FIELD_NAME");
        value = fieldProperties.get("KEYVALUE");
        displayValue = (String) fieldProperties.get("VALUENAME");
        Boolean mand = (Boolean) fieldProperties.get("MANDATORY");
        Boolean edit = (Boolean) fieldProperties.get("EDITABLE");
        Boolean view = (Boolean) fieldProperties.get("VIEWABLE");
        Boolean enable = (Boolean) fieldProperties.get("ENABLED");
        Integer pos = (Integer) fieldProperties.get("POSITION");
        Integer rowSpan = (Integer) fieldProperties.get("ROWSPAN");
        Integer colspan = (Integer) fieldProperties.get("COLSPAN");
        Integer rowIndex = (Integer) fieldProperties.get("ROWINDEX");
        Integer columnIndex = (Integer) fieldProperties.get("COLUMNINDEX");
        Boolean isUDF = (Boolean) fieldProperties.get("ISUDF");
        mandatory = mand == null ? false : mand;    
        editable = edit == null ? true : edit;      
        viewable = view == null ? true : view;      
        enabled = enable == null ? true : enable;      
        position = pos == null ? -1: pos;
        this.rowSpan =  rowSpan == null ? 1: rowSpan;
        this.colspan =  colspan == null ? 1: colspan;
        this.rowIndex = rowIndex == null ? -1: rowIndex;
        this.columnIndex = columnIndex == null ? -1: columnIndex;
        this.isUDF = isUDF == null ? false: isUDF;
        initTypeMap();        
    }
    
    /**
     * The lock plus the null check mean the map is built by the first constructor to run and kept
     * for every later instance.
     */
    private static synchronized void initTypeMap() {
        if (typeMap == null) {
            typeMap = new HashMap();
            typeMap.put("STAGEID", "Pick List");
            typeMap.put("STATUSID", "Pick List");
            typeMap.put("PRIORITYID","Pick List");
            // Lower-case keys such as "group" and "technician" are separate entries from GROUPID
            // and TECHNICIANID, because lookups match the name exactly.
            typeMap.put("group", "Pick List");
            typeMap.put("GROUPID", "Pick List");
            typeMap.put("technician", "Pick List");
            typeMap.put("CATEGORYID","Pick List");
            typeMap.put("SUBCATEGORYID","Pick List");
            typeMap.put("ITEMID","Pick List");
            typeMap.put("OWNERID","Pick List");
            typeMap.put("TECHNICIANID","Pick List");
            
            //DateTime fields
            typeMap.put("SCHEDULEDSTARTTIME", "Date/Time Field");
            typeMap.put("SCHEDULEDENDTIME", "Date/Time Field");
            typeMap.put("DUEBYTIME", "Date/Time Field");
            typeMap.put("FR_DUETIME", "Date/Time Field");
            typeMap.put("DUEBYDATE", "Date/Time Field");
            // Only "Pick List" changes what getDisplayValue does; every other class in this map is
            // simply returned by getType and getMajorType.
            typeMap.put("LAST_TECH_UPDATE", "Not Editable");
            typeMap.put("REPORTEDTIME", "Date/Time Field");
            typeMap.put("CLOSEDTIME", "Date/Time Field");
            typeMap.put("ASSETID", "Multiple");
            typeMap.put("SERVICEID", "Multiple");
            
            //Others
            typeMap.put("URGENCYID","Pick List");
            typeMap.put("CHANGETYPEID","Pick List");
            typeMap.put("REQUESTTYPEID","Pick List");
            typeMap.put("IMPACTID","Pick List");
            typeMap.put("IMPACTDETAILS","Multi Line");
            typeMap.put("APPRSTATUS","Not Editable");
            typeMap.put("ORIGINATORID","Chooser");//EMAIL CHOOSER
            typeMap.put("INITIATORID","Chooser");//EMAIL CHOOSER
            typeMap.put("UDF_LONG1","Numeric Field");
            typeMap.put("UDF_LONG2","Numeric Field");
            typeMap.put("UDF_LONG3","Numeric Field");
            typeMap.put("UDF_LONG4","Numeric Field");
            typeMap.put("UDF_DOUBLE1","Decimal Field");
            typeMap.put("UDF_DOUBLE2","Decimal Field");
            typeMap.put("UDF_DOUBLE3","Decimal Field");
            typeMap.put("UDF_DOUBLE4","Decimal Field");
            typeMap.put("UDF_DATE1", "Date/Time Field");
            typeMap.put("UDF_DATE2", "Date/Time Field");
            typeMap.put("UDF_DATE3", "Date/Time Field");
            typeMap.put("UDF_DATE4", "Date/Time Field");
            typeMap.put("MODEID","Pick List");
            typeMap.put("SITEID","Pick List");
            
            
            //Request Table
            typeMap.put("LEVELID","Pick List");
            
            typeMap.put("QUEUEID","Pick List");
            
            typeMap.put("CREATEDTIME","Date/Time Field");
            typeMap.put("CREATEDDATE","Date/Time Field");
            
            //ticket Resolution Table
            
            typeMap.put("COMPLETEDTIME","Not Editable");
            typeMap.put("RESOLVEDTIME","Not Editable");
            typeMap.put("TIMESPENTONREQ","Not Editable");
            typeMap.put("RESPONDEDTIME","Not Editable");
            
            typeMap.put("CLOSURECODEID","Pick List");
            typeMap.put("CLOSURECOMMENTS","Multi Line");
            
            
            typeMap.put("CREATEDBYID","Not Editable");
            typeMap.put("EMAILCC","Not Editable");
            typeMap.put("APPROVERS","Not Editable");
            typeMap.put("SLAID","Not Editable");
            typeMap.put("DEPTID","Not Editable");
            typeMap.put("TEMPLATEID","Not Editable");
            typeMap.put("CREATEDBY","Not Editable");
            
            typeMap.put("KNOWNERROR","CheckBox");
            
            
            
            //primary Requester Info
            typeMap.put("REQUESTERID","Single Line");
            typeMap.put("EMAILID","Single Line");
            typeMap.put("CONTACTNUMBER","Single Line");
            typeMap.put("MOBILENO","Single Line");
            typeMap.put("DEPARTMENTID","Pick List");
            
            typeMap.put("CIID","Pick List");
            typeMap.put("SERVICE","Pick List");
            typeMap.put("EDITORID","Not Editable");
            
            
            
            //Change Fields
            typeMap.put("WFSTATUSID","Pick List");
            typeMap.put("WFSTAGEID","Pick List");
            typeMap.put("REASONFORCHANGEID","Pick List");
            typeMap.put("RISKID","Pick List");
            typeMap.put("CHANGEMANAGERID","Pick List");
            // This puts the same value again for a key already set above, so the mapping stays
            // "Date/Time Field".
            typeMap.put("SCHEDULEDSTARTTIME","Date/Time Field");
            
            typeMap.put("SCHEDULEDENDTIME","Date/Time Field");
            typeMap.put("TITLE","Single Line");
            typeMap.put("WORKFLOWID","Pick List");
            typeMap.put("ISRETROSPECTIVE","Boolean");
            typeMap.put("ISEMERGENCY","Single Line");
            typeMap.put("OLDSTATUS","Single Line");
            typeMap.put("DUMMY","Single Line");
            typeMap.put("ISOVERDUE","Not Editable");
        }
        
    }
        
    /**
     * Example: with type null and name "UDF_LONG1", this returns "Numeric Field"; a name missing
     * from typeMap, or a null name, gives null.
     */
    public String getType() {
       if (type == null) {
           return (String) typeMap.get(name);
        } else {
            return type;
        }
    }
    
    /**
     * majorType is assigned only here. While it is empty, a type from the listed pick-list names,
     * or "Pick List" itself, sets it to "Pick List", and any other type leaves it empty. Once it
     * is set, every later call replaces it with typeMap's entry for the field name, whatever type
     * is passed.
     */
    public void setType(String type) {
        this.type = type;
        if(majorType == null || "".equals(majorType)){
    		if("priority".equals(type) || "status".equals(type)  || "mode".equals(type) || "level".equals(type) || "technician".equals(type) || "group".equals(type) || "category".equals(type) || "subCategory".equals(type) || "item".equals(type) || "requestType".equals(type) || "impact".equals(type) || "urgency".equals(type) || "Pick List".equals(type) || "site".equals(type) || "service".equals(type)){
    			majorType = "Pick List";
    		}
    	} else {
    		majorType = (String) typeMap.get(name);
    	}
    }
    
    public String getDisplayValue() {
    	// getMajorType ignores an explicit type for non-UDF fields, so getType is the fallback
    	// when the name is not in typeMap. Example: a non-UDF field named "status" with type
    	// "status" gets null and then "status", which is not "Pick List", so displayValue is
    	// returned.
    	String type = getMajorType();
    	if(type == null){
    	 type = getType();
    	}
        if ("Pick List".equals(type)) {
            Iterator fdIter = null;
            // SITEID is resolved through the site lookup, and only when allowedValues is present.
            // Any failure there is logged and yields the stored displayValue.
            if(allowedValues!=null){
            	if(getName().equals("SITEID")){
            		try {
						return ServiceDeskUtil.getInstance().getSiteName((Long) value);
					} catch (Exception e) {
						logger.log(Level.WARNING, "site lookup failed for field " + name, e);
						return displayValue;
					}
            	}
                // Example: a non-UDF STATUSID with value 2L and an entry whose id is "2" and name
                // "Open" matches on "2".equals("2") and returns "Open"; a UDF field returns the
                // matching string itself. A null value never matches, and when nothing matches the
                // loop ends and displayValue is returned.
                fdIter = allowedValues.iterator();
                while(fdIter.hasNext()){
                    String val = null;
                    CommonListForm cf = null;
                    if(isUDF){
                        val = (String) fdIter.next();
                    }else{
                        cf = (CommonListForm) fdIter.next();
                        val = cf.getId();
                    }
                    if(value != null && val.equals(value.toString())){
                        if(isUDF){
                            return val;
                        }else{
                            return cf.getName();
                        }
                    }
                }                
            }
        }
        return displayValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }    

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }       

    /**
     * Used by both position comparators to read the sort key.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getMandatory() {
        return mandatory;
    }
    
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    
    public boolean getViewable() {
        return viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }
    
    public ArrayList getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(ArrayList allowedValues) {
        this.allowedValues = allowedValues;
    }

    public HashMap getListValues() {
        return listValues;
    }
    
    public void setListValues(HashMap listValues) {
        this.listValues = listValues;
    }
    
    public int getRowSpan() {
        return rowSpan;
    }
    
    public void setRowSpan(int rowSpan) {
        this.rowSpan  = rowSpan;
    }
    
    public int getColspan() {
        return colspan;
    }
    
    public void setColspan(int colspan) {
        this.colspan  = colspan;
    }

    public int getRowIndex() {
        return rowIndex;
    }
    
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
    
    public int getColumnIndex() {
        return columnIndex;
    }
    
    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public Boolean getIsUDF() {
        return isUDF;
    }
    
    public void setIsUDF(Boolean isUDF) {
        this.isUDF = isUDF;
    }

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
	
    public String getFormName() {
        return formName;
    }
    
    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Boolean getRemovable() {
        return removable;
    }
    
    public void setRemovable(Boolean removable) {
        this.removable = removable;
    }

    public Boolean getIsServiceUDF() {
		return isServiceUDF;
	}

	public void setIsServiceUDF(Boolean isServiceUDF) {
		this.isServiceUDF = isServiceUDF;
	}

    /** The additional field's row in ColumnAliases. */
    public Long getColumnAliasId() {
        return columnAliasId;
    }

    public void setColumnAliasId(Long columnAliasId) {
        this.columnAliasId = columnAliasId;
    }

    public Integer getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(Integer tabIndex) {
        this.tabIndex = tabIndex;
    }

    /** Whether the additional field is common to all templates (ColumnAliases.IS_COMMON). */
    public Boolean getIs_common_udf() {
        return is_common_udf;
    }

    public void setIs_common_udf(Boolean is_common_udf) {
        this.is_common_udf = is_common_udf;
    }

	/**
	 * UDF fields go through getType, so their explicit type wins; other fields answer only from
	 * typeMap by name. Example: a non-UDF "UDF_DATE1" gives "Date/Time Field" even after
	 * setType("Single Line").
	 */
	public String getMajorType() {
    	if(getIsUDF()){
    		return getType();
    	} else {
    		return (String) typeMap.get(name);
    	}
    }

	/**
	 * Builds a multi-line diagnostic dump. It calls getMajorType, so it reads typeMap, and it
	 * prints allowedValues through the list's own toString.
	 */
	@Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("\n (FieldDetail: ");
        buff.append(" [Field Name := " + name + "] ");
        buff.append("\n");
        buff.append("[Display Name := " + displayName + "] ");
        buff.append("[Field Type := " + type + "] ");
        buff.append("[Field Type Class := " + getMajorType() + "] ");
        buff.append("[Value := " + value + "] ");
        buff.append("[DisplayValue := " + displayValue + "] ");
        buff.append("[Default Value := " + defaultValue + "] ");
        buff.append("[ColSpan := " + colspan + "] ");
        buff.append("[IsUDF := " + isUDF + "] ");
        buff.append("[ServiceUDF := " + isServiceUDF + "] ");
        buff.append("\n");
        buff.append("[Mandatory := " + mandatory + "] ");
        buff.append("[Editable := " + editable + "] ");
        buff.append("[Viewable := " + viewable + "] ");
        buff.append("[Position := " + position + "] ");
        buff.append("[RowIndex := " + rowIndex + "] ");
        buff.append("[ColIndex := " + columnIndex + "] ");
        buff.append("\n");
        buff.append("[AllowedValue := " + allowedValues + " ] ");
        buff.append("\n");
        buff.append(" :FieldDetail)");
        return buff.toString();        
    }
	
	/**
	 * Comparing rather than subtracting avoids int overflow at extreme positions. Equal positions
	 * give 0, so a stable sort such as Collections.sort keeps their input order.
	 */
	public static final Comparator<FieldDetail> FIELD_POSITION_ASC = new Comparator<FieldDetail>() {
        @Override
        public int compare(FieldDetail fd1, FieldDetail fd2) {
        	int p1 = fd1.getPosition();
        	int p2 = fd2.getPosition();
        	if(p1 > p2) {
        		return 1;
        	}else if(p1 < p2) {
        		return -1;
        	} else {
        		return 0;
        	}
        }
	};
	
	/**
	 * Mirror of FIELD_POSITION_ASC: higher positions come first, and ties still return 0.
	 */
	public static final Comparator<FieldDetail> FIELD_POSITION_DESC = new Comparator<FieldDetail>() {
        @Override
        public int compare(FieldDetail fd1, FieldDetail fd2) {
        	int p1 = fd1.getPosition();
        	int p2 = fd2.getPosition();
        	if(p1 > p2) {
        		return -1;
        	}else if(p1 < p2) {
        		return 1;
        	} else {
        		return 0;
        	}
        }
	};
	
	public static final Comparator<FieldDetail> UDF_FIELD_TYPE_ASC = new Comparator<FieldDetail>() {
        @Override
        public int compare(FieldDetail fd1, FieldDetail fd2) {
        	String type1 =fd1.getType();
        	String type2 =fd2.getType();
			Hashtable tempHash = new Hashtable();
			tempHash.put("Pick List",new Integer(1));
			tempHash.put("Single Line",new Integer(2));
			tempHash.put("Multi Line",new Integer(3));
			tempHash.put("Numeric Field",new Integer(4));
			tempHash.put("Date/Time Field",new Integer(5));
			tempHash.put("Decimal Field",new Integer(6));
			tempHash.put("Numeric",new Integer(4));
			tempHash.put("Date/Time",new Integer(5));
			tempHash.put("Decimal",new Integer(6));
			
        	if(((Integer)tempHash.get(type1)).intValue() < ((Integer)tempHash.get(type2)).intValue()) {
        		return -1;
        	}else if(((Integer)tempHash.get(type1)).intValue() > ((Integer)tempHash.get(type2)).intValue()) {
        		return 1;
        	} else {
        		return 0;
        	}
        }
	};
	
	/**
	 * super.clone already copies every field, so the setter calls only reassign the same
	 * references. The copy shares value, defaultValue and the allowedValues list with the
	 * original, so adding to one list shows up in the other.
	 */
	public Object clone(){
		try {
			FieldDetail fd = null;
			fd = (FieldDetail)super.clone();
			fd.setValue(this.value);
			fd.setDefaultValue(this.defaultValue);
			fd.setMandatory(this.mandatory);
			fd.setEditable(this.editable);
			fd.setViewable(this.viewable);
			fd.setPosition(this.position);
			fd.setIsUDF(this.isUDF);
			fd.setIsServiceUDF(this.isServiceUDF);
			if(this.allowedValues != null){
				fd.setAllowedValues(this.allowedValues);
			}
			return fd;
		} catch (CloneNotSupportedException e) {
			logger.log(Level.SEVERE,"cloning failed for FieldDetail "+this, e);
			throw new InternalError("Cloning failed for FieldDetail");
		} 
    }
}
