package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	public DataObject getBusinessRulesDO(Long siteID, String reqOperation) throws Exception {
		Long brSiteID = null;

		if ( siteID != null) {
			brSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 5);
		}

		// The cache key is the referred site (or DEFAULT_SITE when none) plus the operation, e.g.
		// "DEFAULT_SITE_create" or "5_create", so each operation keeps its own rule set.
		String dynaKey = brSiteID == null ? "DEFAULT_SITE" : brSiteID.toString();
		dynaKey = dynaKey +"_"+reqOperation;

		DataObject brDO = (DataObject) CacheUtil.getFromCache("BUSINESS_RULES_DO", dynaKey);

		if(brDO == null) {
			SelectQueryImpl sql = createRuleSelectQuery(brSiteID, reqOperation);

			// Rules are sorted by ORDERID ascending, so callers see them in their configured
			// order.
			final SortColumn sc = new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"),true);
			sql.addSortColumn(sc);
			brDO = DataAccessUtil.getInstance().get(sql);

			// only the rules of the default site are cached
			if(brDO != null && brSiteID == null) {
				// The cache entry is registered against every table the rule data draws on, from
				// rule definitions down to users and site settings.
				List tableNames = new ArrayList(10);
				tableNames.add("RuleDefinition");
				tableNames.add("Rule_SelectQuery");
				tableNames.add("Rule_WOFields");
				tableNames.add("Rule_WOStates");
				tableNames.add("StatusDefinition");
				tableNames.add("PriorityDefinition");
				tableNames.add("CategoryDefinition");
				tableNames.add("LevelDefinition");
				tableNames.add("QueueDefinition");
				tableNames.add("HelpDeskCrew");
				tableNames.add("AaaUser");
				tableNames.add("SiteConfigSettings");

				CacheUtil.addToCache("BUSINESS_RULES_DO", dynaKey, brDO, tableNames);
			}
		}
		logger.log(Level.FINE, "Business rules data for site "+siteID+" : "+brDO);
		return brDO;
	}

	/**
	 * Formats with exactly fraction_digits decimals using the default locale, so grouping applies.
	 * For example, ("1234.5", 2) gives "1,234.50" in an English locale. Null is treated as "0",
	 * and non-numeric text throws NumberFormatException.
	 */
	public static String formatDigit(String value,int fraction_digits){
		if(value==null){
			value="0";
		}
		double d=Double.parseDouble(value);
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(fraction_digits);
		fmt.setMinimumFractionDigits(fraction_digits);
		return fmt.format(d);
	}

	public void applyRequestDefaultValues(DataObject woDO, String requestTemplate) throws Exception {
		logger.log(Level.FINE,"in applyRequestDefaultValues");
		Row woRow = woDO.getRow("WorkOrder");
		Row wosRow = woDO.getRow("WorkOrderStates");
		Row woudfRow = null;
		Row woudfRow1 = null;

		Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");

		SelectQuery rtSQL=WOTemplateUtil.getInstance().getRequestTemplateSQL(requestTemplate);
		DataObject rtDO=DataAccessUtil.getInstance().get(rtSQL);

		String templateName=WOTemplateUtil.getInstance().getTemplateName(new Long(requestTemplate));
		DataObject fcDO=WOTemplateUtil.getInstance().getCustomizerDataForTemplate(templateName);

		Row rtfRow=rtDO.getRow("RequestTemplate_Fields");
		if (rtfRow == null) {
			logger.log(Level.SEVERE, "no REQUESTTEMPLATE_FIELDS row found for query: " + rtSQL);
			return;
		}
		Long siteID = (Long) woRow.get("SITEID");
		// A missing site becomes 0 so the equals and longValue calls below never see null; it is
		// turned back into null wherever a site lookup is made.
		siteID = (siteID == null ? 0L : siteID);

		logger.log(Level.FINE, "Inside set req default values and condition is {0}", new Boolean(rtfRow.get("CATEGORYID") == wosRow.get("CATEGORYID")));
		Object defValue=null;

		Long category    = (Long) wosRow.get("CATEGORYID");
		Long subCategory = (Long) wosRow.get("SUBCATEGORYID");
		Long item        = (Long) wosRow.get("ITEMID");

		Long defaultCategory    = (Long) rtfRow.get("CATEGORYID");
		Long defaultSubCategory = (Long) rtfRow.get("SUBCATEGORYID");
		Long defaultItem        = (Long) rtfRow.get("ITEMID");

		// Template defaults fill only the first empty level of category, subcategory and item and
		// the levels below it. A lower level is taken only when the levels above it equal the
		// template's, so a template subcategory is never placed under a different category. Each
		// default must also exist in its definition map.
		if (category == null) {

			if (defaultCategory != null && categoryDefinition().containsKey(defaultCategory)) {
				wosRow.set("CATEGORYID", defaultCategory);

				if (defaultSubCategory != null && subCategoryDefinition().containsKey(defaultSubCategory)) {
					wosRow.set("SUBCATEGORYID", defaultSubCategory);

					if (defaultItem != null && itemDefinition().containsKey(defaultItem)) {
						wosRow.set("ITEMID", defaultItem);
					}
				}
			}
		} else if (subCategory == null) {

			if (defaultCategory != null && defaultCategory.equals(category)) {
				if (defaultSubCategory != null && subCategoryDefinition().containsKey(defaultSubCategory)) {
					wosRow.set("SUBCATEGORYID", defaultSubCategory);

					if (defaultItem != null && itemDefinition().containsKey(defaultItem)) {
						wosRow.set("ITEMID", defaultItem);
					}
				}
			}
		} else if (item == null) {
			if (defaultCategory != null && defaultSubCategory != null && defaultItem != null && defaultCategory.equals(category) && defaultSubCategory.equals(subCategory) && itemDefinition().containsKey(defaultItem)) {
				wosRow.set("ITEMID", defaultItem);
			}
		}

		Long ownerID = null;
		// The template technician wins over the category owner. With a queue row present, the
		// technician must belong to that queue. Without one, the technician must be associated
		// with the site. If the check fails, the owner stays empty.
		if (wosRow.get("OWNERID") ==null) {
			ownerID=(Long)rtfRow.get("TECHNICIANID");
			if (ownerID != null) {
				if(woDO.containsTable("WorkOrder_Queue")) {
					Row woQueueRow = woDO.getRow("WorkOrder_Queue");
					Long groupID = (Long) woQueueRow.get("QUEUEID");
					boolean isTechInGroup = getInstance().checkQueueTech(groupID, ownerID);
					if(isTechInGroup) {
						wosRow.set("OWNERID",ownerID);
						// Assignment time is the request's creation time when known, otherwise the
						// current time.
						wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
					}
				}
				else {
					Long siteIdTemp = (siteID.longValue() == 0 ? null : siteID );
					boolean isTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(ownerID, siteIdTemp );
					if(ownerID != null && isTechInSite) {
						wosRow.set("OWNERID",ownerID);
						wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
					}
				}
			} else {
				// A failed category-owner lookup is only logged, and the owner is left unset.
				try {
					ownerID=DBUtilities.getInstance().getOwnerForCategory((Long) wosRow.get("CATEGORYID"));
				} catch (Exception ettn) {
					logger.log(Level.FINE,"No owner for category : "+wosRow.get("CATEGORYID"));
				}
				if(ownerID != null && HdServiceDeskUtil.getInstance().testTechInSite(ownerID, siteID))
				{
					if(woDO.containsTable("WorkOrder_Queue")) {
						Row woQueueRow = woDO.getRow("WorkOrder_Queue");
						Long groupID = (Long) woQueueRow.get("QUEUEID");
						boolean isTechInGroup = getInstance().checkQueueTech(groupID, ownerID);
						if(isTechInGroup) {
							wosRow.set("OWNERID",ownerID);
							wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
						}
					}
					else
					{
						wosRow.set("OWNERID",ownerID);
						wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
					}
				}
			}
		}
		
		Row wo_q_Row = null;
		Long defGroupID = null;
		// A template group is applied only when the request has no queue yet. ownerID is re-read
		// here so it reflects any owner set above.
		if (!woDO.containsTable("WorkOrder_Queue")) {
			if(rtfRow.get("GROUPID") != null) {
				defGroupID = (Long) rtfRow.get("GROUPID");
			}
			if(defGroupID != null ) {
				ownerID = (Long)  wosRow.get("OWNERID");
				// A group outside the request's site is replaced by the same-named group of that
				// site. The site map is reversed to name -> id for the lookup. If no group has
				// that name, no queue row is added.
				if (!HdServiceDeskUtil.getInstance().testGroupInSite(defGroupID,siteID)) {
						siteID = siteID.equals(0L) ? null : siteID;
						String grpName = (String) QueueUtil.getInstance().getAllQueues().get(defGroupID);
						defGroupID=null;
						if(grpName != null && !grpName.equals("")){
						 Map siteGroups = QueueUtil.getInstance().getAllQueues(siteID);
						 Map finalSiteGroups = HdServiceDeskUtil.getInstance().reverseMap(siteGroups);
						 defGroupID = (Long) finalSiteGroups.get(grpName);
						 logger.log(Level.FINE, "Matching group for the request site is "+defGroupID+":"+grpName);
						}   
                        
				}
				
					boolean isTechInGroup = false;
				
				// With no owner, any surviving group is accepted. With an owner, the group is
				// added only if that owner is one of its technicians.
				if(defGroupID != null){
					if(ownerID != null){
						isTechInGroup = getInstance().checkQueueTech(defGroupID, ownerID);
					}
					else{
						isTechInGroup = true;
					}
				}
				if(isTechInGroup) {
					wo_q_Row = new Row("WorkOrder_Queue");
					wo_q_Row.set("QUEUEID",defGroupID);
					wo_q_Row.set("WORKORDERID",woRow.get("WORKORDERID"));
					wo_q_Row.set("CREATEDTIME", System.currentTimeMillis());
					woDO.addRow(wo_q_Row);
				}
			}
		}

		if (wosRow.get("PRIORITYID") ==null) {
		 defValue=rtfRow.get("PRIORITYID");
			if(defValue !=null && priorityDefinition().containsKey(defValue)){
				wosRow.set("PRIORITYID",defValue);
			}
		}

		if (wosRow.get("LEVELID") ==null) {
		 defValue=rtfRow.get("LEVELID");
			if(defValue !=null && levelDefinition().containsKey(defValue)){
				wosRow.set("LEVELID",defValue);
			}
		}
		if (wosRow.get("STATUSID") ==null) {
		 defValue=rtfRow.get("STATUSID");
			if(defValue !=null && statusDefinition().containsKey(defValue)){
				wosRow.set("STATUSID",defValue);
			}
		}
		if (woRow.get("MODEID") ==null) {
		 defValue=rtfRow.get("MODEID");
			if(defValue !=null && modeDefinition().containsKey(defValue)){
				woRow.set("MODEID",defValue);
			}
		}
		if (woRow.get("SERVICEID") ==null) {
		 defValue=rtfRow.get("SERVICEID");
				if(defValue !=null && SDUtil.serviceDefinition().containsKey(defValue)){
					woRow.set("SERVICEID",defValue);
				}
		}
		if (woRow.get("TITLE") ==null) {
			if (rtfRow.get("TITLE") !=null && !rtfRow.get("TITLE").equals("") ) {
				woRow.set("TITLE",rtfRow.get("TITLE"));
			} else {
				woRow.set("TITLE","(no subject)");
			}
		}
		// A description of only a single space counts as empty and is replaced by the template's.
		if (woRow.get("DESCRIPTION") ==null || woRow.get("DESCRIPTION").equals("") || woRow.get("DESCRIPTION").equals(" ")) {
			woRow.set("DESCRIPTION",rtfRow.get("DESCRIPTION"));
		}
		// Impact, urgency and request type defaults apply only while the Assets module is enabled.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			if (wosRow.get("IMPACTID") ==null) {
			 defValue=rtfRow.get("IMPACTID");
			 if(defValue !=null && SDUtil.impactDefinition().containsKey(defValue)){
				wosRow.set("IMPACTID",defValue);
			 }
			}
			if (wosRow.get("URGENCYID") ==null) {
			 defValue=rtfRow.get("URGENCYID");
				if(defValue !=null && SDUtil.urgencyDefinition().containsKey(defValue)){
					wosRow.set("URGENCYID",defValue);
				}
			}
			if (wosRow.get("REQUESTTYPEID") ==null) {
			 defValue=rtfRow.get("REQUESTTYPEID");
				if(defValue !=null && SDUtil.requestTypeDefinition().containsKey(defValue)){
					wosRow.set("REQUESTTYPEID",defValue);
				}
			}
			if (wosRow.get("IMPACTDETAILS") ==null) {
				wosRow.set("IMPACTDETAILS",rtfRow.get("IMPACTDETAILS"));
			}
		}
		// Do UDF
		DataObject colAliasDO =  ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
		DataObject serviceCatDO = null;

		// Catalog templates also pull in the service catalog fields and, when a service is set,
		// that service's own custom fields, appended to the work order aliases.
		if (isCatalogTemplate) {
			serviceCatDO =  ServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");

			// retrieve the service table data and add service custom fields
			if (woRow.get("SERVICEID") != null) {
				String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable((Long) woRow.get("SERVICEID"));
				colAliasDO.append(ServiceDeskUtil.getInstance().getUDFDO(serviceTableName));
			}
		}

		Iterator caIter = colAliasDO.getRows("ColumnAliases");
		logger.log(Level.FINE, "wo udf row is >> " + woudfRow);
		while (caIter.hasNext()) {
			Row caRow = (Row) caIter.next();

			String udfTableName = (String) caRow.get("TABLENAME");
			woudfRow = woDO.getRow(udfTableName);
			String colName = (String) caRow.get("COLUMNNAME");
			String alsName = (String) caRow.get("ALIASNAME");
			// Form_Customizer stores field names in lower case, so the alias is lower-cased before
			// matching.
			String fldName = alsName.toLowerCase();
			Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fldName, QueryConstants.EQUAL);

			if (woudfRow.get(colName) == null) {
				Object defaultValue = fcDO.getValue("Form_Customizer" , "DEFAULT_VALUE" ,fldCrit);
				if (defaultValue != null) {
					// The column prefix decides the stored type. CHAR keeps the text, LONG and
					// DATE are parsed as Long, and DOUBLE is parsed as Double. An empty default is
					// skipped for numeric columns, but a non-numeric text throws
					// NumberFormatException.
					if (colName.startsWith("UDF_CHAR")) {
						woudfRow.set(colName,defaultValue.toString());
					}

					if (colName.startsWith("UDF_LONG") || colName.startsWith("UDF_DATE")) {
						if(defaultValue != null && !defaultValue.equals("")){
							woudfRow.set(colName, new Long(defaultValue.toString()));
						}
					}

					if (colName.startsWith("UDF_DOUBLE") && !defaultValue.equals("")) {
						woudfRow.set(colName,new Double(defaultValue.toString()));
					}
				}
			}
		}
		logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow);

		// Do UDF for Service Catalog
		if (serviceCatDO != null) {
			Iterator servicecaIter = serviceCatDO.getRows("ColumnAliases");
			logger.log(Level.FINE, "wo udf row is >> " + woudfRow1);
			while (servicecaIter.hasNext()) {
				Row caRow = (Row) servicecaIter.next();

				String udfTableName = (String) caRow.get("TABLENAME");
				woudfRow1 = woDO.getRow(udfTableName);
				String colName = (String) caRow.get("COLUMNNAME");
				String alsName = (String) caRow.get("ALIASNAME");
				String fldName = alsName.toLowerCase();
				Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fldName, QueryConstants.EQUAL);

				if (woudfRow1.get(colName) == null) {
					Object defaultValue = fcDO.getValue("Form_Customizer" , "DEFAULT_VALUE" ,fldCrit);
					if (defaultValue != null) {
						// Service catalog columns carry a GUDF_ prefix, and the same type rules as
						// the work order fields apply.
						if (colName.startsWith("GUDF_CHAR")) {
							woudfRow1.set(colName,defaultValue.toString());
						}

						if (colName.startsWith("GUDF_LONG") || colName.startsWith("GUDF_DATE")) {
							if(defaultValue != null && !defaultValue.equals("")){
								woudfRow1.set(colName, new Long(defaultValue.toString()));
							}
						}

						if (colName.startsWith("GUDF_DOUBLE") && !defaultValue.equals("")) {
							woudfRow1.set(colName,new Double(defaultValue.toString()));
						}
					}
				}
			}
		}
		logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow1);

		// Rows are written back into woDO only after all defaults are set.
		woDO.updateRow(woRow);
		woDO.updateRow(wosRow);
		if (woudfRow != null) {
			woDO.updateRow(woudfRow);
		}
		if (woudfRow1 != null) {
			woDO.updateRow(woudfRow1);
		}
	}

	/**
	 * Fills empty fields from the global defaults without checking them against the definition
	 * maps. Category is set alone, with no subcategory or item.
	 */
	public void applyRequestDefaultValues(DataObject woDO) throws Exception{
		Row woRow = woDO.getFirstRow("WorkOrder");
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		// Do Others
		Row wo_q_Row = null;
		if(!woDO.containsTable("WorkOrder_Queue") && getDefaultGroup() != null) {
			wo_q_Row = new Row("WorkOrder_Queue");
			wo_q_Row.set("QUEUEID",getDefaultGroup());
			wo_q_Row.set("WORKORDERID",woRow.get("WORKORDERID"));
			wo_q_Row.set("CREATEDTIME", System.currentTimeMillis());
			woDO.addRow(wo_q_Row);
		}
		if (wosRow.get("PRIORITYID") ==null) {
			wosRow.set("PRIORITYID",getDefaultPriority());
		}
		if (wosRow.get("CATEGORYID") ==null) {
			wosRow.set("CATEGORYID",getDefaultCategory());
		}
		if (wosRow.get("LEVELID") ==null) {
			wosRow.set("LEVELID",getDefaultLevel());
		}
		if (wosRow.get("STATUSID") ==null) {
			wosRow.set("STATUSID",getDefaultStatus());
		}
		if (woRow.get("MODEID") ==null) {
			woRow.set("MODEID",getDefaultMode());
		}
		woDO.updateRow(woRow);
		woDO.updateRow(wosRow);
	}

	public void setFields(HttpServletRequest request)
	{
		Hashtable fields=new Hashtable();
		// TreeSet keeps each field name once, in sorted order.
		TreeSet mandatorySet=new TreeSet();
		TreeSet editableSet=new TreeSet();
		TreeSet viewableSet=new TreeSet();
		Criteria formCriteria=new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"WorkOrder",QueryConstants.EQUAL);
		Criteria mandatory=new Criteria(Column.getColumn("Form_Customizer","MANDATORY"),true,QueryConstants.EQUAL);
		// The editable and viewable criteria match false, so those sets hold fields that may not
		// be edited or viewed, which is what the attribute names below say.
		Criteria editable=new Criteria(Column.getColumn("Form_Customizer","EDIT"),false,QueryConstants.EQUAL);
		Criteria viewable=new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"),false,QueryConstants.EQUAL);
		try{

			logger.log(Level.FINE, "in setFields try block: ##############");

			DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer",formCriteria);

			Iterator list1=dobj1.getRows("Form_Customizer",mandatory);
			while(list1.hasNext())
			{
				Row r=(Row)list1.next();
				String s=(String)r.get("FIELD_NAME");
				mandatorySet.add(s);
			}
			Iterator list2=dobj1.getRows("Form_Customizer",editable);
			while(list2.hasNext())
			{
				Row r=(Row)list2.next();
				String s=(String)r.get("FIELD_NAME");
				editableSet.add(s);
			}
			Iterator list3=dobj1.getRows("Form_Customizer",viewable);
			while(list3.hasNext())
			{
				Row r=(Row)list3.next();
				String s=(String)r.get("FIELD_NAME");
				viewableSet.add(s);
			}
			// All three attributes are set only after every query succeeds. On an exception none
			// of them is set and the error is only logged.
			request.setAttribute("mandatoryFields",mandatorySet);
			request.setAttribute("nonEditableFields",editableSet);
			request.setAttribute("nonViewableFields",viewableSet);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"in setFields ",ex);
		}

	}
}
