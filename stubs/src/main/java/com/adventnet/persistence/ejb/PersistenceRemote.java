// Stand-in for the framework's persistence EJB (com.adventnet.persistence.ejb.PersistenceRemote): the persistence
// layer reached remotely.
package com.adventnet.persistence.ejb;

import com.adventnet.persistence.Persistence;

public interface PersistenceRemote extends Persistence {
}
