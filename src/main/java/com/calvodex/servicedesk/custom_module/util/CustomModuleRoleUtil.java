/*
 * Builds custom module role names by joining an operation's prefix to an API singular name, and
 * checks whether the request's user holds that role. The nested enum maps each entity operation to
 * its prefix through a table built on first use. The static helpers resolve the prefix,
 * concatenate it with the name and pass the result to the request's role check.
 */
package com.calvodex.servicedesk.custom_module.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CustomModuleRoleUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomModuleRoleUtil.class.getName());

    /*
     Role names for custom modules are built from the below prefix followed by the api singular name.
     */
    public enum CMRolePrefix {
        VIEW("View",EntityOperation.GET), CREATE("Create",EntityOperation.ADD), MODIFY("Modify",EntityOperation.UPDATE), DELETE("Delete",EntityOperation.DELETE);

        private final String prefix;
        private final EntityOperation entityOperation;

        /**
         * Filled on first lookup from a local map published in one write, so a racing thread
         * either builds its own identical copy or sees a complete table.
         */
        private static volatile Map<EntityOperation, CMRolePrefix> map = null;

        CMRolePrefix(String pre,EntityOperation entityOperation){
            this.prefix = pre;
            this.entityOperation = entityOperation;
        }

        public String getName() {
            return prefix;
        }

        public EntityOperation getEntityOperation(){return entityOperation;}

        public static CMRolePrefix getCMRole(EntityOperation operation){
            if(map == null) {
                Map<EntityOperation, CMRolePrefix> built = new HashMap<>();
                for(CMRolePrefix cmRolePrefix : CMRolePrefix.values()){
                    built.put(cmRolePrefix.entityOperation,cmRolePrefix);
                }
                map = built;
            }
            CMRolePrefix cmRolePrefix = map.get(operation);

            if (cmRolePrefix != null)
                return  cmRolePrefix;

            // Reached for any operation outside GET, ADD, UPDATE and DELETE, including null, since
            // no null key is ever stored.
            throw new IllegalArgumentException("No enum const " + CMRolePrefix.class + "@entityOperation." + operation);
        }
    }

    /**
     * Plain concatenation with no separator: MODIFY and "task" give "Modifytask".
     */
    public static String getCMRole(CMRolePrefix cmRolePrefix, String apiSingularName){
        return cmRolePrefix.getName() + apiSingularName;
    }

    public static String getCMRole(EntityOperation entityOperation , String apiSingularName){
        return getCMRole(CMRolePrefix.getCMRole(entityOperation),apiSingularName);
    }

    public static boolean isUserAllowed(APIRequest apiRequest, EntityOperation entityOperation, String apiSingularName){
        try{
            return apiRequest.isUserInRole(getCMRole(entityOperation,apiSingularName));
        }catch (Exception e){
            LOGGER.severe("Exception in custom module role check");
        }
        return Boolean.FALSE;
    }
}
