package com.calvodex.externalcache;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Jedis;

/**
 * This class uses to update the add, delete, update to the refered entity field.
 */
public class AddUpdateDeleteForReferedEntity {

    /**
     * Only static methods are offered, so no instance is created.
     */
    private AddUpdateDeleteForReferedEntity() {

    }


    /**
     * @param jedis           Jedis Object to perform operations in External Cache Tool
     * @param view            String Name of Memcache view name to update the JSONObject value
     * @param idPosition      int of List Position of Memcache View
     * @param rowJSONObject   JSONObject of a Particular Data to update the data in External Cache Tool
     * @param fieldToSort     String of Field to be sorted
     * @param sortOrder       String of Sort Order either 'asc' or 'desc'
     * @param removedJsonObject JSONObject of Old Value of particular JSONObject to update the data in External Cache Tool
     * @throws Exception
     */
    protected static void updateDataToExternalCache(Jedis jedis, String view, int idPosition, JSONObject rowJSONObject, String entityName,String fieldToSort, String sortOrder,JSONObject removedJsonObject) throws Exception {

        // Ranges are kept per sort value in the hash
        // view_<value>_setLowAndHighPositionOfSortedColumnValues as inclusive indexes into
        // view_data and view_data_ID. Both lists hold the same row at the same index. A field
        // without "." yields a one-element path.
        String[] splitArrayForField = null;
//      To get the exact field value from the json object, split the fieldToSort value to array of strings if any relationship connected(.) is present
        splitArrayForField = new String[fieldToSort.split("\\.").length];
        splitArrayForField = fieldToSort.split("\\.");
        // The row is moved only when the sort value changes. Otherwise it is overwritten in place
        // at idPosition and no range changes.
        String newValue = ExternalCacheUtil.getParticularFieldValueForJsonObject(rowJSONObject,splitArrayForField);
        String oldValue = ExternalCacheUtil.getParticularFieldValueForJsonObject(removedJsonObject,splitArrayForField);
//      If old value and current updated value is not equal that means we have to resort the values that are present in the view
        if(!oldValue.equals(newValue)){
//            Remove View IDs and Data of a particular data are located in memcache view
            ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view,jedis,idPosition);
            List<String> uniqueValues = new ArrayList<>();
            uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view, jedis, fieldToSort, sortOrder);
//          Delete old column value from list of original column values and calclulate position of the columns that are having same column value
            deleteOldValuesFromListAndChangePosition(jedis,uniqueValues,removedJsonObject,splitArrayForField,view);
//          If updated column value is already present in the list then add value into particular position
            if(uniqueValues.contains(newValue)){
                // The new row is inserted only after the old one is removed and the later ranges
                // are shifted down. This keeps the indexes read here in step with the lists.
                referedEntityValueAlreadyInCachedView(jedis,view,newValue,rowJSONObject,uniqueValues);
            }else{
//              If value is not contain in the list, find the position and then insert into that position
                referedEntityValueNotInCachedView(jedis,view,newValue,uniqueValues,rowJSONObject,sortOrder);
            }
//          Update the unique column values into memcache
            ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues,view,jedis,fieldToSort);
        }else{
//          If the column values are equal then simple update the json object value into memcache label list
            jedis.lset(view+"_data",idPosition,ExternalCacheUtil.compressString(rowJSONObject.toString()));
        }
    }

    /**
     * @param jedis Jedis Object to perform operations in External Cache Tool
     * @param uniqueValues String of List of Original Column Values
     * @param removedJsonObject JSONObject of the removed json object(Old Values) to update the data in External Cache Tool
     * @param splitArrayForField String Arra of the field to sort for getting old column value from the json object
     * @param view String of View Name of Memcached
     */
    protected static void deleteOldValuesFromListAndChangePosition(Jedis jedis, List<String> uniqueValues, JSONObject removedJsonObject, String[] splitArrayForField, String view){
        boolean findPosition = false;
        int count = 0;
        int deletedEntityValuePos = -1;
//      Get old column value from the json object
        String oldValue = ExternalCacheUtil.getParticularFieldValueForJsonObject(removedJsonObject,splitArrayForField);
//      Iterate list of original values and find the old column value in the unique list
        for(int j=0; j < uniqueValues.size(); j++){
            String val = uniqueValues.get(j);
//          If old value equals with particular column value from the list then make findPosition to true
            if(val.equals(oldValue)){
                findPosition = true;
                count = 1;
            }
//          Change the position of json object values in memcached view which are having same column values
            if(findPosition){
//              Get the lower position of memcache label list for a particular value of column obtain from memcached view
                long low = Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","low"));
//              Get the higher position of memcache label list for a particular value of column obtain from memcached view
                long high = Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","high"));

                // low == high on the first matched value means the old value covered exactly one
                // row. Its range hash is dropped and the value is removed from the list after the
                // loop. For example, with A[0,1], B[2,2] and C[3,5], removing B's row drops B and
                // moves C to [2,4].
                if(low == high && count == 1){
//                  Delete set label from memcached view when lower and higher position is same for a particular column value
                    jedis.del(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues");
//                  Store the position of the column to  be deleted of the original list of column values
                    deletedEntityValuePos = j;
                }else if(count == 1){
//                  Decrease the high possition by 1 if deleted value of particular column is from first value
                    jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf((high-1)));
                }else{
//                  Decrease the low position and high position by 1 for the column values that come after the old column value
                    jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low-1));
                    jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf((high-1)));
                }
                // count is 1 only for the matched value. Every later value is shifted down by one
                // because one row before it is gone. If oldValue is not in the list, no range
                // changes.
                count += 1 ;
            }
        }
//      If deleted value position is available then remove the entity from the list
        if(deletedEntityValuePos != -1){
            // Removing after the loop keeps the index j valid while the list is being walked.
            uniqueValues.remove(deletedEntityValuePos);
        }
    }

    private static void referedEntityValueAlreadyInCachedView(Jedis jedis,String view,String newValue, JSONObject rowJSONObject, List<String> uniqueValues) throws Exception {

//      Get the lower position of memcache label list for a particular value of column obtain from memcached view
        long low = Long.parseLong(jedis.hget(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","low"));
//      Get the higher position of memcache label list for a particular value of column obtain from memcached view
        long high = Long.parseLong(jedis.hget(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","high"));

        List<String> entityIDs = jedis.lrange(view+"_data_ID", low, high);
        Long[] entityIDArray = new Long[entityIDs.size()];
        int j = 0;
        // The array is filled back to front, so it reads ascending when the ids in the list range
        // are stored in descending order, which binarySearch needs. For example, list ids 30,20,10
        // in range low=4..6 become the array 10,20,30.
        for (int i = entityIDs.size() - 1; i >= 0; i--){
            entityIDArray[i] = Long.parseLong(entityIDs.get(j));
            j++;
        }
//      Insert the JSONObject into the particular position based on binary search value
        long positionToInsert = binarySearch(entityIDArray,Long.parseLong(rowJSONObject.get("id").toString()),0,(entityIDArray.length-1));

        // Converts the ascending insertion point back to a list index as low+length-position. In
        // the 4..6 example, id 25 gives position 2, so it goes before index 5 (id 20) and the
        // range reads 30,25,20,10. Id 5 gives position 0 and index 7, past the range. If index 7
        // is past the end of the list, the row is appended after index 6. Otherwise it goes before
        // the first row of the next value.
        if((jedis.lindex(view+"_data",low+entityIDArray.length-(positionToInsert)) == null)){
            // Redis LINSERT places the element beside the first element equal to the pivot value,
            // not at an index. The position is therefore right only while the pivot element occurs
            // once in the list.
            jedis.linsert(view+"_data", BinaryClient.LIST_POSITION.AFTER,jedis.lindex(view+"_data", low+entityIDArray.length-positionToInsert-1),ExternalCacheUtil.compressString(rowJSONObject.toString()));
            jedis.linsert(view+"_data_ID", BinaryClient.LIST_POSITION.AFTER,jedis.lindex(view+"_data_ID", low+entityIDArray.length-positionToInsert-1),""+rowJSONObject.get("id").toString());
        }else{
            jedis.linsert(view+"_data", BinaryClient.LIST_POSITION.BEFORE,jedis.lindex(view+"_data", low+entityIDArray.length-positionToInsert),ExternalCacheUtil.compressString(rowJSONObject.toString()));
            jedis.linsert(view+"_data_ID", BinaryClient.LIST_POSITION.BEFORE,jedis.lindex(view+"_data_ID", low+entityIDArray.length-positionToInsert),""+rowJSONObject.get("id").toString());
        }
//      Get the higher position of memcache label list for a particular value of column obtain from memcached view
        long highNewValue = Long.parseLong(jedis.hget(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","high"));
//      Increment the higher possition by 1 for a particular value obtained from memcached view because a data is added to the particular position of a column value
        jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(highNewValue+1));

        // After the new value's high grows by one, every value listed after it in uniqueValues is
        // shifted up by one. This assumes uniqueValues follows the same order as the ranges in the
        // list.
        Boolean valueFind = false;
//      Iterate original list of column values and increment by 1 the lower and higher position of the column values that come after the new column value
        for(String val : uniqueValues){

            if(valueFind){
//              Get the lower position of memcache label list for a particular value of column obtain from memcached view
                low = Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","low"));
//              Get the higher position of memcache label list for a particular value of column obtain from memcached view
                high = Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","high"));
                jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low+1));
                jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf((high+1)));
            }
            // The flag is set after the check, so the new value's own range, already widened
            // above, is not shifted again.
            if(val.equals(newValue)){
                valueFind = true;
            }
        }
    }

    private static void referedEntityValueNotInCachedView(Jedis jedis,String view,String newValue, List<String> uniqueValues, JSONObject rowJSONObject, String sortOrder) throws Exception {

        boolean findPositionToInsert = false;
        String lastCheckedSortColumnValue = null;
        int positionCount = 0;
//      Iterate thorugh unique list of column value to find the position to insert the particular value
        for(int j=0; j < uniqueValues.size(); j++){

            String sortColumnValue = uniqueValues.get(j);
            // Any sortOrder other than "asc" is treated as descending. In "asc", an empty newValue
            // matches the first value. Otherwise the first non-empty value that compares below
            // newValue, ignoring case, is the insertion point.
            if(sortOrder.equals("asc")){
//              If unique value from the list is less than the value to insert then get the position to insert
                if(newValue.equals("") || (!sortColumnValue.equals("") && sortColumnValue.toLowerCase().compareTo(newValue.toLowerCase()) < 0 && !findPositionToInsert)){
                    findPositionToInsert = true;
                    positionCount += 1;
                }

            }else{
//              If unique value from the list is greater than the value to insert then get the position to insert
                if(sortColumnValue.equals("") || (!newValue.equals("") && sortColumnValue.toLowerCase().compareTo(newValue.toLowerCase()) > 0 && !findPositionToInsert)){
                    // In descending order, an empty list value always counts as a match. Otherwise
                    // the first value greater than newValue, ignoring case, is the insertion
                    // point.
                    findPositionToInsert = true;
                    positionCount += 1;
                }
            }

            if(findPositionToInsert && positionCount != 0){
                // Only the first matched value receives the row. The new value takes that value's
                // old low as its one-row range, and the matched value moves up by one. For
                // example, B[2,4] becomes B[3,5] and the new value gets [2,2].
                if(positionCount == 1){
//                  For first column value set position, the data is inserted before the unique value of that column and the lower and higer position isset to the first of the same unique value in list
                    long low = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low"));
                    long high = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high"));

                    jedis.linsert(view+"_data", BinaryClient.LIST_POSITION.BEFORE,jedis.lindex(view+"_data", low),ExternalCacheUtil.compressString(rowJSONObject.toString()));
                    jedis.linsert(view+"_data_ID", BinaryClient.LIST_POSITION.BEFORE,jedis.lindex(view+"_data_ID", low),rowJSONObject.get("id").toString());

                    jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf((low)));
                    jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf((low)));

//                  Increment the lower and higher position by 1 because one data is inserted to its particular position
                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf((low+1)));
                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf((high+1)));
                }else{
//                  Increment the lower and higher position by 1 because of the fact that new data is added to its particular position
                    long low = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low"));
                    long high = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high"));

                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf((low+1)));
                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf((high+1)));
                }
                // positionCount is nonzero exactly when a position was found, so the append below
                // and the not-found branch never both run.
                positionCount += 1;
            }
//          Get the last checked position value to update the value if the data is added before the last checked column value in original list of column values
            lastCheckedSortColumnValue = sortColumnValue;
        }

        // The new value is appended at the end of uniqueValues. Its place in the sort order is
        // held only by its range hash.
        if(positionCount != 0){
//          Add the added column value to the list of sorted column if the column value is not present in the unique list
            uniqueValues.add(newValue);
        }

        if(!findPositionToInsert){
//            If position is not found and last checked column value is not null, then the particular column value is inserted after the last unique column value position
             if(lastCheckedSortColumnValue != null) {
//                 Get the higher value of a particular column to set the lower and higher value to new inserted column
                 long high = Long.parseLong(jedis.hget(view + "_" + lastCheckedSortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
//                 Insert the json object and its id after last unique column value is found
                 jedis.linsert(view + "_data", BinaryClient.LIST_POSITION.AFTER, jedis.lindex(view + "_data", high), ExternalCacheUtil.compressString(rowJSONObject.toString()));
                 jedis.linsert(view + "_data_ID", BinaryClient.LIST_POSITION.AFTER, jedis.lindex(view + "_data_ID", high), rowJSONObject.get("id").toString());
                 jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf((high + 1)));
                 jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf((high + 1)));
//                 Add the currently added column value to the list of unique column values
                 uniqueValues.add(newValue);
             }else{
//              If last checked column value is null then there are no unique values in the view, so insert the data into first position
                 jedis.lpush(view+"_data",ExternalCacheUtil.compressString(rowJSONObject.toString()));
                 jedis.lpush(view+"_data_ID",rowJSONObject.get("id").toString());
                 jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(0));
                 jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(0));
//                 Add the column value to the list of unique column values
                 uniqueValues.add(newValue);
             }
        }

    }

    /**
     * @param entityName String of Entity Name
     * @param dObj DataObject holding the deleted rows of the entity
     * @param jedis Jedis Object to perform operations in External Cache Tool
     * @throws Exception
     */
    protected static void deleteDataFromExternalCache(String entityName, DataObject dObj,Jedis jedis) throws Exception {

        List<String> viewNamesFromCache = null;
        Entity entity = null;
        entity = Entity.getByName(entityName);
        // This is a copy of the view names stored as fields of the hash keyed by the entity name.
        viewNamesFromCache = new ArrayList<>(jedis.hkeys(entityName));
        // Only rows deleted from the identifier field's table are handled.
        Iterator<Row> rows = dObj.getDeletedRows(Entity.getByName(entityName).getIdentifierField().getTableName());
        while (rows.hasNext()) {
            Row row = rows.next();
//            If delete entity id is present in the particular list of data IDs of view(Memache Label), the continue to delete particular data from external cache tool
            for (String view : viewNamesFromCache) {
                List<String> colValues = jedis.lrange(view + "_data_ID", 0, -1);
//              If particular id is part of list of id in particular view then continue to delete particular data from external cache tool
                if (colValues.contains(row.get(entity.getIdentifierField().getColumnName()).toString())) {
//                  Push the particular view of which cache is going to  be reload
                    jedis.lpush(entityName+"_"+"cacheReloadingViews", view);
//                  Get the position of the deleted entity
                    int idPosition = colValues.indexOf(row.get(entity.getIdentifierField().getColumnName()).toString());
                    // Each sort field key maps to its order, "asc" or "desc".
                    Map<String, String> sortDetail = new HashMap<>();
//                  Get the sort details to change the position of data and unique column values
                    sortDetail = ExternalCacheDataUpdateUtil.getSortDetailsFromCache(view, jedis);
//                  Get the deleted Json object to update the search details in cache
                    JSONObject removedJsonObject = new JSONObject(ExternalCacheUtil.uncompressString(jedis.lindex(view + "_data", idPosition)));
//                  Update the search details after removing the deleted entity from memcache tool
                    ExternalCacheDataUpdateUtil.updateSearchDetailsInCache(jedis, entityName, view, removedJsonObject, "DELETE",null);
                    for (String fieldToSort : sortDetail.keySet()) {
//                      To get the exact field value from the json object, split the fieldToSort value to array of strings if any relationship connected(.) is present
                        String[] splitArrayForField = null;
                        // A dotted sort field keeps per-value low/high ranges that must be
                        // shifted. A plain field only needs the id and data elements removed.
                        if (fieldToSort.contains(".")) {
                            splitArrayForField = new String[fieldToSort.split("\\.").length];
                            splitArrayForField = fieldToSort.split("\\.");
//                          Remove View IDs and Data of a particular data are located in memcache view
                            ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view, jedis, idPosition);
//                          Update the count after deleting a entity from external cache tool
                            ExternalCacheDataUpdateUtil.updateViewTotalCount(view, jedis, "DELETE");
                            String sortOrder = sortDetail.get(fieldToSort).toString();
                            List<String> uniqueValues = new ArrayList<>();
                            uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view, jedis, fieldToSort, sortOrder);
//                          Delete the particular value if its count is decreasing to 0 and change the position of other values which are present in sorted order after the old column value
                            deleteOldValuesFromListAndChangePosition(jedis,uniqueValues,removedJsonObject,splitArrayForField,view);
//                          Update the particular column value into memcache
                            ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, fieldToSort);
                        } else {
//                          Delete the id and data Json Object of the deleted entity if the sort field does not have a refered entity field
                            jedis.lrem(view + "_data_ID", 0, row.get(entity.getIdentifierField().getColumnName()).toString());
                            // The data element is looked up by idPosition before it is removed.
                            // Removing the id from the other list first does not shift the data
                            // list, so the index still points at the deleted row. LREM with count
                            // 0 removes every equal element.
                            jedis.lrem(view + "_data", 0, jedis.lindex(view + "_data", idPosition));
//                          Update the count after deleting a entity from external cache tool
                            ExternalCacheDataUpdateUtil.updateViewTotalCount(view, jedis, "DELETE");
                        }
                    }
                    // Removes every occurrence, so the mark is cleared even if the view was pushed
                    // more than once.
                    jedis.lrem(entityName+"_"+"cacheReloadingViews", 0, view);
                }
            }
        }
    }

    /**
     * @param view String Name of the view used to added data to external cache
     * @param jedis Jedis Object to perform operations in External Cache Tool
     * @param rowJSONObject JSONObject of a particular data which is going to  be added to external cahce
     * @param entityName String Entity Name
     * @param fieldToSort String Column fields to be sorted
     * @param sortOrder String sort order either 'asc' or 'desc'
     * @throws Exception
     */
    protected static void addDataToExternalCache(String view, Jedis jedis, JSONObject rowJSONObject, String entityName, String fieldToSort, String sortOrder) throws Exception {
        String[] splitArrayForField = null;
//      To get the exact field value from the json object, split the fieldToSort value to array of strings if any relationship connected(.) is present
        splitArrayForField = new String[fieldToSort.split("\\.").length];
        splitArrayForField = fieldToSort.split("\\.");
        // An add never removes anything, so the ranges only grow.
        String newValue = ExternalCacheUtil.getParticularFieldValueForJsonObject(rowJSONObject,splitArrayForField);
        List<String> uniqueValues = new ArrayList<>();
        uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view, jedis, fieldToSort, sortOrder);
//      If new value exists in memcache view then get its position to insert the data
        if(uniqueValues.contains(newValue)){
            referedEntityValueAlreadyInCachedView(jedis,view,newValue,rowJSONObject,uniqueValues);
        }else{
//      If entity value is not present in the view then add it to particular position based on its asc or desc sort order
            referedEntityValueNotInCachedView(jedis,view,newValue,uniqueValues,rowJSONObject,sortOrder);
        }
//      After finding the position, save the list of column values to memcache label
        ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues,view,jedis,fieldToSort);
    }

    /**
     * @param arr Long[] Id Array [Position, value] of the JSONOBjects
     * @param item Long Id of the jsonObject to find its appropriate position and then get into the memcache
     * @param low int value of lower position to perform binary search
     * @param high int higher position of array elements to perform binary search
     * @return position at which the item is to be inserted
     */
    protected static int binarySearch(Long[] arr, Long item, int low, int high){

//        If higher position becomes less than or equal to lower value then the data is inserted based on equal value or higher value in the right of lower position
        if (high <= low)
            return (item > arr[low])  ?  (low + 1): low;
        // This returns the insertion point in an ascending array. An equal item goes just after
        // the match. For example, arr 10,20,30 with item 25 returns 2, and item 20 returns 2.
        int mid = (low + high)/2;
        if(item.equals(arr[mid]))
            return mid+1;
        if(item > arr[mid])
            return binarySearch(arr, item, mid+1, high);
        // mid-1 can fall below low. The base case then compares against arr[low] and returns low
        // or low+1.
        return binarySearch(arr, item, low, mid-1);
    }
}
