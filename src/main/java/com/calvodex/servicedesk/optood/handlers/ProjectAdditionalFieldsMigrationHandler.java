/*
 * Gives the user-defined field migration in UDFMigrationHandler the location of project custom
 * fields: a table name pattern and the PROJECT module.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectAdditionalFieldsMigrationHandler extends UDFMigrationHandler{
    private static Logger logger = Logger.getLogger(ProjectAdditionalFieldsMigrationHandler.class.getName());

    public ProjectAdditionalFieldsMigrationHandler(){
        logger.log(Level.INFO,"ProjectAdditionalFieldsMigrationHandler instantiated");
    }

    /**
     * Unlike the map in ProjectMigrationHandler, this one has no entity_name entry.
     */
    @Override
    public Map getUdfModuleMap() throws Exception{
        Map udfModuleMap = new HashMap();
        udfModuleMap.put("tablename","Project_Fields*");
        udfModuleMap.put("module","PROJECT");
        return udfModuleMap;
    }
    
}
