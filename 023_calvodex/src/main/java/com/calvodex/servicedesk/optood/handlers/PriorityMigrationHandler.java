/*
 * Prepares priority records for migration. When a priority has a color field that is empty or JSON
 * null, it gets a random color from a fixed list, written as "#" plus six hex digits. Every other
 * record passes through unchanged, and this handler does not call the base transform.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PriorityMigrationHandler.class.getName());

    public PriorityMigrationHandler(){
        logger.log(Level.INFO,"PriorityMigrationHandler instantiated");
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The record sits under the entity name key; if that key is missing, get throws.
        JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
        // Assign a random color when none is set
        if (entityJSON.has("color") && ("".equals(entityJSON.get("color")) || entityJSON.get("color") == JSONObject.NULL)) {
            // A color is only filled in when the key exists but is blank; a priority with no color
            // key at all is left without one.
            String[] colorsList = new String[]{"000000", "000033", "000066", "000099", "0000cc", "0000ff", "006600", "006633", "006666", "006699", "0066cc", "0066ff", "00ff00", "00ff33", "00ff66", "00ff99", "00ffcc", "00ffff", "990000", "990033", "990066", "990099", "9900cc", "9900ff", "996600", "996633", "996666", "996699", "9966cc", "9966ff", "999900", "999933", "999966", "999999", "9999cc", "9999ff", "ff0000", "ff0033", "ff0066", "ff0099", "ff00cc", "ff00ff", "ff6600", "ff6633", "ff6666", "ff6699", "ff66cc", "ff66ff", "ffff00", "ffff33", "ffff66", "ffff99", "ffffcc", "ffffff", "0c0c0c", "393939", "666666", "939393", "c0c0c0", "cfcfcf"};
            SecureRandom r = new SecureRandom();
            // nextInt(length) returns 0 to length minus 1, so each entry is equally likely; for
            // example, 3 picks "000099" and the stored value is "#000099".
            int randomNumber = r.nextInt(colorsList.length);
            entityJSON.put("color", "#" + colorsList[randomNumber]);
        }
        return entityData;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        return list;
    }
}
