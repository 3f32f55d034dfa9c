package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on the fields of a query builder module, named by their field names (not their
 * tables and columns): field, value, comparator (the QueryConstants: 0 equal, 1 not equal, 8 in
 * ...). Conditions join with and/or from left to right; QueryGenerator turns them into criteria
 * on the tables the fields belong to.
 */
public class Compare
{
	private final String field;
	private final Object value;
	private final int comparator;
	private final List<Object[]> joined = new ArrayList<Object[]>();

	public Compare(String field, Object value, int comparator)
	{
		this.field = field;
		this.value = value;
		this.comparator = comparator;
	}

	public Compare and(Compare other)
	{
		joined.add(new Object[]{Boolean.TRUE, other});
		return this;
	}

	public Compare and(String field, Object value, int comparator)
	{
		return and(new Compare(field, value, comparator));
	}

	public Compare or(Compare other)
	{
		joined.add(new Object[]{Boolean.FALSE, other});
		return this;
	}

	public Compare or(String field, Object value, int comparator)
	{
		return or(new Compare(field, value, comparator));
	}

	/**
	 * The field names the condition uses.
	 */
	List<String> getFields()
	{
		List<String> fields = new ArrayList<String>();
		fields.add(field);
		for (Object[] part : joined)
		{
			fields.addAll(((Compare) part[1]).getFields());
		}
		return fields;
	}

	/**
	 * The criteria, with each field's column found by the generator.
	 */
	Criteria toCriteria(QueryGenerator generator) throws Exception
	{
		Column column = generator.getColumnForField(field);
		Criteria criteria = new Criteria(column, value, comparator);
		for (Object[] part : joined)
		{
			Criteria next = ((Compare) part[1]).toCriteria(generator);
			criteria = Boolean.TRUE.equals(part[0]) ? criteria.and(next) : criteria.or(next);
		}
		return criteria;
	}
}
