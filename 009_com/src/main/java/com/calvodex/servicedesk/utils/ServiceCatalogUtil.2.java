package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil
{
	 private static Logger logger=Logger.getLogger(ServiceCatalogUtil.class.getName()); //No I18N
	 
	 
	private Criteria getScopingCriteria(String module)
	{
		Long loggedInUser = null;
		try
		{
			String userType = ServiceDeskUtil.getInstance().getUserType();
			loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
			// Anyone who is not a requester gets technician scoping, including a null user type.
			// If reading the user fails, the code falls through to the requester scoping below.
			if(!"Requester".equals(userType))
			{	
				return getScopingCriteriaForTech(module);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Unable to get user permission",e);
		}
		Criteria scopingCriteria = null;
		ArrayList<Long> validTemplates = new ArrayList<Long>(50) ;
		String tableName = null;
		String columnName = null;
		String userGroupId = null;
		try
		{
			ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
			if(validUserGroups != null)
			{
				logger.log(Level.FINE,"validUserGroups for user "+loggedInUser+" are "+validUserGroups);
				// "all" runs both blocks into the same list, so service and incident template ids
				// are merged.
				if(module.equalsIgnoreCase("service") || module.equalsIgnoreCase("all"))//No I18N
				{
					tableName = "ServiceUserGroupMapping";//No I18N
					columnName = "SERVICETEMPLATEID";//No I18N
					userGroupId = "USERGROUPID";//No I18N
					getTemplatesForUserGroups(tableName,columnName,userGroupId,validUserGroups,validTemplates);
				}
				if(module.equalsIgnoreCase("incident") || module.equalsIgnoreCase("all"))//No I18N
				{
					tableName = "TemplateUGMapping";//No I18N
					columnName = "TEMPLATEID";//No I18N
					userGroupId = "USERGROUPID";//No I18N
					getTemplatesForUserGroups(tableName,columnName,userGroupId,validUserGroups,validTemplates);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE,"Unable to get mapping info");//No I18N
			e.printStackTrace();
			
		}
		// An empty list yields a zero-length array, and no template criteria is built from it.
		long[] vTemplates= new long[validTemplates.size()];
		for(int i=0;i<validTemplates.size();i++)
			vTemplates[i]=  validTemplates.get(i);		
		logger.log(Level.FINE,"validTemplates for user "+loggedInUser+" from cache are "+validTemplates);//No I18N
		if(validTemplates.size()>0)
			scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),vTemplates, 8); //No I18N
		// The result is never null. Templates without a user group mapping always stay visible. If
		// the mapping lookup failed or found nothing, only those templates pass.
		if (scopingCriteria != null)
		{
			// templates with no user group mapping are visible as well
			scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"),Boolean.FALSE,0)); //No I18N
		}
		else{
			scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"),Boolean.FALSE,0); //No I18N
		}
		return scopingCriteria;
	}
	
	/**
	 * Appends to the caller's validTemplates and skips ids already present. The whole mapping
	 * table is read once and cached under tableName + "_MAP", keyed by user group id.
	 */
	private void getTemplatesForUserGroups(String tableName, String columnName, String userGroupId,ArrayList<Long> validUserGroups, ArrayList<Long> validTemplates) throws Exception{
		logger.log(Level.FINE,"getTemplatesForUserGroups are "+validTemplates);
		HashMap mapHash = (HashMap) CacheUtil.getFromCache(tableName+"_MAP");
		if(mapHash == null)
		{
			SelectQuery sqMapping = new SelectQueryImpl(Table.getTable(tableName));
			sqMapping.addSelectColumn(Column.getColumn(tableName, "*"));
			DataObject mappingDo = DataAccessUtil.getInstance().get(sqMapping);
			mapHash = new HashMap();
			for(Iterator mappingIt1 = mappingDo.getRows(tableName); mappingIt1.hasNext();)
			{
				Row r = (Row)mappingIt1.next();
				Long uGroupId =(Long) r.get(userGroupId);
				Long tempId = (Long)r.get(columnName);
				ArrayList tempAr = (ArrayList)mapHash.get(uGroupId);
				if(tempAr == null){
					tempAr = new ArrayList();
				}
				tempAr.add(tempId);
				mapHash.put(uGroupId, tempAr);
			}
            ArrayList tableNames=new ArrayList();
						tableNames.add(tableName);
						CacheUtil.addToCache(tableName+"_MAP",(HashMap)mapHash, tableNames);
		}
		for(int i=0;i<validUserGroups.size();i++)
		{
			Long gid = validUserGroups.get(i);
			ArrayList arraylist = (ArrayList)mapHash.get(gid);
			if(arraylist != null)
			{
				for(Iterator mappingIt = arraylist.iterator(); mappingIt.hasNext();)
				{
					Long tempID = (Long)mappingIt.next();
					// The contains check keeps ids unique when several groups map to the same
					// template.
					if(!(validTemplates.contains(tempID)))
						validTemplates.add(tempID);
				}
			}
		}
	}
	public ArrayList getAllServiceItems(Long serviceId) {
		return getAllServiceItems(serviceId, true);
	}
	public ArrayList getAllServiceItems(Long serviceId, boolean isCatalog) {
		logger.log(Level.FINE, "in getAllServiceItems "+serviceId+" "+isCatalog);
		ArrayList list = null;
		try{
			// list is still null here, so this branch always runs. Any exception leaves the result
			// null rather than empty.
			if(list== null){
				try {
                    DataObject dob = getTemplatesDO();
                    Criteria crit = getTemplatesCriteria(serviceId, isCatalog);
                    list = getServiceOfferingsFromDO(dob, crit);
				}catch (Exception e){
					logger.log(Level.SEVERE, "Exception in getAllServiceItems ", e);
				}
			}
		}catch(Exception xxn){
			logger.log(Level.SEVERE,"Exception while getting the getAllServiceItems ",xxn);
		}
		return list;
	}
    private SelectQuery getAllServiceItemsSQL(boolean joinTmplStats){
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List","*"));
        // Without the statistics join, rows come back unordered.
        if(joinTmplStats){
            Join joinStatistics  = new Join("RequestTemplate_List","TemplateStatistics",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1);
            sq.addJoin(joinStatistics);
            sq.addSelectColumn(Column.getColumn("TemplateStatistics","*"));
            // Ordering by used count
            sq.addSortColumn(new SortColumn(Column.getColumn("TemplateStatistics","USEDCOUNT"),false));
        }
        return sq;
    }

	public DataObject getTemplatesDO()throws Exception
	{
		// Served from the template cache, unlike getTemplatesDO4QC, which always reads the
		// database.
		return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
	}

	// Fetches the full service item details from the database instead of the cache.
	public DataObject getTemplatesDO4QC()throws Exception
	{
		return getTemplatesDO4QC(null);
	}

	// Fetches the full service item details from the database instead of the cache.
	public DataObject getTemplatesDO4QC(Long serviceID)throws Exception
	{
		DataObject templatesDO = null;
		// templatesDO is always null at this point, so every call queries the database.
		if(templatesDO==null || templatesDO.containsTable("RequestTemplate_List") == false)
		{
			SelectQuery sql = getTemplatesDOSQL(true,serviceID);
			templatesDO = DataAccessUtil.getInstance().get(sql);
			logger.log(Level.FINE,"getTemplatesDO >>> fetched from DB");//No I18N
		}
		return templatesDO;
	}

	public Criteria getTemplatesCriteria(Long serviceId, boolean isCatalog)throws Exception
	{
		// The catalog flag always applies. The parent service is added only when serviceId is
		// given.
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(isCatalog),0); //No I18N
		if( serviceId!=null)
		{
			Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceId,0); //No I18N
			crit = crit.and(sCrit);
		}
		logger.log(Level.FINE,"getTemplatesCriteria CRITERIA :: "+ crit);//No I18N

		return crit;
	}
	protected ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit) throws Exception
	{
		return getServiceOfferingsFromDO(dobj, crit, 0);
	}
	// count of 0 means no limit on the number of offerings returned
	private ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit,int count) throws Exception
	{
		logger.log(Level.FINE,"in getServiceOfferingsFromDO");//No I18N

		ArrayList list = new ArrayList(100);
		String userType = ServiceDeskUtil.getInstance().getUserType();
		// Requesters only see templates flagged SHOWTOREQUESTER, added on top of any given
		// criteria.
		if(userType.equals("Requester"))
		{
			String sCriteriaColumn = "SHOWTOREQUESTER";
			if(crit ==null){
				crit = new Criteria(Column.getColumn("RequestTemplate_List", sCriteriaColumn),Boolean.TRUE,0); //No I18N
			}
			else{
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", sCriteriaColumn),Boolean.TRUE,0));
			}
		}
		Iterator iter = dobj.getRows("RequestTemplate_List",crit);
		int counter = 0;
		// A count of 0 means no limit. Otherwise at most count rows are turned into offerings.
		while(iter.hasNext() && (count==0 || counter<count))
		{
			counter ++;
			Row r = (Row)iter.next();
			Long templateID = (Long)r.get("TEMPLATEID");
			String templateName = (String)r.get("TEMPLATENAME");
			String desc = (String)r.get("COMMENTS");
			String status  = (String)r.get("STATUS");
			Double cost	= (Double)r.get("TOTAL_COST");
			Long parentService = (Long)r.get("PARENT_SERVICE");
			// Unboxing throws a NullPointerException if ISDELETED or IS_CATALOG_TEMPLATE is null
			// in a row.
			boolean isDeleted = (Boolean)r.get("ISDELETED");
			boolean isCatalogTemplate = (Boolean)r.get("IS_CATALOG_TEMPLATE");
			String comments = (String)r.get("COMMENTS");

			ServiceOffering so = new ServiceOffering();
			so.setId( templateID);
			so.setName( templateName);
			so.setComments( desc);
			so.setDeleted( isDeleted);
			so.setCost( cost);

			so.setStatus( status);
			so.setDesc( comments);
			if(isCatalogTemplate)
				so.setAsServiceCatalog();
			so.setParentService( parentService);
			list.add( so);
		}
		return list;
	}
	
	public boolean checkServiceAvailability4User( Long serviceID, Long serviceTemplateID) throws Exception {
		boolean isTemplateAvailable = false;
		// Without a service, the incident templates listed under "-1" are checked instead of a
		// service's items.
		JSONObject userJSON = serviceID == null ? getUserServiceTemplates(new Long("-1"),"incident").getJSONObject("service_category") : getUserServiceTemplates( serviceID,"service").getJSONObject("service_category");
		isTemplateAvailable = checkServiceTemplateID(userJSON, serviceTemplateID);
		return isTemplateAvailable;
	}
	
	private boolean checkServiceTemplateID(JSONObject userJSON, Long serviceTemplateID) throws Exception {
		JSONArray userTemplatesArray = userJSON.getJSONArray("request_templates");
		for(int i=0;i<userTemplatesArray.length();i++){
			JSONObject templateJSON = userTemplatesArray.getJSONObject(i);
			// equals compares object types too, so only an id stored as an equal Long matches. An
			// Integer or String with the same digits does not.
			if(templateJSON.get("id").equals(serviceTemplateID)){
				return true;
			}
		}
		return false;
	}

	public boolean checkTemplateAvailability4User( Long templateID) throws Exception {
		// Scans every service category until the first template with a matching id.
		JSONObject userJSON = getUserServiceTemplates("all");
		JSONArray allServiceJSON = userJSON.getJSONArray("service_categories");
		for(int i=0;i<allServiceJSON.length();i++){
			JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
			JSONArray userTemplatesArray = serviceJSON.getJSONArray("request_templates");
			for(int j=0;j<userTemplatesArray.length();j++){
				JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
				if(templateJSON.get("id").equals(templateID)){
					return true;
				}
			}
		}
		return false;
	}

	public List searchIncidentTemplates(Long serviceID, String searchStr) throws Exception {
		return searchServiceItems(serviceID, searchStr, "incident");
	}
	public List searchAllTemplates(Long serviceID, String searchStr) throws Exception {
		return searchServiceItems(serviceID, searchStr, "All");
	}
    public List searchServiceItems(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems( serviceID, searchStr, "service");
    }
	public List searchServiceItems(Long serviceID, String searchStr, String searchOption) throws Exception {
		List list = null;
        // A null or empty search string returns null, not an empty list.
        if(searchStr!=null && !"".equals(searchStr)){
            DataObject dob = getTemplatesDO();
            Criteria crit = getSearchCriteria(serviceID, searchStr, searchOption);
            // Hide the default templates
			if(isDefaultTemplateAssocToSCategory()){
            	crit=crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),new String[]{"Default Service Item"},9));  // NO I18N
			}
			else
				crit=crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),new String[]{"Default Service Item","Default Request"},9));  // NO I18N
            list = getServiceOfferingsFromDO(dob, crit);
        }
		return list;
	}

	private Criteria getSearchCriteria(Long serviceID, String searchStr, String searchOption) throws Exception {
		// Wraps the text for a contains-style match, so "vpn" becomes "*vpn*".
		searchStr = "*"+searchStr+"*";
		Criteria baseCrit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"),Boolean.valueOf(false),0); //No I18N
		 baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"),"ACTIVE",0)); //No I18N
		 // Only "incident" and "service" add a catalog filter. "All" goes unfiltered here, but
		 // getScopingCriteria compares case-insensitively and treats it as "all".
		 if( searchOption.equals("incident")){ //No I18N
		 	baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(false),0)); //No I18N
		 } else if( searchOption.equals("service")){ //No I18N
			baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),0));
		 }

        Criteria scopingCriteria = getScopingCriteria(searchOption);
        if(scopingCriteria != null){
		 	baseCrit = baseCrit.and(scopingCriteria); 
		}
		Criteria searchCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),searchStr, 2, Boolean.FALSE.booleanValue()); //No I18N
		searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"),searchStr, 2, Boolean.FALSE.booleanValue()));
		// A null or non-positive serviceID widens the search to templates whose parent service
		// name or description matches.
		if( serviceID!=null && serviceID>0)
		{
			searchCrit = searchCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,0)); //No I18N
		}

		else
		{
            ArrayList matchingServices = new ArrayList();
            DataObject servDO = getActiveServicesDO();
            Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "NAME"),searchStr, 2, Boolean.FALSE.booleanValue()); //No I18N
            Criteria parentServiceCrit = null;
            // service descriptions are searched only for longer search strings
            if( searchStr.length() > 5){ //No I18N
                // This length counts the two added asterisks, so "mail" (now "*mail*", 6) also
                // searches descriptions, but "net" (now "*net*", 5) does not.
                serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("ServiceDefinition", "DESCRIPTION"),searchStr, 2, Boolean.FALSE.booleanValue())); //No I18N
            }
            Iterator iter = servDO.getRows("ServiceDefinition",serviceCrit);
            while(iter.hasNext()){
                matchingServices.add((Long)((Row)iter.next()).get("SERVICEID")); //No I18N
            }
            logger.log(Level.FINE,"matchingServices are "+matchingServices); //No I18N
            if(matchingServices.size() > 0)
            {
                long[] mServices= new long[matchingServices.size()];
                for(int i=0;i<matchingServices.size();i++)
                    mServices[i]=  (Long)matchingServices.get(i);
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),mServices,8)); //No I18N
            }
            // Exclude templates under deleted service categories
			Criteria deletedServiceCategories = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"),Boolean.TRUE,0);
			Iterator deletedIt = getAllServicesDO().getRows("ServiceDefinition",deletedServiceCategories);
			ArrayList<Long> deletedServiceCats = new ArrayList<Long>();
			while(deletedIt.hasNext())
			{
				deletedServiceCats.add((Long)((Row)deletedIt.next()).get("SERVICEID"));
			}
			if(deletedServiceCats.size()>0)
			{
				Long[] deletedServiceArray= null;
				deletedServiceArray = new Long[deletedServiceCats.size()];
				parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),deletedServiceCats.toArray(deletedServiceArray),9);
			}
			if(parentServiceCrit != null)
			{
				// Templates with no parent service are kept alongside those whose service is not
				// deleted.
				parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),null,0).or(parentServiceCrit);
				searchCrit = searchCrit.and(parentServiceCrit);
			}
		}
		// Base rules (not deleted, active, scoped) must hold whatever the search part matches.
		return baseCrit.and(searchCrit);
	}

	public String getServiceArchiveTable(Long serviceID) throws Exception {
		return getServiceTable(serviceID, true, false);
	}
	public String getServiceTable(Long serviceID) throws Exception {
		return getServiceTable(serviceID, false, false);
	}
	public String getServicePMTaskTable(Long serviceID) throws Exception {
		return getServiceTable(serviceID, false, true);
	}
	/**
	 * Archive wins over PM task when both flags are set. Service 7 gives "ARC_ServiceReq_7",
	 * "SServiceReq_7" or "ServiceReq_7". A null serviceID throws inside the try, so it also ends
	 * up on the database lookup path.
	 */
	private String getServiceTable(Long serviceID, boolean archiveTable, boolean isPMTaskTable) throws Exception {
		logger.log(Level.FINE,"getServiceTable for service "+serviceID+" isArchiveTable:"+archiveTable); //No I18N
		String tableName = null;
		try {
			if(archiveTable){
				tableName = "ARC_ServiceReq_";
			}
			else if(isPMTaskTable)
			{
				tableName = "SServiceReq_";
			}
			else{
				tableName = "ServiceReq_";
			}
			tableName = tableName+serviceID.toString();
			// fails if no table with the guessed name exists
			new Row(tableName);
			logger.log(Level.FINE,"getServiceTable >>> service table is correct : "+tableName);//No I18N
		}
		catch(Exception e){
			logger.log(Level.WARNING,"getServiceTable >>> guess for service table name did not work. fetching table name from database ");//No I18N
			tableName = null;
			DataObject stDO = getServiceTablesDO();
			Join jDynaTbl = new Join("ServiceMetaTable","DynamicTables",new String[] {"TABLE_ID"},new String[] {"DYNAMIC_TABLE_ID"},2); //No I18N
			Criteria ftcr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"),serviceID,0); //No I18N
			// Only the first table of a service is looked up, filtered to the same archive or
			// PM-task kind as the guess.
			ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"),Boolean.TRUE,0)); //No I18N
			if(archiveTable){
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),Boolean.TRUE,0)); //No I18N
			}
			else if(isPMTaskTable){
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),Boolean.TRUE,0)); //No I18N
			}
			else{
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),Boolean.FALSE,0)); //No I18N
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),Boolean.FALSE,0)); //No I18N
			}

			logger.log(Level.FINE,"getServiceTable >>> criteria is "+ftcr);//No I18N
			Row serRow = stDO.getRow("DynamicTables", ftcr, jDynaTbl);
			logger.log(Level.FINE,"getServiceTable >>> row is "+serRow);//No I18N
			if( serRow != null)
				tableName = (String)serRow.get("TABLENAME");
			// A missing row and a null TABLENAME both end in this exception, so callers never get
			// null.
			if( tableName==null){
				throw new Exception("No Service table found for the service "+serviceID);//No I18N
			}

			logger.log(Level.FINE,"getServiceTable >>> Dynamic table for service "+serviceID+" is "+tableName);
		}
		return tableName;
	}

	public ArrayList getServiceTables(Long serviceID, boolean archiveTable) throws Exception {
		return getServiceTables(serviceID, archiveTable, false);
	}

}
