/*
 * Builds the navigation a service desk web UI shows to the signed-in user and answers related
 * access questions. showLinksForUser and showTabsForUser each fill a sorted map from a localized
 * label to a link target, adding an entry only when container roles on the request, module-enabled
 * flags or license checks allow it. checkIfAuthorizedPage compares a requested tab name against
 * the same localized labels and the user's roles. The other methods read persistence: they load a
 * login's credential into the current thread, find a login row for a user id, and read the editor
 * recorded for a work order. getInstance hands out one lazily created shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.server.utils.SDConfig;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-request state, so the single instance from getInstance can serve every request;
 * everything user-specific comes from the request or from the ServiceDeskUtil and
 * HdServiceDeskUtil singletons.
 */
public class HdSDAuthorizationUtil implements SDAuthorizationUtil
{
    private static Logger logger = Logger.getLogger(HdSDAuthorizationUtil.class.getName());
     /**
      * Set once by getInstance and then returned to every caller.
      */
     public static HdSDAuthorizationUtil authUtil = null;
   
 public HdSDAuthorizationUtil() throws Exception
 {
     
 }
    /**
     * The outer null check skips locking once the instance exists. The inner check, under the
     * class lock, stops two threads that both saw null from each building an instance.
     */
    public static HdSDAuthorizationUtil getInstance() throws Exception
     {
         if (authUtil == null)
        {
            synchronized (HdSDAuthorizationUtil.class)
            {
                if (authUtil == null)
                {
                    authUtil = new HdSDAuthorizationUtil();
                }
            }
        }
        return authUtil;
    }

    /**
     * Returns the quick-action menu. Keys are labels from the request's resource bundle and values
     * are action URLs or javascript: calls. Ordering comes from CompareImpl. A later put with the
     * same label replaces the earlier target, so branch order matters when two gates map to the
     * same label.
     */
    public TreeMap showLinksForUser(HttpServletRequest request) throws Exception
	{
           TreeMap newLinkProp = new TreeMap(new CompareImpl());
	   ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
	

		HdServiceDeskUtil.getInstance().getUserType();
                ServiceDeskUtil.getInstance().showTask();
		
                // Requesters get one of two labels depending on whether the service catalog module
                // is on. Every other user type gets the generic new-request label. All three point
                // to the same WorkOrder.do target.
                if (request.isUserInRole("CreateRequests"))
                {
                    if (ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester"))
                    {
                        if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                            newLinkProp.put(bnd.getString("sdp.requests.issue.label"), "WorkOrder.do");
                        } else{
                            newLinkProp.put(bnd.getString("sdp.requests.quickactions.request.label"), "WorkOrder.do");
                        }
                        
                    } else {
			 newLinkProp.put(bnd.getString("sdp.header.quickactions.newrequest"),"WorkOrder.do");
                    }
                }
                // The module flag is checked first, so the role lookup runs only when the problem
                // module is on. isUserPermitted is a plain container role check on the operation
                // name.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isUserPermitted(request, "CreateProblems"))
		{
                    newLinkProp.put(bnd.getString("sdp.header.newproblem"),"AddNewProblem.cc");
                }
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && isUserPermitted(request, "CreateChanges"))
		{
			newLinkProp.put(bnd.getString("sdp.common.change"),"AddNewChange.cc");	
                }
                // The null arguments ask about adding projects in general rather than for a
                // specific project.
                if(ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null))
		{
                    // Under an MSP license the project form opens through a client-side script.
                    // Otherwise it is a direct action URL.
                    if(ServiceDeskUtil.getInstance().isMSPLicense())
                    {
                        newLinkProp.put(bnd.getString("sdp.project.heading.project"),"javascript:openNewProjectWindow()");
                    }
                    else
                    {
                         newLinkProp.put(bnd.getString("sdp.project.heading.project"),"ProjectAction.do?submitaction=NewProject");
                    }
		}
		if (request.isUserInRole("CreateSolutions"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newsolution"),"AddSolution.do?submitaction=newsolution");
		}
                // One gate covers four entries: with Assets enabled and the CreateInventoryWS
                // role, the user gets links for asset, workstation, server and software licence.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && request.isUserInRole("CreateInventoryWS"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newasset"),"javascript:showURLInDialog('/AddCI.do?mode=showAssetDialog&filter=allassetproducts','closeButton=no,position=absolute,top=100,height=500,overflow=visible,left=350,modal=yes')");
			newLinkProp.put(bnd.getString("sdp.header.newworkstation"),"ManualNodeAddition.do");
			newLinkProp.put(bnd.getString("sdp.inventory.detailWS.server"),"ManualNodeAddition.do?isServer=true");
			newLinkProp.put(bnd.getString("sdp.common.menu.createnew.swlicence"),"SoftwareLicense.do?operation=new");
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase"))
		{
			if (request.isUserInRole("CreatePurchaseOrder"))
			{
				newLinkProp.put(bnd.getString("sdp.header.newpo"),"PurchaseOrder.do?module=newPO&sectionLoad=false");
                            
			}
			// A purchase request link needs both the CreatePR role and the purchase request
			// feature, and only inside the enabled Purchase module.
			if (request.isUserInRole("CreatePR") && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
			{
				newLinkProp.put(bnd.getString("sdp.purchase.request"),"PurchaseRequest.do?task=newPR&sectionLoad=false");
			}
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && request.isUserInRole("CreateContract"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newcontract"),"ContractDef.do");
		}
		// Only the first matching role in this chain applies. A user with both SDSiteAdmin and
		// SDAdmin gets the site admin links and never the product and vendor links.
		// AddingRequester is consulted only when neither admin role is held.
		if(request.isUserInRole("SDSiteAdmin"))
		{
                    newLinkProp.put(bnd.getString("sdp.header.newrequester"),"RequesterDef.do?toShowView=addForm");
                    newLinkProp.put(bnd.getString("sdp.requests.common.technician"),"SetUpWizard.do?forwardTo=technician&fromModule=QuickAction");
                }
                else if(request.isUserInRole("SDAdmin"))
		{
			// The requester and technician links are skipped when the UI configuration's
			// product.name equals the compared string. The product and vendor links below do not
			// depend on this.
			if(!"IT360".equals(ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name")))
			{
				newLinkProp.put(bnd.getString("sdp.header.newrequester"),"RequesterDef.do?toShowView=addForm");
				newLinkProp.put(bnd.getString("sdp.requests.common.technician"),"SetUpWizard.do?forwardTo=technician&fromModule=QuickAction");
			}                            
                        if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                            newLinkProp.put(bnd.getString("sdp.header.newproduct"),"ProductDef.do?toShowView=addForm");
                            newLinkProp.put(bnd.getString("sdp.header.newvendor"),"VendorDef.do?toShowView=addForm");
                        }
                } 
                else if (request.isUserInRole("AddingRequester")) {
                        // This role gets a popup search window with an add-requester mode instead
                        // of the full requester form.
                        newLinkProp.put(bnd.getString("sdp.header.newrequester"),"javascript:NewWindow('/SearchRequester.do?addRequester=AddRequester','AddRequester','700','700','Yes','center')");
                }
		return newLinkProp;
	}

    /**
     * Builds the header tabs the same way as showLinksForUser, as label-to-target pairs in
     * CompareImpl order. Home is added unconditionally, so the map is never empty.
     */
    public TreeMap showTabsForUser(HttpServletRequest request) throws Exception 
    {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        ServiceDeskUtil.getSDAuthorizationUtil();
        TreeMap tabProperty = new TreeMap(new CompareImpl());
        tabProperty.put(bnd.getString("sdp.header.home"), "HomePage.do");
        // utype may be null. Every branch that compares it checks for null first, so a missing
        // user type just drops the Problems, Changes, My Details and Community tabs.
        String utype = HdServiceDeskUtil.getInstance().getUserType();
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard") && ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab()) {
            tabProperty.put(bnd.getString("sdp.header.dashboard"), "DashBoard.do");
        }
        if (request.isUserInRole("ViewRequests")) {
            tabProperty.put(bnd.getString("sdp.header.requests"), "WOListView.do");
        }
        if (utype != null && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            // Problems and Changes are offered to technicians, or to account managers under an MSP
            // license. Even then the matching View role is still required.
            if (utype.equals("Technician") || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
                if (isUserPermitted(request, "ViewProblems")) {
                    tabProperty.put(bnd.getString("sdp.header.problems"), "Problems.cc");
                }
            }
        }
        if (utype != null && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            if (utype.equals("Technician") || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
                if (isUserPermitted(request, "ViewChanges")) {
                    tabProperty.put(bnd.getString("sdp.header.changes"), "Changes.cc");
                }
            }
        }

        if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
                tabProperty.put(bnd.getString("sdp.header.projects"), "ProjectAction.do");
        }
				
        if (request.isUserInRole("ViewSolutions")) {
            // The solutions target is read from SDConfig rather than fixed here.
            tabProperty.put(bnd.getString("sdp.header.solutions"), SDConfig.getInstance().getSolutionLink());
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && request.isUserInRole("ViewInventoryWS")) {
            tabProperty.put(bnd.getString("sdp.header.inventory"), "InventoryHome.do");
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && request.isUserInRole("EnableCMDB")) {
            tabProperty.put(bnd.getString("ae.cmdb"), "CMDBAction.do?mode=listView");
        }
        // The Purchase tab appears with the ViewPurchaseOrder role or whenever purchase requests
        // are enabled. So with the feature on, it appears even without that role.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && (request.isUserInRole("ViewPurchaseOrder") || ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())) {
            tabProperty.put(bnd.getString("sdp.header.purchase"), "PurchaseOrderList.do");
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && request.isUserInRole("ViewContract")) {
            tabProperty.put(bnd.getString("sdp.header.contracts"), "ContractView.do");
        }
        // Site admins get the Admin tab only when getSites, for the header context, returns at
        // least one site. SDAdmin gets it unconditionally.
        if (request.isUserInRole("SDAdmin") || (request.isUserInRole("SDSiteAdmin") && !(ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))) {
            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ADMIN", QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LANDING_PAGE", QueryConstants.EQUAL);
            Criteria criteria = crit1.and(crit2);
            // The ADMIN / LANDING_PAGE criteria are evaluated against the cached GlobalConfig
            // DataObject rather than a fresh query.
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            String landingPage = "app"+"#"+"/"+"admin";
            Object obj = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
            // The null check covers a missing LANDING_PAGE setting before the cast to String.
            if (obj != null && ((String) obj).equals("true")) {
                landingPage = "app"+"#"+"/"+"admin";
            }
            tabProperty.put(bnd.getString("sdp.header.admin"), landingPage);
        }
        if (request.isUserInRole("ViewReports")) {
            tabProperty.put(bnd.getString("sdp.header.reports"), "CustomReportHandler.do");
        }

        // Requesters get a My Details tab unless the requester-detail option is null or "Hide".
        // The edit URL embeds the current user's id.
        if (utype != null && utype.equals("Requester")) {
            String reqdetail = ServiceDeskUtil.getInstance().getReqDetailOption();
            if (reqdetail != null && !"Hide".equals(reqdetail)) {
                tabProperty.put(bnd.getString("sdp.header.mydetails"), "RequesterDef.do?id=" + HdServiceDeskUtil.getInstance().getUserId().toString() + "&showUserDetails=true&mode=edit");
            }
            // The integrated self-service application's tab is added only when that product is
            // integrated and its requester plugin is enabled. Its URL comes from the applications
            // configuration.
            if(ApplicationsUtil.getInstance().isProductIntegrated("ADSelfService Plus") && ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ")){
                String appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADSelfService Plus");
                tabProperty.put(bnd.getString("sdp.admin.adselfservice"), appURL);
            }
        }
        if (utype != null && utype.equals("Technician")) {
            tabProperty.put(bnd.getString("sdp.header.community"), "app"+"#"+"/"+"support");
        }
        return tabProperty;
    }

	//to check whether the user has role access to operations or  not.
    public boolean isUserPermitted(HttpServletRequest request,String operationName) throws Exception
	{
                // Operation names are used directly as container role names, so an operation is
                // permitted exactly when the request's user is in the role of the same name.
                boolean isAllowed = (request.isUserInRole(operationName));
		return isAllowed;								
	}

	// To check whether the user is authorized to view the particular Page or Link
	public boolean checkIfAuthorizedPage(HttpServletRequest request )
	{
		// Any exception, including a NullPointerException from a missing tabName attribute or user
		// type, is printed and turned into false, so failures deny access.
		try
		{
			HdServiceDeskUtil hdsdutil=HdServiceDeskUtil.getInstance();
			String utype = hdsdutil.getUserType();
			// The tab name is compared with localized labels, so it must be in the same locale as
			// the bundle from the request.
			String tabName = (String)request.getAttribute("tabName");
	   
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			
			// Requesters, except account managers under an MSP license, are refused a fixed set of
			// tabs: Community, Reports, Admin, Inventory, Purchase and Contracts. Every other tab
			// is allowed for them.
			if(utype.equals("Requester")&&(!(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))))
				{
				if(tabName.equals(bnd.getString("sdp.header.community")) || tabName.equals(bnd.getString("sdp.header.reports"))|| tabName.equals(bnd.getString("sdp.header.admin"))|| tabName.equals(bnd.getString("sdp.header.inventory"))|| tabName.equals(bnd.getString("sdp.header.purchase")) || tabName.equals(bnd.getString("sdp.header.contracts")))
				{
						logger.log(Level.INFO,"<h1> You are not authorized to view this page<h1><br><br><a href=javascript:history.go(-1)>Go Back</a> ");
						return false;
				}
				else
					return true;
				}
			else
			{
				if(tabName.equals(bnd.getString("sdp.header.home")) && tabName.equals(bnd.getString("sdp.header.community")))
					return true;
				else if(tabName.equals(bnd.getString("sdp.header.requests")) && !hdsdutil.isUserContainsRole("ViewRequests"))
				{
                                        logger.log(Level.INFO,"2 You are not authorized to view this page");
						return false;
				}
				else if(tabName.equals(bnd.getString("sdp.header.solutions")) && !hdsdutil.isUserContainsRole("ViewSolutions"))
				{
                                    logger.log(Level.INFO,"3 You are not authorized to view this page");
					return false;
				}
				else if(tabName.equals(bnd.getString("sdp.header.inventory")) && !hdsdutil.isUserContainsRole("ViewInventoryWS"))
				{
                                    logger.log(Level.INFO,"4 You are not authorized to view this page");
					return false;
				}
				else if(tabName.equals(bnd.getString("sdp.header.purchase")) && (!hdsdutil.isUserContainsRole("ViewPurchaseOrder")&&(!hdsdutil.isUserContainsRole("ViewPR"))))
				{
                                    logger.log(Level.INFO,"5 You are not authorized to view this page");
					return false;
				}
				else if(tabName.equals(bnd.getString("sdp.header.contracts")) && !hdsdutil.isUserContainsRole("ViewContract"))
				{
					 logger.log(Level.INFO,"6 You are not authorized to view this page");
					return false;
				} 
                                
				else if(tabName.equals(bnd.getString("sdp.header.admin")) && (!hdsdutil.isUserContainsRole("SDAdmin") && (!hdsdutil.isUserContainsRole("SDSiteAdmin"))))
				{
					 logger.log(Level.INFO,"7 You are not authorized to view this page");
					return false;
				}
				else if(tabName.equals(bnd.getString("sdp.header.reports")) && (!hdsdutil.isUserContainsRole("SDAdmin") && (!hdsdutil.isUserContainsRole("ViewReports"))))
				{
					 logger.log(Level.INFO,"8 You are not authorized to view this page");
					return false;
				}
				else
					return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}
    
    /**
     * Loads the account for this login, service and domain, builds a writable credential from it,
     * sets the host name, converts it to a Credential and installs it for the current thread. No
     * password is checked, as the log line's non-login mode indicates.
     */
    public void loadUserCredential(String loginName, String domainName) throws Exception{
        logger.log(Level.INFO,"Going to load credential in the current thread (non login mode) for login : {0}, domain : {1}", new Object[]{loginName,domainName});
        // Fixed service and host names, so the account lookup always targets this one service
        // entry.
        String serviceName = "AdventNetServiceDesk";
        String hostName = "localhost";
        WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(loginName, serviceName, domainName));
        wcr.setHostName(hostName);
        Credential c = AuthUtil.transform(wcr);
        AuthUtil.setUserCredential(c);
    }

    /**
     * Returns the AaaLogin row for the user id, or null when the user has no login. Callers test
     * the result for null rather than a boolean.
     */
    public Row hasLogin(final Long userId) throws Exception {
        Row loginRow = null;
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        logger.log(Level.INFO, "Criteria to check login for the user : {0}", crit);
        DataObject dobj = DataAccessUtil.getInstance().get("AaaLogin", crit);
        if (!dobj.isEmpty()) {
            loginRow = dobj.getRow("AaaLogin");
        }
        return loginRow;
    }
    
    /**
     * True only when a WorkOrderStates row exists for this work order, with the current user as
     * editor and EDITING_STATUS 1. A row with another editor or another status gives false.
     */
    public boolean isEditor(Long woId) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Criteria editorCrit = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, QueryConstants.EQUAL);
        Criteria editingStatusCrit = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), 1, QueryConstants.EQUAL);
        // The three criteria are joined with AND, so the query returns rows only when all three
        // conditions hold.
        DataObject wosDo = DataAccessUtil.getInstance().get("WorkOrderStates", wosCrit.and(editorCrit.and(editingStatusCrit)));
        if(wosDo.isEmpty()){
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * Unlike isEditor, this ignores EDITING_STATUS. It returns whatever EDITORID is stored for the
     * work order, or null when no state row exists.
     */
    public Long getEditorId(Long woId) throws Exception{
        Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
        DataObject wosDo = DataAccessUtil.getInstance().get("WorkOrderStates", wosCrit);
        if(wosDo.isEmpty()){
            return null;
        }else{
            // Guards getRow against a result that is non-empty but lacks the WorkOrderStates
            // table, returning null instead.
            if(!wosDo.containsTable("WorkOrderStates")){
                return null;
            }
            Row workorderStatesRow = wosDo.getRow("WorkOrderStates");
            // EDITORID is cast to Long, so a null column value comes back as null.
            return (Long) workorderStatesRow.get("EDITORID");
        }
    }
}
