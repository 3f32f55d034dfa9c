/*
 * Validates Site24x7 credentials and keeps menus and configuration in step as the integration
 * entity is added or updated. testConnection runs on ADD, or on UPDATE when app_service_action
 * changed. It reads key/value credential entries from the first service action, exchanges the
 * generated code for tokens and checks the access token with a test call. It then writes both
 * tokens back into the same array and deletes the previous menus. An UPDATE whose
 * app_service_action is an empty array counts as a delete: preFunction removes menus and marks the
 * request to skip history, and Callback records a delete history entry and reloads configuration.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site24x7IntegrationHandler extends DefaultIntegrationHandler {
    
    /**
     * Sets "value" on the first entry whose "key" matches, changing the array in place. Nothing is
     * added when no key matches.
     */
    public static void setActionvalue(JSONArray act,String action_name,String value){
        int len=act.length();
                    
        for(int i=0;i<len;i++){

            JSONObject inp =  act.getJSONObject(i);
            String key = inp.getString("key");
            if(key.equals(action_name)){
                inp.put("value",value);
                break;
            }            
        }
    }
    
    /**
     * Unknown keys are ignored, a repeated key keeps its last value, and absent keys stay "".
     * client_secret and generated_code are RSA-decrypted before use, while client_id and
     * data_center are used as given. Returns false on a failed token exchange, an invalid token or
     * any exception.
     */
    public static boolean testSite24x7Connection(JSONArray cred){
        
        String client_id=""; String client_secret=""; String generated_code="";String data_center="";
        for (Object o : cred) { 
            JSONObject inp = (JSONObject) o;
            String key=inp.getString("key");
            String val =inp.getString("value");
            if(key.equals("client_id")){
                client_id=val;
            }else if(key.equals("client_secret")){
                client_secret=val;
            }else if(key.equals("generated_code")){
                generated_code=val;
            }else if(key.equals("data_center")){
                data_center=val;
            }
        }
            
        String accountsResponse ="";
        try{
            HashMap<String, String> oAuthDetails = new HashMap<>();
            oAuthDetails.put("clientId", client_id);
            oAuthDetails.put("clientSecret", SecurityUtil.getInstance().decryptDataWithRSA(client_secret));
            oAuthDetails.put("generatedCode", SecurityUtil.getInstance().decryptDataWithRSA(generated_code));
            oAuthDetails.put("dataCenter", data_center);

            accountsResponse = Site24x7API.ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE.fetchAndSetTokens(oAuthDetails);

            // The token exchange must answer exactly "success"; null or any other text fails the
            // check.
            if (accountsResponse == null || !accountsResponse.equals("success")) {
                return false;
            }

            Map connectionDetails = Site24x7API.Site24x7Connector.TEST_CONNECTION.getConnectionDetails();
            // The URL is the lookup domain for the data center followed by the test API path, and
            // the header sends the cached access token.
            connectionDetails.put("url", Site24x7API.Site24x7DomainDetails.LOOKUP.getUrl(data_center) + Site24x7API.Site24x7Connector.TEST_CONNECTION.getAPI());
            connectionDetails.put("authorization", "Zoho-oauthtoken " + Site24x7API.Site24x7OAuthRegistrationCache.getInstance().getAccessToken());

            if (!Site24x7API.Site24x7APIUtil.isValidAuthToken(connectionDetails)) {
                return false;
            }
            // Both tokens from the shared cache are written into the caller's credential array, so
            // the bean being saved carries them.
            setActionvalue(cred,"refresh_token",Site24x7API.Site24x7OAuthRegistrationCache.getInstance().getRefreshToken());
            setActionvalue(cred,"access_token",Site24x7API.Site24x7OAuthRegistrationCache.getInstance().getAccessToken());
            return true;
            
        }catch(Exception e){
            return false;
        }    
    }

    /**
     * A missing or empty app_service_action, or an UPDATE that leaves it unchanged, passes without
     * any check. Only the first service action's "actions" are tested. A failed test returns false
     * before any menus are deleted.
     */
    public boolean testConnection(APIRequest req, EntityBeanObject beanObject, Map<String, FieldDiff> diff) throws Exception {
        
        
        if(!beanObject.has("app_service_action") || beanObject.getJSONArray("app_service_action").isEmpty()){
            //delete the integation so need not validate
        }else if (req.operation.equals(EntityOperation.UPDATE) && diff.containsKey("app_service_action")) {
            
            JSONArray cred = beanObject.getJSONArray("app_service_action").getJSONObject(0).getJSONArray("actions");
            boolean isValid =  testSite24x7Connection(cred);
            if(isValid == false){
                return false;
            }
            Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(null);//delete the previous menus

        }else if(req.operation.equals(EntityOperation.ADD)){
            
            JSONArray cred = beanObject.getJSONArray("app_service_action").getJSONObject(0).getJSONArray("actions");
            boolean isValid =  testSite24x7Connection(cred);
            if(isValid == false){
                return false;
            }
            
            Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(null);//delete the previous menus
        }
        
        return true;
    }
    
    @Override
    public List<FieldDiff> transFromDiff(EntityBeanObject inputBean,List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName) {
        //An empty diff gets a name entry so that the later operations still run
        if(fieldDiffs!=null && fieldDiffs.isEmpty()){
            // The added entry has a null old value and the input name as its new value.
            fieldDiffs.add(new FieldDiff("name",null,inputBean.getString("name")));
        }
        return fieldDiffs;
    }

    /**
     * On ADD or UPDATE it first refreshes the app menus for the saved id. A delete then adds
     * history and reloads configuration. Otherwise, edited actions under "integration" trigger a
     * reload and menu sync. Every exception is swallowed.
     */
    public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject input) {
        
        try{
            JSONObject inputJson = req.inputData!=null ? req.inputData.getInputJSON() : null;
            // Only an UPDATE whose input holds an empty app_service_action array counts as a
            // delete; a missing key does not.
            boolean isDelete = EntityOperation.UPDATE.equals(operation) && inputJson!=null && inputJson.has("app_service_action") && inputJson.getJSONArray("app_service_action").isEmpty();
            
            if(operation.equals(EntityOperation.ADD)||operation.equals(EntityOperation.UPDATE)){
               //update the ME app menus
            
                IntegrationUtil.getInstance().updateMenusForMEApp(output.getLong("id"),true);
                JSONObject inpJson = req.inputData.getInputJSON();
                if(isDelete){
                    IntegrationUtil.getInstance().addHistory("delete", "Site24x7 Integration",output.getLong("id"));
                    Site24x7API.loadSite24x7Configuration();
                }else if(inpJson.has("integration")&&inpJson.getJSONObject("integration").has("app_service_action")){
                    //reload the configuration and sync menus when the service actions were edited
                    Site24x7API.loadConfigurationAndSyncMenus();
                }
            }
        }catch(Exception e){

        }
    }
    
    /**
     * Runs only for UPDATE. A delete sets the transient "skipHistory" flag and removes all menus.
     * Any is_enabled value in output is copied as text into the SITE24X7_TECH_MENU global setting.
     * Errors are printed and not rethrown.
     */
    public void preFunction(APIRequest req,EntityOperation operation,JSONObject output){
        try{
            JSONObject inputJson = req.inputData!=null ? req.inputData.getInputJSON() : null;
            boolean isDelete = EntityOperation.UPDATE.equals(operation) && inputJson!=null && inputJson.has("app_service_action") && inputJson.getJSONArray("app_service_action").isEmpty();
            
            if(operation.equals(EntityOperation.UPDATE)){
               if(isDelete){
                    req.setTransientValue("skipHistory",true);    
                    Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(null);
               }
                if(output.has("is_enabled")){
                   GlobalConfigUtil.getInstance().updateGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24x7", output.get("is_enabled").toString());
                }
            }               
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
