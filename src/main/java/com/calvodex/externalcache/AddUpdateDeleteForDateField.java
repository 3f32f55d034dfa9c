/*
 * Keeps a Redis cache of a view's rows ordered by a sort column. It uses two parallel lists,
 * view_data for compressed row JSON and view_data_ID for entity IDs, plus one hash per distinct
 * column value holding the inclusive low and high list positions of that value's rows. Adding a
 * row either slots it into an existing value's block or opens a new one-row block, then shifts the
 * low and high of later blocks by one. Deleting shrinks or drops the block and shifts later blocks
 * back. The ordered list of distinct values comes from
 * ExternalCacheDataUpdateUtil.sortNumberColumn and is written back with updateUniqueValues, so the
 * hashes, both lists and that value list have to change together.
 */
package com.calvodex.externalcache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.BinaryClient.LIST_POSITION;
import redis.clients.jedis.Jedis;

public class AddUpdateDeleteForDateField {

  /**
   * All members are static, so the class is never instantiated.
   */
  private AddUpdateDeleteForDateField(){
  }
  
  /**
   * Inserts a row whose sort value already has a block, placing it among that block's IDs, then
   * grows the block and pushes every later block one position down.
   */
  private static void dateFieldValueAlreadyInCachedView(Jedis jedis,String view,String newValue,JSONObject rowJSONObject,List<String> uniqueValues, String sortField,String sortOrder) throws Exception {
    
    // low and high are inclusive list indexes, so lrange returns exactly the IDs of this value's
    // block.
    long low=Long.parseLong(jedis.hget(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "low"));
    long high=Long.parseLong(jedis.hget(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "high"));
    List<String> entityIDs=jedis.lrange(view+"_data_ID", low, high);
    
    Long[] entityIDArray=new Long[entityIDs.size()];
    // Fills the array back to front, so the array holds the block's IDs in reverse list order
    // before the binary search runs on it.
    for(int i=entityIDs.size()-1,j=0;i>=0;i--,j++) {
      entityIDArray[i]=Long.parseLong(entityIDs.get(j));
    }
    // Because the array is reversed, the search result counts from the block's end. With low=4 and
    // three IDs, a result of 1 gives list index 4+(3-1)=6.
    long positionToInsert=AddUpdateDeleteForReferedEntity.binarySearch(entityIDArray,Long.parseLong(rowJSONObject.get("id").toString()),0,entityIDArray.length-1);
    
    // A null at the target index means it lies past the end of the list, so the row goes after the
    // element just before it instead of before a missing one.
    if(jedis.lindex(view+"_data", low+(entityIDArray.length-positionToInsert))==null) {
      jedis.linsert(view+"_data", LIST_POSITION.AFTER,jedis.lindex(view+"_data",low+(entityIDArray.length-positionToInsert)-1),ExternalCacheUtil.compressString(rowJSONObject.toString()));
      jedis.linsert(view+"_data_ID", LIST_POSITION.AFTER, jedis.lindex(view+"_data_ID",low+(entityIDArray.length-positionToInsert)-1),rowJSONObject.get("id").toString());
    }else {
      jedis.linsert(view+"_data", LIST_POSITION.BEFORE,jedis.lindex(view+"_data",low+(entityIDArray.length-positionToInsert)),ExternalCacheUtil.compressString(rowJSONObject.toString()));
      jedis.linsert(view+"_data_ID", LIST_POSITION.BEFORE, jedis.lindex(view+"_data_ID",low+(entityIDArray.length-positionToInsert)),rowJSONObject.get("id").toString());
    }
    
    // Only high grows for this value. Its low is unchanged because the new row sits inside or at
    // the end of the block.
    long highNewValue= Long.parseLong(jedis.hget(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "high"));

    jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(highNewValue+1));
    
    // Blocks listed after newValue in uniqueValues each move down by one, because one row was
    // inserted ahead of them. Blocks before it are left alone.
    Boolean valueFind=false;
    for(String val:uniqueValues) {
      if(valueFind) {
        low=Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "low"));
        high=Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "high"));
        jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low+1));
        jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(high+1));
      }
      if (val.equals(newValue)) {
        valueFind=true;
      }
    }
    
  }

  /**
   * Opens a new one-row block for a sort value with no block yet. It finds the first existing
   * value that should follow it, inserts the row at that value's low, and shifts that block and
   * all later ones by one.
   */
  private static void dateFieldValueNotInCachedView(Jedis jedis,String view,String newValue,List<String> uniqueValues,JSONObject rowJSONObject,String sortField,String sortOrder) throws Exception {
    
    boolean findPositionToInsert=false;
    Long lastCheckedSortColumnVlaue=new Long(0);
    int countNew=0;
    for(int j=0;j<uniqueValues.size();j++){
      Long sortColumnValue=Long.parseLong(uniqueValues.get(j));
      // For "asc" the first listed value smaller than newValue marks the insert point. Any other
      // sortOrder uses the greater-than test below.
      if(sortOrder.equals("asc")){
      if(sortColumnValue<Long.parseLong(newValue) && findPositionToInsert==false){
        findPositionToInsert=true;
        countNew++;
      }
      }else{
        if(sortColumnValue.equals("") || (!(newValue.equals("")) && sortColumnValue>Long.parseLong(newValue)) && findPositionToInsert==false){
          findPositionToInsert=true;
          countNew++;
        }
      }
      if(findPositionToInsert && countNew!=0) {
        // countNew is 1 only at the first matching value. The row is inserted before that block's
        // first element and takes its old low as both its low and high.
        if(countNew==1){
          long low=Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues", "low"));
          long high=Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues", "high"));
          jedis.linsert(view+"_data", LIST_POSITION.BEFORE,jedis.lindex(view+"_data",low),ExternalCacheUtil.compressString(rowJSONObject.toString()));
          jedis.linsert(view+"_data_ID", LIST_POSITION.BEFORE, jedis.lindex(view+"_data_ID",low),rowJSONObject.get("id").toString());
          jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(low));
          jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(low));
          jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low+1));
          jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(high+1));
        }else {
          long low=Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues", "low"));
          long high=Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues", "high"));
          jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low+1));
          jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(high+1));
        }
        // Raising countNew past 1 sends every later value to the shift-only branch.
        countNew++;
      }
      lastCheckedSortColumnVlaue=sortColumnValue;
    }
    // newValue is appended to the end of uniqueValues rather than at its sorted index.
    if(countNew!=0) {
      uniqueValues.add(newValue);
    }
    // When no value met the test, the row goes after all existing blocks.
    if(findPositionToInsert==false) 
    {
      // Starting from positions 0..2, the row is inserted after index 2 and the new block becomes
      // 3..3.
      if(lastCheckedSortColumnVlaue!=0) {
        long high=Long.parseLong(jedis.hget(view+"_"+lastCheckedSortColumnVlaue+"_setLowAndHighPositionOfSortedColumnValues", "high"));
        jedis.linsert(view+"_data", LIST_POSITION.AFTER,jedis.lindex(view+"_data",high),ExternalCacheUtil.compressString(rowJSONObject.toString()));
        jedis.linsert(view+"_data_ID", LIST_POSITION.AFTER, jedis.lindex(view+"_data_ID",high),rowJSONObject.get("id").toString());
        jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(high+1));
        jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high+1));
        uniqueValues.add(newValue);
      }
      else {
        jedis.lpush(view+"_data", ExternalCacheUtil.compressString(rowJSONObject.toString()));
        jedis.lpush(view+"_data_ID", rowJSONObject.get("id").toString());
        jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(0));
        jedis.hset(view+"_"+newValue+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(0));
        uniqueValues.add(newValue);
      }
    }
  }

  /**
   * Inserts one row once for each sort field in sortDetail, using that field's order, and saves
   * the refreshed distinct-value list after each field.
   */
  protected static void addDataToExternalCache(Map<String,String> sortDetail,Jedis jedis,String view,JSONObject rowJSONObject,String entityName) throws Exception {
    for(String sortField:sortDetail.keySet()){
      // A JSON null in the sort field is stored under the value "-1". If the key is missing,
      // org.json's get throws instead.
      String newValue="-1";
      if(rowJSONObject.get(sortField)!= JSONObject.NULL){
        newValue=rowJSONObject.getJSONObject(sortField).get("value").toString();
      }
      String sortOrder=sortDetail.get(sortField).toString();
      List<String> uniqueValues=new ArrayList<String>();
      uniqueValues=ExternalCacheDataUpdateUtil.sortNumberColumn(view,jedis,sortField,sortOrder);

      // An existing value only extends its block. A new value also needs its own hash and a sorted
      // insert point.
      if(uniqueValues.contains(newValue)) {
        dateFieldValueAlreadyInCachedView(jedis,view,newValue,rowJSONObject,uniqueValues,sortField,sortDetail.get(sortField).toString());
      }else {
        dateFieldValueNotInCachedView(jedis,view,newValue,uniqueValues,rowJSONObject,sortField,sortDetail.get(sortField).toString());
      }
      //update unique values regarding particular column (field) on which sorting applied
      ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues,view,jedis,sortField);
    }
  }

  /**
   * Method to delete old values of sort column values
   * 
   * @param jedis
   *             Object of Jedis using which we will retrieve/update data from redis server
   * @param uniqueValues
   *             List of A unique values(different from each other)
   * @param removedJsonObject
   *             Removed/Deleted JsonObject (JsonObject contain old data of deleted entity)
   * @param sortField
   *             Column name on which sorting is going to be done
   * @param view
   *             Name of view (view is created on database data)
   */
  protected static void deleteOldValuesFromListAndChangePosition(Jedis jedis,List<String> uniqueValues,JSONObject removedJsonObject, String sortField,String view) {
    
    // count is 1 on the old value itself and greater than 1 on every value after it, which decides
    // between shrinking and shifting.
    boolean findPosition=false;
    int count=0;
    int deletedEntityValuePos=-1;
    
    String oldValue="-1";
    if(removedJsonObject.get(sortField)!=JSONObject.NULL){
      oldValue=removedJsonObject.getJSONObject(sortField).get("value").toString();
    }
    
    for(int j=0;j<uniqueValues.size();j++){
      String val=uniqueValues.get(j);
      if(val.equals(oldValue)) {
        findPosition=true;
        count=1;
      }
      if(findPosition) {
        long low=Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "low"));
        long high=Long.parseLong(jedis.hget(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "high"));
        // A block of one row (low equals high) disappears, so its hash is deleted and its index is
        // remembered for removal from uniqueValues.
        if((low==high) && count==1 ){
          jedis.del(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues");
          deletedEntityValuePos=j;
        }else 
          if(count==1) {
            jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high-1));
          }else {
            jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(low-1));
            jedis.hset(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high-1));
          }
        count++;
      }
    }
    // Removal happens after the loop so the indexes stay valid while iterating. If oldValue is
    // absent, nothing is changed.
    if(deletedEntityValuePos!=-1) {
      uniqueValues.remove(deletedEntityValuePos);
    }
  }

  /**
   * Moves an existing row from its old sort value to newValue for the single field fieldToSort.
   * The caller supplies newValue rather than having it read from rowJSONObject.
   */
  protected static void updateDataToExternalCache(String view,Jedis jedis,String fieldToSort,Map<String,String> sortDetail,int idPosition,JSONObject rowJSONObject,JSONObject removedJsonObject,String newValue) throws Exception{
    // Runs with idPosition before any range bookkeeping, so the block adjustments below are made
    // after the old row's list entries are handled.
    ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view,jedis,idPosition);

    String sortOrder=sortDetail.get(fieldToSort).toString();
    List<String> uniqueValues=new ArrayList<String>();
    uniqueValues=ExternalCacheDataUpdateUtil.sortNumberColumn(view,jedis,fieldToSort,sortOrder);

    // The old value's block must shrink before the new one grows. Otherwise the positions computed
    // for the insert would be off by one.
    deleteOldValuesFromListAndChangePosition(jedis,uniqueValues,removedJsonObject,fieldToSort,view);

    if(uniqueValues.contains(newValue)) {
      dateFieldValueAlreadyInCachedView(jedis,view,newValue,rowJSONObject,uniqueValues,fieldToSort,sortDetail.get(fieldToSort).toString());
    }else {
      dateFieldValueNotInCachedView(jedis,view,newValue,uniqueValues,rowJSONObject,fieldToSort,sortDetail.get(fieldToSort).toString());
    }
    //update unique values regarding particular column (field) on which sorting applied
    ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues,view,jedis,fieldToSort);
  }

}
