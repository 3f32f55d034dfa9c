/*
 * Orders two JSON rows by one field, read either straight by key or, for a dotted key, through
 * ExternalCacheUtil along the split path. The field's text is compared as a double, a float or a
 * long ("long" and "BIGINT"), with an empty value counting as zero. Any other type is compared as
 * case-insensitive text, with empty values after non-empty ones. compare yields ascending order,
 * and SortViewDataInCache calls reversed() for descending sorts.
 */
package com.calvodex.externalcache;

import java.util.Comparator;

import org.json.JSONObject;

class SortBasedOnAllDataType implements Comparator<JSONObject> {

    /**
     * Key to sort on; a dot in it marks a path into nested objects, such as "site.name".
     */
    private String sort_field;
    /**
     * Type name chosen by SortViewDataInCache; any value not matched in compare, such as "String"
     * or "datetime", gets the text comparison.
     */
    private String dataType;
    private String sort_order;

    public SortBasedOnAllDataType(String key_Name, String dataType, String sort_order) { //No I18N
        this.sort_field = key_Name;
        this.dataType = dataType;
        this.sort_order = sort_order;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) { //No I18N

        String valA = new String();
        String valB = new String();

        String[] splitArrayForField = null;
        splitArrayForField = new String[sort_field.split("\\.").length];
        splitArrayForField = sort_field.split("\\.");

        // A key with at least one dot is resolved as a path by ExternalCacheUtil instead of a
        // direct lookup.
        if(splitArrayForField.length != 1)
        {

            valA = ExternalCacheUtil.getParticularFieldValueForJsonObject(a, splitArrayForField);
            valB = ExternalCacheUtil.getParticularFieldValueForJsonObject(b, splitArrayForField);

        }
        else
        {
            // isNull is true both for a missing key and for a JSON null, and both become "".
            valA = !a.isNull(sort_field) ? a.get(sort_field).toString() : "";
            valB = !b.isNull(sort_field) ? b.get(sort_field).toString() : "";
        }

        // An empty value parses as zero, so "" against "2.5" compares 0 with 2.5 and the empty row
        // sorts first; text that is not a number throws NumberFormatException out of compare and
        // out of the sort.
        if(dataType.equals("double")) {
            //type double check condition------------------------ No i18n
            Double doublevalA = new Double(0);
            Double doublevalB = new Double(0);
            if(!valA.equals("")){
                doublevalA = Double.parseDouble(valA);
            }
            if(!valB.equals("")){
                doublevalB = Double.parseDouble(valB);
            }
            return doublevalA.compareTo(doublevalB);

        }
        else if(dataType.equals("float")) {
            //type float check condition------------------------ No i18n
            Float floatvalA = new Float(0);
            Float floatValB = new Float(0);
            if(!valA.equals("")){
                floatvalA = Float.parseFloat(valA);
            }
            if(!valB.equals("")){
                floatValB = Float.parseFloat(valB);
            }
            return floatvalA.compareTo(floatValB);

        }
        else if(dataType.equals("long")) {
            //type long check condition--------------------------- No i18n
            Long longvalA = new Long(0);
            Long longvalB = new Long(0);
            if(!valA.equals("")){
                longvalA = Long.parseLong(valA);
            }
            if(!valB.equals("")){
                longvalB = Long.parseLong(valB);
            }
            return longvalA.compareTo(longvalB);
        }
        else if(dataType.equals("BIGINT")) {
            //type BIGINT check condition--------------------------- No i18n
            Long longvalA = new Long(0);
            Long longvalB = new Long(0);
            if(!valA.equals("")){
                longvalA = Long.parseLong(valA);
            }
            if(!valB.equals("")){
                longvalB = Long.parseLong(valB);
            }
            return longvalA.compareTo(longvalB);
        }
        else {

            // Empty text becomes null so the checks below put it last: "" against "b" returns 1.
            // Lowercasing then makes "Apple" and "apple" equal, leaving their order to any
            // thenComparing step.
            if (valA.equals("")) { //No i18n
                valA = null;
            }

            if(valB.equals("")) { //No i18n
                valB = null;
            }
            //----------------Handling Null Values in Sorting --------------- No i18n
            if(valA == null && valB == null) return 0;
            if(valA == null) return 1;
            if(valB == null) return -1;
            //----------------Handling Null Values in Sorting ------------------No i18n

            return valA.toLowerCase().compareTo(valB.toLowerCase());
        }
    }
}
