/*
 * Looks up organization and user names for account, site and user pickers, and builds a flat
 * account–site–user table model. The three map methods share one pattern: look in the CacheManager
 * under a string key ending in the selectAll flag, and on a miss run a SelectQueryImpl through the
 * ResourcesUtil held by the singleton, fill a Hashtable of ID to name, and cache it. The tree
 * method is never cached and runs its query on each call. Callers obtain the shared instance from
 * getInstance before calling any method.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IT360Util {
	
	/**
	 * Lazily created by getInstance; stays null until the first successful construction.
	 */
	private static IT360Util it360Util=null;
	private ResourcesUtil rUtil=null;
	private static Logger logger = Logger.getLogger(IT360Util.class.getName()); 
		
	/**
	 * If ResourcesUtil.getInstance throws, the exception leaves this constructor and the singleton
	 * field stays null, so the next getInstance call tries again.
	 */
	protected IT360Util() throws Exception {
		rUtil=ResourcesUtil.getInstance();
	}
	
	   /**
	     * instance of IT360Util class
	     *
	     * @return IT360Util
	     * @exception Exception
	     */
	public synchronized static IT360Util getInstance() throws Exception {
		// The check-then-create step runs inside the synchronized method, so two threads calling
		// getInstance at the same moment cannot build two instances.
		if(it360Util == null) {
			it360Util = new IT360Util();
		}
		return it360Util;
	}
	
	  /**
     * To get the Account info
     *
     * @return Hashtable of AccountID and AccountName.
     * @exception Exception
     */
	public Hashtable accountDefinition() throws Exception  {
		return accountDefinition(null);
	}

   /**
    * To get the Account info the given accountId
    * @return Hashtable of AccountID and AccountName.
    * @exception Exception
    *
    */
	public Hashtable accountDefinition(Long accountID) throws Exception  {
		return accountDefinition(accountID, false);
	}
	
   /**
    * To get the Account info the given accountId; selectAll is part of the cache key.
    * @return Hashtable of AccountID and AccountName.
    * @exception Exception
    *
    */
	public Hashtable accountDefinition(Long accountID, boolean selectAll) throws Exception {
		// The same table list is passed to both the cache read and the cache write, so the entry
		// is tied to AccountDefinition.
		List tableNames = new ArrayList();
		tableNames.add("AccountDefinition");

		// The key is the prefix plus the flag, for example "ACCOUNT_NAMES_false", so calls with
		// true and with false keep separate entries even though the query below is the same for
		// both.
		Hashtable hash = (java.util.Hashtable)CacheManager.getCacheRepository().getFromCache("ACCOUNT_NAMES_"+selectAll,tableNames,true);
		if(hash == null){
			try{
				SelectQueryImpl sql = null;
				DataObject dataObject = null;
				Iterator iter = null;
				Row row = null;
					sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
					sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
					sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_NAME"));
					dataObject = rUtil.get(sql);
					iter = dataObject.getRows("AccountDefinition");

					hash = new Hashtable();
					while(iter.hasNext()){
						row = (Row)iter.next();
						// Each ORG_ID becomes a key. If two rows carry the same ID, Hashtable.put
						// keeps the later name.
						hash.put(row.get("ORG_ID"), row.get("ORG_NAME"));
					}
			}catch(Exception ex){
				// The exception is rethrown after printing, so control never reaches addToCache
				// and a failed query leaves the cache empty for this key.
				ex.printStackTrace();
				throw ex;
			}
			CacheManager.getCacheRepository().addToCache("ACCOUNT_NAMES_"+selectAll, hash,tableNames);
		}
		// An ID that is missing from the map, for example one that AccountDefinition no longer
		// returns, is passed with the map to WorkOrderUtil.getDeletedDefinition. Whatever that
		// call returns is logged and returned in place of the cached map.
		if (accountID != null && hash.get(accountID) == null) {
			hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash, "AccountDefinition", "ORG_ID", "ORG_NAME", accountID);
		}
		logger.log(Level.FINE," ACCOUNTDEFINITION : " + hash);
		return hash;
	}
	
    /**
     * To get the Site info
     *
     * @param forRSS unused
     * @param selectAll boolean type varible decides whether to select only not deleted site or all
     * @return Hashtable of SiteID and SiteName.
     * @exception Exception
     */
	public Map siteDefinition(boolean forRSS, boolean selectAll) throws Exception  {
		List tableNames = new ArrayList();
		tableNames.add("SiteDefinition");
		ServiceDeskUtil conUtil = ServiceDeskUtil.getInstance();
    	conUtil.getUserId();
		SelectQueryImpl sql = null;
		DataObject dataObject = null;
		Iterator iter = null;
		Row row = null;

		// Keyed as "SITE_NAMES_true" or "SITE_NAMES_false"; this query does depend on the flag, so
		// the two entries can hold different site sets.
		Map hash = (java.util.Hashtable)CacheManager.getCacheRepository().getFromCache("SITE_NAMES_"+selectAll,tableNames,true);
		if(hash == null){
				// There is no try/catch here. A failing query propagates to the caller and nothing
				// is cached.
				sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
				sql.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
				sql.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));

				// The inner join on SDOrganization.ORG_ID = SiteDefinition.SITEID keeps only
				// organizations that are also sites, and the names come from SDOrganization.
				Join siteJoin = new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
				sql.addJoin(siteJoin);
				// When selectAll is false, sites with ISDELETED true are filtered out; when true,
				// no criteria is set and deleted sites are included.
				if(!selectAll)
				{
					Criteria sreq = new Criteria(Column.getColumn("SiteDefinition","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
					sql.setCriteria(sreq);
				}

				dataObject = rUtil.get(sql);
				// Rows are read from the SDOrganization table of the result, so SITEID is fetched
				// only for the join and does not appear in the map.
				iter = dataObject.getRows("SDOrganization");

				hash = new Hashtable();
				while(iter.hasNext()){
					row = (Row)iter.next();
					hash.put(row.get("ORG_ID"), row.get("NAME"));
				}
				CacheManager.getCacheRepository().addToCache("SITE_NAMES_"+selectAll, hash,tableNames);
		}
		logger.log(Level.FINE," SiteDefinition : " + hash);
		return hash;
	}
	
	/**
	  * Get users names and ids of users associated with a department, site and account.
	  * 
	  * @param selectAll part of the cache key
	  * @return Map- where key is userId and value is userName
	  */
	
	public Map getUsersNames(boolean selectAll) throws Exception{
		
		List tableNames = new ArrayList();
		tableNames.add("AaaUser");
		
		// Keyed as "USERS_NAMES_true" or "USERS_NAMES_false" and tied to AaaUser; the query below
		// builds the same result for either flag.
		Map hash = (java.util.Hashtable)CacheManager.getCacheRepository().getFromCache("USERS_NAMES_"+selectAll,tableNames,true);
		if(hash == null){
		
			SelectQueryImpl sql = null;
			DataObject dataObject = null;
			Iterator iter = null;
			Row row = null;
			
			sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			
			// The joins form one chain: each one links a table already in the query to the next.
			// AaaUser → SDUser → UserDepartment → DepartmentDefinition → SiteDefinition →
			// AccountSiteMapping → AccountDefinition → SDOrganization.
			Join userAaaJoin = new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
			Join userDeptjoin = new Join("SDUser", "UserDepartment", new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN);
			Join dept_siteJoin = new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN);
			Join site_orgJoin = new Join("DepartmentDefinition", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
			Join accJoin = new Join("SiteDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
			Join acc_accJoin = new Join("AccountSiteMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN);
			Join accdef_sdorgJoin = new Join("AccountDefinition", "SDOrganization", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN);
			// Because every join is INNER, a user missing any link in the chain is left out of the
			// map. Examples are a user with no department, or one whose site has no account
			// mapping.
			sql.addJoin(userAaaJoin);
			sql.addJoin(userDeptjoin);
			sql.addJoin(dept_siteJoin);
			sql.addJoin(site_orgJoin);
			sql.addJoin(accJoin);
			sql.addJoin(acc_accJoin);
			sql.addJoin(accdef_sdorgJoin);
			
			dataObject = rUtil.get(sql);
			iter = dataObject.getRows("AaaUser");

			hash =new Hashtable();
			while (iter.hasNext()) {
				row =(Row) iter.next();
				// A user in several departments or sites yields several rows, but they collapse to
				// one map entry because the key is USER_ID.
				hash.put(row.get("USER_ID"),row.get("FIRST_NAME"));
			}
			CacheManager.getCacheRepository().addToCache("USERS_NAMES_"+selectAll, hash,tableNames);
		}
		logger.log(Level.FINE," getUsersNames : " + hash);
		return hash;
	}
	
	public CVTableModelImpl getAccountSiteRequesterTree() throws Exception {
		
		// The alias accsitemap is needed because the joins below use the aliased constructor,
		// which refers to each table by alias.
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AccountSiteMapping", "accsitemap"));
		
		String[] joinCol11 = { "ACCOUNTID" };
		String[] joinCol12 = { "ORG_ID" };
		// SDOrganization is joined twice under different aliases. In sdorg1 it is matched on
		// ACCOUNTID to give the account name, and in sdorg2 it is matched on SITEID to give the
		// site name.
		Join join1 = new Join("AccountSiteMapping", "SDOrganization", joinCol11, joinCol12, "accsitemap", "sdorg1", Join.INNER_JOIN);
		sqi.addJoin(join1);
		
		String[] joinCol21 = { "SITEID" };
		String[] joinCol22 = { "ORG_ID" };
		Join join2 = new Join("AccountSiteMapping", "SDOrganization", joinCol21, joinCol22, "accsitemap", "sdorg2", Join.INNER_JOIN);
		sqi.addJoin(join2);
		
		String[] joinCol31 = { "ORG_ID" };
		String[] joinCol32 = { "SITEID" };
		// Departments hang off the site alias sdorg2, so each user row is tied to the site, and
		// through it to the account, of the user's department.
		Join join3 = new Join("SDOrganization", "DepartmentDefinition", joinCol31, joinCol32, "sdorg2", "dd", Join.INNER_JOIN);
		sqi.addJoin(join3);
		
		String[] joinCol41 = { "DEPTID" };
		String[] joinCol42 = { "DEPTID" };
		Join join4 = new Join("DepartmentDefinition", "UserDepartment", joinCol41, joinCol42, "dd", "ud", Join.INNER_JOIN);
		sqi.addJoin(join4);
		
		String[] joinCol51 = { "USERID" };
		String[] joinCol52 = { "USER_ID" };
		Join join5 = new Join("UserDepartment", "AaaUser", joinCol51, joinCol52, "ud", "aaaus", Join.INNER_JOIN);
		sqi.addJoin(join5);
		
		// The third argument renames each output column, so the model exposes Account, Site and
		// User rather than two clashing NAME columns.
		sqi.addSelectColumn(new Column("sdorg1", "NAME", "Account"));
		sqi.addSelectColumn(new Column("sdorg2", "NAME", "Site"));
		sqi.addSelectColumn(new Column("aaaus", "FIRST_NAME", "User"));
				
		Range range = new Range(1, 0);
		sqi.setRange(range);

		// SelectQueryUtil executes the query. Its result is cast to CVTableModelImpl, so a
		// different model type would fail here with a ClassCastException.
		CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
		logger.log(Level.FINE,"model===>>"+model);
		return model;
	}
}
