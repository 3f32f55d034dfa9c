/*
 * Serves the request catalog: it reads service categories (ServiceDefinition) and request
 * templates (RequestTemplate_List), mostly from cached DataObjects, and turns them into Service
 * and ServiceOffering objects or category and template JSON, narrowed to what the logged-in
 * requester or technician may raise. It also resolves each category's dynamic field tables, keeps
 * resource questions and their options, writes a request's resource answers into WO_Resources and
 * ResourcesQAMapping rows, and keeps the custom sort order of categories and templates.
 * getInstance hands out one shared instance and, on first creation, brings the Custom_Sort_Enabled
 * flag in line with the stored sort rows.
 */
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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.servicecatalog.Service;

import java.io.File;
import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import org.json.JSONObject;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import java.util.Collections;
import com.adventnet.persistence.DataAccessException;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.db.api.RelationalAPI;
import org.json.JSONException;
import com.adventnet.ds.query.DerivedColumn;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.ServiceDeskException;
import java.util.LinkedList;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.sql.Types;
import com.adventnet.servicedesk.common.FieldDetail;

/**
 * Meant to be reached through getInstance, which may hand out a registered subclass instead. The
 * instance itself holds only the two final default template names, so one object serves every
 * caller; the static lists and the JSON key constants below are shared by all of them.
 */
public class ServiceCatalogUtil {	
	private static Logger logger 						= Logger.getLogger(ServiceCatalogUtil.class.getName());
	/**
	 * The one instance that getInstance creates and returns. It is assigned before disableReorder
	 * runs, so if that step throws, the field stays set and later calls return the instance
	 * without repeating the step.
	 */
	private static ServiceCatalogUtil scUtil				= null;
	//SD constants- do not change names used
	public static final String SERVICE_REQUEST_TABLE		= "ServiceReq_";
	/**
	 * Prefix of a category's PM task table; getServiceTable appends the service id to the same
	 * literal, so service 301 gives SServiceReq_301. The three prefixes here are repeated as
	 * string literals inside getServiceTable, so changing a constant alone leaves that lookup
	 * unchanged.
	 */
	public static final String SSERVICE_REQUEST_TABLE		= "SServiceReq_";
	/**
	 * Prefix of a category's archive table: service 301 gives ARC_ServiceReq_301.
	 */
	public static final String SERVICE_ARCHIEVE_TABLE		= "ARC_ServiceReq_";	
	/**
	 * Table of the field definitions shared by all service categories; getUDFNameMatchWithModule
	 * checks a new field name against it before looking at any single category's own table.
	 */
	public static final String SERVICE_GLOBAL_TABLE 		= "ServiceCatalog_Fields";	//NO I18N	
	public static final String SERVICE_STATUS_ACTIVE		= "ACTIVE";
	public static final String SERVICE_STATUS_INACTIVE	= "INACTIVE";
	
	/**
	 * Name excluded together with defaultServiceItem when getTemplatesDOSQL is asked to leave
	 * default templates out; searchServiceItems and constructTemplatesJSONArray use the same names
	 * as literals, so a rename must be made there as well.
	 */
	public final String defaultTemplate     = "Default Request";
	public final String defaultServiceItem ="Default Service Item";	
	/**
	 * Filled by the static block with the template list table and its statistics table, which
	 * matches the initial capacity of two.
	 */
	public static ArrayList<String> templatesTable        = new ArrayList<String>(2);
	/**
	 * Holds only the template list table; its counterpart above also lists TemplateStatistics.
	 */
	public static ArrayList<String> templatesTable4QC     = new ArrayList<String>(1);
	
	/**
	 * JSON keys of the template and category trees. constructTemplatesJSONArray,
	 * constructServiceJSON and the methods that read their output write and read the same strings
	 * as literals, so a renamed constant must be changed in those places too or readers will miss
	 * the key.
	 */
	public static final String JSON_ID                    = "id";
	public static final String JSON_NAME                    = "name";
	public static final String JSON_COMMENTS           = "comments";
	public static final String JSON_ISSERVICE            = "is_service_template";
	public static final String JSON_REQUEST_TEMPLATES  = "request_templates";	
	public static final String JSON_SERVICE_CATEGORIES = "service_categories";	
	public static final String JSON_SERVICE_CATEGORY   = "service_category";
	public static final String JSON_IMAGE                   = "image";
	public static final String JSON_SORTINDEX                   = "sort_index";
	
	/**
	 * Orders option pairs shaped [id, name], as getProductOptions and getSoftwareOptions build
	 * them, by name ignoring case, with null arrays and missing names first. Example:
	 * ["5","mouse"] against ["2","Keyboard"] compares "mouse" with "Keyboard", which gives a
	 * positive value, so the keyboard option is listed first.
	 */
	public static final Comparator<JSONArray> OPTIONS_NAME_ASC = new Comparator<JSONArray>() {
        @Override
        public int compare(JSONArray option1, JSONArray option2) {
            int ret_zero_value = 0;
            
	    //lhs and rhs are same objects / both are null
	    if (option1 == null && option2 == null) return ret_zero_value;
            
            //one of them is null
	    if ((option1 == null) ^ (option2 == null)) {
                // Exactly one side is null at this point, and the null side sorts before the
                // non-null one.
                return (option1 == null) ? -1 : 1;
            }
            
            String name1 = null;
            String name2 = null;
            
            // A short array or a non-string second entry throws in get or in the cast; the throw
            // is swallowed and the name stays null, so ["7"] counts as unnamed and sorts before
            // named options instead of failing the sort.
            try{ name1 = (String)option1.get(1); }catch(Exception ex){}
            try{ name2 = (String)option2.get(1); }catch(Exception ex){}
            
	    //both names are null
	    if (name1 == null && name2 == null) return ret_zero_value;
            
            //one of them is null
	    if ((name1 == null) ^ (name2 == null)) {
                return (name1 == null) ? -1 : 1;
            }
            // Both names are present; case is ignored, so "apple" and "Apple" compare equal and
            // keep their relative order under a stable sort such as Collections.sort.
            return name1.compareToIgnoreCase(name2);
        }
    };
	
	static{
		// The static lists are filled once, when the class loads; the template list table is in
		// both.
		templatesTable.add("RequestTemplate_List");
		templatesTable.add("TemplateStatistics");
		templatesTable4QC.add("RequestTemplate_List");
	}
	
	/**
	 * 
	 * @return ServiceCatalogUtil instance
	 * Returns the singular instance for ServiceCatalogUtil
	 */
	public static synchronized ServiceCatalogUtil getInstance() throws Exception{
		// First call only: the implementation is looked up in the utility registry under
		// SERVICECATALOG_UTIL, so a subclass can replace this class, and a null answer falls back
		// to a plain instance. The method is synchronized, so two concurrent first calls cannot
		// both create an instance.
		if(scUtil ==null){
			ServiceDeskUtil.getInstance();
			scUtil = (ServiceCatalogUtil)ServiceDeskUtil.getUtilClassInstance("SERVICECATALOG_UTIL",null);
			if(scUtil ==null){
				scUtil = new ServiceCatalogUtil();
			}
                        // Runs once per created instance, before it is returned: stale sort rows
                        // are cleared when custom sorting is off, or the flag is switched off when
                        // it is on but no ServiceDefinitionSort rows exist.
                        scUtil.disableReorder();
		}
		return scUtil;
	}	
	/**
	 * Builds the uncached template query used by getTemplatesDO4QC: all RequestTemplate_List
	 * columns without the statistics join, sorted by TEMPLATENAME ascending, optionally narrowed
	 * to one category through PARENT_SERVICE.
	 */
	protected SelectQuery getTemplatesDOSQL(boolean includeDefault,Long serviceID)throws Exception
	{
	     SelectQuery sql = getAllServiceItemsSQL(false);
	     sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), Boolean.TRUE));
	     if(!includeDefault){
		     try{
                     // The two default templates are named by the instance fields, so this NOT IN
                     // keeps every other template; a failure building it is logged and the query
                     // goes on without the exclusion.
                     Criteria excludeDefaultTemplates = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),new String[]{defaultServiceItem,defaultTemplate},QueryConstants.NOT_IN);
				 sql.setCriteria(excludeDefaultTemplates);
		     }catch(Exception e){
			     logger.log(Level.SEVERE,"Exception while excluding default templates ",e);
			 }
	     }
	     if(serviceID!=null){
		     Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,QueryConstants.EQUAL);
		     sql.setCriteria(sCrit);
	     }	     
	     return sql;
	
	
	}		
	/**
	 * Turns the cached active categories into Service objects, image name included. Any failure is
	 * logged and the list built so far is returned instead of an exception, so a caller may get an
	 * empty or partial list and should not expect the declared exception.
	 */
	public List getActiveServices() throws Exception
	{
		logger.log(Level.FINE, "in getActiveServices");
		List list = new ArrayList(20);
		try
		{
			DataObject dob = getActiveServicesDO();
			Iterator rowIter = dob.getRows("ServiceDefinition");
			while (rowIter.hasNext())
			{
				Row serviceRow = (Row) rowIter.next();
				Long serviceId = (Long) serviceRow.get("SERVICEID");
				String serviceName = (String) serviceRow.get("NAME");
				String desc = (String) serviceRow.get("DESCRIPTION");
				String status = (String) serviceRow.get("STATUS");
				Long owner = (Long) serviceRow.get("OWNERID");
				// IMAGENAME is copied here; getServiceInfo leaves it out.
				String imageName = (String) serviceRow.get("IMAGENAME");
				Service service = new Service();
				service.setName(serviceName);
				service.setId(serviceId);
				service.setDescription(desc);
				service.setStatus(status);
				service.setOwner(owner);
				service.setImageName(imageName);
				list.add(service);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while fetching active services list", e);
		}
		return list;
	}
	/**
	 * Reads from the active categories only, so an inactive, deleted or unknown id gives null and
	 * a SEVERE log entry. Unlike getActiveServices it does not copy the image name onto the
	 * Service.
	 */
	public Service getServiceInfo(Long serviceID) throws Exception
	{
		Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceID, QueryConstants.EQUAL);
		DataObject dob = getActiveServicesDO();
		Row serviceRow = dob.getRow("ServiceDefinition", cr);
		if(serviceRow!=null)
		{
			String serviceName = (String) serviceRow.get("NAME");
			String desc = (String) serviceRow.get("DESCRIPTION");
			String status = (String) serviceRow.get("STATUS");
			Long owner = (Long) serviceRow.get("OWNERID");
			Service service = new Service();
			service.setName(serviceName);
			service.setId(serviceID);
			service.setDescription(desc);
			service.setStatus(status);
			service.setOwner(owner);
			return service;
		}
		else
		{
			logger.log(Level.SEVERE, "no row found for service ID "+serviceID);
			return null;
		}
	}
	/**
	 * Covers every category, inactive and deleted ones included, from an uncached query sorted by
	 * NAME. A null ISDELETED fails to unbox; the catch logs that and returns the services read
	 * before that row.
	 */
	public List getAllServices() throws Exception
	{
		List servList = new ArrayList(25);
		try
		{
			DataObject dob = getAllServicesDO();
			Iterator rowIter = dob.getRows("ServiceDefinition");
			while (rowIter.hasNext())
			{
				Row serviceRow = (Row) rowIter.next();
				Long serviceId = (Long) serviceRow.get("SERVICEID");
				String serviceName = (String) serviceRow.get("NAME");
				String desc = (String) serviceRow.get("DESCRIPTION");
				String status = (String) serviceRow.get("STATUS");
				Long owner = (Long) serviceRow.get("OWNERID");
				boolean isDeleted = (Boolean)serviceRow.get("ISDELETED");
				Service service = new Service();
				service.setName(serviceName);
				service.setId(serviceId);
				service.setDeleted(isDeleted);
				service.setStatus(status);
				service.setDescription(desc);
				service.setOwner(owner);
				servList.add(service);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while fetching all services list", e);
		}
		return servList;
	}
	/**
	 * Maps SERVICEID to NAME for every category, deleted ones included; the HashMap drops the NAME
	 * order of the query. getUDFNameMatchWithModule walks its keys to visit each category's table.
	 */
	public Map getServiceMap() throws Exception
	{
		Map serviceMap = new HashMap(25);
		DataObject dob = getAllServicesDO();
		Iterator rowIter = dob.getRows("ServiceDefinition");
		while (rowIter.hasNext())
		{
			Row serviceRow = (Row) rowIter.next();
			Long serviceId = (Long) serviceRow.get("SERVICEID");
			String serviceName = (String) serviceRow.get("NAME");
			serviceMap.put(serviceId, serviceName);
		}
		return serviceMap;
	}
	/**
	 * Same id-to-name map, limited to active, not deleted categories and read through the cache.
	 */
	public Map getActiveServiceMap() throws Exception
	{
		Map serviceMap = new HashMap(25);
		DataObject dob = getActiveServicesDO();
		Iterator rowIter = dob.getRows("ServiceDefinition");
		while (rowIter.hasNext())
		{
			Row serviceRow = (Row) rowIter.next();
			Long serviceId = (Long) serviceRow.get("SERVICEID");
			String serviceName = (String) serviceRow.get("NAME");
			serviceMap.put(serviceId, serviceName);
		}
		return serviceMap;
	}
	/**
	 * Queries the database on each call, with no caching, and sorts by category name; both
	 * getAllServices and getServiceMap pay that cost.
	 */
	private DataObject getAllServicesDO() throws Exception
	{
		SelectQuery sq = getAllServiceSQL();
		sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		return dob;
	}
	/**
	 * 
	 * @return all active services, taken from the cache when it holds them
	 */
	public DataObject getActiveServicesDO () throws Exception
	{
		// Tables handed to the cache together with the entry stored below.
		ArrayList tblNames = new ArrayList(2);
		tblNames.add("ServiceDefinition");
		tblNames.add("ServiceDefinitionSort");
		DataObject dob = (DataObject)CacheUtil.getFromCache("ACTIVE_SERVICE_DO");
		// The cached copy is reused only when it holds ServiceDefinition rows and isMSPLicense is
		// false; under that license each call queries the database and overwrites the entry.
		if(dob != null && dob.containsTable("ServiceDefinition")){
			ServiceDeskUtil.getInstance();
			if(!ServiceDeskUtil.isMSPLicense()){
				return dob;
			}
		}
		// Reached on a miss, on a copy without ServiceDefinition rows, or under the license above;
		// the fresh result replaces whatever the cache held.
		SelectQuery sq = getActiveServiceSQL();
		dob = DataAccessUtil.getInstance().get(sq);
		CacheUtil.addToCache("ACTIVE_SERVICE_DO", dob, tblNames);
		return dob;
	}
	private SelectQuery getActiveServiceSQL() throws Exception
	{
		SelectQuery sq = getAllServiceSQL();
                // Active means STATUS ACTIVE and ISDELETED false, both required.
                Criteria crt = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), "ACTIVE", QueryConstants.EQUAL,Boolean.FALSE);
                crt = crt.and(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
                sq.setCriteria(crt);
		// With custom sorting on, categories follow ServiceDefinitionSort.SORTINDEX, where a
		// category without a sort row has a null index from the left join; with it off they are
		// sorted by name.
		if(isReorderEnabled()){
		    sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
		}else{
	            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
		}
		return sq;
	}
	private SelectQuery getAllServiceSQL() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		// Left join, so categories lacking a ServiceDefinitionSort row are still returned with a
		// null SORTINDEX.
		sq.addJoin(new Join("ServiceDefinition","ServiceDefinitionSort",new String[]{"SERVICEID"},new String[]{"SERVICEID"},Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "DESCRIPTION"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "STATUS"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "OWNERID"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "IMAGENAME"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"));
		return sq;
	}
	/**
	 * Looks only among active categories; if several rows matched, the last one read would win.
	 * Returns null for an unknown or inactive id and on any error, which is logged.
	 */
	public String getServiceDescription(Long serviceId)
	{
		Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL);
		try
		{
			DataObject dob = getActiveServicesDO();
			Iterator it = dob.getRows("ServiceDefinition", cr);
			String desc = null;
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				desc = (String) r.get("DESCRIPTION");
			}
			return desc;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while getting service description ", e);
			return null;
		}
	}
	/**
	 * Lists the plain files of webapps/ROOT/images/icons under the install root, skipping
	 * subdirectories. File.listFiles returns null when the folder is missing or unreadable, which
	 * yields an empty list; the order of names is whatever listFiles gives.
	 */
	public ArrayList getServiceImages()
	{
		String rootDir = SDDataManager.getInstance().getRootDir();
		String iconsDirName = rootDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "images" + File.separator + "icons";
		File iconsDir = new File(iconsDirName);
		File[] imageNames = iconsDir.listFiles();
		ArrayList imageNamesList = new ArrayList(100);//NO OUTPUTSTRING
		if (imageNames != null)
		{
			for (int i = 0; i < imageNames.length; i++)
			{
				if (!imageNames[i].isDirectory())
				{
					imageNamesList.add(imageNames[i].getName());
				}
			}
		}
		return imageNamesList;
	}

	/**
	 *  Returns up to the given number of service catalog items.
	 * 
	 * @param count number of items to fetch
	 * @return ArrayList of service offerings, or null on error
	 */
	public ArrayList getPopularServiceItems(int count){
		ArrayList list = null;
		try {
			DataObject dob =  getTemplatesDO();
			// A null serviceId leaves the category open, so templates of every category qualify.
			Criteria crit = getTemplatesCriteria(null,true);
            logger.log(Level.FINE,"getPopularServiceItems >>> dob "+dob);
			list= getServiceOfferingsFromDO(dob, crit, count);
            logger.log(Level.FINE,"getPopularServiceItems >>> list "+list);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getPopularServiceItems ",e);
		}
        return list;
	}
	
	/**
	 *  Returns up to the given number of incident templates.
	 * 
	 * @param count number of items to fetch
	 * @return ArrayList of incident offerings, or null on error
	 */
	public ArrayList getCommonIncidents(int count){
		ArrayList list = null;
		try {
			DataObject dob =  getTemplatesDO();
			Criteria crit = getTemplatesCriteria(null,false);          
			list= getServiceOfferingsFromDO(dob, crit, count);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getCommonIncidents ",e);
		}
        return list;
	}	

	/**
	 * Technician scope: templates mapped to one of the user's technician groups through
	 * TemplateToGroupMapping, or templates with HAS_GROUP false. The finished criteria and the
	 * template id list are cached per user under TemplateToGroupMapping_<userId>_CRITERIA and
	 * _LIST, tied to the mapping, Queue_Technician and QueueDefinition tables. The module only
	 * chooses the table, and all three accepted values choose the same one, so one cached criteria
	 * fits them all.
	 */
	private Criteria getScopingCriteriaForTech(String module) {
		Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<Long>(50);
		String tableName = null;
        String columnName = null;
        Integer scopeCriteriaFor = 0;
        if(module.equalsIgnoreCase("service") || module.equalsIgnoreCase("incident") || module.equalsIgnoreCase("all")){
        	tableName = "TemplateToGroupMapping";
        	columnName = "TEMPLATEID";
        }
        try {
        	// Tables that both cache entries of this method are tied to.
        	ArrayList tableNamesArrayList = new ArrayList();
        	tableNamesArrayList.add(tableName);
        	tableNamesArrayList.add("Queue_Technician");
        	tableNamesArrayList.add("QueueDefinition");
        	long userId = ServiceDeskUtil.getInstance().getUserId();
        	//current technician's scoping is kept in the cache; return it if it exists
        	logger.log(Level.FINE, "---------- S T A R T --------- {0} ## {1}" , new Object[] {System.currentTimeMillis(), new Date().toString()});
        	// A cached criteria for this user is returned at once, skipping the group and mapping
        	// lookups below.
        	scopingCriteria =     (Criteria)CacheUtil.getFromCache(tableName+"_"+userId+"_CRITERIA");
        	logger.log(Level.FINE, "---------- END       --------- {0} ## {1}" , new Object[] {System.currentTimeMillis(), new Date().toString()});
        	if(scopingCriteria != null){
        		return scopingCriteria;
        	}else{
	             logger.log(Level.FINE, "B4 getTechnicianGroupsForLoggedInUser " );
	        	// Group names of the logged-in technician; null or empty skips the mapping query
	        	// and leaves only the HAS_GROUP false condition.
	        	ArrayList<String> validTechnicianGroups = TemplateToGroupUtil.getInstance().getTechnicianGroupsForLoggedInUser();
	        	if(validTechnicianGroups!=null && !validTechnicianGroups.isEmpty()){
	        		logger.log(Level.FINE, "TechnicianGroups size {0}, GroupNames :::: {1}",new Object[]{validTechnicianGroups.size(), validTechnicianGroups.toString()});
	        		
		        	// The cached id list is used only when it has entries; an empty cached list is
		        	// treated as a miss and the mappings are queried again.
		        	validTemplates = (ArrayList<Long>)CacheUtil.getFromCache(tableName+"_"+userId+"_LIST");
		        	logger.log(Level.FINE, "ValidTemplates $$$$$$$$$$ "+validTemplates);
		        	if(validTemplates!=null && !validTemplates.isEmpty() && validTemplates.size() > 0){
		        		logger.log(Level.FINE, "Valid Templates are fetched from Cache ");
		        		scopingCriteria= constructScopingCriteriaForTemplates(validTemplates);
		        	}else{
		        		logger.log(Level.FINE, "Cache is null >> going to retrieve templates from DB");
		        		validTemplates = new ArrayList<Long>(50);
		        		SelectQuery sqlMapping = new SelectQueryImpl(Table.getTable(tableName));
		        		// Distinct TEMPLATEID, given back its own name and the mapping table's
		        		// alias, so the rows read below can still be fetched from the mapping
		        		// table by the column TEMPLATEID.
		        		Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
		        		Column col2 = Column.getColumn(tableName, "MAPPINGID");
	        			col.setColumnName("TEMPLATEID");
			     		col.setColumnAlias("TEMPLATEID");
			     		col.setTableAlias("TemplateToGroupMapping");
	           		  	sqlMapping.addSelectColumn(col);
	           		  	sqlMapping.addSelectColumn(col2);
	           		  	// QUEUENAME IN the technician's group names; repeated template ids in the
	           		  	// result would do no harm, since the list only feeds an IN criterion.
	           		  	Criteria mappingCriteria = new Criteria(Column.getColumn(tableName, "QUEUENAME"), validTechnicianGroups.toArray(), QueryConstants.IN);
	           		  	sqlMapping.setCriteria(mappingCriteria);
		    		  	logger.log(Level.FINE, "mapping Criteria : {0}",new Object[]{mappingCriteria});
				  	
	        			logger.log(Level.FINE, " Select Query >> {0}" , new Object[]{sqlMapping});
				  	
			  		  	DataObject mappingDo2 = DataAccessUtil.getInstance().get(sqlMapping); 
			  		  	logger.log(Level.FINE, "mappingDo2 is {0}" , new Object[]{mappingDo2} ); 
		        		Iterator mappingIt = mappingDo2.getRows(tableName);
				       	while(mappingIt.hasNext()){
		        			Row r = (Row)mappingIt.next();
		        			Long templateID = (Long)r.get(columnName);
		        			validTemplates.add(templateID);
		        		}		        		
		        		logger.log(Level.FINE, "validTemplates list {0} and size {1}", new Object[]{validTemplates.size(), validTemplates});
		        		
		        		// The id list is cached so a later build of this user's scope can skip the
		        		// query.
		        		CacheUtil.addToCache(tableName+"_"+userId+"_LIST", validTemplates, tableNamesArrayList);
		        		
		        	}
		        	scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);

	        	}else{
	        		// No valid group: validTemplates is still the empty list, so the criteria
	        		// reduces to HAS_GROUP false and only ungrouped templates stay visible.
	        		logger.log(Level.FINE, "Technician {0} is not associated to any valid support groups and hence the template associated will be {1} " ,  new Object[]{userId , validTemplates});
	        		scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
	        	}
	        	// Stored under the same key read at the start, so the next call for this user
	        	// returns at the early exit.
	        	CacheUtil.addToCache(tableName+"_"+userId+"_CRITERIA", scopingCriteria, tableNamesArrayList);
        	}
	     } catch(Exception e){
	     		// On failure the method returns whatever criteria were built before the exception.
	     		// If none were built, only templates without a group are allowed.
	     		logger.log(Level.INFO,"Unable to get mapping info");
	     		e.printStackTrace();
	     		if(scopingCriteria == null){
	     			scopingCriteria = constructScopingCriteriaForTemplates(new ArrayList<Long>());
	     		}
	     }
        return scopingCriteria;
	}
	
	
	/**
	 * Example: ids [11, 12] give TEMPLATEID IN (11, 12) OR HAS_GROUP = false; an empty list gives
	 * HAS_GROUP = false alone, so ungrouped templates stay visible in both cases. The list must
	 * not be null, as its size is read first.
	 */
	private Criteria constructScopingCriteriaForTemplates(ArrayList<Long> validTemplates) {
		logger.log(Level.FINE,"inside constructScopingCriteria ");
		Criteria scopingCriteria = null;
		logger.log(Level.FINE,"validTemplates for tech  from cache are "+validTemplates);
		if(validTemplates.size()>0){
			// The Long ids are unboxed into a long array for the IN criterion; a null id in the
			// list would throw here.
			long vTemplates[] = new long[validTemplates.size()];
			for(int i =0;i< validTemplates.size();i++){
				vTemplates[i]= validTemplates.get(i).longValue();
			}
			scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, QueryConstants.IN);
		}
		Criteria grpCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), Boolean.FALSE, QueryConstants.EQUAL);
		if(scopingCriteria!=null){
        	scopingCriteria = scopingCriteria.or(grpCriteria);
        }else{
        	scopingCriteria = grpCriteria;
        }
		logger.log(Level.FINE, "Returning the scoping criteria for Tech {0}", new Object[]{scopingCriteria});
		return scopingCriteria;
	}
	
	 
	 
	/**
	 * Chooses the scope by user type: anyone other than a Requester gets the technician scope. If
	 * the user lookups throw, the error is logged and the requester scope below is built instead.
	 */
	private Criteria getScopingCriteria(String module)
	{
		Long loggedInUser = null;
		try
		{
			String userType = ServiceDeskUtil.getInstance().getUserType();
			loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
			// Exact, case-sensitive comparison with "Requester".
			if(!"Requester".equals(userType))
			{	
				return getScopingCriteriaForTech(module);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Unable to get user permission",e);
		}
		// Requester scope: templates mapped to one of the user's user groups, or templates with
		// HAS_USER_GROUP false.
		Criteria scopingCriteria = null;
		ArrayList<Long> validTemplates = new ArrayList<Long>(50) ;
		String tableName = null;
		String columnName = null;
		String userGroupId = null;
		try
		{
			// A null group list skips both mapping tables, leaving only templates without a user
			// group mapping.
			ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
			if(validUserGroups != null)
			{
				logger.log(Level.FINE,"validUserGroups for user "+loggedInUser+" are "+validUserGroups);
				// Service templates come from ServiceUserGroupMapping, incident templates from
				// TemplateUGMapping; "all" reads both into one list. Example: group 3 maps to
				// service template 21 and to incident templates 21 and 40, giving [21, 40].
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
		// Unboxed copy for the IN criterion; it is empty when no mapped template was found, and
		// then the criterion below is not built.
		long[] vTemplates= new long[validTemplates.size()];
		for(int i=0;i<validTemplates.size();i++)
			vTemplates[i]=  validTemplates.get(i);		
		logger.log(Level.FINE,"validTemplates for user "+loggedInUser+" from cache are "+validTemplates);//No I18N
		if(validTemplates.size()>0)
			scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),vTemplates, QueryConstants.IN); //No I18N
		if (scopingCriteria != null)
		{
			// templates with no user group mapping are visible as well
			scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"),Boolean.FALSE,QueryConstants.EQUAL)); //No I18N
		}
		else{
			scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"),Boolean.FALSE,QueryConstants.EQUAL); //No I18N
		}
		return scopingCriteria;
	}
	
	/**
	 * Adds to validTemplates, without repeats, the templates that the mapping table gives for each
	 * of the user's groups. The whole table is loaded once into a map of group id to template ids
	 * and cached under <table>_MAP for every user, tied to that table, so later users skip the
	 * query.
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
				// Groups the rows by user group: two rows (3, 21) and (3, 40) give 3 -> [21, 40].
				ArrayList tempAr = (ArrayList)mapHash.get(uGroupId);
				if(tempAr == null){
					tempAr = new ArrayList();
				}
				tempAr.add(tempId);
				mapHash.put(uGroupId, tempAr);
			}
            ArrayList tableNames=new ArrayList();
						tableNames.add(tableName);
						CacheUtil.addToCache(tableName+"_MAP",mapHash, tableNames);
		}
		// Groups absent from the map have no mapped templates and add nothing.
		for(int i=0;i<validUserGroups.size();i++)
		{
			Long gid = validUserGroups.get(i);
			ArrayList arraylist = (ArrayList)mapHash.get(gid);
			if(arraylist != null)
			{
				for(Iterator mappingIt = arraylist.iterator(); mappingIt.hasNext();)
				{
					Long tempID = (Long)mappingIt.next();
					// contains keeps ids unique, since validTemplates may already hold ids from
					// the other mapping table.
					if(!(validTemplates.contains(tempID)))
						validTemplates.add(tempID);
				}
			}
		}
	}
	/**
	 * Catalog (service) templates by default.
	 */
	public ArrayList getAllServiceItems(Long serviceId) {
		return getAllServiceItems(serviceId, true);
	}
	/**
	 * Templates of the given kind from the template cache, narrowed to one category when serviceId
	 * is non-null; requesters also need SHOWTOREQUESTER true. Returns null when the lookup throws,
	 * after logging it.
	 */
	public ArrayList getAllServiceItems(Long serviceId, boolean isCatalog) {
		logger.log(Level.FINE, "in getAllServiceItems "+serviceId+" "+isCatalog);
		ArrayList list = null;
		try{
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
    /**
     * With joinTmplStats, TemplateStatistics is left-joined so templates lacking statistics stay
     * in, and rows are sorted by USEDCOUNT descending.
     */
    private SelectQuery getAllServiceItemsSQL(boolean joinTmplStats){
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List","*"));
        if(joinTmplStats){
            Join joinStatistics  = new Join("RequestTemplate_List","TemplateStatistics",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN);
            sq.addJoin(joinStatistics);
            sq.addSelectColumn(Column.getColumn("TemplateStatistics","*"));
            // Ordering by used count
            sq.addSortColumn(new SortColumn(Column.getColumn("TemplateStatistics","USEDCOUNT"),false));
        }
        return sq;
    }

	/**
	 * Cached DataObject of every template, as RequestTemplateCacheUtil keeps it; most template
	 * lookups in this class read from it.
	 */
	public DataObject getTemplatesDO()throws Exception
	{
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
		if(templatesDO==null || templatesDO.containsTable("RequestTemplate_List") == false)
		{
			// Default templates are kept (includeDefault true); a null serviceID does not narrow
			// the category.
			SelectQuery sql = getTemplatesDOSQL(true,serviceID);
			templatesDO = DataAccessUtil.getInstance().get(sql);
			logger.log(Level.FINE,"getTemplatesDO >>> fetched from DB");//No I18N
		}
		return templatesDO;
	}

	/**
	 * Criteria over the cached template DO: IS_CATALOG_TEMPLATE equal to isCatalog, and
	 * PARENT_SERVICE equal to serviceId when given. Deleted and inactive templates are not
	 * filtered here, so callers that need that must add it.
	 */
	public Criteria getTemplatesCriteria(Long serviceId, boolean isCatalog)throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(isCatalog),QueryConstants.EQUAL); //No I18N
		if( serviceId!=null)
		{
			Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceId,QueryConstants.EQUAL); //No I18N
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
		// A null user type would throw here, so a user session is required.
		if(userType.equals("Requester"))
		{
			String sCriteriaColumn = "SHOWTOREQUESTER";
			if(crit ==null){
				crit = new Criteria(Column.getColumn("RequestTemplate_List", sCriteriaColumn),Boolean.TRUE,QueryConstants.EQUAL); //No I18N
			}
			else{
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", sCriteriaColumn),Boolean.TRUE,QueryConstants.EQUAL));
			}
		}
		Iterator iter = dobj.getRows("RequestTemplate_List",crit);
		int counter = 0;
		// counter is raised before the row is read, so it equals the number of offerings taken so
		// far.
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
			// ISDELETED and IS_CATALOG_TEMPLATE are unboxed; a null in either column throws out of
			// the method.
			boolean isDeleted = (Boolean)r.get("ISDELETED");
			boolean isCatalogTemplate = (Boolean)r.get("IS_CATALOG_TEMPLATE");
			String comments = (String)r.get("COMMENTS");

			ServiceOffering so = new ServiceOffering();
			so.setId( templateID);
			so.setName( templateName);
			// COMMENTS feeds both the comments and the description of the offering.
			so.setComments( desc);
			so.setDeleted( isDeleted);
			so.setCost( cost);

			so.setStatus( status);
			so.setDesc( comments);
			// Only catalog templates are flagged; incident offerings keep the default.
			if(isCatalogTemplate)
				so.setAsServiceCatalog();
			so.setParentService( parentService);
			list.add( so);
		}
		return list;
	}
	
	/**
	 * Checks whether a template is one the logged-in user may raise. Without serviceID it looks at
	 * incident templates of the Others category, whose id is -1; with it, at service templates of
	 * that category. If the category is missing from the user's templates, getJSONObject throws.
	 */
	public boolean checkServiceAvailability4User( Long serviceID, Long serviceTemplateID) throws Exception {
		boolean isTemplateAvailable = false;
		JSONObject userJSON = serviceID == null ? getUserServiceTemplates(new Long("-1"),"incident").getJSONObject("service_category") : getUserServiceTemplates( serviceID,"service").getJSONObject("service_category");
		isTemplateAvailable = checkServiceTemplateID(userJSON, serviceTemplateID);
		return isTemplateAvailable;
	}
	
	private boolean checkServiceTemplateID(JSONObject userJSON, Long serviceTemplateID) throws Exception {
		JSONArray userTemplatesArray = userJSON.getJSONArray("request_templates");
		for(int i=0;i<userTemplatesArray.length();i++){
			JSONObject templateJSON = userTemplatesArray.getJSONObject(i);
			// Long.equals is false for an Integer or String holding the same number, so ids must
			// be stored as Long, as constructTemplatesJSONArray stores them.
			if(templateJSON.get("id").equals(serviceTemplateID)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches every category of the user's templates, both kinds, for templateID; categories
	 * without templates are already left out by getUserServiceTemplates.
	 */
	public boolean checkTemplateAvailability4User( Long templateID) throws Exception {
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
		// "All" matches neither kind check in getSearchCriteria, so both kinds are searched;
		// getScopingCriteria compares ignoring case and treats it as "all".
		return searchServiceItems(serviceID, searchStr, "All");
	}
    public List searchServiceItems(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems( serviceID, searchStr, "service");
    }
	/**
	 * searchOption is incident, service or all. A null or empty search string returns null rather
	 * than an empty list.
	 */
	public List searchServiceItems(Long serviceID, String searchStr, String searchOption) throws Exception {
		List list = null;
        if(searchStr!=null && !"".equals(searchStr)){
            DataObject dob = getTemplatesDO();
            Criteria crit = getSearchCriteria(serviceID, searchStr, searchOption);
            // Hide the default templates
			if(isDefaultTemplateAssocToSCategory()){
            	crit=crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),new String[]{"Default Service Item"},QueryConstants.NOT_IN));  // NO I18N
			}
			else
				crit=crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),new String[]{"Default Service Item","Default Request"},QueryConstants.NOT_IN));  // NO I18N
            list = getServiceOfferingsFromDO(dob, crit);
        }
		return list;
	}

	private Criteria getSearchCriteria(Long serviceID, String searchStr, String searchOption) throws Exception {
		// Wraps the text in wildcards for LIKE: "vpn" becomes "*vpn*", matching it anywhere in the
		// value.
		searchStr = "*"+searchStr+"*";
		// Base filter: not deleted, ACTIVE, of the requested kind, and within the user's scope; it
		// is ANDed with the text match at the end.
		Criteria baseCrit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL); //No I18N
		 baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"),"ACTIVE",QueryConstants.EQUAL)); //No I18N
		 if( searchOption.equals("incident")){ //No I18N
		 	baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(false),QueryConstants.EQUAL)); //No I18N
		 } else if( searchOption.equals("service")){ //No I18N
			baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),QueryConstants.EQUAL));
		 }

        // Scope follows the user type: technician group scope or requester user group scope.
        Criteria scopingCriteria = getScopingCriteria(searchOption);
        if(scopingCriteria != null){
		 	baseCrit = baseCrit.and(scopingCriteria); 
		}
		// Text match on the template name or on its comments.
		Criteria searchCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),searchStr, QueryConstants.LIKE, Boolean.FALSE.booleanValue()); //No I18N
		searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"),searchStr, QueryConstants.LIKE, Boolean.FALSE.booleanValue()));
		// With a positive serviceID the text match is narrowed to that category; null, 0 or a
		// negative id search across categories instead.
		if( serviceID!=null && serviceID>0)
		{
			searchCrit = searchCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,QueryConstants.EQUAL)); //No I18N
		}

		else
		{
            ArrayList matchingServices = new ArrayList();
            DataObject servDO = getActiveServicesDO();
            Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "NAME"),searchStr, QueryConstants.LIKE, Boolean.FALSE.booleanValue()); //No I18N
            Criteria parentServiceCrit = null;
            // service descriptions are searched only for longer search strings
            if( searchStr.length() > 5){ //No I18N
                serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("ServiceDefinition", "DESCRIPTION"),searchStr, QueryConstants.LIKE, Boolean.FALSE.booleanValue())); //No I18N
            }
            // Only active categories can pull their templates into the result by name or
            // description.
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
                // A template matches when its own text does OR its category's name or description
                // does.
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),mServices,QueryConstants.IN)); //No I18N
            }
            // Exclude templates under deleted service categories
			Criteria deletedServiceCategories = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"),Boolean.TRUE,QueryConstants.EQUAL);
			// Uncached query of every category, needed since deleted ones are not in the active
			// DO.
			Iterator deletedIt = getAllServicesDO().getRows("ServiceDefinition",deletedServiceCategories);
			ArrayList<Long> deletedServiceCats = new ArrayList<Long>();
			while(deletedIt.hasNext())
			{
				deletedServiceCats.add((Long)((Row)deletedIt.next()).get("SERVICEID"));
			}
			// No deleted category: no exclusion is added and templates of every category stay in.
			if(deletedServiceCats.size()>0)
			{
				Long[] deletedServiceArray= null;
				deletedServiceArray = new Long[deletedServiceCats.size()];
				parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),deletedServiceCats.toArray(deletedServiceArray),QueryConstants.NOT_IN);
			}
			if(parentServiceCrit != null)
			{
				// NOT IN does not match a null PARENT_SERVICE in SQL, so templates with no
				// category are let in explicitly.
				parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),null,QueryConstants.EQUAL).or(parentServiceCrit);
				searchCrit = searchCrit.and(parentServiceCrit);
			}
		}
		// Result: base filters AND (text match, widened by matching categories and narrowed to
		// non-deleted categories).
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
	 * Resolves a category's dynamic table name. The conventional name is tried first: service 301
	 * gives ServiceReq_301, ARC_ServiceReq_301 for archive, SServiceReq_301 for PM task tables;
	 * archiveTable wins when both flags are true. If that name is not a known table, the first
	 * table of the matching kind is read from ServiceMetaTable and DynamicTables, and an exception
	 * is thrown when none is found.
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
			// The service tables DO is cached, so this fallback usually costs no query.
			DataObject stDO = getServiceTablesDO();
			Join jDynaTbl = new Join("ServiceMetaTable","DynamicTables",new String[] {"TABLE_ID"},new String[] {"DYNAMIC_TABLE_ID"},Join.INNER_JOIN); //No I18N
			Criteria ftcr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"),serviceID,QueryConstants.EQUAL); //No I18N
			// Only the first table of the chain; getServiceTables follows NEXT_TABLE for the rest.
			ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"),Boolean.TRUE,QueryConstants.EQUAL)); //No I18N
			if(archiveTable){
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),Boolean.TRUE,QueryConstants.EQUAL)); //No I18N
			}
			else if(isPMTaskTable){
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),Boolean.TRUE,QueryConstants.EQUAL)); //No I18N
			}
			else{
				// The regular table is the one that is neither an archive nor a PM task table.
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),Boolean.FALSE,QueryConstants.EQUAL)); //No I18N
				ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),Boolean.FALSE,QueryConstants.EQUAL)); //No I18N
			}

			logger.log(Level.FINE,"getServiceTable >>> criteria is "+ftcr);//No I18N
			// Reads the DynamicTables row joined to the matching ServiceMetaTable row from the
			// cached DO.
			Row serRow = stDO.getRow("DynamicTables", ftcr, jDynaTbl);
			logger.log(Level.FINE,"getServiceTable >>> row is "+serRow);//No I18N
			if( serRow != null)
				tableName = (String)serRow.get("TABLENAME");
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

	/*
	 *  this method will return all service table names added for the service,
	 *  following the NEXT_TABLE chain from the first table
	 */
	public ArrayList getServiceTables(Long serviceID,boolean archiveTable,boolean isPMTaskTable) throws Exception
	{
		
		String tableName = null;
		ArrayList tables = new ArrayList();
		DataObject stDO = getServiceTablesDO();
		Join jDynaTbl = new Join("ServiceMetaTable","DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, Join.INNER_JOIN);
		Criteria cr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, QueryConstants.EQUAL);
		if(archiveTable)
		{
			 cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),true, QueryConstants.EQUAL));
		}
		else if(isPMTaskTable)
		{
			cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),true, QueryConstants.EQUAL));
		}
		else
			{
				cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"),false, QueryConstants.EQUAL));
				cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"),false, QueryConstants.EQUAL));

			}
		// The chain starts at the FIRST_TABLE row of this service and kind; if none exists serRow
		// is null and reading NEXT_TABLE fails.
		Criteria ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), true, QueryConstants.EQUAL));
		Row serRow = stDO.getRow("ServiceMetaTable",ftcr);
		tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);
		tables.add(tableName);

		// Each ServiceMetaTable row names the META_ID of the next one, and the walk keeps the
		// service and kind filters. Example: first row META_ID 10 with NEXT_TABLE 12, then row 12
		// with NEXT_TABLE null, gives the names of tables 10 and 12 in that order.
		Long nextTable = (Long)serRow.get("NEXT_TABLE");
		while(nextTable!=null)
		{
			ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "META_ID"), nextTable, QueryConstants.EQUAL));
			serRow = stDO.getRow("ServiceMetaTable",ftcr);
			tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);
			tables.add(tableName);
			nextTable = (Long)serRow.get("NEXT_TABLE");	
		}
	

		return tables;
	}
	
	/**
	 * Every ServiceMetaTable row joined to its DynamicTables name, cached under
	 * DYNAMIC_SERVICE_TABLES_DO and tied to both tables; the cache is refilled when the entry is
	 * absent or lacks either table.
	 */
	public DataObject getServiceTablesDO() throws Exception
	{
		DataObject stDO = null;
		ArrayList cachedTables = new ArrayList();
		cachedTables.add("ServiceMetaTable");
		cachedTables.add("DynamicTables");
		
		stDO = (DataObject)CacheUtil.getFromCache("DYNAMIC_SERVICE_TABLES_DO");
		if(stDO==null || !stDO.containsTable("DynamicTables") || !stDO.containsTable("ServiceMetaTable"))
		{					 
			SelectQuery sql = getServiceTablesSQL();
			stDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("DYNAMIC_SERVICE_TABLES_DO",stDO,cachedTables);
		}
		return stDO;
	}

	private SelectQuery getServiceTablesSQL()throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceMetaTable"));
		// Inner join: a meta row without a dynamic table is not returned.
		Join jDynaTbl = new Join("ServiceMetaTable","DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, Join.INNER_JOIN);
		sql.addJoin(jDynaTbl);
		sql.addSelectColumn(Column.getColumn("ServiceMetaTable", "*"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
		sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
		return sql;
	}
	
		public boolean checkUDFNameAvalability(String udfName,String serviceID) throws Exception
		{
			// By default the incident/service common fields are checked too.
			return checkUDFNameAvalability(udfName, serviceID, false);
		}

		/**
		 * Finds where a field name is already used. Order: unless fromIncident, the common
		 * incident/service tables WorkOrder_Fields and WorkOrder_Multi_Fields; then
		 * ServiceCatalog_Fields; then one category's table, or every category's when serviceID is
		 * "0". The first hit returns availability false with the module's label; no hit returns
		 * true with "-".
		 */
		public HashMap<String, Object> getUDFNameMatchWithModule(String udfName,String serviceID,Boolean fromIncident) throws Exception
		{
			HashMap<String,Object> serviceUdfDetails = new HashMap<String,Object>();
			if(!fromIncident){
				// check this in incident/service catalog common fields
				if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName,"WorkOrder_Fields",true,true))
				{
					serviceUdfDetails.put("availability", false);
					serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
					return serviceUdfDetails;
				}

			    if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName,"WorkOrder_Multi_Fields",true,true))
				{
					serviceUdfDetails.put("availability", false);
					serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
					return serviceUdfDetails;
				}
				
			}

			// check this in service catalog common fields
			if(checkUDFNameMatches(udfName,"ServiceCatalog_Fields"))
			{
				serviceUdfDetails.put("availability", false);
				serviceUdfDetails.put("module", "Service Catalog Common Fields");
				return serviceUdfDetails;
			}
			
			//check in services
			if(serviceID.equals("0"))
			{
				// check in every service's dynamic table
				Iterator serviceIDs = getServiceMap().keySet().iterator();
				while (serviceIDs.hasNext()) {
					try {
						Long serID = (Long) serviceIDs.next();
						String serviceTblName = getServiceTable(serID);
						if(checkUDFNameMatches(udfName, serviceTblName))
						{
							serviceUdfDetails.put("availability", false);
							serviceUdfDetails.put("module", getServiceInfo(serID).getName().toString());
							return serviceUdfDetails;
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while getting service Table name", e);
					}
				}
			}
			else
			{
				// A non-numeric serviceID throws NumberFormatException to the caller.
				String serviceTblName = getServiceTable(new Long(serviceID));
				logger.log(Level.FINE, "in checkUDFNameAvalability for name : " + udfName
						+ "  serviceTblName is : " + serviceTblName);
				if (checkUDFNameMatches(udfName, serviceTblName))
				{
					serviceUdfDetails.put("availability", false);
					serviceUdfDetails.put("module", getServiceInfo(new Long(serviceID)).getName().toString());
					return serviceUdfDetails;
				}        			
			}
			
			serviceUdfDetails.put("availability", true);
			serviceUdfDetails.put("module", "-");
			return serviceUdfDetails;
		}
		
		public boolean checkUDFNameAvalability(String udfName,String serviceID, Boolean fromIncident) throws Exception
		{
			HashMap serviceDetails = getUDFNameMatchWithModule(udfName, serviceID, fromIncident);

			// Reads the flag back from the map built above; the Boolean is turned to text and
			// parsed again.
			boolean availability = Boolean.valueOf(serviceDetails.get("availability").toString());
			return availability;
		}

		/**
		 * True when ColumnAliases of the table holds the name as an alias; the second check
		 * compares ignoring case, so "cost" matches a stored "Cost" once getRow has found the row.
		 */
		private boolean checkUDFNameMatches(String udfName,String tableName) throws Exception {
			Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName,
					QueryConstants.EQUAL, Boolean.FALSE);
			// UDF definitions of the table as HdServiceDeskUtil gives them.
			DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
			Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
			logger.log(Level.FINE, "ColumnAliases udfRow " + udfRow);
			if (udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName))
			{
				return true;
			} 
			else 
			{
				return false;
			}
		}
		
		/**
		 * Whether the user may see and configure the business rules of service requests (the
		 * ServiceRequestConfig role, as for the service requests' other settings).
		 */
		public boolean isUserHasAccessForServiceBR() throws Exception
		{
			return ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig");
		}

		/**
		 * Any error is printed and reported as disabled.
		 */
		public boolean isServiceCatalogModuleEnabled()
		{
			try
			{
				return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

	
	    /**
	     * ESCALATETOID of the template's first ServiceApproverMapping row, or null when the
	     * template has none.
	     */
	    protected Long getEscalateToIdForTemplate(Long requestTemplate, Long requesterId) throws Exception
		{

	        SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
	        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), new Long(requestTemplate.longValue()), QueryConstants.EQUAL);
            sq.setCriteria(criteria);

            sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
            sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
			
            DataObject dob=DataAccessUtil.getInstance().get(sq);	
			if(!dob.isEmpty())
			{
				Row row = dob.getRow("ServiceApproverMapping");
				return (Long) row.get("ESCALATETOID");
			}
	        return null;
	    }

	    /**
	     * USER_ID of the user whose FIRST_NAME is $DEPT_HEAD$; isApprovalConfigured swaps that id
	     * for the requester's department head. The lookup is cached under
	     * DOLLAR_DEPT_HEAD_DOLLAR_DO with no tables, and null comes back when no such user exists.
	     */
	    private Long getDepartmentHeadConfigId() throws Exception
	    {
	    	Object dobObj = SDCacheUtil.getFromCache("DOLLAR_DEPT_HEAD_DOLLAR_DO");
	    	DataObject dob = null;
	    	if (dobObj != null) {
	    		dob = (DataObject) dobObj;
	    	}
	    	if (dob == null) {
	    		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
	    		sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	    		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	    		Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"$DEPT_HEAD$",QueryConstants.EQUAL);
	    		sqi.setCriteria(c);
	        	
	    		dob = DataAccessUtil.getInstance().get(sqi);
	    		// Cached even when empty, so a missing user is not queried again on later calls.
	    		SDCacheUtil.addToCache("DOLLAR_DEPT_HEAD_DOLLAR_DO", dob, new ArrayList());
	    	}
	    	if (dob == null) {
	    		return null;
	    	}
	    	Row r = dob.getRow("AaaUser");
	    	if(r==null)
        	{
        		return null;
        	}
	    	return (Long) r.get("USER_ID");
	    }
        /**
         * DEPTHEADID of the department, or null when the department is unknown or the value is
         * unset.
         */
        public Long getDepartmentHeadId(Long departmentId) throws Exception
	    {
	    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
			Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),departmentId,QueryConstants.EQUAL);
			sq.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sq);
			if (dob == null) {
				return null;
			}
			 Row r = dob.getRow("DepartmentDefinition");
			 if (r == null) {
				 return null;
			 }
			 return (Long)r.get("DEPTHEADID");
		}
	    /**
		* isApprovalConfigured method will return true if approvals are
		* configured for the template.userIds list shall be filled with
		* approvers ids
		* 
		* @param requestTemplate
		* @param idsBuff
		* @param userIds
		* @param requesterId
		* @return boolean
		* @throws Exception
		*/
	    public boolean isApprovalConfigured(Long requestTemplate, StringBuffer idsBuff,ArrayList<Long> userIds,Long requesterId) throws Exception{

	    	boolean approvalConfigured= false;
	    	Long escalateToId = getEscalateToIdForTemplate(requestTemplate,requesterId);

	    	if(escalateToId!=null){
	    		SelectQuery sq = new SelectQueryImpl(Table.getTable("EscalateToN"));
	    		Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
	    		sq.setCriteria(criteria);

	    		sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
	    		sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));  
	    		// Query order is by USERID, taken before any swap, so a swapped head keeps its
	    		// row's place.
	    		sq.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), true));

	    		DataObject dob=DataAccessUtil.getInstance().get(sq);
	    		Iterator ite = dob.getRows("EscalateToN");
	    		int i = 0;
	    		while(ite.hasNext())
	    		{
	    			Row r = (Row)ite.next();
	    			Long userId = (Long)r.get("USERID");

    				// getDepartmentHeadConfigId is cached, so calling it for each row costs at
    				// most one query; when it is null, no id matches.
    				if(userId.equals(getDepartmentHeadConfigId())){
    					Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(requesterId);
    					if(deptId == null)
    					{
    						continue;
    					}
    					userId = getDepartmentHeadId(deptId);
    					if(userId == null)
						{
							continue;
						}
    				}

    				userIds.add(userId);
    				// i counts ids added so far, so the first id gets no leading comma and skipped
    				// rows leave no gap.
    				if(i>0){
    					idsBuff.append(",");
    				}
    				idsBuff.append(userId.toString());
    				i++;
    			}

    			// A template whose escalation entries were all skipped reports no approval.
    			if(i>0)
    			{
    				approvalConfigured = true;
    			}
    		}
    		return approvalConfigured;

	    }

	    public boolean isAutoApprovalEnabled(Long requestTemplate) throws Exception
		{
	        return isAutoApprovalEnabled(requestTemplate, null);
		}
	    
	    public boolean isAutoApprovalEnabled(Long requestTemplate,DataObject serviceApproverMappingDO) throws Exception
	    {
	    	return isAutoApprovalEnabled(requestTemplate, serviceApproverMappingDO,null);
	    }

		/**
		 * AUTOAPPROVAL of the template from the cache; false when the cache has no row for it. A
		 * null AUTOAPPROVAL fails to unbox and throws.
		 */
		public boolean isAutoApprovalEnabled(Long requestTemplate,DataObject serviceApproverMappingDO,Long reqeusterId) throws Exception
		{
			boolean isAutoApproval = false;
			DataObject reqTemplateDo = getTemplatesDO();
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL );
			if (reqTemplateDo != null)
			{
				Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
				if (r != null)
				{
					isAutoApproval = (Boolean) r.get("AUTOAPPROVAL");
				}
			}
			return isAutoApproval;
		}

		/**
		 * Reads ALLSHOULDAPPROVE from the cached template row; the template must be in the cache,
		 * since a missing row leaves row1 null.
		 */
		public boolean isAllShouldApproveConfigured(Long requestTemplate,Long woId) throws Exception
	    {
	    	 DataObject allTemplatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
	 		Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL);
	 		Row  row1= allTemplatesDO.getRow("RequestTemplate_List",templateCrit);
	        return (Boolean)row1.get("ALLSHOULDAPPROVE");
	    }

	    /**
	     * FIRSTRESPONSE of the cached template, with the same requirement that the template row
	     * exists.
	     */
	    public boolean isFirstResponse(Long requestTemplate,Long woId) throws Exception{
	    	Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL);
	    	DataObject templateDO = getTemplatesDO();
	    	Row template = templateDO.getRow("RequestTemplate_List",templateCriteria);
	    	return (Boolean)template.get("FIRSTRESPONSE");
	    }
	    
		/**
		 * isAssignTechIfApproved method will return true if AssignTechIfApproved
		 * is set for the template.
		 * 
		 * @param requestTemplate
		 * @param userId
		 * @return boolean
		 * @throws Exception
		 */
		public boolean isAssignTechIfApprovedEnabled(Long requestTemplate,Long userId) throws Exception
		{
			boolean isEnabled = false;
			DataObject reqTemplateDo = getTemplatesDO();
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL );
			if (reqTemplateDo != null)
			{
				Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
				if (r != null)
				{
					// Unboxing needs a non-null ASSIGNTECHIFAPPROVED.
					isEnabled = (Boolean) r.get("ASSIGNTECHIFAPPROVED");
				}
			}
			return isEnabled;
		}
		
		/**
		 * Answers false for any arguments without reading anything.
		 */
		public boolean isAssignTechIfApprovedEnabled(Long requestTemplate,Long userId,Long accountId) throws Exception
		{
			boolean isEnabled = false;
			return isEnabled;
		}
	    
	    /**
	     * NOTIFICATIONID of the template's first ServiceApproverMapping row; the template must
	     * have one, since a missing row leaves row null.
	     */
	    public Long getNotificationID(Long requestTemplate,Long requesterId) throws Exception{
	    	SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));

	    	Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"),new Long(requestTemplate.longValue()), QueryConstants.EQUAL);

	    	sq.setCriteria(criteria);

	    	sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));
	    	sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
	    	
	    	DataObject dob=DataAccessUtil.getInstance().get(sq);
	    	Row row = dob.getRow("ServiceApproverMapping");
	    	return (Long) row.get("NOTIFICATIONID");

	    }


		/**
		 * The name of the request template (RequestTemplate_List); null for none.
		 */
		public String getServiceTemplateName(Long templateID) throws Exception
		{
			DataObject reqTemplateDo = getTemplatesDO();
			// Null when the cache DO or the template row is missing, instead of throwing.
			Row r = reqTemplateDo == null ? null : reqTemplateDo.getRow("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
			return r == null ? null : (String) r.get("TEMPLATENAME");
		}

		/**
		 * IS_CATALOG_TEMPLATE of the cached template; false when the template is not in the cache.
		 */
		public boolean isCatalogTemplate(Long templateID) throws Exception
		{
			boolean isCatalog = false;
			DataObject reqTemplateDo = getTemplatesDO();
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL );
			if (reqTemplateDo != null)
			{
				Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
				if (r != null)
				{
					isCatalog = (Boolean) r.get("IS_CATALOG_TEMPLATE");
				}
			}
			return isCatalog;
		}
		
		public boolean isServiceRequest(Long workOrderId) throws Exception
		{
			boolean isCatalog = false;
			// A request that is not there (a read of an unknown id) is no service request.
			isCatalog = Boolean.TRUE.equals(WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "IS_CATALOG_TEMPLATE", workOrderId.longValue(), "WORKORDERID"));
			return isCatalog;
		}

		/**
		 * Adds a question and its options in one DataObject; FIELDNAME gets the next QUDF_<n>.
		 * referenceBy selects the option source: "0" for typed options, the software component
		 * type id for software, any other number for products; null means no options.
		 * addQuestionOptions copies the new row's QUESTIONID value into each option row before the
		 * write, which links them. A non-numeric referenceBy throws NumberFormatException.
		 */
		public Long saveQuestion(String question,String answerType,String referenceBy,ArrayList options,boolean isPII) throws Exception
		{
			DataObject qDO = DataAccessUtil.getInstance().constructDataObject();
			Row qrow = new Row("Questions");
			qrow.set("QUESTION", question);
			qrow.set("IS_PII", isPII);
			qrow.set("TYPE",answerType);
			qrow.set("FIELDNAME",getNextAvialableQuestionFieldName());
			qrow.set("CATEGORY", "ServiceCatalog");
			
			if(referenceBy!=null)
			{
				qrow.set("REFERENCED",new Integer(referenceBy));
				qDO.addRow(qrow);
				// The Questions row must be in the DataObject first, since addQuestionOptions
				// reads it from there.
				addQuestionOptions(referenceBy, options, qDO);
			}
			else
			{
				qDO.addRow(qrow);
			}
        	logger.log(Level.FINE,"qDO  before addition "+qDO);
			qDO = ResourcesUtil.getInstance().add(qDO);
			// The id assigned on add is read back from the returned DataObject.
			Long qID = (Long)qDO.getValue("Questions", "QUESTIONID", (Criteria)null);
        	logger.log(Level.FINE,"qDO  after addition "+qDO);
			return qID;
		}
		
		/**
		 * Updates a question and brings its options in line with the new type and source. Same
		 * type and source: options are diffed. Source changed: old options are deleted and new
		 * ones added. New type text: REFERENCED becomes 0 and old options are deleted. From text
		 * to a choice type: options are added. A null referenceBy counts as 0. Example: select
		 * type with source 0 kept, options [Red, Blue] to [Blue, Green], adds Green and deletes
		 * Red.
		 */
		public Long updateQuestion(Long questionID,String question,String answerType,String referenceBy,ArrayList options,boolean isPII) throws Exception
		{
        	logger.log(Level.FINE,"in updateQuestion :: question:"+question+" answerType:"+answerType+" referenceBy:"+referenceBy+" options:"+options);
			DataObject qDO = DataAccessUtil.getInstance().get("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionID, QueryConstants.EQUAL));
			Row qrow = qDO.getRow("Questions");
			String answerTypeOld = (String)qrow.get("TYPE"); 
			Integer referenceByOld = (Integer)qrow.get("REFERENCED"); 
			// null becomes 0, the typed-option source, so a question given no source compares as
			// typed.
			Integer referenceByNew = referenceBy == null?new Integer(0):new Integer(referenceBy); 
			qrow.set("QUESTION", question);
			qrow.set("IS_PII", isPII);
			// A question no longer marked PII has TO_DELETE cleared; for a PII question TO_DELETE
			// is left as it was.
			if(!isPII){
				qrow.set("TO_DELETE",false);
			}
			
			if(answerTypeOld.equals(answerType))
			{
				if(referenceByNew.equals(referenceByOld))
				{
					updateQuestionOptions(questionID,referenceByNew.toString(),options,qDO);
				}
				else
				{
					qrow.set("REFERENCED",referenceByNew);
					// deleteQuestionOptions runs its own delete at once, ahead of the update of
					// qDO further down.
					deleteQuestionOptions(questionID, referenceByOld.toString());
					addQuestionOptions(referenceByNew.toString(), options, qDO);
				}
			}
			else
			{
				qrow.set("TYPE",answerType);				
				// Switching to text drops the options, as text questions have none.
				if("text".equals(answerType))
				{
					qrow.set("REFERENCED",0);
					deleteQuestionOptions(questionID, referenceByOld.toString());
				}
				else
				{	
					// Coming from text there are no old options to delete, so only additions are
					// needed.
					if("text".equals(answerTypeOld))
					{
						qrow.set("REFERENCED",referenceByNew);
						addQuestionOptions(referenceByNew.toString(), options, qDO);
					}
					else
					{
						if(referenceByNew.equals(referenceByOld))
						{
							updateQuestionOptions(questionID,referenceByNew.toString(),options,qDO);
						}
						else
						{
							qrow.set("REFERENCED",referenceByNew);
							deleteQuestionOptions(questionID, referenceByOld.toString());
							addQuestionOptions(referenceByNew.toString(), options, qDO);		
						}
					}	
				}
			}
			
			// The Questions row changes and any option rows added to qDO are written in one
			// update.
			qDO.updateRow(qrow);
        	logger.log(Level.FINE,"qDO  before updation "+qDO);
			qDO = ResourcesUtil.getInstance().update(qDO);
			Long qID = (Long)qDO.getValue("Questions", "QUESTIONID", (Criteria)null);
        	logger.log(Level.FINE,"qDO  after updation "+qDO);
			return qID;

		}
		

		/**
		 * Adds one option row per value to questionDO, in the table chosen by referenceBy: typed
		 * text into Question_Options, software ids into Question_Software_Options, product ids
		 * into Question_Component_Options. Ids are parsed as Long, so a non-numeric value throws.
		 * A null or empty list adds nothing.
		 */
		private void addQuestionOptions(String referenceBy,ArrayList options,DataObject questionDO)throws Exception
		{
			logger.log(Level.FINE," in addQuestionOptions");
			if(options==null || options.isEmpty())
			{
				return;
			}
			Iterator iter = options.iterator();
			while(iter.hasNext())
			{
				String optVal = (String)iter.next();
				Row optRow = null;
				
				if("0".equals(referenceBy))
				{
					optRow = new Row("Question_Options"); 
					optRow.set("OPTIONS",optVal);
				}
				else if(AssetUtil.softwareComponentTypeID.toString().equals(referenceBy))
				{
					optRow = new Row("Question_Software_Options"); 
					optRow.set("SOFTWAREID",new Long(optVal));
				}
				else
				{
					optRow = new Row("Question_Component_Options"); 								
					optRow.set("PRODUCTID",new Long(optVal));
				}
				Row qrow = questionDO.getRow("Questions");
				// Links the option to its question through the QUESTIONID of the Questions row in
				// the same DataObject.
				optRow.set("QUESTIONID",qrow.get("QUESTIONID"));
            	logger.log(Level.FINE,"adding new option "+optRow);
				questionDO.addRow(optRow);	
			}	
				
		}

    /**
     * Is to update the options for the given question.
     * 
     * @param questionID - QuestionID
     * @param referenceBy - the refence of the options - can come from other data sources
     * @param options - List of option IDs
     * @param questionDO - DataObject containg questions details.
     * @throws Exception
     */
    private void updateQuestionOptions(Long questionID,String referenceBy,ArrayList options,DataObject questionDO) throws Exception{
        logger.log(Level.FINE, "in updateQuestionOptions ");
        DataObject qOptDO=null;
        String table = null;
        String column = null;
        if("0".equals(referenceBy)){
            table = "Question_Options";
            column="OPTIONS";
        }else if(AssetUtil.softwareComponentTypeID.toString().equals(referenceBy)){
            table= "Question_Software_Options"; //No I18N
            column="SOFTWAREID"; //No I18N
        }else {
            table = "Question_Component_Options"; //No I18N
            column="PRODUCTID"; //No I18N
        }
        Criteria cr = new Criteria(Column.getColumn(table,"QUESTIONID"),questionID,QueryConstants.EQUAL);
        qOptDO=DataAccessUtil.getInstance().get(table, cr);
        ArrayList<String> existingOptions = new ArrayList();
        ArrayList<String> options2Del=new ArrayList();
        ArrayList<String> options2Add=new ArrayList();
        // A question with no stored options gives an empty list, so every wanted option is added.
        if(qOptDO.containsTable(table)){
            Iterator optRows = qOptDO.getRows(table);
            while(optRows.hasNext()){
                Object value = ((Row)optRows.next()).get(column);//No I18N
                existingOptions.add(value.toString());
            }
        }
        // Copies, so removeAll leaves both source lists intact.
        options2Del = (ArrayList)existingOptions.clone();
        options2Del.removeAll(options);
        logger.log(Level.FINE,"options2Del : "+options2Del);
        options2Add = (ArrayList)options.clone();
        options2Add.removeAll(existingOptions);
        logger.log(Level.FINE,"options2Add : "+options2Add);
        if(options2Add.size()>0) addQuestionOptions(referenceBy, options2Add, questionDO);
        if(options2Del.size()>0){
            // Deletes only the stored rows of this question whose value is among those dropped.
            cr=cr.and(new Criteria(Column.getColumn(table,column),options2Del.toArray(new String[0]), QueryConstants.IN));
            logger.log(Level.FINE,"delete options criteria is "+cr);
            ResourcesUtil.getInstance().delete(cr);
        }
    }

    /**
     * Is to delete all the options for the given question
     * @param questionID - the questionID
     * @param referenceBy - the reference db or other tables
     * @throws Exception
     */
    private void deleteQuestionOptions(Long questionID,String referenceBy) throws Exception{
        logger.log(Level.FINE,"in deleteQuestionOptions");
        Criteria cr = null;
        // Picks the option table from referenceBy the same way addQuestionOptions does, then
        // deletes every option row of the question in it.
        if("0".equals(referenceBy)){
            cr = new Criteria(Column.getColumn("Question_Options","QUESTIONID"),questionID,QueryConstants.EQUAL);
        }else if(AssetUtil.softwareComponentTypeID.toString().equals(referenceBy)){
            cr = new Criteria(Column.getColumn("Question_Software_Options","QUESTIONID"),questionID,QueryConstants.EQUAL);
        }else {
            cr = new Criteria(Column.getColumn("Question_Component_Options","QUESTIONID"),questionID,QueryConstants.EQUAL);
        }

        logger.log(Level.FINE,"deleting question options with criteia "+cr);
        ResourcesUtil.getInstance().delete(cr);
    }

    /**
     * To find and get the next available fieldname for the new question.
     */
    private String getNextAvialableQuestionFieldName() throws Exception{

        String fieldName=null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        sql.addSelectColumn(Column.getColumn("Questions","QUESTIONID"));
        sql.addSelectColumn(Column.getColumn("Questions","FIELDNAME"));
        // Only the newest question (highest QUESTIONID) with a field name is read, and its field number is
        // taken as the highest in use (the v3 questions carry none). ISDELETED is not filtered, so a deleted
        // question's field name is never handed out again.
        sql.setCriteria(new Criteria(Column.getColumn("Questions","FIELDNAME"), "QUDF_*", QueryConstants.LIKE));
        sql.addSortColumn(new SortColumn(Column.getColumn("Questions","QUESTIONID"), false));
        sql.setRange(new Range(0,1));
        DataObject qDO = DataAccessUtil.getInstance().get(sql);
        // No question has a QUDF_ field yet, so numbering starts at 1.
        if(qDO.isEmpty() && !(qDO.containsTable("Questions"))){
            fieldName = "QUDF_1";
        }else {
            String oldFldName = (String)qDO.getValue("Questions", "FIELDNAME",(Criteria)null);// No I18N
            logger.log(Level.FINE,"oldFldName : "+oldFldName+" num: "+oldFldName.substring(5));
            // substring(5) drops the five characters of QUDF_: "QUDF_7" gives 7, so the new name
            // is QUDF_8. A suffix that is not a number throws NumberFormatException.
            int num = Integer.parseInt(oldFldName.substring(5));
            num++;
            fieldName="QUDF_"+num; // No I18N
        }
        return fieldName;
    }

    /**
     * To get and return the question list for dropdown
     * @return
     * @throws Exception
     */
    public List getResourceQuestionList() throws Exception
    {
        ArrayList tableNames=new ArrayList(2);
        List qList = (List)CacheUtil.getFromCache("QUESTION_LIST");
        if(qList==null)
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
            sql.addSelectColumn(Column.getColumn("Questions","QUESTIONID"));
            sql.addSelectColumn(Column.getColumn("Questions","QUESTION"));
            sql.setCriteria(new Criteria(Column.getColumn("Questions","ISDELETED"), false, QueryConstants.EQUAL));
            sql.addSortColumn(new SortColumn(Column.getColumn("Questions","QUESTION"), true));
            DataObject qDO = DataAccessUtil.getInstance().get(sql);
            qList = new ArrayList(50);
            Iterator iter = qDO.getRows("Questions");
            while(iter.hasNext()){
                Row qRow = (Row)iter.next();
                Long qid=(Long)qRow.get("QUESTIONID");
                String question = (String)qRow.get("QUESTION");
                CommonListForm cf=new CommonListForm();
                cf.setId(qid.toString());
                cf.setName(question);
                qList.add(cf);
            }
            tableNames.add("Questions");
            CacheUtil.addToCache("QUESTION_LIST",qList,tableNames);
        }
        logger.log(Level.FINE, "questionlisting "+qList);
        return qList;
    }

    /**
     * To return the JSON data of question details for the given questionID
     * @param questionID - the Question ID
     * @return
     * @throws Exception
     */
    public JSONObject getQuestionDetails(Long questionID) throws Exception{
        DataObject qDO=null;
        Object qObj = SDCacheUtil.getFromCache("CATALOG_QUESTION_DETAILS_QID"+questionID); // No I18N
        if(qObj!=null) {
            qDO=(DataObject)qObj;
        }else{
            SelectQuery sql = getQuestionDetailsSQL(questionID);
            qDO=DataAccessUtil.getInstance().get(sql);
            ArrayList tablesList = new ArrayList();
            tablesList.add("Questions");
            tablesList.add("Question_Component_Options");
            tablesList.add("Question_Options");
            tablesList.add("Question_Software_Options");
            SDCacheUtil.addToCache("CATALOG_QUESTION_DETAILS_QID"+questionID, qDO,tablesList); // No I18N
        }

        String question = (String)qDO.getValue("Questions", "QUESTION",(Criteria)null);//No I18N
        String answerType = (String)qDO.getValue("Questions", "TYPE",(Criteria)null);//No I18N
        String fieldName = (String)qDO.getValue("Questions", "FIELDNAME",(Criteria)null);//No I18N
        Integer referenced = (Integer)qDO.getValue("Questions", "REFERENCED",(Criteria)null);//No I18N
        boolean isPII = (Boolean)qDO.getValue("Questions", "IS_PII",(Criteria)null);//No I18N
        ArrayList options = new ArrayList();
        // The answer type is compared ignoring case here, while updateQuestion compares "text"
        // exactly.
        if(!"text".equalsIgnoreCase(answerType)){
            if(referenced.equals(0)){
                options = getMaualOptions(qDO);
                Collections.sort(options, new AlphabeticSortImpl());
            }else if(referenced.equals(AssetUtil.getInstance().softwareComponentTypeID.intValue())){
                options = getSoftwareOptions(qDO);
                Collections.sort(options,OPTIONS_NAME_ASC);
            }else{
                options = getProductOptions(qDO);
                Collections.sort(options,OPTIONS_NAME_ASC);
            }
        }

        JSONObject questionJSON = new JSONObject();
        questionJSON.put("qid", questionID.toString());
        questionJSON.put("question", question);
        questionJSON.put("answerType", answerType);
        questionJSON.put("referenceBy", referenced.toString());
        questionJSON.put("fieldName", fieldName);
        questionJSON.put("options", options);
        questionJSON.put("isPII", isPII);
        return questionJSON;
    }

    /**
     * To return the SelectQuery to fetch the question details
     * @param questionID
     * @return
     */
    private SelectQuery getQuestionDetailsSQL(Long questionID){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        Join joinOpts=new Join("Questions","Question_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, Join.LEFT_JOIN);//No I18N
        Join joinPrdOpts = new Join("Questions","Question_Component_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, Join.LEFT_JOIN);//No I18N
        Join joinSWOpts = new Join("Questions","Question_Software_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, Join.LEFT_JOIN);//No I18N
        sql.addJoin(joinOpts);
        sql.addJoin(joinPrdOpts);
        sql.addJoin(joinSWOpts);
        sql.addSelectColumn(Column.getColumn("Questions","*"));
        sql.addSelectColumn(Column.getColumn("Question_Options","*"));
        sql.addSelectColumn(Column.getColumn("Question_Component_Options","*"));
        sql.addSelectColumn(Column.getColumn("Question_Software_Options","*"));
        sql.setCriteria(new Criteria(Column.getColumn("Questions","QUESTIONID"), questionID, QueryConstants.EQUAL));
        sql.addSortColumn(new SortColumn(Column.getColumn("Question_Options","OPTIONS"), true));
        logger.log(Level.FINE,"getQuestionDetailsSQL >> "+sql);
        return sql;
    }

    /**
     * To return the manual options from the DataObject
     * @param qDO
     * @return
     */
    private ArrayList getMaualOptions(DataObject qDO) throws Exception{
        ArrayList opts=new ArrayList();
        Iterator iter = qDO.getRows("Question_Options");
        while(iter.hasNext()){
            Row optRow = (Row)iter.next();
            String opt = (String)optRow.get("OPTIONS");
            opts.add(opt);
        }
        return opts;
    }

    /**
     * To return the product as options from the DataObject
     * @param qDO
     * @return
     * @throws Exception
     */
    private ArrayList getProductOptions(DataObject qDO) throws Exception{
        ArrayList opts = new ArrayList();
        Map map = AssetUtil.getInstance().getProductsMap(null);
        Iterator iter = qDO.getRows("Question_Component_Options");
        while(iter.hasNext()){
            ArrayList opt = new ArrayList(2);
            Row optRow = (Row)iter.next();
            Long key=(Long)optRow.get("PRODUCTID");
            String name = (String)map.get(key);
            opt.add(key.toString());
            opt.add(name);
            opts.add(new JSONArray(opt));
        }
        return opts;
    }

    /**
     * To return the softwares as options from the DataObject
     * @param qDO
     * @return
     * @throws Exception
     */
    private ArrayList getSoftwareOptions(DataObject qDO) throws Exception{
        // Software options as [id, name] from the software map; an unknown id gets a null name.
        ArrayList opts = new ArrayList();
        Map swMap = AssetUtil.getInstance().getSoftwareMap();
        Iterator iter = qDO.getRows("Question_Software_Options");
        while(iter.hasNext()){
            ArrayList opt = new ArrayList(2);
            Row optRow = (Row)iter.next();
            Long key=(Long)optRow.get("SOFTWAREID");
            String name = (String)swMap.get(key);
            opt.add(key.toString());
            opt.add(name);
            opts.add(new JSONArray(opt));
        }
        return opts;
    }

    /**
     * To add or update a service resource in DB
     * @param serviceID
     * @param title
     * @param description
     * @param fixed
     * @param optional
     * @param questionsIds
     * @param resourceID
     * @throws Exception
     */
    public Long addServiceResource(Long serviceID, String title, String description, boolean fixed, boolean optional, ArrayList questionsIds, Long resourceID ) throws Exception{
        logger.log(Level.FINE,"in addServiceResource");
        DataObject resDO = null ;
        Row resRow = null;
        boolean doQuestionsReorder=false;
        if(resourceID == null){
            resDO = DataAccessUtil.getInstance().constructDataObject();
            resRow = new Row("CatalogResource");
            resRow.set("RESOURCE_COLUMN", 1);
            resRow.set("RESOURCE_ORDER", checkResourcesCount(serviceID));
        }else{
            resDO = DataAccessUtil.getInstance().get("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resourceID, QueryConstants.EQUAL));
            if(resDO.containsTable("CatalogResource")){
                resRow = resDO.getRow("CatalogResource");
            }else{
                logger.log(Level.WARNING,"Resource data not found for the given ID. adding new row");
                resRow = new Row("CatalogResource");
                // From here the call behaves as an add, so questions are linked to the new row.
                resourceID = null;
                resRow.set("RESOURCE_COLUMN", 1);
                resRow.set("RESOURCE_ORDER", checkResourcesCount(serviceID));
            }
        }
        resRow.set("SERVICEID",serviceID);
        resRow.set("TITLE",title);
        resRow.set("DESCRIPTION",description);
        resRow.set("FIXED", fixed);
        resRow.set("IS_OPTIONAL", optional);
        if(questionsIds!=null){
            logger.log(Level.INFO, "questionsIds: "+questionsIds);
            ArrayList question2Add = new ArrayList();
            ArrayList question2delete = new ArrayList();
            // New questions go after the ones already in column 1: with two there, they get orders
            // 3 and 4.
            Integer ques_Order=1;
            DataObject qDO=null;
            Criteria cr = new Criteria(Column.getColumn("Resource_Question","CatResID"), resourceID, QueryConstants.EQUAL);
            // A new resource links every given question.
            if(resourceID==null){
                question2Add=questionsIds;
            }else{
                ArrayList existingQuestions = new ArrayList();
                qDO = DataAccessUtil.getInstance().get("Resource_Question", cr);
                if(qDO.containsTable("Resource_Question")){
                    Iterator qiter = qDO.getRows("Resource_Question");
                    while(qiter.hasNext()){
                        Row qRow=(Row)qiter.next();
                        // Only questions in column 1 move the starting order; those in other
                        // columns do not.
                        if(((Integer)qRow.get("QUESTION_COLUMN"))==1) ques_Order++;
                        existingQuestions.add((Long)qRow.get("QUESTIONID"));
                    }
                }
                // Copies so the input and stored lists stay unchanged: stored [40, 41] and given
                // [41, 42] add 42 and remove 40.
                question2Add=(ArrayList)questionsIds.clone();
                question2Add.removeAll(existingQuestions);
                question2delete=(ArrayList)existingQuestions.clone();
                question2delete.removeAll(questionsIds);
            }
            logger.log(Level.FINE, "ques_Order: "+ques_Order);
            logger.log(Level.FINE, "questions to be added are : "+question2Add);
            Iterator iter = question2Add.iterator();
            while(iter.hasNext()){
                Long question = (Long)iter.next();
                Row resQ= new Row("Resource_Question");
                // A new resource has no id yet, so the link takes the UID value of the row added
                // with it in the same DataObject.
                if(resourceID==null) resQ.set("CatResID",resRow.get("UID") );
                else resQ.set("CatResID",resourceID);
                resQ.set("QUESTION_COLUMN", 1);
                resQ.set("QUESTION_ORDER", ques_Order++);
                resQ.set("QUESTIONID", question);
                resDO.addRow(resQ);
                logger.log(Level.FINE, "adding new question "+resQ);
            }
            if(question2delete.size()>0){
                logger.log(Level.FINE, "questions to be deleted are : "+question2delete);
                cr=cr.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), question2delete.toArray(new Long[0]), QueryConstants.IN));
                logger.log(Level.FINE, "deleting questions with criteria "+cr);
                // Deleted at once, before the resource row is written below.
                ResourcesUtil.getInstance().delete(cr);
                // Lets rules that name the removed questions be adjusted for this category and
                // resource.
                WOTemplateUtil.getInstance().handleRulesForRemovedQuestions(serviceID, resourceID, question2delete);
                doQuestionsReorder=true;
            }
        }
        // A new resource and its links are added in one write; an existing one is updated together
        // with any new links.
        if(resourceID == null){
            resDO.addRow(resRow);
            logger.log(Level.FINEST,"going to add resource "+resDO);
            resDO = ResourcesUtil.getInstance().add(resDO);
            ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource '"+title+"' added in serviceid "+serviceID, "", 2, 1);
        }else{
            resDO.updateRow(resRow);
            logger.log(Level.FINEST,"going to update resource"+resDO);
            resDO = ResourcesUtil.getInstance().update(resDO);
            ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource '"+title+"' updated in serviceid "+serviceID, "", 2, 2);
        }
        logger.log(Level.FINER,"addServiceResource >> resDO  after add/update "+resDO);
        // Renumbering runs after the update, so it sees the rows that remain once the links are
        // gone.
        if(doQuestionsReorder) {
        logger.log(Level.FINE,"To do reOrder Questions");
        reorderQuestionsIndex(resourceID);
        }
        // UID of the written resource, read from the returned DataObject.
        Long resID = (Long)resDO.getValue("CatalogResource", "UID", (Criteria)null);//No I18N
        return resID;
    }

    /**
     * To delete the resource and all it's question mapping if present
     * @param resourceID
     * @throws Exception
     */
    public void deleteServiceResource(Long resourceID) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resourceID, QueryConstants.EQUAL);
        try{
            Long serviceID = (Long)DBUtilities.getInstance().getResultObject("CatalogResource", crit, "SERVICEID");
            ArrayList questionIds = new ArrayList();
            DataObject qDO = DataAccessUtil.getInstance().get("Resource_Question", new Criteria(Column.getColumn("Resource_Question","CatResID"), resourceID, QueryConstants.EQUAL));
            if(qDO.containsTable("Resource_Question")){
                Iterator qiter = qDO.getRows("Resource_Question");
                while(qiter.hasNext()){
                    Row qRow=(Row)qiter.next();
                    questionIds.add(qRow.get("QUESTIONID"));
                }
            }
            ResourcesUtil.getInstance().delete(crit);
            WOTemplateUtil.getInstance().handleRulesForRemovedQuestions(serviceID, resourceID, questionIds);
            ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource Id "+resourceID+" deleted", "", 2, 3);
        }catch(DataAccessException dae){
            logger.log(Level.SEVERE,"DataAccessException occurred while deleting resource ",dae);
            throw dae;
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred while deleting resource ",exp);
            // Both kinds of failure are logged and rethrown unchanged.
            throw exp;
        }
    }


    /**
     * To return the service resources of seviceid
     * @param serviceID
     * @return
     * @throws Exception
     */
    public JSONObject getServiceResources(Long serviceID) throws Exception{
        JSONObject catResJson=new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList=new ArrayList(4);
        DataObject crDO =DataAccessUtil.getInstance().get(getCataLogResourcesSQL(serviceID));
        logger.log(Level.FINE, "getServiceResources() - crDO:: "+crDO);
        if(crDO.containsTable("CatalogResource")){
            Iterator iter =crDO.getRows("CatalogResource");
            while (iter.hasNext()){
                Row resRow = (Row)iter.next();
                Long resid=(Long)resRow.get("UID");
                String title=(String)resRow.get("TITLE");
                String description=(String)resRow.get("DESCRIPTION");
                Integer resOrder=(Integer)resRow.get("RESOURCE_ORDER");
                Integer resColumn=(Integer)resRow.get("RESOURCE_COLUMN");
                Boolean isExpendable=(Boolean)resRow.get("IS_EXPENDABLE");
                Boolean fixed=(Boolean)resRow.get("FIXED");
                Boolean optional=(Boolean)resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                // FIXED is unboxed, so it must not be null.
                if(!fixed)
                {
                    DataObject qDO = DataAccessUtil.getInstance().get(getResourceQuestionsSQL(resid));
                    logger.log(Level.FINE, "getServiceResources() - qDO:: "+qDO);
                    Iterator qiter = qDO.getRows("Resource_Question");
                    while(qiter.hasNext()){
                        Row qR=(Row)qiter.next();
                        Long qid=(Long)qR.get("QUESTIONID");
                        JSONObject qJson=getQuestionDetails(qid);
                        qJson.put("quescolumn", (Integer)qR.get("QUESTION_COLUMN"));
                        qJson.put("quesorder", (Integer)qR.get("QUESTION_ORDER"));
                        qList.add(qJson);
                    }
                }

                JSONObject resJson= new JSONObject();
                resJson.put("id", resid);
                resJson.put("title", title);
                resJson.put("description", description);
                resJson.put("rescolumn", resColumn);
                resJson.put("resorder", resOrder);
                resJson.put("isexpendable", isExpendable);
                resJson.put("fixed", fixed);
                resJson.put("optional", optional);
                resJson.put("questions", qList);
                resList.add(resJson);
            }
        }
        catResJson.put("resources", resList);
        logger.log(Level.FINE, "getServiceResources JSON data : \n"+catResJson);
        return catResJson;
    }


    /**
     * To return the query to fetch the resources of the serviceid
     * @param serviceID
     * @return
     */
    public SelectQuery getCataLogResourcesSQL(Long serviceID){
        // Sorted by RESOURCE_COLUMN, then RESOURCE_ORDER, both ascending, so column 1 resources
        // come first.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        sql.setCriteria(new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), serviceID, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        List list = new ArrayList(2);
        list.add(new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), true));
        list.add(new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_ORDER"), true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getCataLogResourcesSQL sql : \n"+sql);
        return sql;
    }

    /**
     * Questions of one resource sorted by column, then order; reorderQuestionsIndex relies on this
     * grouping.
     */
    public SelectQuery getResourceQuestionsSQL(Long resid){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resource_Question"));
        sql.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
        List list = new ArrayList(2);
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true));
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true));
        sql.addSortColumns(list);
      
        logger.log(Level.FINE, "getResourceQuestionsSQL sql : \n"+sql);
        return sql;
    }
    
    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails) throws Exception {
    	return getWorkOrderResources(serviceID, workOrderId, forDetails, false);
    }
    
    /**
     * Like getServiceResources, but read through the caches and marked with what a request picked.
     * selectedResources maps RESOURCEID to the request's resource row UID; normal requests count
     * only rows with REQUESTED true, scheduled ones (SWO_Resources) every row. Each question gets
     * selectedOptions, the answers stored under that row; each resource gets requested,
     * workOrderId and details. Non-fixed resources with no questions are left out.
     */
    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails, boolean scheduleRequest) throws Exception {
    	
    	JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);
        
        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";
        
        // Scheduled requests keep their resources and answers in the S-prefixed tables.
        if(scheduleRequest){
        	woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
        }
        	     
        Hashtable selectedResources = new Hashtable();
        
        if(workOrderId != null) {
        	
        	DataObject woResourcesDo = getWOResourcesDO(workOrderId, scheduleRequest); 
           
              if(woResourcesDo.containsTable(woResources)){
            
                  Iterator it = woResourcesDo.getRows(woResources);
                  while(it.hasNext()){
                      
                      Row r = (Row)it.next();

                    // addRowForWOResources sets REQUESTED only for normal requests, so scheduled
                    // rows are taken without that check.
                    if((!scheduleRequest) && (r.get("REQUESTED").equals(true))){
                    	selectedResources.put(r.get("RESOURCEID"), r.get("UID"));
                     }
                    else if(scheduleRequest) {
                        selectedResources.put(r.get("RESOURCEID"), r.get("UID"));
                    }
                  }
           }
            
        }
        
        // Resources come from the cache, unlike getServiceResources.
        DataObject crDO = getCataLogResourcesDO(serviceID);
        if (crDO.containsTable("CatalogResource")) {
          
        	Iterator iter = crDO.getRows("CatalogResource");
        	
            while (iter.hasNext()) {
                Row resRow = (Row) iter.next();
                Long resid = (Long) resRow.get("UID");
                String title = (String) resRow.get("TITLE");
                String description = (String) resRow.get("DESCRIPTION");
                Integer resOrder = (Integer) resRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer) resRow.get("RESOURCE_COLUMN");
                Boolean isExpendable = (Boolean) resRow.get("IS_EXPENDABLE");
                Boolean fixed = (Boolean) resRow.get("FIXED");
                Boolean optional = (Boolean) resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                if (!fixed) {
                  
                	DataObject qDO = getCataLogResourceQuestionsDO(resid);
            	
                	Iterator qiter = qDO.getRows("Resource_Question");
                    if (!qiter.hasNext()) {
                        logger.log(Level.INFO, "Questions is Empty for Resource : {0}", title);
                        // Skips the resource entirely, so it gets no entry in the resources list.
                        continue;
                    }
                    while (qiter.hasNext()) {
                        Row quesRow = (Row) qiter.next();                          
                        Long qid = (Long) quesRow.get("QUESTIONID");
                        JSONObject qJson = getQuestionDetails(qid);
                        qJson.put("quescolumn",  (Integer) quesRow.get("QUESTION_COLUMN"));
                        qJson.put("quesorder",  (Integer) quesRow.get("QUESTION_ORDER"));
                                                
                        ArrayList selectedOptions = new ArrayList();
                        if(workOrderId != null){
               
                        	// For a resource the request did not pick there is no row UID, and the
                        	// query looks for a null MAPPINGID.
                        	Long mappingId = (Long) selectedResources.get(resid);
                        	
                        	DataObject qData = getResourcesQAMappingDO(mappingId, qid, scheduleRequest); 
                	             
           	          	 if(qData.containsTable(resourcesQAMapping)){
           	        	 
                       	  Iterator qIt = qData.getRows(resourcesQAMapping);
                       	  while(qIt.hasNext()){ 
                       		
                       		  Row qR = (Row)qIt.next();
                       		  selectedOptions.add(qR.get("ANSWER"));
                         }
           	           }}
                        // Empty when no request is given or nothing was stored for the question.
                        qJson.put("selectedOptions", selectedOptions);                        
                    
                               qList.add(qJson); //Adding question details to the questions list
                    }
                }
                JSONObject resJson = new JSONObject();
                resJson.put("id", resid);
                resJson.put("title", title);
                resJson.put("description", description);
                resJson.put("rescolumn", resColumn);
                resJson.put("resorder", resOrder);
                resJson.put("isexpendable", isExpendable);
                resJson.put("fixed", fixed);
                resJson.put("optional", optional);
                resJson.put("questions", qList);
                resJson.put("workOrderId", workOrderId);
                                
                // requested is true only for resources found in selectedResources above.
                if(selectedResources.containsKey(resid)){
           		 resJson.put("requested", true);	
                 }
         		else{
         			 resJson.put("requested", false);
         		}
                
         		 resJson.put("details", forDetails);
                resList.add(resJson); //adding resource json to the resource list
            }
        }
                
        catResJson.put("resources", resList); //adding resource list to the JSON object
        logger.log(Level.FINE, "getServiceResources JSON data : \n"+catResJson.toString(2));
        return catResJson;
    }
    
    /**
     * Resources of a category (or of a template id), sorted as getCataLogResourcesSQL sets; on a
     * miss they are loaded and stored through the LRU cache, tied to CatalogResource.
     */
    public DataObject getCataLogResourcesDO(Long serviceId) throws Exception {
        DataObject catalogResourcesDO = (DataObject) SDCacheUtil.getFromCache("CATALOG_RESOURCE_DO"+serviceId);
        if (catalogResourcesDO == null) {
            ArrayList tablesList = new ArrayList();
            tablesList.add("CatalogResource");
            catalogResourcesDO = ResourcesUtil.getInstance().get(getCataLogResourcesSQL(serviceId));
            SDCacheUtil.addToLRUCache("CATALOG_RESOURCE_DO", serviceId, catalogResourcesDO, tablesList);
        }
        return catalogResourcesDO;
    }
    
    /**
     * Resource_Question rows of one resource, cached under CATALOG_RESOURCE_QUESTIONS_RESID<id>;
     * getResourceQuestionsDO uses the same key, so either fills the entry for the other.
     */
    private DataObject getCataLogResourceQuestionsDO(Long resourceId) throws Exception {
        DataObject resourceQuestions = (DataObject) SDCacheUtil.getFromCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resourceId);
        if (resourceQuestions == null) {
            ArrayList qTablesList = new ArrayList();
            qTablesList.add("Resource_Question");
            resourceQuestions = ResourcesUtil.getInstance().get(getResourceQuestionsSQL(resourceId));
            SDCacheUtil.addToCache("CATALOG_RESOURCE_QUESTIONS_RESID" + resourceId, resourceQuestions, qTablesList);
        }
        return resourceQuestions;
    }
    
    /**
     * Maps each resource UID of the template to the set of its question ids; isResourceIdPair
     * checks input tokens against it. It is called with a template id: CatalogResource.SERVICEID
     * holds template ids too, as addResourcesFromJSON writes them.
     */
    private Map getServiceResourcesQuestionsMap(Long serviceId) throws Exception {
        Map<Long,Set> serviceResourcesQuestionsMap = new HashMap();
        DataObject catalogDO = getCataLogResourcesDO(serviceId);
        Iterator iter = catalogDO.getRows("CatalogResource");
        while(iter.hasNext()){
            Row resourcesRow = (Row) iter.next();
            Long resourceId = (Long) resourcesRow.get("UID");
            Set questionsSet = new HashSet();
            DataObject questionsDO = getCataLogResourceQuestionsDO(resourceId);
            Iterator itr = questionsDO.getRows("Resource_Question");
            while(itr.hasNext()){
                Row questionRow = (Row) itr.next();
                questionsSet.add((Long) questionRow.get("QUESTIONID"));
            }
            serviceResourcesQuestionsMap.put(resourceId, questionsSet);
        }
        return serviceResourcesQuestionsMap;
    }
    
     public void addWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo) throws Exception {
    	 
    	addWorkOrderResourcesInfo(woDO,resourcesInfo,false); 
     }
    
    /**
     * Turns the answers of a new request into WO_Resources and ResourcesQAMapping rows (the
     * S-prefixed tables when scheduled) added to woDO, which the caller writes. resourcesInfo is a
     * flat list: a "resourceId:questionId" token valid for the template, followed by the answers
     * to that question. Example: [12:40, Yes, 12:41, Red, Blue] adds one resource row for 12 and
     * answers (40, Yes), (41, Red), (41, Blue). An empty woDO or list does nothing.
     */
    public void addWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo, boolean isScheduleRequest) throws Exception {
        if (woDO.isEmpty()) {
            return;
        }
        if ((resourcesInfo == null) || (resourcesInfo.length == 0)) {
            return;
        }
        
        String answer = null;
        Long resourceId = null;
        Long questionId = null;
        Long mappingId = null;
        Long previousResourceId = null;
        Object workorderId = null;
        Long templateId = null;
        
        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";
        
        // The request row is SWorkOrder or WorkOrder, matching the tables chosen.
        if(isScheduleRequest){
        	woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
            workorderId = woDO.getRow("SWorkOrder").get("WORKORDERID");
            templateId = (Long) woDO.getRow("SWorkOrder").get("TEMPLATEID");
         }else{
        	 workorderId = woDO.getRow("WorkOrder").get("WORKORDERID");
             templateId = (Long) woDO.getRow("WorkOrder").get("TEMPLATEID");
         }
                
        // The request's template decides which id pairs are valid; a token naming a question
        // outside it is taken as an answer to the question before it.
        Map resQuesMap = getServiceResourcesQuestionsMap(templateId);
        
        boolean optional = false;
        boolean added = false;
        for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];
            
            if(optional){
                optional = false;
            }
            else{
                
            // The first token must be a valid pair, since an answer read before any pair meets a
            // null questionId.
            if(isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                
                // A pair in the last slot has no answer after it and ends the walk.
                if (i == resourcesInfo.length - 1) {
                    break;
                }
                // Question id 0 followed by another pair adds nothing for this resource.
                if(isResourceIdPair(resourcesInfo[i + 1], resQuesMap) && (questionId.longValue() == 0)){
                    added = false;
                } else if (questionId.longValue() == 0) { 
                    // Question id 0 followed by an answer adds the resource row on its own, once
                    // per run of the same resource.
                    if (previousResourceId == null || !previousResourceId.equals(resourceId)) {
                       woDO.addRow(addRowForWOResources(resourceId, workorderId, isScheduleRequest));
                        previousResourceId = resourceId;
                        added = true;
                    }
                }
            }else{
                
                // The first answer for a resource adds its resource row; later answers of the same
                // resource reuse it.
                if (questionId.longValue() != 0 && (previousResourceId == null || !previousResourceId.equals(resourceId))) {
                   woDO.addRow(addRowForWOResources(resourceId, workorderId, isScheduleRequest));
                    added = true;
                    previousResourceId = resourceId;
                }
                answer = str;
                Object mapping_ID = null;
                if(isScheduleRequest){
                    // Finds the resource row already added to woDO for this resource, to take its
                    // UID for the answer.
                    mapping_ID = woDO.getRow("SWO_Resources", new Criteria(Column.getColumn("SWO_Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL)).get("UID");
                }else{
                    mapping_ID = woDO.getRow("WO_Resources", new Criteria(Column.getColumn("WO_Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL)).get("UID");
                }
                // Each answer token becomes its own row, so a checkbox question answered with two
                // values gets two rows.
                woDO.addRow(addRowForResourecQAMApping(mapping_ID, questionId, answer, isScheduleRequest));
                added = true;
            }
        }}
    }
    
     /**
      * Answer row in the table matching the request kind, linked to its resource row by MAPPINGID.
      */
     private Row addRowForResourecQAMApping(Object mappingId, Long questionId, String answer, boolean isScheduleRequest){
       Row resQAMap = null;
      
      if(isScheduleRequest){
       resQAMap = new Row("SResourcesQAMapping");
       resQAMap.set("MAPPINGID", mappingId);
       resQAMap.set("QUESTIONID", questionId);
       resQAMap.set("ANSWER", answer);
          }
      else{
      resQAMap = new Row("ResourcesQAMapping");
      resQAMap.set("MAPPINGID", mappingId);
      resQAMap.set("QUESTIONID", questionId);
      resQAMap.set("ANSWER", answer);
      }
    return resQAMap;
    }
  
     /**
      * Resource row of a request; only normal requests get REQUESTED true, which
      * getWorkOrderResources checks.
      */
     private Row addRowForWOResources(Long resourceId, Object workorderId, boolean isScheduleRequest){
       
       Row woResources = null;
       
       if(isScheduleRequest){
       woResources = new Row("SWO_Resources");
       woResources.set("RESOURCEID", resourceId);
       woResources.set("WOID", workorderId);
      }
       else{
        woResources = new Row("WO_Resources");
        woResources.set("RESOURCEID", resourceId);
        woResources.set("WOID", workorderId);
        woResources.set("REQUESTED", true);
    }
    return woResources;
   }
     
     /**
      * Every resource row of a request, from SWO_Resources for scheduled ones, read without the
      * cache.
      */
     public DataObject getWOResourcesDO(Long workorderId, boolean scheduleRequest) throws Exception {
    	 
    	 SelectQuery existingR;
    	 
    	 if(scheduleRequest){
      
       existingR = new SelectQueryImpl(Table.getTable("SWO_Resources"));
       existingR.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
       existingR.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "WOID"), workorderId, QueryConstants.EQUAL));
    	 }
    	 else
    	 {
        existingR = new SelectQueryImpl(Table.getTable("WO_Resources"));
        existingR.addSelectColumn(Column.getColumn("WO_Resources", "*"));
        existingR.setCriteria(new Criteria(Column.getColumn("WO_Resources", "WOID"), workorderId, QueryConstants.EQUAL));
    	 }
      
        return DataAccessUtil.getInstance().get(existingR);
    	 
     }
     
     /**
      * The stored answers of one question under one request resource row.
      */
     public DataObject getResourcesQAMappingDO( Long mappingId, Long questionId, boolean scheduleRequest) throws Exception {
    	 
    	 SelectQuery sql;
    	 
    	 if(scheduleRequest){
      
      sql = new SelectQueryImpl(Table.getTable("SResourcesQAMapping"));
       Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), mappingId, QueryConstants.EQUAL);
       mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), questionId, QueryConstants.EQUAL));
       sql.setCriteria(mappingCr);
       sql.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
    	 }  
      else{
      
      sql = new SelectQueryImpl(Table.getTable("ResourcesQAMapping"));
       Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingId, QueryConstants.EQUAL);
       mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, QueryConstants.EQUAL));
       sql.setCriteria(mappingCr);
       sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
      }
        return DataAccessUtil.getInstance().get(sql);
     }
     
     /**
      * Called without the scheduled-request flag, so the WO_ tables are used.
      */
     public boolean updateWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo, boolean isAPI) throws Exception {
         
    	 return updateWorkOrderResourcesInfo(woDO,resourcesInfo,isAPI, false);
     }
     
    /**
     * Brings woDO's resources and answers in line with resourcesInfo (same token format as
     * addWorkOrderResourcesInfo) and reports whether anything changed. A first pass lists
     * resources that carry answers; rows for resources no longer present are deleted, except on
     * API calls, and rows for new ones are added. A second pass collects the answers; a new
     * answer, or stored answers left unmatched, mark the data modified. When modified, non-API
     * calls replace all stored answers of the kept resources with the new set.
     */
    public boolean updateWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo, boolean isAPI, boolean scheduleRequest) throws Exception {
        
    	 // Returns false, meaning unchanged, for an empty woDO or no tokens.
    	 if (woDO.isEmpty()) {
            return false;
        }
        if ((resourcesInfo == null) || (resourcesInfo.length == 0)) {
            return false;
        }
        Object workorderId;
        Long templateId;
        
        if(scheduleRequest){
         workorderId = woDO.getFirstValue("SWorkOrder", "WORKORDERID");
         templateId = (Long) woDO.getFirstValue("SWorkOrder", "TEMPLATEID");
        }else{
         workorderId = woDO.getFirstValue("WorkOrder", "WORKORDERID");
         templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        
        Map resQuesMap = getServiceResourcesQuestionsMap(templateId);
        boolean modified = false;
        
        String answer = null;
        Long resourceId = null;
        Long questionId = null ;
        Object mappingId = null;
        Long previousResourceId = null;
        
        ArrayList<Long> newResourceIds = new ArrayList();
        ArrayList<Long> existingResourceIds = new ArrayList();
        
        ArrayList<Long> mappingIds = new ArrayList();
        
        String woResources = "WO_Resources";
        String resourceQAMapping = "ResourcesQAMapping";
        
        if(scheduleRequest){
        	woResources = "SWO_Resources";
          resourceQAMapping = "SResourcesQAMapping";
         }
        	 
      boolean added = false;  
      
     for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];
        
           if(isResourceIdPair(str, resQuesMap)){
                
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
            
            // A pair in the last slot has no answer after it and ends this pass.
            if(i == resourcesInfo.length - 1){
                break;
              }
            // A resource is listed when its pair is followed by an answer or names a non-zero
            // question, and differs from the resource just listed.
            if ((!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId.longValue() != 0)
                    && (previousResourceId == null || !previousResourceId.equals(resourceId))) {
           
                newResourceIds.add(resourceId);
                previousResourceId = resourceId;
              }           
            }
        }
      
        
       // Reset so the second pass tracks resource changes from scratch.
       previousResourceId = null;     
       Iterator existingRI = woDO.getRows(woResources);
       ArrayList<Row> toBeDeleted = new ArrayList();
       while(existingRI.hasNext()){
            Row r = (Row)existingRI.next();
            if(newResourceIds.contains((Long) r.get("RESOURCEID"))){
                // Casting to Long calls remove(Object), removing the id rather than the element at
                // that index.
                newResourceIds.remove((Long) r.get("RESOURCEID"));
                existingResourceIds.add((Long) r.get("RESOURCEID"));
            }
            else{
            	     
            	 // An API update can send only some resources, so resources it leaves out are
            	 // kept.
            	 if(!isAPI){
            	 modified = true;
                 toBeDeleted.add(r);
            }}
        }
        for(int i=0;i < toBeDeleted.size(); i++){
            woDO.deleteRow(toBeDeleted.get(i));
        }
   
       
       Iterator it = woDO.getRows(woResources); 
       while(it.hasNext()) {
           Row r = (Row) it.next();
           // Collected before the new rows are added below, so only the UIDs of kept rows feed the
           // answer delete criteria.
           if (r.get("UID") instanceof Long) {
        	   mappingIds.add((Long) r.get("UID"));
           }   
      }
       
      // Resources still in newResourceIds had no existing row and get one now.
      for(int i=0; i < newResourceIds.size();i++){
          modified = true;
          woDO.addRow(addRowForWOResources(newResourceIds.get(i), workorderId, scheduleRequest));
      }
      
      ArrayList<Row> newOptions = new ArrayList();
      boolean optional = false;
      
      ArrayList<String> existingAnswers = new ArrayList();
      
      for (int i=0; i<resourcesInfo.length; i++){
          
          if(optional){
              optional = false;
          }
          else{
              
                String str = resourcesInfo[i];
            
            if(isResourceIdPair(str, resQuesMap)){
                
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                // Leftover stored answers from the previous question mean some were removed.
                if(!existingAnswers.isEmpty()){
                    modified = true;
                    existingAnswers = new ArrayList();
                }
                // On a new resource, mappingId is taken from its existing row, for the API's
                // per-question replacement.
                if (previousResourceId == null || !previousResourceId.equals(resourceId)) {
                        newResourceIds.add(resourceId);
                        previousResourceId = resourceId;
                        Iterator ite = woDO.getRows(woResources);
                        while(ite.hasNext()){
                            Row r = (Row)ite.next();
                            Long rsId = (Long) r.get("RESOURCEID");
                            if(resourceId.equals(rsId) && existingResourceIds.contains(rsId)){
                                mappingId = r.get("UID");
                                break;
                            }
                        }
                        // A pair with resource id 0 sets optional, so the token after it is
                        // skipped.
                        if(resourceId == 0){
                        	optional = true;
                            continue;
                        }
                    }
                
                // existingAnswers takes the ANSWER of the answer rows in woDO, compared below with
                // the answers sent.
                Iterator iter = woDO.getRows(resourceQAMapping);
                while(iter.hasNext()){
                    Row r =(Row)iter.next();
                    existingAnswers.add(r.get("ANSWER").toString());
                }
                if (i==resourcesInfo.length-1) {
                    break;
                }
                if(isResourceIdPair(resourcesInfo[i + 1], resQuesMap) && (questionId.longValue() == 0)){
                } 
            }else{
                
                // Answers are handled only after a pair with a non-zero question id.
                if (questionId != null && questionId.longValue() != 0) {
                    
                    answer = str;
                                      
                    // A sent answer already stored is ticked off; one not stored counts as a
                    // change.
                    if(existingAnswers.contains(answer)){
                        existingAnswers.remove(answer);
                    }else{
                        modified = true;
                    }
                    
                   JSONObject jsonObj = getQuestionDetails(questionId);
                    
                    boolean addResourceAnswer = true;
                        // API calls replace this question's stored answers at once: a checkbox
                        // answer of "null" leaves it with none, and a text answer of "null" stores
                        // an empty string.
                        if(isAPI){
                            
                      	Criteria ansCrit = new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingId, QueryConstants.EQUAL);
                        ansCrit = ansCrit.and(new Criteria(Column.getColumn(resourceQAMapping, "QUESTIONID"), questionId, QueryConstants.EQUAL));
                        woDO.deleteRows(resourceQAMapping, ansCrit);
                        
                        String answerType = jsonObj.getString("answerType");
                        if(answerType.equals("checkbox") && answer.equals("null")){
                            addResourceAnswer = false;
                          }
                        else if(answerType.equals("text") && answer.equals("null")){
                            answer = "";
                          }
                        
                        modified = true;
                        }
                    
                    if(addResourceAnswer){ 
                    // The answer links to this resource's row in woDO, existing or added above.
                    Object mapping_ID = woDO.getRow(woResources, new Criteria(Column.getColumn(woResources, "RESOURCEID"), resourceId, QueryConstants.EQUAL)).get("UID");
                    newOptions.add(addRowForResourecQAMApping(mapping_ID, questionId, answer, scheduleRequest));
                    added = true;
                }}
            }
          }
      }
     
      // Stored answers not sent again mean something was removed.
      if(!existingAnswers.isEmpty()){
          modified = true;
    }
      if(modified){
          if(!isAPI){
          // Non-API updates drop every stored answer of the kept resources and rely on newOptions
          // to hold the full new set.
          Criteria mappingCr = new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingIds.toArray(new Long[mappingIds.size()]), QueryConstants.IN);
          woDO.deleteRows(resourceQAMapping, mappingCr);
          }
          for(int i=0; i < newOptions.size(); i++){
              woDO.addRow(newOptions.get(i));
        }
      }
     return modified;
     }

    /**
     * True for "resourceId:questionId" when the template has that resource and the resource that
     * question. Examples: "12:40" with question 40 under resource 12 is true; ":40" (colon at
     * index 0), "abc", "12:x" and "12:99" with 99 not under 12 are false.
     */
    private boolean isResourceIdPair(String str, Map validResQuesMap) {
        if (str == null) {
            return false;
        }
        if (str.trim().equals("")) {
            return false;
        }
        if (str.indexOf(":") <= 0) {
            return false;
        }

        try {
            Long resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
            Long questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
            Set questionsSet = (Set) validResQuesMap.get(resourceId);
            if (questionsSet == null || !questionsSet.contains(questionId)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Answers of an archived request as {resourceId: {resourceid, workorderid, title, description,
     * questions:[{question, answers:[...]}]}}. The inner join drops resources that have no
     * question rows. Returns null for a null id or when nothing is found.
     */
    public JSONObject getArchivedWorkOrderResources(Long workorderId) throws Exception {
        if (workorderId == null) {
            return null;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_CatResources"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResources", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResQuestions", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder_CatResources", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
        sq.setCriteria(c);
        Join j = new Join("Arc_WorkOrder_CatResources", "Arc_WorkOrder_CatResQuestions",
                new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(j);

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        RelationalAPI.getInstance().getSelectSQL(sq);

        if (dObj.containsTable("Arc_WorkOrder_CatResources")) {
            Iterator catRes = dObj.getRows("Arc_WorkOrder_CatResources");
            JSONObject resObj = new JSONObject();
            while (catRes.hasNext()) {
                Row r = (Row) catRes.next();
                JSONObject res = new JSONObject();
                Long resId = (Long) r.get("RESOURCEID");
                res.put("resourceid", resId);
                res.put("workorderid", (Object) r.get("WORKORDERID"));
                res.put("title", (Object) r.get("TITLE"));
                res.put("description", (Object) r.get("DESCRIPTION"));
                if (dObj.containsTable("Arc_WorkOrder_CatResQuestions")) {
                    Iterator catQues = dObj.getRows("Arc_WorkOrder_CatResQuestions",
                            new Criteria(Column.getColumn("Arc_WorkOrder_CatResQuestions", "RESOURCEID"), resId, QueryConstants.EQUAL));
                    JSONArray qArr = new JSONArray();
                    JSONObject qs = null;
                    String q = null;
                    JSONArray aArr = null;
                    // Consecutive rows with the same question are collected into one entry with all its answers
                    while (catQues.hasNext()) {
                        Row r1 = (Row) catQues.next();
                        // Example: rows (Color, Red), (Color, Blue), (Size, L) give [{Color, [Red,
                        // Blue]}, {Size, [L]}]; a question that comes back after another one
                        // starts a second entry.
                        if (q == null || !q.equals((String) r1.get("QUESTION"))) {
                            if (q != null) {
                                qs.put("answers", aArr);
                                qArr.put(qs);
                            }
                            q = (String) r1.get("QUESTION");
                            qs = new JSONObject();
                            qs.put("question", (Object) r1.get("QUESTION"));
                            aArr = new JSONArray();
                        }
                        aArr.put(r1.get("ANSWER"));
                    }
                    // Flushes the last group, which the loop closes only when a new question
                    // starts.
                    if (qs != null && aArr != null) {
                        qs.put("answers", aArr);
                        qArr.put(qs);
                    }
                    res.put("questions", qArr);
                }
                resObj.put(resId.toString(), res);
            }
            return resObj;
        }
        return null;
    }

    public ArrayList getTemplateItemsList(Long serviceID, String module, String searchStr) {
        return this.getTemplateItemsList(serviceID, module, searchStr, null);
    }

    /**
     * Picks an operation name: with a search string, <MODULE>_SEARCH, so incident with "vpn" gives
     * INCIDENT_SEARCH; else OTHERS for service id 0, else the module in upper case. A name
     * SSPOperations lacks throws IllegalArgumentException, which is logged, and null is returned.
     */
    public ArrayList getTemplateItemsList(Long serviceID, String module, String searchStr, String fromAttr) {
        ArrayList templateList = null;
        try {
            String operationParam = null;
            if (searchStr != null) {
                operationParam = module.toUpperCase() + "_SEARCH";
            } else {
                if (serviceID != null && serviceID.equals(0L)) {
                    operationParam = "OTHERS";
                } else {
                    operationParam = module.toUpperCase();
                }
            }
            templateList = getTemplates(operationParam, serviceID, searchStr, fromAttr);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while fetching template list for service", ex);
        }
        return templateList;
    }

    private ArrayList getTemplates(String operation, Long serviceID, String searchStr, String fromAttr) throws Exception {
        ArrayList templateList = null;
        // Only the search operations yield a list; any other operation leaves it null
        switch (SSPOperations.valueOf(operation)) {
            case INCIDENT_SEARCH: {
                templateList = (ArrayList) getInstance().searchServiceItems(serviceID, searchStr, "incident");
                break;
            }
            case SERVICEREQUEST_SEARCH: {
                templateList = (ArrayList) getInstance().searchServiceItems(serviceID, searchStr, "service");
                break;
            }
            case MERGEDREQUEST_SEARCH: {
                templateList = (ArrayList) getInstance().searchServiceItems(serviceID, searchStr, "all");
                break;
            }
        }
        return templateList;
    }

    /**
     * True when the user has neither incident nor service templates to pick from.
     */
    public boolean isRedirectedToNewRequest() {
        boolean isRedirected = false;
        isRedirected = !isIncidentTemplatesAvailable() && !isServiceTemplatesAvailable();
        return isRedirected;
    }

    /**
     * True when the user's incident templates put Default Request under a real category.
     * constructServiceJSON gives Others the String id "-1" and real categories Long ids, so
     * equals("-1") singles out Others.
     */
    public boolean isDefaultTemplateAssocToSCategory() {
        try {
            JSONObject userTemplates = getUserServiceTemplates("incident");
            if (userTemplates.length() == 0) {
                return false;
            } else {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); ++i) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    for (int j = 0; j < templatesArray.length(); ++j) {
                        JSONObject templateJSON = templatesArray.getJSONObject(j);
                        // Skips the Others category and templates of any other name.
                        if (serviceJSON.get("id").equals("-1") || !templateJSON.get("name").equals("Default Request")) continue;
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isDefaultTemplateAssocToCategory()", ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * True when some category has incident templates for the user; Others holding only Default
     * Request does not count. An empty result or an error gives false.
     */
    public boolean isIncidentTemplatesAvailable() {
        try {
            JSONObject userTemplates = getUserServiceTemplates("incident");
            if (userTemplates.length() == 0) {
                return false;
            } else {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); ++i) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    // A category "-1" holding only the default template does not count
                    if (serviceJSON.get("id").equals("-1") && templatesArray.length() == 1 && templatesArray.getJSONObject(0).get("name").equals("Default Request")) continue;
                    if (templatesArray.length() <= 0) continue;
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isIncidentTemplatesAvailable()", ex);
            return false;
        }
    }

    /**
     * True only when the ServiceCatalog module is on and some category has service templates for
     * the user.
     */
    public boolean isServiceTemplatesAvailable() {
        try {
            if (getInstance().isServiceCatalogModuleEnabled()) {
                JSONObject userTemplates = getUserServiceTemplates("service");
                if (userTemplates.length() == 0) {
                    return false;
                } else {
                    JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                    for (int i = 0; i < servicesArray.length(); ++i) {
                        JSONObject serviceJSON = servicesArray.getJSONObject(i);
                        JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                        if (templatesArray.length() <= 0) continue;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Copies resources, in the JSON shape getServiceResources gives, to template templateId: one
     * CatalogResource row each, with Resource_Question rows linked through the new row's UID
     * value, all added in one write. A missing key throws from the JSON getters before anything is
     * written; an empty list writes nothing.
     */
    public void addResourcesFromJSON(Long templateId, JSONObject serviceResources) throws Exception {
        JSONArray resList = serviceResources.getJSONArray("resources");
        if (resList.length() > 0) {
            DataObject resDO = null;
            resDO = DataAccessUtil.getInstance().constructDataObject();

            Row resRow = null;
            JSONObject resourceJSON = null;

            for (int i = 0; i < resList.length(); ++i) {
                resourceJSON = resList.getJSONObject(i);
                resRow = new Row("CatalogResource");
                resRow.set("SERVICEID", templateId);
                resRow.set("TITLE", resourceJSON.getString("title"));
                resRow.set("DESCRIPTION", resourceJSON.getString("description"));
                resRow.set("FIXED", Boolean.valueOf(resourceJSON.getBoolean("fixed")));
                resRow.set("IS_OPTIONAL", Boolean.valueOf(resourceJSON.getBoolean("optional")));
                resRow.set("RESOURCE_COLUMN", Integer.valueOf(resourceJSON.getInt("rescolumn")));
                resRow.set("RESOURCE_ORDER", Integer.valueOf(resourceJSON.getInt("resorder")));
                resRow.set("IS_EXPENDABLE", Boolean.valueOf(resourceJSON.getBoolean("isexpendable")));
                JSONObject questionJson = null;

                JSONArray quesList = resourceJSON.getJSONArray("questions");
                if (quesList.length() > 0) {
                    for (int j = 0; j < quesList.length(); ++j) {
                        questionJson = quesList.getJSONObject(j);
                        Row resQ = new Row("Resource_Question");
                        // The link copies the UID value of the resource row built above; both rows
                        // go into the same add.
                        resQ.set("CatResID", resRow.get("UID"));
                        resQ.set("QUESTIONID", Long.valueOf(questionJson.getLong("qid")));
                        resQ.set("QUESTION_COLUMN", Integer.valueOf(questionJson.getInt("quescolumn")));
                        resQ.set("QUESTION_ORDER", Integer.valueOf(questionJson.getInt("quesorder")));
                        resDO.addRow(resQ);
                    }
                }
                resDO.addRow(resRow);
            }
            logger.log(Level.FINEST, "addResourcesFromJSON - resDO:: " + resDO);
            resDO = ResourcesUtil.getInstance().add(resDO);
        }
    }

    /**
     * Next free RESOURCE_ORDER in column 1 of the category: the count of its column 1 resources
     * plus 1. Example: no rows gives 1, four rows give 5.
     */
    public Long checkResourcesCount(Long serviceID) throws Exception {
        DataObject crDO = null;
        Long resCount = 0L;

        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        Criteria crit = new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), Integer.valueOf(1), QueryConstants.EQUAL));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        crDO = DataAccessUtil.getInstance().get(sql);

        logger.log(Level.FINE, "checkResourcesCount crDO : \n" + crDO);

        Long resCountInDB = Long.valueOf(crDO.size("CatalogResource"));
        logger.log(Level.FINE, "checkResourcesCount resCountInDB: " + resCountInDB);

        if (resCountInDB.longValue() > 0L) {
            resCount = resCountInDB;
        }
        logger.log(Level.FINE, "checkResourcesCount resCount: " + resCount);
        return Long.valueOf(resCount.longValue() + 1L);
    }

    /**
     * Renumbers QUESTION_ORDER from 1 within each question column, keeping the stored order. Rows
     * arrive sorted by column, then order (getResourceQuestionsSQL). Example: column 1 orders 1,
     * 3, 4 and column 2 orders 2, 5 become 1, 2, 3 and 1, 2.
     */
    public void reorderQuestionsIndex(Long resourceID) throws Exception {
        DataObject qDO = null;
        qDO = DataAccessUtil.getInstance().get(getResourceQuestionsSQL(resourceID));

        logger.log(Level.FINE, "reorderQuestionsIndex qDO : \n" + qDO);

        // Starts at column 1, so a first row in column 1 continues the count without a reset.
        Integer lastQuestionColumnNum = 1;
        Integer quesOrder = 1;
        Iterator qiter = qDO.getRows("Resource_Question");

        while (qiter.hasNext()) {
            Row qRow = (Row) qiter.next();
            logger.log(Level.FINE, "reorderQuestionsIndex qRow :\n" + qRow);
            Integer currentQuestionColumnNum = (Integer) qRow.get("QUESTION_COLUMN");

            // Numbering restarts at 1 whenever the question column changes
            if (currentQuestionColumnNum.compareTo(lastQuestionColumnNum) != 0) {
                quesOrder = 1;
                lastQuestionColumnNum = currentQuestionColumnNum;
                logger.log(Level.FINE, "reorderQuestionsIndex - quesOrder is set as 1");
            }

            Integer questionOrder = quesOrder;
            quesOrder = quesOrder + 1;
            qRow.set("QUESTION_ORDER", questionOrder);
            logger.log(Level.FINE, "reorderQuestionsIndex qRowModi :\n" + qRow);
            qDO.updateRow(qRow);
        }

        logger.log(Level.FINE, "reorderQuestionsIndex - qDO  before updation " + qDO);
        qDO = ResourcesUtil.getInstance().update(qDO);
    }

    /**
     * RESOURCE_VIEW of the cached template, 1 when the template is not found; a null in the column
     * fails to unbox.
     */
    public int getResourceViewTypeForTemplate(Long requestTemplate) throws Exception {
        int resourceViewType = 1;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL);
        if (reqTemplateDo != null) {
            Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
            if (r != null) {
                resourceViewType = (Integer) r.get("RESOURCE_VIEW");
                logger.log(Level.FINE, "getResourceViewTypeForTemplate - resourceViewType::" + resourceViewType);
            }
        }
        return resourceViewType;
    }

    /**
     * Rebuilds the resource list in a new order. resourceOrder holds rows [resourceId as text,
     * expanded flag, [question ids as text]]: a flat list for view 1, or two lists, one per
     * column, for view 2. Each row takes the matching resource from serviceResources with its
     * questions reordered, and gets rescolumn, a resorder counting from 1 per column, and
     * isexpendable false. Errors are logged and the JSON built so far is returned.
     */
    public JSONObject reorderServiceResourcesJSON(JSONObject serviceResources, JSONArray resourceOrder, String viewType) {
        JSONObject catResJson = new JSONObject();
        try {
            catResJson.put("serviceid", serviceResources.get("serviceid"));
            ArrayList resList = new ArrayList(4);
            logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resourceOrder.length() is " + resourceOrder.length());
            if (resourceOrder.length() > 0) {
                // View type "2" means two columns: resourceOrder holds one grid per column
                JSONArray grid1 = null;
                if (viewType.equalsIgnoreCase("2")) {
                    grid1 = (JSONArray) resourceOrder.get(0);
                } else {
                    grid1 = resourceOrder;
                }
                int grid1Len = grid1.length();
                logger.log(Level.FINE, "reorderServiceResourcesJSON >>> grid1 is " + grid1);

                int i = 0;
                int j = 0;

                int resOrder = 0;
                for (i = 0; i < grid1Len; ++i) {
                    JSONArray resData = (JSONArray) grid1.get(i);
                    // The id is text in the page's layout and parsed here; a non-numeric id throws
                    // to the catch.
                    Long resourceID = Long.parseLong((String) resData.get(0));
                    logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resData1 is " + resData);
                    JSONObject resJson = this.getResourcesJSON(resourceID, serviceResources, resData, viewType);
                    resJson.put("rescolumn", 1);
                    resJson.put("resorder", ++resOrder);
                    resJson.put("isexpendable", Boolean.FALSE);
                    logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resJson is " + resJson);
                    resList.add(resJson);
                }
                // The second grid fills column 2 with its own order count from 1.
                if (viewType.equalsIgnoreCase("2")) {
                    JSONArray grid2 = (JSONArray) resourceOrder.get(1);
                    int grid2Len = grid2.length();
                    resOrder = 0;
                    for (i = 0; i < grid2Len; ++i) {
                        JSONArray resData = (JSONArray) grid2.get(i);
                        Long resourceID = Long.parseLong((String) resData.get(0));
                        logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resData2 is " + resData);
                        JSONObject resJson = this.getResourcesJSON(resourceID, serviceResources, resData, viewType);
                        resJson.put("rescolumn", 2);
                        resJson.put("resorder", ++resOrder);
                        resJson.put("isexpendable", Boolean.FALSE);
                        logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resJson2 is " + resJson);
                        resList.add(resJson);
                    }
                }
            }
            catResJson.put("resources", resList);
            logger.log(Level.FINE,"reorderServiceResourcesJSON JSON data : \n" + catResJson);
            return catResJson;
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
            return catResJson;
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
            return catResJson;
        }
    }

    /**
     * Returns the resource JSON of serviceResources whose id equals resourceID, with its questions
     * replaced by getQuestionsJSON's list. The object is the one inside serviceResources, so
     * changes made here and by the caller show there too. No match gives an empty object.
     */
    private JSONObject getResourcesJSON(Long resourceID, JSONObject serviceResources, JSONArray resourceRow, String viewType) {
        JSONObject newResJson = new JSONObject();
        try {
            JSONArray resList = serviceResources.getJSONArray("resources");
            logger.log(Level.FINE, "getResourcesJSON >>> resList is " + resList);
            int resourceOrderLen = resList.length();
            if (resourceOrderLen > 0) {
                for (int i = 0; i < resourceOrderLen; ++i) {
                    JSONObject jArr = (JSONObject) resList.get(i);
                    logger.log(Level.FINE, "getResourcesJSON >>> jArr is " + jArr);
                    // Ids must be Long objects for equals to match, as getServiceResources stores
                    // them.
                    Long resourceIDinLoop = (Long) jArr.get("id");
                    logger.log(Level.FINE, "getResourcesJSON >>> resourceIDinLoop is " + resourceIDinLoop);
                    if (resourceID.equals(resourceIDinLoop)) {
                        // The third entry of the row holds the new order of question ids
                        JSONArray newQuesOrderArray = (JSONArray) resourceRow.get(2);
                        JSONArray quesArray = (JSONArray) jArr.get("questions");
                        ArrayList quesArraynew = this.getQuestionsJSON(newQuesOrderArray, quesArray);
                        newResJson = (JSONObject) resList.get(i);
                        newResJson.put("questions", quesArraynew);
                        break;
                    }
                }
            }
            logger.log(Level.FINE, "getResourcesJSON >>> newResJson is " + newResJson);
            return newResJson;
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
            return newResJson;
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
            return newResJson;
        }
    }

    /**
     * Lists the questions in the order newQuesOrder names, all put in column 1 with quesorder 1, 2
     * and so on. Example: order ["41", "40"] gives 41 first, then 40. Ids not found, and questions
     * the order leaves out, are dropped; the question objects are changed in place.
     */
    private ArrayList getQuestionsJSON(JSONArray newQuesOrder, JSONArray oldQuesArray) {
        ArrayList qList = new ArrayList(4);
        try {
            JSONObject quesDetails;
            int newQuesOrderLen = newQuesOrder.length();
            int quesArrayLen = oldQuesArray.length();
            int quesOrderNum = 0;
            if (newQuesOrderLen > 0) {
                for (int i = 0; i < newQuesOrderLen; ++i) {
                    Long oldQuesID;
                    Long newQuesID = Long.parseLong((String) newQuesOrder.get(i));
                    int j = 0;
                    while (j < quesArrayLen) {
                        quesDetails = (JSONObject) oldQuesArray.get(j);
                        oldQuesID = quesDetails.getLong("qid");
                        if (!oldQuesID.equals(newQuesID)) {
                            ++j;
                            continue;
                        }
                        quesDetails.put("quescolumn", 1);
                        quesDetails.put("quesorder", ++quesOrderNum);
                        logger.log(Level.FINE, "getQuestionsJSON >>> quesDetails is " + quesDetails);
                        qList.add(quesDetails);
                        break;
                    }
                }
            }
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        logger.log(Level.FINE, "getQuestionsJSON >>> qList is " + qList);
        return qList;
    }

    /**
     * Converts the layout the page sends when the view changes. To one column (any viewType but
     * "2"), the two grids are interleaved: [a, b, c] and [x, y] give a, x, b, y, c. To two
     * columns, rows of the single list go to grid1 at even and grid2 at odd positions, and a row
     * flagged "1" first has its two question columns merged. A parse error is logged and the array
     * built so far is returned.
     */
    public JSONArray handleResourceViewToggling(String viewType, String resOrder){
		
		JSONArray resJSON = null;
		JSONArray outputResource = new JSONArray();
		
		try{
			
			resJSON = new JSONArray(resOrder);
			logger.log(Level.FINE, "handleResourceViewToggling >>> resJSON:: "+resJSON );
			
			if(!viewType.equalsIgnoreCase("2")) {
				
				JSONArray grid1 = (JSONArray)resJSON.get(0);
				JSONArray grid2 =  (JSONArray)resJSON.get(1);
				
				int grid1Len = grid1.length();
				int grid2Len = grid2.length();
				
				for(int i=0,j=0;(i < grid1Len) || (j < grid2Len);) {
				
					if(i < grid1Len) {
						logger.log(Level.FINE, "handleResourceViewToggling >>> grid1.get("+i+"):: "+grid1.get(i) );
						outputResource.put(grid1.get(i));
						i++;
					}
					if(j < grid2Len) {
						logger.log(Level.FINE, "handleResourceViewToggling >>> grid2.get("+j+"):: "+grid2.get(j) );
						outputResource.put(grid2.get(j));
						j++;
					}
				}
				logger.log(Level.FINE, "handleResourceViewToggling >>> outputResource:: "+outputResource );
			
			}else{
		
				JSONArray resourceGrids = (JSONArray)resJSON.get(0);
				
				JSONArray grid1 = new JSONArray();
				JSONArray grid2 = new JSONArray();
				
				for(int j=0; j< resourceGrids.length();j++) {
				
					JSONArray resourceRow = (JSONArray)resourceGrids.get(j);
					String resourceExpanded = (String)resourceRow.get(1);
					
					if("1".equalsIgnoreCase(resourceExpanded)){
						resourceRow = handleTwoColumnQuestions(resourceRow);
					}
					
					// Alternates: rows 0, 2, 4 into grid1, rows 1, 3 into grid2.
					if(j % 2 > 0) {
						grid2.put(resourceRow);
					}else {
						grid1.put(resourceRow);
					}
				}
				logger.log(Level.FINE, "handleResourceViewToggling >>> grid1:: "+grid1 );
				logger.log(Level.FINE, "handleResourceViewToggling >>> grid2:: "+grid2 );

				outputResource.put(grid1);
				outputResource.put(grid2);
				logger.log(Level.FINE, "handleResourceViewToggling >>> outputResource:: "+outputResource );
			}
			
		}catch (JSONException je) {
				logger.log(Level.SEVERE,"Exception occurred while parsing JSON string",je);
		}catch(Exception ge) {
			   logger.log(Level.SEVERE, "Exception", ge);
		}	
		
		return outputResource;
	}
	
	/**
	 * Merges a row's two question columns into one by interleaving: [q1, q2] and [q3] give q1, q3,
	 * q2. The result is [id, "0", merged], with the flag set to "0".
	 */
	private JSONArray handleTwoColumnQuestions(JSONArray resourceRow){
		
		JSONArray modiResource = new JSONArray();
		JSONArray firstColumnQuestions = null;
		JSONArray secondColumnQuestions = null;
		try{    
			
			firstColumnQuestions = (JSONArray)resourceRow.get(2);
			secondColumnQuestions = (JSONArray)resourceRow.get(3);
			
			int firstColumnQuestionsLen = firstColumnQuestions.length();
			int secondColumnQuestionsLen = secondColumnQuestions.length();
			int loopLen1=0,loopLen2=0;
			
			JSONArray makeOneColumnQuestions = new JSONArray();
			
			while(  loopLen1 < firstColumnQuestionsLen || loopLen2 < secondColumnQuestionsLen )
			{
			
				if(loopLen1 < firstColumnQuestionsLen) {
					logger.log(Level.FINE, "handleTwoColumnQuestions >>> firstColumnQuestions.get("+loopLen1+"):: "+firstColumnQuestions.get(loopLen1) );
					makeOneColumnQuestions.put(firstColumnQuestions.get(loopLen1));
					loopLen1++;
				}
				
				if(loopLen2 < secondColumnQuestionsLen) {
					logger.log(Level.FINE, "handleTwoColumnQuestions >>> secondColumnQuestions.get("+loopLen2+"):: "+secondColumnQuestions.get(loopLen2));
					makeOneColumnQuestions.put(secondColumnQuestions.get(loopLen2));
					loopLen2++;
				}
			} 
			
			modiResource.put(resourceRow.get(0));
			modiResource.put("0");
			modiResource.put(makeOneColumnQuestions);
			
			logger.log(Level.FINE, "handleTwoColumnQuestions >>> makeOneColumnQuestions:: "+makeOneColumnQuestions );
			logger.log(Level.FINE, "handleTwoColumnQuestions >>> modiResource:: "+modiResource );
			
		   }catch (JSONException je) {
				logger.log(Level.SEVERE,"Exception occurred while parsing JSON string",je);
			
		   }catch(Exception ge) {
			   logger.log(Level.SEVERE, "Exception", ge);
		   }
		
		return modiResource;
	}
	
	/**
	 * Items requested on a service request, as
	 * {assetDetails:[{requestedItemDetails:[{item_name}]}]}. The first query numbers every answer
	 * that is not the text "null". The second finds answers to questions whose source is a
	 * component type; those answers are component ids, and their ComponentDefinition names replace
	 * them. Example: answers 1 = Yes and 2 = 501, with component 501 named Laptop, give Yes and
	 * Laptop.
	 */
	public JSONObject getRequestedAssetDetails(Long serviceRequestId) throws Exception {
		
		String requestedItemDetails = "requestedItemDetails";
		String productVendors = "productVendors";
		
		String[] mappingId = {"MAPPINGID"};
		String[] uId = {"UID"};
		SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Resources"));
		
		query.addSelectColumn(Column.getColumn("WO_Resources", "UID"));
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "ANSWER"));
		
		Join resouceMapping = new Join("WO_Resources", "ResourcesQAMapping", uId, mappingId, Join.LEFT_JOIN);
		query.addJoin(resouceMapping);
		
		Criteria criteria = new Criteria(Column.getColumn("WO_Resources", "WOID"), serviceRequestId, QueryConstants.EQUAL);
		// Empty answers are stored as the text "null", so they are excluded by value.
		criteria = criteria.and(Column.getColumn("ResourcesQAMapping", "ANSWER"), "null", QueryConstants.NOT_EQUAL);
		
		
		query.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		Map<Integer, String> itemNames = new HashMap<Integer, String>();
		int incrementCount = 0;
		if(dObj.containsTable("ResourcesQAMapping")){
			Row rowObj=null;
			Iterator it=dObj.getRows("ResourcesQAMapping");
			while(it.hasNext())
			{
				rowObj=(Row)it.next();
				incrementCount++;
				itemNames.put(incrementCount, (String) rowObj.get("ANSWER"));
			}
		}
		ArrayList getAssetId = new ArrayList();
		
		String[] questionid = {"QUESTIONID"};
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Resources"));
		sql.addSelectColumn(Column.getColumn("WO_Resources", "UID"));
		sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
		sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "ANSWER"));
		
		Join resouceMappingJoin = new Join("WO_Resources", "ResourcesQAMapping", uId, mappingId, Join.LEFT_JOIN);
		sql.addJoin(resouceMappingJoin);
		
		Join question = new Join("ResourcesQAMapping","Questions", questionid, questionid, Join.LEFT_JOIN );
		sql.addJoin(question);
		
		Criteria criteriaObj = new Criteria(Column.getColumn("WO_Resources", "WOID"), serviceRequestId, QueryConstants.EQUAL);
		criteriaObj = criteriaObj.and(Column.getColumn("ResourcesQAMapping", "ANSWER"), "null", QueryConstants.NOT_EQUAL);
		
		SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("ComponentType"));
		subQry.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
		DerivedColumn condtlColumn = new DerivedColumn("COMPONENTTYPEID", subQry);
		// REFERENCED IN the subquery of component type ids keeps only questions whose source is a
		// component type.
		criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("Questions","REFERENCED"), condtlColumn, QueryConstants.IN));
		
		sql.setCriteria(criteriaObj);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ResourcesQAMapping")){
			Row rowObj=null;
			Iterator it=dObject.getRows("ResourcesQAMapping");
			while(it.hasNext())
			{
				rowObj=(Row)it.next();
				// Each such answer must be a numeric id; other text throws NumberFormatException.
				getAssetId.add(Long.valueOf((String) rowObj.get("ANSWER")));
			}
		}
		
		// No component answer: the answer texts are returned as they are.
		if(getAssetId.size() > 0) {
			
			SelectQuery querySql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			querySql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			querySql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
			querySql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), getAssetId.toArray(), QueryConstants.IN));
			
			DataObject componentDO = DataAccessUtil.getInstance().get(querySql);
			if(componentDO.containsTable("ComponentDefinition")){
				Row rowObj=null;
				Iterator it=componentDO.getRows("ComponentDefinition");
				while(it.hasNext())
				{
					rowObj=(Row)it.next();
					for (Iterator<Integer> iterator = itemNames.keySet().iterator(); iterator.hasNext();)
					{
						int key =  iterator.next();
						String itemName = itemNames.get(key);
						
						// Compares the answer text with the id's text, so every answer equal to a
						// found id is replaced by the component name.
						if(itemName.equals(String.valueOf((Long) rowObj.get("COMPONENTID")))) {
							itemNames.put(key, (String) rowObj.get("COMPONENTNAME"));
						}
					}
				}
			}
		}
		
		JSONObject assetDetails = new JSONObject();
		LinkedHashMap requestedItems = new LinkedHashMap();
		
		ArrayList items = new ArrayList();
		
		for (String itemName : itemNames.values()) 
		{
			LinkedHashMap itemDetail = new LinkedHashMap();
			itemDetail.put("item_name", itemName);
			items.add(itemDetail); 
		}
		
		requestedItems.put(requestedItemDetails, items);
		
		ArrayList Item = new ArrayList();
		Item.add(requestedItems);
		assetDetails.put("assetDetails", Item);
		
		return assetDetails;
	}
	
	/**
	 * Template rows matching crit, except Default Service Item, as {id, name, comments,
	 * is_service_template}; forService limits the kind when non-null. A null COMMENTS becomes "".
	 * Errors are printed and the list built so far is returned.
	 */
	public JSONArray constructTemplatesJSONArray(DataObject reqTemDO, Criteria crit, Boolean forService) {
		JSONArray templatesList = new JSONArray();
		try {
			Criteria pri = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"), "Default Service Item", QueryConstants.NOT_EQUAL);
			if(forService != null) {
				pri = pri.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), forService, QueryConstants.EQUAL));
			}
			if (crit == null) {
	            crit = pri;
	        }
	        else {
	            crit = crit.and(pri);
	        }
			
			Iterator templatesIter = reqTemDO.getRows("RequestTemplate_List", crit);
			while(templatesIter.hasNext()) {
				Row templateRow = (Row)templatesIter.next();
				JSONObject templateJSON = new JSONObject();
				templateJSON.put("id", (Long)templateRow.get("TEMPLATEID"));
				templateJSON.put("name", (String)templateRow.get("TEMPLATENAME"));
				if(templateRow.get("COMMENTS") == null) {
					templateJSON.put("comments", "");
				}
				else {
					templateJSON.put("comments", (Object)templateRow.get("COMMENTS"));
				}
				templateJSON.put("is_service_template", (Object)templateRow.get("IS_CATALOG_TEMPLATE"));
				templatesList.put(templateJSON);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return templatesList;
	}
	
	/**
	 * One category with its templates as JSON. A null row builds Others: id "-1" (a String), a
	 * fixed name, image and comments, and templates with no PARENT_SERVICE. Otherwise id, name,
	 * image and description come from the row, with "" or the default image for nulls. Templates
	 * are narrowed to the user's when userId is given, and to those not deleted and not INACTIVE.
	 */
	public JSONObject constructServiceJSON(DataObject allTempDO, Row serviceRow, Long userId) {
		JSONObject serviceJSON = new JSONObject();
		try {
			Criteria serviceCrit = null;
			if(serviceRow == null) {
				serviceJSON.put("id", "-1");
				serviceJSON.put("name", "Others");
				serviceJSON.put("image", "scat-ico-file.gif");
				serviceJSON.put("comments", "Others");
				
				// A null value with EQUAL matches templates that have no category.
				serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"), null, QueryConstants.EQUAL);
			}
			else{
				Long serviceId = (Long)serviceRow.get("SERVICEID");
				serviceJSON.put("id", serviceId);
				if(serviceRow.get("NAME") == null) {
					serviceJSON.put("name", "");
				}
				else {
					serviceJSON.put("name", (Object)serviceRow.get("NAME"));
				}
				if(serviceRow.get("IMAGENAME") == null) {
					serviceJSON.put("image", "scat-ico-file.gif");
				}
				else {
					serviceJSON.put("image", (Object)serviceRow.get("IMAGENAME"));
				}
				if(serviceRow.get("DESCRIPTION") == null) {
					serviceJSON.put("comments", "");
				}
				else {
					serviceJSON.put("comments", (Object)serviceRow.get("DESCRIPTION"));
				}
				
				serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
			}
			
			if(userId != null) {
				// User criteria from RequestTemplateQueryUtil; a null userId skips it, so every
				// template of the category qualifies.
				serviceCrit = serviceCrit.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId));
			}
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"), "INACTIVE", QueryConstants.NOT_EQUAL));
			
			JSONArray allTemplatesList = new JSONArray();
			// With ServiceCatalog on, both kinds are listed; off, incident templates only.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, null);
			}
			else {
				allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, false);
			}
			serviceJSON.put("request_templates", allTemplatesList);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return serviceJSON;
	}

    /**
     * Checks against the built-in request field names, ignoring case: "Priority" is true, "Cost"
     * false. A null name throws.
     */
    public boolean checkSystemDefaultFieldNames(String udfName) throws Exception{
         String[] systemFields = {"status", "requesttype", "mode", "level","priority","technician","group","category","subcategory","item","title","description","requesterdetails"
                 ,"resolution","emailcc","editor","approvers","impact","impactdetails","urgency","site","service"};
         ArrayList systemFieldArray = new ArrayList();
         Collections.addAll(systemFieldArray, systemFields);
         if(systemFieldArray.contains(udfName.toLowerCase())){
             return true;
         }
         return false;
     }
    
	/** The request templates the user may raise, as the templates' cache keeps them per user. */
	public JSONObject getUserTemplatesJSON(HttpServletRequest request, Long userId) throws Exception {
		return RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(userId);
	}

	public JSONObject constructTemplatesJSON(){
		return constructTemplatesJSON(null);	
	}
	
	/**
	 * Builds {service_categories:[...]} for a user, or for everyone when userId is null; a user
	 * lacking the CreateRequests role gets null. With custom sorting, categories follow
	 * ServiceDefinitionSort and carry sort_index, the row with null SERVICEID becoming Others in
	 * its place; otherwise categories not deleted come in the DO's order, with Others last. Errors
	 * are printed and a partial object is returned.
	 */
	public JSONObject constructTemplatesJSON(Long userId) {
	
		JSONObject userTempJSON = new JSONObject();
		try {
			if(userId != null) {
				Boolean isCreateRequestUser = ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId);
				if(!isCreateRequestUser){
					return null;
				}
			}
			
			DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
			
			JSONArray allServiceTemplates = new JSONArray();
			
			if(isReorderEnabled()) {
				DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
				Iterator serviceSortIndexIter = serviceSortOrderDO.getRows("ServiceDefinitionSort");
				while(serviceSortIndexIter.hasNext()) {
					Row serviceSortIndexRow = (Row)serviceSortIndexIter.next();
					Long serviceId = (Long)serviceSortIndexRow.get("SERVICEID");
					Criteria serviceCriteria = new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"), serviceId, QueryConstants.EQUAL);
					serviceCriteria = serviceCriteria.and(new Criteria(Column.getColumn("ServiceDefinition","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
					
					Row serviceRow = allTemplDO.getRow("ServiceDefinition", serviceCriteria);
					// A sort row whose category is deleted or missing is skipped; a null SERVICEID
					// leaves serviceRow null and builds Others.
					if(serviceRow == null && serviceId != null) {
						continue;
					}
					JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userId);
					serviceJSON.put("sort_index",(Long)serviceSortIndexRow.get("SORTINDEX"));
					allServiceTemplates.put(serviceJSON);
				}
			}
			else {
				Criteria activeServiceCriteria = new Criteria(Column.getColumn("ServiceDefinition","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
				Iterator serviceIter = allTemplDO.getRows("ServiceDefinition", activeServiceCriteria);
				while(serviceIter.hasNext()) {
					Row serviceRow = (Row)serviceIter.next();
					JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userId);
					allServiceTemplates.put(serviceJSON);
				}
				//Adding Others here 
				
				JSONObject serviceJSON = constructServiceJSON(allTemplDO, null, userId);
				// Without custom sorting, Others is appended after every real category.
				allServiceTemplates.put(serviceJSON);
			}	
			userTempJSON.put("service_categories", allServiceTemplates);
		}
        catch(Exception ex) {
            ex.printStackTrace();
        }
		return userTempJSON;
	}
	
	public JSONObject getUserServiceTemplates(String module) throws Exception{
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), null, module);
	}
	
	public JSONObject getUserServiceTemplates(Long serviceId, String module) throws Exception{
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), serviceId, module);
	}
	
	/**
	 * Filters the cached per-user template JSON (every template when userId is null) by module:
	 * service, incident, or all for both. With serviceId null the result is {service_categories}
	 * of non-empty categories; otherwise {service_category} of the one whose id matches, empty
	 * ones included, or an empty object when none does. getLong reads Others' "-1" as -1, so
	 * serviceId -1 finds Others.
	 */
	public JSONObject getUserServiceTemplates(Long userId, Long serviceId, String module) {
		JSONObject userServiceTempJSON = new JSONObject();
		
		try
		{
			JSONObject userTemplatesJSON = new JSONObject();
			if(userId == null) {
				userTemplatesJSON = RequestTemplateCacheUtil.getInstance().getAllTemplatesJSON();
			}
			else {
				userTemplatesJSON = RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(userId);
			}
			
			JSONArray allServiceTemplates = (JSONArray)userTemplatesJSON.get("service_categories");
			JSONArray moduleBasedTemplates = new JSONArray();
			for (int i = 0; i < allServiceTemplates.length(); i++) {
				JSONObject serviceJSON = allServiceTemplates.getJSONObject(i);
				Long serId = serviceJSON.getLong("id");
				
				// "all" keeps each category's full list; other modules go through
				// getModuleBasedTemplates.
				if(!module.equalsIgnoreCase("all")) {
					serviceJSON = getModuleBasedTemplates(serviceJSON, module);
				}
				
				// Categories left with no templates after filtering are dropped from the list
				// form.
				if(serviceId == null && serviceJSON.getJSONArray("request_templates").length() != 0) {
					moduleBasedTemplates.put(serviceJSON);
				}
				else if(serId.equals(serviceId)) {
					userServiceTempJSON.put("service_category", serviceJSON);
					break;
				}	
			}
			if(serviceId == null) {
				userServiceTempJSON.put("service_categories", moduleBasedTemplates);
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return userServiceTempJSON;
	}
	
	/**
	 * Copy of a category with only the templates of the module's kind; for any module other than
	 * service or incident the list is empty. A null input gives an empty object.
	 */
	public JSONObject getModuleBasedTemplates(JSONObject serviceJSON, String module) {
		JSONObject moduleBasedJSON = new JSONObject();
		
		try {
			if (serviceJSON != null) {
				JSONArray templatesList = serviceJSON.getJSONArray("request_templates");
				moduleBasedJSON.put("id", serviceJSON.get("id"));
				moduleBasedJSON.put("name", serviceJSON.get("name"));
				moduleBasedJSON.put("image", serviceJSON.get("image"));
				moduleBasedJSON.put("comments", serviceJSON.get("comments"));
				JSONArray newTemplatesList = new JSONArray();
				for (int i = 0; i < templatesList.length(); i++) {
					JSONObject templateJSON = templatesList.getJSONObject(i);
					// is_service_template is unboxed, so a template missing the flag throws to the
					// catch.
					Boolean isCatalog = (Boolean)templateJSON.get("is_service_template");
					if((isCatalog && module.equalsIgnoreCase("service")) || (!isCatalog && module.equalsIgnoreCase("incident"))){
						newTemplatesList.put(templateJSON);
					}
				}
				moduleBasedJSON.put("request_templates", newTemplatesList);
			}
		}
        catch(Exception ex) {
            ex.printStackTrace();
        }
		return moduleBasedJSON;
	}
	
	/**
	 * Finds the category that owns a dynamic table, by name, from the cached service tables DO;
	 * null when not found or on error.
	 */
	public Long getServiceId(String tableName) {

		Long serviceId = null;

		try{
			DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceTablesDO();
			Criteria tableNameCriteria = new Criteria(Column.getColumn("DynamicTables","TABLENAME"), tableName, QueryConstants.EQUAL);

			Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, Join.INNER_JOIN);

			Row dynaTblRow = serviceDO.getRow("DynamicTables", tableNameCriteria);
			logger.log(Level.INFO, "Service Id from table name Row :"+dynaTblRow);
			serviceId = (Long)serviceDO.getValue("ServiceMetaTable", "SERVICEID", dynaTblRow, jDynaTbl);	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return serviceId;
	}
	
	public DataObject getResourceQuestionsDO(Long resid) throws Exception {// Resource questions DO, cached per resource id
		DataObject qDO = null;
		// Shares its cache key with getCataLogResourceQuestionsDO, so either may fill the entry
		// the other reads.
		Object qObj = SDCacheUtil.getFromCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid);
		if(qObj != null) {
			qDO = (DataObject)qObj;
		}
		else {
			ArrayList qTablesList = new ArrayList<String>();
			qTablesList.add("Resource_Question");
			qDO = DataAccessUtil.getInstance().get(getInstance().getResourceQuestionsSQL(resid));
			SDCacheUtil.addToCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid, qDO, qTablesList);
		}
		return qDO;
	}
	
	public void reorderServiceCategories(JSONObject sortIndexJSON) throws Exception{
		// Categories have no parent, so serviceID is null.
		reorderCatalog(null, sortIndexJSON, "ServiceDefinitionSort", "SERVICEID");
	}
	
	/**
	 * 0 and -1 both mean no category and become null, matching templates with a null
	 * PARENT_SERVICE.
	 */
	public void reorderTemplates(Long serviceID, JSONObject sortIndexJSON) throws Exception{
		if(serviceID != null && (serviceID == 0 || serviceID == -1)){
			serviceID = null;
		}
		reorderCatalog(serviceID, sortIndexJSON, "RequestTemplate_List", "TEMPLATEID");
	}
	
	/**
	 * Applies sortIndexJSON {id: index} to ServiceDefinitionSort or RequestTemplate_List. The
	 * first use turns custom sorting on by numbering everything. A "-1" key means the Others row,
	 * whose id is null. Template ids must all be ones the user may access. A partial input is
	 * completed from the stored order and then checked to be a permutation of the stored indices;
	 * invalid input throws. Nothing is written when the result equals the stored order; any
	 * failure is logged to the system log and rethrown.
	 */
	protected void reorderCatalog(Long serviceID, JSONObject sortIndexJSON, String tableName, String columnName) throws Exception{
		DataObject sortDO = ResourcesUtil.getInstance().constructDataObject();
		Map<Long, Long> sortIndexInput = new HashMap<Long, Long>();
		if(!isReorderEnabled()) {
			initializeReorder();
		}
		try{
			for(Iterator keys = sortIndexJSON.keys(); keys.hasNext();){
				String keyStr = (String) keys.next();
				Long key = new Long(keyStr);
				Long index = sortIndexJSON.getLong(keyStr);
				// new Long("-1") has already parsed the key; null replaces it only in the map.
				if("-1".equals(keyStr)) {
					key=null;
				}
				sortIndexInput.put(key, index);
			}
			
			
			if("RequestTemplate_List".equals(tableName)) {
				// A template the user may not access stops the whole reorder before anything is
				// read or written.
				boolean canAccess = checkUserPermissionForTemplates(new ArrayList<Long>(sortIndexInput.keySet()));
				if(!canAccess) {
					throw new ServiceDeskException("User does not have access for given template");
				}
			}
			
			DataObject reorderDO;
			reorderDO = getReorderDO(tableName);
			// Works on a clone of the cached DO rather than on the cached object itself.
			reorderDO = (DataObject) reorderDO.clone();
			
			Map<Long, Long> sortIndexInDB = new HashMap<Long, Long>();
			List invalidParamsList = new LinkedList();
			
			// With separate incident and service numbering, the input is first tried against the
			// category's incident templates; if it is not a valid permutation there, it is tried
			// against the category's service templates.
			if("RequestTemplate_List".equals(tableName) && isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				Map<Long, Long> incidentSortIndexMap = new HashMap<Long, Long>();
				sortIndexInDB = getReorderDOAsMap(reorderDO, "RequestTemplate_List", serviceID,Boolean.FALSE);
				if(sortIndexInput.size() > 0) {
					if(sortIndexInput.size() <= sortIndexInDB.size()) {
						incidentSortIndexMap = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
					}
				}
				invalidParamsList = checkForValidSortIndex(incidentSortIndexMap, sortIndexInDB);
				if(!invalidParamsList.isEmpty()) {
					sortIndexInDB = getReorderDOAsMap(reorderDO, "RequestTemplate_List", serviceID,Boolean.TRUE);
					if(sortIndexInput.size() > 0) {
						if(sortIndexInput.size() < sortIndexInDB.size()) {
							sortIndexInput = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
						}
					}
					invalidParamsList = checkForValidSortIndex(sortIndexInput, sortIndexInDB);
				} else {
					sortIndexInput = incidentSortIndexMap;
				}
			} else {
				sortIndexInDB = getReorderDOAsMap(reorderDO, tableName, serviceID,null);
				if(sortIndexInput.size() > 0) {
					if(sortIndexInput.size() < sortIndexInDB.size()) {
						sortIndexInput = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
					}
				}
				invalidParamsList = checkForValidSortIndex(sortIndexInput, sortIndexInDB);
			}
			if(!invalidParamsList.isEmpty()) {
				logger.log(Level.INFO, "Sort index from input data >>> {0}", sortIndexInput);
				logger.log(Level.INFO, "Sort index from database >>> {0}", sortIndexInDB);
				logger.log(Level.INFO, "Invalid parameters >>> {0}", invalidParamsList);
				throw new ServiceDeskException("Invalid parameters passed for sorting");
			}

			// Map.equals compares entries, so the LinkedHashMap and HashMap compare by content;
			// equal maps mean no write and no log entry.
			if(!sortIndexInput.equals(sortIndexInDB)){
				sortDO = updateSortIndex(reorderDO, sortIndexInput, tableName, columnName);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reorder Request Catalog", ("ServiceDefinitionSort".equals(tableName) == true ? "Service categories" : "Request templates")+" reordered successfully", "", 2,2);
				ResourcesUtil.getInstance().update(sortDO);
			}
		}catch(Exception e){
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reorder Request Catalog", "Error while reordering request catalog", e.toString(), 1,2);
			throw e;
		}
	}

	/**
	 * True when every requested id is a template the user may access, service templates excluded
	 * when the module is off. Example: three ids of which two pass leave a count of 1, so false.
	 */
	private boolean checkUserPermissionForTemplates(ArrayList templateIds) throws Exception{
		int templatesCount = templateIds.size();
		DataObject templatesObj = getReorderDO("RequestTemplate_List");
		Criteria crit = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId());
		crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateIds.toArray(),QueryConstants.IN));
		if(!getInstance().isServiceCatalogModuleEnabled()) {
			crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,QueryConstants.EQUAL));
		}
		Iterator permittedTemplates = templatesObj.getRows("RequestTemplate_List",crit);
		while(permittedTemplates.hasNext()) {
			Row row = (Row) permittedTemplates.next();
			templatesCount -= 1;
		}
		if(templatesCount == 0) {
			return true;
		}
		return false;
	}
	
	public DataObject getReorderDO(String tableName) throws Exception{
		if("ServiceDefinitionSort".equals(tableName)){
			return RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
		}else{
			return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		}
	}

	/**
	 * Stored SORTINDEX by id, in the DO's row order. For templates it is narrowed to one category
	 * (null: no category) and, with separate numbering, to one kind.
	 */
	private Map<Long, Long> getReorderDOAsMap(DataObject allRowsDO, String tableName, Long serviceID,Boolean isService) throws Exception {
		Map<Long, Long> sortMapDB = new LinkedHashMap<Long, Long>();
		Iterator allRows;
		Long rowId;
		Long rowSortIndex;
		Criteria crit = null;
		String columnName = "SERVICEID";
		if("RequestTemplate_List".equals(tableName)) {
			columnName = "TEMPLATEID";
			crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,QueryConstants.EQUAL);
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService,QueryConstants.EQUAL));
			}
		}
		allRows = allRowsDO.getRows(tableName,crit);
		while(allRows.hasNext()){
			Row row = (Row) allRows.next();
			rowId = (Long) row.get(columnName);
			rowSortIndex = (Long) row.get("SORTINDEX");
			sortMapDB.put(rowId, rowSortIndex);
		}
		return sortMapDB;
	}
	
	/**
	 * The row must exist; an unknown id leaves row null.
	 */
	public Long getSortIndexForId(Long id, String tableName) throws Exception{
		DataObject allRowsDO = getReorderDO(tableName);
		String columnName = "SERVICEID";
		if("RequestTemplate_List".equals(tableName)) {
			columnName = "TEMPLATEID";
		}
		Criteria crit = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
		Row row = allRowsDO.getRow(tableName,crit);
		return (Long) row.get("SORTINDEX");
	}
	
	public Long getMaximumSortIndex(String tableName) throws Exception{
		return getMaximumSortIndex(tableName, null, null);
	}
	/**
	 * Highest SORTINDEX in the scope, 0 when the scope is empty; the scope is built as in
	 * getReorderDOAsMap.
	 */
	public Long getMaximumSortIndex(String tableName,Long serviceID,Boolean isService) throws Exception{
		Long maxSortIndex=0L;
		Long rowSortIndex;
		Criteria crit = null;
		DataObject allRowsDO = getReorderDO(tableName);
		if("RequestTemplate_List".equals(tableName)) {
			crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,QueryConstants.EQUAL);
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService,QueryConstants.EQUAL));
			}
		}
		Iterator allRows = allRowsDO.getRows(tableName, crit);
		while(allRows.hasNext()){
			Row row = (Row) allRows.next();
			rowSortIndex = (Long) row.get("SORTINDEX");
			if(maxSortIndex < rowSortIndex){
				maxSortIndex = rowSortIndex;
			}
		}
		return maxSortIndex;
	}
	
	/**
	 * Completes a partial input: stored ids not sent take, in stored order, the stored indices the
	 * input did not use. Example: stored {A:1, B:2, C:3, D:4} and input {C:1, A:3}: leftover ids
	 * [B, D], leftover indices [2, 4], result {C:1, A:3, B:2, D:4}.
	 */
	private Map<Long, Long> autoAdjustSortIndices(Map<Long, Long> inputReorderMap, Map<Long, Long> dbReorderMap) {
		Map<Long, Long> finalReorderMap = new HashMap<Long, Long>();
		finalReorderMap.putAll(inputReorderMap);
		List<Long> inputReorderKeys = new ArrayList<Long>(inputReorderMap.keySet());
		List<Long> inputReorderValues= new ArrayList<Long>(inputReorderMap.values());
		List<Long> dbReorderKeys = new ArrayList<Long>(dbReorderMap.keySet());
		List<Long> dbReorderValues= new ArrayList<Long>(dbReorderMap.values());
		dbReorderKeys.removeAll(inputReorderKeys);
		dbReorderValues.removeAll(inputReorderValues);
		for(int i=0;i<dbReorderKeys.size() && i<dbReorderValues.size();i++) {
			finalReorderMap.put(dbReorderKeys.get(i), dbReorderValues.get(i));
		}
		return finalReorderMap;
	}

	/**
	 * Returns the names of the failed checks, empty when valid. The input must be non-empty and
	 * not larger than the stored map, must name only stored ids, and each id's stored index must
	 * be among the input indices. Example: stored {A:1, B:2}; {A:2, B:1} passes, {A:2, B:3} fails
	 * on A, whose 1 is missing. "index" is added once per failing id.
	 */
	private List checkForValidSortIndex(Map<Long, Long> inputReorderMap, Map<Long, Long> dbReorderMap) throws Exception{
		List paramsList = new LinkedList();
		
		if(inputReorderMap.size() <= dbReorderMap.size() && inputReorderMap.size() > 0) {
			List<Long> inputReorderKeys = new ArrayList<Long>(inputReorderMap.keySet());
			List<Long> inputReorderValues= new ArrayList<Long>(inputReorderMap.values());
			List<Long> dbReorderKeys = new ArrayList<Long>(dbReorderMap.keySet());
			
			if(!dbReorderKeys.containsAll(inputReorderKeys)) {
				paramsList.add("id");
			}
			
			for(Long id: inputReorderKeys) {
				if(!inputReorderValues.contains(dbReorderMap.get(id))) {
					paramsList.add("index");
				}
			}
		}
		else {
			paramsList.add("id");
			paramsList.add("index");
		}
		return paramsList;
	}
	
	/**
	 * Sets SORTINDEX on the rows found; ids without a row are skipped. Returns the same DO for the
	 * write.
	 */
	public DataObject updateSortIndex(DataObject reorderDO, Map<Long, Long> inputReorderMap, String tableName, String columnName) throws Exception{
		for (Map.Entry<Long, Long> entry : inputReorderMap.entrySet()) {
			Row changeRow = reorderDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), entry.getKey(), QueryConstants.EQUAL));
			if(changeRow!=null)
			{
				changeRow.set("SORTINDEX", entry.getValue());
				reorderDO.updateRow(changeRow);
			}
		}
		return reorderDO;
	}
	
	/**
	 * Numbers everything when custom sorting is first used. Categories get 1, 2 and on in the DO's
	 * order; within each, incident templates 1, 2 and on, and service templates either continue
	 * that count or, with separate numbering, restart at 1. Categories without templates follow,
	 * then the Others sort row with null SERVICEID, then templates of no category numbered from 1.
	 * Finally the flag is set to true.
	 */
	private void initializeReorder() throws Exception {
		DataObject templatesDO, sortObj;
		Long siService, siTemp;
		templatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		Row service, template1, template2;
		sortObj = ResourcesUtil.getInstance().constructDataObject();
		siService = 0L;
		Iterator services = templatesDO.getRows("ServiceDefinition");
		while(services.hasNext()){
			service = (Row) services.next();
			Long serviceId = (Long) service.get("SERVICEID");
			Row sortService = new Row("ServiceDefinitionSort");
			sortService.set("SERVICEID", serviceId);
			sortService.set("SORTINDEX", ++siService);
			sortObj.addRow(sortService);
			siTemp = 0L;
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceId,QueryConstants.EQUAL);
			Criteria incidentCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,QueryConstants.EQUAL));
			Criteria serviceCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true,QueryConstants.EQUAL));
			Iterator templates1 = templatesDO.getRows("RequestTemplate_List",incidentCrit);
			while(templates1.hasNext()){
				template1 = (Row) templates1.next();
				Long templateId1 = (Long) template1.get("TEMPLATEID");
				Row sortTemplate1 = new Row("RequestTemplate_List");
				sortTemplate1.set("TEMPLATEID", templateId1);
				sortTemplate1.set("SORTINDEX", ++siTemp);
				// The row carries only TEMPLATEID and SORTINDEX and goes through updateBlindly,
				// not addRow, since the template already exists.
				sortObj.updateBlindly(sortTemplate1);
			}
			
			// Separate numbering orders a category's incident and service templates apart.
			// Example: two incident and one service template give 1, 2 and 1; otherwise 1, 2, 3.
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				siTemp = 0L;
			}
			Iterator templates2 = templatesDO.getRows("RequestTemplate_List",serviceCrit);
			while(templates2.hasNext()){
				template2 = (Row) templates2.next();
				Long templateId2 = (Long) template2.get("TEMPLATEID");
				Row sortTemplate2 = new Row("RequestTemplate_List");
				sortTemplate2.set("TEMPLATEID", templateId2);
				sortTemplate2.set("SORTINDEX", ++siTemp);
				sortObj.updateBlindly(sortTemplate2);
			}
		}
		
		// Categories without any template get sort indices after the populated ones
		SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		sql.addJoin(new Join("ServiceDefinition","RequestTemplate_List",new String[] {"SERVICEID"},new String[] {"PARENT_SERVICE"},Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),null,QueryConstants.EQUAL));
		DataObject emptyCategoriesDO = DataAccessUtil.getInstance().get(sql);
		Row emptyCategory;
		Iterator emptyCategories = emptyCategoriesDO.getRows("ServiceDefinition");
		while(emptyCategories.hasNext()){
			emptyCategory = (Row) emptyCategories.next();
			Long catId = (Long) emptyCategory.get("SERVICEID");
			Row row = new Row("ServiceDefinitionSort");
			row.set("SERVICEID", catId);
			row.set("SORTINDEX", ++siService);
			sortObj.addRow(row);
		}
		
		// Others takes the next category index after all the others.
		Row sortService = new Row("ServiceDefinitionSort");
		sortService.set("SERVICEID", null);
		sortService.set("SORTINDEX", ++siService);
		sortObj.addRow(sortService);
		
		siTemp = 0L;
		Iterator templates = templatesDO.getRows("RequestTemplate_List",new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),null,QueryConstants.EQUAL));
		while(templates.hasNext()){
			Row template = (Row) templates.next();
			Long templateId = (Long) template.get("TEMPLATEID");
			Row sortTemplate = new Row("RequestTemplate_List");
			sortTemplate.set("TEMPLATEID", templateId);
			sortTemplate.set("SORTINDEX", ++siTemp);
			sortObj.updateBlindly(sortTemplate);
		}
		ResourcesUtil.getInstance().update(sortObj);
		
		// Set only after the write above returns, so a failed write leaves the flag off.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog","true");
	}

	public void moveServiceToLastIndex(Long id) throws Exception{
		moveItemToLastIndex(id, "ServiceDefinitionSort", "SERVICEID", null,null,null,false);
	}
	
	public void moveTemplateToLastIndex(Long id,Long parentService,Long newParentService,Boolean isService,boolean isEdit) throws Exception{
		moveItemToLastIndex(id, "RequestTemplate_List", "TEMPLATEID", parentService,newParentService,isService,isEdit);
	}
	
	/**
	 * Moves an item to the end of its scope: items after its old index move up by one, then the
	 * item takes the end index. Example: items 1 to 5, the one at 2 moves; 3, 4, 5 become 2, 3, 4
	 * and it gets 5. Already last: nothing changes. For an edit moving a template to another
	 * category, it gets the new category's maximum plus 1 while its old category closes the gap.
	 */
	private void moveItemToLastIndex(Long id, String tableName, String columnName,Long parentService,Long newParentService,Boolean isService,boolean isEdit) throws Exception{
		Long oldSortIndex = getSortIndexForId(id, tableName);
		Long maxSortIndex = null;
		if(isEdit) {
			maxSortIndex = getMaximumSortIndex("RequestTemplate_List",newParentService,isService) + 1L;
		}else {
			maxSortIndex = getMaximumSortIndex(tableName,parentService,isService);
			if(oldSortIndex.equals(maxSortIndex)){
				return;
			}
		}
		// Close the gap left by the moved item
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		// The shift runs first, while the item still holds its old index, which is outside the
		// shifted range.
		Criteria crit = new Criteria(Column.getColumn(tableName, "SORTINDEX"), oldSortIndex, QueryConstants.GREATER_THAN);
		if("RequestTemplate_List".equals(tableName)){
			crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),parentService,QueryConstants.EQUAL));
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService,QueryConstants.EQUAL));
			}
		}
		updateQuery.setCriteria(crit);
		// SORTINDEX minus 1 computed in the database, typed BIGINT to match the column.
		Column sortCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableName, "SORTINDEX"), 1);
		sortCol.setType(Types.BIGINT);
		updateQuery.setUpdateColumn("SORTINDEX", sortCol);
		ResourcesUtil.getInstance().update(updateQuery);

		updateQuery = new UpdateQueryImpl(tableName);
		updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("SORTINDEX", maxSortIndex);
		ResourcesUtil.getInstance().update(updateQuery);
	}
	
	/**
	 * Moves an edited template to the end of its new category when the category changes; a blank
	 * or 0 value means no category. Examples: 5 to 7 moves it; 5 to 5, or none to none, does not.
	 * isService false is passed, so under separate numbering the new category's incident indices
	 * set the target.
	 */
	public void editTemplateSortIndex(Row reqTemp,FieldDetail fd) throws Exception{
		Long oldParentService=null;
		Long newParentService=null;
		String newParentServiceStr = (String) fd.getValue();
		if(!(newParentServiceStr==null || "".equals(newParentServiceStr.trim())))
		{
			newParentService = new Long(newParentServiceStr.trim());
			if(newParentService == 0) {
				newParentService = null;
			}
		}
		if(reqTemp.get("PARENT_SERVICE")!=null)
		{
			oldParentService = (Long) reqTemp.get("PARENT_SERVICE");
			if(oldParentService == 0) {
				oldParentService = null;
			}
		}
		
		// True when at least one side is set and the two differ.
		if((oldParentService!=null || newParentService!=null) && ((oldParentService==null || !oldParentService.equals(newParentService)) && (newParentService==null || !newParentService.equals(oldParentService))))
		{
			Long templateId = (Long) reqTemp.get("TEMPLATEID");
			moveTemplateToLastIndex(templateId, oldParentService,newParentService,false,true);
		}
	}
	
	/**
	 * Reads GlobalConfig Custom_Sort_Enabled of Request_Catalog; anything but "true", in any case,
	 * counts as off.
	 */
	public Boolean isReorderEnabled() throws Exception {
		String isReorderEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
		if("true".equalsIgnoreCase(isReorderEnabled)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Keeps the flag and the stored sort rows in step: sort rows with the flag off are reset, and
	 * the flag on with no sort rows is switched off.
	 */
	private void disableReorder() throws Exception {
		if(!isReorderEnabled() && !(getReorderDO("ServiceDefinitionSort").isEmpty())) {
			resetReorderData();
		}else if(isReorderEnabled() && (getReorderDO("ServiceDefinitionSort").isEmpty())) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog", "false");
		}
	}
	
	/**
	 * Sets SORTINDEX 0 on every template, as the update has no criteria, and deletes the
	 * ServiceDefinitionSort rows that have a sort index.
	 */
	public void resetReorderData() throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
		updateQuery.setUpdateColumn("SORTINDEX", 0L);
		ResourcesUtil.getInstance().update(updateQuery);
		
		Criteria deleteCrit = new Criteria(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), null, QueryConstants.NOT_EQUAL);
		ResourcesUtil.getInstance().delete(deleteCrit);
	}

	/**
	 * The tables of the services' own request fields (ServiceReq_&lt;service id&gt;), one a service.
	 */
	public ArrayList<String> getAllServiceCategoryTables() throws Exception {
		return new ArrayList<String>(ServiceDeskUtil.getInstance().getServiceNameAndTableList().keySet());
	}

	/**
	 * A service's request field shown under a name that another service's field or the common
	 * service fields (ServiceCatalog_Fields) also have gets the service's name after it, so that
	 * a report's columns stay apart: "Cost (Laptop Request)".
	 */
	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
		Criteria sameName = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), displayName, QueryConstants.EQUAL);
		// Other rows with the same alias in any ServiceReq_ table or the common table, excluding
		// the field's own table.
		Criteria serviceTables = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", QueryConstants.LIKE)
				.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", QueryConstants.LIKE));
		Criteria otherTable = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.NOT_EQUAL);
		DataObject dobj = ResourcesUtil.getInstance().get("ColumnAliases", sameName.and(serviceTables).and(otherTable));
		String serviceName = (String) ServiceDeskUtil.getInstance().getServiceNameAndTableList().get(tableName);
		// No clash, or a table that is not a service's own, leaves the name unchanged.
		if (dobj.isEmpty() || serviceName == null) {
			return displayName;
		}
		return displayName + " (" + serviceName + ")";
	}

	/**
	 * The request templates (not deleted) of a service category (RequestTemplate_List.PARENT_SERVICE; a null
	 * category: those of no category): service templates for isCatalog true, incident templates for false, both
	 * for null; the active ones only when activeOnly; those whose name holds templateName when given. Each as
	 * {id, name, is_service_template}, in their sort order.
	 */
	public JSONArray getTemplatesForCategory(Long categoryId, Boolean isCatalog, boolean activeOnly, String templateName) throws Exception
	{
		JSONArray templates = new JSONArray();
		Iterator rows = getCategoryTemplatesDO(getCategoryTemplatesCriteria(isCatalog, activeOnly, templateName)
				.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), categoryId, QueryConstants.EQUAL))).getRows("RequestTemplate_List");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			JSONObject template = new JSONObject();
			// Ids are given as text here, unlike constructTemplatesJSONArray's Long ids.
			template.put("id", row.get("TEMPLATEID").toString());
			template.put("name", row.get("TEMPLATENAME"));
			template.put("is_service_template", Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")));
			templates.put(template);
		}
		return templates;
	}

	/** Whether an incident template (not deleted) of no service category exists, whose name holds templateName when given. */
	public boolean hasIncidentTemplateWithoutServiceCategory(String templateName) throws Exception
	{
		return getTemplatesForCategory(null, Boolean.FALSE, false, templateName).length() > 0;
	}

	/**
	 * The service categories with a template (not deleted; active for a request's choice) whose name holds the
	 * search value: of service templates for templateType true, incident templates for false, either for null.
	 */
	public ArrayList<Long> getMatchedServiceCategoryIds(String searchValue, Boolean templateType, boolean forRequest) throws Exception
	{
		return getCategoryIds(getCategoryTemplatesCriteria(templateType, forRequest, searchValue));
	}

	/**
	 * The service categories with an active template (not deleted) of the filter's kind: hasServiceTemplates,
	 * hasIncidentTemplates, or either (hasMergedTemplates).
	 */
	public ArrayList<Long> getServiceCategoryIdsWithActiveTemplate(String filterName) throws Exception
	{
		// Any other filter name leaves the kind open, so either kind counts.
		Boolean isCatalog = "hasServiceTemplates".equals(filterName) ? Boolean.TRUE : "hasIncidentTemplates".equals(filterName) ? Boolean.FALSE : null;
		return getCategoryIds(getCategoryTemplatesCriteria(isCatalog, true, null));
	}

	/**
	 * Shared filter: ISDELETED not true, with a null counting as not deleted. isCatalog false also
	 * accepts a null IS_CATALOG_TEMPLATE, while true needs exactly true. activeOnly accepts STATUS
	 * ACTIVE or null. templateName is trimmed and matched as a substring.
	 */
	private Criteria getCategoryTemplatesCriteria(Boolean isCatalog, boolean activeOnly, String templateName)
	{
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
				.or(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), null, QueryConstants.EQUAL));
		if (isCatalog != null)
		{
			Criteria kind = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);
			criteria = criteria.and(isCatalog ? kind : kind.or(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), null, QueryConstants.EQUAL)));
		}
		if (activeOnly)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), null, QueryConstants.EQUAL)));
		}
		if (templateName != null && !templateName.trim().isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName.trim(), QueryConstants.CONTAINS, false));
		}
		return criteria;
	}

	private DataObject getCategoryTemplatesDO(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		query.setCriteria(criteria);
		// Sorted by SORTINDEX, then name, so templates sharing an index (such as 0 after a reset)
		// fall back to name order.
		query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Distinct PARENT_SERVICE ids of matching templates, in the order of their first template;
	 * templates of no category are left out.
	 */
	private ArrayList<Long> getCategoryIds(Criteria criteria) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		Iterator rows = getCategoryTemplatesDO(criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.NOT_EQUAL))).getRows("RequestTemplate_List");
		while (rows.hasNext())
		{
			Long id = (Long) ((Row) rows.next()).get("PARENT_SERVICE");
			if (!ids.contains(id))
			{
				ids.add(id);
			}
		}
		return ids;
	}

    /**
     * For each of the SLAs that workflow rules set (RequestWFSLAUpdateAction), how many rules set
     * it; an SLA no rule sets is not in the map.
     */
    public HashMap<Long, Integer> getAssociatedRulesCount(List<Long> slaIds) throws Exception {
        HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
        DataObject actions = DataAccessUtil.getInstance().get("RequestWFSLAUpdateAction", new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "SLAID"), slaIds.toArray(), QueryConstants.IN));
        Iterator rows = actions.containsTable("RequestWFSLAUpdateAction") ? actions.getRows("RequestWFSLAUpdateAction") : java.util.Collections.emptyIterator();
        while (rows.hasNext()) {
            Long slaId = (Long) ((Row) rows.next()).get("SLAID");
            // Counts rows per SLAID: three action rows with SLA 8 give 8 -> 3.
            counts.put(slaId, counts.getOrDefault(slaId, 0) + 1);
        }
        return counts;
    }

    /**
     * The name of the service (ServiceDefinition.NAME); null for an unknown or inactive one.
     */
    public String getServiceName(Long serviceId) throws Exception {
        // Reads the cached active categories, so an inactive one gives null.
        Row r = getActiveServicesDO().getRow("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL));
        return r == null ? null : (String) r.get("NAME");
    }

    /**
     * Every resource question (Questions).
     */
    public DataObject getQuestionDO() throws Exception {
        return DataAccessUtil.getInstance().get("Questions", (Criteria) null);
    }

    /**
     * Whether a question of one of the template's resources has costs on its options.
     */
    public boolean isResourceCostEnabled(Long templateId) throws Exception {
        // Every question is loaded once and looked up per link rather than queried per question;
        // the walk stops at the first cost-enabled one.
        DataObject questionDO = getQuestionDO();
        Iterator resources = getCataLogResourcesDO(templateId).getRows("CatalogResource");
        while (resources.hasNext()) {
            Iterator questions = getCataLogResourceQuestionsDO((Long) ((Row) resources.next()).get("UID")).getRows("Resource_Question");
            while (questions.hasNext()) {
                Row q = questionDO.getRow("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), ((Row) questions.next()).get("QUESTIONID"), QueryConstants.EQUAL));
                if (q != null && Boolean.TRUE.equals(q.get("IS_COST_ENABLED"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The question with its options: Question_Options, or the products (Question_Component_Options
     * with their ComponentDefinition rows) or software (Question_Software_Options with SoftwareList).
     */
    public DataObject getQuestionDOWithOptions(Long questionID) throws Exception {
        DataObject qDO = DataAccessUtil.getInstance().get("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionID, QueryConstants.EQUAL));
        // Each entry: the option table, the table holding the option's details (none for typed
        // options), and that table's key. Product ids are read from PRODUCTID and matched against
        // COMPONENTID.
        String[][] options = {{"Question_Options", null, null}, {"Question_Component_Options", "ComponentDefinition", "COMPONENTID"}, {"Question_Software_Options", "SoftwareList", "SOFTWAREID"}};
        for (String[] option : options) {
            DataObject optDO = DataAccessUtil.getInstance().get(option[0], new Criteria(Column.getColumn(option[0], "QUESTIONID"), questionID, QueryConstants.EQUAL));
            qDO.merge(optDO);
            if (option[1] != null && optDO.containsTable(option[0])) {
                ArrayList ids = new ArrayList();
                Iterator it = optDO.getRows(option[0]);
                while (it.hasNext()) {
                    ids.add(((Row) it.next()).get("SOFTWAREID".equals(option[2]) ? "SOFTWAREID" : "PRODUCTID"));
                }
                // Details of the referenced products or software are merged with one IN query;
                // option tables with no rows are skipped.
                qDO.merge(DataAccessUtil.getInstance().get(option[1], new Criteria(Column.getColumn(option[1], option[2]), ids.toArray(), QueryConstants.IN)));
            }
        }
        return qDO;
    }

    /**
     * Option texts are the map keys, so their stored order follows the map's iteration order;
     * costs are written after the question is saved.
     */
    public Long saveQuestion(String question, String answerType, String referenceBy, boolean isCostEnabled, Map<String, Double> options, boolean isPII) throws Exception {
        Long qID = saveQuestion(question, answerType, referenceBy, new ArrayList(options.keySet()), isPII);
        setQuestionCosts(qID, isCostEnabled, options);
        return qID;
    }

    public Long updateQuestion(Long questionID, String question, String answerType, String referenceBy, boolean isCostEnabled, Map<String, Double> options, boolean isPII) throws Exception {
        // Options are synced first, so the cost pass sees the final option rows.
        Long qID = updateQuestion(questionID, question, answerType, referenceBy, new ArrayList(options.keySet()), isPII);
        setQuestionCosts(qID, isCostEnabled, options);
        return qID;
    }

    /**
     * Marks whether the question's options cost, and writes each text option's cost (by its text).
     */
    private void setQuestionCosts(Long questionID, boolean isCostEnabled, Map<String, Double> options) throws Exception {
        DataObject qDO = getQuestionDOWithOptions(questionID);
        Row qrow = qDO.getRow("Questions");
        qrow.set("IS_COST_ENABLED", isCostEnabled);
        qDO.updateRow(qrow);
        Iterator it = qDO.getRows("Question_Options");
        while (it.hasNext()) {
            Row optRow = (Row) it.next();
            optRow.set("OPTIONSCOST", isCostEnabled ? options.get(optRow.get("OPTIONS")) : null);
            qDO.updateRow(optRow);
        }
        ResourcesUtil.getInstance().update(qDO);
    }

    /**
     * Describes where each kind of answer option is stored. MANUAL options carry their own name
     * and cost, so there is no referenced table. PRODUCT links the option's PRODUCTID to
     * ComponentDefinition.COMPONENTID, and SOFTWARE links SOFTWAREID to SoftwareList.SOFTWAREID,
     * where the name and cost are read. imageEntity is where an option's images are kept.
     */
    public enum OPTIONTYPE {
        MANUAL("Question_Options",null,null,"QUESTIONID","UID","OPTIONS","OPTIONSCOST",ImageUtil.UploadEntity.QUESTION_OPTION),
        PRODUCT("Question_Component_Options","ComponentDefinition","COMPONENTID","QUESTIONID","PRODUCTID","COMPONENTNAME","COST",ImageUtil.UploadEntity.PRODUCT),
        SOFTWARE("Question_Software_Options","SoftwareList","SOFTWAREID","QUESTIONID","SOFTWAREID","SOFTWARENAME","COST",ImageUtil.UploadEntity.SOFTWARE);

        public String optionTable;
        public String refTable;
        public String refPKColumn;
        public String questIdColumn;
        public String idColumn;
        public String nameColumn;
        public String costColumn;
        public ImageUtil.UploadEntity imageEntity;
        
        private OPTIONTYPE(String optionTable, String refTable, String refPKColumn,String questIdColumn,String idColumn,String nameColumn,String costColumn,ImageUtil.UploadEntity imageEntity){
            this.optionTable = optionTable;
            this.refTable = refTable;
            this.refPKColumn = refPKColumn;
            this.questIdColumn = questIdColumn;
            this.idColumn = idColumn;
            this.nameColumn = nameColumn;
            this.costColumn = costColumn;
            this.imageEntity = imageEntity;
            
        }
    }
    

    /**
     * The manual option (Question_Options) of that id, when it belongs to the question; else null.
     */
    public Row getManualOptionRow(Long questionID, Long optionID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Question_Options", "QUESTIONID"), questionID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Question_Options", "UID"), optionID, QueryConstants.EQUAL));
        DataObject optDO = DataAccessUtil.getInstance().get("Question_Options", crit);
        return optDO.containsTable("Question_Options") ? optDO.getFirstRow("Question_Options") : null;
    }

    /**
     * How many options a question of that type may have (GlobalConfig ServiceCatalog / QuestionOptionsLimit_<type>,
     * else QuestionOptionsLimit).
     */
    public int getMaxLimitForQuestionOption(String answerType) throws Exception {
        // The per-type setting comes first (QuestionOptionsLimit_select for a select question),
        // then the general one; a missing or non-numeric value throws NumberFormatException.
        String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("QuestionOptionsLimit_" + answerType, "ServiceCatalog", null);
        if (limit == null) {
            limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("QuestionOptionsLimit", "ServiceCatalog");
        }
        return Integer.parseInt(limit);
    }

    /**
     * The images of an option (their names, comma separated, as stored) as the web paths the API gives.
     */
    public JSONArray getOptionImagesAsArray(ImageUtil.UploadEntity imageEntity, String images, Long optionID) throws Exception {
        JSONArray imagesArray = new JSONArray();
        // ImageUtil turns the stored names into web paths; null gives an empty array.
        String uris = ImageUtil.getInstance().getImagesURIFromName(imageEntity, images, optionID);
        if (uris != null) {
            for (String uri : uris.split(",")) {
                imagesArray.put(uri);
            }
        }
        return imagesArray;
    }

    /**
     * The field and form rules that name the question (a rule field RES_<resource>_<type>_<question> that a
     * rule fires on or tests): with rule_types_associated and a message naming them, or null when none does.
     */
    public JSONObject isQuestionUsedinAnyRule(long questionID) throws Exception {
        // Rule fields of resource questions are named RES_<resource>_<type>_<question>; LIKE finds
        // candidates and the split confirms the last part is this id. Example: RES_12_select_42
        // matches question 42.
        DataObject fieldsDO = DataAccessUtil.getInstance().get("RuleFormField", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), "RES_*_" + questionID, QueryConstants.LIKE));
        ArrayList fieldIDs = new ArrayList();
        Iterator fields = fieldsDO.getRows("RuleFormField");
        while (fields.hasNext()) {
            Row field = (Row) fields.next();
            String[] keys = ((String) field.get("FIELDNAME")).split("_");
            if (keys.length >= 4 && String.valueOf(questionID).equals(keys[keys.length - 1])) {
                fieldIDs.add(field.get("FIELDID"));
            }
        }
        if (fieldIDs.isEmpty()) {
            return null;
        }
        HashSet ruleIDs = new HashSet();
        // Rules whose criteria test one of the fields.
        Iterator criteria = DataAccessUtil.getInstance().get("RuleCriteriaMap", new Criteria(Column.getColumn("RuleCriteriaMap", "FIELDID"), fieldIDs.toArray(), QueryConstants.IN)).getRows("RuleCriteriaMap");
        while (criteria.hasNext()) {
            ruleIDs.add(((Row) criteria.next()).get("RULEID"));
        }
        // Rules that fire on the fields themselves, or whose criteria test them.
        Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "FIELDID"), fieldIDs.toArray(), QueryConstants.IN);
        if (!ruleIDs.isEmpty()) {
            ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIDs.toArray(), QueryConstants.IN));
        }
        ArrayList ruleNames = new ArrayList();
        Iterator rules = DataAccessUtil.getInstance().get("RuleData", ruleCrit).getRows("RuleData");
        while (rules.hasNext()) {
            ruleNames.add(((Row) rules.next()).get("RULENAME"));
        }
        if (ruleNames.isEmpty()) {
            return null;
        }
        JSONObject usedInfo = new JSONObject();
        usedInfo.put("rule_types_associated", new JSONArray().put("field_and_form_rules"));
        usedInfo.put("message", "The question is used in the field and form rules " + ruleNames + "; remove it from them first.");
        return usedInfo;
    }
}
