/*
 * Carries per-call lifecycle state as a mutable bean of plain fields with getters and setters. It
 * also holds a history DataObject that is built lazily and collects rows one at a time through
 * addRowToHistoryDO. toMap and toString give a reflective dump of the fields for logging. Most
 * fields start as null, templateIds starts as an empty list, and the flags start false.
 */
package com.calvodex.sdpod.v3api.utils.lifecycle;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleTransientObject {
	
	private static Logger logger = Logger.getLogger(LifeCycleTransientObject.class.getName());

	/**
	 * Builds on toMap and drops the static logger entry, so the output lists only instance fields;
	 * removing a key that is not in the map leaves it unchanged.
	 */
	public String toString(){
		HashMap transMap = toMap();
		transMap.remove("logger");
		transMap.remove("oldDataObject");
		return transMap.toString();
	}
	
	/**
	 * Reads each field declared directly on LifeCycleTransientObject into a map of field name to
	 * current value. Subclass fields are not read, because it uses the class literal rather than
	 * getClass(). The static logger is included, because Field.get ignores the instance for static
	 * fields. Private fields are readable without setAccessible because the caller is the
	 * declaring class. On any exception the error is logged and the map filled so far is returned.
	 */
	public HashMap toMap(){
		HashMap transMap = new HashMap();
		try{
			Field[] currentFieldList = LifeCycleTransientObject.class.getDeclaredFields();
			for (Field durinField : currentFieldList) {
				transMap.put(durinField.getName(), durinField.get(this));
			}
		}catch (Exception e){
			logger.log(Level.SEVERE,"Exception occured while converting LifeCycleTransientObject to HashMap");
			e.printStackTrace();
		}
		return transMap;
	}

    private String lifeCycleModule="";

    public String getLifeCycleModule() {
        return lifeCycleModule;
    }

    public void setLifeCycleModule(String lifeCycleModule) {
        this.lifeCycleModule = lifeCycleModule;
    }

    private JSONArray templateAssociations = null;
    public JSONArray getTemplateAssociations()
    {
        return this.templateAssociations;
    }
    public void setTemplateAssociations(JSONArray templateAssociations)
    {
        this.templateAssociations = templateAssociations;
    }
    private String convenienceOperation = null;
    public String getConvenienceOperation()
    {
        return this.convenienceOperation;
    }
    public void setConvenienceOperation(String convenienceOperation)
    {
        this.convenienceOperation = convenienceOperation;
    }
    private JSONObject allowedValues = null;
    public JSONObject getAllowedValues()
    {
        return this.allowedValues;
    }
    public void setAllowedValues(JSONObject allowedValues)
    {
        this.allowedValues = allowedValues;
    }
    private boolean skipAllowedValuesCheckInGET = false;
    public void setSkipAllowedValuesCheckInGET(boolean skipAllowedValues){
        this.skipAllowedValuesCheckInGET = skipAllowedValues;
    }
    public boolean getSkipAllowedValuesCheckInGET(){
        return skipAllowedValuesCheckInGET;
    }
    /**
     * Starts as an empty list rather than null, so callers can add to it directly; the setter may
     * still replace it with null.
     */
    private ArrayList<Long> templateIds = new ArrayList<>();
    public ArrayList<Long> getTemplateIds()
    {
        return this.templateIds;
    }
    public void setTemplateIds(ArrayList<Long> templateIds)
    {
        this.templateIds = templateIds;
    }
    private EntityOrRelationshipResponse response = null;
    public EntityOrRelationshipResponse getResponse()
    {
        return this.response;
    }
    public void setResponse(EntityOrRelationshipResponse response)
    {
        this.response = response;
    }
    private Boolean skipTemplateAssociationOperation = false;
    public Boolean getSkipTemplateAssociationOperation()
    {
        return this.skipTemplateAssociationOperation;
    }
    public void setSkipTemplateAssociationOperation(Boolean skipTemplateAssociationOperation)
    {
        this.skipTemplateAssociationOperation = skipTemplateAssociationOperation;
    }
    private JSONObject metainfo = null;
    public JSONObject getMetainfo()
    {
        return this.metainfo;
    }
    public void setMetainfo(JSONObject metainfo)
    {
        this.metainfo = metainfo;
    }
    private Long lifeCycleId = null;
    public void setLifeCycleId(Long lifeCycleId){
        this.lifeCycleId = lifeCycleId;
    }
    public Long getLifeCycleId(){
        return this.lifeCycleId;
    }
    private DataObject historyDO = null;
    /**
     * Creates historyDO on the first call only, so getHistoryDO returns null until a row has been
     * added. If construction or addRow fails, the exception is logged and the row is not kept, and
     * the caller gets no signal.
     */
    public void addRowToHistoryDO(Row historyRow){
        try{
            if(historyDO == null){
                historyDO = ResourcesUtil.getInstance().constructDataObject();
            }
            this.historyDO.addRow(historyRow);
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Error while adding history row", ex);
        }
    }
    public DataObject getHistoryDO(){
        return historyDO;
    }
    private boolean skipHistory = false;
    /**
     * The Boolean parameter is unboxed into a primitive field, so passing null throws
     * NullPointerException; the getter boxes it back and never returns null.
     */
    public void setSkipHistory(Boolean skipHistory){
        this.skipHistory = skipHistory;
    }
    public Boolean getSkipHistory(){
        return skipHistory;
    }
    private JSONObject detailsJson = null;
    public void setDetailsJson(JSONObject detailsJson){
        this.detailsJson = detailsJson;
    }
    public JSONObject getDetailsJson(){
        return detailsJson;
    }
	

}
