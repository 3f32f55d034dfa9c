// Stand-in for the framework's CASE column (com.adventnet.ds.query.CaseExpression): CASE WHEN criteria
// THEN value ... ELSE value END, selected under the given alias.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    final List<Criteria> whenCriteria = new ArrayList<>();
    final List<Object> thenValues = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
    }

    public void addWhen(Criteria criteria, Object value) {
        whenCriteria.add(criteria);
        thenValues.add(value);
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }
}
