// Part of the SQL library stand-in (com.adventnet.swissqlapi): reads a SELECT statement into the library's
// tree. JSqlParser parses the text; its tree is copied into the library's. Expressions are vectors of their
// parts: column references, function calls, CASE expressions, subqueries and, as text, literals, operators
// and parentheses.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsBooleanExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.TokenMgrException;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

public class SelectParser {

    private SelectParser() {
    }

    public static SelectQueryStatement parse(String sql) throws ParseException {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof TokenMgrException) {
                    throw new TokenMgrError(cause.getMessage());
                }
            }
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String message = String.valueOf(cause.getMessage()).trim();
            throw new ParseException(message.contains("\n") ? message.substring(0, message.indexOf('\n')) : message);
        }
        if (!(statement instanceof Select)) {
            throw new ParseException("Not a SELECT statement: " + sql);
        }
        return query((Select) statement);
    }

    private static SelectQueryStatement query(Select select) throws ParseException {
        if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
            throw new ParseException("WITH is not supported: " + select);
        }
        if (select instanceof ParenthesedSelect) {
            return query(((ParenthesedSelect) select).getSelect());
        }
        if (select instanceof SetOperationList) {
            SetOperationList list = (SetOperationList) select;
            SelectQueryStatement first = query(list.getSelects().get(0));
            SelectQueryStatement last = first;
            for (int i = 1; i < list.getSelects().size(); i++) {
                SetOperatorClause setOperator = new SetOperatorClause();
                setOperator.setSetClause(list.getOperations().get(i - 1).toString().toUpperCase());
                SelectQueryStatement next = query(list.getSelects().get(i));
                setOperator.setSelectQueryStatement(next);
                last.setSetOperatorClause(setOperator);
                last = next;
            }
            // A trailing ORDER BY or LIMIT reads as the last query's, as the library writes it.
            tail(last, list.getOrderByElements(), list.getLimit(), list.getOffset(), list.getFetch());
            return first;
        }
        if (!(select instanceof PlainSelect)) {
            throw new ParseException("Not supported: " + select);
        }
        PlainSelect plain = (PlainSelect) select;
        SelectQueryStatement statement = new SelectQueryStatement();
        SelectStatement selectStatement = new SelectStatement();
        if (plain.getDistinct() != null) {
            selectStatement.setSelectQualifier(plain.getDistinct().toString().trim());
        }
        Vector items = new Vector();
        for (SelectItem<?> item : plain.getSelectItems()) {
            SelectColumn column = new SelectColumn();
            column.setColumnExpression(expression(item.getExpression()));
            if (item.getAlias() != null) {
                column.setAliasName(item.getAlias().getName());
            }
            items.add(column);
        }
        selectStatement.setSelectItemList(items);
        statement.setSelectStatement(selectStatement);
        if (plain.getFromItem() != null) {
            statement.setFromClause(from(plain.getFromItem(), plain.getJoins()));
        }
        if (plain.getWhere() != null) {
            statement.setWhereExpression(condition(plain.getWhere()));
        }
        if (plain.getGroupBy() != null) {
            GroupByStatement groupBy = new GroupByStatement();
            Vector columns = new Vector();
            for (Object item : plain.getGroupBy().getGroupByExpressionList()) {
                SelectColumn column = new SelectColumn();
                column.setColumnExpression(expression((Expression) item));
                columns.add(column);
            }
            groupBy.setGroupByItemList(columns);
            statement.setGroupByStatement(groupBy);
        }
        if (plain.getHaving() != null) {
            HavingStatement having = new HavingStatement();
            having.getHavingItems().add(condition(plain.getHaving()));
            statement.setHavingStatement(having);
        }
        tail(statement, plain.getOrderByElements(), plain.getLimit(), plain.getOffset(), plain.getFetch());
        return statement;
    }

    private static void tail(SelectQueryStatement statement, List<OrderByElement> orderByElements, Object limit, Object offset,
            Object fetch) throws ParseException {
        if (orderByElements != null && !orderByElements.isEmpty()) {
            OrderByStatement orderBy = new OrderByStatement();
            for (OrderByElement element : orderByElements) {
                OrderItem item = new OrderItem();
                SelectColumn column = new SelectColumn();
                column.setColumnExpression(expression(element.getExpression()));
                item.setOrderSpecifier(column);
                if (element.isAscDescPresent()) {
                    item.setOrder(element.isAsc() ? "ASC" : "DESC");
                }
                if (element.getNullOrdering() != null) {
                    item.setNullsOrder(element.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ? "NULLS FIRST" : "NULLS LAST");
                }
                orderBy.getOrderItemList().add(item);
            }
            statement.setOrderByStatement(orderBy);
        }
        List<String> clauses = new ArrayList<>();
        for (Object clause : new Object[] {limit, offset, fetch}) {
            if (clause != null) {
                clauses.add(clause.toString().trim());
            }
        }
        if (!clauses.isEmpty()) {
            statement.setLimitClause(String.join(" ", clauses));
        }
    }

    private static FromClause from(FromItem first, List<Join> joins) throws ParseException {
        FromClause from = new FromClause();
        from.getFromItemList().add(table(first, null));
        if (joins == null) {
            return from;
        }
        for (Join join : joins) {
            if (join.isSimple()) {
                from.getFromItemList().add(table(join.getFromItem(), null));
                continue;
            }
            List<String> words = new ArrayList<>();
            if (join.isNatural()) {
                words.add("NATURAL");
            }
            if (join.isInner()) {
                words.add("INNER");
            }
            if (join.isLeft()) {
                words.add("LEFT");
            }
            if (join.isRight()) {
                words.add("RIGHT");
            }
            if (join.isFull()) {
                words.add("FULL");
            }
            if (join.isCross()) {
                words.add("CROSS");
            }
            if (join.isOuter()) {
                words.add("OUTER");
            }
            words.add("JOIN");
            FromTable table = table(join.getFromItem(), String.join(" ", words));
            if (join.getOnExpressions() != null && !join.getOnExpressions().isEmpty()) {
                table.setOnOrUsingJoin("ON");
                Vector conditions = new Vector();
                for (Expression on : join.getOnExpressions()) {
                    conditions.add(condition(on));
                }
                table.setJoinExpression(conditions);
            } else if (join.getUsingColumns() != null && !join.getUsingColumns().isEmpty()) {
                table.setOnOrUsingJoin("USING");
                Vector names = new Vector();
                names.add("(");
                for (Column column : join.getUsingColumns()) {
                    if (names.size() > 1) {
                        names.add(",");
                    }
                    names.add(column.getFullyQualifiedName());
                }
                names.add(")");
                table.setJoinExpression(names);
            }
            from.getFromItemList().add(table);
        }
        return from;
    }

    private static FromTable table(FromItem item, String joinClause) throws ParseException {
        FromTable table = new FromTable();
        table.setJoinClause(joinClause);
        if (item instanceof Table) {
            table.setTableName(((Table) item).getFullyQualifiedName());
        } else if (item instanceof ParenthesedSelect) {
            table.setTableName(query(((ParenthesedSelect) item).getSelect()));
        } else {
            // a table function or a parenthesised join, kept as its text without its alias
            String text = item.toString();
            if (item.getAlias() != null && text.endsWith(item.getAlias().toString())) {
                text = text.substring(0, text.length() - item.getAlias().toString().length());
            }
            table.setTableName(text.trim());
        }
        if (item.getAlias() != null) {
            table.setAliasName(item.getAlias().getName());
        }
        return table;
    }

    private static boolean isCondition(Expression expression) {
        return expression instanceof AndExpression || expression instanceof OrExpression || expression instanceof NotExpression
                || expression instanceof BinaryExpression || expression instanceof InExpression || expression instanceof Between
                || expression instanceof IsNullExpression || expression instanceof IsBooleanExpression
                || expression instanceof ExistsExpression || inParentheses(expression) != null;
    }

    /** The condition inside one pair of parentheses, or null. */
    private static Expression inParentheses(Expression expression) {
        Expression inner = null;
        if (expression instanceof Parenthesis) {
            inner = ((Parenthesis) expression).getExpression();
        } else if (expression instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) expression).size() == 1) {
            inner = (Expression) ((ParenthesedExpressionList<?>) expression).get(0);
        }
        return inner != null && isCondition(inner) ? inner : null;
    }

    /** Predicates and parenthesised conditions joined by AND and OR, in the order written. */
    private static WhereExpression condition(Expression expression) throws ParseException {
        WhereExpression where = new WhereExpression();
        Vector operators = new Vector();
        terms(expression, where.getWhereItems(), operators);
        where.setOperator(operators);
        if (where.getWhereItems().size() == 1 && where.getWhereItems().get(0) instanceof WhereExpression) {
            return (WhereExpression) where.getWhereItems().get(0);
        }
        return where;
    }

    private static void terms(Expression expression, Vector items, Vector operators) throws ParseException {
        if (expression instanceof AndExpression || expression instanceof OrExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            terms(binary.getLeftExpression(), items, operators);
            operators.add(expression instanceof AndExpression ? "AND" : "OR");
            terms(binary.getRightExpression(), items, operators);
        } else {
            items.add(conditionTerm(expression));
        }
    }

    private static Object conditionTerm(Expression expression) throws ParseException {
        boolean negated = false;
        Expression group = inParentheses(expression);
        if (group == null && expression instanceof NotExpression && !((NotExpression) expression).isExclamationMark()) {
            group = inParentheses(((NotExpression) expression).getExpression());
            negated = group != null;
        }
        if (group != null) {
            WhereExpression where = condition(group);
            if (inParentheses(group) != null) {
                // a single parenthesised condition inside the parentheses: its own parentheses stay inside
                WhereExpression outer = new WhereExpression();
                outer.getWhereItems().add(where);
                outer.setOperator(new Vector());
                where = outer;
            }
            where.setOpenBrace("(");
            where.setCloseBrace(")");
            where.setNegated(negated);
            return where;
        }
        return predicate(expression);
    }

    private static WhereItem predicate(Expression expression) throws ParseException {
        WhereItem item = new WhereItem();
        if (expression instanceof ExistsExpression) {
            ExistsExpression exists = (ExistsExpression) expression;
            item.setOperator(exists.isNot() ? "NOT EXISTS" : "EXISTS");
            item.setRightWhereSubQuery(subQuery(exists.getRightExpression()));
            return item;
        }
        if (expression instanceof NotExpression && ((NotExpression) expression).getExpression() instanceof ExistsExpression) {
            item.setOperator("NOT EXISTS");
            item.setRightWhereSubQuery(subQuery(((ExistsExpression) ((NotExpression) expression).getExpression()).getRightExpression()));
            return item;
        }
        if (expression instanceof NotExpression && !((NotExpression) expression).isExclamationMark()) {
            WhereItem inner = predicate(((NotExpression) expression).getExpression());
            inner.getLeftWhereExp().getColumnExpression().add(0, "NOT");
            return inner;
        }
        if (expression instanceof IsNullExpression) {
            IsNullExpression isNull = (IsNullExpression) expression;
            item.setLeftWhereExp(whereColumn(expression(isNull.getLeftExpression())));
            item.setOperator(isNull.isNot() ? "IS NOT" : "IS");
            item.setRightWhereExp(whereColumn(text("NULL")));
        } else if (expression instanceof IsBooleanExpression) {
            IsBooleanExpression isBoolean = (IsBooleanExpression) expression;
            item.setLeftWhereExp(whereColumn(expression(isBoolean.getLeftExpression())));
            item.setOperator(isBoolean.isNot() ? "IS NOT" : "IS");
            item.setRightWhereExp(whereColumn(text(isBoolean.isTrue() ? "TRUE" : "FALSE")));
        } else if (expression instanceof InExpression) {
            InExpression in = (InExpression) expression;
            item.setLeftWhereExp(whereColumn(expression(in.getLeftExpression())));
            item.setOperator(in.isNot() ? "NOT IN" : "IN");
            if (in.getRightExpression() instanceof ParenthesedSelect) {
                item.setRightWhereSubQuery(subQuery(in.getRightExpression()));
            } else {
                item.setRightWhereExp(whereColumn(expression(in.getRightExpression())));
            }
        } else if (expression instanceof Between) {
            Between between = (Between) expression;
            item.setLeftWhereExp(whereColumn(expression(between.getLeftExpression())));
            item.setOperator(between.isNot() ? "NOT BETWEEN" : "BETWEEN");
            Vector range = expression(between.getBetweenExpressionStart());
            range.add("AND");
            range.addAll(expression(between.getBetweenExpressionEnd()));
            item.setRightWhereExp(whereColumn(range));
        } else if (expression instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            item.setLeftWhereExp(whereColumn(expression(binary.getLeftExpression())));
            item.setOperator(operator(binary));
            Expression right = binary.getRightExpression();
            if (right instanceof ParenthesedSelect) {
                item.setRightWhereSubQuery(subQuery(right));
            } else if (right instanceof AnyComparisonExpression) {
                AnyComparisonExpression any = (AnyComparisonExpression) right;
                item.setRightWhereExp(whereColumn(text(any.getAnyType().toString())));
                item.setRightWhereSubQuery(query(any.getSelect()));
            } else {
                Vector parts = expression(right);
                if (binary instanceof LikeExpression && ((LikeExpression) binary).getEscape() != null) {
                    parts.add("ESCAPE");
                    parts.addAll(expression(((LikeExpression) binary).getEscape()));
                }
                item.setRightWhereExp(whereColumn(parts));
            }
        } else {
            item.setLeftWhereExp(whereColumn(expression(expression)));
        }
        return item;
    }

    private static String operator(BinaryExpression binary) {
        if (binary instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) binary;
            String keyword = like.getLikeKeyWord().toString().replace('_', ' ');
            return like.isNot() ? "NOT " + keyword : keyword;
        }
        return binary.getStringExpression().trim();
    }

    private static SelectQueryStatement subQuery(Expression expression) throws ParseException {
        if (!(expression instanceof Select)) {
            throw new ParseException("Expected a subquery but found " + expression);
        }
        return query((Select) expression);
    }

    private static Vector text(String text) {
        Vector parts = new Vector();
        parts.add(text);
        return parts;
    }

    private static WhereColumn whereColumn(Vector expression) {
        WhereColumn column = new WhereColumn();
        column.setColumnExpression(expression);
        return column;
    }

    /** The parts of one expression. */
    private static Vector expression(Expression expression) throws ParseException {
        Vector parts = new Vector();
        if (expression instanceof Column) {
            Column column = (Column) expression;
            TableColumn tableColumn = new TableColumn();
            tableColumn.setColumnName(column.getColumnName());
            Table table = column.getTable();
            tableColumn.setTableName(table == null || table.getName() == null ? null : table.getFullyQualifiedName());
            parts.add(tableColumn);
        } else if (expression instanceof AllTableColumns) {
            TableColumn tableColumn = new TableColumn();
            tableColumn.setColumnName("*");
            tableColumn.setTableName(((AllTableColumns) expression).getTable().getFullyQualifiedName());
            parts.add(tableColumn);
        } else if (expression instanceof AllColumns) {
            parts.add("*");
        } else if (expression instanceof Function && isPlainCall((Function) expression)) {
            parts.add(function((Function) expression));
        } else if (expression instanceof CaseExpression) {
            parts.add(caseExpression((CaseExpression) expression));
        } else if (expression instanceof CastExpression && ((CastExpression) expression).isImplicitCast()) {
            parts.add(expression.toString());
        } else if (expression instanceof CastExpression) {
            CastExpression cast = (CastExpression) expression;
            Vector value = expression(cast.getLeftExpression());
            if (cast.isUseCastKeyword()) {
                value.add("AS");
                value.add(cast.getColDataType().toString());
                parts.add(call(cast.keyword, value));
            } else {
                parts.addAll(value);
                parts.add("::");
                parts.add(cast.getColDataType().toString());
            }
        } else if (expression instanceof ExtractExpression) {
            ExtractExpression extract = (ExtractExpression) expression;
            Vector value = text(extract.getName());
            value.add("FROM");
            value.addAll(expression(extract.getExpression()));
            parts.add(call("EXTRACT", value));
        } else if (expression instanceof Select) {
            parts.add("(");
            parts.add(query((Select) expression));
            parts.add(")");
        } else if (expression instanceof Parenthesis) {
            parts.add("(");
            parts.addAll(expression(((Parenthesis) expression).getExpression()));
            parts.add(")");
        } else if (expression instanceof ExpressionList) {
            boolean parenthesised = expression instanceof ParenthesedExpressionList;
            if (parenthesised) {
                parts.add("(");
            }
            List<?> list = (List<?>) expression;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    parts.add(",");
                }
                parts.addAll(expression((Expression) list.get(i)));
            }
            if (parenthesised) {
                parts.add(")");
            }
        } else if (expression instanceof AnyComparisonExpression) {
            AnyComparisonExpression any = (AnyComparisonExpression) expression;
            parts.add(any.getAnyType().toString());
            parts.add("(");
            parts.add(query(any.getSelect()));
            parts.add(")");
        } else if (expression instanceof InExpression) {
            InExpression in = (InExpression) expression;
            parts.addAll(expression(in.getLeftExpression()));
            if (in.isNot()) {
                parts.add("NOT");
            }
            parts.add("IN");
            parts.addAll(expression(in.getRightExpression()));
        } else if (expression instanceof Between) {
            Between between = (Between) expression;
            parts.addAll(expression(between.getLeftExpression()));
            if (between.isNot()) {
                parts.add("NOT");
            }
            parts.add("BETWEEN");
            parts.addAll(expression(between.getBetweenExpressionStart()));
            parts.add("AND");
            parts.addAll(expression(between.getBetweenExpressionEnd()));
        } else if (expression instanceof IsNullExpression) {
            parts.addAll(expression(((IsNullExpression) expression).getLeftExpression()));
            parts.add(((IsNullExpression) expression).isNot() ? "IS NOT NULL" : "IS NULL");
        } else if (expression instanceof ExistsExpression) {
            parts.add(((ExistsExpression) expression).isNot() ? "NOT EXISTS" : "EXISTS");
            parts.addAll(expression(((ExistsExpression) expression).getRightExpression()));
        } else if (expression instanceof NotExpression) {
            parts.add(((NotExpression) expression).isExclamationMark() ? "!" : "NOT");
            parts.addAll(expression(((NotExpression) expression).getExpression()));
        } else if (expression instanceof SignedExpression) {
            parts.add(String.valueOf(((SignedExpression) expression).getSign()));
            parts.addAll(expression(((SignedExpression) expression).getExpression()));
        } else if (expression instanceof BinaryExpression && !(expression instanceof LikeExpression && ((LikeExpression) expression).getEscape() != null)) {
            BinaryExpression binary = (BinaryExpression) expression;
            parts.addAll(expression(binary.getLeftExpression()));
            parts.add(binary instanceof AndExpression ? "AND" : binary instanceof OrExpression ? "OR" : operator(binary));
            parts.addAll(expression(binary.getRightExpression()));
        } else {
            // literals, parameters, intervals, window functions and the rest: their text
            parts.add(expression.toString());
        }
        return parts;
    }

    /** A call whose text is its name and arguments alone (no ORDER BY, FILTER, KEEP or named arguments inside). */
    private static boolean isPlainCall(Function function) {
        return function.getOrderByElements() == null && function.getKeep() == null && function.getNamedParameters() == null
                && function.getNullHandling() == null && function.getExtraKeyword() == null && !function.isEscaped()
                && function.getAttribute() == null && function.getHavingClause() == null && function.getLimit() == null;
    }

    private static FunctionCalls call(String name, Vector argument) {
        FunctionCalls call = new FunctionCalls();
        TableColumn functionName = new TableColumn();
        functionName.setColumnName(name);
        call.setFunctionName(functionName);
        Vector arguments = new Vector();
        SelectColumn column = new SelectColumn();
        column.setColumnExpression(argument);
        arguments.add(column);
        call.setFunctionArguments(arguments);
        return call;
    }

    private static FunctionCalls function(Function function) throws ParseException {
        FunctionCalls call = new FunctionCalls();
        TableColumn functionName = new TableColumn();
        functionName.setColumnName(function.getName());
        call.setFunctionName(functionName);
        if (function.isDistinct()) {
            call.setArgumentQualifier("DISTINCT");
        } else if (function.isUnique()) {
            call.setArgumentQualifier("UNIQUE");
        }
        Vector arguments = new Vector();
        if (function.getParameters() != null) {
            for (Object parameter : function.getParameters()) {
                SelectColumn argument = new SelectColumn();
                argument.setColumnExpression(expression((Expression) parameter));
                arguments.add(argument);
            }
        } else if (function.isAllColumns()) {
            SelectColumn argument = new SelectColumn();
            argument.setColumnExpression(text("*"));
            arguments.add(argument);
        }
        call.setFunctionArguments(arguments);
        return call;
    }

    private static CaseStatement caseExpression(CaseExpression expression) throws ParseException {
        CaseStatement statement = new CaseStatement();
        if (expression.getSwitchExpression() != null) {
            SelectColumn operand = new SelectColumn();
            operand.setColumnExpression(expression(expression.getSwitchExpression()));
            statement.setCaseCondition(operand);
        }
        Vector whens = new Vector();
        for (WhenClause clause : expression.getWhenClauses()) {
            WhenStatement when = new WhenStatement();
            if (statement.getCaseCondition() == null) {
                when.setWhenCondition(condition(clause.getWhenExpression()));
            } else {
                WhereExpression value = new WhereExpression();
                WhereItem item = new WhereItem();
                item.setLeftWhereExp(whereColumn(expression(clause.getWhenExpression())));
                value.getWhereItems().add(item);
                when.setWhenCondition(value);
            }
            SelectColumn then = new SelectColumn();
            then.setColumnExpression(expression(clause.getThenExpression()));
            when.setThenStatement(then);
            whens.add(when);
        }
        statement.setWhenStatementList(whens);
        if (expression.getElseExpression() != null) {
            SelectColumn otherwise = new SelectColumn();
            otherwise.setColumnExpression(expression(expression.getElseExpression()));
            statement.setElseStatement(otherwise);
        }
        return statement;
    }
}
