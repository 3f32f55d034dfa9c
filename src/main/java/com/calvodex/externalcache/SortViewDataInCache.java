/*
 * Sorts a JSON array of row objects by one field of the current API request's entity and returns a
 * new array. The field's type comes from EntityFields, and together with the key's form and the
 * order it picks a comparator from SortBasedOnlyOnDate or SortBasedOnAllDataType. Most branches
 * add ascending id as a tie-breaker. Any sortOrder other than "asc" sorts descending.
 */
package com.calvodex.externalcache;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SortViewDataInCache {

    public static JSONArray sortJSONArray(JSONArray jsonArr, String sortBy, String sortOrder) {
        JSONArray sortedJsonArray = new JSONArray();

        // Rows are copied into a list because Collections.sort works on lists; getJSONObject
        // throws if an element is not an object.
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        final String KEY_NAME = sortBy;
        final String SORT_ORDER = sortOrder;

        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        //DataType fetching---------------------------No i18n
        final Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, KEY_NAME);
        String dataType = null;
        if(fieldObj != null){
            dataType = fieldObj.getType();
        }
        //DataType fetching---------------------------No i18n


        //Sorting specified JSON field Based On Sortorder---------- No i18n
        if(SORT_ORDER.equals("asc")){

            //for sorting Specified Field within Another JSON Object---------------No i18n
            if(KEY_NAME.contains(".")) {
                // Only dotted datetime keys use SortBasedOnlyOnDate, and with no id tie-breaker;
                // an undotted datetime key goes to SortBasedOnAllDataType, where that type gets
                // the text comparison.
                if(dataType!=null && dataType.equals("datetime")){
                    Collections.sort(jsonValues, new SortBasedOnlyOnDate(KEY_NAME,SORT_ORDER));
                }
                else if(dataType != null) {
                    // thenComparing runs SortBasedOnID only when the field values compare equal,
                    // so rows with the same value come in ascending id order.
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,dataType, SORT_ORDER)
                            .thenComparing(new SortBasedOnID("id")));
                }
                else{
                    //setting default dataType as String incase of no DataType-------No i18n
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,"String", SORT_ORDER)
                            .thenComparing(new SortBasedOnID("id")));
                }

            }
            else if(dataType !=null && KEY_NAME.equals("id")) {
                // Sorting by id itself needs no tie-breaker.
                Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME, dataType, SORT_ORDER));
            }else{
                if(dataType != null) {
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,dataType, SORT_ORDER)
                            .thenComparing(new SortBasedOnID("id")));
                }
                else{
                    //setting default dataType as String incase of no DataType-------No i18n
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,"String", SORT_ORDER)
                            .thenComparing(new SortBasedOnID("id")));
                }
            }

        }else{
            //for sorting Specified Field within Another JSON Object---------------No i18n
            if(KEY_NAME.contains(".")) {
                if(dataType!=null && dataType.equals("datetime")){
                    // reversed() is applied before thenComparing, so only the field order flips:
                    // equal values still come in ascending id, and empty text values, last when
                    // ascending, come first.
                    Collections.sort(jsonValues, new SortBasedOnlyOnDate(KEY_NAME,SORT_ORDER).reversed());
                }
                else if(dataType != null) {
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,dataType, SORT_ORDER).reversed()
                            .thenComparing(new SortBasedOnID("id")));

                }
                else{
                    //setting default dataType as String incase of no DataType-------No i18n
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,"String", SORT_ORDER)
                            .reversed().thenComparing(new SortBasedOnID("id")));
                }

            }
            else if(dataType !=null && KEY_NAME.equals("id")) {
                Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME, dataType, SORT_ORDER).reversed());
            }else{
                // For example, with no known type and order "desc", the values "low", "High" and
                // "" come out as "", "low", "High".
                if(dataType != null) {
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,dataType, SORT_ORDER).reversed()
                            .thenComparing(new SortBasedOnID("id")));
                }
                else{
                    //setting default dataType as String incase of no DataType-------No i18n
                    Collections.sort(jsonValues, new SortBasedOnAllDataType(KEY_NAME,"String", SORT_ORDER).reversed()
                            .thenComparing(new SortBasedOnID("id")));
                }
            }
        }


        // Fills a fresh JSONArray from the sorted list; the input array keeps its order.
        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }
}
