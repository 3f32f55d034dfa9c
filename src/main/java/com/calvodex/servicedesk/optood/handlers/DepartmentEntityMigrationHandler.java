/*
 * Department handler that marks only the name and description fields for invalid-character cleanup
 * before migration.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

public class DepartmentEntityMigrationHandler extends DefaultEntityMigrationHandler {
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> toReturn = new ArrayList<>();
        toReturn.add("name");
        toReturn.add("description");
        return toReturn;
    }
}
