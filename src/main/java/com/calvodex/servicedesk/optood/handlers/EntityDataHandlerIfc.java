package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//Contract for entity data migration handlers from On-Premise to On-Demand. Each entity type can be handled individually by implementing this interface.
public interface EntityDataHandlerIfc {

    //Initializes the handler with the entity details and the core migration configuration
    public void init(EntityDetailsForm ed, OPtoODCoreConfig cc) throws Exception;

    //Plural name of the entity
    public String getPluralName() throws Exception;

    //Name of the entity in the JSON data
    public String getEntityJsonName() throws Exception;

    //Get the module map containing the details of UDF modules
    public Map getUdfModuleMap() throws Exception;

    //Check if current entity has any UDF fields to migrate
    public boolean hasUDFFields() throws Exception;

    //Get the criteria needed to extract UDF fields in the migration data fetch query
    public Criteria getUDFCriteria() throws Exception;

    //Count the number of entity data members to be migrated
    public Long getTotalCount() throws Exception;

    //Get the list of primary keys of the next batch of entity data rows
    public ArrayList<Long> getNextBatch() throws Exception;

    //Get the primary key values of the sub-entities of the given parent entity
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm parentEntityDetails) throws Exception;

    //Read the data of the given entity and return it as JSON
    public JSONObject getData(EntityDetailsForm entityDetails) throws Exception;

    //Transform the entity data in terms of value changes as well as attribute name changes
    public JSONObject getTransformedEntityData(JSONObject jsonObj) throws Exception;

    //Map of the entity attributes that need to be migrated
    public Map<String, String> getOPtoODAtrributeMap() throws Exception;

    //Fetch and set the UDF fields map
    public void setUdfFieldsMap() throws Exception;

    //Get the list of entity attributes that hold HTML content
    public ArrayList<String> getHTMLFieldNames();

    //Get metadata JSON for specific attribute and value
    public JSONObject getMetaDataJSON(String value, String attribute);

    //Pre-validation results; none by default
    default JSONArray getPreValidationResults()throws Exception
    {
        JSONArray toReturn = new JSONArray();
        return toReturn;
    }
    ArrayList<String> getODSDPSafeStrFields() throws Exception;     //Get the list of fields that should be made curated (for invalid characters etc) for migration to OD

    void handleODInvalidChars(JSONObject recordObject) throws Exception;    //Replace invalid characters for given fields.

    String convertToODSDPSafeString(String str);        //Make the given string OD compatible

    String removeInvalidCharsInUDFOptions(String key) throws Exception; //Remove invalid chars from UDF options

    /**
     * Receives a select query and returns the query used to fetch this entity's rows.
     */
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl selectQuery) throws Exception;
}
