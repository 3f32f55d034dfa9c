/*
 * Keeps service desk technician accounts in step with a DC server and reads back which DC role an
 * account holds. The add, update and delete entry points each return early unless DCUtil reports
 * the server and plugin enabled. They turn user rows or form data into Properties and hand them to
 * updateSDPUserToDC. That method tests the connection, sends the fields as query parameters to the
 * plugin servlet, and reads DCStatus elements from the XML reply. Only when no error message
 * results does it set the HelpDeskCrew ISDCLOGIN flag and, when a role was sent, add an
 * authorized-role row. getDCLoginDetails and getDCRolesForUser read the assigned role back into
 * request attributes for the technician form.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCTechnicianUtil
{
	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static DCTechnicianUtil dcTechnicianUtil=null;
	private static Logger logger = Logger.getLogger(DCTechnicianUtil.class.getName());
	
	public static DCTechnicianUtil getInstance()
	{
		if(dcTechnicianUtil ==null)
			dcTechnicianUtil = new DCTechnicianUtil();
		
			return dcTechnicianUtil;
	}

	

	/**
	 * The only role names treated as DC roles. getDCRolesForUser filters by this set, and
	 * getDCRole checks it in this order, so DCAdmin wins when a request holds both roles.
	 */
	private static final String[] DC_ROLES = {"DCAdmin","DCGuest"};

	private  DCTechnicianUtil() {

	}

	/**
	 * Returns "" when the plugin is disabled, when the sync succeeds, or when any exception
	 * occurs. Otherwise it returns the localized message from updateSDPUserToDC. The compatibility
	 * check here only logs and does not stop the call.
	 */
	public String addUserDetails(HttpServletRequest req,DataObject userDO,  TechnicianDefForm technicianForm,String module) {

		String errorMessage ="";

		try {
			boolean isDCServerAndPlugInEnabled = DCUtil.getInstance().isDCSeverAndPluginEnabled();
			if (!isDCServerAndPlugInEnabled) {
				return errorMessage;
			}

			boolean isDCCompatable = DCCommonUtil.getInstance().isDCCombatable();
			if (isDCCompatable){
				logger.log(Level.INFO,"addUserDetails DC Server incompatable found **** ");
			}
		
			Properties props = new Properties();
			convertUserDetailsToProps(props,userDO ,technicianForm);
			
			errorMessage = updateSDPUserToDC(req,module,props);
             // Callers treat an empty string as "no error", so null and the remote success token
             // are both collapsed to "".
             if(errorMessage ==null || errorMessage.equalsIgnoreCase("sucess")){
			  errorMessage ="";
             }
            
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}
		return errorMessage ;
	}

	/**
	 * Every value put here must be non-null, because Properties is a Hashtable and throws
	 * NullPointerException on a null value. A userDO without an AaaLogin row, or a form with a
	 * null user name, domain, email or phone, therefore aborts into the caller's catch block.
	 */
	private void convertUserDetailsToProps(Properties props,
			DataObject userDO, TechnicianDefForm technicianForm) throws Exception {

		Row aaaUserRow = null;
		Long loginID = null;
		Long techID =null;

		if(userDO.containsTable("AaaLogin")){
			aaaUserRow = userDO.getRow("AaaLogin");
			loginID = (Long) aaaUserRow.get("LOGIN_ID");
			techID =  (Long)aaaUserRow.get("USER_ID");
		}

		props.put("userID",techID );
		props.put("loginID",loginID);
		props.put("userName", technicianForm.getUserName());
		props.put("userDomain", technicianForm.getUserDomain());

		// The password row is looked up by user ID. When none exists, password, salt and
		// createdtime are simply left out of props.
		Row aaaPassRow =getLoginPswd(techID);
		if(aaaPassRow != null){
			props.put("password", aaaPassRow.get("PASSWORD"));
			props.put("salt", aaaPassRow.get("SALT"));
			props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		}
		props.put("email", technicianForm.getEmail());
		props.put("phNumber", technicianForm.getPhone());

		// The role is added only for "on" or "true" (any case). Leaving it out is what later makes
		// updateSDPUserToDC switch the operation to "delete".
		String isEnabledDCLogin =  technicianForm.getIsEnableDCLogin();
		if(isEnabledDCLogin !=null && (isEnabledDCLogin.equalsIgnoreCase("on") || isEnabledDCLogin.equalsIgnoreCase("true"))){
			props.put("role", technicianForm.getDcRole());
		}
	}
	
	/**
	 * Unlike addUserDetails, this sends nothing when the compatibility check fails; that case only
	 * logs and returns "". oldDomainName is added only when non-null and is forwarded only for
	 * modules that carry the full profile.
	 */
	public String updateUserDetails(HttpServletRequest req,String oldDomainName,DataObject userDO,
			TechnicianDefForm technicianForm ,String module) {
		
		String statusMessage ="";

		try {
			boolean isDCServerAndPlugInEnabled = DCUtil.getInstance().isDCSeverAndPluginEnabled();
			if (!isDCServerAndPlugInEnabled) {
				return statusMessage;
			}

			boolean isDCCompatable = DCCommonUtil.getInstance().isDCCombatable();
			if (isDCCompatable) {
				logger.log(Level.INFO,"updateUserDetails DC Server compatable found **** ");
				Properties props = new Properties();
				convertUserDetailsToProps(props,userDO ,technicianForm);
				if(oldDomainName !=null){
					props.put("oldDomainName", oldDomainName);
				}
				
				statusMessage = updateSDPUserToDC(req,module,props);
				if(statusMessage ==null || statusMessage.equalsIgnoreCase("sucess")){
					statusMessage ="";
				}
			}else{
				logger.log(Level.INFO,"updateUserDetails DC Server **incompatable** found ");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}
		return statusMessage;
	}

	/**
	 * Sends one remote call per row. The props carry no role, so updateSDPUserToDC forces the
	 * operation to "delete" whatever module is passed. Status messages are discarded, and because
	 * the try wraps the whole loop, an exception skips the remaining rows.
	 */
	public void deleteUserDetails(HttpServletRequest req,List<Row> userDetailsList , TechnicianDefForm technicianForm,
			String module) {
		

		try {
			boolean isDCServerAndPlugInEnabled = DCUtil.getInstance().isDCSeverAndPluginEnabled();
			if (!isDCServerAndPlugInEnabled) {
				return ;
			}
            boolean isDCCompatable =  DCCommonUtil.getInstance().isDCCombatable();
            if(isDCCompatable){
            	logger.log(Level.INFO," deleteUserDetails DC Server incompatable found **** ");
            }
            // Each row must hold USER_ID, NAME and DOMAINNAME, as the rows returned by
            // getSDPLoginName do.
            for(int i=0; i < userDetailsList.size() ; i++){
				Row aaaLogInRow = userDetailsList.get(i);
				Properties props = new Properties();
				props.put("userID", aaaLogInRow.get("USER_ID"));
				props.put("userName", aaaLogInRow.get("NAME"));
				props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
				updateSDPUserToDC(req, module, props);
            }

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
		}

	}

	/**
	 * Returns "" when the server is not reachable, when a null reply document throws, or on any
	 * exception. It returns the license-limit message when any DCStatus reports something other
	 * than success. The local HelpDeskCrew and role tables are written only in the success case.
	 */
	public String updateSDPUserToDC(HttpServletRequest req,String module, Properties props) {
		
		String statusMessage = "";
		try
		{	
			boolean enableDCLogin=false;
			// With no role, the caller's module is overridden with "delete" and enableDCLogin
			// stays false. That false is later written to ISDCLOGIN.
			String dc_role = (String) props.get("role");
			if(dc_role !=null){
				enableDCLogin = true;
			}else{
				module ="delete";
			}
			
			/* First check Server is running or not. */
			boolean isServerRunning = false;
			// A connection test that throws is treated the same as a server that is down. The
			// elapsed time is logged either way.
			long beforeTime = System.currentTimeMillis();
			try {
				isServerRunning = DCUtil.getInstance().testDCConnection();
			} catch(Exception ex)
			{
				logger.log(Level.WARNING,"Exception ",ex);
			}
			long afterTime = System.currentTimeMillis();
			logger.log(Level.WARNING,"Time taken for checking DCServer running :- " + (afterTime - beforeTime)+ " ms");

			if(!isServerRunning)
			{
				logger.log(Level.WARNING,"----------------------------------------------------");
				logger.log(Level.WARNING,"--    DesktopCentral Server is not running ---------");
				logger.log(Level.WARNING,"----------------------------------------------------");
				return statusMessage ;
			}
				
			DCCommonUtil dcCommUtil = DCCommonUtil.getInstance();
			String servletUrl = DCPluginUtil.getInstance().getDCPluginServletURL();

			// Each addRequestParameter call returns a new URL string, so every result must be
			// reassigned to servletUrl. The API key comes from the stored application settings.
			String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "apiKey", appApiKey);


			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "action", "addPlugInUser");
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "operation", module);

			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userName", (String) props.get("userName"));
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain", (String) props.get("userDomain"));


			// Example: role "DCGuest" with module "add" sends the password, salt, createdtime,
			// email, phone, oldDomainName and role. With no role, the module becomes "delete" and
			// only userName, userDomain, userID and CallbackURL are sent. String.valueOf turns an
			// absent salt or createdtime into the text "null".
			if(module !=null && !module.equalsIgnoreCase("delete_tech_details") && !module.equalsIgnoreCase("disableLogin") &&   //NO I18N
					! module.equalsIgnoreCase("delete") && !module.equalsIgnoreCase("move_tech_to_requester"))
			{
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "password", (String) props.get("password"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "salt", String.valueOf(props.get("salt")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "createdtime", String.valueOf(props.get("createdtime")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "email", (String) props.get("email"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "phNumber", (String) props.get("phNumber"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "oldDomainName", (String) props.get("oldDomainName"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role", (String) props.get("role"));
			}
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userID", String.valueOf(props.get("userID")));
			// The callback path carries the same userID, so with a null userID it reads
			// "userID=null".
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "CallbackURL","/servlets/DCPluginServelet?action=addDCLogin&userID="+ props.get("userID"));

			URL conn_url = new URL(servletUrl);
			String contentType = "text/xml; charset=\"UTF-8\""; 
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);


			// Every DCStatus element that has a status attribute is checked. A single non-success
			// sets the message, and a later success does not clear it. Elements without the
			// attribute are ignored.
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			if (doc != null) 
			{
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("DCStatus"); //No I18N
				for (int i = 0; i <list.getLength(); ++i) {
					Node node = list.item(i);	
					if(node.getAttributes().getNamedItem("status")!= null){
						String status = node.getAttributes().getNamedItem("status").getNodeValue();
						if(status !=null && status.equalsIgnoreCase("sucess"))
						{
							logger.log(Level.WARNING,"Sucrssfully Update the userdetails to   DCServer  ");
						} else{
							statusMessage = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.dc.admin.technician.dc_license_user_limit_reached");
						}
					}
				}
			}else 
			{                
				throw new DCException("Unable to update User details .", 0);
			} 

			// Example: a successful add with role "DCAdmin" sets ISDCLOGIN true and adds the role
			// row. A successful delete sets ISDCLOGIN false and adds nothing.
			if(statusMessage  ==null || statusMessage.trim().length()==0){
				updateHelpDeskScrewTable((Long) props.get("userID"),(Long) props.get("loginID"), enableDCLogin,dc_role);
			}
		}catch(Exception e){ 
			logger.log(Level.WARNING,"Exception ",e); 
		}
		return statusMessage;
	}
	/**
	 * Updates every HelpDeskCrew row whose TECHNICIANID matches techID. When status is true, it
	 * resolves the role ID by name and the account ID by login ID, then inserts an
	 * AaaAuthorizedRole row linking them. It adds that row without first checking for an existing
	 * one, and with status false it removes no role rows.
	 */
	private void updateHelpDeskScrewTable(Long techID,Long loginID, boolean status, String dcRole) throws Exception
	{

		UpdateQueryImpl updateSql = new UpdateQueryImpl("HelpDeskCrew");  //NO I18N
		Criteria crit = new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),techID,0); //NO I18N
		updateSql.setCriteria(crit);
		updateSql.setUpdateColumn("ISDCLOGIN",status);     //NO I18N
		ResourcesUtil.getInstance().getPersistenceRemote().update(updateSql);
		if(status){
			DataObject associateRole=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), dcRole, 0);       //NO I18N
			SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("AaaRole"));                                      //NO I18N
			sql.setCriteria(c);
			sql.addSelectColumn(Column.getColumn(null, "*"));        //NO I18N
			DataObject aaaRoleTbl=DataAccessUtil.getInstance().get(sql);
			Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID,0);   //NO I18N
			DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit); //NO I18N
			Long acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID"); //NO I18N
			Long roleId = (Long)aaaRoleTbl.getValue("AaaRole", "ROLE_ID", c);   //NO I18N
			Row r_auth_role = new Row("AaaAuthorizedRole"); //No I18N
			r_auth_role.set("ACCOUNT_ID", acctID);
			r_auth_role.set("ROLE_ID", roleId);
			associateRole.addRow(r_auth_role);
			ResourcesUtil.getInstance().getPersistenceRemote().add(associateRole);
		}
	}

	/**
	 * Follows AaaLogin to AaaAccount to AaaAccPassword to AaaPassword for the given user ID. It
	 * returns null when no AaaAccPassword row matches or a query error occurs; otherwise it
	 * returns the first AaaPassword row.
	 */
	public Row getLoginPswd(Long techId) {

		try {

			SelectQueryImpl sq =new SelectQueryImpl(Table.getTable("AaaLogin"));  //NO I18N
			Join join = new Join("AaaLogin","AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2); //NO I18N
			Join join1 = new Join("AaaAccount","AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2); //NO I18N
			Join join2 = new Join("AaaAccPassword","AaaPassword", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, 2);    //NO I18N
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","USER_ID"),techId,0);  //NO I18N
			sq.addJoin(join);
			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(null,"*"));  //NO I18N
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);    //NO I18N
			if(userNameDO.size("AaaAccPassword") <=0){
				return null;
			}
			return userNameDO.getRow("AaaPassword");
		}catch(Exception e) {
			logger.log(Level.WARNING,"Exception ",e);
		}
		return null;
	}
	
	/**
	 * Prepares request attributes for the technician page. isEnableDCLogin stays "" unless the
	 * server is reachable, acctID is non-null and a DC role is found, in which case it becomes
	 * "checked" and dcRole is set. If validating the key throws, the connection test is skipped
	 * and the server counts as not running.
	 */
	public void getDCLoginDetails(Long acctID, HttpServletRequest req){
		try{
			req.setAttribute("isEnableDCLogin","");		
			boolean isServerRunning = false;
			String isAPIKeyValid = null;
			try
			{
				isAPIKeyValid = DCUtil.getInstance().requestValidateAPIKey();
				isServerRunning = DCUtil.getInstance().testDCConnection();
			} catch(Exception ex)
			{
				logger.log(Level.WARNING,"Exception ",ex);
			}
			if(isServerRunning && acctID!=null)
			{
				String dcRole =getDCRolesForUser(acctID);
				if(dcRole !=null){
					req.setAttribute("isEnableDCLogin","checked");
					req.setAttribute("dcRole",dcRole);
				}
			}
			req.setAttribute("isDCServerRunning",isServerRunning);
			// isAPIKeyValid is exposed only when the validation call returned a value.
			if(isAPIKeyValid !=null){
				req.setAttribute("isAPIKeyValid",isAPIKeyValid);
			}
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception ",e);
			req.setAttribute("isEnableDCLogin","");	
		}
	}
	
	/**
	 * Keeps only roles that are assigned to the account, belong to the current service, have no
	 * category row, and are named in DC_ROLES. It returns the NAME of the first matching AaaRole
	 * row, or null when none match.
	 */
	public String getDCRolesForUser(Long acctID) throws Exception{
		logger.entering("AssociateRoleAction","getDCRolesForUser",acctID);

		Hashtable assignedRoles = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));     //NO I18N

		//Join the AaaRole table with AaaAuthrizedRole table to get the role names
		Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1);    //NO I18N
		sq.addJoin(join);

		//Join the AaaRole table with AaaRoleToCategory table to get the roles which is not assigned to any category
		String[] baseTableColumns1 ={"ROLE_ID"};  //NO I18N
		String[] referencedTableColumns1 = {"ROLE_ID"};  //NO I18N
		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1); //NO I18N
		sq.addJoin(join1);

		Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), acctID, 0);    // Criteria for user //NO I18N
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0); //NO I18N
		crit = crit.and(serviceIDCrit);

		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory","ROLE_ID"), null,1);    //NO I18N

		crit = crit.and(criteria);	
		//Criteria for DC roles
		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), DC_ROLES, 8); //NO I18N
		crit = crit.and(sdAppRoleCrit);

		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));  //NO I18N
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));  //NO I18N
		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINEST,"SelectQuery return object is {0}", userRoles);
		String roleName =null;
		if(userRoles.size("AaaRole")>0) 
		{ 	Row row = userRoles.getRow("AaaRole");
		roleName = (String) row.get("NAME");
		} 
		logger.exiting("AssociateRoleAction","getDCRolesForUser",roleName);
		return roleName;
	}


	/**
	 * Despite the parameter name, the values are matched against AaaLogin.LOGIN_ID. The result is
	 * an empty list when the plugin is disabled or the query fails. Otherwise it holds the
	 * matching AaaLogin rows, which deleteUserDetails reads for USER_ID, NAME and DOMAINNAME.
	 */
	public List getSDPLoginName(String techIdArray[]){
		List userDetailsList= new ArrayList();
		
		try {
            boolean isDCServerAndPlugInEnabled = DCUtil.getInstance().isDCSeverAndPluginEnabled();
			if (!isDCServerAndPlugInEnabled) {
				return userDetailsList ;
			}
			SelectQueryImpl sq =new SelectQueryImpl(Table.getTable("AaaLogin")); //NO I18N
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),techIdArray,8);     //NO I18N
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin","*"));      //NO I18N
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq); //NO I18N
			if(userNameDO.size("AaaLogin") >0){       //NO I18N
				Iterator itr =userNameDO.getRows("AaaLogin");   //NO I18N
				while(itr.hasNext()){
					Row aaaloginRow =(Row)itr.next();
					userDetailsList.add(aaaloginRow);
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return userDetailsList;
	}

	/**
	 * Returns the first DC_ROLES entry the servlet container reports for the request's user, or
	 * null when the user holds none.
	 */
	public  String getDCRole(HttpServletRequest request){
		for(int i=0; i < DC_ROLES.length; i++){
			String role = DC_ROLES[i];
			if(request.isUserInRole(role)){
				return role;
			}
		}
		return null;
	}
}
