// Stand-in for the framework's delete query (com.adventnet.ds.query.DeleteQuery): see DeleteQueryImpl.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
