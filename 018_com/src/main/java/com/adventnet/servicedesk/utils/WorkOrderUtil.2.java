package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds id-to-name Hashtables for service desk lookup tables. Most of them are cached through
 * CacheManager under a fixed key and registered with the table they read.
 */
public class WorkOrderUtil {

	private static DBUtilities dbUtils = null;


	private static Logger
	logger=Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Logs a failed work order update. For one error code, it also puts a warning listing the
	 * mandatory close fields into the session. updateExp is never rethrown.
	 */
	public void requestNotCompleted(String requestID,HttpServletRequest request, ServiceDeskException updateExp) throws Exception{


			SDResourceBundle bnd = null;
			boolean statusUpdationFailed = true;
			bnd=new SDResourceBundle(request);
			logger.log(Level.SEVERE,"update of workorder {0}failed. {1}",new Object[]{requestID, updateExp.getMessage()});
			int errCode = updateExp.getErrorCode();
			// Only error code 20210 builds a user warning. Any other code is only logged above.
			if( 20210 == errCode)
			{
				ResultObject resultObj = updateExp.getResultObj();
				// resultObj and its MANDATORY_CLOSE_FIELDS list must both be non-null here. Either
				// being null throws NullPointerException at its next dereference.
				ArrayList manCloseFields = (ArrayList)resultObj.getAttribute("MANDATORY_CLOSE_FIELDS");
				String message = ResourcesUtil.getInstance().getResourceBundle( request ).getString("sdp.request.close.failuremsg");
				Object[] t = (Object[]) manCloseFields.toArray();
				// Each known field key is replaced by its localized label. Unknown keys are
				// appended as they stand.
				for (int j=0; j < t.length; j++)
				{
					if (t[j].toString().equals("mode"))
					{
						t[j] = bnd.getString("sdp.requests.common.mode");
					}
					else if (t[j].equals("level"))
					{
						t[j] = bnd.getString("sdp.requests.common.level");
					}
					else if (t[j].equals("technician"))
					{
						t[j] = bnd.getString("sdp.requests.common.technician");
					}
					else if(t[j].equals("group"))
					{
						t[j] = bnd.getString("sdp.requests.common.queue");
					}
					else if (t[j].equals("category"))
					{
						t[j] = bnd.getString("sdp.requests.common.category");
					}
					else if (t[j].equals("subcategory"))
					{
						t[j] = bnd.getString("sdp.common.subcategory");
					}
					else if (t[j].equals("item"))
					{
						t[j] = bnd.getString("sdp.common.item");
					}
					else if (t[j].equals("priority"))
					{
						t[j] = bnd.getString("sdp.requests.common.priority");
					}

					else if (t[j].equals("description"))
					{
						t[j] = bnd.getString("sdp.requests.common.desc");
					}
					else if (t[j].equals("resolution"))
					{
						t[j] = bnd.getString("sdp.requests.viewrequest.resolution");
					}
					else if (t[j].equals("timespent"))
					{
						t[j] = bnd.getString("sdp.requests.viewrequest.timespent");
					}
					else if (t[j].equals("urgency"))
					{
						t[j] = bnd.getString("sdp.itil.common.urgency");
					}

					else if (t[j].equals("impact"))
					{
						t[j] = bnd.getString("sdp.problem.impact");
					}
					else if (t[j].equals("requestType"))
					{
						t[j] = bnd.getString("sdp.requests.common.requesttype");
					}
					else if (t[j].equals("CloseComment"))
					{
						t[j] = bnd.getString("sdp.problem.impact");
					}
					else if (t[j].equals("tasks"))
					{
					    t[j] = bnd.getString("sdp.admin.task.title");
					}
					// For example, fields ["mode","foo"] yield the failure message, then the
					// localized mode label, ", ", and "foo". An empty list leaves the message
					// unchanged, and it is still added as a warning.
					message = message + t[j].toString();
					// The separator goes only between entries, so the message never ends with ",
					// ".
					if (j < t.length-1)
					{
						message = message + ", ";
					}
				}
				HdServiceDeskUtil.addWarningMessageToSession (request, message);
			}

	}


	public Hashtable replyTemplateDefinition() throws Exception {

		String tablename = "ReplyTemplate";
		Table.getTable(tablename);

		// This is cached under "REPLYTEMPLATE_" and registered against the ReplyTemplate table. On
		// a miss, only templates with INACTIVE false are loaded.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("REPLYTEMPLATE_");

		if(hash == null)
		{
			Criteria c =new Criteria(Column.getColumn(tablename,"INACTIVE"),"false",0);
			hash = dbUtils.getKeyValueListAsHashtable(tablename,c,"TEMPLATEID","TEMPLATENAME");

			List tableNames = new ArrayList();
			tableNames.add(tablename);

			CacheManager.getCacheRepository().addToCache("REPLYTEMPLATE_",hash,tableNames);

			logger.log(Level.FINE," replyTemplateDefinition : "+hash);
		}
		return hash;
	}

	/**
	 * These overloads fill in tmplId null and then selectAll true.
	 */
	public Hashtable templateDefinition() throws Exception{
		return templateDefinition(null);
	}
	public Hashtable templateDefinition(Long tmplId) throws Exception {
        return templateDefinition(tmplId, true);
    }
	public Hashtable templateDefinition(Long tmplId, boolean selectAll) throws Exception {

		// A catalog template gets an empty table, and the template query is skipped entirely.
		if(tmplId!=null && ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId)){
			return new Hashtable();
		}
		DataObject daob = ServiceCatalogUtil.getInstance().getTemplatesDO();


		Criteria crit = ServiceCatalogUtil.getInstance().getTemplatesCriteria(null,true,selectAll,false);

		String userType = ServiceDeskUtil.getInstance().getUserType();
		// getUserType() must not return null, or equals throws NullPointerException. Requesters
		// see only templates with SHOWTOREQUESTER true, ANDed onto any criteria already built.
		if( userType.equals("Requester") ){
			if(crit == null){
				crit = new Criteria(Column.getColumn("RequestTemplate_List","SHOWTOREQUESTER"),Boolean.TRUE,0);
			}else{
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List","SHOWTOREQUESTER"),Boolean.TRUE,0));
			}

		}

		// This result is not cached; the rows are filtered from getTemplatesDO() on every call.
		Iterator iter = daob.getRows("RequestTemplate_List",crit);

		Hashtable hash = new Hashtable();

		while(iter.hasNext()){
			Row row = (Row)iter.next();
			hash.put(row.get("TEMPLATEID"),row.get("TEMPLATENAME"));
		}
		HdServiceDeskUtil.getInstance().getSortedHash(hash);
		if(tmplId != null ){
    		if(hash.get(tmplId)==null){
    			hash = this.getDeletedDefinition(hash,"RequestTemplate_List","TEMPLATEID","TEMPLATENAME",tmplId);
    		}
    	}
    	logger.log(Level.FINE," templatedefinition : "+hash);

    	return hash;
    }

  public Hashtable resolutionTemplateDefinition() throws Exception {

    	// This is cached under the key "ResolutionTemplate" and registered against that table.
    	// Only templates with INACTIVE false are loaded.
    	Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");

    	if(hash == null)
    	{
			Criteria cr =new Criteria(Column.getColumn("ResolutionTemplate","INACTIVE"),Boolean.valueOf(false),0);
			hash = dbUtils.getKeyValueListAsHashtable("ResolutionTemplate",cr,"TEMPLATEID","TEMPLATENAME");

			HdServiceDeskUtil.getInstance().getSortedHash(hash);

			List tableNames = new ArrayList();
			tableNames.add("ResolutionTemplate");

			CacheManager.getCacheRepository().addToCache("ResolutionTemplate",hash,tableNames);

			logger.log(Level.FINE," Resolutiontemplate Definition : "+hash);
    	}
		return hash;
	}
	public Hashtable levelDefinition() throws Exception{
    	return levelDefinition(null);
    }
    public Hashtable levelDefinition(Long levelID) throws Exception{
    	List tableNames = new ArrayList();
    	tableNames.add("LevelDefinition");
    	Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES",tableNames,true);


    	if(hash == null)
    	{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
    		sql.addSelectColumn(Column.getColumn("LevelDefinition","LEVELNAME"));
    		sql.addSelectColumn(Column.getColumn("LevelDefinition","LEVELID"));
    		// Only levels with ISDELETED false are cached under "LEVEL_NAMES"; levels have no
    		// selectAll variant.
    		sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition","ISDELETED"),Boolean.FALSE,0));
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

    		Iterator iter = dataObject.getRows("LevelDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();
    			hash.put(row.get("LEVELID"),row.get("LEVELNAME"));
    		}
    		CacheManager.getCacheRepository().addToCache("LEVEL_NAMES",hash,tableNames);
    	}
    	// An id missing from the cached map is resolved through getDeletedDefinition, which
    	// replaces the returned map.
    	if(levelID != null ){
    		if(hash.get(levelID)==null){
    			hash = this.getDeletedDefinition(hash,"LevelDefinition","LEVELID","LEVELNAME",levelID);
    		}
    	}
    	logger.log(Level.FINE," LevelDefinition : "+hash);

    	return hash;
    }
    public Hashtable categoryDefinition() throws Exception {
		return categoryDefinition(null);
	}

	public Hashtable categoryDefinition(Long catID) throws Exception {

		// This defaults to selectAll false, so only rows with ISDELETED false are loaded.
		// templateDefinition defaults to true instead.
		return categoryDefinition(catID,false);
	}
	public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("CategoryDefinition");
		// selectAll is part of the key, so the list with deleted categories
		// ("CATEGORY_NAMES_true") and the list without them ("CATEGORY_NAMES_false") are cached
		// apart. Dropping the suffix would let one variant answer for the other.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_"+selectAll,tableNames,true);


        if(hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            if(!selectAll){
            	sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            Iterator iter = dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
            }
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
		// An id missing from the map is passed to getDeletedDefinition, and its result replaces
		// the map returned to the caller. A null id skips this step. The check runs after the
		// cache lookup, so it applies on hits and misses alike.
		if(catID != null ){
    		if(hash.get(catID)==null){
    			hash = this.getDeletedDefinition(hash,"CategoryDefinition","CATEGORYID","CATEGORYNAME",catID);
    		}
    	}
		logger.log(Level.FINE," CategoryDefinition : "+hash);

		return hash;
	}

  public Hashtable taskTemplateDefinition() throws Exception {

  	// This is cached under the key "TaskTemplate" and registered against that table. Only
  	// templates with INACTIVE false are loaded.
  	Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("TaskTemplate");

  	if(hash == null)
  	{
			Criteria cr =new Criteria(Column.getColumn("TaskTemplate","INACTIVE"),Boolean.valueOf(false),0);
			hash = dbUtils.getKeyValueListAsHashtable("TaskTemplate",cr,"TEMPLATEID","TEMPLATENAME");
			HdServiceDeskUtil.getInstance().getSortedHash(hash);

			List tableNames = new ArrayList();
			tableNames.add("TaskTemplate");

			CacheManager.getCacheRepository().addToCache("TaskTemplate",hash,tableNames);

			logger.log(Level.FINE," Tasktemplate Definition : "+hash);
  	}
		return hash;
	}

 /**
  * These overloads fill in subCatID null and then selectAll false.
  */
 public Hashtable subCategoryDefinition() throws Exception {
		return subCategoryDefinition(null);
	}
	public Hashtable subCategoryDefinition(Long subCatID) throws Exception {

		return subCategoryDefinition(subCatID,false);
	}
	public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("SubCategoryDefinition");
		// The key carries selectAll for the same reason as in categoryDefinition.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_"+selectAll,tableNames,true);


		if(hash == null)
		{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
    		if(!selectAll){
            	sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.FALSE,0));
            }
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

    		Iterator iter = dataObject.getRows("SubCategoryDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();
    			hash.put(row.get("SUBCATEGORYID"),row.get("NAME"));
    		}
    		CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_"+selectAll,hash,tableNames);
		}
		if(subCatID != null ){
    		if(hash.get(subCatID)==null){
    			hash = this.getDeletedDefinition(hash,"SubCategoryDefinition","SUBCATEGORYID","NAME",subCatID);
    		}
    	}
		logger.log(Level.FINE," SubCategoryDefinition : "+hash);

		return hash;
	}
 /**
  * These overloads fill in itemID null and then selectAll false.
  */
 public Hashtable itemDefinition() throws Exception {
	return itemDefinition(null);
	}
	public Hashtable itemDefinition(Long itemID) throws Exception {

		return itemDefinition(itemID,false);
	}
	public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("ItemDefinition");
		// The key carries selectAll, keeping the deleted-inclusive and active-only item lists
		// apart.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_"+selectAll,tableNames,true);


		if(hash == null)
		{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
    		if(!selectAll){
            	sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.FALSE,0));
            }
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

    		Iterator iter = dataObject.getRows("ItemDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();
    			hash.put(row.get("ITEMID"),row.get("NAME"));
    		}
    		CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_"+selectAll,hash,tableNames);
		}
		if(itemID != null ){
    		if(hash.get(itemID)==null){
    			hash = this.getDeletedDefinition(hash,"ItemDefinition","ITEMID","NAME",itemID);
    		}
    	}
		logger.log(Level.FINE," ItemCategoryDefinition : "+hash);

		return hash;
	}


	//for popupitem
	public Hashtable popupItemDefinition() throws Exception {



		// The cache entry is registered against ItemDefinition only, although its values also
		// carry subcategory and category names.
		List tableNames = new ArrayList();
		tableNames.add("ItemDefinition");
		// This key has no selectAll suffix, so it never collides with itemDefinition's
		// "ITEM_CATEGORY_NAMES_true" and "ITEM_CATEGORY_NAMES_false" entries, whose values are
		// plain names rather than paths.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES",tableNames,true);


		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","SUBCATEGORYID"));
    		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.FALSE,0));

    		Join join = new Join("ItemDefinition","SubCategoryDefinition",new String[]{"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},2);
    		Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},2);
    		sql.addJoin(join);

    		sql.addJoin(join1);
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));

    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
    		Iterator iter = dataObject.getRows("ItemDefinition");
    		dataObject.getRows("SubCategoryDefinition");
    		dataObject.getRows("CategoryDefinition");

    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();

    			Object subCategoryid = row.get("SUBCATEGORYID");
    			Criteria criteria1 = new   Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"), subCategoryid, 0);

    			String subCategory=(String)dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");
    			Object Categoryid=dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");
    			Criteria criteria2 = new   Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"), Categoryid, 0);
    			Object Category=(Object)dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");

    			// The value is a path joined by ">>". For example, item "Mouse" under subcategory
    			// "Peripherals" in category "Hardware" gives "Mouse>>Peripherals>>Hardware".
    			hash.put(row.get("ITEMID"),row.get("NAME")+">>"+subCategory+">>"+Category);
    		}
    		CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES",hash,tableNames);
		}
		logger.log(Level.FINE," ItemCategoryDefinition : "+hash);

		return hash;
	}

  //for popupsubcategory
  public Hashtable popupSubCategoryDefinition() throws Exception {
		
		
		List tableNames = new ArrayList();
		tableNames.add("SubCategoryDefinition");
		
		// This key is separate from the "SUB_CATEGORY_NAMES_" plus selectAll keys used by
		// subCategoryDefinition. Values here are "subcategory>>category", e.g.
		// "Peripherals>>Hardware".
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES",tableNames,true);
				

		if(hash == null)
		{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
    		Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},2);
    		sql.addJoin(join1);
    		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.FALSE,0));
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
       		Iterator iter = dataObject.getRows("SubCategoryDefinition");
       		dataObject.getRows("CategoryDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();

    			Object Categoryid=row.get("CATEGORYID");
    			Criteria criteria1 = new   Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"), Categoryid, 0);

    			String  category=(String)dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");

    			hash.put(row.get("SUBCATEGORYID"),row.get("NAME")+">>"+category);
    		}
    		CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES",hash,tableNames);
		}
		logger.log(Level.FINE," SubCategoryDefinition : "+hash);

		return hash;
	}

    // Walks the category tree depth first and appends one row per category to arrayList
    private void populateCategoryTable(Object rootId,int spaceCount,HashMap _CAT_TREE,HashMap _CAT_OBJ,ArrayList arrayList,String categoryId,boolean enableChild){
		// _CAT_TREE maps "C_" plus a parent id to the list of child ids. _CAT_OBJ maps a child id
		// to a list holding the category row at index 0 and, optionally, a row with FIRST_NAME at
		// index 1. Every child id must have an _CAT_OBJ entry, or arl.get(0) throws
		// NullPointerException. The tree must not contain cycles, because the recursion has no
		// depth guard.
		ArrayList list = (ArrayList)_CAT_TREE.get("C_"+rootId);
		if(list != null && list.size() > 0 ){
			for(int i=0;i<list.size();i++){
				ArrayList arl = (ArrayList)_CAT_OBJ.get(list.get(i));
				Row row = (Row)arl.get(0);
				ArrayList listValue = new ArrayList();
				listValue.add(list.get(i));
				listValue.add(spaceCount+"");
				listValue.add(row.get("CATEGORYNAME"));
				listValue.add(row.get("CATEGORYDESCRIPTION"));
				if(arl.size() > 1){
					Row techRow = (Row)arl.get(1);
					if(techRow.get("FIRST_NAME")!=null)
						listValue.add(techRow.get("FIRST_NAME").toString());
					else
						listValue.add("");
				}
				else{
					listValue.add("");
				}

				listValue.add(row.get("ISDELETED"));
				// Each row is added before its children, so arrayList ends up depth-first with
				// every parent directly above its subtree.
				arrayList.add(listValue);

				ArrayList subList = (ArrayList)_CAT_TREE.get("C_"+list.get(i));
				if(subList != null && subList.size() > 0 ){
					// Depth grows by one per level. A root call with spaceCount 0 gives top-level
					// children "0" and their children "1".
					int count=spaceCount+1;
					// The category matching categoryId is marked "false", and its subtree is
					// walked with enableChild false and categoryId null. That makes every
					// descendant "false" too and stops further matching below it. Every other node
					// passes its own enableChild down unchanged.
					if((categoryId != null) && (categoryId.equals(list.get(i).toString())) ){
						listValue.add("false");
						populateCategoryTable(list.get(i),count,_CAT_TREE,_CAT_OBJ,arrayList,null,false);
					}else{
						listValue.add(enableChild+"");
						populateCategoryTable(list.get(i),count,_CAT_TREE,_CAT_OBJ,arrayList,categoryId,enableChild);
					}
				}else{
					if((categoryId != null) && (categoryId.equals(list.get(i).toString())) ){
						listValue.add("false");
					}else{
						listValue.add(enableChild+"");
					}
				}
				// The parent id is appended after the recursive call but still lands in this row,
				// because arrayList holds this same listValue object. Final row layout: id, depth,
				// name, description, first name or "", ISDELETED, "true"/"false", parent id.
				listValue.add(rootId);
			}
		}
	}
  /**
   * These overloads fill in modeId null and then selectAll false.
   */
  public Hashtable modeDefinition() throws Exception {
		return modeDefinition(null);
	}

	public Hashtable modeDefinition(Long modeId) throws Exception {

		return modeDefinition(modeId,false);
	}


}
