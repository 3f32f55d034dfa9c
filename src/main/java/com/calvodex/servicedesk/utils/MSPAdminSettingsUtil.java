/*
 * Builds, for each request, the JSON model of the administrator home page: an "admin_settings"
 * array of titled groups, each holding link entries made of a localized label, a target URL and an
 * id. getAdminHomePageDetails reads the caller's roles from the request and from ServiceDeskUtil,
 * along with enabled modules, license facts and FeatureConfigurator flags. It then walks a fixed
 * sequence of sections, refilling one shared configList and appending it to configGroupList
 * through the inherited constructConfigGroup. Callers without SDAdmin, HelpdeskConfig, or
 * SDSiteAdmin with at least one header site get only an "Error" message. A lazily created instance
 * serves callers, a second method deletes solution mapping rows, and a constructConfig overload
 * adds an add_on flag to an entry.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of AdminSettingsUtil; the three-argument constructConfig and constructConfigGroup used
 * throughout come from that parent and are called here unchanged, except for the four-argument
 * constructConfig overload at the end.
 */
public class MSPAdminSettingsUtil extends AdminSettingsUtil {

	/**
	 * Holds the one instance returned by getInstance; it stays null until the first call.
	 */
	private static MSPAdminSettingsUtil util = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * any state added to this class would be shared by all callers.
	 */
	public static MSPAdminSettingsUtil getInstance(){
		if(util == null){
			util = new MSPAdminSettingsUtil();
		}
		return util;
	}

	/**
	 * Produces the admin page JSON for the current request. Every entry's label comes from bnd, so
	 * the page follows the request's locale. The order of the put calls is the order groups and
	 * entries appear in, so moving a block reorders the page. configList is reused: each section
	 * must start with a new JSONArray before adding entries, or it would add to the list already
	 * handed to the previous group. Any exception from the role, module or reflection calls
	 * propagates to the caller, because the method declares throws Exception.
	 */
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception{
		JSONObject adminSettingsJson = new JSONObject();
		// One resource bundle per call, built from the request; every getString below resolves a
		// key against it.
		SDResourceBundle bnd = new SDResourceBundle(request);

		// SDAdmin is checked through ServiceDeskUtil, while every other role below is checked with
		// request.isUserInRole; the same ServiceDeskUtil check is made again before the reports
		// entry near the end.
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isSDAccountAdmin = request.isUserInRole("SDAccountAdmin");
		boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
		MDHSettings.getInstance().isMDHSetup();
		MDHSettings.getInstance().isOrganizationAdmin();//No I18N
		// True when the deployment is an MDH setup or the user can reach more than one portal. For
		// example, a user who can reach two portals gets true even when isMDHSetup() is false.
		// That hides the currency, SSL import, two-factor, backup, proxy and performance entries,
		// and limits the integrations list unless the help desk is an IT help desk.
		boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;//No I18N

		// Each flag below grants a single area. Inside the sections these flags are usually
		// combined with SDAdmin or HelpdeskConfig, which decide whether the section is built at
		// all.
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig = request.isUserInRole("CSIConfig");
		boolean isStatusConfig = request.isUserInRole("StatusConfig");
		boolean isLevelConfig = request.isUserInRole("LevelConfig");
		boolean isModeConfig = request.isUserInRole("ModeConfig");
		boolean isImpactConfig = request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig = request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixConfig = request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");
		boolean isTaskConfig = request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isSLAConfig = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isPreventiveMaintenanceConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
		boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig = request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig = request.isUserInRole("ServiceRequestConfig");
		boolean isRLCConfig = request.isUserInRole("RLCConfig");
		// An asset build changes the layout widely: it skips the help desk, billing, incident,
		// problem/change, service catalog, project, survey and integration sections, and splits
		// the asset, CMDB, purchase and contract entries into separate groups.
		boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();

		// Access gate. A site admin counts only when getSites(null,"ForHeader") returns at least
		// one site. For example, a user holding only SDSiteAdmin with no header sites falls
		// through to the else branch and gets the no-privilege error.
		if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null,"ForHeader").isEmpty()) || isHelpdeskConfig){
			
			// Set of setting ids a site admin may manage. The int literals passed to contains are
			// boxed to Integer, so they match only Integer elements of this raw set.
			HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			JSONArray configGroupList = new JSONArray();
			JSONArray configList = new JSONArray();
			// Read once here and used only for the remote-assistance entry in the integrations
			// section, where it selects the add_on variant.
			boolean trialLicense  = ServiceDeskUtil.getInstance().isTrialLicense();
		//***********************
		//         MSP Admin Settings 
		//***********************	
			if(isSDAdmin){

				// First section: organization-level links. Entries inside isSDAdmin blocks are
				// admin-only; the technician, queue and auto-assign entries below also open to
				// site admins or HelpdeskConfig users under their own conditions.
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.organization"),"/SetUpWizard.do?forwardTo=orgdetails","organizationdetails"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"),"/SetUpWizard.do?forwardTo=email","mailserversettings"));//No I18n
				configList.put(constructConfig(bnd.getString("admin.sms_conf"),"/SetUpWizard.do?forwardTo=sms_configurations","sms_configurations"));//No I18n
				// The telephony entry appears only when CTI is enabled.
				if(ServiceDeskUtil.getInstance().isCTIEnabled()){
					configList.put(constructConfig(bnd.getString("com.me.admin.telephony.title"), "/app#/admin/telephony/","telephony"));//No I18N
				}
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.role"),"/SetUpWizard.do?forwardTo=role","roles"));//No I18n
			}
			
			// Same site-admin condition as the gate; a site admin who passed the gate through
			// header sites therefore always sees the technicians link.
			if(isSDAdmin || (request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites(null,"ForHeader").isEmpty())){
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.technician"),"/SetUpWizard.do?forwardTo=technician","technicians"));//No I18n
			}
			
			// Site admins see queues only when id 4 is in their permitted set; SDAdmin sees it
			// regardless of that set.
			if(isSDAdmin || (request.isUserInRole("SDSiteAdmin") && permittedConfigs.contains(4))){
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.queues"),"/SetUpWizard.do?forwardTo=queues","supportgroups"));//No I18n
			}
			
			if(isSDAdmin){			
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"),"/SetUpWizard.do?forwardTo=leaveType","leavetypes"));//No I18n
			}
			
			// Requires TechnicianAutoAssignConfig in addition to SDAdmin or HelpdeskConfig, so
			// even SDAdmin does not see auto-assign without that role.
			if((isSDAdmin || isHelpdeskConfig) && isTechnicianAutoAssignConfig){
				configList.put(constructConfig(bnd.getString("sdp.admin.techautoassign"),"/app#/admin/technicianautoassign","technicianautoassign"));	//No I18N			
			}
			
			if(isSDAdmin){

				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.site"),"/SetUpWizard.do?forwardTo=mspsite","mspsites"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.operatinghours"),"/SetUpWizard.do?forwardTo=mspophours","mspophours"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.holidays"),"/SetUpWizard.do?forwardTo=mspholidays","mspholidays"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.department"),"/SetUpWizard.do?forwardTo=mspdepartment","mspdepartment"));//No I18n
				// The rule entry is left out under an MSP license and shown otherwise.
				if(!ServiceDeskUtil.isMSPLicense()){
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.rule"),"/SetUpWizard.do?forwardTo=msprule","msprule"));//No I18n
				}
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.sla"),"/SetUpWizard.do?forwardTo=mspsla","mspsla"));//No I18n

				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.srequest"),"/SetUpWizard.do?forwardTo=mspscheduleReq","mspscheduleReq"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.users.requester"),"/SetUpWizard.do?forwardTo=msprequester","msprequester"));//No I18n
				// Timesheet settings depend on a static ServiceDeskUtil switch rather than a role.
				if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
					configList.put(constructConfig(bnd.getString("sdp.admin.timesheet.settings"),"/SetUpWizard.do?forwardTo=TimesheetConfig","timesheet"));//No I18N
				}
			}
			// Appended unconditionally once past the gate, even when no entry qualified. A
			// HelpdeskConfig-only user without TechnicianAutoAssignConfig, for example, gets this
			// group with an empty list.
			configGroupList.put(constructConfigGroup(bnd.getString("sdp.msp.admin.mspDetails"), configList,"organizationaldetails"));//No I18n

		//***********************
		//         Help Desk Customizer 
		//***********************		
			configList = new JSONArray();
			// The help desk customizer section exists only outside asset builds and only for
			// SDAdmin or HelpdeskConfig; within it, most entries also need their own granular
			// role.
			if(!isAssetBuild && (isSDAdmin || isHelpdeskConfig))
			{
				// Each granular role adds just its own link. A user with StatusConfig but not
				// CSIConfig, for instance, sees status but not category.
				if(isCSIConfig){				
					configList.put(constructConfig(bnd.getString("sdp.reportcols.mod1.categoryname"),"/app#/admin/modules/category","category"));	//No I18N
				}
				if(isStatusConfig){
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.item.status"),"/app#/admin/modules/status","status"));	//No I18N
                }
                if(isLevelConfig){
					configList.put(constructConfig(bnd.getString("sdp.reportcols.mod1.levelname"),"/app#/admin/modules/level","level"));	//No I18N
                }
                if(isModeConfig){
					configList.put(constructConfig(bnd.getString("sdp.requests.common.mode"),"/app#/admin/modules/mode","mode"));	//No I18N
                }
                // Impact and urgency are offered only when the problem or change module is
                // enabled, and each still needs its own role.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                    if(isImpactConfig){
						configList.put(constructConfig(bnd.getString("sdp.problem.impact"),"/app#/admin/modules/impact","impact"));	//No I18N
	                }
	                if(isUrgencyConfig){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.urgency"),"/app#/admin/modules/urgency","urgency"));	//No I18N
                    }
                }
                if(isPriorityConfig){
					configList.put(constructConfig(bnd.getString("sdp.itil.common.priority"),"/app#/admin/modules/priority","priority"));	//No I18N
                }
                // The priority matrix needs the problem module specifically; having only the
                // change module is not enough.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isPriorityMatrixConfig ){
					configList.put(constructConfig(bnd.getString("sdp.admin.prioritymatrix.prioritymatrix"),"/app#/admin/modules/prioritymatrix","prioritymatrix"));	//No I18N
                }
                if(isCommonRequestConfig){
					configList.put(constructConfig(bnd.getString("sdp.requests.common.requesttype"),"/app#/admin/modules/requesttype","requesttype"));	//No I18N
                }
                if(isWorkLogConfig){
                    configList.put(constructConfig(bnd.getString("sdp.requests.common.worklogtype"),"/SetUpWizard.do?forwardTo=worklogType","worklogType"));//No I18n
                }
                // TaskConfig brings three fixed task links, then up to two more gated by
                // FeatureConfigurator flags.
                if(isTaskConfig){
		           configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.task.tasktypes"),"/SetUpWizard.do?forwardTo=tasktypes","tasktypes"));//No I18n
                   configList.put(constructConfig(bnd.getString("sdp.admin.tasktemplate"),"/app#/admin/task-templates","task-templates"));//NO I18n
		            configList.put(constructConfig(bnd.getString("sdp.admin.taskclosingrules"),"/SetUpWizard.do?forwardTo=TaskClosingRules","taskclosingrules"));//No I18n
		    if(FeatureConfigurator.IS_TASK_CUSTOM_TRIGGER_ENABLED) {
                    configList.put(constructConfig(bnd.getString("sdp.admin.task.customtrigger"),"/SetUpWizard.do?forwardTo=taskautoaction","taskcustomtriggers"));//No I18n
		        }
		    if(FeatureConfigurator.IS_TASK_CUSTOM_FUNCTION_ENABLED) {	
                    configList.put(constructConfig(bnd.getString("dre.task.title"),"/app#/admin/custom-functions/tcf/custom-actions","tcf"));//NO I18n
                    
                }
                }
                // WorkLogConfig also controls the work log additional fields link, placed after
                // the task entries instead of next to the work log type link added above.
                if(isWorkLogConfig){
                configList.put(constructConfig(bnd.getString("sdp.admin.leftnav.WorkLogAdditionalFields"),"/SetUpWizard.do?forwardTo=workLogUDF","workLogUDF"));//No I18n
                }
                // Additional cost items are admin-only, even for users who hold WorkLogConfig.
                if(isSDAdmin){
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"),"/SetUpWizard.do?forwardTo=worklogAdditionalCostItems","worklogAdditionalCostItems"));	//No I18N
                }
				// Notification rules, the checklist flag entry and announcement types need no
				// further role once the section's own condition holds.
				configList.put(constructConfig(bnd.getString("sdp.contract.printView.notifyRules"),"/SetUpWizard.do?forwardTo=notDefconfig","notificationrules"));//No I18n
			if(FeatureConfigurator.IS_CHECKLIST_ENABLED) {
					configList.put(constructConfig(bnd.getString("sdp.header.checklist"),"/app#/admin/checklists","checklists"));//No I18N
			}
			configList.put(constructConfig(bnd.getString("announcement.type"),"/app#/admin/modules/announcement-types","announcement-types"));//No I18N
                // User additional fields appear for SDAdmin only when AssetUtil.isRemote is false.
                if(isSDAdmin && !AssetUtil.isRemote) {
				configList.put(constructConfig(bnd.getString("sdp.admin.additionalfields.user.leftnavtext"),"/SetUpWizard.do?forwardTo=requesterUDF","useradditionalfields"));//No I18n
                }	

			if(isSDAdmin || isHelpdeskConfig)
                configList.put(constructConfig(bnd.getString("msp.request.accounttab"),"/SetUpWizard.do?forwardTo=configureReqAccTab","configureReqAccTab"));
	
				// The customizer group is appended inside this block, so users outside the block's
				// condition get no such group at all.
				configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.helpdeskcustomizer"), configList,"helpdeskcustomizer"));
			}
		//***********************
		//         Account Details
		//***********************	
			
			if(isSDAdmin || isSDSiteAdmin)
			{
				// Account details section, shown to SDAdmin or site admins. HelpdeskConfig-only
				// users never reach it, because the enclosing if does not test that role.
				configList = new JSONArray();

				if(isSDAdmin){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.regions"),"/SetUpWizard.do?forwardTo=location","regions"));//No I18n
				}
				// Sites and departments need no permitted-set id for a site admin, unlike
				// operating hours (id 1) and holidays (id 2) below.
				if(isSDAdmin || (request.isUserInRole("SDSiteAdmin"))){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.site"),"/SetUpWizard.do?forwardTo=site","sites"));//No I18n
				}
				if(isSDAdmin || (request.isUserInRole("SDSiteAdmin") && permittedConfigs.contains(1))){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours"),"/SetUpWizard.do?forwardTo=ophours","operationalhours"));//No I18n
				}
				if(isSDAdmin || (request.isUserInRole("SDSiteAdmin") && permittedConfigs.contains(2))){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.holidays"),"/SetUpWizard.do?forwardTo=holidays","holidays"));//No I18n
				}
				if(isSDAdmin || (request.isUserInRole("SDSiteAdmin"))){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.departments"),"/SetUpWizard.do?forwardTo=department","departments"));//No I18n
				}
				// SLA in this group is only for a site admin without HelpdeskConfig who has id 6
				// and SLA role. SDAdmin and HelpdeskConfig users get the SLA link in the incident
				// management section instead, so no one sees it in both places.
				if(!isHelpdeskConfig && isSDSiteAdmin && permittedConfigs.contains(6) && isSLAConfig) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),"/SetUpWizard.do?forwardTo=sla","servicelevelagreements"));//No I18n
				}
				if(isSDAdmin){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.orgroles"),"/SetUpWizard.do?forwardTo=orgroles","organizationalroles"));//No I18n
				}
				// Windows domain scan appears here only when the Assets module is off. When that
				// module is on, the same link is added in the discovery section for admins and
				// account admins.
				if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isSDAdmin){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),"/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));//No I18n
				}
				// Directory and LDAP links need SDAdmin or account admin and are hidden when
				// ServiceDeskUtil.isIT360 is set; SAML within them stays admin-only.
				if((isSDAdmin || isSDAccountAdmin) && !ServiceDeskUtil.isIT360 ){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.activedirectory"),"/SetUpWizard.do?forwardTo=activeDirectory","activedirectory"));//No I18n
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.LDAP"),"/SetUpWizard.do?forwardTo=LDAP","ldap"));//No I18n
					if(isSDAdmin){
						configList.put(constructConfig(bnd.getString("saml.title"),"/SetUpWizard.do?forwardTo=Saml", "saml"));//No I18n
					}
				}
				// Requesters use the same header-sites condition as the gate, so a site admin who
				// passed the gate sees them.
				if(isSDAdmin || (request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites(null,"ForHeader").isEmpty())){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.requester"),"/SetUpWizard.do?forwardTo=requester","requesters"));//No I18n
				}
				if(isSDAdmin || isSDAccountAdmin){
					configList.put(constructConfig(bnd.getString("sdp.admin.group.user"),"/SetUpWizard.do?forwardTo=userGroupsDef","usergroups"));//No I18n
				}

				// Both account-field flags add an entry with the same label and icon id, differing
				// only in URL; with both flags on, two entries are listed.
				if(FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED && isSDAdmin)
				{
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"),"/SetUpWizard.do?forwardTo=accountUDF","admin_acntfieldicon"));//No I18n
				}
				if(FeatureConfigurator.IS_ACCOUNT_CI_ADDITIONAL_ENABLED && isSDAdmin)
				{
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"),"/SetUpWizard.do?forwardTo=accountCIAddFields","admin_acntfieldicon"));//No I18n
				}
				// The account details group is appended whenever this section runs, whether or not
				// any entry was added.
				configGroupList.put(constructConfigGroup(bnd.getString("sdp.msp.admin.requester.accountDetails"), configList,"accountdetails"));//No I18n
			}
		//***********************
		//         Billing
		//***********************
			
			if(!isAssetBuild && (isSDAdmin || isHelpdeskConfig))
			{
				if(isSDAdmin) {
				// The new array is created only for SDAdmin. For a HelpdeskConfig user, configList
				// still points at the customizer list until the reset just before the incident
				// entries.
				configList = new JSONArray();
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.billrule"),"/SetUpWizard.do?forwardTo=billRule","billRule"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.serviceplan"),"/SetUpWizard.do?forwardTo=servicePlan","serviceplan"));//No I18n
				configList.put(constructConfig(bnd.getString("msp.admin.topup.plan"),"/SetUpWizard.do?forwardTo=topUpPlan","topUpPlan"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.contract"),"/SetUpWizard.do?forwardTo=accountContract","accountContract"));//No I18n
				// The billing group is added before the job sheet entry is put into the same
				// configList.
				configGroupList.put(constructConfigGroup(bnd.getString("sdp.msp.header.billing"), configList,"billing"));//No I18n
				configList.put(constructConfig(bnd.getString("sdp.msp.jobsheet.admin.link"),"/SetUpWizard.do?forwardTo=jobSheet","jobSheet"));//No I18n
                }
		//***********************
		//         Incident Management
		//***********************	
				configList = new JSONArray();
                // Incident templates, optional field-and-form rules and request custom fields all
                // hang on IncidentRequestConfig.
                if(isIncidentRequestConfig)
		        {				
		             configList.put(constructConfig(bnd.getString("common.incident.template"),"/app#/admin/incident-templates","incident-templates"));//NO I18n
								if(FeatureConfigurator.IS_GLOBAL_FAFR_ENABLED) {
									configList.put(constructConfig(bnd.getString("sdp.overview.requestMgmt.fieldAndFormRules.title"),"/app#/admin/fafr-incident-templates","fafr-incident-templates"));//NO I18n
								}

		            configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.requestcustomfields"),"/SetUpWizard.do?forwardTo=reqUDF","incidentadditionalfields"));//No I18n

		        }
                // Closure codes and closing rules; the next block tests the same role again to add
                // resolution and reply templates.
                if(isCommonRequestConfig)
		        {
					configList.put(constructConfig(bnd.getString("sdp.request.closurecode"),"/app#/admin/modules/requestclosurecode","requestclosurecode"));//No I18N
		            configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.closerequestrule"),"/SetUpWizard.do?forwardTo=closerequestfilter","requestclosingrules"));//No I18n
		        }
                if(isCommonRequestConfig)
		        {
		            configList.put(constructConfig(bnd.getString("sdp.admin.resolutiontemplate"),"/SetUpWizard.do?forwardTo=ResolutionTemplate","resolutiontemplate"));//No I18n
		           configList.put(constructConfig(bnd.getString("sdp.admin.replytemplate"),"/SetUpWizard.do?forwardTo=ReplyTemplate","replytemplate"));//No I18n
		        }
				// Service categories appear here only when the ServiceCatalog module is off; with
				// it on, they move to the service catalog section, gated by the same
				// ServiceRequestConfig role.
				if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && isServiceRequestConfig){
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.categories.it"),"/SetUpWizard.do?forwardTo=service","servicecategories"));//No I18n
				}	

                if(isCommonRequestConfig)
		        {
					configList.put(constructConfig(bnd.getString("sdp.request.externalaction"),"/SetUpWizard.do?forwardTo=externalMenuAction","requestcustommenu"));//No I18N
		            configList.put(constructConfig(bnd.getString("sdp.request.externalaction.autoaction"),"/app#/admin/modules/customtriggers","customtriggers"));//No I18N
		        }
				// The request custom-function entry needs HelpdeskConfig explicitly; SDAdmin alone
				// does not bring it.
				if (FeatureConfigurator.IS_DELUGE_SCRIPT_ENABLED && isHelpdeskConfig) {
					configList.put(constructConfig(bnd.getString("dre.request.title"),"/app#/admin/custom-functions/rcf/custom-actions","rcf"));//NO I18n
				}

                // The chat settings entry is admin-only, with no feature flag.
                if(isSDAdmin)
                configList.put(constructConfig(bnd.getString("chat.settings"),"/app#/admin/chats/settings","chats"));//No I18n
                
				if(isRLCConfig){
					configList.put(constructConfig(bnd.getString("admin.rlc"),"/app#/admin/rlc","rlc"));//No I18n
				}
                if(isPreventiveMaintenanceConfig){
		        	configList.put(constructConfig(bnd.getString("sdp.admin.srequest.title"),"/SetUpWizard.do?forwardTo=scheduleReq","preventivemaintenancetasks"));//No I18n
		        }
		// SDAdmin needs id 5 in the permitted set here, while HelpdeskConfig alone is enough.
		// Either way IncidentBusinessRuleConfig is also required.
		if((isSDAdmin && permittedConfigs.contains(5)) || isHelpdeskConfig){
		            if(isIncidentBusinessRuleConfig){
					configList.put(constructConfig(bnd.getString("sdp.admin.rule.addrule.rules"),"/app#/admin/modules/businessrules","businessrules"));//No I18N		            	
		            }
		}
		// Counterpart to the account-details SLA entry: SDAdmin with id 6, or any HelpdeskConfig
		// user, plus the SLA role.
		if((isSDAdmin && permittedConfigs.contains(6)) || isHelpdeskConfig){
				 if(isSLAConfig) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),"/SetUpWizard.do?forwardTo=sla","servicelevelagreements"));
		        }
		}	
				// The incident management group is appended for every user who reaches this block,
				// even if empty.
				configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.incidentmanagement"), configList,"incidentmanagement"));//No I18n
	
		//***********************
		//         Problem & Change
		//***********************

				configList = new JSONArray();
			}
			// Problem/change, service catalog and project sections are skipped entirely in an
			// asset build.
			if(!isAssetBuild)
			{
				// Loads the bridge implementation by class name and creates it with its
				// no-argument constructor. If the class is missing or cannot be instantiated, the
				// exception leaves the method and no JSON is returned. It is consulted only by the
				// project section below.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();//No I18N
				// Admin-only, and built only if at least one of the two modules is enabled.
				if(isSDAdmin && (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))) {
					configList = new JSONArray();
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
						configList.put(constructConfig(bnd.getString("sdp.admin.problemcustomfields.title"),"/SetUpWizard.do?forwardTo=problemudf", "problemadditionalfields"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.probclosefield"),"/SetUpWizard.do?forwardTo=problemmanclose","problemclosurerules"));//No I18n
					}
					// All change-related entries depend only on the change module; only the
					// custom-function entry at the end also needs a feature flag.
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.changetype"),"/SetUpWizard.do?forwardTo=changetype","changetypes"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.change.risk"),"/SetUpWizard.do?forwardTo=risk","risk"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.reasonforchange"),"/SetUpWizard.do?forwardTo=reasonforchange","reasonforchange"));//No I8N
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.cab"),"/SetUpWizard.do?forwardTo=cab","changeadvisoryboardcab"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.change.changeroles"),"/SetUpWizard.do?forwardTo=changeroles","changeroles"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.change.changestage"),"/SetUpWizard.do?forwardTo=changestage","changestage"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.change.stageandstatus"),"/SetUpWizard.do?forwardTo=stageandstatus","stageandstatus"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.changeworkflow"),"/app#/admin/modules/cwf","cwf"));//No I18N
						configList.put(constructConfig(bnd.getString("sdp.admin.changecustomfields.title"),"/SetUpWizard.do?forwardTo=changeudf", "changeadditionalfields"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.changetemplate"),"/SetUpWizard.do?forwardTo=changetemplate","changetemplate"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.change.changeclosurecode"),"/SetUpWizard.do?forwardTo=changeclosurecode","changeclosurecode"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.changeclosefield"),"/SetUpWizard.do?forwardTo=changemanclose","changeclosurerules"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.change.sla.admin.lbl"),"/SetUpWizard.do?forwardTo=changeslalistview","changesla"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.change.customtrigger"),"/SetUpWizard.do?forwardTo=changeautoaction","changecustomtriggers"));//No I18n
						if(FeatureConfigurator.IS_CHANGE_CUSTOM_FUNCTION_ENABLED) {
							configList.put(constructConfig(bnd.getString("dre.change.title"),"/app#/admin/custom-functions/ccf/custom-actions","ccf"));//NO I18n
						}
					}
					// The group title follows the modules. With both enabled, one combined group
					// is added. With only problem, the group holds the two problem entries. With
					// only change, it holds the change entries. The three branches are exclusive,
					// so exactly one group is added.
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
						configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.helpdesk.problem&change"), configList,"problemchangemanagement"));//No I18n
					} else if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
						configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.helpdesk.problem"), configList,"problemmanagement"));//No I18n
					} else if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
						configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.helpdesk.change"), configList,"changemanagement"));//No I18n
					}
				}
				
				
		//***********************
		//         Service Catalog
		//***********************
				if(isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
					// The service catalog section needs ServiceRequestConfig and the
					// ServiceCatalog module; this is the counterpart to the service category link
					// in the incident section.
					configList = new JSONArray();
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.categories.it"),"/SetUpWizard.do?forwardTo=servicecategorylist","servicecategorylist"));//No I18n
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.catalog"),"/app#/admin/modules/servicecatalog","servicecatalog"));	//No I18N
					if(FeatureConfigurator.IS_GLOBAL_FAFR_ENABLED) {
						configList.put(constructConfig(bnd.getString("sdp.overview.serviceCatalog.fieldAndFormRules.title"),"/app#/admin/fafr-service-templates","fafr-service-templates"));//NO I18n
					}
					configList.put(constructConfig(bnd.getString("sdp.admin.servicemanagement.customfields.title"),"/SetUpWizard.do?forwardTo=servicecatalogudf", "servicecatalogudf"));//No I18n
					configList.put(constructConfig(bnd.getString("sdp.admin.service.resourcequestions"),"/app#/admin/modules/resource-questions","resource-questions"));//NO I18N
					configList.put(constructConfig(bnd.getString("resource.sections"),"/app#/admin/modules/resource-sections","resource-sections"));//NO I18N
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),"/app#/admin/service-SLA/","service-SLA"));//No I18n
					// The label joins two bundle strings with " - ", for example "<catalog label>
					// - <rule label>", so it has no bundle key of its own.
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.catalog")+" - "+bnd.getString("sdp.admin.leftpanel.helpdesk.rule"),"/app#/admin/modules/servicecatalogbrules","servicecatalogbrules"));	// No I18N

					configGroupList.put(constructConfigGroup(bnd.getString("sdp.itil.common.service.catalog"), configList,"servicecatalog"));//No I18n
				}

		//***********************
		//         Project Management
		//***********************
				if(isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
					// Project settings are admin-only and need the Projects module; the five basic
					// entries do not consult the bridge.
					configList = new JSONArray();
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projecttypes"),"/SetUpWizard.do?forwardTo=projecttypes","projecttypes"));//No I18n
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projectroles"),"/SetUpWizard.do?forwardTo=projectroles","projectroles"));//No I18n
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projectstatus"),"/SetUpWizard.do?forwardTo=projectstatus","projectstatus"));//No I18n
					configList.put(constructConfig(bnd.getString("sdp.admin.project.customfields.title"),"/SetUpWizard.do?forwardTo=projectudf", "projectudf"));//No I18n
                    configList.put(constructConfig(bnd.getString("project.templates"),"/app#/admin/project-templates","project-templates"));//NO I18n

					// The custom trigger and custom function entries need both the bridge's
					// project-tab permission and their own feature flags.
					if(sdpBridge.isUserAllowedToViewProjectsTab()){
						if(FeatureConfigurator.IS_PROJECT_CUSTOM_TRIGGER_ENABLED) {
							configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projectcustomtrigger"),"/SetUpWizard.do?forwardTo=projectautoaction", "projectcustomtriggers"));//No I18n
						}

						if(FeatureConfigurator.IS_PROJECT_CUSTOM_FUNCTION_ENABLED) {
							configList.put(constructConfig(bnd.getString("dre.project.title"),"/app#/admin/custom-functions/pcf/custom-actions","pcf"));//NO I18n
						}
					}
					
					configGroupList.put(constructConfigGroup(bnd.getString("sdp.project.license.text"), configList,"projectmanagement"));//No I18n
				}
			}
		//***********************
		//          Discovery Settings
		//***********************
				
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isITHelpDesk){
					// Discovery settings need the Assets module and an IT help desk. Admins and
					// account admins get different subsets below.
					configList = new JSONArray();

					if(isSDAdmin)
		            {
		               // The agent configuration entry requires SDAdmin and the bundled flag
		               // together.
		               if(FeatureConfigurator.IS_DC_BUNDLED)
		               configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting"),"/SetUpWizard.do?forwardTo=agentsettings","windowsagentconfiguration"));//No I18n
		            }

					if(isSDAdmin || isSDAccountAdmin){
						configList.put(constructConfig(bnd.getString("sdp.admin.credentialslibrary.title"),"/SetUpWizard.do?forwardTo=credentials","credentialslibrary"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),"/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"),"/SetUpWizard.do?forwardTo=network","networkscan"));//No I18n
					}

					if(isSDAdmin){
						configList.put(constructConfig(bnd.getString("sdp.admin.discovery.schedulescan"),"/SetUpWizard.do?forwardTo=netDefconfig","auditsettings"));//No I18n
					}

					if(isSDAdmin || isSDAccountAdmin){
						configList.put(constructConfig(bnd.getString("sdp.common.admin.DistributedAssetScan"),"/SetUpWizard.do?forwardTo=ExportImport","distributedassetscan"));//No I18n
					}

					if(isSDAdmin){
						configList.put(constructConfig(bnd.getString("ae.admin.discovery.rcsetting"),"/SetUpWizard.do?forwardTo=rcSettings","remotecontroltools"));//No I18n

						configList.put(constructConfig(bnd.getString("sdp.admin.discovery.scansettings"),"/SetUpWizard.do?forwardTo=aesettings","scansettings"));//No I18n

						if(FeatureConfigurator.IS_SCCM_SCAN_FROM_UI_ENABLED) {
							configList.put(constructConfig(bnd.getString("sdp.discovery.sccm.sccmadminoption"),"/SetUpWizard.do?forwardTo=sccmsettings","sccmsettings"));//NO I18n
						}
						configList.put(constructConfig(bnd.getString("sdp.admin.snmp.snmpconfiguration"),"/SetUpWizard.do?forwardTo=snmpConfigurations","snmpConfigurations"));//No I18n
						// Only asset builds get the desktop integration link in this group.
						if(isAssetBuild)
							configList.put(constructConfig(bnd.getString("meintegration.desktopcentral.title"),"/SetUpWizard.do?forwardTo=dcinteg","dcinteg"));//NO I18n
					}

					// Only admins or account admins get the group appended. Other users who reach
					// this block add no entries, so the list is simply discarded.
					if(isSDAdmin || isSDAccountAdmin)
						configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftnav.discoveryHead"), configList,"discoverysettings"));//No I18n	
				}

		//***********************
		//          Asset Management
		//***********************
				if(isSDAdmin){

					// The asset management section needs SDAdmin and the Assets module; the whole
					// block sits inside an outer SDAdmin check.
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
						configList = new JSONArray();

						configList.put(constructConfig(bnd.getString("sdp.admin.product.listview.type"),"/SetUpWizard.do?forwardTo=productType","producttype"));//No I18n

						// When AssetUtil.isRemote is set, only the product type entry is added,
						// plus CMDB entries in a non-asset build.
						if(!AssetUtil.isRemote){

							configList.put(constructConfig(bnd.getString("sdp.header.newproduct"),"/SetUpWizard.do?forwardTo=product","product"));//No I18n
						
							configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor"),"/SetUpWizard.do?forwardTo=vendor","vendor"));//No I18n
							if(isITHelpDesk){
								configList.put(constructConfig(bnd.getString("sdp.admin.workstationcustomfields.title"),"/SetUpWizard.do?forwardTo=wsUDF", "workstationadditionalfields"));//No I18n
							}
							configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.assetcustomfields"),"/SetUpWizard.do?forwardTo=assetUDF","assetadditionalfields"));//No I18n
							
					//*****Asset Import*****
							if(isAssetBuild)
							configList.put(constructConfig(bnd.getString("sdp.common.admin.assetmgt.ImportassetFromCSV"),"ImportCIs.do?operation=showImportCIForm&from=assetImport","assetImport"));//No I18n
							// Asset state is added for every non-remote case, including outside
							// asset builds, unlike the CSV import just above.
							configList.put(constructConfig(bnd.getString("sdp.admin.assetmgt.resourcestate"),"/SetUpWizard.do?forwardTo=resourceStateView","assetstate"));//No I18n
							
						}
						// The IT services link is for asset builds that are not remote.
						if(isAssetBuild && !AssetUtil.isRemote){
							configList.put(constructConfig(bnd.getString("ae.cmdb.admin.itservices"),"/SetUpWizard.do?forwardTo=service","service"));//No I18n
						}
						// In an asset build, the asset group is closed here and a new list is
						// started, so CMDB entries form their own group.
						if(isAssetBuild){
							configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.assetmgmt"), configList,"assetmanagement"));//No I18n
							configList = new JSONArray();
						}
				//***********************
		               //***********CMDB*************
				//***********************  
						if(CMDBUtil.getInstance().isCMDBEnabled(request))
						{
							// In a non-asset build, no reset happened above, so these CMDB entries
							// join the asset list and are shown in the asset management group
							// appended below.
							configList.put(constructConfig(bnd.getString("ae.cmdb.citypes"),"/SetUpWizard.do?forwardTo=ciType","configurationitemtypes"));//No I18n
							configList.put(constructConfig(bnd.getString("ae.cmdb.relationshiptypes"),"/SetUpWizard.do?forwardTo=relationshipType","relationshiptypes"));//No I18n

							if(isAssetBuild){
								configList.put(constructConfig(bnd.getString("sdp.problem.impact"),"/SetUpWizard.do?forwardTo=impact","impact"));//No I18n
								
							//*****CIs Import******
								configList.put(constructConfig(bnd.getString("sdp.common.admin.assetmgt.ImportCIsFromCSV"),"/ImportCIs.do?operation=showImportCIForm","ImportCIsFromCSV"));//No I18n
								// The separate CMDB group is appended only in asset builds; the
								// impact and CI import links are also limited to those builds.
								configGroupList.put(constructConfigGroup(bnd.getString("ae.cmdb"), configList,"cmdb"));//No I18n
							}
						}
				//***********************
				//          Asset Management
				//***********************
						if(!isAssetBuild){

						// Non-asset builds append the asset group here, after any CMDB entries
						// were added to it; asset builds already appended theirs above.
						configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.assetmgmt"), configList,"assetmanagement"));//No I18n
						}							
						// Software, purchase and contract sections are all skipped when
						// AssetUtil.isRemote is set.
						if(!AssetUtil.isRemote){
							if(isITHelpDesk){
								// The software group needs an IT help desk; the purchase list
								// below is started whether or not it was built.
								configList = new JSONArray();

						

								configList.put(constructConfig(bnd.getString("sdp.inventory.newSW.swType"),"/SetUpWizard.do?forwardTo=softwareTypeView","softwaretype"));//No I18n
								configList.put(constructConfig(bnd.getString("sdp.inventory.detailWS.SWcategory"),"/SetUpWizard.do?forwardTo=softwareCategoryView","softwarecategory"));//No I18n
								configList.put(constructConfig(bnd.getString("sdp.admin.adminhome.licenseudf"),"/SetUpWizard.do?forwardTo=licenseudf", "licenseadditionalfields"));//No I18n

						//*****Software License*****
								configList.put(constructConfig(bnd.getString("sdp.admin.software.license.types"),"/SetUpWizard.do?forwardTo=licenseTypes","softwarelicensetypes"));//No I18n
								configList.put(constructConfig(bnd.getString("sdp.admin.software.agreement.additionalfields"),"/SetUpWizard.do?forwardTo=agreementudf", "agreementadditionalfields"));//No I18n

						//*****License Import*****
								configList.put(constructConfig(bnd.getString("sdp.admin.software.license.import"),"/SetUpWizard.do?forwardTo=importswlicenses","importlicensesfromcsv"));//No I18n


								configGroupList.put(constructConfigGroup(bnd.getString("sdp.inventory.wsDetailView.tabHeader.software"), configList,"softwaremanagement"));//No I18n
							}
							// A fresh list for purchase entries, so software entries never mix
							// into it.
							configList = new JSONArray();
					//***********************
					//          Purchase Management
					//***********************
							configList.put(constructConfig(bnd.getString("sdp.common.admin.general.PurchaseAdditionalFields"),"/SetUpWizard.do?forwardTo=purchaseudf", "purchaseadditionalfields"));//No I18n
							// Purchase request settings and fields appear only when purchase
							// requests are enabled.
							if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
							{
								configList.put(constructConfig(bnd.getString("sdp.purchase.request.admin.settings"),"/SetUpWizard.do?forwardTo=prsettings","purchaserequestadditionalfields"));//No I18n
								configList.put(constructConfig(bnd.getString("sdp.purchase.request.additionalfields"),"/SetUpWizard.do?forwardTo=purchaserequestudf","purchaserequestdefaultvalues"));//No I18n
							}
							configList.put(constructConfig(bnd.getString("sdp.admin.purchasedefault.header"),"/SetUpWizard.do?forwardTo=purDefconfig","purchasedefaultvalues"));//No I18n
							configList.put(constructConfig(bnd.getString("sdp.admin.addnew.costcenterlabel"),"/SetUpWizard.do?forwardTo=show_cost_center","costcenter"));//No I18n
							configList.put(constructConfig(bnd.getString("sdp.admin.addnew.glcodelabel"),"/SetUpWizard.do?forwardTo=show_gl_codes","glcode"));//No I18n
							// Currency configuration is hidden in MDH or multi-portal setups (see
							// is_mdh_setup).
							if(!is_mdh_setup){
								configList.put(constructConfig(bnd.getString("ae.currency"),"/SetUpWizard.do?forwardTo=currencyConfig","currency"));//No I18n
							}

							configList.put(constructConfig(bnd.getString("ae.admin.vendorServices"),"/SetUpWizard.do?forwardTo=vendorServices","vendorServices"));//No I18n
							
							
							// Asset builds close the purchase group before the contract entries.
							// Other builds keep adding to the same list, which becomes one
							// purchase-and-contract group.
							if(isAssetBuild){
								configGroupList.put(constructConfigGroup(bnd.getString("sdp.header.purchase"), configList,"servicecatalog"));//No I18n
								configList = new JSONArray();
								}

					        configList.put(constructConfig(bnd.getString("ae.admin.contract.contractType"),"/SetUpWizard.do?forwardTo=contractTypeView","contracttype"));//No I18n
					        configList.put(constructConfig(bnd.getString("sdp.admin.leftnav.ContractAdditionalFields"),"/SetUpWizard.do?forwardTo=contractsUDF", "contractadditionalfields"));//No I18n
							

						        // The title follows the build. A non-asset build uses the combined
						        // purchase-and-contract label. An asset build uses the contracts
						        // label, because purchase entries were already split off.
						        if(!isAssetBuild){
					        configGroupList.put(constructConfigGroup(bnd.getString("sdp.common.admin.general.purchase&contract"), configList,"purchasecontractmanagement"));//No I18n
					    	} else {
					    	configGroupList.put(constructConfigGroup(bnd.getString("sdp.header.contracts"), configList,"purchasecontractmanagement"));//No I18n
					    	}
						}
					}

		//***********************
		//         Survey Management
		//***********************
					if( !isAssetBuild ) {
						// The survey section is reached only by SDAdmin outside asset builds,
						// since it sits inside the outer admin check.
						configList=new JSONArray();

						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.configuration"),"/SetUpWizard.do?forwardTo=surveyconfig","surveysettings"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.excluderules"),"/SetUpWizard.do?forwardTo=surveyglobalrules","surveyglobalrules"));//No I18n

						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.emailsettings"),"/SetUpWizard.do?forwardTo=emailsettings","emailsettings"));//No I18n
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.reports"),"/SetUpWizard.do?forwardTo=surveyreports","surveyreports"));//No I18n

						configGroupList.put(constructConfigGroup(bnd.getString("sdp.admin.leftpanel.survey"), configList,"usersurveyrelated"));//No I18n
					}
				}
		//***********************
		//         General Settings
		//***********************
		
				if(isSDAdmin || isHelpdeskConfig || isDataArchiveConfig)
				{
					// A fresh list is started only for these three roles. Later entries in this
					// section need one of them, so no other user adds to the previous list here.
					configList = new JSONArray();
				}
				
		    
		
				// Self-service portal settings are left out of asset builds; security settings are
				// shown to every admin.
				if(isSDAdmin){
					if(!isAssetBuild) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.general.settings"),"/SetUpWizard.do?forwardTo=settings","selfserviceportalsettings"));//No I18n
				} 
					configList.put(constructConfig(bnd.getString("sdp.admin.security.settings.key"),"/SetUpWizard.do?forwardTo=securitysettings","securitysettings"));//No I18n
					// SSL import needs a non-MDH setup and the global config value to be exactly
					// the string "true"; a missing value or any other text hides the entry.
					if(!is_mdh_setup && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl"))) {//No I18n
					configList.put(constructConfig(bnd.getString("sslimport.importsslcer"),"/SetUpWizard.do?forwardTo=importssl","importssl"));//No I18n
					}

					configList.put(constructConfig(bnd.getString("sdp.admin.css.title"),"/app#/admin/themes","themes"));//No I18N
					// Two-factor and backup entries are hidden in MDH setups; backup is also
					// hidden when AssetUtil.isRemote is set.
					if(!is_mdh_setup) {
					configList.put(constructConfig(bnd.getString("ads.login.twofactor.two_factor_authentication_heading"),"/app#/admin/two-factor-auth","two-factor-auth"));//No I18N
					
					if(!AssetUtil.isRemote)
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.general.backupschedule"),"/SetUpWizard.do?forwardTo=backupschedule","backupscheduling"));//No I18n
					}
				}

				// Data archiving needs DataArchiveConfig and a non-asset build; SDAdmin alone does
				// not bring it.
				if(!isAssetBuild && isDataArchiveConfig){
		            configList.put(constructConfig(bnd.getString("sdp.archive.adminSetup.dataArchivingTitle"),"/SetUpWizard.do?forwardTo=archive","dataarchiving"));//No I18n
		        }

				if(isSDAdmin)
				{
				
					if(!isAssetBuild){
						configList.put(constructConfig(bnd.getString("admin.custom.schedules"),"/app#/admin/custom-schedules","custom-schedules"));//NO I18n
						configList.put(constructConfig(bnd.getString("admin.custom.schedules.function"),"/app#/admin/custom-functions/csf/custom-actions","csf"));//NO I18n
						// The migration entry appears only when its global config flag reads
						// exactly "true".
						if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {//No I18n
							configList.put(constructConfig(bnd.getString("admin.optood"),"/SetUpWizard.do?forwardTo=optood","optood"));//No I18n
						} 
					}
					// The brace-less if controls the whole if/else that follows. When
					// AssetUtil.isRemote is set, neither API entry is added. Otherwise non-asset
					// builds link to "api" and asset builds to "apisettings".
					if(!AssetUtil.isRemote)
					if(!isAssetBuild){
						configList.put(constructConfig(bnd.getString("sdp.admin.api.key.head"),"/SetUpWizard.do?forwardTo=api","api"));//No I18n
					} else {
						configList.put(constructConfig(bnd.getString("sdp.admin.api.key.head"),"/SetUpWizard.do?forwardTo=apisettings","apisettings"));//No I18n
					}
				}
				// Proxy settings are for admins outside MDH setups and asset builds.
				if(!is_mdh_setup){
					if(isSDAdmin && !isAssetBuild){
					configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.proxy_settings"),"/SetUpWizard.do?forwardTo=ProxySettings","proxysettings"));//No I18n
			    }
		        }	
				if(isSDAdmin)
				{	 
				
					if(!isAssetBuild) {
		                configList.put(constructConfig(bnd.getString("admin.privacysettings"),"/SetUpWizard.do?forwardTo=PrivacySettings","PrivacySettings"));//NO I18N
					} 
					
					// Asset builds that are not remote get their own privacy settings link;
					// non-asset builds get the one above.
					if(isAssetBuild && !AssetUtil.isRemote)
					 configList.put(constructConfig(bnd.getString("admin.privacysettings"),"SetUpWizard.do?forwardTo=privacy-settings","privacy-settings"));//NO I18N
						
					if(!is_mdh_setup && !AssetUtil.isRemote) {  
		                configList.put(constructConfig(bnd.getString("admin.performancesettings"),"/SetUpWizard.do?forwardTo=PerformanceSettings","PerformanceSettings"));//NO I18N
					}
					if(!isAssetBuild){
					// Self-monitoring requires a Windows host (os.name starting with "Windows"),
					// an IT help desk and the feature flag, all in a non-asset build.
					if(System.getProperty("os.name").startsWith("Windows") && isITHelpDesk && FeatureConfigurator.IS_SELF_MONITORING_SERVICE_ENABLED){
						configList.put(constructConfig(bnd.getString("sdp.admin.s247.title"),"/SetUpWizard.do?forwardTo=s247settings","selfmonitoringserviceforsdp"));//No I18N	
					}
					
					// The bundle key gets a ".mdh" suffix in an MDH setup, so the label is read
					// from "sdp.admin.translation.title.mdh" instead of
					// "sdp.admin.translation.title".
					configList.put(constructConfig(bnd.getString("sdp.admin.translation.title"+(MDHSettings.getInstance().isMDHSetup()? ".mdh":"")),"/SetUpWizard.do?forwardTo=translations","translations"));//No I18N

					if(FeatureConfigurator.IS_PAGE_SCRIPT_ENABLED){
						configList.put(constructConfig(bnd.getString("admin.pagescripts"),"/app#/admin/pagescripts","pagescripts"));//NO I18n
					}
					}
				}
		if(isSDAdmin || isHelpdeskConfig || (!isAssetBuild && isDataArchiveConfig)){
			configGroupList.put(constructConfigGroup(bnd.getString("sdp.reports.customReport.generalSettings"), configList ,"generalsettings"));//No I18n	
		}
		// The integrations section is admin-only outside asset builds; the flag-gated group just
		// below holds one configuration entry.
		if(!isAssetBuild && isSDAdmin){
				if(FeatureConfigurator.IS_ZIA_ENABLED) {
					configList = new JSONArray();

					 configList.put(constructConfig(bnd.getString("admin.ziaconfiguration"),"/SetUpWizard.do?forwardTo=ziaconfiguration","ziaconfiguration"));//NO I18n
					 configGroupList.put(constructConfigGroup(bnd.getString("admin.zia"), configList,"zia"));//No I18n
				}
				configList = new JSONArray();
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				// Equivalent to (!is_mdh_setup || isITHelpDesk). For example, an MDH setup whose
				// help desk is not an IT help desk skips these integration links.
				if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
					configList.put(constructConfig(bnd.getString("common.admp"),"/app#/admin/admanagerplus","admanagerplus"));//NO I18N
					if(FeatureConfigurator.IS_ADSSP_INTEGRATION_ENABLED){
						configList.put(constructConfig(bnd.getString("meintegration.adselfservice.title"),"/app#/admin/adselfserviceplus","adselfserviceplus"));  //No I18N
					}
				}
				// The reports integration needs a non-rebranded product, the SDAdmin role, and a
				// current help desk that is neither retired nor license-expired.
				if(!SDDataManager.getInstance().isRebranded() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
					configList.put(constructConfig(bnd.getString("sdp.admin.zreports.zrconfiguration"),"/SetUpWizard.do?forwardTo=zrconfig","zohoreportsintegration"));//No I18n
				}
				if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
					configList.put(constructConfig(bnd.getString("meintegration.desktopcentral.title"),"/app#/admin/desktopcentral","desktopcentral"));//NO I18N
					String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
					// The license type is compared ignoring case against three values. Any other
					// value, including null, hides the device management entry.
					if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)){  //No I18N
						configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"),"/app#/admin/mobiledevicemanagerplus","mobiledevicemanagerplus")); //NO I18N	
					}
					configList.put(constructConfig(bnd.getString("meintegration.opmanager.title"),"/app#/admin/opmanager","opmanager"));   //No I18N
					if(FeatureConfigurator.IS_ZOHO_ASSIST_VISIBLE_IN_UI && ServiceDeskUtil.getInstance().isZohoAssistEnabled())
					{
						// Trial licenses use the four-argument overload, so the remote-assistance
						// entry carries add_on "true"; otherwise it has no add_on key.
						if(trialLicense){
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"),"/SetUpWizard.do?forwardTo=ZohoAssist","ZohoAssist", "true"));//No I18N
						} else {
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"),"/SetUpWizard.do?forwardTo=ZohoAssist","ZohoAssist"));//No I18N	
						}
					}
					configList.put(constructConfig(bnd.getString("pmp.title"),"/app#/admin/passwordmanagerpro","passwordmanagerpro"));  //No I18N
					if(FeatureConfigurator.IS_SITE24_VISIBLE_IN_UI) {
						// Both this label and "Other Integrations" below are fixed English text,
						// not bundle lookups, so they are not translated.
						configList.put(constructConfig("Site24x7","/app#/admin/site24x7","site24x7"));  //No I18N
					}

				}
				// The custom-link label comes from global configuration and is added outside the
				// MDH condition, so every admin who reaches this section gets it.
				String creatorLinksName = GlobalConfigUtil.getInstance().getGlobalConfigValue("display_name", "CreatorLinks");
				configList.put(constructConfig(creatorLinksName,"/app#/admin/custom-link","custom-link"));  //No I18N
		
				// Same MDH/IT help desk condition as above; each integration is further gated by
				// its own FeatureConfigurator visibility flag.
				if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
					if(FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI)
					{
						configList.put(constructConfig(bnd.getString("jira.title"),"/app#/admin/jira/","jira"));  //NO I18N
					}
					if(FeatureConfigurator.IS_MICROSOFTTEAMS_VISIBLE_IN_UI)
					{
						configList.put(constructConfig(bnd.getString("msteams.title"),"/app#/admin/microsoftteams","microsoftteams"));  //No I18N
					}
					if(FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI){
						configList.put(constructConfig(bnd.getString("kmp.title"),"/app#/admin/keymanagerplus","keymanagerplus"));  //No I18N
					}
					if(FeatureConfigurator.IS_OUTLOOKOFFICE_VISIBLE_IN_UI){
						configList.put(constructConfig(bnd.getString("outlookoffice.title"),"/app#/admin/outlookoffice","outlookoffice"));  //No I18N
					}
					if(FeatureConfigurator.IS_MSCALENDAR_VISIBLE_IN_UI) {
						configList.put(constructConfig(bnd.getString("mscalendar.title"),"/app#/admin/mscalendar","mscalendar"));  //No I18N
					}
				
					configList.put(constructConfig(bnd.getString("sdp.header.maps.integration"),"/SetUpWizard.do?forwardTo=maps","maps"));//NO I18N
					configList.put(constructConfig("Other Integrations","/SetUpWizard.do?forwardTo=integrationsHomePage","integrationsHomePage"));//No I18n

					// The meeting integration is hidden in MDH setups, judged here by isMDHSetup
					// alone rather than is_mdh_setup.
					if(!MDHSettings.getInstance().isMDHSetup() && (FeatureConfigurator.IS_ZOOM_INTEGRATION_ENABLED)){
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"),"/SetUpWizard.do?forwardTo=Zoom","zoomsetup"));//No I18N	
					}
				}
				// The integration key entry is added whenever the section runs, so the
				// integrations group is never empty.
				configList.put(constructConfig(bnd.getString("sdp.admin.integration.name.key"),"/SetUpWizard.do?forwardTo=integrationkey","integrationkey"));//NO I18n
				
				configGroupList.put(constructConfigGroup(bnd.getString("admin.integrations"), configList,"integrations"));//NO I18n
			

			}
			// Only reached past the gate; the result has "admin_settings" and no "Error" key.
			adminSettingsJson.put("admin_settings", configGroupList);
		}else{
			// Callers who fail the gate get just this message and no "admin_settings" key, so
			// clients can tell the two results apart by key.
			adminSettingsJson.put("Error",bnd.getString("sdp.common.noprivilege"));	
		}
		return adminSettingsJson;
	}

	/**
	 * Runs two deletes in sequence and does not add rows; any failure in either delete propagates
	 * as an exception. No transaction is opened here, so if the second delete fails, the first
	 * one's deletions are not undone by this method.
	 */
	public void switchUserGroupToTopicGroup() throws Exception{
		// Passes a null criteria, so no row filter is built here for SolutionUGMapping.
		DataAccess.delete("SolutionUGMapping",null);
		// Deletes only AssociateToAllAccounts rows whose MODULEID equals the module id looked up
		// for "Solution"; rows for other modules are left alone.
		DataAccess.delete("AssociateToAllAccounts",new Criteria(Column.getColumn("AssociateToAllAccounts","MODULEID"),MSPDeskUtil.getInstance().getMSPModuleId("Solution"),QueryConstants.EQUAL));
	}

	// Builds a config entry and tags it with an add-on flag
	protected JSONObject constructConfig(String configName, String configUrl, String id, String addOn) throws Exception{
		// Builds the entry through the parent's three-argument constructConfig, then adds
		// "add_on". Only the trial-license remote-assistance entry calls this overload, passing
		// "true".
		JSONObject config = super.constructConfig(configName, configUrl, id);
		config.put("add_on", addOn);//No I18N
		return config;
	}
}
