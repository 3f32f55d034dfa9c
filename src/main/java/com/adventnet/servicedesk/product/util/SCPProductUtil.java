package com.adventnet.servicedesk.product.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The products of the support center edition (SCPProduct) and those sold to each account
 * (AccountProductMapping).
 */
public class SCPProductUtil
{
	private static SCPProductUtil productUtil = null;

	public static synchronized SCPProductUtil getInstance()
	{
		if (productUtil == null) {
			productUtil = new SCPProductUtil();
		}
		return productUtil;
	}

	/**
	 * The products sold to the account, by id: their names, in the order of their names; those whose
	 * name holds the search term (all without one), a page of perPage after pagesToSkip pages (all
	 * when perPage is 0).
	 */
	public Map getProductsAsHash(Long accountId, String searchTerm, int perPage, int pagesToSkip) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SCPProduct"));
		query.addJoin(new Join("SCPProduct", "AccountProductMapping", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SCPProduct", "*"));
		Criteria crit = new Criteria(Column.getColumn("AccountProductMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		if (searchTerm != null && !searchTerm.trim().isEmpty()) {
			crit = crit.and(new Criteria(Column.getColumn("SCPProduct", "PRODUCTNAME"), searchTerm.trim(), QueryConstants.CONTAINS, false));
		}
		query.setCriteria(crit);
		query.addSortColumn(new SortColumn(Column.getColumn("SCPProduct", "PRODUCTNAME"), true));
		if (perPage > 0) {
			query.setRange(new Range(pagesToSkip * perPage + 1, perPage));
		}
		Map products = new LinkedHashMap();
		for (Iterator it = DataAccess.get(query).getRows("SCPProduct"); it.hasNext();) {
			Row row = (Row) it.next();
			products.put(row.get("PRODUCTID"), row.get("PRODUCTNAME"));
		}
		return products;
	}
}
