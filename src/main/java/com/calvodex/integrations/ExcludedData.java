/*
 * Captures a record that was left out of processing, together with a description. It stores the
 * record's primary-key value and unique-key values, using the field names given in the context's
 * "default" parameters.
 */
package com.calvodex.integrations;

import java.io.Serializable;
import java.util.HashMap;

public class ExcludedData implements Serializable {

    private String primaryKeyId = null;
    private String primarykeyValue = null;
    private HashMap uniqueKeyMap = null;
    private String description = null;

    /**
     * If "primaryKeyID" is absent, both primary-key fields stay null; if "uniqueKeyID" is absent,
     * uniqueKeyMap stays null.
     */
    public ExcludedData(Record rec, IntegrationContext context, String description) throws Exception {
        HashMap defaultMap = context.getParams("default");
        if (defaultMap.containsKey("primaryKeyID")) {
            primaryKeyId = (String) defaultMap.get("primaryKeyID");
            primarykeyValue = rec.getValue(primaryKeyId);
        }
        if (defaultMap.containsKey("uniqueKeyID")) {
            // The value is split on commas without trimming, so "a,b" gives keys "a" and "b",
            // while "a, b" gives "a" and " b", each mapped to the record's value for that field.
            String uniqueKeyIds = (String) defaultMap.get("uniqueKeyID");
            String[] uniqueKeyIdArr = uniqueKeyIds.split(",");
            uniqueKeyMap = new HashMap();
            for (String ukId : uniqueKeyIdArr) {
                uniqueKeyMap.put(ukId, rec.getValue(ukId));
            }
        }
        this.description = description;
    }

    public String getPrimaryKey() {
        return primaryKeyId;
    }

    public String getPrimaryKeyValue() {
        return primarykeyValue;
    }

    public HashMap getUniqueKeyMap() {
        return uniqueKeyMap;
    }

    public String getDescription() {
        return description;
    }
    
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        // The parts are appended with no separator between them, and null fields print as "null".
        strBuilder.append(primaryKeyId + " is : " +primarykeyValue);
        strBuilder.append("The uniqueKeymap is : " +uniqueKeyMap);
        strBuilder.append("The error message is : " +description);
        return strBuilder.toString();
    }
}
