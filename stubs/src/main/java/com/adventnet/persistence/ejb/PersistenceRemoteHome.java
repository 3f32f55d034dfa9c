// Stand-in for the framework's persistence EJB home (com.adventnet.persistence.ejb.PersistenceRemoteHome), as an
// application server binds it in JNDI under "Persistence"; no application server runs here, so nothing binds it.
package com.adventnet.persistence.ejb;

public interface PersistenceRemoteHome {
    PersistenceRemote create() throws Exception;
}
