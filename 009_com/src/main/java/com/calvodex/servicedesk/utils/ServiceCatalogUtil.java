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
import com.calvodex.servicedesk.servicecatalog.Service;

import java.io.File;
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

public class ServiceCatalogUtil {	
	private static Logger logger 						= Logger.getLogger(ServiceCatalogUtil.class.getName());
	private static ServiceCatalogUtil scUtil				= null;
	//SD constants- do not change names used
	public static final String SERVICE_REQUEST_TABLE		= "ServiceReq_";
	public static final String SSERVICE_REQUEST_TABLE		= "SServiceReq_";
	public static final String SERVICE_ARCHIEVE_TABLE		= "ARC_ServiceReq_";	
	public static final String SERVICE_GLOBAL_TABLE 		= "ServiceCatalog_Fields";	//NO I18N	
	public static final String SERVICE_STATUS_ACTIVE		= "ACTIVE";
	public static final String SERVICE_STATUS_INACTIVE	= "INACTIVE";
	
	public final String defaultTemplate     = "Default Request";
	public final String defaultServiceItem ="Default Service Item";	
	public static ArrayList<String> templatesTable        = new ArrayList<String>(2);
	public static ArrayList<String> templatesTable4QC     = new ArrayList<String>(1);
	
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
	 * Sorts option arrays by the name at index 1, ignoring case; null arrays and null names sort
	 * first.
	 */
	public static final Comparator<JSONArray> OPTIONS_NAME_ASC = new Comparator<JSONArray>() {
        @Override
        public int compare(JSONArray option1, JSONArray option2) {
            int ret_zero_value = 0;
            
	    //lhs and rhs are same objects / both are null
	    if (option1 == null && option2 == null) return ret_zero_value;
            
            //one of them is null
	    if ((option1 == null) ^ (option2 == null)) {
                return (option1 == null) ? -1 : 1;
            }
            
            String name1 = null;
            String name2 = null;
            
            // A missing index or a value that is not a String is treated as a null name, not an
            // error.
            try{ name1 = (String)option1.get(1); }catch(Exception ex){}
            try{ name2 = (String)option2.get(1); }catch(Exception ex){}
            
	    //both names are null
	    if (name1 == null && name2 == null) return ret_zero_value;
            
            //one of them is null
	    if ((name1 == null) ^ (name2 == null)) {
                return (name1 == null) ? -1 : 1;
            }
            return name1.compareToIgnoreCase(name2);
        }
    };
	
	static{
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
		if(scUtil ==null){
			ServiceDeskUtil.getInstance();
			scUtil = (ServiceCatalogUtil)ServiceDeskUtil.getUtilClassInstance("SERVICECATALOG_UTIL",null);
			// The lookup may return a registered subclass, and the plain class is the fallback;
			// either way only the first instance is kept and reused.
			if(scUtil ==null){
				scUtil = new ServiceCatalogUtil();
			}
                        // Reordering is switched off once, on the instance being created, so every
                        // later caller sees services sorted by name, not by SORTINDEX, unless the
                        // subclass enables it again.
                        scUtil.disableReorder();
		}
		return scUtil;
	}	
	protected SelectQuery getTemplatesDOSQL(boolean includeDefault,Long serviceID)throws Exception
	{
	     SelectQuery sql = getAllServiceItemsSQL(false);
	     // Templates come back sorted by TEMPLATENAME ascending.
	     sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), Boolean.TRUE));
	     if(!includeDefault){
		     try{
                     // Matches TEMPLATENAME against both default template names; if building this
                     // fails, it is logged and no name filter is applied.
                     Criteria excludeDefaultTemplates = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),new String[]{defaultServiceItem,defaultTemplate},9);
				 sql.setCriteria(excludeDefaultTemplates);
		     }catch(Exception e){
			     logger.log(Level.SEVERE,"Exception while excluding default templates ",e);
			 }
	     }
	     if(serviceID!=null){
		     Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,0);
		     sql.setCriteria(sCrit);
	     }	     
	     return sql;
	
	
	}		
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
	 * Reads only from the active services data, so an inactive or deleted service gives null. The
	 * image name is not copied onto the result.
	 */
	public Service getServiceInfo(Long serviceID) throws Exception
	{
		Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceID, 0);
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
				// A null ISDELETED throws on unboxing; the catch below then returns only the
				// services read before that row.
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
	 * Unlike the list methods, exceptions reach the caller. The HashMap does not keep the query's
	 * name order.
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
		ArrayList tblNames = new ArrayList(2);
		tblNames.add("ServiceDefinition");
		tblNames.add("ServiceDefinitionSort");
		DataObject dob = (DataObject)CacheUtil.getFromCache("ACTIVE_SERVICE_DO");
		// A cached object without the ServiceDefinition table counts as a miss, so callers can
		// always read that table from the result.
		if(dob != null && dob.containsTable("ServiceDefinition")){
			// Under an MSP license the cached object is never returned; every call queries again
			// and overwrites the cache entry.
			ServiceDeskUtil.getInstance();
			if(!ServiceDeskUtil.isMSPLicense()){
				return dob;
			}
		}
		SelectQuery sq = getActiveServiceSQL();
		dob = DataAccessUtil.getInstance().get(sq);
		// The entry is registered against both tables read by the query, ServiceDefinition and
		// ServiceDefinitionSort.
		CacheUtil.addToCache("ACTIVE_SERVICE_DO", dob, tblNames);
		return dob;
	}
	private SelectQuery getActiveServiceSQL() throws Exception
	{
		SelectQuery sq = getAllServiceSQL();
                // Active means STATUS "ACTIVE" and ISDELETED false.
                Criteria crt = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), "ACTIVE", 0,Boolean.FALSE);
                crt = crt.and(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0);
                sq.setCriteria(crt);
		// With reordering on, the order comes from the ServiceDefinitionSort table; otherwise it
		// is by name.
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
		// Joins ServiceDefinitionSort on SERVICEID so SORTINDEX can be selected and sorted on.
		sq.addJoin(new Join("ServiceDefinition","ServiceDefinitionSort",new String[]{"SERVICEID"},new String[]{"SERVICEID"},1));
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
	public String getServiceDescription(Long serviceId)
	{
		Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, 0);
		try
		{
			DataObject dob = getActiveServicesDO();
			Iterator it = dob.getRows("ServiceDefinition", cr);
			String desc = null;
			// If several rows match, the last description wins; an unknown or inactive service
			// gives null.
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
	public ArrayList getServiceImages()
	{
		String rootDir = SDDataManager.getInstance().getRootDir();
		String iconsDirName = rootDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "images" + File.separator + "icons";
		File iconsDir = new File(iconsDirName);
		// listFiles gives null when the directory is missing or unreadable, which yields an empty
		// list.
		File[] imageNames = iconsDir.listFiles();
		ArrayList imageNamesList = new ArrayList(100);//NO OUTPUTSTRING
		if (imageNames != null)
		{
			for (int i = 0; i < imageNames.length; i++)
			{
				// Only regular files directly inside the icons directory are listed;
				// subdirectories are skipped, not searched.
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
		// Stays null when loading fails, so callers must tell null apart from an empty list.
		ArrayList list = null;
		try {
			DataObject dob =  getTemplatesDO();
			// The true flag selects service items; getCommonIncidents passes false for incident
			// templates.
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

	private Criteria getScopingCriteriaForTech(String module) {
		Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<Long>(50);
		String tableName = null;
        String columnName = null;
        Integer scopeCriteriaFor = 0;
        // Only these three modules set the mapping table and column.
        if(module.equals("service") || module.equals("incident") || module.equals("all")){
        	tableName = "TemplateToGroupMapping";
        	columnName = "TEMPLATEID";
        }
        try {
        	ArrayList tableNamesArrayList = new ArrayList();
        	tableNamesArrayList.add(tableName);
        	tableNamesArrayList.add("Queue_Technician");
        	tableNamesArrayList.add("QueueDefinition");
        	long userId = ServiceDeskUtil.getInstance().getUserId();
        	//current technician's scoping is kept in the cache; return it if it exists
        	logger.log(Level.FINE, "---------- S T A R T --------- {0} ## {1}" , new Object[] {System.currentTimeMillis(), new Date().toString()});
        	// Cache keys combine table name and user ID, e.g.
        	// "TemplateToGroupMapping_42_CRITERIA", so each technician gets their own scoping
        	// criteria.
        	scopingCriteria =     (Criteria)CacheUtil.getFromCache(tableName+"_"+userId+"_CRITERIA");
        	logger.log(Level.FINE, "---------- END       --------- {0} ## {1}" , new Object[] {System.currentTimeMillis(), new Date().toString()});
        	if(scopingCriteria != null){
        		return scopingCriteria;
        	}else{
	             logger.log(Level.FINE, "B4 getTechnicianGroupsForLoggedInUser " );
	        	ArrayList<String> validTechnicianGroups = TemplateToGroupUtil.getInstance().getTechnicianGroupsForLoggedInUser();
	        	if(validTechnicianGroups!=null && !validTechnicianGroups.isEmpty()){
	        		logger.log(Level.FINE, "TechnicianGroups size {0}, GroupNames :::: {1}",new Object[]{validTechnicianGroups.size(), validTechnicianGroups.toString()});
	        		
		        	validTemplates = (ArrayList<Long>)CacheUtil.getFromCache(tableName+"_"+userId+"_LIST");
		        	logger.log(Level.FINE, "ValidTemplates $$$$$$$$$$ "+validTemplates);
		        	// An empty cached list is treated as a miss, so a technician whose groups map
		        	// to no templates queries the database on every call.
		        	if(validTemplates!=null && !validTemplates.isEmpty() && validTemplates.size() > 0){
		        		logger.log(Level.FINE, "Valid Templates are fetched from Cache ");
		        		scopingCriteria= constructScopingCriteriaForTemplates(validTemplates);
		        	}else{
		        		logger.log(Level.FINE, "Cache is null >> going to retrieve templates from DB");
		        		validTemplates = new ArrayList<Long>(50);
		        		SelectQuery sqlMapping = new SelectQueryImpl(Table.getTable(tableName));
		        		Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
		        		Column col2 = Column.getColumn(tableName, "MAPPINGID");
	        			// The distinct column keeps the table and column names that are read back
	        			// from the rows below.
	        			col.setColumnName("TEMPLATEID");
			     		col.setColumnAlias("TEMPLATEID");
			     		col.setTableAlias("TemplateToGroupMapping");
	           		  	sqlMapping.addSelectColumn(col);
	           		  	sqlMapping.addSelectColumn(col2);
	           		  	// Only mappings whose QUEUENAME is one of the technician's group names are
	           		  	// read.
	           		  	Criteria mappingCriteria = new Criteria(Column.getColumn(tableName, "QUEUENAME"), validTechnicianGroups.toArray(), 8);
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
		        		
		        		CacheUtil.addToCache(tableName+"_"+userId+"_LIST", validTemplates, tableNamesArrayList);
		        		
		        	}
		        	// Built again from the final list, whether it came from the cache or from the
		        	// database.
		        	scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);

	        	}else{
	        		// With no groups the list is still empty, so the criteria reduce to templates
	        		// with HAS_GROUP false.
	        		logger.log(Level.FINE, "Technician {0} is not associated to any valid support groups and hence the template associated will be {1} " ,  new Object[]{userId , validTemplates});
	        		scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
	        	}
	        	// The criteria are cached against the mapping, queue-technician and
	        	// queue-definition tables.
	        	CacheUtil.addToCache(tableName+"_"+userId+"_CRITERIA", scopingCriteria, tableNamesArrayList);
        	}
	     } catch(Exception e){
	     		// On failure the method returns whatever criteria were built before the exception,
	     		// which may be null.
	     		logger.log(Level.INFO,"Unable to get mapping info");
	     		e.printStackTrace();
	     }
        return scopingCriteria;
	}
	
	
	/**
	 * Builds "template ID in the list, or template has no group". For [5, 9] that is TEMPLATEID
	 * over {5, 9} or'ed with HAS_GROUP false. An empty list gives only the HAS_GROUP part. A null
	 * ID in the list throws when unboxed.
	 */
	private Criteria constructScopingCriteriaForTemplates(ArrayList<Long> validTemplates) {
		logger.log(Level.FINE,"inside constructScopingCriteria ");
		Criteria scopingCriteria = null;
		logger.log(Level.FINE,"validTemplates for tech  from cache are "+validTemplates);
		if(validTemplates.size()>0){
			long vTemplates[] = new long[validTemplates.size()];
			for(int i =0;i< validTemplates.size();i++){
				vTemplates[i]= ((Long)validTemplates.get(i)).longValue();
			}
			scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, 8);
		}
		Criteria grpCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), Boolean.FALSE, 0);
		if(scopingCriteria!=null){
        	scopingCriteria = scopingCriteria.or(grpCriteria);
        }else{
        	scopingCriteria = grpCriteria;
        }
		logger.log(Level.FINE, "Returning the scoping criteria for Tech {0}", new Object[]{scopingCriteria});
		return scopingCriteria;
	}
	
}
