// Stand-in for the framework's persistence EJB home (com.adventnet.persistence.ejb.PersistenceRemoteHome), as an
// application server binds it in JNDI under "Persistence"; here the naming stand-in (BeanContextFactory) hands it on.
package com.adventnet.persistence.ejb;

public interface PersistenceRemoteHome {
    PersistenceRemote create() throws Exception;
}
