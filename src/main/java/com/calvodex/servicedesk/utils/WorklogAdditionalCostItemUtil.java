/*
 * Reads and maintains rows of the WorklogAdnlCostItems table, where each row is a named cost item
 * with a cost and a flag that disables its quantity field. Every query starts from
 * getWorklogAdnlCostItemsSelectQuery, is narrowed by an IN, EQUAL or LIKE criterion on ITEMNAME,
 * and is run through DataAccessUtil. The DataObject that comes back is turned into a name-keyed
 * Hashtable, rendered as an HTML suggestion list, or edited in memory and written back through
 * ResourcesUtil. Apart from the shared instance that getInstance creates on first use, the class
 * keeps no state between calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorklogAdditionalCostItemUtil{
	private static Logger logger = Logger.getLogger(WorklogAdditionalCostItemUtil.class.getName());
	private static WorklogAdditionalCostItemUtil worklogAdditionalCostItemUtil 	= null;
	private static final String WORKLOGADDITIONALCOSTITEMS	= "WorklogAdnlCostItems";  
	private static final String ITEMNAME 					= "ITEMNAME";
	private static final String ITEMCOST 					= "ITEMCOST";
	private static final String DISABLEQUANTITYFIELD		= "DISABLEQUANTITYFIELD";  

	/**
	 * Being synchronized means two threads making the first call at the same moment cannot each
	 * create a separate instance.
	 */
	public static synchronized WorklogAdditionalCostItemUtil getInstance(){
		if(worklogAdditionalCostItemUtil == null){
			worklogAdditionalCostItemUtil = new WorklogAdditionalCostItemUtil();
		}
		return worklogAdditionalCostItemUtil;
	}

	/**
	 * Each call builds a new table, so a caller may change the returned map without affecting
	 * later callers.
	 */
	public Hashtable getWorklogAdditionalCostItemHtmlTOJForm() throws Exception{
		Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("itemId", "ItemId");
        htmlTOJForm.put("itemName", "ItemName");
        htmlTOJForm.put("itemCost", "ItemCost");
        htmlTOJForm.put("disableQuantityField", "DisableQuantityField");
		return htmlTOJForm;
	}

	public SelectQueryImpl getWorklogAdnlCostItemsSelectQuery() throws Exception{
		SelectQueryImpl worklogAdnlCostItemsQuery = new SelectQueryImpl(Table.getTable(WORKLOGADDITIONALCOSTITEMS));
		// The "*" column makes each fetched row carry all columns of the table, which the readers
		// below rely on when they call row.get by column name.
		worklogAdnlCostItemsQuery.addSelectColumn(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, "*"));
		return worklogAdnlCostItemsQuery;
	}

	private DataObject getMatchingWorklogAdnlCostItemsDO(List<String> itemNameList) throws Exception{
		return getMatchingWorklogAdnlCostItemsDO(itemNameList,null);
	}

	/**
	 * The name list is turned into an IN criterion. Any extra criterion is ANDed onto it, so a row
	 * must match both to be returned.
	 */
	private DataObject getMatchingWorklogAdnlCostItemsDO(List<String> itemNameList, Criteria crit) throws Exception{
		SelectQueryImpl worklogAdnlCostItemsQuery = getWorklogAdnlCostItemsSelectQuery();
		// 8: IN comparator
		Criteria criteria = new Criteria(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, ITEMNAME), itemNameList.toArray(), QueryConstants.IN, false);
		worklogAdnlCostItemsQuery.setCriteria(criteria);
		if(crit != null){
			worklogAdnlCostItemsQuery.setCriteria(worklogAdnlCostItemsQuery.getCriteria().and(crit));
		}
		DataObject worklogAdnlCostItemsDO = DataAccessUtil.getInstance().get(worklogAdnlCostItemsQuery);
		return worklogAdnlCostItemsDO;		
	}

	private Hashtable<String, Double> getWorklogAdnlCostItemNameAndCostAsHTFromDO(DataObject worklogAdnlCostItemsDO) throws Exception{
		Hashtable<String, Double> ht = new Hashtable<String, Double>();
		// If two rows share a name, the later one overwrites the earlier in the map. A null name
		// or cost makes Hashtable.put throw NullPointerException.
		Iterator itr = worklogAdnlCostItemsDO.getRows(WORKLOGADDITIONALCOSTITEMS);
		Row row;		
		while (itr.hasNext()) {
			row = (Row) itr.next();
			String itemName = (String) row.get(ITEMNAME);
			Double itemCost = (Double)row.get(ITEMCOST);
			ht.put(itemName, itemCost);
		}
		return ht;	
	}

	public Hashtable<String, Double> getMatchingWorklogAdnlCostItemNameAndCostAsHT(List<String> itemNameList)throws Exception{
		DataObject worklogAdnlCostItemsDO = getMatchingWorklogAdnlCostItemsDO(itemNameList);
		Hashtable<String, Double> ht = getWorklogAdnlCostItemNameAndCostAsHTFromDO(worklogAdnlCostItemsDO);
		return ht;

	}

	private Hashtable<String, Boolean> getWorklogAdnlCostItemNameAndDQFAsHTFromDO(DataObject worklogAdnlCostItemsDO) throws Exception {
		Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>();
		Iterator itr = worklogAdnlCostItemsDO.getRows(WORKLOGADDITIONALCOSTITEMS);
		Row row;		
		while (itr.hasNext()) {
			row = (Row) itr.next();
			String itemName = (String) row.get(ITEMNAME);
			// A row whose flag is null makes Hashtable.put throw NullPointerException.
			Boolean dqf = (Boolean)row.get(DISABLEQUANTITYFIELD);
			ht.put(itemName, dqf);
		}
		return ht;	
	}

	/**
	 * Only rows whose flag is TRUE are fetched, so every value in the result is TRUE. Names that
	 * are not in the table, or whose flag is false, are left out of the map.
	 */
	public Hashtable<String, Boolean> getMatchingWorklogAdnlCostItemNameAndDQFTrueAsHT(List<String> itemNameList) throws Exception {
		// 0: EQUAL comparator
		Criteria criteria1 = new Criteria(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, DISABLEQUANTITYFIELD), Boolean.TRUE, QueryConstants.EQUAL, false);
		DataObject worklogAdnlCostItemsDO = getMatchingWorklogAdnlCostItemsDO(itemNameList,criteria1);
		Hashtable<String, Boolean> ht = getWorklogAdnlCostItemNameAndDQFAsHTFromDO(worklogAdnlCostItemsDO);
		return ht;
	}

	/**
	 * Returns the stored cost as text only when the item exists and its cost differs from the
	 * given one. For example, a stored 25.0 with "30" gives "25.0", while "25" gives null because
	 * new Double("25") equals 25.0. Text that is not a number throws NumberFormatException.
	 */
	public String getWLAdnlCostItemPriceIfDefaultChanged(String itemName,String itemCost) throws Exception{
		String changedCost = null;
		Double itemCostFromDB = getConfiguredWLAdditionalCost(itemName);
		logger.log(Level.INFO,"itemCostFromDB::: "+itemCostFromDB+"; itemCostFromUI:: "+itemCost+"; new Double(itemCost):: "+new Double(itemCost));
		if(itemCostFromDB!=null && !itemCostFromDB.equals(new Double(itemCost))){
			changedCost = itemCostFromDB.toString();
		}
		return changedCost;
	}

	/**
	 * Keys have the form table:column. The extra "uvhPKColumn" entry names ITEMID as the key
	 * column.
	 */
	public Hashtable getWorklogAdnlCostItemsDBTOJForm() throws Exception{
		Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("WorklogAdnlCostItems:ITEMID", "ItemId");
		dbToJForm.put("WorklogAdnlCostItems:ITEMNAME", "ItemName");
		dbToJForm.put("WorklogAdnlCostItems:ITEMCOST", "ItemCost");
		dbToJForm.put("WorklogAdnlCostItems:DISABLEQUANTITYFIELD", "DisableQuantityField");
		dbToJForm.put("uvhPKColumn", "WorklogAdnlCostItems:ITEMID");
		return dbToJForm;
	}

	/**
	 * The pattern is passed on unchanged, and the results are sorted by name in ascending order.
	 */
	private SelectQueryImpl getWorklogAdnlCostItemNameLike(String itemNameLike) throws Exception{
		SelectQueryImpl worklogAdnlCostItemsQuery = getWorklogAdnlCostItemsSelectQuery();
		// 2: LIKE comparator
		Criteria criteria = new Criteria(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, ITEMNAME), itemNameLike, QueryConstants.LIKE, false);
		worklogAdnlCostItemsQuery.setCriteria(criteria);
		worklogAdnlCostItemsQuery.addSortColumn(new SortColumn(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, ITEMNAME),true));
		return worklogAdnlCostItemsQuery;
	}

	public Double getConfiguredWLAdditionalCost(String itemName) throws Exception{
		Double itemCost = null;
		SelectQueryImpl worklogAdnlCostItemsQuery = getWorklogAdnlCostItemsSelectQuery();
		// The name is trimmed before the EQUAL match, so padding from the caller does not prevent
		// a hit.
		Criteria criteria = new Criteria(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, ITEMNAME), itemName.trim(), QueryConstants.EQUAL, false);
		worklogAdnlCostItemsQuery.setCriteria(criteria);
		DataObject worklogAdnlCostItemsDO = DataAccessUtil.getInstance().get(worklogAdnlCostItemsQuery);	
		Iterator it = worklogAdnlCostItemsDO.getRows(WORKLOGADDITIONALCOSTITEMS);
		// Only the first matching row is read. When no row matches, the method returns null.
		if(it.hasNext()){
			Row row = (Row) it.next();
			itemCost = (Double) row.get(ITEMCOST);
		}
		return itemCost;
	}

	public String getMatchingWorklogAdnlCostItems(String itemNameStr) throws Exception{
		return getMatchingWorklogAdnlCostItems(itemNameStr,null); 
	}
	/**
	 * Builds a <ul> suggestion list for names that start with the given text. When costUnit is
	 * null, the configured cost unit is used instead.
	 */
	public String getMatchingWorklogAdnlCostItems(String itemNameStr, String costUnit) throws Exception{
		String ulStartTag = "<ul>";
		String ulEndTag = "</ul>";
		String liStartTag = "<li>";
		String liEndTag = "</li>";
		if(costUnit == null){
			costUnit = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getCostUnit();
		}
		StringBuffer worklogAdnlCostItemsUlLiSB = new StringBuffer(ulStartTag);
		// When the text is null or empty, no query runs, and the list stays at its opening tag.
		if(itemNameStr!=null && !itemNameStr.equals("")){
			// The appended "*" turns the text into a prefix pattern, and Range(1,10) keeps at most
			// the first ten sorted matches.
			SelectQuery sq = getWorklogAdnlCostItemNameLike(itemNameStr+"*");
			sq.setRange(new Range(1,10));
			DataObject worklogAdnlCostItemsDO = DataAccessUtil.getInstance().get(sq);		
			Iterator it = worklogAdnlCostItemsDO.getRows(WORKLOGADDITIONALCOSTITEMS);
			// The labels come from the resource bundle for the current user's locale.
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
			String quantityI18NString = bnd.getString("sdp.purchase.receiveItems.Pview.quantity");
			String PriceI18NString=bnd.getString("sdp.purchase.addNew.itemLI.price");
			while(it.hasNext()){
				Row row = (Row) it.next();		
				String itemName = (String) row.get(ITEMNAME);
				Double itemCost = (Double) row.get(ITEMCOST);
				Boolean disableQuantityField= (Boolean) row.get(DISABLEQUANTITYFIELD);
				String quantity="1";
				// Auto-unboxing throws NullPointerException if the flag is null. Items with the
				// flag set show quantity 0, and all other items show 1.
				if(disableQuantityField){	
					quantity="0";
				}

				// The item name is HTML-encoded before it is appended. The quantity text sits
				// inside a div with class "hide".
				worklogAdnlCostItemsUlLiSB
				.append(liStartTag).append(XSSEncoder.getInstance().encodeHTML(itemName))
				.append("</br>[<div class='hide'>")
				.append(quantityI18NString).append(" - ").append(quantity).append(", </div>")
				.append(PriceI18NString).append(" - ").append(costUnit).append(itemCost)
				.append("]")
				.append(liEndTag);
			}
		}
		String worklogAdnlCostItemsUlLi = worklogAdnlCostItemsUlLiSB.toString();
		// If the buffer still holds only "<ul>", no item was appended, so the typed text is echoed
		// back as the only entry. For example, "Tra" with no matches gives
		// "<ul><li>Tra</li></ul>".
		if(worklogAdnlCostItemsUlLi.equals(ulStartTag)){
			worklogAdnlCostItemsUlLiSB
			.append(liStartTag).append(XSSEncoder.getInstance().encodeHTML(itemNameStr)).append(liEndTag)
			.append(ulEndTag);
			logger.log(Level.FINE,"worklogAdnlCostItemsUlLiSB equals ulStartTag:: NO MATCHING::: "+worklogAdnlCostItemsUlLiSB);

		}else{
			worklogAdnlCostItemsUlLiSB.append(ulEndTag);
			logger.log(Level.FINE,"worklogAdnlCostItemsUlLiSB has search Values :::: "+worklogAdnlCostItemsUlLiSB);
		}	
		return worklogAdnlCostItemsUlLiSB.toString();
	}

	/**
	 * Takes a map of item name to price text. A single query loads the existing rows for every
	 * name. Each item is then updated when its price changed, added when it is missing and
	 * addNewItem is true, or otherwise skipped. Changes are made in memory and written together at
	 * the end.
	 */
	public DataObject addOrUpdateInConfiguredWLAdnlCostItems(Hashtable<String, String> itemNameVsPriceToUpdateHT, boolean addNewItem) throws Exception{
		logger.log(Level.INFO,"addOrUpdateInConfiguredWLAdnlCostItems - itemNameVsPriceToUpdateHT: "+itemNameVsPriceToUpdateHT);
		List<String> itemNameList = new ArrayList<String>(itemNameVsPriceToUpdateHT.keySet());
		DataObject worklogAdnlCostItemsDO = getMatchingWorklogAdnlCostItemsDO(itemNameList);		
		for(String itemName : itemNameList){
			// A price that is not a number throws NumberFormatException here. Because the write
			// happens only after the loop, no change reaches the table in that case.
			Double itemCostFromUI = new Double(itemNameVsPriceToUpdateHT.get(itemName));
			Criteria criteria = new Criteria(Column.getColumn(WORKLOGADDITIONALCOSTITEMS, ITEMNAME), itemName, QueryConstants.EQUAL, false);
			// The lookup runs against the rows already loaded, not against the database.
			Row row = worklogAdnlCostItemsDO.getRow(WORKLOGADDITIONALCOSTITEMS, criteria);			
			if(row != null){
				Double itemCost = (Double) row.get(ITEMCOST);
				StringBuffer logBuf = null;
				// Double.equals compares the numeric values, so a price that has not changed
				// causes no update and no system log entry.
				if(!itemCost.equals(itemCostFromUI)){
					row.set(ITEMNAME, itemName);
					row.set(ITEMCOST, itemCostFromUI);
					logger.log(Level.INFO,"Update itemName: "+itemName+"; itemCost: "+itemCost+"; itemCostFromUI: "+itemCostFromUI);
					worklogAdnlCostItemsDO.updateRow(row);
					logBuf = new StringBuffer();
					logBuf.append("Worklog Additional Cost Item Details - ");
					logBuf.append("itemName: "+itemName+"; oldItemCost: "+itemCost+
							"; updatedItemCost: "+itemCostFromUI+" Updated by: "+HdServiceDeskUtil.getInstance().getLoginName());
					// Each real update records the old cost, the new cost and the login name in
					// the system log.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Worklog Additional Cost Items", logBuf.toString(), "", 2, 2);
				}
			} else if(addNewItem) {
				// New rows are given only a name and a cost.
				row = new Row(WORKLOGADDITIONALCOSTITEMS);
				row.set(ITEMNAME, itemName);
				row.set(ITEMCOST, itemCostFromUI);
				logger.log(Level.INFO,"Add itemName: "+itemName+"; itemCostFromUI: "+itemCostFromUI);
				worklogAdnlCostItemsDO.addRow(row);
				StringBuffer logBuf = null;
				logBuf = new StringBuffer();
				logBuf.append("Worklog Additional Cost Item Details - ");
				logBuf.append("itemName: "+itemName+"; itemCost: "+itemCostFromUI+"; Added by: "+HdServiceDeskUtil.getInstance().getLoginName());
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Worklog Additional Cost Items", logBuf.toString(), "", 2, 2);
			}
		}
		// This single update call persists all the additions and changes made in the loop.
		ResourcesUtil.getInstance().update(worklogAdnlCostItemsDO);

		return worklogAdnlCostItemsDO;
	
	}
}
