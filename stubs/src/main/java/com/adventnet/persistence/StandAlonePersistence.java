// Stand-in for the framework's persistence outside the server (com.adventnet.persistence.StandAlonePersistence): a tool opens the database of conf/database_params.conf.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandAlonePersistence {
    private static final Logger LOGGER = Logger.getLogger(StandAlonePersistence.class.getName());

    public void startDB() throws Exception {
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        Class.forName(dbProps.getProperty("drivername"));
        RelationalAPI.getInstance().initialize(dbProps.getProperty("url"), dbProps.getProperty("username"),
                CryptoUtil.decrypt(dbProps.getProperty("password")));
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            LOGGER.log(Level.INFO, "Database opened: {0}", conn.getMetaData().getURL());
        }
    }

    /**
     * The database server is not the bundled one, so it keeps running.
     */
    public void stopDB() {
        LOGGER.log(Level.INFO, "Database left running: it is not started by the product");
    }
}
