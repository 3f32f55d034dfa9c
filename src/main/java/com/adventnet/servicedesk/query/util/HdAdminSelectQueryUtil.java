package com.adventnet.servicedesk.query.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The list models of the help desk's admin pages: a query run into a table model, and the named
 * lists (categories, statuses, SLAs, rules, templates, scheduled requests) with their sub-lists.
 */
public class HdAdminSelectQueryUtil
{
	private static Logger logger = Logger.getLogger(HdAdminSelectQueryUtil.class.getName());
	private static HdAdminSelectQueryUtil instance = null;

	public static synchronized HdAdminSelectQueryUtil getInstance()
	{
		if (instance == null)
		{
			instance = new HdAdminSelectQueryUtil();
		}
		return instance;
	}

	/**
	 * The rows of the query, in the table model that the list pages read.
	 */
	public CVTableModel getCVModel(SelectQuery query) throws Exception
	{
		ViewData viewData = LookUpUtil.getCVManagerForTable().getData(new CustomViewRequest(query));
		return (CVTableModel) viewData.getModel();
	}

	/**
	 * The list that an admin page names; null for a name that has no list.
	 */
	public CVTableModel getCVModel(String modelName) throws Exception
	{
		SelectQuery query = null;
		if ("category".equals(modelName))
		{
			query = getActiveRowsQuery("CategoryDefinition", "CATEGORYNAME");
		}
		else if ("status".equals(modelName))
		{
			query = getActiveRowsQuery("StatusDefinition", "STATUSNAME");
		}
		else if ("changetemplate".equals(modelName))
		{
			query = getActiveRowsQuery("ChangeTemplate", "NAME");
		}
		else if ("sla".equals(modelName) || "servicesla".equals(modelName))
		{
			query = getActiveRowsQuery("SLADefinition", "ORDERID");
			Criteria serviceSLA = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.TRUE, QueryConstants.EQUAL);
			if (!"servicesla".equals(modelName))
			{
				serviceSLA = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), null, QueryConstants.EQUAL));
			}
			query.setCriteria(query.getCriteria().and(serviceSLA));
		}
		else if ("rule".equals(modelName))
		{
			query = getRowsQuery("RuleDefinition", "ORDERID");
		}
		else if ("replyTemplate".equals(modelName))
		{
			query = getRowsQuery("ReplyTemplate", "TEMPLATENAME");
		}
		else if ("sRequest".equals(modelName))
		{
			query = getRowsQuery("SWorkOrder", "WORKORDERID");
		}
		if (query == null)
		{
			logger.log(Level.INFO, "No list is named {0}", modelName);
			return null;
		}
		return getCVModel(query);
	}

	/**
	 * The sub-categories of a category, by name.
	 */
	public CVTableModel getSubCategoryCVModel(String categoryID) throws Exception
	{
		SelectQuery query = getActiveRowsQuery("SubCategoryDefinition", "NAME");
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), Long.valueOf(categoryID), QueryConstants.EQUAL)));
		return getCVModel(query);
	}

	/**
	 * The items of a sub-category, by name.
	 */
	public CVTableModel getSubCategoryItemCVModel(String subCategoryID) throws Exception
	{
		SelectQuery query = getActiveRowsQuery("ItemDefinition", "NAME");
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), Long.valueOf(subCategoryID), QueryConstants.EQUAL)));
		return getCVModel(query);
	}

	/**
	 * The incident templates that are not deleted, by name.
	 */
	public SelectQuery getRequestTemplateSelectQuery() throws Exception
	{
		SelectQuery query = getActiveRowsQuery("RequestTemplate_List", "TEMPLATENAME");
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), null, QueryConstants.EQUAL))));
		return query;
	}

	private SelectQuery getRowsQuery(String tableName, String sortColumn)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
		return query;
	}

	private SelectQuery getActiveRowsQuery(String tableName, String sortColumn)
	{
		SelectQuery query = getRowsQuery(tableName, sortColumn);
		query.setCriteria(new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(tableName, "ISDELETED"), null, QueryConstants.EQUAL)));
		return query;
	}
}
