/*
 * Struts action that serves two request modules for technician API keys. For generateAPIKey it
 * checks the caller's rights and gets a new key from TechnicianKeyUtil. When that call comes from
 * the personalize page, it also stores the encrypted key with a status and a validity for the
 * given login id. The outcome goes back as a small XML document with status 200 or 201. For
 * updateAPIKey it reads a JSON body and lets through only SDAdmin or the key's own user; it then
 * maps the user id to a login id through AaaLogin and adds or updates the stored key. A finished
 * update and any other module forward to successPage.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class APIKeyGenerateAction extends Action {
	private static Logger logger = Logger.getLogger(APIKeyGenerateAction.class.getName());

	/**
	 * Every generateAPIKey path writes the response itself and returns null, which tells Struts
	 * not to forward; only updateAPIKey and unknown modules reach the successPage forward at the
	 * end.
	 */
	public ActionForward execute(ActionMapping map,ActionForm form,HttpServletRequest req,HttpServletResponse res) throws Exception{

	
		String module = req.getParameter("module");
		String callfromurl = req.getParameter("callfromurl");
		logger.log(Level.FINE,"APIKeyGenerate action is invoked, requested module is " + module);
                String techAPIKey=null;
                // In an MDH setup, a key request not made from the personalize page needs the org
                // admin role. A refusal is sent as plain text with HTTP 500 through
                // setErrorMessage, not as the XML result used below.
                if(MDHSettings.getInstance().isMDHSetup() && "generateAPIKey".equals(module) && !"personalize".equalsIgnoreCase(callfromurl) && !MDHSettings.getInstance().isOrganizationAdmin()) {
            				PrintWriter pout = res.getWriter();
            				setErrorMessage(res, pout, "Only \"Org Admin\" user alone can do this operation.");
            				pout.close();
            				return null;
				}
		if("generateAPIKey".equals(module)){
				
			
			try{
				String loginName = req.getParameter("loginName");
				String domainName = req.getParameter("domainName");
				logger.log(Level.FINE,"call to TechnicianKeyUtil for generate TechAPIKey ,call from url is "+callfromurl );
			    //check permission
				if(ServiceDeskUtil.getInstance().isAssetBuild() || ServiceDeskUtil.getInstance().isTechnician() || MDHSettings.getInstance().isOrganizationAdmin()) {
					techAPIKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(loginName,domainName);

				}else{
					generateAPIAjaxResponse((ResourcesUtil.getInstance().getResourceBundle(req)).getString("sdp.common.noprivilege"),"201",res);
					return null;
				}

				// loginid must be numeric: a missing or bad value makes Long.parseLong throw, and
				// the catch below turns that into the key-generation error with status 201.
				if("personalize".equalsIgnoreCase(callfromurl)){
					String loginid = req.getParameter("loginid");
					long loginID = Long.parseLong(loginid);
					// Storing is allowed for asset builds, for SDAdmin, or for a caller whose own
					// login id matches and for whom TechnicianKeyUtil allows key generation.
					// Passing the check simply continues to the store step.
					if(ServiceDeskUtil.getInstance().isAssetBuild() || req.isUserInRole("SDAdmin") || (ServiceDeskUtil.getInstance().getLoginId()==loginID && TechnicianKeyUtil.getInstance().isApiKeyGenAllowed() ) ){
						//update the generated key into Technician Key table
					}else{
						generateAPIAjaxResponse((ResourcesUtil.getInstance().getResourceBundle(req)).getString("sdp.common.noprivilege"),"201",res);
						return null;
					}
						if(techAPIKey!=null && !techAPIKey.equals("")){
							String apiExpiryTime = req.getParameter("expirytime");
							DataObject techKeyDO = 	TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
							// An existing key row is updated with the encrypted key, status
							// active, and a validity taken from expirytime. For example,
							// expirytime 30 stores 30L, while an empty or absent value stores -1.
							// A non-numeric value throws and ends in the 201 error.
							if(techKeyDO!=null && !techKeyDO.isEmpty()){
								Hashtable updateHash  = new Hashtable();
								updateHash.put("TECHNICIANKEY",TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
								updateHash.put("STATUS","active");
								if(apiExpiryTime!=null && !apiExpiryTime.equals("")){
									updateHash.put("VALIDITY",new Long(apiExpiryTime));
								}
								else{
									updateHash.put("VALIDITY",new Long("-1"));
								}
								TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash,techKeyDO);
								logger.log(Level.INFO," Technician API Key is updated for the loginid: "+loginID);
								
							}else{
							
								// With no row yet, the plain key and the unparsed expiry string
								// are handed to addTechnicianKeyInfo together with the login id.
								TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey,apiExpiryTime,Long.valueOf(loginID));
								logger.log(Level.INFO," Technician API Key is added for the loginid: "+loginID);
							}
							
						}
			
				}
				// On success the plain key itself is the MESSAGE of the 200 result, whether or not
				// it was stored.
				generateAPIAjaxResponse(techAPIKey,"200",res);
				return null;
								
			}catch(Exception e){
				logger.log(Level.INFO,"Error when generating Technician API KEY for login name ",e);
				generateAPIAjaxResponse((ResourcesUtil.getInstance().getResourceBundle(req)).getString("sdp.admin.tech.sdpapi.key.keygenerateerr"),"201",res);
				return null;
			}
		}
		// input_data must be a JSON object with user_id, and with apikey and validity if anything
		// is to change. A parse error is not caught here and leaves execute as an exception.
		if("updateAPIKey".equals(module)){ 
		
			String apiKey = req.getParameter("input_data");
			JSONObject jObj = new JSONObject(apiKey);
			// The caller passes when in the SDAdmin role, or when user_id equals the caller's own
			// user id; a missing user_id makes getLong throw.
			if(!req.isUserInRole("SDAdmin") && !Long.valueOf(jObj.getLong("user_id")).equals(ServiceDeskUtil.getInstance().getUserId())){
				generateAPIAjaxResponse((ResourcesUtil.getInstance().getResourceBundle(req)).getString("sdp.common.noprivilege"),"201",res);
				return null;
			}
			setTechnicianKeyInfo(jObj);
		
	    }
		return(map.findForward("successPage"));
	}
	
	
	
	/************************************************************************************************************************
	***********
	**********
	*********
	***** HTTP API
	*********
	**********
	***********
	************************************************************************************************************************/
	
	/**
	 * Adds or updates the technician's API key. If the validity is null or empty, it is stored as -1 (i.e key is never expired)
	 */
	public void setTechnicianKeyInfo(JSONObject jObj) throws Exception{
		try{	
		// optString gives an empty string for a missing apikey, so a body without a key changes
		// nothing and returns quietly.
		String techAPIKey =jObj.optString("apikey");
		if((techAPIKey!=null && !techAPIKey.equals("") && techAPIKey!=JSONObject.NULL)){
		
		// validity must be present once a key is given, because getString throws on a missing
		// field; an empty string still maps to -1 below.
		String apiExpiryTime=jObj.getString("validity");
		// The login id is null when no AaaLogin row has this user id, and it is passed on as is.
		Long loginID =getLoginIDForUserID(jObj.getLong("user_id"));
		DataObject techKeyDO = 	TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
			if(techKeyDO!=null && !techKeyDO.isEmpty()){
				Hashtable updateHash  = new Hashtable();
				updateHash.put("TECHNICIANKEY",TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
				updateHash.put("STATUS","active");
				if(apiExpiryTime!=null && !apiExpiryTime.equals("")){//No I18N
					updateHash.put("VALIDITY",new Long(apiExpiryTime));//No I18N
				}
				else{//No I18N
					updateHash.put("VALIDITY",new Long("-1"));//No I18N
				}
				logger.log(Level.FINE,"Key already present for technician. Updating");//No I18N
				TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash,techKeyDO);
				
			}else{
				logger.log(Level.FINE,"Key not present for technician. Adding");//No I18N
				TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey,apiExpiryTime,loginID);
				
			}
		}
		}
		catch(Exception e)
	     {
	       // The error is logged and thrown again, so an updateAPIKey request fails in execute
	       // instead of forwarding to successPage.
	       logger.log(Level.SEVERE,"Exception during technician add / update key in DB - Tech login id "+e.getMessage());//No I18N
	       throw e;//No I18N
	     }
		
	}
	/**
	 * Queries AaaLogin rows by USER_ID and returns the LOGIN_ID of the first row. It returns null
	 * when the result holds no AaaLogin table.
	 */
	private Long getLoginIDForUserID(Long userID) throws Exception{
            Long toReturn = null;
                SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));//No I18N
                sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
                sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),userID,0));
                DataObject dObj =DataAccessUtil.getInstance().get(sql);
                if(dObj!=null && dObj.containsTable("AaaLogin"))//No I18N
                {
                    Row row = dObj.getFirstRow("AaaLogin");//No I18N
                    toReturn = (Long) row.get("LOGIN_ID");//No I18N
                }
             
               return toReturn; 
        }
	/*************************************************************************************
	**************
	*************
	**** AJAX ResponseMessage
	*************
	**************
	*************************************************************************************/

	private void generateAPIAjaxResponse(String message, String status, HttpServletResponse response) throws Exception{
			// Content type and encoding are set before getWriter, because an encoding set after
			// the writer is taken has no effect. Status and message are written into the XML as
			// given, and closing the writer finishes the response.
			response.setContentType("text/xml");
	        response.setCharacterEncoding("UTF-8"); //No i18N
			PrintWriter pout =null;
			pout =response.getWriter();
			pout.print("<result>");
			pout.print("<STATUS>"+status+"</STATUS>");
			pout.print("<MESSAGE>"+message+"</MESSAGE>");
			pout.print("</result>");
			pout.close();
		}

	/**
	 * Does nothing for a null writer; otherwise it marks the response HTTP 500 and prints the
	 * text, leaving the caller to close the writer.
	 */
	private void setErrorMessage(HttpServletResponse res, PrintWriter pout, String errorMsg) throws Exception {
		if(pout == null) {
			return;
		}
		res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //No I18N
		pout.print(errorMsg);
	}
		
}
