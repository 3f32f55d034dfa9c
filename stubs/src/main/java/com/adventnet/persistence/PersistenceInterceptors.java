// Stand-in for the framework's interceptor chain: each write of DataAccess passes through the
// interceptors that persistence-configurations.xml names (PersistenceInterceptors, class names
// separated by commas), in that order; the last link does the write.
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

final class PersistenceInterceptors {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInterceptors.class.getName());

    /** The last link: the write itself. */
    private static final PersistenceInterceptor WRITE = new PersistenceInterceptor() {
        @Override
        public Object process(PersistenceRequest request) throws DataAccessException {
            if (request instanceof DeletePersistenceRequest) {
                return DataAccess.write((DeleteQuery) ((DeletePersistenceRequest) request).getQuery());
            }
            ModifyPersistenceRequest modify = (ModifyPersistenceRequest) request;
            if (modify.getUpdateQuery() != null) {
                return DataAccess.write(modify.getUpdateQuery());
            }
            return DataAccess.write(modify.getDataObject());
        }

        @Override
        public void setNextInterceptor(PersistenceInterceptor next) {
        }
    };

    private static volatile PersistenceInterceptor first;

    private PersistenceInterceptors() {
    }

    static Object run(PersistenceRequest request) throws DataAccessException {
        return chain().process(request);
    }

    private static PersistenceInterceptor chain() {
        PersistenceInterceptor head = first;
        if (head != null) {
            return head;
        }
        synchronized (PersistenceInterceptors.class) {
            if (first == null) {
                PersistenceInterceptor next = WRITE;
                String names = PersistenceInitializer.getConfigurationValue("PersistenceInterceptors");
                if (names != null) {
                    String[] classes = names.split(",");
                    for (int i = classes.length - 1; i >= 0; i--) {
                        try {
                            PersistenceInterceptor link = (PersistenceInterceptor) Class.forName(classes[i].trim()).getConstructor().newInstance();
                            link.setNextInterceptor(next);
                            next = link;
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Cannot make the persistence interceptor " + classes[i], e);
                        }
                    }
                }
                first = next;
            }
            return first;
        }
    }
}
