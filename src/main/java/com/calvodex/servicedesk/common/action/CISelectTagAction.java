/*
 * Answers an asset picker with JSON: execute reads searchText and an optional userID, gets grouped
 * results from constructJSONData, and writes them as plain JSON or wrapped in a JSONP callback.
 * The result is an array of up to two groups, each {text, children:[{id, text}]}. One group holds
 * the given user's assets filtered by the search text. The other holds all other matching assets,
 * for technicians, or for requesters when SHOWWSOFREQINSS is false.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class CISelectTagAction extends Action{
    private static Logger logger=Logger.getLogger(CISelectTagAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping,ActionForm f,HttpServletRequest req,
                                 HttpServletResponse res) throws Exception {
        String searchText		=		req.getParameter("searchText");
        Long userID			=		null;
        String userIdStr		=		req.getParameter("userID");
        if( userIdStr		!=		null)
        {
            try{
                // An unparsable userID is left null, which skips the user-assets group.
                userID			=		new Long(userIdStr);
            }catch(Exception ex){
                    //Do nothing
            }
        }
        res.setContentType("application/json");
	res.setCharacterEncoding("UTF-8");
	// Each asterisk is escaped with a backslash before searching, e.g. "a*b" becomes "a\*b".
	if(searchText.contains("*")){
            searchText = searchText.replaceAll("\\*","\\\\*");
        }
        PrintWriter out = null;
        try
        {
            out = res.getWriter();
            JSONArray returnObj = constructJSONData(searchText , userID, req);
            String callback = req.getParameter("callback");
            if(callback != null){
                // only identifier characters are allowed in the JSONP callback name
                callback = callback.replaceAll("[^\\w.$]", "");
            }
            // With a callback the body becomes callbackName(jsonArray); without one it is the bare
            // array.
            out.print(callback == null ? returnObj.toString() : callback + "(" + returnObj.toString() + ")");
        }
        catch(Exception ex)
        {
            // Any failure is sent as a 500 with the exception message; every path returns null, so
            // Struts forwards nowhere.
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,ex.getMessage());
            return null;
        }
        finally
        {
            if(out != null){
                out.close();
            }
        }
        return null;
    }
    
    private JSONArray constructJSONData(String searchText,Long userID,HttpServletRequest req)
    {
        JSONArray toReturn			=		new JSONArray();
        JSONArray userAssets			=		new JSONArray();
        JSONArray allAssets			=		new JSONArray();
        SDResourceBundle bnd			=		null;
        String id				=		"id";
        String text				=		"text";
        String singleQuote			=		"'";
        String htmlCodeForQuote			=		"&quot;";
        String children				=		"children";        
            
        try
        {
            bnd					=		new SDResourceBundle(req);
            logger.log(Level.FINE,"User ID "+userID+ " Name "+ServiceDeskUtil.getInstance().getUserName(userID)+ " Search Text "+searchText);
            
            Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
            String userType = ServiceDeskUtil.getInstance().getUserType(loggedInUserId);
            // When this setting is true, requesters get only their own assets and no all-assets
            // group.
            boolean restrictOtherAssetToRequester				=		(Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
            
            if(userID != null){
				LinkedHashMap<Long,String>	userAssetsMap	=		HdCMDBUtil.getInstance().getAssetCIsByUser(userID);
				// A null or empty search lists all of the user's assets; otherwise the match is a
				// case-insensitive substring, e.g. "lap" matches "Dell Laptop".
				boolean isShowAllUserAssets					=		(searchText == null || "".equals(searchText));
				
				if(!userAssetsMap.isEmpty()){
					Iterator<Long> uaItr					=		userAssetsMap.keySet().iterator();
					while(uaItr.hasNext()){
						Long uaKey							=		uaItr.next();
						String uaName						=		userAssetsMap.get(uaKey);
						JSONObject uaObj						=		new JSONObject();
						uaObj.put(id,uaKey);
						uaObj.put(text,uaName);
						if(isShowAllUserAssets){
							userAssets.put(uaObj);
						}
						else{
							if(uaName.toLowerCase().contains(searchText.toLowerCase()))
							{
								userAssets.put(uaObj);
							}
						}
					}	
					// The group is added only if at least one asset survived the filter; its label
					// comes from the resource bundle.
					if(userAssets.length() > 0 ){
						
						JSONObject userObj			=		new JSONObject();
						userObj.put(text,bnd.getString("sdp.requests.selectasset.userasset.option.text"));
						userObj.put(children,userAssets);
						toReturn.put(userObj);
					}
				}
			}
            // Users who are neither requesters nor technicians get no all-assets group.
            if(("Requester".equalsIgnoreCase(userType) && !restrictOtherAssetToRequester) || ("Technician".equalsIgnoreCase(userType))){
            
				// The all-assets group is queried only with non-empty search text, passing the
				// user id, which may be null.
				if((searchText != null) && !("".equals(searchText))){
           
					LinkedHashMap<Long,String> allAssetsMap	=		HdCMDBUtil.getInstance().getAllNonUserAssetCIs(userID,searchText);

					if(!allAssetsMap.isEmpty()){
						Iterator<Long> aaItr				=		allAssetsMap.keySet().iterator();
						while(aaItr.hasNext()){
							Long aaKey						=		aaItr.next();
							String aaName					=		allAssetsMap.get(aaKey);
							JSONObject aaObj					=		new JSONObject();
							aaObj.put(id,aaKey);
							aaObj.put(text,aaName);
							allAssets.put(aaObj);
						}
						if(allAssets.length() > 0 ){
							JSONObject allObj				=		new JSONObject();
							allObj.put(text,bnd.getString("sdp.inventory.assets.all"));
							allObj.put(children,allAssets);
							toReturn.put(allObj);
						}
					}
				}
            }
        }
        catch(Exception ex)
        {
            // Exceptions are printed and swallowed, so the caller gets whatever groups were built
            // before the failure.
            ex.printStackTrace();
        }
        return toReturn;
    }
}
