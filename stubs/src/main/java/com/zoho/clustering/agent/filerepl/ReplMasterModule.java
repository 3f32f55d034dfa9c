// Stand-in for the cluster's file replication (com.zoho.clustering.agent.filerepl.ReplMasterModule): with no
// cluster there is no peer to replicate to; an event is only logged.
package com.zoho.clustering.agent.filerepl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReplMasterModule {
    private static final Logger LOGGER = Logger.getLogger(ReplMasterModule.class.getName());

    public static void logCreateEvent(int dirType, String path) {
        LOGGER.log(Level.FINE, "No cluster to replicate {0} to", path);
    }
}
