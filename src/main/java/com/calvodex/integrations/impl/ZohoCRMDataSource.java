/*
 * Reads Zoho CRM contacts or accounts changed since the last sync and turns the returned JSON into
 * records. getParameters adds the last sync time as a lastModifiedTime parameter. process parses
 * the response text and walks from response to result, then to the Contacts or Accounts object,
 * its rows, and each row's FL fields, building RecordImpl entries in a RecordHolder.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCRMDataSource extends HttpDataSourceImpl implements DataSource {

    public static final String QUESTION = "?";
    private static Logger logger = Logger.getLogger(ZohoCRMDataSource.class.getName());
    private IntegrationContext context = null;

    public ZohoCRMDataSource(IntegrationContext context) {
        super(context);
        this.context= context;
        
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();

    }

    @Override
    public Map getParameters() {
        Map hm = super.getParameters();

        // last sync time is in milliseconds
        Long lastSyncmillis = context.getModule().getLastSyncTime();
        
        // get milliseconds to date
        String dateFormat = "yyyy-MM-dd HH:mm:ss";

        // The millisecond timestamp is formatted in the JVM's default time zone; for example, 0
        // gives "1970-01-01 00:00:00" when that zone is UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastSyncmillis);
        
        String lastSync = simpleDateFormat.format(calendar.getTime());

        hm.put("lastModifiedTime",lastSync);
        

        return hm;  
    }   

    @Override
    public RecordHolder process(String stringOutput) throws Exception {
        logger.log(Level.INFO, "Raw Data is :" + stringOutput);
        JSONObject jsonOutput = readJSONFromString(stringOutput);

        RecordHolder recordHolder = parseCRMJSONToRecord(jsonOutput);

        return recordHolder;
    }
    
    private RecordHolder parseCRMJSONToRecord(JSONObject json) throws JSONException {
        RecordHolder recordHolder = new RecordHolder();
        // A payload without a response key gives an empty holder; one with response but no result
        // throws JSONException.
        if (json.has("response")) {
            JSONObject response = json.getJSONObject("response");//No i18n
            logger.log(Level.INFO,"The response is: "+response);
            JSONObject result = response.getJSONObject("result");
            logger.log(Level.INFO,"The result is: "+result);
            logger.log(Level.INFO,"has no contacts:"+result.has("Contacts"));
            JSONObject moduleJson = null;
            // Contacts takes precedence over Accounts; if neither exists, getJSONObject throws
            // JSONException.
            if(result.has("Contacts"))
              moduleJson = result.getJSONObject("Contacts");//No i18n
            else
              moduleJson = result.getJSONObject("Accounts");//No i18n  
            logger.log(Level.INFO,"The contacts is: "+moduleJson);
            if (moduleJson.has("row")) {
                Object rowObject =  moduleJson.get("row");
                JSONArray rowArray = new JSONArray();
                // A single row can arrive as an object rather than an array, so both shapes are
                // normalised into one array before the loop.
                if(rowObject instanceof JSONArray){
                    rowArray = (JSONArray)rowObject;
                    }                
                else {
                    JSONObject jsonObject = (JSONObject)rowObject;
                    rowArray.put(jsonObject);                
                }
                logger.log(Level.INFO,"The rowArray is: "+rowArray);
                for(int i=0; i < rowArray.length(); i++) {
                    JSONObject row = rowArray.getJSONObject(i);
                    
                    RecordImpl record = new RecordImpl();
                    
                    // Each record gets the row number as RowID, then one entry per FL field from
                    // its val and content; FL must be an array. For example,
                    // {"no":"1","FL":[{"val":"Account Name","content":"North"}]} yields RowID 1
                    // and Account Name North.
                    record.put("RowID", row.getString("no"));//No i18n
                    JSONArray FL = row.getJSONArray("FL");
                    for(int j=0; j < FL.length(); j++){
                        
                        JSONObject fieldObject = FL.getJSONObject(j);    
                        
                        logger.log(Level.INFO,"=================================================================");
                        String key = fieldObject.getString("val");
                        String value = fieldObject.getString("content");
                        logger.log(Level.INFO,"key:::"+key+"value:::::::"+value);
                        record.put(key, value);
                        logger.log(Level.INFO,"=================================================================");
                    }
                    recordHolder.add(record);
                }             
            } else {
                logger.log(Level.INFO,"has no contacts:"+result.has("Contacts"));
            }        
        }
        return recordHolder;
    }

    public JSONObject readJSONFromString(String jsonText) throws IOException, JSONException {

        // Leading and trailing whitespace is trimmed before parsing; a null text throws
        // NullPointerException at trim.
        JSONObject json = new JSONObject(jsonText.trim());
        return json;
    }

    @Override
    public void cleanUp() throws Exception {
    }
}
