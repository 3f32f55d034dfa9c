/*
 * Finds LONGTODATE function calls in a SELECT list and replaces each with its first argument, so
 * the query selects the raw value. The call's 1-based select-list position is recorded in
 * dateColumnIndex. When there is a second argument, its format text, stripped of quotes, is stored
 * in dateColumnFormat under the same position. preProcess creates fresh collections,
 * transformQuery(SelectStatement) fills them, and the getters expose them afterwards.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.Hashtable;
import java.util.Vector;

public class LongToDateParser extends QueryTransformer {

    /**
     * Integer positions, counted from 1, of select items that held a LONGTODATE call.
     */
    private Vector dateColumnIndex;
    /**
     * Same 1-based position mapped to the format string taken from the second argument; positions
     * without a readable format have no entry.
     */
    private Hashtable dateColumnFormat;
    private static final String LONGTODATE = "LONGTODATE";

    public LongToDateParser(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    @Override
    public void preProcess() {
        // Resets both collections; the superclass setup is not called here.
        dateColumnIndex = new Vector();
        dateColumnFormat = new Hashtable();
    }

    public Vector getDateColumnIndex() {
        return dateColumnIndex;
    }

    public Hashtable getDateColumnFormat() {
        return dateColumnFormat;
    }

    /**
     * Iterating each item in select item list of SelectStatement In this, instance of SelectColumn will be processed which extends SelectItem
     *
     * @param selectStatement
     */
    @Override
    public void transformQuery(SelectStatement selectStatement) {


        if (selectStatement != null) {


            Vector vSelectItemList = selectStatement.getSelectItemList();


            for (int i = 0; i < vSelectItemList.size(); i++) {
                Object object = vSelectItemList.get(i);
                if (object instanceof SelectColumn) {
                    SelectColumn selectColumn = (SelectColumn) object;
                    Vector vSelectColumnExp = selectColumn.getColumnExpression();

                    for (Object selectColumnExpObject : vSelectColumnExp) {

                        if (selectColumnExpObject instanceof FunctionCalls) {
                            FunctionCalls functionCalls = (FunctionCalls) selectColumnExpObject;
                            TableColumn functionName = functionCalls.getFunctionName();
                            String functionCall = functionName.getColumnName();
                            if (functionCall != null && functionCall.equalsIgnoreCase(LONGTODATE)) {
                                // The position is stored as i + 1, so the first select item is 1.
                                // For SELECT a, LONGTODATE(b.x, 'dd-MM-yyyy'), index 2 is
                                // recorded.
                                dateColumnIndex.add(i + 1);
                                // With a format argument, only the first argument replaces the
                                // function. A Vector argument is used directly as the expression;
                                // any other argument is wrapped in a new one-element Vector.
                                if (functionCalls.getFunctionArguments().size() > 1) {
                                    String dateFormat = getArgtoString(functionCalls.getFunctionArguments().get(1));
                                    if (dateFormat != null) {
                                        // removeQuotes is applied again to whatever getArgtoString
                                        // returned, which may still carry quotes from a column
                                        // name.
                                        dateColumnFormat.put(i + 1, removeQuotes(dateFormat));
                                    }
                                    if (functionCalls.getFunctionArguments().get(0) instanceof Vector) {
                                        selectColumn.setColumnExpression((Vector) functionCalls.getFunctionArguments().get(0));
                                    } else {
                                        Vector tempVector = new Vector();
                                        tempVector.add(functionCalls.getFunctionArguments().get(0));
                                        selectColumn.setColumnExpression(tempVector);
                                    }
                                } else {
                                    // With zero or one argument, the whole argument vector becomes
                                    // the column expression.
                                    selectColumn.setColumnExpression(functionCalls.getFunctionArguments());
                                }
                            }

                        } else {
                            // Expression elements that are not function calls are passed to the
                            // general transformQuery overload.
                            transformQuery(selectColumnExpObject);
                        }

                    }
                } else {
                    transformQuery(object);
                }
            }
        }
    }

    /**
     * A SelectColumn yields the column name of its first TableColumn, recursing into a nested
     * first element otherwise. Any other object counts only if its text is wrapped in single
     * quotes: 'dd-MM-yyyy' gives dd-MM-yyyy. Everything else, including null, returns null.
     */
    private String getArgtoString(Object arg) {
        if (arg != null) {
            if (arg instanceof SelectColumn) {
                SelectColumn selectColumn = (SelectColumn) arg;
                if (selectColumn.getColumnExpression().get(0) instanceof TableColumn) {
                    TableColumn selectTableColumn = (TableColumn) selectColumn.getColumnExpression().get(0);
                    return selectTableColumn.getColumnName();
                } else {
                    return getArgtoString(selectColumn.getColumnExpression().get(0));
                }
            } else {
                if (arg.toString().startsWith("'") && arg.toString().endsWith("'")) {
                    return arg.toString().substring(1, arg.toString().length() - 1);
                }
            }
        }
        return null;
    }
}
