// Stand-in for the framework's union query (com.adventnet.ds.query.UnionQuery): see UnionQueryImpl.
package com.adventnet.ds.query;

public interface UnionQuery extends Query {
    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();
}
