/*
 * Handles requests to generate or store a technician API key, with the branch chosen by the
 * "module" request parameter. The two generate modules find the target login and check that the
 * caller is that login, an org admin, or a site admin whose sites include the target's department
 * site. They then ask TechnicianKeyUtil for a new key, and the personalize module also saves that
 * key, encrypted, with a validity. The updateAPIKey module reads JSON, applies role and site
 * checks, and writes the key through setTechnicianKeyInfo. Replies and refusals are written as a
 * small XML document with status "200" or "201", while a finished update forwards to
 * "successPage".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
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
	 * Every branch that writes to the response itself returns null, so Struts does not forward.
	 * Only a completed updateAPIKey request or an unrecognised module reaches the "successPage"
	 * forward.
	 */
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception  {

		String module = req.getParameter("module");
		logger.log(Level.FINE,"APIKeyGenerate action is invoked, requested module is " + module);
		String techAPIKey= null;
		// Under an MDH setup, only an org admin may generate keys from the admin side.
		// setErrorMessage then replaces the 400 set here with 500 and writes plain text instead of
		// XML.
		if(MDHSettings.getInstance().isMDHSetup() && "generateAPIKeyFromAdmin".equals(module) && !MDHSettings.getInstance().isOrganizationAdmin() ) {
			PrintWriter pout = res.getWriter();
			res.setStatus(400);
			setErrorMessage(res, pout, "Only \"Org Admin\" user alone can do this operation.");
			pout.close();
			return null;
		}
		else if("generateAPIKeyFromAdmin".equals(module) || "generateAPIKeyFromPersonalize".equals(module))
		{
			try {
				String loginName = req.getParameter("loginName");
				String domainName = req.getParameter("domainName");
				String loginid=req.getParameter("loginid");
				Long loginID=null;
				// A supplied loginid takes precedence, and loginName is used only as a
				// cross-check: a name that resolves to a different login is refused. A non-numeric
				// loginid throws NumberFormatException, which the catch below turns into the
				// generic error reply.
				if(loginid!=null){
					loginID=Long.parseLong(loginid);
					Long nameLoginID = (loginName != null) ? getUserIDForLoginName(loginName, domainName) : null;
					if(nameLoginID != null && !nameLoginID.equals(loginID)){
						res.setStatus(400);
						generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"), "201", res);
						return null;
					}
				}
				else{
					// Without a loginid, the login comes from the name and domain pair and is null
					// when no AaaLogin row matches.
					loginID=getUserIDForLoginName(loginName, domainName);
				}
	
				logger.log(Level.FINE,"call to TechnicianKeyUtil for generate TechAPIKey ,call from url is "+module);
	
				// A site admin is allowed only for a target who is not a portal technician and
				// whose department's site is in the caller's mapped sites. A department or site
				// lookup that yields null gives a null siteID, which fails the contains test
				// unless the vector holds a null.
				Boolean isSiteAdminAllowed = false;
				Long userID = ServiceDeskUtil.getInstance().getUserIdForLogin(loginID);
				if(userID != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !MDHUsers.getInstance().isPortalTechnician(userID)){
					Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
					Long siteID = getSiteIDForDepartment(getDeptIDForUser(userID));
					if(siteIDs.contains(siteID)){
						isSiteAdminAllowed = true;
					}
				}
				
				//Site admin checking done here
				if(!ServiceDeskUtil.getInstance().getLoginId().equals(loginID) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !isSiteAdminAllowed && userID != null){
					res.setStatus(400);
					generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"), "201", res);
					return null;
				}
				// The key is built from loginName and domainName, not from loginID. For the admin
				// module, the key is returned without being stored here.
				techAPIKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(loginName, domainName);			
					
				if("generateAPIKeyFromPersonalize".equalsIgnoreCase(module))
				{
					// Personalising is limited to the caller's own login and needs key generation
					// to be enabled.
					if ( !ServiceDeskUtil.getInstance().getLoginId().equals(loginID) || !TechnicianKeyUtil.getInstance().isApiKeyGenAllowed()){
						res.setStatus(400);
						generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"), "201", res);
						return null;						
					}
					else if(techAPIKey != null && !techAPIKey.equals(""))
					{
						// An empty or missing expirytime stores VALIDITY -1. A non-numeric value
						// makes new Long throw, which ends in the generic error reply.
						String apiExpiryTime = req.getParameter("expirytime");
						DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
						// An existing key row for the login is updated in place, so each login
						// keeps a single row; otherwise a new row is added.
						if(techKeyDO != null && !techKeyDO.isEmpty())
						{
							Hashtable updateHash = new Hashtable();
							updateHash.put("TECHNICIANKEY",TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey ));
							updateHash.put("STATUS","active");
							if(apiExpiryTime != null && !apiExpiryTime.equals(""))
							{
								updateHash.put("VALIDITY", new Long(apiExpiryTime));
							}
							else{
								updateHash.put("VALIDITY", new Long("-1"));
							}
							TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, techKeyDO);
							logger.log(java.util.logging.Level.INFO, " Technician API Key is updated for the loginid: "+loginID);
						}
						else{
							TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID);
							logger.log(java.util.logging.Level.INFO, " Technician API Key is added for the loginid: "+loginID);
						}			   	 
					}
				}
				// The plain generated key is sent as the MESSAGE with status "200".
				generateAPIAjaxResponse(techAPIKey, "200", res);
				return null;
			} catch (Exception e) {
				// Any failure in this branch gives HTTP 400 and the localized generic
				// key-generation error.
				res.setStatus(400);
				logger.log(java.util.logging.Level.INFO,"Error when generating Technician API KEY for login name ", e );
				generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.tech.sdpapi.key.keygenerateerr"), "201", res);
				return null;
			}
		}
		else if("updateAPIKey".equals(module)){
			
			try {
				
				// Under an MDH setup, only an org admin may update keys.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()){
					res.setStatus(400);
					generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"), "201", res);
					return null;
				}
				
				String apiKey = req.getParameter("input_data");
				
				JSONObject jObj = new JSONObject(apiKey);
				
				// getLong throws when user_id is missing or not numeric, which leads to the error
				// reply below.
				Long userID = jObj.getLong("user_id");
				
				// Outside MDH, a caller without SDOrgAdmin is refused if the target is a portal
				// technician, or if the caller is neither a site admin nor the target user.
				if(!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && (MDHUsers.getInstance().isPortalTechnician(userID) || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !userID.equals(ServiceDeskUtil.getInstance().getUserId())))){
					res.setStatus(400);
					generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"), "201", res);
					return null;
				}
				
				// A site admin is also limited to targets whose department site is among the
				// caller's mapped sites.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
					Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
					Long siteID = getSiteIDForDepartment(getDeptIDForUser(userID));
					if(!siteIDs.contains(siteID)){
						res.setStatus(400);
						generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"), "201", res);
						return null;					
					}
				}
				
				// On success nothing is written to the response, so control goes on to the
				// successPage forward.
				setTechnicianKeyInfo(jObj);
			} catch (Exception e) {
				res.setStatus(400);
				logger.log(java.util.logging.Level.INFO,"Error when updating the Technician API KEY for the user", e.getMessage() );	
				generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.tech.sdpapi.key.keygenerateerr"), "201", res);
				return null;
			}
		}
		return map.findForward("successPage");    	
	}
	
	/**
	 * When "apikey" is missing or empty, optString yields an empty string and nothing is stored.
	 * Otherwise "validity" must be present, because getString throws without it. For example,
	 * {"user_id":5,"apikey":"k","validity":""} stores the encrypted "k" with STATUS active and
	 * VALIDITY -1.
	 */
	public void setTechnicianKeyInfo(JSONObject jObj) throws Exception {
		try{

			String techAPIKey = jObj.optString("apikey");

			if(techAPIKey != null && !techAPIKey.equals("") && techAPIKey != JSONObject.NULL)
			{
				String apiExpiryTime = jObj.getString("validity");
				// loginID is null when no AaaLogin row exists for the user.
				Long loginID = getLoginIDForUserID(jObj.getLong("user_id"));
				DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
				if(techKeyDO != null && !techKeyDO.isEmpty())
				{
					Hashtable updateHash = new Hashtable();
					updateHash.put("TECHNICIANKEY",TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey ));
					updateHash.put("STATUS","active");
					if(apiExpiryTime != null && !apiExpiryTime.equals(""))
					{
						updateHash.put("VALIDITY", new Long(apiExpiryTime));
					}
					else{
						updateHash.put("VALIDITY", new Long("-1"));
					}
					logger.log(Level.FINE,"Key already present for technician. Updating");
					TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, techKeyDO);
				}
				else{
					logger.log(Level.FINE,"Key not present for technician. Adding");
					TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID);
				}			   	 
			}    	
			
		}catch(Exception e){
			// The exception is logged and rethrown, so the caller's catch still sends the error
			// reply.
			logger.log(Level.SEVERE,"Exception during technician add / update key in DB - Tech login id "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns LOGIN_ID from the first AaaLogin row for the user, or null when the DataObject lacks
	 * the table.
	 */
	private Long getLoginIDForUserID(Long userID) throws Exception
	{
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && (dObj.containsTable("AaaLogin")))
		{
			Row row = dObj.getFirstRow("AaaLogin");
			toReturn = (Long) row.get("LOGIN_ID");
		}
		return toReturn;
	}

    /**
     * message and status are placed in the result element exactly as given. Closing the writer
     * completes the body, so nothing more can be written afterwards.
     */
    private void generateAPIAjaxResponse( final String message, final String status,HttpServletResponse response ) throws Exception{
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		java.io.PrintWriter pout = response.getWriter();
		pout.print("<result>");
		pout.print("<STATUS>" +status+ "</STATUS>");
		pout.print("<MESSAGE>" +message+ "</MESSAGE>");
		pout.print("</result>");
		pout.close();
    }
    
	/**
	 * Sets status 500 and prints the text as is. A null writer leaves the response untouched.
	 */
	private void setErrorMessage(HttpServletResponse res, PrintWriter pout, String errorMsg) throws Exception
	{
		if(pout == null)
			return;
		res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		pout.print(errorMsg);
	}
    
	public Long getUserIDForLoginName(String loginName,String domainName) throws Exception
	{
		Long toReturnID = null;
		// A missing domain, or the literal text "null" from a request, is matched as "-". For
		// example, loginName "jdoe" with no domain looks up NAME jdoe and DOMAINNAME "-".
		if(domainName == null || "null".equals(domainName))
		{
			domainName = "-";
		}
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sql.addSelectColumn(Column.getColumn("AaaLogin","*"));
		Criteria cri = new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && (dObj.containsTable("AaaLogin")))
		{
			Row row = dObj.getFirstRow("AaaLogin");
			// With more than one match, only the first row's LOGIN_ID is used. The result is null
			// when nothing matches.
			toReturnID = (Long) row.get("LOGIN_ID");
		}
		return toReturnID;
	}
    
	/**
	 * Reads the department from the cached user DataObject and uses the first UserDepartment row,
	 * or returns null if that table is absent.
	 */
	public Long getDeptIDForUser(Long userID) throws Exception {
		Long toReturn = null;
		DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(dObj != null && (dObj.containsTable("UserDepartment")))
		{
			Row row = dObj.getFirstRow("UserDepartment");
			toReturn = (Long) row.get("DEPTID");
		}
		return toReturn;
	}

	/**
	 * Left-joins DepartmentDefinition, SiteDefinition and SDOrganization with no criteria, running
	 * a fresh query on every call.
	 */
	public DataObject getDepartmentSiteCache() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("DepartmentDefinition");
		tableNames.add("SiteDefinition");
		tableNames.add("SDOrganization");
		boolean[] isLeftJoins = new boolean[tableNames.size()];
		Arrays.fill(isLeftJoins, true);
		SelectQuery sql = QueryConstructor.get(tableNames,isLeftJoins,null);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	
	public Long getSiteIDForDepartment(Long deptID) throws Exception {
		Long toReturn = null;
		DataObject dObj = getDepartmentSiteCache();
		if(dObj != null && dObj.containsTable("DepartmentDefinition")){
			// The department row is picked in memory from the joined result. A department without
			// SITEID, or with no row at all, yields null.
			Row row = dObj.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptID,QueryConstants.EQUAL));
			if(row != null && row.get("SITEID") != null){
				toReturn = (Long) row.get("SITEID");
			}
		}
		return toReturn;
	}
    
}
