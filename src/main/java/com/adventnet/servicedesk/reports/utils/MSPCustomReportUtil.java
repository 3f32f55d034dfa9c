/*
 * Adapts the generic custom-report utilities to accounts, sites and roles. Report SQL templates
 * get the session's account, site and user filled in from per-user report properties. Filter,
 * schedule, module and column queries are narrowed to the current user's accounts or stripped of
 * entries that the user's roles exclude. The set, get and remove property overrides share one key
 * scheme, so a value written during a scheduled run is read back only under the same thread. Most
 * narrowing is skipped or widened for holders of the SDAdmin role.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPReportThreadLocal;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPCustomReportUtil extends CustomReportUtil{
	
	private static Logger logger = Logger.getLogger(MSPCustomReportUtil.class.getName());
	
	/**
	 * Substitutes the $Account, $Site and $LoggedInUser placeholders in turn. Each replacement is
	 * saved in query as it happens, so if a later step throws, the caller gets the text with the
	 * earlier placeholders already filled.
	 */
	public String parseReportQuery(Long userId,String query) {
		try {
			String accountTemplate = "$Account";
			String siteTemplate = "$Site";
			String loggedInUserTemplate = "$LoggedInUser";
			
			// Keys are built per user, e.g. userId 5 reads "5_accountId"; getModifiedKey adds a
			// thread suffix during scheduled runs.
			String accountId = (String) getUserReportProperties(userId+"_accountId");
			String siteId = (String) getUserReportProperties(userId+"_siteId");
			showUserReportProperties();
			boolean appendAccountName = false;
			// A missing account id becomes 0, and a missing or "0" id also sets appendAccountName
			// for the site lookup further down.
			Long long_accountId = (accountId == null) ? new Long(0L) : new Long(accountId);
			if(accountId == null || accountId.equals("0")) {
				appendAccountName = true;
			}
			logger.log(Level.FINE, "query before modify is "+ query);
			if (query.indexOf(accountTemplate) > 0) {  
				if(accountId != null && !accountId.equalsIgnoreCase("0")){
					query = query.replace(accountTemplate,accountId+"");
					logger.log(Level.FINE, "query modified for site "+ siteId+"is " + query);
				}else{
					// Without a chosen account the placeholder becomes all of the user's accounts:
					// a list [3, 7] prints as "[3, 7]" and, after the brackets are stripped, "3,
					// 7" replaces $Account.
					ArrayList accList = MSPFactory.getAccountUtil().getUserAccounts(userId);
					String strList = accList.toString(); 
					strList =  strList.replace("[", "").replace("]", "");
					query =query.replace(accountTemplate,strList);
					logger.log(Level.INFO, "query modified for accountList "+ strList +"is " + query);
				}
			}
			if (query.indexOf(siteTemplate) > 0) {  
				// "-1", "null" and a missing value all mean no site was chosen.
				if(siteId != null && !"-1".equalsIgnoreCase(siteId) && !"null".equalsIgnoreCase(siteId)){
					// Parsing through Long trims and normalises the id, so " 12 " becomes "12"; a
					// non-numeric id throws and is caught below, leaving $Site unreplaced.
					query =query.replace(siteTemplate,String.valueOf(Long.valueOf(siteId.trim())));
					logger.log(Level.FINE, "query modified for site "+ siteId+"is " + query);
				}else{
					// The site keys come from the account resolved above, and 0 stands for no
					// account chosen; they are joined the same way as the account list.
					ArrayList siteList = new ArrayList(AccountUtil.getInstance().getSitesForAccount(long_accountId, userId, appendAccountName).keySet());
					String strList = siteList.toString();
					strList =  strList.replace("[", "").replace("]", "");
					query =query.replace(siteTemplate,strList);
					logger.log(Level.INFO, "query modified for siteList "+ strList +"is " + query);
				}
			}
			if (query.indexOf(loggedInUserTemplate) > 0) {
				// A missing user name goes through String.valueOf and becomes the literal 'null'.
				String userName = ServiceDeskUtil.getInstance().getUserName(userId);
				// quotes in the name are doubled so it stays a single SQL literal
				userName = "'"+String.valueOf(userName).replace("'", "''")+"'";
				query =query.replace(loggedInUserTemplate,userName);
				logger.log(Level.FINE, "query modified for userName "+ userName + "is " + query);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return query;
	}
	
	/**
	 * The designer object is reused per user unless the module is datapickerADVFilter, which
	 * always gets a new ADVReportDesigner. Session and request values are copied into its
	 * properties.
	 */
	public CoreReportDesigner getDesignerObject(Long userId,
			HttpServletRequest req) throws Exception {
		Object designerObject = DesignerObject.getDesignerObject(userId);
		if("datapickerADVFilter".equals(req.getParameter("module")))
		{
			designerObject = new ADVReportDesigner();
		}
		Properties reqProp = ((CoreReportDesigner)designerObject).getProperties();
		if(reqProp == null){
			reqProp = new Properties();
		}
		
		if(req.getSession().getAttribute("persistentAccountId")!= null){
			reqProp.put("account_id",  req.getSession().getAttribute("persistentAccountId"));
		}
		if(req.getParameter("site")!=null){
			reqProp.put("site_id",req.getParameter("site"));
		}
		// This put comes after the site parameter, so the widget preference wins when both are
		// sent.
		if(req.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET")!=null){
			reqProp.put("site_id", req.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));    
		}
		((CoreReportDesigner)designerObject).setProperties(reqProp);

		return (CoreReportDesigner)designerObject;
	}
	
	@Override
	public SelectQueryImpl getScheduleSelectQuery(Long ownerId) throws Exception {
		SelectQueryImpl sqi = super.getScheduleSelectQuery(ownerId);
		String accountId = MSPThreadLocal.get().get("1").toString();
		Criteria cri = sqi.getCriteria();
		// The value "0" leaves the base query unchanged. Any other value joins ScheduleSiteMapping
		// and keeps only tasks mapped to that account.
		if (!"0".equals(accountId)) { 
			sqi.addJoin(new Join("ReportScheduleTask", "ScheduleSiteMapping", new String[] { "TASKID" },new String[] { "TASKID" },Join.INNER_JOIN));
			// The base query may carry no criteria, so the account filter then becomes the whole
			// criteria.
			if(cri != null){
				 cri= cri.and(new Criteria(Column.getColumn("ScheduleSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			}else{
				 cri =new Criteria(Column.getColumn("ScheduleSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			}
			sqi.setCriteria(cri);
		}
		return sqi;
	}
	
	/**
	 * Loads one report's schedule tasks together with their site mappings; the inner join leaves
	 * out tasks that have no mapping row.
	 */
	public DataObject getReportScheduleTaskDO(Long reportId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
		sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
		Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "REPORTID"), reportId,QueryConstants.EQUAL);
		sql.addSelectColumn(Column.getColumn("ScheduleSiteMapping", "*"));
		String[] colName = {"TASKID"};
		sql.addJoin(new Join("ReportScheduleTask", "ScheduleSiteMapping", colName,colName, Join.INNER_JOIN));
		sql.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sql);
	}

	@Override
	protected List<String> getRejectFilesListBasedOnPermission() throws Exception {
		List<String> rFilesList = super.getRejectFilesListBasedOnPermission();
		rFilesList.add("sdp.folder.cihistoryreport");
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")){
			rFilesList.add("sdp.folder.allproblems");
			rFilesList.add("sdp.folder.pendingproblems");
			rFilesList.add("sdp.folder.completedproblems");
		}
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")){
			rFilesList.add("sdp.folder.allchanges");
			rFilesList.add("sdp.folder.pendingchanges");
			rFilesList.add("sdp.folder.completedchanges");
		}
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
			rFilesList.add("sdp.inventory.assets.all");
		}
		// Account managers always lose the projects folder. They lose time-spent reports only when
		// they lack ViewWorkLog.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
				rFilesList.add("sdp.folder.timespentreports");
			}
			rFilesList.add("sdp.folder.projects");
		}

		return rFilesList;
	}
	
	@Override
	public SelectQueryImpl constructSQL(String table, String column_name, String subModId) throws Exception {
		SelectQueryImpl sql = super.constructSQL(table, column_name, subModId);
		try {
			// Excludes the CI type named "Account" from CIType name filters.
			if("TYPENAME".equals(column_name) && "CIType".equals(table)){ 
				Criteria cri = sql.getCriteria();
				Criteria accountCITypeCriteria = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Account", QueryConstants.NOT_EQUAL);
				if(cri == null){
					cri = accountCITypeCriteria;
				}else{
					cri = cri.and(accountCITypeCriteria);
				}
				sql.setCriteria(cri);
			}
			// SDAdmin users return here, so their query is never narrowed to their own accounts.
			// Their organisation list is limited only to the keys of getAllAccounts(false).
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			if("ORG_NAME".equals(column_name)){
				Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), AccountUtil.getInstance().getAllAccounts(false).keySet().toArray(), QueryConstants.IN);
				Criteria crit1 = sql.getCriteria(); 
				if(crit1 != null){
					crit = crit.and(crit1);
				}
				sql.setCriteria(crit);
			}
			   return sql;
			}
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(loggedUserID);
			Criteria sdpCriteria = sql.getCriteria();
			Criteria mspCriteria = null;
			// The left join keeps categories with no account mapping. The null-equal branch lets
			// those global categories appear next to ones mapped to the user's accounts.
			if ("CATEGORYNAME".equals(column_name)) {
				String[] categoryId = { "CATEGORYID" };
				sql.addJoin(new Join("CategoryDefinition","CategoryAccountMapping", categoryId, categoryId,Join.LEFT_JOIN));
				mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(),QueryConstants.IN);
				mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null,QueryConstants.EQUAL)); 
			}else if ("ORG_NAME".equals(column_name)) {
				
				mspCriteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userAccounts.toArray(),QueryConstants.IN);	
			}else if ("DOMAINNAME".equals(column_name) && "DomainInfo".equals(table)) {
				String[] domainId = { "DOMAINID" };
				// A domain is listed when it is owned by one of the user's accounts through the
				// inner join, or shared with one through the left-joined SharedDomainAccMapping.
				sql.addJoin(new Join("DomainInfo","DomainAccountMapping", domainId, domainId,Join.INNER_JOIN));
				sql.addJoin(new Join("DomainInfo","SharedDomainAccMapping", domainId,domainId, Join.LEFT_JOIN));
				mspCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"),userAccounts.toArray(), QueryConstants.IN);
				mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"),userAccounts.toArray(), QueryConstants.IN));
			}
			 // The account criteria go first and the inherited criteria are added with AND, so
			 // both must hold.
			 if(sdpCriteria!=null){
				 mspCriteria = mspCriteria.and(sdpCriteria);
			 }
			 sql.setCriteria(mspCriteria);
			
		} catch (Exception e) {
			logger.log(Level.FINE,"Exception while contructing MSP Query for filter");
		}
	  return sql;
	}
	
	@Override
	public DataObject getModuleNames() throws Exception {
		DataObject modulesDO = super.getModuleNames();
		// For account managers, removes the tasks, projects and survey modules from the returned
		// object. The time-spent module also goes when ViewWorkLog is absent.
		if((ServiceDeskUtil.getInstance().getUserId() != null) 
				&& (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))){
			Criteria crit = new Criteria(Column.getColumn("Report_Modules","MODULE_NAME"), new String[]{"sdp.reports.tasks", "sdp.reports.projects","sdp.header.survey"}, QueryConstants.IN);
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
				crit = crit.or(new Criteria(Column.getColumn("Report_Modules","MODULE_NAME"), "sdp.header.timespent", QueryConstants.EQUAL));
			}
			modulesDO.deleteRows("Report_Modules", crit);
		}
		return modulesDO;
	}
	@Override
	public Vector getAvailableModules(String reportTypeId) throws Exception {
		return super.getAvailableModules(reportTypeId);
	}
	
	@Override
	public SelectQueryImpl getReportItemsQuery(String reportType,Long folderID,Long userId) throws Exception {
		SelectQueryImpl sqi = super.getReportItemsQuery(reportType, folderID, userId);
		// Users other than SDAdmin never see the CI history folder. This adds to criteria the
		// inherited query already holds.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			Criteria cri = sqi.getCriteria();
			cri = cri.and(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"),"sdp.folder.cihistoryreport", QueryConstants.NOT_EQUAL);
			sqi.setCriteria(cri);
		}
		if((ServiceDeskUtil.getInstance().getUserId() != null) 
				&& (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))){
			// Account managers see only reports owned by themselves or by owner "-1". Report type
			// 2 and the survey and projects folders stay hidden.
			Criteria crit1 = sqi.getCriteria();
				crit1 = crit1.and(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), new Long(2L), QueryConstants.NOT_EQUAL);
				Criteria crit2 = new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), userId, QueryConstants.EQUAL);
				crit2 = crit2.or(Column.getColumn("CustomReport_Details", "OWNERID"), "-1", QueryConstants.EQUAL);
				crit1 = crit1.and(crit2);
				crit1 = crit1.and(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.surveyreports", QueryConstants.NOT_EQUAL);
				// Without ViewWorkLog the time-spent folder and the two cost-based problem and
				// change reports are hidden too.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
					crit1 = crit1.and(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.timespentreports", QueryConstants.NOT_EQUAL);
					crit1 = crit1.and(Column.getColumn("CustomReport_Details", "REPORT_NAME"), new String[] { "sdp.folder.completedproblems.bycost", "sdp.folder.completedchanges.bycost"}, QueryConstants.NOT_IN);
				}
				crit1 = crit1.and(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.projects", QueryConstants.NOT_EQUAL);
				sqi.setCriteria(crit1);
		}
		return sqi;
	}
	
	protected ArrayList getAssociatedSites(Long userId) throws Exception{
		return new ArrayList(MSPFactory.getAccountUtil().getUserSites(userId));
	}
	
	@Override
	public void setUserReportProperties(String key, Object obj)  throws Exception{
		// All three property overrides route through getModifiedKey, so a key set during a
		// scheduled run must be read and removed during the same thread's run.
		key = getModifiedKey(key);
		logger.log(Level.FINER, "setUserReportProperties:::::;"+key);
		super.setUserReportProperties(key, obj);
	}
	@Override
	public Object getUserReportProperties(String key) {
		key = getModifiedKey(key);
		logger.log(Level.FINER, "getUserReportProperties:::::;"+key);
		return super.getUserReportProperties(key);
	}
	@Override
	public void removeUserProperty(String key) {
		key = getModifiedKey(key);
		logger.log(Level.FINER, "removeUserProperty::::::;"+key);
		super.removeUserProperty(key);
	}
	 private String getModifiedKey(String key){
		 //scheduled report runs keep their properties per thread
		 if(MSPReportThreadLocal.get("IsScheduledReport") != null){
			 // For example, key "5_siteId" on thread 42 becomes "5_siteId_42", so concurrent
			 // scheduled runs for one user do not overwrite each other.
			 key = key + "_" + Thread.currentThread().getId();
		 }
		 return key;
	 }
	 public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
	    	ArrayList users = new ArrayList();  
	    	// An account manager gets only the session's own user id, whatever userID is passed.
	    	// Everyone else gets the full list from ServiceDeskUtil.
	    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
	    		users.add(ServiceDeskUtil.getInstance().getUserId());
	    		return users;
	    	}
	    return ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userID, module); 	
	}
	 
	@Override
	public Criteria modifyCriteriaForGetColumnDetails(Long moduleId,Criteria criteria) throws Exception {
		criteria = super.modifyCriteriaForGetColumnDetails(moduleId, criteria);
		// On the all-requests module, the contract name and billing status columns are hidden from
		// users without permission to view billing contracts.
		if(getModuleIdByName("sdp.home.summary.allRequestsTitle") != null && getModuleIdByName("sdp.home.summary.allRequestsTitle").equals(moduleId)){
			if(!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
				Criteria excludeCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "msp.contract.name", QueryConstants.NOT_LIKE,false);
				excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "msp.billing.status", QueryConstants.NOT_LIKE, false));
				if(criteria == null){
					criteria = excludeCriteria;
				}else{
					criteria = criteria.and(excludeCriteria);
				}
			}
		}
		// Users without ViewAccountInfo lose the account, address, contact, domain and
		// creation-date columns, matched by their display keys.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo")){
			List list = new ArrayList();
			list.add("sdp.msp.admin.leftpanel.helpdesk.account");
			list.add("sdp.admin.organization.address.city");
			list.add("sdp.msp.organization.address.door");
			list.add("sdp.msp.organization.address.street");
			list.add("sdp.admin.organization.address.state");
			list.add("sdp.admin.organization.address.country");
			list.add("sdp.admin.organization.contactinfo.email");
			list.add("sdp.admin.organization.contactinfo.phone");
			list.add("sdp.about.vendorinfo.fax");
			list.add("sdp.admin.vendor.listview.website");
			list.add("msp.report.domain.names");
			list.add("sdp.admin.organization.address.postalcode");
			list.add("msp.report.account.creation.date"); 
			// The exclusion is added with AND onto any criteria built above, or becomes the
			// criteria when none exist.
			Criteria newCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), list.toArray(), QueryConstants.NOT_IN,false);
			if(criteria!=null){
				criteria = criteria.and(newCri);
			}else{
				criteria = newCri;
			}
		}
			
		return criteria;
	}
	
	@Override
	public ArrayList getColumnData(Long moduleId, Long columnId,
			Locale locale) throws Exception {
		ArrayList col_data = super.getColumnData(moduleId, columnId, locale);
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
		Row row =null;
		// The column's name is looked up by its id among the module's display columns.
		row=dObj.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"),columnId,QueryConstants.EQUAL));
		String column_name = row.get("COLUMN_NAME").toString();
		// For first-name columns, the ${LOGGEDINUSER} placeholder goes at index 0, so it comes
		// before the real values.
		if("FIRST_NAME".equals(column_name)){
			col_data.add(0, "${LOGGEDINUSER}");
		}
		return col_data;
	}
	@Override
	public ArrayList<String> getRestrictedModules() throws Exception {
		ArrayList<String> al = super.getRestrictedModules();
		al.add("sdp.purchase.addNew.Pview.contact");
		al.add("sdp.contract.addNew.head");
		// Every user has the contact and contract modules restricted, and only non-SDAdmin users
		// also have the account module restricted.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			al.add("common.account");
		}
		return al;
	}
}
