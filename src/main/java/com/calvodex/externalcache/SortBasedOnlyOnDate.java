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

        if(!JSONObject.NULL.equals(a.get(sort_field))) {
            valA = Long.parseLong(a.getJSONObject(sort_field).get("value").toString());
        }
        if(!JSONObject.NULL.equals(b.get(sort_field))) {
            valB = Long.parseLong(b.getJSONObject(sort_field).get("value").toString());
        }

        return valA.compareTo(valB);
    }
}
