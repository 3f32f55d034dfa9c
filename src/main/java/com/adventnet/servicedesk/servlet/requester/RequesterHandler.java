/*
 * Adds or updates requester accounts from HTTP request parameters and reports the result in a
 * LinkedHashMap holding OPERATIONSTATUS, MESSAGE and, after a successful add, userid.
 * handleRequester validates the identifiers, resolves the site and checks technician permission,
 * then builds a RequesterDefForm through createRequesterForm, which calls setRequesterUDF for the
 * additional CI attributes. An add goes ahead only when the login and domain are unused; an update
 * first locates the existing requester and then saves the form. Records are written through the
 * CMDB utility on asset builds and through the helpdesk user admin utility otherwise. A parameter
 * value of the literal "NULL" clears a field, while a missing or blank parameter leaves it
 * unchanged.
 */
package com.adventnet.servicedesk.servlet.requester;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.servlet.util.SiteOperationUtil;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Fields are only read after construction, so the handler keeps no per-request state; every call
 * builds its own output map and form.
 */
public class RequesterHandler {
 
    private static Logger logger = Logger.getLogger( RequesterHandler.class.getName() );
    
    UserAdminUtil userUtil = UserAdminUtil.getInstance();
    /**
     * Passed as the user type to addUserDetails and saveUserDetails on non-asset builds.
     */
    String userType = "Requester";
    
    /**
     * View-permission keywords, compared case-insensitively against requestViewPermission in
     * createRequesterForm; OWN REQUEST is never compared directly, because on an add any unmatched
     * value already falls back to the own-request role.
     */
    public static final String STRING_OWN_REQUEST = "OWN REQUEST";
    public static final String STRING_DEPARTMENT_REQUEST = "DEPARTMENT REQUEST";
    public static final String STRING_SITE_REQUEST = "SITE REQUEST";
    public static final String STRING_ALL_REQUEST = "ALL REQUEST";
    /**
     * Sentinel that clears a field: createRequesterForm turns it into STRING_EMPTY, and for the
     * site parameter it skips the site lookup.
     */
    private static final String STRING_NULL = "NULL";
    private static final String STRING_EMPTY = "";

    
    /**
     * Every exception in the flow is caught by the outermost handler, which sets OPERATIONSTATUS
     * to Failure and leaves MESSAGE unset. For example, a request with no operation parameter
     * fails at the trim below and returns only that status.
     */
    public LinkedHashMap handleRequester(HttpServletRequest request)throws ServletException, IOException, Exception 
    {
	LinkedHashMap hashOutput = new LinkedHashMap();

	try
	{
	    ServiceDeskUtil.getInstance().getUserId();
	    
	    String operation = request.getParameter("operation").trim();
	    String name = request.getParameter("name");
	    String employeeId = request.getParameter("employeeId");
	    String description = request.getParameter("description");
	    String email = request.getParameter("email");
	    String phone = request.getParameter("phone");
	    String mobile = request.getParameter("mobile");
	    String site =request.getParameter("site");
	    String departmentName = request.getParameter("departmentName");
	    String jobTitle = request.getParameter("jobTitle");
	    String loginName = request.getParameter("loginName");
	    request.getParameter("pwd");
	    request.getParameter("retypePassword");
	    String requestViewPermission = request.getParameter("requestViewPermission");
	    String approvePurchaseOrder = request.getParameter("approvePurchaseOrder");
	    // The req* parameters and userid identify the existing requester on an update; the
	    // unprefixed parameters carry the new values.
	    String oldUserName = request.getParameter("reqUserName");
	    String oldLoginName = request.getParameter("reqLoginName");
            String oldEmailId = request.getParameter("reqEmailId");
            String oldDomainName = request.getParameter("reqDomainName");
            String reqId = request.getParameter("userid");
	    String userDomainName = request.getParameter("userDomainName");
	    
	    
	    // An update needs at least one of reqUserName, reqLoginName, reqEmailId or userid. When
	    // all four are absent or empty, it fails before any lookup.
	    if(operation.equals("UpdateRequester") && (oldUserName == null || oldUserName.equals("")) && (oldLoginName == null || oldLoginName.equals("")) && (oldEmailId == null || oldEmailId.equals("")) && (reqId == null || reqId.equals("")))
            {
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", " Please provide necessary inputs to select requester");
                return hashOutput;
            }
	    logger.log(Level.INFO,"name : " + name +
		    "\n employeeId : " + employeeId + 
		    "\n description : " + description +
		    "\n email : " + email + 
		    "\n phone : " + phone +
		    "\n mobile : " + mobile +
		    "\n site : " + site +
		    "\n departmentName : " + departmentName +
		    "\n jobTitle : " + jobTitle + 
		    "\n loginName : " + loginName + 
		    "\n requestViewPermission : " + requestViewPermission +
		    "\n approvePurchaseOrder :" + approvePurchaseOrder);



	    
	    // A name is mandatory only on an add. On an update a blank name keeps the current name,
	    // because createRequesterForm falls back to reqUserName.
	    if( ((name == null)||("".equals(name.trim())))&&(operation.equals("AddRequester")))
	    {
	    	hashOutput.put("OPERATIONSTATUS", "Failure");
	    	hashOutput.put("MESSAGE", "name cannot be empty");
	    	return hashOutput;
	    }
	    else
	    {
	    	

	    	Long sId = null;
	    	String siteID = null;
	    	// A site value of "NULL" means the requester has no site, so the caller must be
	    	// permitted for the null site. Any other value is looked up by its trimmed name; an
	    	// SDAdmin may create a missing site, and a found or created site is auto-activated. A
	    	// failed lookup is only logged, and siteID stays null.
	    	if((site != null) && (!(site.trim().equals(""))) ){
	    		if(site.equals(STRING_NULL)){
	    			if(!UserOperationUtil.getInstance().isPermittedTechnician(null)){
	    				hashOutput.put("OPERATIONSTATUS", "Failure");
	    				hashOutput.put("MESSAGE", "User doesn't have the permission to add requester to the Site ");
	    				return hashOutput;
	    			}
	    		}else{
	    			try
	    			{
	    				sId = AssetUtil.getInstance().getSiteId(site.trim());
	    				if(sId == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
	    					sId  = CSVUtil.getInstance().addSite(site);
	    				}
	    				if(sId != null){
	    					SiteUtil.getInstance().autoActivateSite(sId);//To autoactivate the site if it is in inactive state.
	    					siteID = sId.toString();
	    				}

	    			}
	    			catch(Exception e)
	    			{
	    				logger.log(Level.SEVERE,"Exception while getting siteId: "+e);
	    				e.printStackTrace();
	    			}			 
	    		}
	    	}
	    	// When present, the mspSiteId request attribute takes precedence over the site
	    	// parameter for the permission check below.
	    	if(request.getAttribute("mspSiteId") != null){
	    		siteID = request.getAttribute("mspSiteId").toString();
	    	}
	    	// The check runs for both operations. siteID is null when no site was given, when the
	    	// site was "NULL" or when the lookup failed.
	    	if(!UserOperationUtil.getInstance().isPermittedTechnician(siteID)){
	    		hashOutput.put("OPERATIONSTATUS", "Failure");
            	hashOutput.put("MESSAGE", "User doesn't have the permission to add requester to the Site ");
            	return hashOutput;
	    	}
		    	// createRequesterForm reads the same parameters again and resolves the site a
		    	// second time. It can throw a SecurityException from the department check, which
		    	// the outer catch turns into a Failure with no MESSAGE.
		    	RequesterDefForm reqForm = createRequesterForm(request);
		   
	   
		    	// "true" grants purchase-order approval only when the raw email parameter is
		    	// non-empty; "false" revokes it; any other value leaves the flag untouched.
		    	// Example: approvePurchaseOrder "TRUE" with email "" gives false. When the
		    	// parameter is absent, an add defaults to false and an update keeps the stored
		    	// value.
		    	if((approvePurchaseOrder != null) && (!approvePurchaseOrder.trim().equals(""))){
		    		if( approvePurchaseOrder.trim().equalsIgnoreCase("true")){
		    			if(email!=null && !email.equals("")){
		    				reqForm.setCanApprovePO(true);
		    			}else{
		    				reqForm.setCanApprovePO(false);
		    			}
		    		}else if( approvePurchaseOrder.trim().equalsIgnoreCase("false")){
		    			reqForm.setCanApprovePO(false);
		    		}
		    	}else{
		    		if(operation.equalsIgnoreCase("AddRequester")){
		    			reqForm.setCanApprovePO(false);
		    		}
		    	}
	            
		            // Finds any existing user with the new login and domain. If the lookup throws,
		            // userId_Login stays null, so an add proceeds as though the login were free.
		            Long userId_Login  = null;
		    	    try
		    	    {
		    	    	userId_Login = userUtil.getUserIdForUserDomainNames(loginName,userDomainName);
		    	    	logger.log(Level.INFO,"***********UserId : "+userId_Login+"****************");
		    	    }
		    	    catch(Exception e)
		    	    {
		    		logger.log(Level.SEVERE,"Exception while retrieving userId using loginName : "+e);
		    		e.printStackTrace();
		    	    }
		    	  
		    	   
	    	  // Every path in this branch returns, so only updates reach the branch after it.
	    	  if(operation.equalsIgnoreCase("AddRequester"))		    		    
		    	    {
		    	
		    	    	try
		    	    	{
			    	    	if(userId_Login == null)
				    	    {
				    			  DataObject requesterDO=null;
				    			 	// The CI type id comes from the edited Requester CI type and
				    			 	// is turned into a string by concatenation. The CI name is the
				    			 	// form's full name.
				    			 	String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Requester"))+"";
				    			 	reqForm.setCiName(reqForm.getFullName());
				    			 	reqForm.setCiTypeId(ciTypeId);
				    			 	if(ServiceDeskUtil.getInstance().isAssetBuild()){
				    			 		requesterDO = CMDBUtil.getInstance().handleAddCI(reqForm);
					    			}
				    			 	else{
					    		    		requesterDO=HdUserAdminUtil.getInstance().addUserDetails(reqForm,userType,userDomainName);
					    		    	}
				    			 	// When the add returns null, the map goes back empty, with
				    			 	// neither status nor message.
				    			 	if(requesterDO!=null){
				    			 		// The id and first name come from the AaaUser rows of the
				    			 		// returned DataObject.
				    			 		Object uId = requesterDO.getFirstValue("AaaUser", "USER_ID");
				    			 		Object uName = requesterDO.getFirstValue("AaaUser", "FIRST_NAME");
				    			 		hashOutput.put("OPERATIONSTATUS", "Success");
				    			 		hashOutput.put("userid",uId);
				    			 		hashOutput.put("MESSAGE", "Requester "+uName+"  has been added Successfully");
				    			 		logger.log(Level.INFO,"********************Requester added successfully**************************");
				    			
				    			 	}
				    			 return hashOutput;
			    		}
					else
						{
						
							hashOutput.put("OPERATIONSTATUS", "Failure");
						    hashOutput.put("MESSAGE", "Login with same name already exists. Please provide different value for Login Name.");
						    return hashOutput;
						}

		    	   
		    	    	}
		    	    	catch(DataAccessException dae)
		    	    	{
		    	    		hashOutput.put("OPERATIONSTATUS", "Failure");
				    		hashOutput.put("MESSAGE", "Unable to add requester");
				    		logger.log(Level.SEVERE,"Exception : "+dae);
				    		dae.printStackTrace();
				    		return hashOutput;
		    	    	}
		    	    	catch(Exception e)
		    	    	{
		    	    		hashOutput.put("OPERATIONSTATUS", "Failure");
				    		hashOutput.put("MESSAGE", "Exception occured while adding requester : "+e);
				    		logger.log(Level.SEVERE,"Exception : "+e);
				    		e.printStackTrace();
				    		return hashOutput;
		    	    	}
		    }
		    if(operation.equalsIgnoreCase("UpdateRequester"))
		    {
            try
            		{
                  logger.log(Level.INFO,"logged in user credential is {0}",ServiceDeskUtil.getInstance().getLoggedInUserCredentials());
                  logger.log(Level.INFO,"oldDomainName  is "+oldDomainName);
                  logger.log(Level.INFO,"oldLoginName  is "+oldLoginName);

                  // The old identifiers are passed to the requester lookup together with isTech
                  // set to false.
                  HashMap userMap = new HashMap();

                  userMap.put("name", oldUserName);
                  userMap.put("loginName", oldLoginName);
                  userMap.put("email", oldEmailId);
                  userMap.put("isTech", false);
                  userMap.put("domainName", oldDomainName);

                  Long oldUserId = UserOperationUtil.getInstance().getRequesterID(userMap);
                  
                  //Fall back to the given user id when no requester matches.
                  if (oldUserId == null && UserOperationUtil.getInstance().isValidUser(reqId)) {
                	  
                	  oldUserId = Long.parseLong(reqId);
                  }
                  
                  	// A resolved id that belongs to a technician stops the edit, so only requester
                  	// accounts are changed here.
                  	if((operation.equalsIgnoreCase("UpdateRequester")) && (oldUserId != null) && UserOperationUtil.getInstance().isTechnician(oldUserId)){
                  		hashOutput.put("OPERATIONSTATUS", "Failure");
	                    hashOutput.put("MESSAGE", "Unable to edit. User found is not a technician");
	                    return hashOutput;
                  	}
            
                  // The same map was handed to getRequesterID and is now read back for a
                  // hasMultipleRows flag. When that flag is true, the update stops instead of
                  // picking one of several matches.
                  boolean hasMultipleRows = (boolean) userMap.get("hasMultipleRows");
                  if(hasMultipleRows){
                      hashOutput.put("OPERATIONSTATUS", "Failure");
                      hashOutput.put("MESSAGE", "Unable to edit requester as multiple rows found in db");
                      return hashOutput;
                  }
                  if(oldUserId == null){
                	  String requesterId = request.getParameter("userid");
                	  if(UserOperationUtil.getInstance().isValidUser(requesterId)){
                		  oldUserId = Long.parseLong(requesterId);
                	  }
                  }
                  // Under restricted SDP_REQUEST access, the requester's site must be among the
                  // caller's permitted sites. A requester with no site (null or -1) needs key 0 in
                  // that map. Example: reqSiteID 5 with permitted sites {0, 3} fails.
                  Long reqSiteID = ServiceDeskUtil.getInstance().getRequesterSite(oldUserId);
                  if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                	  Map userSites = SiteOperationUtil.getInstance().getUserPermittedSites(null);
                	  if (reqSiteID == null || reqSiteID == -1){
                		  if (!userSites.containsKey(new Long("0"))) {
                			  hashOutput.put("OPERATIONSTATUS", "Failure");
                			  hashOutput.put("MESSAGE", "User doesn't have the permission to add requester to the Site ");
                			  return hashOutput;
		                    }
                	  } else {
                		  if (!userSites.containsKey(reqSiteID)) {
                			  hashOutput.put("OPERATIONSTATUS", "Failure");
			                    hashOutput.put("MESSAGE", "User doesn't have the permission to add requester to the Site ");
			                    return hashOutput;
		                    }
                	  }

                }
            if(oldUserId != null){
                logger.log(Level.INFO,"Going to update user : " + oldUserName);

                    String chngPwd = request.getParameter("chngPwd");
                    String newPwd = request.getParameter("newPwd");
                    // The password changes only when chngPwd equals "true", ignoring case.
                    if( chngPwd != null && (!chngPwd.equals("")) && (chngPwd.equalsIgnoreCase("true")))
                        {
                            logger.log(Level.INFO,"Going to change the password");
                            try
                            	{
                            	 logger.log(Level.INFO,"The oldLoginName : "+oldLoginName);
                            	 // The reqLoginName, looked up with domain "-", must resolve to
                            	 // the same id being updated. For example, if that login maps to
                            	 // user 12 while oldUserId is 15, the change is refused.
                            	 if(!oldUserId.equals(userUtil.getUserIdForUserDomainNames(oldLoginName,"-"))){
                            		 hashOutput.put("OPERATIONSTATUS", "Failure");
                            		 hashOutput.put("MESSAGE", "Unable to change password for the specified requester");
                            		 return hashOutput;
                            	 }
                            	 // The password is changed before the details are saved, so a
                            	 // later failure in the save does not undo it.
                            	 UserOperationUtil.getInstance().chngPwdForUser( oldLoginName,newPwd );
                            	}
                            catch(Exception e)
                            	{
                            	logger.log(Level.SEVERE,"Exception while updating password : "+e);
                            	e.printStackTrace();
                            	hashOutput.put("OPERATIONSTATUS", "Failure");
                            	hashOutput.put("MESSAGE", "Unable to change password for the specified requester");
                            	return hashOutput;
                            	}
                        }

                                // Setting the user id makes both save paths target the existing
                                // account rather than create a new one.
                                reqForm.setUserID(oldUserId.toString());
                                logger.log(Level.INFO,"userId is *********  "+oldUserId);
                                
                                logger.log(Level.INFO,"**********calling saveUserDetails()*************");
                                // The form is given the user's existing CI id and type, and its CI
                                // name is taken from reqUserName, not from the new name parameter.
                                Long userCiId=CMDBUtil.getInstance().getCIIDForUser(oldUserId);
                    			Long userCITypeId=CMDBUtil.getInstance().getCITypeId(userCiId);
			    		    	reqForm.setCiId(userCiId.toString());
			    		    	reqForm.setCiTypeId(userCITypeId.toString());
			    		    	reqForm.setCiName(oldUserName);
                                                                
			    		    	DataObject reqUpdateObj=null;
			    		    	if(ServiceDeskUtil.getInstance().isAssetBuild()){
			    		    		reqUpdateObj = reqUpdateObj = CMDBUtil.getInstance().updateCIDetails(reqForm);
			    		    	}else{
				                    reqUpdateObj = HdUserAdminUtil.getInstance().saveUserDetails(reqForm,userType,userDomainName);
			    		    	}
				                // A null result from the save leaves the map without a status or
				                // message.
				                if (reqUpdateObj != null)
				                {
				                     hashOutput.put("OPERATIONSTATUS", "Success");
				                     hashOutput.put("MESSAGE", "Requester details has been updated");
				                }
                logger.log(Level.INFO,"************Requester details updated successfully************");
            }
            else
            {
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No user found with the specified criteria");
                return hashOutput;
            }

            }
            catch(Exception e)
            {
                // Any exception in the update branch, including lookup failures, is reported with
                // this permission message.
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "The logged in user dosen't have permission to add requester details");
                logger.log(Level.SEVERE,"The logged in user dosen't have permission to add requester details",e);
                e.printStackTrace();
                return hashOutput;
            }
    	
		    }
				    
		    	   		
		    			    			
	}//else close for mandatory params
	    } catch (Exception e) {
		// No MESSAGE is set here, so callers only see the Failure status.
		hashOutput.put("OPERATIONSTATUS", "Failure");
		logger.log(Level.SEVERE,"Exception Occured - ",e);
		e.printStackTrace();
	    }	
	    
	    return hashOutput;
	
}


      /**
       * Collects the additional attributes of the Requester CI from the request and adds
       * CI_CI_CINAME, set to the form's full name, so the full name must be set before this call.
       * Failures are only printed, and the form is returned without the attribute hash.
       */
      public RequesterDefForm setRequesterUDF(HttpServletRequest request,RequesterDefForm form) throws Exception
      {
	 try{
	    HashMap attributes = CMDBUtil.getInstance().setCIAdditionalAttributes(request,"Requester");
	    attributes.put("CI_CI_CINAME",form.getFullName());
	    form.setAllCIDataHash(attributes);
	 }
	 catch(Exception ex){
	     ex.printStackTrace();
	 }
	    
	 return form;
      }          
      

      /**
       * Builds the form from the request parameters. Each text field follows one rule: an absent
       * or blank value is not set, "NULL" becomes an empty string, and anything else is trimmed.
       * Example: phone "  555 " is stored as "555".
       */
      protected RequesterDefForm createRequesterForm(HttpServletRequest request) throws Exception{
	  
	      LinkedHashMap hashOutput = new LinkedHashMap();

	      Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();

	      
	      String operation = request.getParameter("operation").trim();
	      String name = request.getParameter("name");
	      String employeeId = request.getParameter("employeeId");
	      String description = request.getParameter("description");
	      String email = request.getParameter("email");
	      String phone = request.getParameter("phone");
	      String mobile = request.getParameter("mobile");
	      String site =request.getParameter("site");
	      String departmentName = request.getParameter("departmentName");
	      String jobTitle = request.getParameter("jobTitle");
	      String loginName = request.getParameter("loginName");
	      String pwd = request.getParameter("pwd");
	      String oldUserName = request.getParameter("reqUserName");
	      String requestViewPermission = request.getParameter("requestViewPermission");
	      RequesterDefForm reqForm = new RequesterDefForm();
	      if((name != null) && (!(name.trim().equals("")))){
		      if(name.equals(STRING_NULL)){
			      name = STRING_EMPTY;
		      }else{
			      name = name.trim();
		      }
		      reqForm.setFullName(name);
	      }
	      // On an update, a blank name falls back to reqUserName. This includes name "NULL", which
	      // was just turned into "" and so also takes the old name.
	      if( ((name == null) || ((name != null) && (name.trim().equals("")))  )  && (operation.equals("UpdateRequester")) && ((oldUserName != null) && (!oldUserName.equals(""))) ) {
	      	reqForm.setFullName(oldUserName);
	}
	      if((employeeId != null) && (!(employeeId.trim().equals(""))) ){
			if(employeeId.equals(STRING_NULL)){
				employeeId = STRING_EMPTY;
			}else{
				employeeId = employeeId.trim();
			}
			reqForm.setEmployeeID(employeeId);
	      }
	      if((description != null) && (!(description.trim().equals(""))) ){
			if(description.equals(STRING_NULL)){
				description = STRING_EMPTY;
			}else{
				description = description.trim();
			}
			reqForm.setDescription(description);
	      }
	      if( (email != null) && (!(email.trim().equals(""))) ){
			if(email.equals(STRING_NULL)){
				email = STRING_EMPTY;
			}else{
				email = email.trim();
			}
			reqForm.setEmail(email);
	      }
	      if((phone != null) &&(!(phone.trim().equals("")))){
			if(phone.equals(STRING_NULL)){
				phone = STRING_EMPTY;
			}else{
				phone = phone.trim();
			}
			reqForm.setPhone(phone);
	      }
	      if((mobile != null) && (!(mobile.trim().equals("")))){
			if(mobile.equals(STRING_NULL)){
				mobile = STRING_EMPTY;
			}else{
				mobile = mobile.trim();
			}
			reqForm.setMobile(mobile);
	      }
	      String userDomainName = request.getParameter("userDomainName");
	      // This runs after the full name is settled, so the CI name attribute matches the final
	      // full name.
	      setRequesterUDF(request,reqForm);//set UDF values in form bean
	      userDomainName = UserOperationUtil.getInstance().isValidDomain(userDomainName);
	      Long sId = null;
	      String siteID = null;
	      // The site is associated only when the caller is a permitted technician for the resolved
	      // site id. The lookup, creation and activation repeat the steps in handleRequester.
	      if((site != null) && (!(site.trim().equals(""))) && !(site.equals(STRING_NULL))){
			      try
			      {
				      sId = AssetUtil.getInstance().getSiteId(site.trim());
				      if(sId == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					      sId  = CSVUtil.getInstance().addSite(site);
				      }
				      if(sId != null){
					      SiteUtil.getInstance().autoActivateSite(sId);//To autoactivate the site if it is in inactive state.
					      siteID = sId.toString();
				      }

			      }
			      catch(Exception e)
			      {
				      logger.log(Level.SEVERE,"Exception while getting siteId: "+e);
				      e.printStackTrace();
			      }	
		      String []sites = {siteID};
		      if(UserOperationUtil.getInstance().isPermittedTechnician(siteID)){
			      reqForm.setAssociatedSites(sites);
		      }
	      }
	      // With a site, the department is looked up under that site. SDAdmin or SDSiteAdmin may
	      // create a missing department, but holders of any of the three scoped-view roles may do
	      // so only in their own sites. Otherwise, on an update, "NULL" maps to id 0, and any
	      // other case looks the department up without a site.
	      if((departmentName != null) && !(departmentName.trim().equals(""))){
			      Long deptId = null;
			      if((site != null) && (!(site.trim().equals(""))) && !(site.trim().equals(STRING_NULL)))
			      {
				      try
				      {
					      deptId = AssetUtil.getInstance().getDepartmentId(departmentName.trim(), site);
					      if(deptId == null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))){
						      ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
						      //Without site-scoped view roles the department is added directly.
						      if(!sdUtil.isUserContainsRole("ViewAssociatedSiteData") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")){	
						      deptId = CSVUtil.getInstance().addDepartment(departmentName.trim(), sId);
					      }else{
						      	//Otherwise only for a site associated with the logged-in user.
						      	Vector sitesForUser = ServiceDeskUtil.getInstance().getSites(loggedInUserId);
							    	 if(sitesForUser.contains(sId)){
								    	 deptId = CSVUtil.getInstance().addDepartment(departmentName.trim(), sId);
							    	 }else{
							    		 hashOutput.put("OPERATIONSTATUS", "Failure");
							                hashOutput.put("MESSAGE", "User doesn't have the permission to add requester to the Site ");
							                throw new SecurityException("User doesn't have the permission to add requester to the Site ");
							    	 }	
					      }
					      }
				      }
				      catch(Exception e)
				      {
					      // The permission failure is rethrown so it reaches the caller. Other
					      // failures are only logged and leave deptId null.
					      if(e instanceof SecurityException) throw e;
					      logger.log(Level.SEVERE,"Exception while getting deptId with the siteID not null: "+e);
					      e.printStackTrace();
				      }

			      }
			      else if(operation.equals("UpdateRequester") && departmentName !=null && departmentName.equals(STRING_NULL))
			      {
				deptId = new Long("0");
			      }
			      else
			      {
				      try
				      {
					      deptId = AssetUtil.getInstance().getDepartmentId(departmentName.trim(), null);
				      }
				      catch(Exception e)
				      {
					      logger.log(Level.SEVERE,"Exception while getting deptId with the siteID null: "+e);
					      e.printStackTrace();
				      }
			      }
			      // The form's deptName carries the department id as a string, or null when no
			      // department was resolved.
			      String deptName = null;
			      if(deptId != null)
					      deptName = deptId.toString();
			      reqForm.setDeptName(deptName);
			      logger.log(Level.INFO,"**********The Department Id is : "+deptName);

	      }
	      if((jobTitle != null) && (!(jobTitle.trim().equals(""))) ){
			if(jobTitle.equals(STRING_NULL)){
				jobTitle = STRING_EMPTY;
			}else{
				jobTitle = jobTitle.trim();
			}
			reqForm.setJobTitle(jobTitle);
	}
	      if((loginName != null) && (!(loginName.trim().equals("")))){
			reqForm.setUserName(loginName.trim());
	      }
	      // A supplied password is trimmed. With no password but a login name, a generated one is
	      // used, and with neither, no password is set.
	      if((pwd != null) && (!(pwd.trim().equals("")))){
		      reqForm.setUserPwd(pwd.trim());
	      } else if(( (loginName != null) && (!(loginName.trim().equals("")))) ){
		      reqForm.setUserPwd(ServiceDeskUtil.getInstance().getUserPassword());//Without a password a random one is used
	      }
	      // The match ignores case and surrounding spaces, so " site request " maps to the
	      // site-request role. An unmatched or absent value gives the own-request role on an add
	      // and leaves the role unchanged on an update.
	      if((requestViewPermission != null) && (!(requestViewPermission.trim().equals("")))){
		      if(requestViewPermission.trim().equalsIgnoreCase(STRING_DEPARTMENT_REQUEST) ){
			      reqForm.setManagerRole(UserAdminUtil.MANAGERROLE_DEPT_REQUEST);
		      }else if(requestViewPermission.trim().equalsIgnoreCase(STRING_SITE_REQUEST)){
			      reqForm.setManagerRole(UserAdminUtil.MANAGERROLE_SITE_REQUEST);
		      }else if(requestViewPermission.trim().equalsIgnoreCase(STRING_ALL_REQUEST)){
			      reqForm.setManagerRole(UserAdminUtil.MANAGERROLE_ALL_REQUEST);
		      }else{
			      if(operation.equalsIgnoreCase("AddRequester")){
				      reqForm.setManagerRole(UserAdminUtil.MANAGERROLE_OWN_REQUEST);
			      }
	      }
	}else{
			      if(operation.equalsIgnoreCase("AddRequester")){
				      reqForm.setManagerRole(UserAdminUtil.MANAGERROLE_OWN_REQUEST);
			      }
	}


	return reqForm;


	
      }
    
}
