/*
 * Creates, edits and looks up service desk users and technicians. On add, addUserDetails builds
 * the user as a CMDB CI DataObject and sets telephony columns on its HelpDeskCrew row. It then
 * writes the user, roles and technician key in one user transaction. saveUserDetails follows the
 * same path for edits and also reconciles sites, groups and the default project role inside its
 * transaction, then applies manager role and service-approver changes after the commit. The
 * remaining methods do read-side work: cached user-group membership, a phone/email requester
 * search capped at 25 rows, queue and site visibility for the logged-in technician, default
 * project role lookups with an LRU cache, and id validation for API input. A single shared
 * instance is handed out by getInstance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Extends UserAdminUtil, and several steps call back into UserAdminUtil.getInstance() for role,
 * site, group and technician-key work instead of using this object directly.
 */
public class HdUserAdminUtil extends  UserAdminUtil {

	private static Logger logger = Logger.getLogger(HdUserAdminUtil.class.getName());
	private static CacheRepository cacheRep = CacheManager.getCacheRepository();

	/**
	 * Holds the shared instance that getInstance fills on first use; it stays null until then.
	 */
	private static HdUserAdminUtil util = null;

	/**
	 * Manager role codes stored in UserManager.MANAGERROLE. setManagerRole writes a UserManager
	 * row only for codes other than MANAGERROLE_OWN_REQUEST.
	 */
	public static final Integer MANAGERROLE_OWN_REQUEST = 0;
	public static final Integer MANAGERROLE_DEPT_REQUEST = 1;
	public static final Integer MANAGERROLE_SITE_REQUEST = 2;
	public static final Integer MANAGERROLE_ALL_REQUEST = 4;

	/**
	 * Separator that getGroupName puts between a queue name and its site name.
	 */
	protected static final String COMMA = ", ";

	/**
	 * Resolves the instance lazily. It first asks ServiceDeskUtil for the class configured under
	 * USERADMIN_UTIL, which may be a subclass, and falls back to a plain HdUserAdminUtil when that
	 * lookup returns null or throws.
	 */
	public static HdUserAdminUtil getInstance() {
		if (util == null) {
			try {
				// A configured class that is not an HdUserAdminUtil fails this cast; the exception
				// is printed and the fallback below creates the default instance.
				util = (HdUserAdminUtil) ServiceDeskUtil.getUtilClassInstance("USERADMIN_UTIL", null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(util == null){
				util = new HdUserAdminUtil();
			}
		}
		return util;
	}

    /**
     * Uses "-" as the domain name and false for the export/import flag by going through the three-
     * and four-argument overloads.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType) throws Exception  {
       return addUserDetails(form, userType, "-");
    }

    public DataObject addUserDetails(RequesterDefForm form, String userType,String strDomainName) throws Exception {

        return addUserDetails( form,  userType,  strDomainName,false);

    }

	/**
	 * Add user details.
	 * @param form
	 * @param userType
	 * @throws Exception
	 */
    public DataObject addUserDetails(RequesterDefForm form, String userType,String strDomainName,boolean isExportImport) throws Exception {
		// The form is changed in place: its full name becomes the CI name and its CI type id is
		// set from the user type before the CI DataObject is built.
		logger.log(Level.FINEST,"UserAdminUtil >>> addUserDetails form:{0}   userType:{1}",new Object[]{form,userType});
        String fullName = form.getFullName();
		form.setCiName(fullName);
		// The CI type is found from the edited CI type name for userType, so the same form
		// produces different CI records for requesters and technicians.
		Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(userType));
		form.setCiTypeId(userCITypeId.toString());

		// handleAddCI only returns the DataObject here; it reaches the database later through
		// ResourcesUtil.add inside the transaction below.
		DataObject addUserDO = CMDBUtil.getInstance().handleAddCI(form,false);

		// Both branches expect the CI DataObject to already hold a HelpDeskCrew row. Telephony is
		// switched on only when CTI is enabled globally and the form asks for it; in every other
		// case the flag is written as FALSE.
		if (form instanceof TechnicianDefForm) {
    		if(HdServiceDeskUtil.getInstance().isCTIEnabled() && ((TechnicianDefForm)form).getEnableTelephony()){
            	Row r_tech = addUserDO.getRow("HelpDeskCrew");
            		r_tech.set("ENABLETELEPHONY",Boolean.TRUE);
            		r_tech.set("SIPUSER", ((TechnicianDefForm)form).getSipUser());
            		r_tech.set("EXTENSION", ((TechnicianDefForm)form).getExtension());
            		// The extension is registered before the transaction begins, so a rollback
            		// below does not undo this registration.
            		TelephonyUtil.getInstance().registerExtension(((TechnicianDefForm)form).getSipUser());
            }
            else{
            	Row r_tech = addUserDO.getRow("HelpDeskCrew");
        		r_tech.set("ENABLETELEPHONY",Boolean.FALSE);
        	}
    	}

		// Adding the user, its roles and its technician key happens in one user transaction. Any
		// exception is printed, the transaction is rolled back, and the same exception is rethrown
		// to the caller.
		try{
			ResourcesUtil.getInstance().getUserTransaction().begin();
			addUserDO = ResourcesUtil.getInstance().add(addUserDO);
			// This compares against the literal "Technician", while other methods in this class
			// test for "SDCrew", so callers must pass the matching string to get roles added.
			if ("Technician".equals(userType)) { //roles to be added only for Technician
	        					addUserDO = UserAdminUtil.getInstance().addUserRoleDetails( form, userType, addUserDO);
				// A technician key is stored only when an AaaLogin row exists, that is, only when
				// the user was given a login.
				if(addUserDO.containsTable("AaaLogin")) {
					UserAdminUtil.getInstance().setTechnicianKeyInfo(form, (Long)addUserDO.getFirstValue("AaaLogin","LOGIN_ID"));
				}
			}


			ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch(Exception ex){
			ex.printStackTrace();
			HdServiceDeskUtil.rollback("Exception occurs while adding user details");
			throw ex;
		}

        return addUserDO;
    }

	/**
	 * Add basic user details.
	 * 
	 * @param form
	 * @param fullName
	 * @param email
	 * @param loginName
	 * @param password
	 * @param domain
	 * @throws Exception
	 */
	public void setRequesterDefForm(RequesterDefForm form, String fullName, String email, String loginName, String password, String domain) throws Exception {
		// Copies only non-null arguments onto the form. Password and domain are set whenever
		// loginName is non-null, even if they are themselves null. Any exception is logged at INFO
		// and not rethrown.
		try {
			if (fullName != null)
				form.setFullName(fullName);
			if (email != null)
				form.setEmail(email);

			if (loginName != null) {
				form.setUserName(loginName);
				form.setUserPwd(password);
				form.setUserDomain(domain);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Error: {0}", e);
		}
	}
	
	

	/**
	 * Acts only for SDCrew users with a technician form. The login id is looked up from the new
	 * user's USER_ID, and no key is stored when the user has no login.
	 */
	public void checkLoginAndAddTechKey(String userType, RequesterDefForm form, DataObject addUserDO) throws Exception {
		if (userType.equals("SDCrew") && form instanceof TechnicianDefForm) {
		    Long loginID = TechnicianKeyUtil.getInstance().getLoginID((Long) addUserDO.getFirstValue("AaaUser", "USER_ID"));

		    if (loginID != null) {
		    	setTechnicianKeyInfo(form, loginID);
				}
		}
	}

	/**
	 * The approval flag is unboxed, so a null value throws NullPointerException. For approvers,
	 * the limit is -1 unless the limit type is LIMITED; for example, LIMITED with "500" stores
	 * 500.0. Existing approvers are updated and new ones are added.
	 */
	public void checkPOApprover(RequesterDefForm form, DataObject userDO, String mode) throws Exception {
		Boolean isPOApprover = form.getCanApprovePO();
		logger.log(Level.FINE, "isPOApprover : " + isPOApprover);
		Row aaaRow = userDO.getRow("AaaUser");
		Long userID = (Long) aaaRow.get("USER_ID");
		if (isPOApprover) {
			String limitType = form.getApproveLimit();
			Double limitCost = new Double(-1);
			if ("LIMITED".equals(limitType)) {
				limitCost = new Double(form.getApproveLimitValue());
			}
			if (!POUtil.isPOApprover(userID)) {
				POUtil.addApproverDetails(userID, limitCost, new Long(0), true, "test");
			} else {

				POUtil.updateApproverDetails(userID, limitCost, new Long(0), true, "test");
			}

		} else {
			if ("update".equalsIgnoreCase(mode)) {
				String[] userIDs = { userID.toString() };
				POUtil.deleteApproverDetails(userIDs);
			}
		}
	}

	/**
	 * Runs of spaces collapse to one: "  Ann   Lee " becomes "Ann Lee". The name and description
	 * are appended to operationBuf whatever the mode.
	 */
	public void setAaaUserData(RequesterDefForm form, DataObject userDO, StringBuffer operationBuf, String mode) throws Exception {
		String fullName = form.getFullName();
		if(fullName !=null) {
		fullName = fullName.trim().replaceAll(" +", " ");
		}
		String description = form.getDescription();
		operationBuf.append(" FullName: ").append(fullName).append(" Description: ").append(description);

		// Uses the existing AaaUser row if there is one, otherwise a fresh row in add mode. In
		// update mode with no AaaUser row, the variable stays null and the set below throws.
		Row aaaUserRow = null;
		if ( userDO.containsTable("AaaUser")) {
			aaaUserRow = userDO.getRow("AaaUser");
		}
		else if("add".equalsIgnoreCase(mode)){
			aaaUserRow = new Row("AaaUser");
		}
		aaaUserRow.set("FIRST_NAME", fullName);
		if (description != null) {
			aaaUserRow.set("DESCRIPTION", description);
		}
		// A new user also gets an AaaUserStatus row. Its USER_ID is read from the AaaUser row
		// after addRow, so both rows carry the same value held in the DataObject.
		if("add".equalsIgnoreCase(mode)){
			aaaUserRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
			userDO.addRow(aaaUserRow);

			Row r_user_status = new Row("AaaUserStatus");
			r_user_status.set("USER_ID", aaaUserRow.get("USER_ID"));
			r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
			userDO.addRow(r_user_status);
		}
		if("update".equalsIgnoreCase(mode)){
			userDO.updateRow(aaaUserRow);
		}
	}

	/**
	 * Picks the UserManager row and the action before looking at the role. Add mode, or update
	 * mode without an existing row, inserts a new row; update mode with a row edits it. Any other
	 * mode leaves umRow null.
	 */
	public void setManagerRole(RequesterDefForm form, DataObject userDO, String mode) throws Exception {
		Row umRow = null;
		Row aaaUserRow = userDO.getRow("AaaUser");
		Integer managerRole = form.getManagerRole();
		logger.log(Level.FINE, "managerRole : {0}", managerRole);
		boolean addMode = false;
		boolean updateMode = false;

		if ("add".equalsIgnoreCase(mode)) {
			umRow = new Row("UserManager");
			addMode = true;
		}
		else if ("update".equalsIgnoreCase(mode)) {
			if ( userDO.containsTable("UserManager")) {
				umRow = userDO.getRow("UserManager");
				updateMode = true;
			}
			else{
				umRow = new Row("UserManager");
				addMode = true;
			}	
		}


		// A non-null role other than own-request is written with the user's id. Own-request on an
		// existing row in update mode deletes that row. A null role changes nothing.
		if (managerRole != null && managerRole != MANAGERROLE_OWN_REQUEST)  {

			umRow.set("USERID", aaaUserRow.get("USER_ID"));
			umRow.set("MANAGERROLE",  managerRole);

			if (addMode) {
				userDO.addRow(umRow);
			}
			else if (updateMode) {
				userDO.updateRow(umRow);
			}
		}
		else if(managerRole != null && userDO.containsTable("UserManager") && updateMode){

			userDO.deleteRow(umRow);
			logger.log(Level.FINE, "deleting the row from UserManager");
		}

	}

	



	/**
	 * For SDCrew the form must be a TechnicianDefForm, otherwise the cast throws
	 * ClassCastException. The result is true only when provideLogin is "on", ignoring case.
	 * isAdmin is read only for logging.
	 */
	protected Boolean checkProvideLogin(RequesterDefForm form, String userType) throws Exception {
		String provideLogin = null;
		String isAdmin = null;
		if ("SDCrew".equals(userType)) {
			TechnicianDefForm tForm = (TechnicianDefForm) form;
			provideLogin = tForm.getProvideLogin();
			logger.log(Level.FINE, "provideLogin : {0}", provideLogin);
			isAdmin = tForm.getIsAdmin();// to check the admin option in the form
			logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);

			logger.log(Level.FINE, "UserAdminUtil isAdmin {0}", isAdmin);
			return provideLogin != null && "on".equalsIgnoreCase(provideLogin);
		}
		return true; // checkProvideLogin is true for requester. ProvideLogin is present only in crew form, hence returning true so that requester will get login.
	}

	


	

	/**
	 * A null or blank user name returns at once and leaves operationBuf untouched. Otherwise only
	 * the user name is appended and the DataObject is logged; userDO itself is not changed here.
	 */
	protected void setupUserAccount(String userType,RequesterDefForm form,
			DataObject userDO,
			StringBuffer operationBuf,String strDomainName,boolean isExportImport)
			throws Exception {
			String userName = form.getUserName();
			if (userName==null || userName.trim().equals("")) {
				return;
			}
			String userPwd= form.getUserPwd();
		operationBuf.append(" UserName: ").append(userName);
			Row userRow = userDO.getRow("AaaUser");
			logger.log(Level.FINE, "User DO available so far {0}",userDO);
			logger.log(Level.FINE, "Merged User DO {0}",userDO);
	}

	/**
	 * Grant roles & site associations for the user & technician.
	 * @param userType
	 * @param form
	 * @param addUserDO
	 * @throws Exception
	 */
	public void grantUserRoles(String userType, RequesterDefForm form, DataObject addUserDO) throws Exception {

		// Applies to SDCrew and Technician users with a technician form. It writes site mappings
		// and queue mappings, then replaces the account's roles, each step writing separately
		// through ResourcesUtil.
		if(userType.equals("SDCrew") || userType.equals("Technician")){
            if ( form instanceof TechnicianDefForm) {
              String[] associatedSites  = form.getAssociatedSites();
              String[] associatedQueues  = form.getAssociatedQueues();
              String isAdmin = ((TechnicianDefForm)form).getIsAdmin();

              /* start of code to handle not in any site roles*/
              TechnicianDefForm techForm = (TechnicianDefForm)form;
              String[] assignedRoles = techForm.getAssignedRoles();

              if( addUserDO.containsTable("AaaUser") && !addUserDO.isEmpty()){
				  Long createdID	=	(Long)addUserDO.getRow("AaaUser").get("USER_ID");
				  DataObject sitedObj =  null;
				  // A null site list is turned into the single token "null". setSiteAssociation
				  // treats that token as "not in any site" and maps the user to the refer sites.
				  if(associatedSites == null){
					  associatedSites = new String[]{"null"};
				  }
				  if(associatedSites != null && associatedSites.length > 0){
					  try{
						  for(int i=0;i<associatedSites.length;i++){
							  // When the user is in no site and has an account, the assigned roles
							  // are copied into an array two slots longer. The extra slots stay
							  // null, and associateRoles skips null entries.
							  if(associatedSites[i].equals("null") && getAccountID(createdID) != null ){

								  String[] expandedRoles  = new String[(assignedRoles.length)+2];
	
									  for(int j=0;j<assignedRoles.length;j++){
										  expandedRoles[j] = assignedRoles[j];
									  }
									  techForm.setAssignedRoles(expandedRoles);
								  break;
							  }
						  }
					  }catch(ServiceDeskException e){
						  logger.log(Level.INFO,"Login for the user is not present so no need to associate the not in anysite roles.");
					  }

				  // setSiteAssociation only builds the rows; they are written by the add on the
				  // next step, and nothing is written when it returns null.
				  sitedObj = setSiteAssociation(associatedSites,isAdmin,createdID);
				  }
                if(sitedObj != null) {
                    ResourcesUtil.getInstance().add(sitedObj);
                }
			  	if(associatedQueues != null){
			  		setQueueAssociation(associatedQueues , createdID);
			  	}
              }

			  // Roles are linked only when the user has an account and at least one role was
			  // assigned. Users without a login therefore get site and queue mappings but no
			  // roles.
			  Long accountID = getAccountID((Long)addUserDO.getFirstValue("AaaUser","USER_ID"));
			  if(accountID != null) {
			  	if(assignedRoles != null && assignedRoles.length > 0 ){
			  		associateRoles(accountID,techForm);
			  	}
			  }
           }//end of code to handle not in any site roles
       }
	}

	 /**
	  * Returns ROLE_ID to NAME for the account. Because the criteria is on AaaAuthorizedRole, only
	  * roles granted to acctID come back despite the left join. Hashtable refuses null keys and
	  * values.
	  */
	 protected Hashtable getAllRolesForUser(Long acctID)throws Exception{
	    	logger.entering("AssociateRoleAction","getAllRolesForUser",acctID);
	    	Hashtable roles = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));

	        Join join = new Join("AaaRole", "AaaAuthorizedRole",
	                                        new String[] {"ROLE_ID"},
	                                        new String[] {"ROLE_ID"}, Join.LEFT_JOIN);
	        sq.addJoin(join);

	        Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"),acctID, QueryConstants.EQUAL);
	        sq.setCriteria(crit);
	        //Select columns
	        sq.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
	        sq.addSelectColumn(Column.getColumn("AaaRole","NAME"));
	        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINEST,"SelectQuery return object is {0}",userRoles);

		Iterator it = userRoles.getRows("AaaRole");
		while(it.hasNext()){
			Row row = (Row)it.next();
			roles.put(row.get("ROLE_ID"),row.get("NAME"));
		}
                logger.exiting("AssociateRoleAction","getAllRolesForUser",roles);
                return roles;
	    }

	   /**
		* This method is to associate the roles.
		* @param accountID
		* @param f
		* @throws Exception
		*/
	   void associateRoles(Long accountID,TechnicianDefForm f) throws Exception
	   {
        	// Replaces the account's roles wholesale: any existing grants are deleted, then one
        	// row per valid assigned id is added. For example, {"3", "", "null", "7"} grants roles
        	// 3 and 7. availableRoles is read only for logging.
        	String[] assignedRoles =  f.getAssignedRoles();
		if(assignedRoles == null){
			return ;
		}
		logger.log(Level.FINE,"assignedRoles : {0}",assignedRoles);
		String[] availableRoles =  f.getAvailableRoles();
		logger.log(Level.FINEST,"availableRoles : {0}",availableRoles);
        	Hashtable userRoles = getAllRolesForUser(accountID);
          // The delete is issued only when the account already has roles. An assigned list with no
          // valid entries then leaves the account with no roles at all.
          if(!userRoles.isEmpty()){
    		Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"),
    	                                    accountID,
    	                                    QueryConstants.EQUAL);
    	       ResourcesUtil.getInstance().delete(crit);
    	   }
        	DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
        for(int i=0;i<assignedRoles.length;i++){
    			// Null, empty and "null" entries are skipped. Every other entry must parse as a Long.
    			if(assignedRoles[i] == null || assignedRoles[i].equals("") || assignedRoles[i].equals("null")){
				continue;
			}

            Row r_auth_role = new Row("AaaAuthorizedRole");
	    r_auth_role.set("ACCOUNT_ID",accountID);
	    // An entry that is not a number throws NumberFormatException here, before anything is
	    // added, but after the old grants were deleted.
	    r_auth_role.set("ROLE_ID",new Long(assignedRoles[i]));
            associateRole.addRow(r_auth_role);
        }
        ResourcesUtil.getInstance().add(associateRole);
    }
	 /**
	  * First deletes the user's Queue_Technician rows except those of queues in refer-configured
	  * sites (CONFIGID 4). It then adds one row per id given. Example: the user is in queue 5 of a
	  * refer site and queue 6 elsewhere, with {"8"} given; 6 is removed, 5 stays, and 8 is added.
	  */
	 DataObject setQueueAssociation(String[] associatedQueues,Object userID)throws Exception{
			// Queues of sites whose settings refer elsewhere keep their existing technician mappings
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueueDefinition"));
			sql.addJoin(new Join("QueueDefinition", "SiteConfigSettings",
					new String[]{"SITEID"},new String[]{"SITEID"},Join.LEFT_JOIN));
			Criteria crittemp=new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"),"refer",QueryConstants.EQUAL);
			crittemp=crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),4,QueryConstants.EQUAL));
			sql.setCriteria(crittemp);
			sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			DataObject queueDO = DataAccessUtil.getInstance().get(sql);
			
			ArrayList queueIDs = new ArrayList();
			for(Iterator itr=queueDO.getRows("QueueDefinition");itr.hasNext();){
				queueIDs.add(((Row)itr.next()).get("QUEUEID"));
			}
			Criteria cri = new Criteria(
			Column.getColumn("Queue_Technician", "TECHNICIANID"),
			userID, QueryConstants.EQUAL);
			// NOT_IN is added only when refer queues exist. Without them, every queue mapping of
			// the user is deleted.
			if(!queueIDs.isEmpty()){
				cri = cri.and(new Criteria(Column.getColumn(
							"Queue_Technician", "QUEUEID"), queueIDs.toArray(),
							QueryConstants.NOT_IN));
			}
			ResourcesUtil.getInstance().delete(cri);

		
		// With a null list the deletion above has still happened and the method returns null. A
		// non-numeric queue id throws NumberFormatException from parseLong.
		if(associatedQueues != null)
		{

            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            for (int i=0;i<associatedQueues.length;i++){
            	Row queue = new Row("Queue_Technician");
            	queue.set("TECHNICIANID",userID);
            	queue.set("QUEUEID",Long.valueOf(Long.parseLong(associatedQueues[i])));
            	dObj.addRow(queue);
            }
            return ResourcesUtil.getInstance().add(dObj);
		}
		return null;
	
	 }

	 /**
	  * The flag is unboxed, so null throws NullPointerException. In add mode, a failing approver
	  * add propagates. In any other mode the add is still tried, but its DataAccessException or
	  * other Exception is only logged. Unchecking removes approval only in update mode.
	  */
	 public void checkServiceApprover(RequesterDefForm form, DataObject userDO, String mode) throws Exception {
			Boolean isServiceApprover = form.getCanApproveSR();
			Row aaaRow = userDO.getRow("AaaUser");
			Long user_id = (Long) aaaRow.get("USER_ID");
			logger.log(Level.FINE, "in checkServiceApprover >>> isServiceApprover : {0} userID: {1} mode: {2}", new Object[] { isServiceApprover, user_id, mode });
			if (isServiceApprover) {
				if ("add".equalsIgnoreCase(mode)) {
					ServiceTemplateUtil.addApproverDetails(user_id, null, null, true, "test");
				} else {
					try {
						
						ServiceTemplateUtil.addApproverDetails(user_id, null, null, true, "test");
					} catch (DataAccessException dae) {
						logger.log(Level.INFO, "DataAccessException in checkServiceApprover > addApproverDetails. {0}", dae.getMessage());
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception in checkServiceApprover > addApproverDetails. {0}", e.getMessage());
					}
				}

			} else {
				if ("update".equalsIgnoreCase(mode)) {
					List<Long> users = new ArrayList<Long>(1);
					users.add(user_id);
					ServiceTemplateUtil.deleteApproverDetails(users);
				}
			}
		}
	/**
	 * Builds UserSiteMapping rows without writing them, and a null list returns null. Example:
	 * {"12", "null"} with refer sites 20 and 21 gives four rows: site 12, a row without SITEID,
	 * site 20 and site 21.
	 */
	public DataObject setSiteAssociation(String[] associatedSites,String isAdmin,Object userID) throws Exception{
		if(associatedSites == null){
			return (DataObject)null;
		}
	
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Set referSiteSet = null;
			for(int i=0,length=associatedSites.length ;i<length ;i++){
				logger.log(Level.FINE,"sites for association :: {0}",associatedSites[i]);
				if(associatedSites[i] != null){
					Row site = new Row("UserSiteMapping");
					site.set("USERID",userID);
					// Site ids are stored as the form's strings. The "null" token leaves SITEID
					// unset and loads the refer sites for setting 7 instead.
					if(!associatedSites[i].equals("null"))
						site.set("SITEID",associatedSites[i]);
					else {
						referSiteSet = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7)).keySet();
					}
					// Any non-null isAdmin, whatever its text, marks the row as admin. The extra
					// refer-site rows added below never carry ISADMIN.
					if(isAdmin != null){
					site.set("ISADMIN",new Boolean(true));}
					dObj.addRow(site);
				}
			}
			if(referSiteSet !=null){
				for(Object id :referSiteSet){
					Row site = new Row("UserSiteMapping");
					site.set("USERID",userID);
					site.set("SITEID",id);
					dObj.addRow(site);
				}
			}

		return dObj;
	}
	

	
    /**
     * Save user details.
     *
     * @param form    the requester object
     * @param userType the type of the user
     * @return DataObject
     * @throws Exception
     */
    public DataObject saveUserDetails(RequesterDefForm form, String userType) throws Exception {
        // Uses "-" as the domain name and, through the next overload, false for export/import.
        return saveUserDetails(form, userType, "-");
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType, String strDomainName) throws Exception {
        return saveUserDetails(form, userType, strDomainName, false);
    }

    /**
     * Save user details.
     *
     * @param form    the requester object
     * @param userType the type of the user
     * @return DataObject
     * @throws Exception
     */
    public DataObject saveUserDetails(RequesterDefForm form, String userType,String strDomainName, boolean isExportImport) throws Exception {

        logger.log(Level.FINE,"UserAdminUtil >>> saveUserDetails   form:{0} userType:{1}",new Object[]{form,userType});

        String fullName = form.getFullName();
        String userID = form.getUserID();

        // userID must be non-null and numeric: toString and new Long below throw on null or
        // non-numeric text.
        form.setUserID(userID.toString());
		
		// The form is pointed at the user's existing CI and renamed, so updateCIDetails returns
		// the edited user DataObject that is written below.
		Long userCiId = CMDBUtil.getInstance().getCIIDForUser(new Long(userID));
		form.setCiId(userCiId.toString());
		form.setCiName(fullName);
		
		DataObject editUserDO  = CMDBUtil.getInstance().updateCIDetails(form,false);

		// This branch is chosen by the "SDCrew" user type rather than by the form class, and the
		// form is cast to TechnicianDefForm. Telephony columns are written just as in
		// addUserDetails, but through updateRow.
		if ("SDCrew".equals(userType)) {
    		if(HdServiceDeskUtil.getInstance().isCTIEnabled() && ((TechnicianDefForm)form).getEnableTelephony()){
    			Row r_tech = editUserDO.getRow("HelpDeskCrew");
        		r_tech.set("ENABLETELEPHONY",Boolean.valueOf(((TechnicianDefForm)form).getEnableTelephony()));
        		r_tech.set("SIPUSER", ((TechnicianDefForm)form).getSipUser());
        		r_tech.set("EXTENSION", ((TechnicianDefForm)form).getExtension());
        		editUserDO.updateRow(r_tech);
        		TelephonyUtil.getInstance().registerExtension(((TechnicianDefForm)form).getSipUser());
            }
            else{
            	Row r_tech = editUserDO.getRow("HelpDeskCrew");
        		r_tech.set("ENABLETELEPHONY",Boolean.FALSE);
        		editUserDO.updateRow(r_tech);
        	}
    	}
		
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			// Runs inside the transaction, so its delete of old project roles is rolled
			// back if the transaction fails.
			setUserDefaultProjectRole(form,editUserDO);

			// The site sets are compared as strings, so the stored ids and the form's text must
			// match exactly. Example: stored {"3"} and form {"3", "4"} differ, so the site
			// mappings are rewritten.
			editUserDO = ResourcesUtil.getInstance().update(editUserDO);
			Long techId=Long.parseLong(form.getUserID());
			Object[] siteListFromCache=UserAdminUtil.getInstance().getUserSiteIDs(techId);
			Set siteSetFromCache=new HashSet();
			for(int i=0;i<siteListFromCache.length;i++){
				siteSetFromCache.add(siteListFromCache[i].toString());
			}
			String[] siteListFromForm=form.getAssociatedSites();
			Set siteSetFromForm=new HashSet();
			// A null site list in the form counts as an empty set, so any stored site triggers
			// updateUserSiteDetails.
			if(form.getAssociatedSites()!=null){
				
			for(int i=0;i<siteListFromForm.length;i++){
				siteSetFromForm.add(siteListFromForm[i].toString());
			}
			}
			
			// When the sites are unchanged and include the no-site token "null",
			// updateUserRoleDetails is told to add the default roles for users outside any site.
			boolean addDefaultSiteRoles = false;
			if (!siteSetFromCache.equals(siteSetFromForm)){
				UserAdminUtil.getInstance().updateUserSiteDetails(form,editUserDO);
			}else if(siteSetFromForm.contains("null")){
				addDefaultSiteRoles = true;
			}
			// Group details are always updated. Roles and the technician key are touched only for
			// SDCrew users that have a login.
			UserAdminUtil.getInstance().updateUserGroupDetails(form,editUserDO);
			if ("SDCrew".equals(userType)) {
					if(editUserDO.containsTable("AaaLogin")){

						UserAdminUtil.getInstance().updateUserRoleDetails(form, userType,editUserDO,addDefaultSiteRoles);
						UserAdminUtil.getInstance().setTechnicianKeyInfo(form, (Long)editUserDO.getFirstValue("AaaLogin","LOGIN_ID"));
					}
			} 
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			HdServiceDeskUtil.rollback("Exception occured while saving user details");
			throw ex;
		}
		// These two run after the commit and outside the transaction, so a failure here leaves the
		// user changes above in place.
		setManagerRole(form,editUserDO,"update");
		checkServiceApprover(form, editUserDO,"update");
        return editUserDO;
    }

	
	/**
	 * Maps each user group id to the ids of its member users. On a cache miss it runs every
	 * group's saved query criteria against the user join, then caches the map together with the
	 * list of tables the result is built from.
	 */
	public Map getUserGroupToUsersMap() throws Exception {
		Map userGrp2Users = (Map)CacheUtil.getFromCache("USER_GROUP_TO_USERS_MAP");
		logger.log(Level.FINE,"in getUserGroupToUsersMap from cache{0}",userGrp2Users);
		if( userGrp2Users == null){
			logger.log(Level.FINE,"fetching userGrp2Users map from DB");
			userGrp2Users = new HashMap(50);
			SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
			ugSql.addSelectColumn(Column.getColumn("UserGroups","ID"));
			ugSql.addSelectColumn(Column.getColumn("UserGroups","QUERYID"));
			ugSql.addSelectColumn(Column.getColumn("UserGroups","NAME"));
			logger.log(Level.FINE,"user group Sql is {0}",ugSql);
			DataObject ugDo = DataAccessUtil.getInstance().get(ugSql);
			Iterator ugIter = ugDo.getRows("UserGroups");
			DataObject userDO = null;
			while(ugIter.hasNext()){
				Row ugRow = (Row)ugIter.next();
				Long ugID = (Long)ugRow.get("ID");
				Long qID   = (Long)ugRow.get("QUERYID");
				String ugName = (String) ugRow.get("NAME");
				// Only the criteria of the group's saved query is reused; its own tables and
				// columns are replaced by the AaaUser join from getUsersSQL.
				SelectQuery ugSq = QueryUtil.getSelectQuery(qID);
				Criteria ugCrit = ugSq.getCriteria();
				logger.log(Level.FINE,"user group criteria is {0}",ugCrit);
				SelectQuery userSql = getUsersSQL(ugCrit);
				logger.log(Level.FINE,"user slect query Object is {0}",userSql);
				logger.log(Level.FINE,"user select query is {0}",RelationalAPI.getInstance().getSelectSQL(userSql));
				userDO = DataAccessUtil.getInstance().get(userSql);
				ArrayList userList = new ArrayList(100);
				Long userID = null;
				for(Iterator userIter = userDO.getRows("AaaUser");userIter.hasNext();){
					userID = (Long)((Row)userIter.next()).get("USER_ID");
					userList.add(userID);
				}
				if(ugCrit.toString().indexOf("SDOrganization") > 0){
					// TBD set the RHI corresponding to this site
				}
				logger.log(Level.FINE,"user group : {0}:{1}  users are : {2}",new Object[]{ugID,ugName,userList});
				userGrp2Users.put(ugID,userList);
			}
			ArrayList tables = new ArrayList();
			tables.add("UserGroups");
			tables.add("AaaUser");
			tables.add("SDUser");
			tables.add("AaaUserContactInfo");
			tables.add("AaaContactInfo");
			tables.add("UserDepartment");
			tables.add("DepartmentDefinition");
			tables.add("UserSiteMapping");
			tables.add("SDOrganization");
			CacheUtil.addToCache("USER_GROUP_TO_USERS_MAP",userGrp2Users,tables);
		}
		return userGrp2Users;
	}

	/**
	 * Joins AaaUser to SDUser (inner), and to contact info and department (left), then selects
	 * only USER_ID. The SDOrganization join is added only when the criteria text names that table
	 * after its first character.
	 */
	private SelectQuery getUsersSQL(Criteria criteria2Set) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		String[] aaauserid = new String[]{"USER_ID"};
		Join joinSDUser = new Join("AaaUser", "SDUser",		aaauserid, new String[]{"USERID"},Join.INNER_JOIN);
		Join joinUsrContact = new Join("AaaUser", "AaaUserContactInfo",aaauserid, new String[] { "USER_ID" },Join.LEFT_JOIN);
		Join joinContact = new Join("AaaUserContactInfo", "AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
		Join joinDept  = new Join("AaaUser", "UserDepartment",aaauserid, new String[]{"USERID"},Join.LEFT_JOIN);
		Join joinDeptDef = new Join("UserDepartment", "DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
		sql.addJoin(joinSDUser);
		sql.addJoin(joinUsrContact);
		sql.addJoin(joinContact);
		sql.addJoin(joinDept);
		sql.addJoin(joinDeptDef);
		if(criteria2Set.toString().indexOf("SDOrganization") > 0){
			Join joinDeptSite = new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"},new String[] { "ORG_ID" }, Join.LEFT_JOIN);
			sql.addJoin(joinDeptSite);
			logger.log(Level.FINE,"left criteria : {0}",criteria2Set.getLeftCriteria());
			logger.log(Level.FINE,"right criteria : {0}",criteria2Set.getRightCriteria());
		}
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.setCriteria(criteria2Set);
		return sql;
	}


    /**
	 * This method is to get all those user id matching the criteria.
	 *
	 * @param props
	 * @return
	 * @throws Exception
	 */
	public List getUsersMatchingCriteria(Properties props) throws Exception {
		// Returns null, not an empty list, for null or empty properties, for property sets with no
		// supported key, and when nothing matches. Of the keys, only phone (landline or mobile)
		// and email add conditions, and these are ANDed together.
		List returnValue = null;
		logger.log(Level.FINE,"Properties to be searched : {0}",props);

		if (props == null || props.isEmpty()) {
			return returnValue;
		}
		Enumeration enumer = props.keys();
		Criteria crit = null;
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			String value = (String) props.get(key);
			logger.log(Level.FINE,"Key name : {0}, key value : {1}",new Object[]{key,value});
			if ("phone".equalsIgnoreCase(key)) {
				Criteria landlineCrit = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), value, QueryConstants.LIKE,false);
				Criteria mobileCrit = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), value, QueryConstants.LIKE,false);
				landlineCrit = landlineCrit.or(mobileCrit);
				crit = andCriteria(crit, landlineCrit);
			}else if ("email".equalsIgnoreCase(key)) {
				Criteria emailCrit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), value, QueryConstants.LIKE,false);
				crit = andCriteria(crit, emailCrit);
			}
			else{
				logger.log(Level.FINE,"This parameter : {0} is not currently supported in Requester Search.",key);
			}
		}

		
		if (crit != null) {
			SelectQuery sq = null;
			sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(sq);
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USER_ID"));
			Criteria baseCriteria = sq.getCriteria();
			Criteria siteCriteria = getSiteScopeCriteria();
			
			// The filters are combined in this order: the base query's own criteria, then a
			// requester-only filter or a site scope, then the search conditions.
			Boolean listOnlyRequester = restrictTechnicianAsRequester();
			if (listOnlyRequester) {
				Criteria onlyUserCriteria = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"),null,QueryConstants.EQUAL);
				baseCriteria = baseCriteria.and(onlyUserCriteria);
			} 
			else if (ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
				ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long) null, "RequesterList");
				Criteria viewCrit = null;
				if (!techList.isEmpty()) {
					viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"),techList.toArray(),QueryConstants.IN);
					if(siteCriteria != null) {
						siteCriteria = siteCriteria.or(viewCrit);
					}
					else {
						siteCriteria = viewCrit;
					}	
				}

			}
			if(siteCriteria !=null){
				baseCriteria = baseCriteria.and(siteCriteria);
			}

			baseCriteria = baseCriteria.and(crit);

			sq.setCriteria(baseCriteria);
			
			logger.log(Level.FINE,"Criteria is : {0}",baseCriteria);
			// Range(1, 25) caps the search at the first 25 matching users.
			Range range = new Range(1, 25);
			sq.setRange(range);
			logger.log(Level.FINE,"Select query is : {0}",  sq);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(!dObj.isEmpty()){
				Iterator iter = dObj.getRows("AaaUser");
				returnValue = new ArrayList();
			    while (iter.hasNext()) {
			    	Row row = (Row) iter.next();
			        Long userId = (Long) row.get("USER_ID");
			        returnValue.add(userId);
			    }
			}


		}
		return returnValue;
	}
	
	/**
	 * Reads RequesterFeatures/RequesterSearch from the cached GlobalConfig. The result is TRUE
	 * only for "RequesterOnly" in any letter case, and FALSE when the value is missing.
	 */
	public Boolean restrictTechnicianAsRequester() throws Exception { 
        Boolean restricted = Boolean.FALSE;
		DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		
		Criteria criteria  = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequesterFeatures",QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterSearch",QueryConstants.EQUAL));
		String userSearchFltr = (String)gDO.getValue("GlobalConfig","PARAMVALUE",criteria);
		
		if("RequesterOnly".equalsIgnoreCase(userSearchFltr)){
			restricted = Boolean.TRUE;
		}
		return restricted;
	 }
	 
	/**
	 * Returns null unless sites are enabled and request access is restricted. Otherwise it
	 * restricts by the logged-in user's sites, widened with SITEID null when the user has the
	 * ViewRequestsNotInAnySite role.
	 */
	private Criteria getSiteScopeCriteria() throws Exception{
		Criteria siteCriteria  = null;
		if(ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID,"DepartmentDefinition", 
						"SITEID","SDP_REQUEST");

			if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
				if(siteCriteria != null) {
					siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL));
				}else {
					siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL);
				}
			}
		}
		return siteCriteria;
	}

	 /**
	  * ANDs two criteria while treating null as absent: (null, b) gives b, (a, null) gives a, and
	  * (a, b) gives a.and(b).
	  */
	 public Criteria andCriteria(Criteria crit1, Criteria crit2) {
		 if (crit1 == null) {
			 crit1 = crit2;
		 }
		 else if (crit2 != null) {
			 crit1 = crit1.and(crit2);
		 }
		 return crit1;
	 }
	 
	 /**
	  * Built once and then shared, so every caller gets the same mutable list instance.
	  */
	 private static List list = null;
	 public static List getFieldsSupportedForSearch() {
		 if (list == null) {
			 list = new ArrayList();
			 list.add("phone");
			 list.add("email");
			 list.add("name");
			 list.add("employeeid");
			 list.add("login");
		 }
		 return list;
	 }
	 
	 /**
      * this function returns a map of all the queues available to the logged technician, <br>
      * Available Queue is any queue refering to an active site or a queue without any site
      * @returns HashMap, Queue list available form technician's association
      * @throws Exception
      */
     public HashMap getQueuesforTechnician() throws Exception{
			HashMap availQueue = new HashMap();
				// Refer sites for setting 4 are excluded. Queues with no site are kept through the
				// SITEID null alternative.
				Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(4)).keySet();
				Criteria crit = null;
				if(referedSites!= null && referedSites.size() > 0){
					crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,QueryConstants.EQUAL);
					crit = crit.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),referedSites.toArray(),QueryConstants.NOT_IN));
				}


				// The user-site filter is attached only to an existing criteria. When there are no
				// refer sites, crit stays null and the query applies no site filter.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
					Vector userSites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()); 
					if(crit != null) {
						crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),userSites.toArray(),QueryConstants.IN));
					}
				}
			
			
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			Join join = new Join("QueueDefinition", "SDOrganization",
					new String[]{"SITEID"},new String[]{"ORG_ID"}, Join.LEFT_JOIN);
			sqi.addJoin(join);
			sqi.addSelectColumn(Column.getColumn("QueueDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("SDOrganization","*"));
			sqi.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"), true));
			sqi.setCriteria(crit);
			DataObject qDO = DataAccessUtil.getInstance().get(sqi);
			for(Iterator qRows = qDO.getRows("QueueDefinition");qRows.hasNext();){
				Row qRow = (Row)qRows.next();
				// Values are read with getOriginalValue, which gives the values as fetched. The
				// site name comes from the joined SDOrganization row in the same DataObject.
				Long siteID = (Long)qRow.getOriginalValue("SITEID");
				Long queueID = (Long)qRow.getOriginalValue("QUEUEID");
				String queueName = (String)qRow.getOriginalValue("QUEUENAME");
				if(siteID != null){
					Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteID,QueryConstants.EQUAL);
					String siteName = (String)qDO.getRow("SDOrganization", criteria).get("NAME");

					// Queues with a site get "queue, site" as their display name; for example,
					// "L1" in site "North" becomes "L1, North". Queues without a site keep their
					// bare name.
					availQueue.put(queueID, getGroupName(queueName, siteName, siteID));
				}
				else{
					availQueue.put(queueID, queueName);
				}

	    	}
			return availQueue;
	}
     /**
      * Joins the queue name and the site name with COMMA; siteID does not affect the result here.
      */
     protected String getGroupName(String groupName,String siteName,Long siteID) throws Exception{
    	 StringBuffer groupNameBuf = new StringBuffer();
    	 groupNameBuf.append(groupName);
    	 groupNameBuf.append(HdUserAdminUtil.COMMA);
    	 groupNameBuf.append(siteName);
    	 return groupNameBuf.toString();
     }
     
	/**
	 * Returns the technician's queue ids for queues that are not deleted and whose site either has
	 * no settings row or has setting 4 set to something other than "refer".
	 */
	public Object[] getUserQueueIDs(Long technicianID) throws Exception{
		Vector data = new Vector();
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sq.addJoin(new Join("QueueDefinition", "SiteConfigSettings",
				new String[]{"SITEID"},new String[]{"SITEID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("QueueDefinition", "Queue_Technician",
				new String[]{"QUEUEID"},new String[]{"QUEUEID"},Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
		Criteria crit=new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),technicianID,QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),false,QueryConstants.EQUAL));
		Criteria crittemp=new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"),"refer",QueryConstants.NOT_EQUAL);
		crittemp=crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),4,QueryConstants.EQUAL));
		Criteria crittemp1=new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"),null,QueryConstants.EQUAL);
		crit=crit.and(crittemp.or(crittemp1));
		sq.setCriteria(crit);
		DataObject sites=DataAccessUtil.getInstance().get(sq);
		if(sites.containsTable("Queue_Technician")){
			for(Iterator it=sites.getRows("Queue_Technician");it.hasNext();){
				Row row = (Row)it.next();
				data.add(row.get("QUEUEID"));
			}
		}
		return data.toArray();
		
	}
	
		/**
		 * Finds the placeholder user whose FIRST_NAME is "$DEPT_HEAD$" and caches the query
		 * result, even an empty one, with no dependent tables. It returns that user's id, or null
		 * when there is no such row.
		 */
		public Long getDepartmentHeadConfigId() throws Exception{
			Object dobObj = SDCacheUtil.getFromCache("DOLLAR_DEPT_HEAD_DOLLAR_DO");
			DataObject dob = null;
			if (dobObj != null) {
				dob = (DataObject) dobObj;
			}
			if(dob == null){
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
				sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
				sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"$DEPT_HEAD$",QueryConstants.EQUAL);
				sqi.setCriteria(c);
				dob = DataAccessUtil.getInstance().get(sqi);
				SDCacheUtil.addToCache("DOLLAR_DEPT_HEAD_DOLLAR_DO", dob, new ArrayList());
			}
			if(dob ==null)
				return null;
			Row r = dob.getRow("AaaUser");
			if(r==null)
				return null;
			return (Long)r.get("USER_ID");
		}
	 
		/**
		 * Users imported from AD keep their project roles and get false. For an existing user the
		 * old roles are deleted at once; a null role then returns false with the user left without
		 * a role. Otherwise the new row is only added to userDO and is written when the caller
		 * saves it.
		 */
		public Boolean setUserDefaultProjectRole(RequesterDefForm form, DataObject userDO) throws Exception {

			Long roleid = form.getProjectrole();

			if (form.getImportFromAD()!=null && form.getImportFromAD()) {
				return false;
			}
			if (form.getUserID() != null && !form.getUserID().equals("-1") && !form.getUserID().equals("")) {
				Criteria crit = new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), form.getUserID(),
						QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(crit);
			}
			
			if (roleid == null) {
				return false;
			}
			
			Row row = new Row("SDUserProjectRoles");
			// USERID is taken from the AaaUser row of userDO rather than from the form, so new
			// users get the id held in the DataObject.
			row.set("USERID", userDO.getValue("AaaUser","USER_ID", (Criteria) null));
			row.set("PROJECTROLEID", roleid);

			userDO.addRow(row);

			return true;
		}

		
		/**
		 * Null gives null. A user with no project role also gives null, because the batch method
		 * leaves such users out of its map.
		 */
		public Long getUserDefaultProjectRole(Long userid) throws Exception {
			if (userid == null) {
				return null;
			}
			ArrayList userList = new ArrayList();
			userList.add(userid);
			HashMap map = getUserDefaultProjectRole(userList);
			return (Long) map.get(userid);
		}
	    
		/**
		 * Returns "-" when the user has no default project role, otherwise the role's name.
		 */
		public String getUserDefaultProjectRoleString(Long userId) throws Exception {
			Long roleid = getUserDefaultProjectRole(userId);
			if (roleid == null) {
				return "-";
			}
			return ProjectConfigUtil.getInstance().getProjectRoleName(roleid);
		}
		
		
	    /**
	     * Null or empty input gives null, not an empty map. Cached users are answered from the LRU
	     * cache and the rest are read in one IN query. Example: ids 1, 2, 3, with 1 cached as role
	     * 10, 3 stored as 11 and 2 with no row, give {1=10, 3=11}.
	     */
	    public HashMap getUserDefaultProjectRole(ArrayList userids) throws Exception{
	    	if(userids != null && userids.size() >0){
	                 
	               Long roleId = null;
	               Long userId = null;
	               HashMap returnMap = new HashMap();

	               ArrayList notInCacheList = new ArrayList();
	              for(int i=0;i<userids.size();i++){
	                 userId = (Long)userids.get(i);
					 roleId = (Long) SDCacheUtil.getFromLRUCache("USER_PROJECTDEFAULTROLE", userId);
	                 if(roleId == null) {
	                   notInCacheList.add(userId);
	                } else {
					   returnMap.put(userId, roleId);
					}
				}

	             ArrayList tableNames = new ArrayList();
		      tableNames.add("SDUserProjectRoles");

	            // Only users found in the table are cached. Users with no role row are not cached,
	            // so they are queried again on every call.
	            if(notInCacheList.size() > 0){
	                 Criteria crit = new Criteria(Column.getColumn("SDUserProjectRoles","USERID"),notInCacheList.toArray(),QueryConstants.IN);
	                 DataObject dob = DataAccessUtil.getInstance().get("SDUserProjectRoles", crit);
	                  if(dob.containsTable("SDUserProjectRoles")){
	                  Iterator itr = dob.getRows("SDUserProjectRoles");
	                    while(itr.hasNext()){
	                        Row row =(Row)itr.next();
	                        SDCacheUtil.addToLRUCache("USER_PROJECTDEFAULTROLE", (Long)row.get("USERID"), 
							(Long) row.get("PROJECTROLEID"), tableNames);
	                         returnMap.put((Long)row.get("USERID"), (Long)row.get("PROJECTROLEID"));
	                    }
	                 }
	           }
	           return returnMap;
	     }
	      return null;
	  }

	/**
	 * Resolves CI ids to SDUser USERIDs. CI ids with no SDUser row are simply absent, so the list
	 * can be shorter than the input.
	 */
	public ArrayList getUserIdsForCIIds(String[] ciIds) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("SDUser", "CIID"), ciIds, QueryConstants.IN);
		DataObject UserIdDataObject = DataAccessUtil.getInstance().get("SDUser", crit);
		Iterator itr = UserIdDataObject.getRows("SDUser");
		ArrayList userIds = new ArrayList();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			userIds.add(row.get("USERID"));
		}
		return userIds;

	}

	/**
	 * Updates rows that already exist to roleid and removes those users from the caller's list.
	 * Users still in the list are then inserted. Example: [5, 6], where only 5 has a row, updates
	 * 5 and adds 6, leaving the list as [6].
	 */
	protected void updateAndAddProjectRoleForUsers(ArrayList userIds, Long roleid) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userIds.toArray(),
				QueryConstants.IN);
		DataObject UserExistedIdDataObject = DataAccessUtil.getInstance().get("SDUserProjectRoles", criteria);
		if (UserExistedIdDataObject.containsTable("SDUserProjectRoles")) {
			Iterator iter = UserExistedIdDataObject.getRows("SDUserProjectRoles");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Object id = row.get("USERID");
				row.set("PROJECTROLEID", roleid);
				UserExistedIdDataObject.updateRow(row);
				userIds.remove(id);
			}
			ResourcesUtil.getInstance().update(UserExistedIdDataObject);
		}

		if (userIds.size() > 0) {
			DataObject ToAdd = ResourcesUtil.getInstance().constructDataObject();
			for (int i = 0; i < userIds.size(); i++) {
				Row newRow = new Row("SDUserProjectRoles");
				// Each remaining entry is turned into a Long through its string form, whatever its
				// object type.
				newRow.set("USERID", new Long(userIds.get(i) + ""));
				newRow.set("PROJECTROLEID", roleid);
				ToAdd.addRow(newRow);
			}
			ResourcesUtil.getInstance().add(ToAdd);
		}
	}

	public Boolean updateProjectRoleForUsers(String[] ciIds, String projRoleID) throws Exception {
		try {


			// "None" and "0" mean no role: nothing changes and the result is false.
			if (projRoleID != null && (projRoleID.equals("None") || projRoleID.equals("0"))) {
				return false;
			}

			Long roleid = new Long(projRoleID);

			ArrayList userIds = getUserIdsForCIIds(ciIds);

			updateAndAddProjectRoleForUsers(userIds, roleid);
		} catch (Exception e) {
			// Any failure, including a projRoleID that is not a number, is printed and not
			// rethrown. The method then returns false.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Inverts the map into a TreeMap keyed by name, case-insensitive through AlphabeticSortImpl
	 * when asked. It then rebuilds id to name in name order. Keys must be Long and values String.
	 * When two ids share a name, only the last one read is kept.
	 */
	public HashMap sortByValue(HashMap keyValueMap, boolean ignoreCase) {

		TreeMap sortedMap = null;

		if (ignoreCase)
			sortedMap = new TreeMap(new AlphabeticSortImpl());
		else
			sortedMap = new TreeMap();

		Iterator keyIter = keyValueMap.keySet().iterator();
		Iterator valuesIter = keyValueMap.values().iterator();
		Long key = null;
		String value = null;
		while (keyIter.hasNext() && valuesIter.hasNext()) {
			key = (Long) keyIter.next();
			value = (String) valuesIter.next();
			sortedMap.put(value, key);
		}
		LinkedHashMap linkedMap = new LinkedHashMap();
		keyIter = sortedMap.keySet().iterator();
		valuesIter = sortedMap.values().iterator();
		String strKey = null;
		Long lValue = null;
		while (keyIter.hasNext() && valuesIter.hasNext()) {
			strKey = (String) keyIter.next();
			lValue = (Long) valuesIter.next();
			linkedMap.put(lValue, strKey);
		}

		return linkedMap;
	}
	
		/**
		 * Returns null when the user is not in the LRU cache. The name is HTML-encoded before any
		 * markup is added. Icons are added only when the viewer is a Technician and the user has
		 * an SDUser row.
		 */
		public String getVIPUserName(Long userID) throws Exception {
			DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
			String userName = null;
			if (contactDO != null) {
				userName = (String) contactDO.getFirstValue("AaaUser", "FIRST_NAME");
				userName = XSSEncoder.getInstance().encodeHTML(userName);
				if (contactDO.containsTable("SDUser") && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
					Boolean isVIPUser = (Boolean) contactDO.getFirstValue("SDUser", "ISVIPUSER");
					// The account-manager icon is added only when isMSPLicense is true and the
					// user has the SDAccountManager role. The VIP icon then also appends a pipe
					// separator span.
					if (ServiceDeskUtil.isMSPLicense()) {
						Boolean isAccMgr = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID);
						if (isAccMgr) {
							userName = getAccMgrNameWithIcon(userName, isAccMgr);
						}
					}
					if (isVIPUser) {
						userName = getRequesterNameWithVIPIcon(userName, isVIPUser, userID);
						userName = userName + "<span class=\"pipeline cell\">|</span>";
					}
				}
			}
			return userName;
		}
		
    /**
     * With no group, checking is left to the superclass. Otherwise the technician is found by
     * "id", then by email_id, then by name. The current technician is accepted at once; any other
     * technician must be in the group's queue, or null is returned.
     */
    public Long validateAndGetTechIdForAPI(JSONObject techJSON, Long siteId, Long groupId, Long currentTechId)
            throws Exception {

        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if(groupId == null){
        	return super.validateAndGetTechIdForAPI(techJSON, siteId, currentTechId);
        }
        Long techId = techJSON.optLong("id",-1);
        // optLong returns -1 when "id" is missing, which is what sends the lookup on to email or
        // name. A lookup that still gives -1 or null is rejected.
        if (techId.equals(-1l)) {
            String techEmail = techJSON.optString("email_id",null);
            if(techEmail != null){
            	techId = sdUtil.getUserIdForMail(techEmail);
            }
            else{
            	String techName = techJSON.optString("name",null);
            	if(techName != null){
            		techId = sdUtil.getUserIdForName(techName);
            	}
            }
        }
        if (techId != null && !techId.equals(-1l)) {

          if(techId.equals(currentTechId)){
        	  return currentTechId;
          }
          
        	/* Queue based changes starts*/ 
        	Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
            if(technicians != null && technicians.containsKey(techId))
            { 
            	
            	return techId;
            }
            /* Queue based changes ends */
        }
        return null;

    }
    
  /**
   * Works like validateAndGetTechIdForAPI, with no current-technician shortcut: the resolved
   * technician must belong to the group's queue.
   */
  public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId, Long groupId)
      throws Exception {

      ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
      if(groupId == null){
          return super.validateAndGetTechIdForWorkOrderAPI(techJSON, siteId);
      }
      Long techId = techJSON.optLong("id",-1);
      if (techId.equals(-1l)) {
          String techEmail = techJSON.optString("email_id",null);
          if(techEmail != null){
              techId = sdUtil.getUserIdForMail(techEmail);
          }
          else{
              String techName = techJSON.optString("name",null);
              if(techName != null){
                  techId = sdUtil.getUserIdForName(techName);
              }
          }
      }
      if (techId != null && !techId.equals(-1l)) {
    	  
    	    /* Queue based changes starts*/            	 
        	Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());            	 
            if(technicians != null && technicians.containsKey(techId))
            { 
            	return techId;
            }
            /* Queue based changes ends */
      }
      return null;

  }
    
   /**
    * A null user gives null. When selectAll is false, the JSON is trimmed, and null is returned
    * unless the requester is associated with the logged-in user.
    */
   public JSONObject getTrimmedRequesterForAPI(Long userId, Boolean selectAll) throws Exception {
        JSONObject requesterObj = null;
        if (userId != null) {
            requesterObj = ShareAPIUtil.getInstance().getJsonByID(null, userId, "requester", "name", !selectAll);
            if (!selectAll) {
                Boolean isAssociated = ShareAPIUtil.getInstance().isAssociatedEntity("requester", userId, ServiceDeskUtil.getInstance().getUserId());
                if (!isAssociated) {
                    return null;
                }
            }
        }
        return requesterObj;
    }
    
	/**
	 * The current requester is passed as {"id": currentUserId} to validInputObject. The
	 * association check with the logged-in user is skipped when the result is that same requester.
	 */
	public Long validateAndGetRequesterIdForAPI(JSONObject userJSON, Long currentUserId) throws Exception {
		JSONObject currentEntityJSON = null;
		if (currentUserId != null) {
			currentEntityJSON = new JSONObject().put("id", currentUserId);
		}
		Long reqUserId = ShareAPIUtil.getInstance().validInputObject(userJSON, "requester", currentEntityJSON);
		if (reqUserId != null && !reqUserId.equals(currentUserId)) {
			Boolean isAssociated = ShareAPIUtil.getInstance().isAssociatedEntity("requester", reqUserId,
					ServiceDeskUtil.getInstance().getUserId());
			if (!isAssociated) {
				return null;
			}
		}
		return reqUserId;

	}

	/**
	 * Returns null for a null id. Otherwise it returns the department JSON, trimmed unless
	 * selectAll is true.
	 */
	public JSONObject getDepartmentAsJSON(Long deptid, Boolean selectAll) throws Exception {
		JSONObject departmentObj = null;
		if (deptid != null) {
			departmentObj = ShareAPIUtil.getInstance().getJsonByID(null, deptid, "departments", "name", !selectAll);
		}
		return departmentObj;
   }
}
