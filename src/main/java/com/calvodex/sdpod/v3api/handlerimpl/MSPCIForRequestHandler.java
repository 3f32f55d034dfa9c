/*
 * Widens the CI search for requests when the search targets a site, so that assets shared with
 * that site's account also match. The first site.id entry in search_criteria, given either as an
 * array or as a single object, is resolved to an account. The share criteria for that account is
 * then ORed with the inherited search criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCIForRequestHandler extends CIForRequestHandler {
    
    private static Logger logger = Logger.getLogger(MSPWorkOrderHandler.class.getName());
    public MSPCIForRequestHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception{
        Criteria cri = super.getSearchCriteria(input, sq);
        JSONObject listInfo = input.getListInfo();
        if(listInfo.has("search_criteria")){
            Long accountId = null;
            // A search_criteria value that is neither an array nor an object leaves this list
            // empty, so no account is looked up.
            JSONArray searchCriteria = new JSONArray();
            if(listInfo.get("search_criteria") instanceof JSONArray){
                searchCriteria = (JSONArray)listInfo.get("search_criteria");
            }else if(listInfo.get("search_criteria") instanceof JSONObject){
                searchCriteria.put((JSONObject)listInfo.get("search_criteria"));
            }
            for (int i=0; i < searchCriteria.length();i++) {
                JSONObject crit = searchCriteria.getJSONObject(i);
                if ("site.id".equals(crit.get("field"))){
                    try{
                        // The value is parsed through its string form, so "12" and 12 both give
                        // site 12. Non-numeric text is logged and leaves accountId null.
                        Long siteId = new Long(String.valueOf(crit.get("value")));
                        accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
                    }catch(NumberFormatException nfe){
                        logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                    }
                    // The loop stops at the first site.id entry even when its value failed to
                    // parse.
                    break;
                }
            }
            if(accountId != null){
                if(cri != null){
                    cri = cri.or(MSPDeskUtil.getInstance().getShareAssetCriteria(accountId, "Resources"));
                    return cri;
                }
                cri = MSPDeskUtil.getInstance().getShareAssetCriteria(accountId, "Resources");
            }
        }
        return cri;
    }
}
