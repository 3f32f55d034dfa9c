package com.calvodex.servicedesk.utils;

/**
 * Module constants of the workflow builder: the category a module row carries (SDPOD_Entity's
 * CATEGORY) and the modules whose additional fields may hold personal data.
 */
public class SDPConstantsForWf {

    public enum SDPModuleCategory {
        SYSTEM("system"), CUSTOM("custom"), CMDB("cmdb");

        private final String name;

        SDPModuleCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum SDUDFModule {
        REQUEST("request"), REQUESTER("requester"), TECHNICIAN("technician");

        private final String entityName;

        SDUDFModule(String entityName) {
            this.entityName = entityName;
        }

        /**
         * The module whose additional fields the entity of that name holds, or null.
         */
        public static SDUDFModule getUDFModuleOfEntity(String entityName) {
            for (SDUDFModule module : values()) {
                if (module.entityName.equalsIgnoreCase(entityName)) {
                    return module;
                }
            }
            return null;
        }
    }
}
