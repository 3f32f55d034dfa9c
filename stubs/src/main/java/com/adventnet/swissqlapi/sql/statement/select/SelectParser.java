// Part of the SQL library stand-in (com.adventnet.swissqlapi): reads a SELECT statement into the library's
// tree. Expressions are vectors of their parts: column references, function calls, CASE expressions,
// subqueries and, as text, literals, operators and parentheses.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class SelectParser {
    private static final Set<String> CLAUSES = words("FROM WHERE GROUP HAVING ORDER LIMIT OFFSET FETCH UNION INTERSECT EXCEPT INTO WINDOW");
    private static final Set<String> JOINS = words("JOIN INNER LEFT RIGHT FULL CROSS NATURAL OUTER ON USING");
    private static final Set<String> CASE_WORDS = words("WHEN THEN ELSE END");
    private static final Set<String> PREDICATE_WORDS = words("IS NOT IN LIKE ILIKE BETWEEN SIMILAR");
    private static final Set<String> COMPARISONS = words("= <> != < > <= >= ~ ~* !~ !~*");
    private static final Set<String> EXPRESSION_WORDS = words("AND OR IS NOT IN LIKE ILIKE BETWEEN SIMILAR ESCAPE AT TIME ZONE"
            + " COLLATE NULL TRUE FALSE DISTINCT ALL ANY SOME EXISTS INTERVAL AS ASC DESC NULLS SELECT CASE"
            + " CURRENT_DATE CURRENT_TIMESTAMP CURRENT_TIME LOCALTIME LOCALTIMESTAMP DEFAULT ON USING");
    private static final Set<String> OPERANDS = words("NULL TRUE FALSE CURRENT_DATE CURRENT_TIMESTAMP CURRENT_TIME LOCALTIME LOCALTIMESTAMP DEFAULT");
    private static final Set<String> ITEM_STOPS = words("FROM WHERE GROUP HAVING ORDER LIMIT OFFSET FETCH UNION INTERSECT EXCEPT INTO WINDOW AS");

    private final List<String> tokens;
    private int pos;

    private SelectParser(String sql) {
        tokens = tokenize(sql);
    }

    public static SelectQueryStatement parse(String sql) throws ParseException {
        SelectParser parser = new SelectParser(sql);
        SelectQueryStatement statement = parser.query();
        parser.accept(";");
        if (parser.pos < parser.tokens.size()) {
            throw new ParseException("Unexpected " + parser.peek() + " in " + sql);
        }
        return statement;
    }

    private static Set<String> words(String words) {
        return new HashSet<>(Arrays.asList(words.split(" ")));
    }

    private static List<String> tokenize(String sql) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i) < 0 ? sql.length() : sql.indexOf('\n', i);
                continue;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new TokenMgrError("Unclosed comment at " + i);
                }
                i = end + 2;
                continue;
            } else if (c == '\'' || c == '"') {
                i++;
                while (true) {
                    if (i >= sql.length()) {
                        throw new TokenMgrError("Unclosed quote at " + start);
                    }
                    if (sql.charAt(i) == c) {
                        if (i + 1 < sql.length() && sql.charAt(i + 1) == c) {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1)))) {
                while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
                    i++;
                }
            } else if ("(),.;[]?".indexOf(c) >= 0) {
                i++;
            } else if ("=<>!+-*/%~^&|:#@".indexOf(c) >= 0) {
                int length = 3;
                while (length > 1 && !(i + length <= sql.length() && OPERATORS.contains(sql.substring(i, i + length)))) {
                    length--;
                }
                i += length;
            } else {
                throw new TokenMgrError("Unexpected character " + c + " at " + i);
            }
            list.add(sql.substring(start, i));
        }
        return list;
    }

    private static final Set<String> OPERATORS = words("<> != <= >= ~* !~ !~* || :: -> ->> #> #>> @> <@ &&");

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String peek(int ahead) {
        return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : null;
    }

    private boolean is(String word) {
        return word.equalsIgnoreCase(peek());
    }

    private boolean accept(String word) {
        if (is(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() throws ParseException {
        if (pos >= tokens.size()) {
            throw new ParseException("Unexpected end of the statement");
        }
        return tokens.get(pos++);
    }

    private void expect(String word) throws ParseException {
        if (!accept(word)) {
            throw new ParseException("Expected " + word + " but found " + peek());
        }
    }

    private static String upper(String token) {
        return token == null ? "" : token.toUpperCase();
    }

    private static boolean isName(String token) {
        return token != null && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '"');
    }

    /** A name that is no keyword of a clause or expression: a table, column or alias. */
    private static boolean isPlainName(String token) {
        String word = upper(token);
        return isName(token) && !CLAUSES.contains(word) && !JOINS.contains(word) && !CASE_WORDS.contains(word)
                && !EXPRESSION_WORDS.contains(word);
    }

    private SelectQueryStatement query() throws ParseException {
        SelectQueryStatement statement = new SelectQueryStatement();
        expect("SELECT");
        SelectStatement select = new SelectStatement();
        if (is("DISTINCT") || is("ALL")) {
            select.setSelectQualifier(next());
        }
        Vector items = new Vector();
        do {
            SelectColumn column = new SelectColumn();
            column.setColumnExpression(expression(ITEM_STOPS, true));
            if (accept("AS") || isPlainName(peek())) {
                column.setAliasName(next());
            }
            items.add(column);
        } while (accept(","));
        select.setSelectItemList(items);
        statement.setSelectStatement(select);
        if (accept("FROM")) {
            statement.setFromClause(from());
        }
        if (accept("WHERE")) {
            statement.setWhereExpression(condition());
        }
        if (is("GROUP")) {
            pos++;
            expect("BY");
            GroupByStatement groupBy = new GroupByStatement();
            groupBy.setGroupByItemList(columns(CLAUSES));
            statement.setGroupByStatement(groupBy);
        }
        if (accept("HAVING")) {
            HavingStatement having = new HavingStatement();
            having.getHavingItems().add(condition());
            statement.setHavingStatement(having);
        }
        if (is("ORDER")) {
            pos++;
            expect("BY");
            statement.setOrderByStatement(orderBy());
        }
        List<String> limit = new ArrayList<>();
        while (is("LIMIT") || is("OFFSET") || is("FETCH")) {
            limit.add(next());
            while (peek() != null && !is(")") && !is(";") && !is("LIMIT") && !is("OFFSET") && !is("UNION")
                    && !is("INTERSECT") && !is("EXCEPT")) {
                limit.add(next());
            }
        }
        if (!limit.isEmpty()) {
            statement.setLimitClause(SQLText.join(limit));
        }
        if (is("UNION") || is("INTERSECT") || is("EXCEPT")) {
            SetOperatorClause setOperator = new SetOperatorClause();
            String clause = next().toUpperCase();
            if (is("ALL") || is("DISTINCT")) {
                clause += " " + next().toUpperCase();
            }
            setOperator.setSetClause(clause);
            setOperator.setSelectQueryStatement(query());
            statement.setSetOperatorClause(setOperator);
        }
        return statement;
    }

    private FromClause from() throws ParseException {
        FromClause from = new FromClause();
        from.getFromItemList().add(table(null));
        while (true) {
            if (accept(",")) {
                from.getFromItemList().add(table(null));
                continue;
            }
            List<String> join = new ArrayList<>();
            while (is("NATURAL") || is("INNER") || is("LEFT") || is("RIGHT") || is("FULL") || is("CROSS") || is("OUTER")) {
                join.add(next().toUpperCase());
            }
            if (join.isEmpty() && !is("JOIN")) {
                return from;
            }
            expect("JOIN");
            join.add("JOIN");
            FromTable table = table(String.join(" ", join));
            if (accept("ON")) {
                table.setOnOrUsingJoin("ON");
                Vector conditions = new Vector();
                conditions.add(condition());
                table.setJoinExpression(conditions);
            } else if (accept("USING")) {
                table.setOnOrUsingJoin("USING");
                expect("(");
                Vector names = new Vector(List.of("("));
                names.addAll(list(")"));
                table.setJoinExpression(names);
            }
            from.getFromItemList().add(table);
        }
    }

    private FromTable table(String joinClause) throws ParseException {
        FromTable table = new FromTable();
        table.setJoinClause(joinClause);
        if (is("(") && is(1, "SELECT")) {
            pos++;
            table.setTableName(query());
            expect(")");
        } else {
            String name = next();
            if (is("(")) {
                table.setTableName(function(name).toString());
            } else {
                while (accept(".")) {
                    name += "." + next();
                }
                table.setTableName(name);
            }
        }
        if (accept("AS") || isPlainName(peek())) {
            table.setAliasName(next());
        }
        return table;
    }

    private boolean is(int ahead, String word) {
        return word.equalsIgnoreCase(peek(ahead));
    }

    /** The tokens up to the closing parenthesis, which is kept. */
    private List<String> list(String close) throws ParseException {
        List<String> list = new ArrayList<>();
        int depth = 0;
        while (true) {
            String token = next();
            list.add(token);
            if (token.equals("(")) {
                depth++;
            } else if (token.equals(close) && depth-- == 0) {
                return list;
            }
        }
    }

    private Vector columns(Set<String> stops) throws ParseException {
        Vector columns = new Vector();
        do {
            SelectColumn column = new SelectColumn();
            column.setColumnExpression(expression(stops, false));
            columns.add(column);
        } while (accept(","));
        return columns;
    }

    private OrderByStatement orderBy() throws ParseException {
        OrderByStatement orderBy = new OrderByStatement();
        Set<String> stops = new HashSet<>(CLAUSES);
        stops.addAll(words("ASC DESC NULLS"));
        do {
            OrderItem item = new OrderItem();
            SelectColumn column = new SelectColumn();
            column.setColumnExpression(expression(stops, false));
            item.setOrderSpecifier(column);
            if (is("ASC") || is("DESC")) {
                item.setOrder(next().toUpperCase());
            }
            if (accept("NULLS")) {
                item.setNullsOrder("NULLS " + next().toUpperCase());
            }
            orderBy.getOrderItemList().add(item);
        } while (accept(","));
        return orderBy;
    }

    /** Predicates and parenthesised conditions joined by AND and OR. */
    private WhereExpression condition() throws ParseException {
        WhereExpression expression = new WhereExpression();
        Vector operators = new Vector();
        while (true) {
            expression.getWhereItems().add(conditionTerm());
            if (is("AND") || is("OR")) {
                operators.add(next().toUpperCase());
            } else {
                break;
            }
        }
        expression.setOperator(operators);
        if (expression.getWhereItems().size() == 1 && expression.getWhereItems().get(0) instanceof WhereExpression) {
            return (WhereExpression) expression.getWhereItems().get(0);
        }
        return expression;
    }

    private Object conditionTerm() throws ParseException {
        int start = pos;
        boolean negated = is("NOT") && is(1, "(") && !is(2, "SELECT");
        if (negated) {
            pos++;
        }
        if (is("(") && !is(1, "SELECT")) {
            pos++;
            try {
                WhereExpression group = condition();
                if (accept(")") && !continuesExpression(peek())) {
                    group.setOpenBrace("(");
                    group.setCloseBrace(")");
                    group.setNegated(negated);
                    return group;
                }
            } catch (ParseException e) {
                // not a condition in parentheses: an expression that starts with one
            }
            pos = start;
        }
        return predicate();
    }

    private static boolean continuesExpression(String token) {
        String word = upper(token);
        return token != null && (COMPARISONS.contains(word) || PREDICATE_WORDS.contains(word)
                || (!isName(token) && !word.equals(")") && !word.equals(",") && !word.equals(";")));
    }

    private WhereItem predicate() throws ParseException {
        WhereItem item = new WhereItem();
        Set<String> stops = conditionStops();
        if (is("EXISTS") || (is("NOT") && is(1, "EXISTS"))) {
            item.setOperator(is("NOT") ? next().toUpperCase() + " " + next().toUpperCase() : next().toUpperCase());
            item.setRightWhereSubQuery(subQuery());
            return item;
        }
        item.setLeftWhereExp(whereColumn(expression(stops, false)));
        String operator = upper(peek());
        if (operator.equals("IS")) {
            pos++;
            if (accept("NOT")) {
                operator = "IS NOT";
            }
        } else if (operator.equals("NOT")) {
            pos++;
            operator = "NOT " + next().toUpperCase();
        } else if (COMPARISONS.contains(operator) || PREDICATE_WORDS.contains(operator)) {
            pos++;
        } else {
            return item;
        }
        if (operator.endsWith("SIMILAR")) {
            expect("TO");
            operator += " TO";
        }
        item.setOperator(operator);
        if (operator.endsWith("BETWEEN")) {
            Vector range = expression(stops, false);
            range.add(next().toUpperCase());
            range.addAll(expression(stops, false));
            item.setRightWhereExp(whereColumn(range));
        } else if (is("(") && is(1, "SELECT")) {
            item.setRightWhereSubQuery(subQuery());
        } else if ((is("ANY") || is("ALL") || is("SOME")) && is(1, "(") && is(2, "SELECT")) {
            item.setRightWhereExp(whereColumn(new Vector(List.of(next().toUpperCase()))));
            item.setRightWhereSubQuery(subQuery());
        } else {
            item.setRightWhereExp(whereColumn(expression(stops, false)));
        }
        return item;
    }

    private SelectQueryStatement subQuery() throws ParseException {
        expect("(");
        SelectQueryStatement query = query();
        expect(")");
        return query;
    }

    private static Set<String> conditionStops() {
        Set<String> stops = new HashSet<>(CLAUSES);
        stops.addAll(JOINS);
        stops.addAll(CASE_WORDS);
        stops.addAll(words("AND OR"));
        stops.addAll(PREDICATE_WORDS);
        stops.addAll(COMPARISONS);
        return stops;
    }

    private static WhereColumn whereColumn(Vector expression) {
        WhereColumn column = new WhereColumn();
        column.setColumnExpression(expression);
        return column;
    }

    /**
     * The parts of one expression, up to a comma, a closing parenthesis or a stop word that comes
     * where an operator may. For a select item, a name after a whole operand is its alias and ends it.
     */
    private Vector expression(Set<String> stops, boolean selectItem) throws ParseException {
        Vector parts = new Vector();
        boolean operand = true;
        while (peek() != null) {
            String token = peek();
            String word = upper(token);
            if (token.equals(",") || token.equals(")") || token.equals(";")) {
                break;
            }
            boolean function = isName(token) && is(1, "(")
                    && (isPlainName(token) || word.equals("LEFT") || word.equals("RIGHT"));
            if (!function && stops.contains(word) && !(word.equals("NOT") && operand)) {
                break;
            }
            if (!operand && selectItem && isPlainName(token)) {
                break;
            }
            if (token.equals("(")) {
                pos++;
                parts.add("(");
                if (is("SELECT")) {
                    parts.add(query());
                } else {
                    while (!is(")")) {
                        parts.addAll(expression(Collections.<String>emptySet(), false));
                        if (accept(",")) {
                            parts.add(",");
                        }
                    }
                }
                expect(")");
                parts.add(")");
                operand = false;
            } else if (word.equals("CASE")) {
                pos++;
                parts.add(caseExpression());
                operand = false;
            } else if (function) {
                pos++;
                parts.add(function(token));
                operand = false;
            } else if (isPlainName(token)) {
                parts.add(column());
                operand = false;
            } else if (token.equals("::")) {
                pos++;
                parts.add(token);
                parts.add(next());
                operand = false;
            } else {
                pos++;
                parts.add(token);
                operand = !(token.startsWith("'") || Character.isDigit(token.charAt(0)) || OPERANDS.contains(word)
                        || token.equals("*") && parts.size() == 1 && selectItem || token.equals("?"));
            }
        }
        if (parts.isEmpty()) {
            throw new ParseException("Expected an expression but found " + peek());
        }
        return parts;
    }

    private TableColumn column() throws ParseException {
        List<String> names = new ArrayList<>();
        names.add(next());
        while (is(".")) {
            pos++;
            names.add(next());
        }
        TableColumn column = new TableColumn();
        column.setColumnName(names.remove(names.size() - 1));
        column.setTableName(names.isEmpty() ? null : String.join(".", names));
        return column;
    }

    private FunctionCalls function(String name) throws ParseException {
        FunctionCalls call = new FunctionCalls();
        TableColumn functionName = new TableColumn();
        functionName.setColumnName(name);
        call.setFunctionName(functionName);
        expect("(");
        if (is("DISTINCT") || is("ALL")) {
            call.setArgumentQualifier(next().toUpperCase());
        }
        Vector arguments = new Vector();
        while (!is(")")) {
            SelectColumn argument = new SelectColumn();
            argument.setColumnExpression(expression(Collections.<String>emptySet(), false));
            arguments.add(argument);
            accept(",");
        }
        expect(")");
        call.setFunctionArguments(arguments);
        if (is("FILTER") || is("OVER") || is("WITHIN")) {
            List<String> rest = new ArrayList<>();
            while (is("FILTER") || is("OVER") || is("WITHIN") || is("GROUP")) {
                rest.add(next());
            }
            expect("(");
            rest.add("(");
            rest.addAll(list(")"));
            call.setOver(SQLText.join(rest));
        }
        return call;
    }

    private CaseStatement caseExpression() throws ParseException {
        CaseStatement statement = new CaseStatement();
        Set<String> stops = words("WHEN THEN ELSE END");
        if (!is("WHEN")) {
            SelectColumn operand = new SelectColumn();
            operand.setColumnExpression(expression(stops, false));
            statement.setCaseCondition(operand);
        }
        Vector whens = new Vector();
        while (accept("WHEN")) {
            WhenStatement when = new WhenStatement();
            if (statement.getCaseCondition() == null) {
                when.setWhenCondition(condition());
            } else {
                WhereExpression value = new WhereExpression();
                WhereItem item = new WhereItem();
                item.setLeftWhereExp(whereColumn(expression(stops, false)));
                value.getWhereItems().add(item);
                when.setWhenCondition(value);
            }
            expect("THEN");
            SelectColumn then = new SelectColumn();
            then.setColumnExpression(expression(stops, false));
            when.setThenStatement(then);
            whens.add(when);
        }
        statement.setWhenStatementList(whens);
        if (accept("ELSE")) {
            SelectColumn otherwise = new SelectColumn();
            otherwise.setColumnExpression(expression(stops, false));
            statement.setElseStatement(otherwise);
        }
        expect("END");
        return statement;
    }
}
