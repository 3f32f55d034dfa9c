/*
 * Parses a SELECT, passes select aliases and column names through
 * StringUtil.replaceVulnarableChar, and prints the query again. The overloads form a recursive
 * walk over the tree. A query leads to its set-operator query, select list, FROM list and WHERE
 * items. Lists pass element by element through the Object dispatcher at the end, and the String
 * overload does the actual change. GROUP BY and ORDER BY are not visited.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.Vector;

public class FormulaEncoder {

	private final String query;
	private final StringUtil stringUtil;

	public FormulaEncoder(String query) {
		this.query = query;
		this.stringUtil = StringUtil.getInstance();
	}

	public static String encode(String query) throws ConvertException, ParseException {
		return new FormulaEncoder(query).encode();
	}

	public String encode() throws ConvertException, ParseException {
		// Non-SELECT input makes this cast throw ClassCastException; parse errors propagate to the
		// caller.
		SelectQueryStatement query = (SelectQueryStatement) new SwisSQLAPI(this.query).parse();
		removeFormula(query);
		return query.toString();
	}

	private void removeFormula(SelectQueryStatement query) {
		if (query == null) {
			return;
		}
		removeFormula(query.getSetOperatorClause());
		removeFormula(query.getSelectStatement());
		removeFormula(query.getFromClause());
		removeFormula(query.getWhereExpression());
	}

	private void removeFormula(SelectStatement selectStatement) {
		if (selectStatement == null) {
			return;
		}
		removeFormula(selectStatement.getSelectItemList());
	}

	private void removeFormula(SetOperatorClause setOperatorClause) {
		if (setOperatorClause == null) {
			return;
		}
		removeFormula(setOperatorClause.getSelectQueryStatement());
	}

	private void removeFormula(Vector<?> vector) {
		if (vector == null) {
			return;
		}
		// Elements are typed only as Object here, so the method reference binds to
		// removeFormula(Object), which picks an overload by runtime type.
		vector.forEach(this::removeFormula);
	}

	private void removeFormula(SelectColumn selectColumn) {
		if (selectColumn == null) {
			return;
		}
		// Only the alias is rewritten; the select expression itself is not walked.
		String aliasName = selectColumn.getAliasName();
		selectColumn.setAliasName(removeFormula(aliasName));
	}

	private void removeFormula(FromClause fromClause) {
		if (fromClause == null) {
			return;
		}
		removeFormula(fromClause.getFromItemList());
	}

	private void removeFormula(FromTable fromTable) {
		if (fromTable == null) {
			return;
		}
		// getTableName returns an Object. A plain String name matches no dispatcher branch and
		// stays unchanged, so only a derived-table subquery is walked.
		removeFormula(fromTable.getTableName());
	}

	private void removeFormula(WhereExpression whereExpression) {
		if (whereExpression == null) {
			return;
		}
		removeFormula(whereExpression.getWhereItems());
	}

	private void removeFormula(WhereItem whereItem) {
		if (whereItem == null) {
			return;
		}
		// A right-side subquery is walked like a top-level query, including its own FROM and
		// WHERE.
		removeFormula(whereItem.getRightWhereSubQuery());
		removeFormula(whereItem.getLeftWhereExp());
		removeFormula(whereItem.getRightWhereExp());
	}

	private void removeFormula(WhereColumn column) {
		if (column == null) {
			return;
		}
		removeFormula(column.getColumnExpression());
	}

	private void removeFormula(TableColumn column) {
		if (column == null) {
			return;
		}
		String columnName = column.getColumnName();
		column.setColumnName(removeFormula(columnName));
	}

	private String removeFormula(String string) {
		if (string != null) {
			boolean doubleQuotes = false;
			// Only a leading quote is set aside and restored afterwards; a closing quote stays in
			// the text passed to replaceVulnarableChar. Null is returned unchanged.
			if (string.startsWith("\"")) {
				doubleQuotes = true;
				string = string.substring(1);
			}
			string = stringUtil.replaceVulnarableChar(string);
			if (doubleQuotes) {
				string = "\"" + string;
			}
		}
		return string;
	}

	/**
	 * Types not listed here end the walk on that branch; this includes String literals, operators
	 * and function calls.
	 */
	private void removeFormula(Object object) {
		if (object instanceof SelectColumn) {
			removeFormula((SelectColumn) object);
		} else if (object instanceof FromTable) {
			removeFormula((FromTable) object);
		} else if (object instanceof WhereItem) {
			removeFormula((WhereItem) object);
		} else if (object instanceof TableColumn) {
			removeFormula((TableColumn) object);
		} else if (object instanceof SelectQueryStatement) {
			removeFormula((SelectQueryStatement) object);
		}
	}

}
