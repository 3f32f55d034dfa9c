/*
 * Compares two JSON rows by the numeric value of one key, parsed with Long.parseLong;
 * SortViewDataInCache uses it on "id" as the tie-breaker after the main field comparator.
 */
package com.calvodex.externalcache;

import java.util.Comparator;

import org.json.JSONObject;

class SortBasedOnID implements Comparator<JSONObject>
{
    private  String sort_field;
    public SortBasedOnID(String KEY_NAME){ //No i18n
        this.sort_field = KEY_NAME;
    }
    @Override
    public int compare(JSONObject a, JSONObject b) {
        Long valA = new Long(0);
        Long valB = new Long(0);
        //type long Comparator for scenarios when DataTypes is unavailable------------------------ No i18n
        if(a.get(sort_field) != null) {
            valA = Long.parseLong(a.get(sort_field).toString());
        }
        if(b.get(sort_field) != null) {
            valB = Long.parseLong(b.get(sort_field).toString());
        }
        // Numeric order, so id 9 sorts before id 10, unlike text order.
        return valA.compareTo(valB) ;
    }
}
