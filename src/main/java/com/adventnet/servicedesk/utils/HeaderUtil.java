/*
 * Builds the JSON that drives the page header for the logged-in user: module tabs, quick-action
 * menus, user details, license notices, request template settings, integration menus, search
 * scopes, help and logo links, and recent items. getHeaderJSON is the main entry point. It reads
 * the session userID and calls showChangePW, getLogoURL, getUserDetails, getQuickActionsMenu,
 * getJumpToUrl, getModulesJson and getCreatorLinkSettings, folding their results into one object;
 * getRecentItems is requested on its own. Nearly every entry depends on enabled-module checks in
 * ServiceDeskUtil and on the request's roles (isUserInRole) or SDAuthorizationUtil permissions.
 * Creator link rows and associated-application rows are cached after the first database read, and
 * most builders catch exceptions and return whatever they had built so far.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.server.utils.SDConfig;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.adventnet.servicedesk.authentication.internal.SDRelationalLoginModule;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state: each builder works only from the request, the session and the shared
 * utility singletons, so one instance serves all callers.
 */
public class HeaderUtil {

	/**
	 * Shared instance returned by getInstance; it stays null until the first call fills it.
	 */
	private static HeaderUtil headerUtil = null;
	
	/**
	 * Module names passed to ServiceDeskUtil.isModuleEnabled; they decide which tabs, quick
	 * actions and search scopes appear, so each string has to match the name that check expects.
	 */
	public static final String REQUEST_MODULE      = "Requests";
	public static final String PROBLEM_MODULE      = "ProblemModule";
	public static final String CHANGE_MODULE       = "ChangeModule";
	public static final String PROJECT_MODULE      = "Projects";
	public static final String SOLUTION_MODULE     = "Solutions";
	public static final String ASSET_MODULE        = "Assets";
	public static final String PURCHASE_MODULE     = "Purchase";
	public static final String CONTRACT_MODULE     = "Contracts";
	public static final String REPORT_MODULE       = "Reports";
	public static final String REMOTEDESK_MODULE   = "RemoteDesktop";
	public static final String SERVICE_CATALOG_MODULE   = "ServiceCatalog";
	public static final String CMDB_MODULE      = "CMDBModule";
	public static final String DASHBOARD_MODULE      = "Dashboard";
	
	
	
    /**
     * The first call makes sure ServiceDeskUtil is obtained, then asks it for the implementation
     * registered under "HEADER_UTIL" and casts it to HeaderUtil, so a subclass can take this
     * class's place. A plain HeaderUtil is created only when that lookup returns null. Later calls
     * return the stored reference without any lookup.
     */
    public static HeaderUtil getInstance() throws Exception 
    {
        if(headerUtil == null)
        {
        	// The result is thrown away; the call only ensures ServiceDeskUtil has been obtained
        	// before its static class lookup on the next line is used.
        	ServiceDeskUtil.getInstance(); 
        	headerUtil = (HeaderUtil) ServiceDeskUtil.getUtilClassInstance("HEADER_UTIL", null);
        	if(headerUtil==null) 
        	{
        		headerUtil = new HeaderUtil();
            }
        }
        return headerUtil;
    }
    
    //Hide Change Password option on default logo
    public Boolean showChangePW(HttpServletRequest request){
    	boolean showChangePW = true;
    	 try {
    		 String changePwdVisible = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("show.change.pwd");
    		 showChangePW = changePwdVisible == null || "true".equals(changePwdVisible) ;
    		 if (showChangePW) {
    	        // The match on os.name is a case-sensitive substring test, so any OS name
    	        // containing "Windows" takes this branch.
    	        if (System.getProperty("os.name").indexOf("Windows")!=-1 )
    	        {   
    	                HttpSession pwSession = request.getSession();
    	                String logged_user = (String) pwSession.getAttribute("NtlmUserName");
    	                String logged_domain = (String) pwSession.getAttribute("NtlmDomainName");
    	                // The SSO result is worked out before the LDAP/AD test but is only used
    	                // inside it, where it overrides the session attribute.
    	                boolean sso_enabled = SDRelationalLoginModule.isSSOEnabled(logged_user, logged_domain);
    	                if(SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled() || ADAuthenticationUtil.getInstance().isADAuthenticationEnabled())
    	                {
    	                		String changePwAttr = (String) pwSession.getAttribute("showChangePassword");
    	                		showChangePW = changePwAttr == null || "true".equals(changePwAttr);
    	                		if(sso_enabled)
    	                        	showChangePW = false;
    	         		}
    	        }
    	        else
    	        if(SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled())
    	        {
    	                HttpSession pwSession = request.getSession();
    	                String changePwAttr = (String) pwSession.getAttribute("showChangePassword");
    	                showChangePW = changePwAttr == null || "true".equals(changePwAttr);
    	        }
    		}
        } catch (Exception e) {
              e.printStackTrace();
        }
        return showChangePW;
    }
	
    //jump to function
    public void associatedApplication() {
        try{
        List tableNames = new ArrayList();
        tableNames.add("Associated_Applications");
        DataObject jumpDO = (DataObject) CacheManager.getCacheRepository().getFromCache("JumpTo_Product_Details",tableNames,true);
        if(jumpDO == null) {
            SelectQueryImpl jumpSql = new SelectQueryImpl(Table.getTable("Associated_Applications"));
            jumpSql.addSelectColumn(Column.getColumn("Associated_Applications", "*"));
            jumpSql.addSortColumn(new SortColumn(Column.getColumn("Associated_Applications","APPNAME"),true));
            jumpDO = DataAccessUtil.getInstance().get(jumpSql);
            // Stored under the same key and table list used for the lookup above, so the next call
            // finds it and skips the query.
            CacheManager.getCacheRepository().addToCache("JumpTo_Product_Details",jumpDO,tableNames);
        }
        }catch(Exception e){
        }
    }
    
    /**
     * Returns the ordered list of header tabs, each with url, id and i18n_key. Home is always
     * first; every later tab is appended only when its checks pass, so the order of the if blocks
     * is the display order. Example: a requester who has ViewRequests, with Requests and Solutions
     * enabled and none of the other modules or roles, gets home, requests, solutions. On any
     * exception the tabs added so far are returned.
     */
    public JSONArray getModulesJson(HttpServletRequest request){
    	JSONArray tabsArray = new JSONArray();
        try{
        	SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        	// User type of the current session user; it gates the problems tab and the two
        	// requester-only tabs near the end.
        	String utype = HdServiceDeskUtil.getInstance().getUserType();
        	JSONObject hometabDetails = new JSONObject();
        	hometabDetails.put("url","/HomePage.do");
        	hometabDetails.put("id","home");
        	hometabDetails.put("i18n_key", "sdp.header.home");
        	tabsArray.put(hometabDetails);
        	
        	// The dashboard tab needs both the module being enabled and ManagerialDashBoardUtil
        	// agreeing to show the tab.
        	if(sdUtil.isModuleEnabled(DASHBOARD_MODULE) && ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab()){
        		JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/DashBoard.do");
        		tabDetails.put("id", "dashboard");
        		tabDetails.put("i18n_key","sdp.header.dashboard");
        		tabsArray.put(tabDetails);	       		
        	}
        	
            if (sdUtil.isModuleEnabled(REQUEST_MODULE) && request.isUserInRole("ViewRequests")) 
            {
            	JSONObject tabDetails = new JSONObject();
            	tabDetails.put("url","/WOListView.do");
            	tabDetails.put("id","requests");
            	tabDetails.put("i18n_key","sdp.header.requests");
            	tabsArray.put(tabDetails);	
            }
            
            if (sdUtil.isModuleEnabled(PROBLEM_MODULE))
            {
                // Problems is limited to technicians, or to account managers under an MSP license,
                // and then still needs the ViewProblems permission from SDAuthorizationUtil rather
                // than a plain role check.
                if(("Technician".equals(utype)) || (ServiceDeskUtil.getInstance().isMSPLicense() && request.isUserInRole("SDAccountManager"))){
                	if (sdpAuthUtil.isUserPermitted(request, "ViewProblems")) 
                	{
                		JSONObject tabDetails = new JSONObject();
                		tabDetails.put("url","/Problems.cc");
                		tabDetails.put("id","problems");
                		tabDetails.put("i18n_key","sdp.header.problems");
                		tabsArray.put(tabDetails);	
                    }
                }
            }
            
            // Access to the changes tab is decided by AccessTheChange rather than by a role name.
            if (sdUtil.isModuleEnabled(CHANGE_MODULE) &&  com.calvodex.servicedesk.change.auth.AccessTheChange.getInstance().toAccessChangeModule()) 
            {
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/Changes.cc");
        		tabDetails.put("id","changes");
        		tabDetails.put("i18n_key","sdp.header.changes");
        		tabsArray.put(tabDetails);	
            }
            
            // Project visibility is decided by ProjectPermissionUtil rather than by a role name.
            if (sdUtil.isModuleEnabled(PROJECT_MODULE) && 
                ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) 
            {
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/ProjectAction.do");
        		tabDetails.put("id","projects");
        		tabDetails.put("i18n_key","sdp.header.projects");
        		tabsArray.put(tabDetails);	
            }
            
            if (sdUtil.isModuleEnabled(SOLUTION_MODULE) && request.isUserInRole("ViewSolutions")) 
            {
            	JSONObject tabDetails = new JSONObject();
        		// The solutions URL comes from SDConfig instead of being a fixed path like the
        		// other tabs.
        		tabDetails.put("url",SDConfig.getInstance().getSolutionLink());
        		tabDetails.put("id","solutions");
        		tabDetails.put("i18n_key","sdp.header.solutions");
        		tabsArray.put(tabDetails);	
            }
            
            if (sdUtil.isModuleEnabled(ASSET_MODULE) && request.isUserInRole("ViewInventoryWS")) 
            {
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/InventoryHome.do");
        		tabDetails.put("id","assets");
        		tabDetails.put("i18n_key","sdp.header.inventory");
        		tabsArray.put(tabDetails);	
            }
            
            if (sdUtil.isModuleEnabled(CMDB_MODULE) && request.isUserInRole("EnableCMDB")) 
            {
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/BusinessView.do");
        		tabDetails.put("id","cmdb");
        		tabDetails.put("i18n_key","sdp.header.cmdb");
        		tabsArray.put(tabDetails);	
            }
            
            if(sdUtil.isModuleEnabled(PURCHASE_MODULE))
            {
            	// Either the ViewPurchaseOrder role or purchase requests being enabled is enough,
            	// so users without the role still see the tab when purchase requests are on.
            	if((request.isUserInRole("ViewPurchaseOrder")) || (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())){
            		JSONObject tabDetails = new JSONObject();
            		tabDetails.put("url","/PurchaseOrderList.do");
            		tabDetails.put("id","purchase");
            		tabDetails.put("i18n_key","sdp.header.purchase");
            		tabsArray.put(tabDetails);	
                }
            }
            
            if (sdUtil.isModuleEnabled(CONTRACT_MODULE) && request.isUserInRole("ViewContract")) 
            {
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/ContractView.do");
        		tabDetails.put("id","contracts");
        		tabDetails.put("i18n_key","sdp.header.contracts");
        		tabsArray.put(tabDetails);	
            }
            
           // The accounts tab depends only on the MSP license and the admin roles; no module
           // enablement is checked.
           if(ServiceDeskUtil.getInstance().isMSPLicense() && (request.isUserInRole("SDAdmin") || request.isUserInRole("SDAccountAdmin"))){
        	   JSONObject tabDetails = new JSONObject();
        	   tabDetails.put("url","/AccountView.do");
        	   tabDetails.put("id","accounts");
        	   tabDetails.put("i18n_key","sdp.msp.account");
        	   tabsArray.put(tabDetails);	
           }
           
           // SDAdmin always gets the admin tab; SDSiteAdmin gets it only when getSites with a null
           // id and "ForHeader" returns a non-empty collection.
           if (request.isUserInRole("SDAdmin") || ((request.isUserInRole("SDSiteAdmin")) && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) 
           {
        	   JSONObject tabDetails = new JSONObject();
        	   tabDetails.put("url","/app#/admin");
        	   tabDetails.put("id","admin");
        	   tabDetails.put("i18n_key","sdp.header.admin");
        	   tabsArray.put(tabDetails);	
           }
           
           // Billing is limited to SDAdmin under an MSP license.
           if(ServiceDeskUtil.getInstance().isMSPLicense() && request.isUserInRole("SDAdmin")){
        	   JSONObject tabDetails = new JSONObject();
        	   tabDetails.put("url","/BillingReport.do");
        	   tabDetails.put("id","billing");
        	   tabDetails.put("i18n_key","sdp.msp.header.billing");
        	   tabsArray.put(tabDetails);	
            }
            
            if (sdUtil.isModuleEnabled(REPORT_MODULE) && request.isUserInRole("ViewReports")) 
            {
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/CustomReportHandler.do");
        		tabDetails.put("id","reports");
        		tabDetails.put("i18n_key","sdp.header.reports");
        		tabsArray.put(tabDetails);	
            }
            
            // Every SDAdmin gets this tab, whatever modules are enabled; its label comes from the
            // community key.
            if(request.isUserInRole("SDAdmin")){
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("url","/app#/support");
        		tabDetails.put("id","support");
        		tabDetails.put("i18n_key","sdp.header.community");
        		tabsArray.put(tabDetails);	
            }
            
            // Requesters get a "my details" tab only when the requester detail option is non-null
            // and is neither "Hide" nor "ShowEdit". A null option also hides it.
            if(utype.equalsIgnoreCase("Requester"))
			{
                String reqdetail = ServiceDeskUtil.getInstance().getReqDetailOption();	
                if (reqdetail != null && ( ! ("Hide".equals(reqdetail)) && ( ! ("ShowEdit".equals(reqdetail)))) ) 
                { 
                	JSONObject tabDetails = new JSONObject();
            		// The session must hold userID as a Long; the value becomes the id parameter
            		// of the edit link.
            		Long userId = (Long) request.getSession().getAttribute("userID");
            		tabDetails.put("url","/RequesterDef.do?mode=edit&showUserDetails=true&id="+userId.toString());
            		tabDetails.put("id","my_details");
            		tabDetails.put("i18n_key","sdp.header.mydetails");
            		tabsArray.put(tabDetails);	
                }
			}
            
          //AD_SELF_SERVICE_TAB
            if(utype.equalsIgnoreCase("Requester") && ( ApplicationsUtil.getInstance().isProductIntegrated("ADSelfService Plus") && ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE","ADSSP_PLUGIN_REQ"))){
            	JSONObject tabDetails = new JSONObject();
        		tabDetails.put("i18n_key","sdp.admin.adselfservice");
        		tabDetails.put("id","admpssp");
        		String appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADSelfService Plus");
            	tabDetails.put("url",appURL);
            	tabsArray.put(tabDetails);	
            }
	
      	}catch(Exception e){
      		e.printStackTrace();
	  	}
        return tabsArray;
    }
    
    /**
     * Returns menu groups, each with id, i18n_key and an items array. An item whose type is
     * "script" carries a JavaScript call to run, for example opening a popup, instead of a path to
     * load. The create-new group is always appended once its items are gathered, even when it has
     * none. The scheduler, task and communication groups are for technicians only, and the asset
     * and scan groups also need the Assets module. Any exception is swallowed without logging, and
     * the groups built so far are returned.
     */
    public JSONArray getQuickActionsMenu(HttpServletRequest request)
    {
    	JSONArray quickActionsMenus = new JSONArray();
        JSONArray	createNewLinksArr = new JSONArray();
        
        try{
        	SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        	String uType = sdUtil.getUserType();
        	if(request.isUserInRole("CreateRequests"))
        	{
        		JSONObject newRequestObject = new JSONObject();
    			// All three branches lead to /WorkOrder.do; only the label changes. Requesters see
    			// common.issue when the service catalog is enabled and common.request otherwise,
    			// while other users see common.newrequest.
    			if(uType.equalsIgnoreCase("Requester")){
    				if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
    					newRequestObject.put("url","/WorkOrder.do");
    	        		newRequestObject.put("i18n_key", "common.issue");
    				}
    				else{
    					newRequestObject.put("url","/WorkOrder.do");
    	        		newRequestObject.put("i18n_key", "common.request");
    				}
    			}
    			else{
    				newRequestObject.put("url","/WorkOrder.do");
            		newRequestObject.put("i18n_key", "common.newrequest");
    			}
        		createNewLinksArr.put(newRequestObject);
        	}
    		
    		// Problem and change creation use SDAuthorizationUtil permissions as well as module
    		// enablement, while most other items use plain role checks.
    		if(sdUtil.isModuleEnabled(PROBLEM_MODULE) && sdpAuthUtil.isUserPermitted(request, "CreateProblems")){
    			JSONObject newProblemObject = new JSONObject();
    			newProblemObject.put("url","/AddNewProblem.cc");
        		newProblemObject.put("i18n_key", "common.newproblem");
        		createNewLinksArr.put(newProblemObject);
        	}
    		if(sdUtil.isModuleEnabled(CHANGE_MODULE) && sdpAuthUtil.isUserPermitted(request, "CreateChanges")){
    			JSONObject newChangeObject = new JSONObject();
    			newChangeObject.put("url","/AddNewChange.cc");
        		newChangeObject.put("i18n_key", "common.change");
        		createNewLinksArr.put(newChangeObject);
        	}
    		// Project creation is checked by ProjectPermissionUtil with null scope arguments and,
    		// unlike the projects tab, without checking that the module is enabled.
    		if(ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null,null, null)){
    			JSONObject newProjectObject = new JSONObject();
    			newProjectObject.put("url","/ProjectAction.do?submitaction=NewProject");
    			newProjectObject.put("i18n_key", "common.project");
    			createNewLinksArr.put(newProjectObject);
    		}
    		if(request.isUserInRole("CreateSolutions")){
    			JSONObject newSolutionObject = new JSONObject();
    			newSolutionObject.put("url","/AddSolution.do?submitaction=newsolution");
    			newSolutionObject.put("i18n_key", "common.newsolution");
    			createNewLinksArr.put(newSolutionObject);
    		}
    		// One role adds four related items: an asset popup script, a workstation, a server and
    		// a software license.
    		if(sdUtil.isModuleEnabled(ASSET_MODULE) && request.isUserInRole("CreateInventoryWS")){
    			JSONObject newAssetObject = new JSONObject();
    			newAssetObject.put("url","NewWindow('/AddCI.do?mode=showAssetDialog&newwindow=true&filter=allassetproducts', 'Add_New_Asset', '400', '420', 'no', 'center', '350', '100');");
    			newAssetObject.put("type", "script");
    			newAssetObject.put("i18n_key", "common.asset");
    			createNewLinksArr.put(newAssetObject);
    			
    			JSONObject newWorkStationObject = new JSONObject();
    			newWorkStationObject.put("url","/ManualNodeAddition.do");
    			newWorkStationObject.put("i18n_key", "common.workstation");
    			createNewLinksArr.put(newWorkStationObject);
    			
    			JSONObject newServerObject = new JSONObject();
    			newServerObject.put("url","/ManualNodeAddition.do?isServer=true");
    			newServerObject.put("i18n_key", "common.server");
    			createNewLinksArr.put(newServerObject);
    			
    			JSONObject newSoftwareLicenseObject = new JSONObject();
    			newSoftwareLicenseObject.put("url","/SoftwareLicense.do?operation=new");
    			newSoftwareLicenseObject.put("i18n_key", "common.swlicence");
    			createNewLinksArr.put(newSoftwareLicenseObject);
    		}
    		
    		if(sdUtil.isModuleEnabled(PURCHASE_MODULE)){
    			if(request.isUserInRole("CreatePurchaseOrder")){
    				JSONObject newPurchaseObject = new JSONObject();
    				newPurchaseObject.put("i18n_key", "common.newpo");
    				newPurchaseObject.put("url", "/PurchaseOrder.do?module=newPO&sectionLoad=false");
    				createNewLinksArr.put(newPurchaseObject);
    			}
    			
    			// The purchase request item needs both the CreatePR role and purchase requests
    			// being enabled, inside the Purchase module check.
    			if(request.isUserInRole("CreatePR") && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()){
    				JSONObject newPurchaseObject = new JSONObject();
    				newPurchaseObject.put("i18n_key", "common.purchase.request");
    				newPurchaseObject.put("url", "/PurchaseRequest.do?task=newPR&sectionLoad=false");
    				createNewLinksArr.put(newPurchaseObject);
    			}
    		}
    		
    		if(sdUtil.isModuleEnabled(CONTRACT_MODULE) && request.isUserInRole("CreateContract")){
    			JSONObject newContractObject = new JSONObject();
    			newContractObject.put("url","/ContractDef.do");
    			newContractObject.put("i18n_key", "common.newcontract");
    			createNewLinksArr.put(newContractObject);
    		}
    		
    		// This is an if/else chain, so the first matching role wins. A user who holds both
    		// SDSiteAdmin and SDAdmin gets only the requester and technician links from this
    		// branch and never the product and vendor links of the SDAdmin branch.
    		if(request.isUserInRole("SDSiteAdmin")){
    			JSONObject newRequesterObject = new JSONObject();
    			newRequesterObject.put("url","/RequesterDef.do?toShowView=addForm");
    			newRequesterObject.put("i18n_key", "common.newrequester");
    			createNewLinksArr.put(newRequesterObject);
    			
    			JSONObject newTechnicianObject = new JSONObject();
    			newTechnicianObject.put("url","/SetUpWizard.do?forwardTo=technician&fromModule=QuickAction");
    			newTechnicianObject.put("i18n_key", "common.technician");
    			createNewLinksArr.put(newTechnicianObject);
    		}
    		else if(request.isUserInRole("SDAdmin")){
    			// The requester and technician links are left out when the product.id UI property
    			// equals the literal compared here; the product and vendor links below do not
    			// depend on this.
    			if(!"IT360".equals(sdUtil.getUIConfigurationPropertyValue("product.id"))){
    				JSONObject newRequesterObject = new JSONObject();
        			newRequesterObject.put("url","/RequesterDef.do?toShowView=addForm");
        			newRequesterObject.put("i18n_key", "common.newrequester");
        			createNewLinksArr.put(newRequesterObject);
        			
        			JSONObject newTechnicianObject = new JSONObject();
        			newTechnicianObject.put("url","/SetUpWizard.do?forwardTo=technician&fromModule=QuickAction");
        			newTechnicianObject.put("i18n_key", "common.technician");
        			createNewLinksArr.put(newTechnicianObject);
    			}
    			
    			if(sdUtil.isModuleEnabled(ASSET_MODULE)){
    				JSONObject newProductObject = new JSONObject();
    				newProductObject.put("url","/ProductDef.do?toShowView=addForm");
        			newProductObject.put("i18n_key", "common.newproduct");
        			createNewLinksArr.put(newProductObject);
        			
        			JSONObject newVenderObject = new JSONObject();
        			newVenderObject.put("url","/VendorDef.do?toShowView=addForm");
        			newVenderObject.put("i18n_key", "common.newvendor");
        			createNewLinksArr.put(newVenderObject);
    			}
    		}
    		else if(request.isUserInRole("AddingRequester")){
    			JSONObject newRequesterObject = new JSONObject();
    			if(ServiceDeskUtil.getInstance().isMSPLicense()){
    				newRequesterObject.put("url", "NewWindow('/SearchRequester.do?fromModule=QuickAction&addRequester=AddRequester','Add Requester','700','650','yes','center')");
    				newRequesterObject.put("type", "script");
    			}
    			else
    				newRequesterObject.put("url","/RequesterDef.do?toShowView=addForm");
    			newRequesterObject.put("i18n_key", "common.newrequester");
    			createNewLinksArr.put(newRequesterObject);
    		}
	    		
    		// Appended whatever its item count, so the client always receives a create-new group.
    		JSONObject newlinksObject = new JSONObject();
    		newlinksObject.put("id", "q_createnew");
    		newlinksObject.put("i18n_key", "common.createnew");
    		newlinksObject.put("items", createNewLinksArr);
    		quickActionsMenus.put(newlinksObject);
    		
    		// Compared without regard to case, so a stored type of "Technician" matches
    		// "technician".
    		if(uType.equalsIgnoreCase("technician"))
    		{
    			JSONArray schedulerlinksArr = new JSONArray();
        		JSONObject myScheduleObject = new JSONObject();
        		myScheduleObject.put("url","/HomePage.do?view_type=calendar");
        		myScheduleObject.put("i18n_key", "common.myschedule");
        		schedulerlinksArr.put(myScheduleObject);
        		
        		if(request.isUserInRole("SDAdmin") || request.isUserInRole("SDSiteAdmin")){
        			JSONObject techAvailabilityObject = new JSONObject();
        			techAvailabilityObject.put("url","/HomePage.do?view_type=schedular");
        			techAvailabilityObject.put("i18n_key", "common.techavailability");
        			schedulerlinksArr.put(techAvailabilityObject);
        		}
        		
        		if(request.isUserInRole("SDAdmin") || request.isUserInRole("SDSiteAdmin") || request.isUserInRole("SDCo-ordinator") ){
        			JSONObject loggedTechObject = new JSONObject();
        			loggedTechObject.put("url","NewWindow('/LoggedInTechs.do','Loggedin_Technicians', '500', '325', 'yes', 'center', '300', '200');");
        			loggedTechObject.put("type", "script");
        			loggedTechObject.put("i18n_key", "common.loggedtechs");
        			schedulerlinksArr.put(loggedTechObject);
        		}
        		
        		JSONObject markTechCalObject = new JSONObject();
        		// The session userID goes into the popup script text; a missing attribute would
        		// appear there as the text "null".
        		Long userId = (Long) request.getSession().getAttribute("userID");
        		markTechCalObject.put("url","NewWindow('/calendar/MarkUnavailability.jsp?TECHID="+userId+"&newwindow=true', 'Mark_Unavailability', '392', '490', 'yes', 'center', '300', '200');");
        		markTechCalObject.put("type", "script");
        		markTechCalObject.put("i18n_key", "common.marktechiciancal");
        		schedulerlinksArr.put(markTechCalObject);
        		
        		JSONObject schedulerlinksObject = new JSONObject();
        		schedulerlinksObject.put("id", "q_scheduler");
        		schedulerlinksObject.put("i18n_key", "common.scheduler");
        		schedulerlinksObject.put("items", schedulerlinksArr);
        		quickActionsMenus.put(schedulerlinksObject);
        		
        		// The group holding task links is labelled with the reminder key and given the
        		// q_reminderDisplay_heading id, while the real reminder links form their own group
        		// below.
        		JSONArray taskslinksArr = new JSONArray();
        		JSONObject myTaskObject = new JSONObject();
        		myTaskObject.put("url","/TaskDetails.cc?filter=1");
        		myTaskObject.put("i18n_key", "common.mytasks");
        		taskslinksArr.put(myTaskObject);
        		
        		JSONObject allTasksObject = new JSONObject();
        		allTasksObject.put("url","/TaskDetails.cc?filter=0");
        		allTasksObject.put("i18n_key", "common.alltasks");
        		taskslinksArr.put(allTasksObject);
        		
        		JSONObject addNewTaskObject = new JSONObject();
        		addNewTaskObject.put("url","NewWindow('/TaskDefAction.do?submitaction=NewTask&from=QuickLink&SUBREQUEST=true&module=general&newwindow=true', 'Add_New_Task', '985', '700', 'yes', 'center', '10', '100');");
        		addNewTaskObject.put("type", "script");
        		addNewTaskObject.put("i18n_key", "common.addnew");
        		taskslinksArr.put(addNewTaskObject);
        		
        		JSONObject taskslinksObject = new JSONObject();
        		taskslinksObject.put("id", "q_reminderDisplay_heading");
        		taskslinksObject.put("i18n_key", "common.reminder");
        		taskslinksObject.put("items", taskslinksArr);
        		quickActionsMenus.put(taskslinksObject);
    		}
    		
    		// The reminder group is built for every user type, not only for technicians.
    		JSONArray reminderlinksArr = new JSONArray();
    		JSONObject myReminderObject = new JSONObject();
    		myReminderObject.put("url","NewWindow('/jsp/Reminder.jsp?newwindow=true','My_Reminder','500','270','yes','center');");
			myReminderObject.put("type", "script");
			myReminderObject.put("i18n_key", "common.myreminder");
			reminderlinksArr.put(myReminderObject);
			
			JSONObject newReminderObject = new JSONObject();
			newReminderObject.put("url","NewWindow('ReminderDisplay.do?from=Common&newwindow=true','Add_New_Reminder','500','475','yes','center');");
			newReminderObject.put("type", "script");
			newReminderObject.put("i18n_key", "common.addnew");
			reminderlinksArr.put(newReminderObject);
			
			JSONObject reminderlinksObject = new JSONObject();
    		reminderlinksObject.put("id", "q_allReminder");
    		reminderlinksObject.put("i18n_key", "common.allreminder");
    		reminderlinksObject.put("items", reminderlinksArr);
    		quickActionsMenus.put(reminderlinksObject);
    		
			if(uType.equalsIgnoreCase("technician"))
    		{
				JSONArray communicationLinksArr = new JSONArray();
				JSONObject broad_cast_obj = new JSONObject();
    			broad_cast_obj.put("url","broadcastMessageDialog()");
    			broad_cast_obj.put("type", "script");
    			broad_cast_obj.put("i18n_key", "broadcast.msg.label");
    			communicationLinksArr.put(broad_cast_obj);
    			
    			JSONObject communicationLinksObject = new JSONObject();
    			communicationLinksObject.put("id","q_communicationLinks");
    			communicationLinksObject.put("i18n_key", "common.communication");
    			communicationLinksObject.put("items", communicationLinksArr);
    			quickActionsMenus.put(communicationLinksObject);
    		}
    		
			// Within this block a group is added only when it ends up with at least one item,
			// unlike the create-new group above.
			if(uType.equalsIgnoreCase("technician") && sdUtil.isModuleEnabled(ASSET_MODULE)){
				if(request.isUserInRole("SDAdmin")){
					JSONArray assetlinksArr = new JSONArray();
					if(request.isUserInRole("ViewInventoryWS")){
						JSONObject manageGroupsObject = new JSONObject();
						manageGroupsObject.put("url","/ManageGroups.do");
						manageGroupsObject.put("i18n_key", "common.managegroups");
						assetlinksArr.put(manageGroupsObject);
					}
					
					if(request.isUserInRole("CreateInventoryWS")){
						JSONObject newGroupObject = new JSONObject();
						newGroupObject.put("url","/GroupResourcesDef.do");
						newGroupObject.put("i18n_key", "common.newgroups");
						assetlinksArr.put(newGroupObject);
					}
					
					if(assetlinksArr.length() != 0){
						JSONObject assetlinksObject = new JSONObject();
						assetlinksObject.put("id", "q_assetgroups");
						assetlinksObject.put("i18n_key", "common.assetgroups");
						assetlinksObject.put("items", assetlinksArr);
						quickActionsMenus.put(assetlinksObject);
					}
				}
				
				JSONArray scanlinksArr = new JSONArray();
				if(request.isUserInRole("SDAdmin")){
					JSONObject domainScanObject = new JSONObject();
					domainScanObject.put("url","/SetUpWizard.do?forwardTo=domain");
					domainScanObject.put("i18n_key", "common.windowscan");
					scanlinksArr.put(domainScanObject);
					
					JSONObject networkScanObject = new JSONObject();
					networkScanObject.put("url","/SetUpWizard.do?forwardTo=network");
					networkScanObject.put("i18n_key", "common.networkscan");
					scanlinksArr.put(networkScanObject);
				}
					
				// Workstation scan and standalone audit need CreateInventoryWS and are left out in
				// demo builds; the domain and network scans need only SDAdmin.
				if(request.isUserInRole("CreateInventoryWS") && !SDDataManager.getInstance().isDemoBuild()){
					JSONObject workstationScanObject = new JSONObject();
					workstationScanObject.put("url","/NodeDiscovery.do");
					workstationScanObject.put("i18n_key", "common.wsscan");
					scanlinksArr.put(workstationScanObject);
					
					JSONObject standaloneAuditObject = new JSONObject();
					standaloneAuditObject.put("url","NewWindow('ImportWindowsWS.do', 'Stand_alone_audit', '800', '450', 'yes', 'center');closeDialog();");
					standaloneAuditObject.put("type", "script");
					standaloneAuditObject.put("i18n_key", "common.standaloneaudit");
					scanlinksArr.put(standaloneAuditObject);
				}
								
				if(scanlinksArr.length() != 0){
					JSONObject scanlinksObject = new JSONObject();
					scanlinksObject.put("id", "q_scan_head");
					scanlinksObject.put("i18n_key", "common.scan.head");
					scanlinksObject.put("items", scanlinksArr);
					quickActionsMenus.put(scanlinksObject);
				}
			}
			
			// This group has a url equal to its first item's url and no id, unlike the other
			// groups; its first item is always present, and schedule archive is added for SDAdmin.
			if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")){
				JSONArray archiveReqLinksArr = new JSONArray();
				JSONObject archRequestObject = new JSONObject();
				archRequestObject.put("url","/SDArchiveWOListView.do");
				archRequestObject.put("i18n_key", "common.arqrequests");
				archiveReqLinksArr.put(archRequestObject);
				
				if(request.isUserInRole("SDAdmin")){
					JSONObject scheduleArchiveObject = new JSONObject();
					scheduleArchiveObject.put("url","/SDArchiveConfig.do");
					scheduleArchiveObject.put("i18n_key", "common.dataarchieve.schedule");
					archiveReqLinksArr.put(scheduleArchiveObject);
				}
				
				JSONObject archiveReqlinksObject = new JSONObject();
				archiveReqlinksObject.put("url","/SDArchiveWOListView.do");
				archiveReqlinksObject.put("i18n_key", "common.arqrequests");
				archiveReqlinksObject.put("items", archiveReqLinksArr);
				
				quickActionsMenus.put(archiveReqlinksObject);
			}
			
			// Support tools such as support file, thread dump, error log and health meter are for
			// SDAdmin only and are left out under an MSP license.
			if(request.isUserInRole("SDAdmin") && !ServiceDeskUtil.getInstance().isMSPLicense()){
				JSONArray supportLinksArr = new JSONArray();
				JSONObject supportFileObject = new JSONObject();
				supportFileObject.put("url","NewWindow('/jsp/SupportLoading.jsp','Support','500','270','No','center')");
				supportFileObject.put("type", "script");
				supportFileObject.put("i18n_key", "common.supportfile");
				supportLinksArr.put(supportFileObject);
				
				JSONObject threadDumpObject = new JSONObject();
				threadDumpObject.put("url","window.open('/jsp/ThreadDump.jsp', 'TableData', 'width=600, height=650, scrollbars=1, location=1');");
				threadDumpObject.put("type", "script");
				threadDumpObject.put("i18n_key", "common.threaddump");
				supportLinksArr.put(threadDumpObject);
				
				JSONObject logViewerObject = new JSONObject();
				logViewerObject.put("url","/ErrorLogListView.do");
				logViewerObject.put("i18n_key", "common.errorlog");
				supportLinksArr.put(logViewerObject);
				
				JSONObject healthMeterObject = new JSONObject();
				healthMeterObject.put("url","/app#/support/healthmeter");
				healthMeterObject.put("i18n_key", "sdp.support.healthmeter");
				supportLinksArr.put(healthMeterObject);
				
				JSONObject supportLinksObject = new JSONObject();
				supportLinksObject.put("id", "q_support");
				supportLinksObject.put("i18n_key", "common.support");
				supportLinksObject.put("items", supportLinksArr);
				quickActionsMenus.put(supportLinksObject);
			}
        }
        catch(Exception ex){
        }
        return quickActionsMenus;
    }
	    
    /**
     * Collects id, name, user type and e-mail through ServiceDeskUtil using the given userId, but
     * takes the login name from the credential of the current authenticated context. If userId is
     * not the logged-in user, the two can describe different people. The online flag comes from
     * TechnicianAvailabilityUtil. Any exception is logged, and the object built so far is
     * returned.
     */
    public JSONObject getUserDetails(Long userId)
    {
    	JSONObject jsonObj = new JSONObject();
    	try
    	{
    		Credential cred = AuthUtil.getUserCredential();
    		String loginName = cred.getLoginName();
    		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            String userName =  sdUtil.getUserName(userId);
            String emailId = sdUtil.getUserEMailID(userId);
            String sdpUserType = sdUtil.getUserType(userId);
            jsonObj.put("LOGGEDIN_USERID", userId );
            jsonObj.put("USERNAME", userName );
            jsonObj.put("USERTYPE", sdpUserType );
            jsonObj.put("LOGINNAME", loginName );
            jsonObj.put("ISTECHONLINE",TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(userId) );
    		// Becomes true only when the profile row has a PROFILE_PIC_PATH and the built file
    		// path exists on disk.
    		Boolean is_profilepic_existed = false;
    		Row userRow = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
    		if(userRow != null && userRow.get("PROFILE_PIC_PATH") != null ){
    			try{
    				// The stored path is split on "/" and rebuilt with the platform separator
    				// under the attachment root. Example: PROFILE_PIC_PATH "a/b" becomes
    				// <attachment path>/fileAttachments/a/b/profilepic.jpg.
    				String profilePicURL=  ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+"fileAttachments"+File.separator;
    				String urlPath = (String) userRow.get("PROFILE_PIC_PATH");
    				
    				String[] urlArray = urlPath.split("/");
    				for(int i=0;i<urlArray.length;i++){
    					profilePicURL += urlArray[i]+File.separator;
    				}
    				profilePicURL += "profilepic.jpg";
    				File profilePicFile = new File(profilePicURL);
    				if(profilePicFile.exists()){
    					is_profilepic_existed = true;
    				}
    				
    			}
    			catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    		
    		// org.json drops a key when put is given a null value, so JSONObject.NULL is used to
    		// keep EMAILID present as an explicit JSON null.
    		if(emailId == null )
            {
            	jsonObj.put("EMAILID", JSONObject.NULL);
            }
            else{
            	jsonObj.put("EMAILID", emailId);
            }
            jsonObj.put("IS_CUSTOM_PROFILEPIC",is_profilepic_existed );
            
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	return jsonObj;
  
    }
    
    /**
     * Assembles the whole header object section by section, in a fixed order, for the user whose
     * Long userID is in the session. The order matters for the result: if a check throws,
     * everything after it is skipped and only the sections already added are returned. Most
     * sections hold an isenabled flag plus optional items, urls or download links; some flags are
     * added only when true, so their keys can be absent rather than false.
     */
    public JSONObject getHeaderJSON(HttpServletRequest request){
    	
    	JSONObject headerJson = new JSONObject();
    	try {
    		//DID key
    		String currentdid = (String)CacheUtil.getFromCache("DID");
    		// Because org.json removes keys on null, did_key is left out when the cache has no DID
    		// value.
    		headerJson.put("did_key", currentdid);
    		
    		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
    		SDResourceBundle bnd = new SDResourceBundle(request);
    		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
    		//early adopter
    		Long userId =(Long) request.getSession().getAttribute("userID");
    		String usertype = sdUtil.getUserType(userId);
    		// Early access is reported only when this global config value equals "true" in any
    		// case and the user is a technician; the value has to be non-null here, or the call
    		// throws and the rest of the header is skipped.
    		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("Earlier_Access_Build_SDP","EarlierAccessBuild");
    		boolean isEarlyAccessBuild =false;
    		if(value.equalsIgnoreCase("true") && usertype.equalsIgnoreCase("Technician")){
    			isEarlyAccessBuild = true;
    		}
    		headerJson.put("is_early_access_build",isEarlyAccessBuild);//IS_EARLY_BUILD
    		//not demo build
    		boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
    		headerJson.put("is_not_demo_build",!isDemoBuild);//IS_NOT_DEMO_BUILD
    		
    		//show change password
    		boolean showChangePW = showChangePW(request);
    		headerJson.put("show_change_pwd",showChangePW); //SHOW_CHANGE_PW
    		//Show getting started
    		if(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isRestrictedAccess() && request.isUserInRole("SDAdmin") && !ServiceDeskUtil.isIT360){
    			headerJson.put("is_getting_started",true);
    		}
    		
    		JSONObject uiProperties = new JSONObject();
    		uiProperties.put("logo", getLogoURL(request));//LOGO
    		// The theme JSON is copied by reparsing its text, so the header holds a separate
    		// object from the one ServiceDeskUtil returned.
    		JSONObject uiJson = convertJsontoJson2(sdUtil.getThemeJson());
    		uiProperties.put("themes", uiJson); //THEMES
    		headerJson.put("ui_attributes",uiProperties); 
    		
    		Locale loc = ResourcesUtil.getInstance().getLocale(request);
    		JSONObject personalization = new JSONObject();
    		personalization.put("locale", loc.toString());//LOCALE
    		headerJson.put("personalization", personalization);
    		//User Details
    		headerJson.put("user_details", getUserDetails(userId));//USER_DETAILS
    		
    		//user availability  
    		headerJson.put("isTechAvailabilityEnabled", TechnicianAvailabilityUtil.getInstance().isTechAvailabilityMarkingEnabled());
    		
    		//Scribbling pad and healthmeter
    		headerJson.put("IS_SCRIBBLEPAD_ENABLED",ServiceDeskUtil.IS_SCRIBBLEPAD_ENABLED);
    		headerJson.put("IS_HEALTHMETER_ENABLED", ServiceDeskUtil.IS_HEALTHMETER_ENABLED);
    		
    		//license
    		Wield wie = Wield.getInstance();
    		// License notices go only to SDAdmin users whom LicenseReminderUtil picks. d is the
    		// remaining days and LSD the reminder threshold from the same details table, and a
    		// notice is raised when d < LSD. Example: d = 10 and LSD = 15 raise an alert, while d
    		// = 20 does not. License user types other than "R" get the evaluation messages; "R"
    		// gets renewal and AMS messages.
    		if(request.isUserInRole("SDAdmin") && LicenseReminderUtil.getInstance().isShown(userId)){
    			JSONObject licenseMessages = new JSONObject();
    			Integer d, LSD;
	            Hashtable ht = LicenseReminderUtil.getInstance().getDetails();
	            LSD = (Integer) ht.get("LicenseDate");
	            d = (Integer)ht.get("days");
	            String expiryDate = Wield.getInstance().getEvaluationExpiryDate();
	            // The result of this call is not used.
	            Vendee.getInstance().getEvaluationExpiryDate();
	            String lType =  wie.getUserType();
	            if(!"R".equals(lType)){//for sdp
	            	if (d<LSD){
	            		JSONObject licenseAlertObj = new JSONObject();
	            		licenseAlertObj.put("days", d);
	            		licenseMessages.put("license_alert",licenseAlertObj);
	            		
	            		JSONObject extensionObj = new JSONObject();  
	            		String url = bnd.getString("sdp.admin.sdplicense.expiry.extension.url");
	            		extensionObj.put("url", ServiceDeskUtil.appendDidVal(url));
	            		
	            		licenseMessages.put("show_extension",extensionObj);
	            	}
	            	// Within the non-"R" branch, the get-quotes and evaluation links are added
	            	// every time, while the standard free license link depends on
	            	// HdServiceDeskUtil.
	            	boolean showStandardFreeLicenseUrl = HdServiceDeskUtil.getInstance().showStandardFreeLicenseUrl();
	            	if (showStandardFreeLicenseUrl) {	            		
	            		JSONObject standardLicenseObj = new JSONObject();
	            		String url = bnd.getString("sdp.license.standard.free.url");
	            		standardLicenseObj.put("url",ServiceDeskUtil.appendDidVal(url));
	            		licenseMessages.put("standard_free_license", standardLicenseObj);
	            	}
	            	JSONObject getQuotesObj = new JSONObject();
	            	String url = bnd.getString("sdp.license.getquotelink");
	            	getQuotesObj.put("url",ServiceDeskUtil.appendDidVal(url));
	            	licenseMessages.put("get_quotes",getQuotesObj);
	            	
		   		 	JSONObject evalZoneObj = new JSONObject();
	            	url = bnd.getString("sdp.license.evalzonelink");
	            	evalZoneObj.put("url",ServiceDeskUtil.appendDidVal(url));
	            	evalZoneObj.put("days",d);
	            	licenseMessages.put("eval_zone",evalZoneObj);
	            }
	            else{
	              	// Renewal is offered only when the license is within the reminder window and
	              	// its expiry is not "never". The renewal link gets customer, license, primary
	              	// contact and company values appended as query parameters, and then the DID
	              	// value.
	              	if (d<LSD && !(expiryDate.equals("never"))){
	            		
	              		Properties licenseProp = wie.getModuleProperties("LicenseDetails");
				        String custId = (String)licenseProp.get("CustomerID");
					    String licenseId = (String)licenseProp.get("LicenseID");
					    String prCont = (String)licenseProp.get("PrimaryContact");
					   
					    JSONObject licenseObj = new JSONObject();
					    licenseObj.put("days", d);
	            		
					    String url = bnd.getString("sdp.license.renewlink");
		   		 		url += "CustomerID="+custId+"&LicenseID="+licenseId+"&PrimaryContact="+prCont+"&CompanyName="+wie.getCompanyName();
		   		 		licenseObj.put("url",ServiceDeskUtil.appendDidVal(url));
	            		licenseMessages.put("renew", licenseObj);
	            	}
	            	// This branch requires AMS to be absent and the one below requires it present,
	            	// so only one of them ever writes amsrenew.
	            	if (expiryDate.equals("never") && !Wield.getInstance().isModulePresent("AMS")){
	            		JSONObject amsObj = new JSONObject();
	            		amsObj.put("showUpdateAMS", "sdp.ams.topband.update");
	            		boolean showUpdateBand = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMSUpdateBand","LicenseReminder"));
	            		if(showUpdateBand){
	            		amsObj.put("showUpdateStrip", "true");
	            		}
	            		licenseMessages.put("amsrenew", amsObj);
	            	}
	            	if(Wield.getInstance().isModulePresent("AMS")){
	            		Integer amsdays =  Wield.getInstance().getRemainingDaysForModule("AMS");
	            		// LSD is reused here with the AMS threshold from global config. Example:
	            		// with a threshold of 30, amsdays 0 adds "expires today", -3 adds
	            		// "expired", and 12 adds only the day count.
	            		LSD = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMS","LicenseReminder"));
	            		if (amsdays<LSD){
	            			JSONObject amsObj = new JSONObject();
		            		amsObj.put("days", amsdays);
		            		// Compares by value, so an amsdays of zero matches even though it is a
		            		// different Integer object.
		            		if((new Integer("0")).equals(amsdays)){
		            		amsObj.put("expired", "sdp.ams.expires.today");
		            		}
		            		else if(amsdays <0){
		            			amsObj.put("expired", "sdp.ams.expired");
		            		}
		            		licenseMessages.put("amsrenew", amsObj);
	            		}	
	            		// Once AMS is present, the AMSUpdateBand config row is deleted, so the
	            		// update-strip setting read on the no-AMS branch no longer has a value to
	            		// return. A failure here is logged and does not stop the header.
	            		try{
	            			Row updateRow = GlobalConfigUtil.getInstance().getGlobalConfigRow("LicenseReminder","AMSUpdateBand");
	            	    	if(updateRow!=null)
	            	    	{
	            	    		GlobalConfigUtil.getInstance().deleteGlobalconfigRow("AMSUpdateBand","LicenseReminder");
	            	    	}
	            		}
	            		catch(Exception ex){
	            			ex.printStackTrace();
	            		}
	            	}
	            }
	            // The license key is added only when at least one notice was produced.
	            if(licenseMessages.length()>0){
		    		headerJson.put("license",licenseMessages);
	    		}	
    		}
    		// Technicians in builds that are not rebranded get invalid_license when the licensee
    		// name matches either of the two literals, compared without regard to case.
    		if ("Technician".equalsIgnoreCase(usertype) && (!SDDataManager.getInstance().isRebranded()) )
    		{
    		String licenseUserName = wie.getUserName();
                if (licenseUserName.equalsIgnoreCase("SampleLicensee") || licenseUserName.equalsIgnoreCase("TEAM FFF")) {
                	headerJson.put("invalid_license", true);
                }
            }
    		//template settings
    		JSONObject templateSettings = new JSONObject();
	        boolean is_templates_available = false;
        	// Only users with CreateRequests get filled template settings; everyone else gets an
        	// empty object, and is_enabled is never written as false.
        	if (request.isUserInRole("CreateRequests")){
            	is_templates_available = true;
            	boolean isServiceCatalogEnabled = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
            	boolean isIncidentAndServiceMerged = HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged();
            	//set template attributes
            	boolean isIncidentTemplateAvailable = ServiceCatalogUtil.getInstance().isIncidentTemplatesAvailable();
            	boolean isServiceTemplateAvailable = ServiceCatalogUtil.getInstance().isServiceTemplatesAvailable();
            	templateSettings.put("is_incident_templates_available", isIncidentTemplateAvailable);
            	templateSettings.put("is_service_templates_available", isServiceTemplateAvailable);
            	templateSettings.put("is_service_catalog_enabled", isServiceCatalogEnabled);
            	templateSettings.put("ismerged", isIncidentAndServiceMerged);
            	templateSettings.put("is_default_template_enabled",!HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled());
            	templateSettings.put("not_redirect_to_new_request", !ServiceCatalogUtil.getInstance().isRedirectedToNewRequest());
            	templateSettings.put("is_enabled",is_templates_available);
            	templateSettings.put("is_default_template_in_servicecategory",ServiceCatalogUtil.getInstance().isDefaultTemplateAssocToSCategory());  
            	//template service categories generation based on availability
            	if (isIncidentAndServiceMerged){
            		String module = "all";
            		JSONObject originalTemplates = ServiceCatalogUtil.getInstance().getUserServiceTemplates(userId, null, module);
            		JSONObject templates =  convertJsontoJson2(originalTemplates);
            		removeServiceWithEmptyTemplateList(templates);
            		templateSettings.put("mergedservice", templates);
            	}
            	else{
            		String module = "incident";
            		JSONObject originalTemplates = ServiceCatalogUtil.getInstance().getUserServiceTemplates(userId, null, module);
            		JSONObject incidentTemplates =  convertJsontoJson2(originalTemplates);
            		removeServiceWithEmptyTemplateList(incidentTemplates);
	        		//end of incident templates
            		module = "service";//service template start
            		originalTemplates = ServiceCatalogUtil.getInstance().getUserServiceTemplates(userId, null, module);
            		JSONObject serviceTemplates =  convertJsontoJson2(originalTemplates);
            		removeServiceWithEmptyTemplateList(serviceTemplates);
            		
            		templateSettings.put("incidenttemplates", incidentTemplates);
            		templateSettings.put("servicetemplates", serviceTemplates);
            	}
            }
        	headerJson.put("template_settings", templateSettings);
        	
        	//quick action menu
    		boolean isQuickActionsAllowed = false;
    		String ShowTask = HdServiceDeskUtil.getInstance().showTask();
    		JSONObject quickActionSettings = new JSONObject();
    		// Quick actions are built for technicians, or for anyone when showTask returns "true";
    		// otherwise only isenabled false is sent.
    		if (usertype.equalsIgnoreCase("Technician") || ((ShowTask != null) && ("true".equals(ShowTask)))) 
    		{
    			isQuickActionsAllowed = true;
    			JSONArray quickActionMenus = getQuickActionsMenu(request);
    			quickActionSettings.put("items", quickActionMenus);
    		}
    		quickActionSettings.put("isenabled", isQuickActionsAllowed);
    		headerJson.put("quick_actions_menu", quickActionSettings);
    		
    		//jumpto links
    		boolean isJumpLinksAllowed=false;
    		JSONObject jumpLinkSettings = new JSONObject();
    		// Jump links are for technicians when jump-to settings are enabled. Each link's
    		// display name is mapped to a fixed id by the chain below, and a name the chain does
    		// not list gets an empty id.
    		if(usertype !=null && ("Technician".equalsIgnoreCase(usertype) && ServiceDeskUtil.getInstance().isJumptoSettingsEnabled())){
    			isJumpLinksAllowed=true;
    			JSONArray jumpLinks = getJumpToUrl(request, null);
    			JSONArray jumpLinkItems =new JSONArray();    			
    			// The null test in the loop condition makes a null result produce an empty items
    			// array.
    			for(int i=0;jumpLinks!=null && i<jumpLinks.length();i++)
    			{
    				String name = jumpLinks.getJSONObject(i).getString("name");
    				String url = jumpLinks.getJSONObject(i).getString("url");
    				String id = "";
    				if("ADManager Plus".equals(name))
    					id = "admanager_plus";
    				else if("ADSelfService Plus".equals(name))
    					id = "adselfservice_plus";
    				else if("OpManager".equals(name))
    					id = "opmanager";
    				else if("DesktopCentral".equals(name))
    					id = "desktopcentral";
    				else if("Password Manager Pro".equals(name))
    					id = "password_manager_pro";
    				JSONObject linkObject = new JSONObject();
    				linkObject.put("id",id);
    				linkObject.put("name",name);
    				linkObject.put("url",url);
    				jumpLinkItems.put(linkObject);
    			}    			
    			jumpLinkSettings.put("items", jumpLinkItems);
    		}
    		jumpLinkSettings.put("isenabled", isJumpLinksAllowed);
    		headerJson.put("jump_links", jumpLinkSettings);
    		
    		JSONArray moduleTabs = getModulesJson(request);
    		JSONObject modulesJson = new JSONObject();
    		modulesJson.put("items", moduleTabs);
    		headerJson.put("modules", modulesJson);
    		
    		/*Desktop Central*/
    		boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
    		String isDCPluginMode = DCUtil.getDCPluginOption() ;
    		boolean isDCEnabled = false;
    		// When DC is integrated, the menu needs the Assets module, DC settings, the plugin
    		// option "true" and a DCAdmin or DCGuest role. When it is not integrated, it needs
    		// Assets, DC settings, SDAdmin and the same plugin option.
    		if (isDCIntegrated){
    			if (sdUtil.isModuleEnabled("Assets") &&  sdUtil.isDCSettingsEnabled() && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")){
    				if(request.isUserInRole("DCAdmin") || request.isUserInRole("DCGuest"))
    					isDCEnabled = true;
    			}
    		}
    		else if (sdUtil.isModuleEnabled("Assets") &&  sdUtil.isDCSettingsEnabled() ){
        		if (request.isUserInRole("SDAdmin") && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")){
        			isDCEnabled = true;
        		}
        	}
    		JSONObject dcMenuSettings = new JSONObject();
    		dcMenuSettings.put("isenabled", isDCEnabled);
    		// The instance returned here is not used; isWindows is read through the static method.
    		DCUtil.getInstance();
    		boolean isWindowsVal = DCUtil.isWindows();
			JSONObject dcDownloadLink = new JSONObject();
			// The download link is chosen by host OS and is sent whether or not the menu is
			// enabled.
			if(isWindowsVal){
				String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.download_win");
				dcDownloadLink.put("url", ServiceDeskUtil.appendDidVal(windowUrl));
			}
			else{	
				String linuxUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.download_lin");
				dcDownloadLink.put("url", ServiceDeskUtil.appendDidVal(linuxUrl));
			}
			dcMenuSettings.put("download", dcDownloadLink);
			// Menu items are fetched from DCMenuLoader only when the menu is enabled and DC is
			// integrated; otherwise the client has only the flags and the download link.
			if (isDCEnabled){
				dcMenuSettings.put("isintegrated", isDCIntegrated);
				if(isDCIntegrated){
					JSONObject dcMenus = DCMenuLoader.getInstance().getDCMenuJson(request);
					dcMenuSettings.put("items", dcMenus.getJSONArray("items"));
				}
			}
			headerJson.put("desktop_central_menu", dcMenuSettings);
			
			/*DC MDM Menu*/
			
			String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL","DC_MDM_PLUGIN_MODE") ;
			boolean isMDMEnabled = false;
			if (isDCIntegrated){
    			if (sdUtil.isModuleEnabled("Assets") &&  sdUtil.isDCSettingsEnabled() && isDCPluginMode != null && isShowDCMDMMenu.equalsIgnoreCase("true")){
    				if(request.isUserInRole("DCAdmin") || request.isUserInRole("DCGuest"))
    					isMDMEnabled = true;
    			}
    		}
    		else if (sdUtil.isModuleEnabled("Assets") &&  sdUtil.isDCSettingsEnabled() ){
        		if (request.isUserInRole("SDAdmin") && isDCPluginMode != null && isShowDCMDMMenu.equalsIgnoreCase("true")){
        			isMDMEnabled = true;
        		}
        	}
    		JSONObject dcMdmMenuSettings = new JSONObject();
    		dcMdmMenuSettings.put("isenabled", isMDMEnabled);
    		dcMdmMenuSettings.put("iswindows", isWindowsVal);
    		if (isMDMEnabled){
				dcMdmMenuSettings.put("isintegrated", isDCIntegrated);
				if(isDCIntegrated){
					JSONObject dcMDMMenus = DCMenuLoader.getInstance().getDCMDMMenuJson(request);
					dcMdmMenuSettings.put("items", dcMDMMenus.getJSONArray("items"));
				}
			}
			headerJson.put("mdm_menu", dcMdmMenuSettings);
			
			//ADMP Menu
			boolean isADMPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("ADManager Plus");
			// The ADMP menu is considered only for users with the SDAdmin permission. If the
			// application is integrated, the client gets its data_url; otherwise it gets a
			// download link.
			boolean isADMPmenuEnabled= false;
			if(sdpAuthUtil.isUserPermitted(request,"SDAdmin"))
				isADMPmenuEnabled = ApplicationsUtil.getInstance().isAssAppEnabled("ADMANAGERPLUS","ADMP_MENU_TECH");
			JSONObject admpSettings = new JSONObject();
			admpSettings.put("isenabled", isADMPmenuEnabled);
			if(isADMPmenuEnabled){
				admpSettings.put("isintegrated", isADMPIntegrated);
				if(isADMPIntegrated){
					String appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADManager Plus");
					admpSettings.put("data_url", appURL);
				}
				else{
					JSONObject admpLink = new JSONObject();
					String admpUrl = bnd.getString("admp.menu.servernotconfigure.infomessage.downloadurl");
					admpLink.put("url", ServiceDeskUtil.appendDidVal(admpUrl));
					admpSettings.put("download", admpLink);
				}
			}
			headerJson.put("admp_menu",admpSettings);
			
			//Advanced analytics enabled menu
			boolean isAdv_Anal_enabled = false;
			boolean isAnalyticsIntegrated = false;
			JSONObject adv_analytic_settings = new JSONObject();
			// Advanced analytics needs the SDAdmin permission and the global config value "true";
			// it counts as integrated only when getAdvancedAnalyticsAppUrl returns a non-null URL.
			if (sdpAuthUtil.isUserPermitted(request,"SDAdmin")){
				String isenabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADVANCED_ANALYTICS_MENU_TECH","ADVANCEDANALYTICPLUS");
				if("true".equals(isenabled)){
					isAdv_Anal_enabled = true;
					String analytics_url = getAdvancedAnalyticsAppUrl();
					if (analytics_url != null){
						isAnalyticsIntegrated =  true;
						adv_analytic_settings.put("url", analytics_url);
					}
					adv_analytic_settings.put("isintegrated", isAnalyticsIntegrated);
				}
			}
			adv_analytic_settings.put("isenabled", isAdv_Anal_enabled);
			headerJson.put("adv_analytics_menu",adv_analytic_settings);
			
			//ADSSP Menu
			boolean isADSSPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("ADSelfService Plus");
			boolean isADSSPPluginMode= false;
			// Technicians and requesters are checked against separate plugin flags, and other user
			// types keep the menu disabled.
			if("Technician".equals(usertype)){
				isADSSPPluginMode = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE","ADSSP_PLUGIN_TECH");
			}
			else if(usertype.equalsIgnoreCase("requester")){
				isADSSPPluginMode = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE","ADSSP_PLUGIN_REQ");
			}
			JSONObject adSSPSettings = new JSONObject();
			adSSPSettings.put("isenabled", isADSSPPluginMode);
			if(isADSSPPluginMode){
				adSSPSettings.put("isintegrated", isADSSPIntegrated);
				if(isADSSPIntegrated){
					String appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADSelfService Plus");
					adSSPSettings.put("data_url", appURL);
				}
				else{
					JSONObject adSSPLink = new JSONObject();
					String adSSPUrl = bnd.getString("sdp.adssp.menus.servernotconfigure.infomessage.downloadurl");
					adSSPLink.put("url", ServiceDeskUtil.appendDidVal(adSSPUrl));
					adSSPSettings.put("download", adSSPLink);
				}
			}
			headerJson.put("ad_self_service_menu",adSSPSettings);
			// Creator link settings go out under the external_links key.
			JSONObject creatorLinkSettings = getCreatorLinkSettings(userId);
			headerJson.put("external_links", creatorLinkSettings);
			
    		boolean showTechSpace=false;
			String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");
			JSONObject productOverviewMenu = new JSONObject();
			boolean showProductOverviewMenu = false;
			// Product overview needs the global config value "true" and the SDAdmin permission.
			if("true".equals(toShowProductOverview) && sdpAuthUtil.isUserPermitted(request,"SDAdmin")){
				showProductOverviewMenu = true;
			}
			productOverviewMenu.put("isenabled", showProductOverviewMenu);
			headerJson.put("product_overview",productOverviewMenu);
			
			JSONObject techSpace = new JSONObject();
			if("Technician".equals(usertype) && TechnicianSpaceUtil.getInstance().isTSEnabled())
	    	{
				showTechSpace = true;
	    	}
			techSpace.put("isenabled", showTechSpace);
			headerJson.put("dynamic_notification_menu", techSpace);
			
			//chat links
			JSONObject chatObj = new JSONObject();
			boolean isChatEnabled = ChatUtil.getInstance().isChatEnabled(userId,usertype);
			chatObj.put("isenabled", isChatEnabled);
			headerJson.put("chat_notification",chatObj);
			
			//Agent upgrade
			Boolean isAgentUpgradeForUser = false;
			// The agent upgrade check runs only when AssetUtil's static flag is set and Assets is
			// enabled; the key is false otherwise.
			if(AssetUtil.showAgentUpgradeMsg && sdUtil.isModuleEnabled("Assets")){
				isAgentUpgradeForUser = AssetUtil.getInstance().isAgentUpMsgForCurrentUser();
			}
			headerJson.put("is_agent_upgrade_needed", isAgentUpgradeForUser);
			
			//Multiple Webremote page
			if(request.isUserInRole("SDAdmin")){
				headerJson.put("WR_port_updated", false);
				headerJson.put("WR_port_used", false);
				headerJson.put("WR_restart_needed", false);
				
				boolean WebRemotePortUsed = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.wrPortUsed ).equals("true");
				boolean WebRemoteRestartNeeded = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.restartRequired).equals("true"); 
				boolean WebRemotePortUpdated = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.wrPortUpdated ).equals("true");

				if(WebRemoteRestartNeeded){
					headerJson.put("WR_restart_needed", true);
				}
				else if(WebRemotePortUsed ){
					headerJson.put("WR_port_used", true);
				}
				else if(WebRemotePortUpdated ){
					if(ServiceDeskUtil.getInstance().getUserPreference(request, WebRemoteUtil.wrPortUsed) == null)
					{
						headerJson.put("WR_port_updated", true);
						headerJson.put("WR_port", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));
					}
				}
			}
			//search items
			JSONArray searchItemArr = new JSONArray();
			if ("Technician".equals(usertype)){
				if (sdpAuthUtil.isUserPermitted(request,"ViewRequests")){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.requests");
					searchJson.put("id", "requests");
					JSONArray subitems = new JSONArray();
					JSONObject itemjson = new JSONObject(); 
					itemjson.put("i18n_key", "sdp.admin.requestdefault.search");
					itemjson.put("data_skey", "default");
					subitems.put(itemjson);
					itemjson = new JSONObject(); 
					itemjson.put("i18n_key", "sdp.common.notes");
					itemjson.put("data_skey", "notes");
					subitems.put(itemjson);
					itemjson = new JSONObject();
					itemjson.put("i18n_key", "sdp.common.worklog");
					itemjson.put("data_skey", "worklog");
					subitems.put(itemjson);
					itemjson = new JSONObject();
					itemjson.put("i18n_key", "sdp.reportcols.mod1.resolution");
					itemjson.put("data_skey", "resolution");
					subitems.put(itemjson);
					itemjson = new JSONObject(); 
					itemjson.put("i18n_key", "sdp.requests.common.requestid");
					itemjson.put("data_skey", "requestid");
					subitems.put(itemjson);
					searchJson.put("items", subitems);
					// The preference key includes the user id, so user 5 reads "req_search_5";
					// with no saved value, the default is "requestid".
					String personalize = PersonalizationUtil.getInstance().getUserPersonalization("req_search_"+userId, "search_keyword");
					if(personalize == null)
						personalize = "requestid";
					searchJson.put("configuration", personalize);
					searchItemArr.put(searchJson);
					JSONObject searchJson1 = new JSONObject(); 
					searchJson1.put("i18n_key", "sdp.archive.arcRequests");
					searchItemArr.put(searchJson1);
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && sdpAuthUtil.isUserPermitted(request,"ViewProblems")){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.problems");
					searchJson.put("id", "problems");
					searchItemArr.put(searchJson);
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && sdpAuthUtil.isUserPermitted(request,"ViewChanges")){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.changes");
					searchJson.put("id", "changes");
					searchItemArr.put(searchJson);
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && sdpAuthUtil.isUserPermitted(request,"ViewInventoryWS")){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.asset");
					searchJson.put("id", "assets");
					searchItemArr.put(searchJson);
					
					JSONObject searchJson1 = new JSONObject(); 
					searchJson1.put("i18n_key", "sdp.header.workstation");
					searchJson1.put("id", "workstation");
					searchItemArr.put(searchJson1);
					
					JSONObject searchJson2 = new JSONObject(); 
					searchJson2.put("i18n_key", "sdp.header.software");
					searchJson2.put("id", "software");
					searchItemArr.put(searchJson2);
				}
				// Purchase and contract scopes are also left out whenever AssetUtil's static
				// isRemote flag is set.
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && sdpAuthUtil.isUserPermitted(request,"ViewPurchaseOrder") && !AssetUtil.isRemote){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.purchase");
					searchJson.put("id", "purchase");
					searchItemArr.put(searchJson);
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && sdpAuthUtil.isUserPermitted(request,"ViewContract") && !AssetUtil.isRemote){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.contracts");
					searchJson.put("id", "contracts");
					searchItemArr.put(searchJson);
				}
			}
			else{
				if (sdpAuthUtil.isUserPermitted(request,"ViewRequests")){
					JSONObject searchJson = new JSONObject(); 
					searchJson.put("i18n_key", "sdp.header.requests");
					searchJson.put("id", "requests");
					searchItemArr.put(searchJson);
				}
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
				JSONObject searchJson = new JSONObject(); 
				searchJson.put("i18n_key", "sdp.header.projects");
				searchJson.put("id", "projects");
				searchItemArr.put(searchJson);
			}
			if(sdpAuthUtil.isUserPermitted(request,"ViewSolutions")){
				JSONObject searchJson = new JSONObject(); 
				searchJson.put("i18n_key", "sdp.header.solutions");
				searchJson.put("id", "solutions");
				searchItemArr.put(searchJson);
			}
			// SDAdmin technicians get a system log scope, plus a requester scope unless the
			// license is MSP.
			if("Technician".equals(usertype)){
				if(request.isUserInRole("SDAdmin")){
					JSONObject searchJson1 = new JSONObject(); 
					searchJson1.put("i18n_key", "sdp.header.systemlog");
					searchJson1.put("id", "support");
					searchItemArr.put(searchJson1);
					if(!ServiceDeskUtil.getInstance().isMSPLicense()){
						JSONObject searchJson = new JSONObject(); 
						searchJson.put("i18n_key", "sdp.header.requester");
						searchJson.put("id", "admin");
						searchItemArr.put(searchJson);
					}
				}
			}
			
			//recent items
			if(!HdServiceDeskUtil.getInstance().isRecentItemsDisabled()){
				headerJson.put("is_recent_items_enabled", true);
			}
			else{
				headerJson.put("is_recent_items_enabled", false);
			}
			
			// Quick create needs the feature enabled, a technician user and the CreateRequests
			// permission.
			if (HdServiceDeskUtil.getInstance().isQuickCreateEnabled() && "Technician".equals(usertype) && sdpAuthUtil.isUserPermitted(request,"CreateRequests")){
				headerJson.put("is_quick_create_enabled", true);
			}
			else{
				headerJson.put("is_quick_create_enabled", false);
			}
			
			JSONObject searchItems = new JSONObject();
			searchItems.put("items", searchItemArr);
			headerJson.put("search_items", searchItems);
			
			JSONObject helpLink = new JSONObject();
			// Help points to the bundle link unless a technician is served and the admin guide
			// index exists under the server home directory system property, in which case the
			// local path is used. The DID value is appended either way.
			String helpUrl = bnd.getString("sdp.help.link");
			if("Technician".equals(usertype)){
				String homepath = System.getProperty("jboss.home.dir");
				File helpFile = new File(homepath+File.separator+"help"+File.separator+"adminguide"+File.separator+"index.html");
				if(helpFile.exists()){
					 helpUrl =  "/help/adminguide/index.html";
				}
				
			}
			helpLink.put("url", ServiceDeskUtil.appendDidVal(helpUrl));
			headerJson.put("help", helpLink);
			//salesIQ
			JSONObject salesIQ = new JSONObject();
			Boolean isSalesIQEnabled = false;
			// Enabled only for SDAdmin on builds that are not demo builds, when the English
			// license type equals "Trial Version" and the time-zone visibility check passes.
			if(sdpAuthUtil.isUserPermitted(request,"SDAdmin")){
				String licenseType = EventNotificationUtil.getInstance().getLicenseTypeInEnglish();
				Boolean isSalesIQViewable = com.adventnet.servicedesk.util.TimeZoneUtil.getInstance().checkSalesIQTimeZoneVisibility();
				if (!isDemoBuild && licenseType.equals("Trial Version") && isSalesIQViewable){
					isSalesIQEnabled = true;
				}
			}
			salesIQ.put("isenabled", isSalesIQEnabled);
			headerJson.put("salesIQ",salesIQ);
			
			JSONObject ssoSettings = new JSONObject();
			Boolean isSSOEnabled = false;
			// SSO is reported as enabled only when the session attribute is exactly "true".
			String ssoEnabled = (String) request.getSession().getAttribute("SSO_ENABLED");
			if(ssoEnabled != null && "true".equals(ssoEnabled))
				isSSOEnabled = true;
			ssoSettings.put("isenabled", isSSOEnabled);
			headerJson.put("sso_settings",ssoSettings);
		}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return headerJson;
    }
    
    /**
     * Turns each recent-item map for the session user into url, title, text and module, plus an
     * image for CI items. title keeps the original string, while text is the trimmed and possibly
     * shortened form used for display. An empty list gives an empty array; an exception returns
     * the items built so far.
     */
    public JSONArray getRecentItems(HttpServletRequest request){
    	
    	JSONArray recentItemArr = new JSONArray();
    	
    	try{
    		
    		Long userId =(Long) request.getSession().getAttribute("userID");
            Vector recentItems = HdServiceDeskUtil.getInstance().getAllRecentItems(userId,request);
            SDResourceBundle bnd = new SDResourceBundle(request);
            if(recentItems.size()>0)
            {
            	for(int i=0; i<recentItems.size(); i++){
            		JSONObject item = new JSONObject();
            		HashMap<String, String> riDataMap = (HashMap) recentItems.get(i);
            		
            		String itemUrl = riDataMap.get("RECENTITEMS_URL");
            		String itemStrh = riDataMap.get("RECENTITEMS_TITLE");
            		String module = riDataMap.get("RECENTITEMS_MODULE");
            		String image  = riDataMap.get("RECENTITEMS_IMAGE");
            		String itemDisStr = "";
            		if(itemStrh!= null){
            			itemDisStr =itemStrh.trim();
            			int st_l = itemDisStr.length();
            			// Purchase order titles replace their first 14 characters with the
            			// localized heading and are never shortened. Other titles are cut to 22
            			// characters. The length test and the cut both apply to the trimmed
            			// title. For example, a 30-character title yields its
            			// first 22 characters.
            			if(itemStrh.contains("PurchaseOrder") && "PurchaseOrder".equals(module)){
            				itemDisStr = bnd.getString("sdp.purchase.addNew.view.topHead")+" "+itemStrh.substring(14, itemStrh.length());
            			}
            			else{
	            			if(st_l>22){
	            				itemDisStr=itemDisStr.substring(0, 22);
	            			}
            			}
            		}
            		
            		// Only CI items carry an image, and only when the map has one.
            		if("CI".equals(module)){
            			if(image != null){
            				item.put("image", image);
            			}
            		}
            		item.put("url", itemUrl);
            		item.put("title", itemStrh);
            		item.put("text", itemDisStr);
            		item.put("module",module);
            		recentItemArr.put(item);
            	}            	
            }
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return recentItemArr;
    }
	    	
    /**
     * Makes a separate copy by serialising the object and parsing the text again; if parsing
     * fails, the error is logged and an empty object is returned.
     */
    private JSONObject convertJsontoJson2(JSONObject inputJson){
    	
    	String inputJsonString = inputJson.toString();
    	JSONObject outputJson = new JSONObject();
    	try {
			outputJson = new JSONObject(inputJsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return outputJson;		
    }
    
    /**
     * Removes, in place, every entry of service_categories whose request_templates array is empty.
     * Example: [A(0), B(2), C(0)] becomes [B]: A is removed at index 0 and the index is reused, B
     * is kept, then C is removed at index 1. A missing key is logged and leaves the object
     * unchanged.
     */
    private void removeServiceWithEmptyTemplateList(JSONObject allTempJSON)
    {
    	try{
    		JSONArray allServiceJSON = allTempJSON.getJSONArray("service_categories");
    		for(int i=0;i < allServiceJSON.length();i++)
    		{
    			JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
    			if(serviceJSON.getJSONArray("request_templates").length() == 0)
    			{
    				allServiceJSON.remove(i);
    				// stay on the same index, the next element has shifted into it
    				i--;
    			}
    		}
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Picks the header logo by precedence: the default image, then a user-defined head logo, or
     * else the rebrand HEADERLOGO value. Under an MSP license, an account-specific logo replaces
     * it when "himg" is userDefined, read from the session first and from cookies only if the
     * session lacks it. Errors are ignored, and the URL chosen so far is returned.
     */
    public String getLogoURL(HttpServletRequest request)
    {
    	String logoUrl ="/images/default-logo.png" ;
    	try{
    		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();	    	
	    	String logo = HdServiceDeskUtil.getInstance().showLogo("SetHeadLogo","HeadLogo") ;
	    	if (logo != null && "UserDefined".equals(logo)) {
	    		// The current time added as a query string makes each returned URL distinct, so
	    		// the browser requests the custom image again.
	    		logoUrl = "/custom/customimages/Custom_HeadLogo.gif?" + System.currentTimeMillis();
	    	}
	    	else if(SDDataManager.getInstance().getRebrandProperties("HEADERLOGO") != null && SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value") != null){
	    		logoUrl = (String)SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value");
	    	}
	    	if (ServiceDeskUtil.isMSPLicense()) {
	    		String headImg = (String) request.getSession().getAttribute("himg");
	    		if ((headImg != null) && ("userDefined".equalsIgnoreCase(headImg))) {
	    			String accountID = (String) request.getSession().getAttribute("cli");
        			// The account logo needs the "cli" account id alongside the flag; without it
        			// the earlier choice stands.
        			if (accountID != null) {
        				logoUrl = "/custom/customimages/Custom_HeadLogo_"+accountID+".gif";
        			}
        		} 
	    		else {
	    			Cookie imgCookie = sdUtil.getCookie(request, "himg");
	    			if ((imgCookie != null) && ("userDefined".equalsIgnoreCase(imgCookie.getValue()))) {
	    				Cookie accCookie = sdUtil.getCookie(request, "cli");
	    				if (accCookie != null) {
	    					logoUrl = "/custom/customimages/Custom_HeadLogo_"+accCookie.getValue()+".gif";
	    				}
	    			}
	    		}
	    	}
    	}
    	catch(Exception ex){
    	}
    	return logoUrl;
    }
    
    /**
     * Returns the CreatorLinkDetails rows from the cache key CREATORLINKDETAILS. On a miss it
     * loads all rows sorted by ORDERID ascending and caches them against that table. Exceptions
     * reach the caller.
     */
    public DataObject getCreatorLinksCache() throws Exception {
		DataObject creatorLinksDO = (DataObject) CacheUtil.getFromCache("CREATORLINKDETAILS");
		if (creatorLinksDO == null) {
			SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("CreatorLinkDetails"));
			sq.addSelectColumn(Column.getColumn("CreatorLinkDetails", "*"));
			sq.addSortColumn(new SortColumn("CreatorLinkDetails", "ORDERID", true));
			creatorLinksDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			ArrayList cacheTableNames = new ArrayList(1);
			cacheTableNames.add("CreatorLinkDetails");
			CacheUtil.addToCache("CREATORLINKDETAILS", creatorLinksDO, cacheTableNames);
		}
		return creatorLinksDO;
	}

	/**
	 * True only when creator links are enabled, the display name contains "creator" in any case,
	 * and no link rows exist. Evaluation stops early, so the cache is read only when the first two
	 * hold. Example: enabled, "My Creator Apps", no rows gives true.
	 */
	public boolean showMarkettingPage(boolean isCreatorLinksEnabled, String displayName) throws Exception {
		return isCreatorLinksEnabled && displayName.toLowerCase().contains("creator") && getCreatorLinksCache().isEmpty();
	}
	/**
	 * Requesters see links only when both the global enable flag and show_to_requesters parse as
	 * true, and they never get the marketing page. Other users follow the global flag and may get
	 * the marketing page with their contact details. A missing config value parses as false.
	 * display_name is added last, so it is absent if anything earlier throws.
	 */
	public JSONObject getCreatorLinkSettings(Long userId)
    {
    	final String CREATOR_LINKS = "CreatorLinks";
    	final String IS_ENABLED = "is_enabled";
    	final String DISPLAY_NAME = "display_name";
    	final String SHOW_TO_REQUESTERS = "show_to_requesters";
    	
    	
    	JSONObject creatorLinkSettings = new JSONObject();
    	try{
    		boolean isCreatorLinksEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED,CREATOR_LINKS));	    	
	        String show_to_req = GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS,CREATOR_LINKS);
	        String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME,CREATOR_LINKS);
	        
	        if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
	            creatorLinkSettings.put(IS_ENABLED, isCreatorLinksEnabled && Boolean.parseBoolean(show_to_req));
	            creatorLinkSettings.put("show_marketing_page", false);
	        }
	        else{
		        creatorLinkSettings.put(IS_ENABLED, isCreatorLinksEnabled);	        	
	        	boolean isShowCreatorMarketingPage = showMarkettingPage(isCreatorLinksEnabled,displayName);
	        	creatorLinkSettings.put("show_marketing_page", isShowCreatorMarketingPage );
	        	if(isShowCreatorMarketingPage){
	        		// Missing e-mail and contact number become empty strings so their keys stay
	        		// present, while a null user name would drop its key.
	        		String zc_user_email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
	        		if(zc_user_email == null){
	        			zc_user_email = "";
	        		}	        		
	        		String zc_user_contactno = ServiceDeskUtil.getInstance().getUserContactNumber(userId);
	        		if(zc_user_contactno == null){
	        			zc_user_contactno = "";
	        		}
	        		String zc_user_name = ServiceDeskUtil.getInstance().getUserName(userId);
	        		creatorLinkSettings.put("user_email", zc_user_email );
	        		creatorLinkSettings.put("user_name", zc_user_name);
	        		creatorLinkSettings.put("user_contactno", zc_user_contactno );
	        	}
	        }
	        //creator link generation
	        if(creatorLinkSettings.getBoolean(IS_ENABLED)){
	           JSONArray creatorLinksList = new JSONArray();
	           // Goes through getInstance, so a registered replacement class's cache method is
	           // used instead of this object's.
	           DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
	           Iterator ite;
	           // Requesters get only rows whose SHOW_TO_REQUESTERS is true; others get every row
	           // in ORDERID order.
	           if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
	                Criteria criteria = new Criteria(Column.getColumn("CreatorLinkDetails", "SHOW_TO_REQUESTERS"), Boolean.valueOf(true), QueryConstants.EQUAL);
	                ite = creatorLinksDO.getRows("CreatorLinkDetails", criteria);
	           }
	           else
	           {
	               ite = creatorLinksDO.getRows("CreatorLinkDetails");
	           }
	           while (ite.hasNext()) {
	               Row r = (Row) ite.next();
	               JSONObject creatorLinkJson = new JSONObject();
	               creatorLinkJson.put("name", (String) r.get("NAME"));
	               creatorLinkJson.put("url", (String) r.get("URL"));
	               creatorLinkJson.put("description", (String) r.get("DESCRIPTION"));
	               creatorLinksList.put(creatorLinkJson);
	           }
	           creatorLinkSettings.put("items", creatorLinksList);
	        }
	        creatorLinkSettings.put(DISPLAY_NAME, displayName);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
       return creatorLinkSettings;
    }
	/**
	 * Demo builds return the demo URL property. Without a DBID, the base URL is returned as read.
	 * Otherwise the result is the base URL, then the DATA_SHEET_URL property, then the DBID; for
	 * example, base "X", sheet "Y" and DBID "7" give "XY7". On an exception, the base URL read so
	 * far, possibly null, is returned.
	 */
	public String getAdvancedAnalyticsAppUrl(){
		String adv_analytics_url = null;
		try{
			ConfigurationInterface zrConfig = ConfigurationInterface.getInstance();
			String dbid = ConfigurationInterface.getConfigDetails("DBID");
			adv_analytics_url  = ConfigurationInterface.getConfigDetails("URL");
			// The parsed value is not used.
			Boolean.valueOf(ConfigurationInterface.getConfigDetails("ZROP")).booleanValue();
			if(SDDataManager.getInstance().isDemoBuild()){
				adv_analytics_url = zrConfig.getPropertyValue("APLUS_DEMO_URL");
				return adv_analytics_url;
			}
			else if(dbid == null){
				return adv_analytics_url;
			}
			String reportUrl = adv_analytics_url;
			reportUrl +=  zrConfig.getPropertyValue("DATA_SHEET_URL")+dbid;
			return reportUrl;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return adv_analytics_url;
	}
	public JSONArray getJumpToUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray urlJSON = new JSONArray(); 
		DataObject jumpDO = ApplicationsUtil.getInstance().getProductDOCache();
		Iterator jumpRows = jumpDO.getRows("Associated_Applications");
		while(jumpRows.hasNext()) {
			Row jRow = (Row)jumpRows.next();
			String jProtocol = (String)jRow.get("PROTOCOL");
			String host = (String)jRow.get("SERVER");
			String port = (String)jRow.get("PORT");
			String jPage = (String)jRow.get("DEFAULTPAGE");
			String appName = (String)jRow.get("APPNAME");
			// name in the output is the row's APPNAME, or a fixed display name for two of them,
			// while appName is replaced by the rebrand name and used for the later comparisons.
			String dispName = appName;
			// This row is left out entirely while the static ServiceDeskUtil flag tested here is
			// set.
			if("OpManager".equals(appName) && ServiceDeskUtil.isIT360){
				continue;
			}
			if("OpManager".equals(appName)) {
				appName = (String)SDDataManager.getInstance().getRebrandProperties("OPMANAGER").get("name");
			}
			else if (appName.contains("ADManager")) {
				appName = (String)SDDataManager.getInstance().getRebrandProperties("ADMANAGER").get("name");
				dispName = "ADManager Plus";
			}
			else if (appName.contains("ADSelfService")) {
				appName = (String)SDDataManager.getInstance().getRebrandProperties("ADSELFSERVICE").get("name");
				dispName = "ADSelfService Plus";
			}
			StringBuffer jumpUrl = new StringBuffer();
			jumpUrl.append("");
			if(jProtocol != null && (!"".equals(jProtocol))) {
				jumpUrl.append(jProtocol);  
				jumpUrl.append("://");
				jumpUrl.append(host);
				if(!(port == null || "".equals(port) || "null".equals(port))) {
					jumpUrl.append(":");
					jumpUrl.append(port);
				}
				if(!("".equals(jPage) || jPage == null || "null".equals(jPage))) {
					jumpUrl.append("/");
					jumpUrl.append(jPage);
				}
				// For DC, DCMenuLoader rewrites the built URL, and the current request URL is then
				// appended as a baseurl parameter.
				if ("DesktopCentral".equals(appName)) {
					jumpUrl = DCMenuLoader.getDCJumpToURL(request, response, jumpUrl);
					jumpUrl = jumpUrl.append("&baseurl="+request.getRequestURL());
				}
    		}
			else{
				// Marketing paths are /html/<page>.html, with admp/ or adssp/ inserted when the
				// rebranded name equals one of the two literals; for example, page "intro" for
				// another application gives /html/intro.html.
				String marketingPage = (String)jRow.get("MARKETINGPAGE");
				jumpUrl.append("/html/");
				if("ADManager Plus".equals(appName)){
					jumpUrl.append("admp/");
				}
				else if("ADSelfService Plus".equals(appName)){
					jumpUrl.append("adssp/");	
				}
				jumpUrl.append(marketingPage);
				jumpUrl.append(".html");
			}
			String urlStr = jumpUrl.toString();
			urlJSON.put(new JSONObject().put("name",dispName).put("url",urlStr));
		}
		return urlJSON;
	}
}
