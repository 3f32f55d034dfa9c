package com.calvodex.externalcache;

import java.util.Comparator;

import org.json.JSONObject;

class SortBasedOnlyOnDate implements Comparator<JSONObject> {

    private String sort_field;
    private String sort_order;

    public SortBasedOnlyOnDate(String keyName, String sort_order) { //No i18n
        this.sort_field = keyName;
        this.sort_order = sort_order;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) { //No i18n

        Long valA = new Long(0);
        Long valB = new Long(0);

        //type Date------------------------ No i18n

        // The dotted key is a path: "problem.created_time" is the row's problem's created_time.
        Object dateA = a.optQuery("/" + sort_field.replace('.', '/')); //No i18n
        Object dateB = b.optQuery("/" + sort_field.replace('.', '/')); //No i18n
        if(dateA instanceof JSONObject) {
            valA = Long.parseLong(((JSONObject) dateA).get("value").toString());
        }
        if(dateB instanceof JSONObject) {
            valB = Long.parseLong(((JSONObject) dateB).get("value").toString());
        }

        return valA.compareTo(valB);
    }
}
