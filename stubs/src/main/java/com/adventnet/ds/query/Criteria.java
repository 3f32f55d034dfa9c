// Stand-in for the framework's query condition (com.adventnet.ds.query.Criteria): a column compared with
// a value, another column or a subquery, or two criteria joined by AND/OR, optionally negated.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Criteria implements QueryConstants, Serializable, Cloneable {
    static final String AND = " AND ";
    static final String OR = " OR ";

    private Column column;
    private Object value;
    private int comparator = EQUAL;
    private boolean caseSensitive = true;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;
    private boolean negated;
    /** A condition given as SQL text (a criteria's own text, rewritten); null for the others. */
    private String sqlText;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    /** A condition given as SQL text, as a criteria's text reads. */
    public Criteria(String sqlText, boolean caseSensitive) {
        this.sqlText = sqlText;
        this.caseSensitive = caseSensitive;
    }

    String getSQLText() {
        return sqlText;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, AND, criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, OR, criteria);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** A copy whose result is the opposite of this one. */
    public Criteria negate() {
        Criteria c = clone();
        c.negated = !negated;
        return c;
    }

    public boolean isNegated() {
        return negated;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** " AND " or " OR " for a joined criteria, null for a single comparison. */
    public String getOperator() {
        return operator;
    }

    @Override
    public Criteria clone() {
        try {
            return (Criteria) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Criteria && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return SQLGenerator.literal().criteria(this, null);
    }
}
