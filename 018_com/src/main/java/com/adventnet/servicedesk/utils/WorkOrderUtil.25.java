package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds cached JSON models mapping sites to groups and technicians, and keeps report column
 * details in line with ColumnAliases.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns site ID to [site name, {group ID: [group name, {}]}]. The model is built once and
     * cached under SITE_GRP_MODEL.
     */
    public JSONObject getSiteGroupModel() throws Exception{
    	logger.log(Level.FINE,"1--->getSiteGroupModel"+System.currentTimeMillis());
    	
    	ArrayList <String> tableList = new ArrayList<String>();
        tableList.add("SiteDefinition");
        tableList.add("SDOrganization");
        tableList.add("QueueDefinition");
        tableList.add("SiteConfigSettings");
    	JSONObject siteGrpJSON = null;
    	siteGrpJSON = (JSONObject)CacheUtil.getFromCache("SITE_GRP_MODEL", tableList, true);
    	
    	if(siteGrpJSON == null){
    	synchronized(this){
    	// Read again under the lock so a thread that waited does not rebuild a model another
    	// thread has just cached. The lock is this instance, so separate instances can still build
    	// at the same time.
    	siteGrpJSON = (JSONObject)CacheUtil.getFromCache("SITE_GRP_MODEL", tableList, true);
    	if(siteGrpJSON == null){
    		SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SDOrganization"));
    		Join sitedef = new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, 2);
    		siteSQL.addJoin(sitedef);
    		siteSQL.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
    		siteSQL.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
    		siteSQL.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
    		siteSQL.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),Boolean.FALSE,0));
    		
    		Join queueJoin = new Join("SiteDefinition", "QueueDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
    		siteSQL.addJoin(queueJoin);
    		siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
    		siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
    		siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
    		siteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),Boolean.TRUE));
    		
    		DataObject siteDO = DataAccess.get(siteSQL);
    		logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
    		
    		// Groups that belong to no site
    		SelectQuery groupSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
    		groupSQL.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
    		groupSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),Boolean.TRUE));
    		groupSQL.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,0));
    		DataObject groupDO = DataAccess.get(groupSQL);
    		siteGrpJSON = new JSONObject();
        	String defaultOption="-- Select Site --";
        	JSONObject allGrpJSON = new JSONObject();
        	ArrayList allGrpArray = new ArrayList();
        	Iterator allGrpIter = groupDO.getRows("QueueDefinition");
        	while(allGrpIter.hasNext()){
        		Row grpRow = (Row)allGrpIter.next();
            	Long gKey =(Long) grpRow.get("QUEUEID");
            	String gValue =(String) grpRow.get("QUEUENAME");
            	ArrayList grpArray = new ArrayList();
            	grpArray.add(gValue);
            	grpArray.add(new JSONObject());
            	allGrpJSON.put(gKey.toString(), new JSONArray(grpArray));
        	}
        	allGrpArray.add(defaultOption);
        	allGrpArray.add(allGrpJSON);
        	// Key "0" holds the groups with no site, labelled with the select prompt. Each group
        	// value is a [name, {}] pair.
        	siteGrpJSON.put("0", allGrpArray);  	  
        	
        	
        	logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
    		// Without site rows the cached model holds only the "0" entry.
    		if(siteDO!=null && siteDO.containsTable("SiteDefinition")){
    			Hashtable siteIDName= new Hashtable();
    			Iterator siteIter = siteDO.getRows("SDOrganization");
    			while(siteIter.hasNext()){
    				Row siteRow = (Row)siteIter.next();
    				Long gKey =(Long) siteRow.get("ORG_ID");
    				String gValue =(String) siteRow.get("NAME");
    				siteIDName.put(gKey, gValue);
    			}
    			ArrayList refSites = AdminOperationalUtil.getInstance().getPureReferedSites(4);
    			
    			Criteria refCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, 1);
    			if(refSites != null && refSites.size() >0){
    				refCriteria = refCriteria.or(new Criteria(Column.getColumn("QueueDefinition","SITEID"), refSites.toArray(), 9));
    			}
    			Iterator grpIter = siteDO.getRows("QueueDefinition",refCriteria);
    			
    			
    			Hashtable siteGroupHash = new Hashtable();
    			while(grpIter.hasNext()){
    				Row grpRow = (Row)grpIter.next();
    				Long sKey = (Long)grpRow.get("SITEID");
    				Long gKey = (Long)grpRow.get("QUEUEID");
    				String gValue =(String)grpRow.get("QUEUENAME");
    				if(siteGroupHash.get(sKey) != null){
    					ArrayList grpArray = new ArrayList();
        				grpArray.add(gValue);
        				grpArray.add(new JSONObject());
    					((JSONObject)siteGroupHash.get(sKey)).put(gKey.toString(), grpArray);
    				}
    				else{
    					JSONObject grpJSON = new JSONObject();
    					ArrayList grpArray = new ArrayList();
        				grpArray.add(gValue);
        				grpArray.add(new JSONObject());
    					grpJSON.put(gKey.toString(), grpArray);
    					siteGroupHash.put(sKey, grpJSON);
    				}
    			
    			}
    			logger.log(Level.FINE,"3--->"+System.currentTimeMillis());
    			
    			
    			Enumeration e = siteGroupHash.keys();
    			
    			
    			while(e.hasMoreElements()){	
    				Object id = e.nextElement();
    				ArrayList tmpList = new ArrayList();
    				// The site name comes from the SDOrganization rows of the same joined query.
    				tmpList.add(siteIDName.get(id));
    				tmpList.add((JSONObject)siteGroupHash.get(id));
    				siteGrpJSON.put(id.toString(), tmpList);
    				
    			}
    			// Referred sites are marked with -1 instead of their own groups
    			for(int i=0;i<refSites.size();i++){
    				ArrayList tmpList = new ArrayList();
    				tmpList.add(siteIDName.get(refSites.get(i)));
    				tmpList.add(new Long("-1"));
    				siteGrpJSON.put(refSites.get(i).toString(), tmpList);
    			}
    		
    		}
    		logger.log(Level.FINE,"3--->getSiteGroupModel"+System.currentTimeMillis());
    		CacheUtil.addToCache("SITE_GRP_MODEL", siteGrpJSON, tableList);
    		}
    	}
    	}
    	
    	logger.log(Level.FINE, "SITE_GRP_MODEL : {0}",new Object[]{siteGrpJSON.toString(4)});
    	
    	return siteGrpJSON;
    }
    
    /**
     * Returns site ID to a list of active technician IDs, cached under SITE_TECH_MODEL.
     */
    public JSONObject getSiteTechModel() throws Exception{
    	
    	ArrayList<String> tableList= new ArrayList<String>();
    	tableList.add("SiteDefinition");
    	tableList.add("HelpDeskCrew");
    	tableList.add("UserSiteMapping");
    	tableList.add("SiteConfigSettings");
    	
    	JSONObject siteTechJSON = null;
    	siteTechJSON = (JSONObject)CacheUtil.getFromCache("SITE_TECH_MODEL", tableList, true);
    	if(siteTechJSON == null){
    	synchronized(this){
    	siteTechJSON = (JSONObject)CacheUtil.getFromCache("SITE_TECH_MODEL", tableList, true);
    	if(siteTechJSON == null){
    	
            ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
            logger.log(Level.FINE,"1--->getSiteTechModel {0}",System.currentTimeMillis());
            
            siteTechJSON = new JSONObject();
            ArrayList techArray1 = new ArrayList();
            Map allTechs = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(null, false);
            allTechs = HdServiceDeskUtil.getInstance().getSortedMap(allTechs);
        	Iterator allTechIter = allTechs.keySet().iterator();
            while(allTechIter.hasNext()){
        	    Long tKey = (Long)allTechIter.next();
        	    techArray1.add(tKey);
            }
            // Key "0" lists every technician ID in the order returned by getSortedMap.
            siteTechJSON.put("0", techArray1);
          
            logger.log(Level.FINE,"3--->getSiteTechModel {0}",System.currentTimeMillis());
            
            Hashtable siteTechHash = new Hashtable();
            
        	ArrayList allTechList =  new ArrayList<Long>((ServiceDeskUtil.getInstance().getAllTechnicianAsTree()).keySet());
        	
        	// Both calls add into the same hash, appending to a site's list when one already
        	// exists.
        	updateSiteTechList(SiteUtil.getInstance().getCopyDefaultSettingsSites(7), siteTechHash,allTechList);
        	updateSiteTechList(SiteUtil.getInstance().getCustomDefaultSettingsSites(7), siteTechHash,allTechList);
        	
    		Enumeration e = siteTechHash.keys();
    		while(e.hasMoreElements()){
    			Object id = e.nextElement();
    			List techList = (ArrayList)siteTechHash.get(id);
    			siteTechJSON.put(id.toString(), techList);
    			
    		}
    		// Written last, so a referred site's [-1] replaces any technician list built above for
    		// it.
    		for(int i=0;i<referedSites.size();i++){
				ArrayList techList = new ArrayList();
    			techList.add(new Long("-1"));
    			siteTechJSON.put(referedSites.get(i).toString(), techList);
			}
    		
    		logger.log(Level.FINE,"4--->getSiteTechModel {0}",System.currentTimeMillis());
    		CacheUtil.addToCache("SITE_TECH_MODEL", siteTechJSON, tableList);
    		}
    	}
    	}
        return siteTechJSON;
    }

    /**
     * Fills siteTechList in place, mapping site ID to a list of user IDs and skipping users not in
     * activeTechList. sites must not be null.
     */
    private void updateSiteTechList(ArrayList sites, Hashtable siteTechList,ArrayList activeTechList) throws Exception{
    	SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		Join j = new Join("SiteDefinition", "UserSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
		siteSQL.addJoin(j);
		siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
		siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
		
		Criteria crit = new Criteria(
                Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE,
                0);
		crit = crit.and(new Criteria(
                Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(),
                8));
		siteSQL.setCriteria(crit);
		Connection conn= null;
    	DataSet userSitesSet = null;
    	try {
    		conn = DBUtilities.getInstance().getConnection("SiteTechModel");		
    		userSitesSet = RelationalAPI.getInstance().executeQuery(siteSQL, conn);
    		while (userSitesSet.next()){
    			Long sKey = (Long)userSitesSet.getValue("SITEID");
    			Long sValue = (Long)userSitesSet.getValue("USERID");
    			// Only active technicians are listed
    			if(!activeTechList.contains(sValue)){
    				continue;
    			}
    			if(siteTechList.get(sKey) != null){
    				ArrayList temp = (ArrayList)siteTechList.get(sKey);
    				temp.add(sValue);
    			}
    			else{
    				ArrayList temp = new ArrayList();
    				temp.add(sValue);
    				siteTechList.put(sKey, temp);
    			}
    		
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}finally{
    		// The data set is closed before the connection it was read from.
    		if(userSitesSet != null){
    			userSitesSet.close();
    		}
    		if(conn != null){
    			conn.close();
    		}
    	}
    }
    
    public JSONObject getTechID_NameModel() throws Exception{
    	Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
        JSONObject techid_NameJson = new JSONObject();
        
        Enumeration e = hash.keys();
    	while(e.hasMoreElements()){	
			Object id = e.nextElement();
			Object name = hash.get(id);
			ArrayList techArray = new ArrayList();
			// Pairs here are [{}, name], the reverse of the [name, {}] group pairs in
			// getSiteGroupModel.
			techArray.add(new JSONObject());
			techArray.add(name);
			techid_NameJson.put(id.toString(), techArray);
		}
		return techid_NameJson;
    }
    
	public HashMap getColumnDetailsForFilter(Integer moduleId, Locale locale)throws Exception
	{
		// LinkedHashMap keeps the row order of the cached DataObject.
		HashMap hash = new LinkedHashMap();
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache( moduleId, tableName , true );
		if(dObj == null){
			// On a cache miss the report column details are first brought in line with
			// ColumnAliases in the database. Only then are they loaded and cached for this module.
			updateAdditionalFields();
			dObj = getAvailableColumnForFilter(moduleId,null, locale);
			CacheManager.getCacheRepository().addToCache(moduleId, (Object)dObj, tableName);
		}

		if(dObj.containsTable("ReportColumnDetails"))
		{
			Iterator it = dObj.getRows("ReportColumnDetails");
			Row userRow = null;
			String col_id = null;
			String disp_name=null;
			SDResourceBundle bnd = new SDResourceBundle(locale);
			while(it.hasNext())
			{
				userRow = (Row)it.next();
				col_id = userRow.get("COLUMN_ID").toString();
				disp_name = userRow.get("DISPLAY_NAME").toString();
				// Keep the raw name when no localized text exists
				try{
					disp_name = bnd.getString(disp_name);
				}
				catch(Exception e){

				}
				
				hash.put(col_id,disp_name);
			}
		}

		return hash;
	}
	
	/**
	 * Adds or updates a detail row for each alias, then deletes details whose column no longer has
	 * an alias.
	 */
	private void updateAdditionalFields() throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases","*"));
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ColumnAliases"))
		{
			Iterator it = dObject.getRows("ColumnAliases");
			Row userRow = null;
			while(it.hasNext())
			{
				userRow = (Row)it.next();
				// The fourth argument is ADMINLABEL, which addORUpdate takes as dType and searches
				// for type words. ALIASNAME becomes the display name.
				addORUpdate((String)userRow.get("TABLENAME"),(String)userRow.get("COLUMNNAME"),(String)userRow.get("ALIASNAME"),(String)userRow.get("ADMINLABEL"),(String)userRow.get("FIELD_TYPE"));
			}
		}
		updateRemovedAdditionalFields();
	}
	
	private void updateRemovedAdditionalFields() throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases","TABLENAME"));
		sql.addSelectColumn(new Column("ColumnAliases","COLUMNNAME"));
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		ArrayList tables = new ArrayList();
		if(dObject.containsTable("ColumnAliases"))
		{
			Iterator it = dObject.getRows("ColumnAliases");
			Row userRow = null;
			String tableName = null;
			while(it.hasNext())
			{
				userRow = (Row)it.next();
				tableName = userRow.get("TABLENAME").toString();
				if(!tables.contains(tableName))
				{
					tables.add(tableName);
				}
			}
		}
		int size = tables.size();
		if(size >0)
		{
			String tableName = null;
			// Only tables that still have at least one alias are revisited, so details of a table
			// whose last alias is gone are not removed here.
			for(int i=0;i<size;i++)
			{
				tableName = (String)tables.get(i);
				sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
				sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_ID"));
				sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_NAME"));
				
				String[] bs1 = { "SUBMODULE_ID" };
				Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, bs1, 2);
				sql.addJoin(join1);
				
				Criteria cri = new Criteria(new Column("ReportSubModules","TABLE_NAME"),tableName,0);
				sql.setCriteria(cri);
				dObject = DataAccessUtil.getInstance().get(sql);
				if(dObject.containsTable("ReportColumnDetails"))
				{
					Iterator it = dObject.getRows("ReportColumnDetails");
					Row userRow = null;
					while(it.hasNext())
					{
						userRow = (Row)it.next();
						// Every detail row of a submodule on an aliased table is deleted unless
						// ColumnAliases lists that table and column. This includes columns that
						// never had an alias.
						if(isColumnRemoved(tableName,(String)userRow.get("COLUMN_NAME")))
						{
							ResourcesUtil.getInstance().getPersistenceRemote().delete(userRow);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * True when ColumnAliases has no row for this table and column.
	 */
	private boolean isColumnRemoved(String tableName,String columnName)throws Exception
	{
		Criteria cri = new Criteria(new Column("ColumnAliases","TABLENAME"),tableName,0);
		cri = cri.and(new Column("ColumnAliases","COLUMNNAME"),columnName,0);
		
		DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases",cri);
		
		if(dObj.size("ColumnAliases") >0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void addORUpdate(String tableName,String columnName,String displayName,String dType,String fieldType) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(new Table("ReportSubModules"));
		sql.addSelectColumn(new Column("ReportSubModules","SUBMODULE_ID"));
		sql.addSelectColumn(new Column("ReportSubModules","TABLE_NAME"));
		
		Criteria cri = new Criteria(new Column("ReportSubModules","TABLE_NAME"),tableName,0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportSubModules"))
		{
			Iterator it = dObject.getRows("ReportSubModules");
			Row row = null;
			DataObject dObj = null;
			// One row is updated or inserted per submodule mapped to this table, so a table shared
			// by several submodules gets a detail row in each.
			while(it.hasNext())
			{
				row = (Row)it.next();
				Criteria criteria = new Criteria(new Column("ReportColumnDetails","SUBMODULE_ID"),row.get("SUBMODULE_ID"),0);
				criteria = criteria.and(new Column("ReportColumnDetails","COLUMN_NAME"),columnName,0);
				dObj = DataAccessUtil.getInstance().get("ReportColumnDetails",criteria);
				if(dObj.containsTable("ReportColumnDetails") && dObj.size("ReportColumnDetails") > 0)
				{
					Row row1 = dObj.getFirstRow("ReportColumnDetails");
					row1.set("DISPLAY_NAME",displayName);
					// Matching is by substring, so any label containing "Text Field" counts. On
					// update only text fields get DATA_TYPE and PICKSTATUS rewritten; other types
					// keep their stored values.
					if(dType.indexOf("Text Field")>=0){
						row1.set("DATA_TYPE", new Long(4L));
						if(fieldType.indexOf("Pick List") >=0)
							row1.set("PICKSTATUS", Boolean.TRUE);
						else
							row1.set("PICKSTATUS", Boolean.FALSE);
						
					}
					dObj.updateRow(row1);
					ResourcesUtil.getInstance().update(dObj);
				}
				else
				{
					// Cost fields are only ever updated, never inserted.
					if(dType.indexOf("Cost Field")<0){
						DataObject DO = DataAccessUtil.getInstance().constructDataObject();
						Row row1 = new Row("ReportColumnDetails");
						row1.set("SUBMODULE_ID", row.get("SUBMODULE_ID"));
						row1.set("COLUMN_NAME",columnName);
						row1.set("DISPLAY_NAME",displayName);
						row1.set("DISPLAY_STATUS",new Boolean(true));
						row1.set("MAP2SUBMODULE",new Long(-1L));
						// A label matching none of these leaves DATA_TYPE unset. Numeric and
						// Decimal get the same value, and PICKSTATUS is set only when true.
						if(dType.indexOf("Text Field")>=0){
							row1.set("DATA_TYPE",new Long(4L));
							if(fieldType.indexOf("Pick List") >=0)
								row1.set("PICKSTATUS", new Boolean(true));
						}
						else if(dType.indexOf("Numeric Field") >=0)
						{
							row1.set("DATA_TYPE", new Long(3L));
						}
						else if(dType.indexOf("Date") >=0)
						{
							row1.set("DATA_TYPE", new Long(6L));
						}
						else if(dType.indexOf("Decimal") >=0)
						{
							row1.set("DATA_TYPE", new Long(3L));
						}

						DO.addRow(row1);

						ResourcesUtil.getInstance().add(DO);
					}
				}
			}
		}
	}
	
	/**
	 * Returns "FIXED_LENGTH,ONLY_NUMERIC" for the matching alias, for example "10,true". An empty
	 * buffer means no row matched, and a null column appends as "null".
	 */
	public StringBuffer getNumericAdditionalFieldLength(String columnName, String aliasName)throws Exception
	{
		StringBuffer fixedLength = new StringBuffer();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases","COLUMNALIASESID"));
		sql.addSelectColumn(new Column("ColumnAliases","FIXED_LENGTH"));
		sql.addSelectColumn(new Column("ColumnAliases","ONLY_NUMERIC"));
		
		Column column1 = new Column("ColumnAliases","COLUMNNAME");
		Criteria cri = new Criteria(column1,columnName,0);
		Column column2 = new Column("ColumnAliases","ALIASNAME");
		cri = cri.and(column2,aliasName,0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ColumnAliases"))
		{
			Iterator it = dObject.getRows("ColumnAliases");
			while(it.hasNext())
			{
				// Rows are joined with no separator, so two matches give "10,true5,false".
				Row userRow = (Row)it.next();
				fixedLength.append(userRow.get("FIXED_LENGTH"));
				fixedLength.append(",");
				fixedLength.append(userRow.get("ONLY_NUMERIC"));
			}
		}

		return fixedLength;
	}
}
