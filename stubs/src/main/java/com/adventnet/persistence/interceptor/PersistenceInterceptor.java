// Stand-in for the framework's persistence interceptor (com.adventnet.persistence.interceptor.PersistenceInterceptor):
// a link of the chain that a persistence request passes through.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;

public interface PersistenceInterceptor {
    Object process(PersistenceRequest request) throws DataAccessException;

    void setNextInterceptor(PersistenceInterceptor next);
}
