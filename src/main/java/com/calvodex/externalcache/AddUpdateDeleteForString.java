/*
 * Keeps a cached, sorted view in Redis consistent when a row is added or changed, for sort columns
 * of string type. The view's rows sit in two parallel lists, view_data with compressed JSON and
 * view_data_ID with ids, grouped into contiguous blocks by the lowercased first character of the
 * sort value. Each block's low and high list indices live in its own hash, and the ordered block
 * keys come from sortStringColumn. Adding picks the block, inserts the row in both lists, widens
 * that block and shifts the blocks after it by one. Updating first removes the old row and shrinks
 * or drops its block, then adds as before.
 */
package com.calvodex.externalcache;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.BinaryClient.LIST_POSITION;
import redis.clients.jedis.Jedis;

public class AddUpdateDeleteForString {

    /**
     * Private, so the class holds only static helpers and is never instantiated.
     */
    private AddUpdateDeleteForString() {

    }

    /**
     * Inserts a row into the existing block for newValue, at the spot the binary search picks
     * within the block, then grows that block by one and moves every block listed after it in
     * uniqueValues one place down. The block hash and both lists must already agree, since low and
     * high index the lists directly.
     */
    private static void stringValueAlreadyInCachedView(Jedis jedis, String view, String newValue, JSONObject rowJSONObject, List<String> uniqueValues, String sortField, String sortOrder)throws Exception{
        long low = Long.parseLong(jedis.hget(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low"));
        long high = Long.parseLong(jedis.hget(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));

        List<String> entityArray = jedis.lrange(view + "_data", low, high);
        // The slice is reversed before searching, so a search position pos maps back to list index
        // low + (size - pos): with low 4 and three entries, pos 0 gives 7, just past the block,
        // and pos 3 gives 4, its first entry.
        Collections.reverse(entityArray);
        long positionToInsert = stringDataBinarySearch(entityArray, rowJSONObject, 0, entityArray.size() - 1, sortField, sortOrder);

        // An index past the list's end reads as null, so the row then goes after the element at
        // the index before it; otherwise it goes before the element now at that index. linsert
        // finds its pivot by value, not by position, and the same index is used for both lists to
        // keep them parallel.
        if(jedis.lindex(view + "_data", (low + (entityArray.size() - positionToInsert))) == null) {
            //compress string
            jedis.linsert(view + "_data", LIST_POSITION.AFTER, jedis.lindex(view + "_data", (low + (entityArray.size() - positionToInsert)) - 1),ExternalCacheUtil.compressString(rowJSONObject.toString()));
            jedis.linsert(view + "_data_ID", LIST_POSITION.AFTER, jedis.lindex(view + "_data_ID", (low + (entityArray.size() - positionToInsert)) - 1), rowJSONObject.get("id").toString());
        }else {
            //compress string
            jedis.linsert(view + "_data", LIST_POSITION.BEFORE, jedis.lindex(view + "_data", (low + (entityArray.size() - positionToInsert))),ExternalCacheUtil.compressString(rowJSONObject.toString()));//linsert jedis
            jedis.linsert(view + "_data_ID", LIST_POSITION.BEFORE, jedis.lindex(view + "_data_ID", (low + (entityArray.size() - positionToInsert))), rowJSONObject.get("id").toString());// linsert jedis
        }
        // Only high moves for this block; low stays valid even when the row lands at index low, as
        // it then becomes the block's first entry.
        long highNewValue = Long.parseLong(jedis.hget(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
        jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(highNewValue + 1));

        // Blocks are shifted only once newValue's own block has been passed in uniqueValues, so
        // blocks listed before it keep their indices.
        Boolean valueFind = false;
        for(String val : uniqueValues) {
            if(valueFind) {
                low = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low"));
                high = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high"));
                jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(low + 1));
                jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high + 1));
            }

            if(val.equals(newValue)) {
                valueFind = true;
            }
        }
    }

    /**
     * Creates a new block for newValue, which has no hash yet, and places the row at a block
     * boundary. Walking uniqueValues in order, the first block that meets the order test is where
     * the row goes: before that block's low, with the new block given low and high equal to that
     * index, and that block and every later one moved down by one. When no block passes the test,
     * the row is appended after the last block, or pushed as the only entry when there are no
     * blocks.
     */
    private static void stringValueNotInCachedView(Jedis jedis, String view, String newValue, List<String> uniqueValues, JSONObject rowJSONObject, String sortField, String sortOrder) throws Exception{
        boolean findPositionToInsert = false;
        String lastCheckedSortColumnVlaue = null;
        int countNew = 0;
        for(int j=0; j<uniqueValues.size(); j++) {
            String sortColumnValue = uniqueValues.get(j);
            if(sortOrder.equals("asc")) {
                // With an empty newValue the test holds at every block; otherwise it holds only at
                // the first non-empty block whose key compares lower than newValue, ignoring case.
                if(newValue.equals("") || (!sortColumnValue.equals("") && (sortColumnValue.toLowerCase().compareTo(newValue.toLowerCase()) < 0 && !findPositionToInsert))) {
                    findPositionToInsert = true;
                    countNew++;
                }
            }else {
                // Descending mirrors this: an empty block key passes every time, and otherwise
                // only the first block whose key compares higher than a non-empty newValue,
                // ignoring case, is chosen.
                if(sortColumnValue.equals("") || (!newValue.equals("") && (sortColumnValue.toLowerCase().compareTo(newValue.toLowerCase()) > 0 && !findPositionToInsert))) {
                    findPositionToInsert = true;
                    countNew++;
                }
            }

            // countNew is 1 only on the block where the position is first found, so the insert
            // runs once; every later block, whether or not it passes the test again, only has low
            // and high shifted by one, and the increment below keeps countNew at 2 or more from
            // then on.
            if(findPositionToInsert && countNew != 0) {
                //run only one
                if(countNew == 1){
                    long low = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low"));
                    long high = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high"));
                    jedis.linsert(view + "_data", LIST_POSITION.BEFORE, jedis.lindex(view + "_data", low), ExternalCacheUtil.compressString(rowJSONObject.toString()));
                    jedis.linsert(view + "_data_ID", LIST_POSITION.BEFORE, jedis.lindex(view + "_data_ID", low), rowJSONObject.get("id").toString());
                    // The new block takes over the index the found block started at, and the found
                    // block is then moved down by one.
                    jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(low));
                    jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(low));
                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low+1));
                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(high+1));
                }else {
                    long low = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low"));
                    long high = Long.parseLong(jedis.hget(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high"));

                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","low",String.valueOf(low+1));
                    jedis.hset(view+"_"+sortColumnValue+"_setLowAndHighPositionOfSortedColumnValues","high",String.valueOf(high+1));
                }
                countNew++;
            }
            lastCheckedSortColumnVlaue = sortColumnValue;
        }
        // countNew is non-zero exactly when a position was found, so newValue is appended to
        // uniqueValues here; the branch below covers the not-found case, so the key is added once
        // either way.
        if(countNew != 0){
            uniqueValues.add(newValue);
        }
        if(findPositionToInsert == false) {
            if(lastCheckedSortColumnVlaue != null) {
                // No block passed the test: the row goes after the last listed block's high entry
                // and the new block starts at high + 1, e.g. after a last block spanning 0 to 5
                // the new block sits at 6.
                long high = Long.parseLong(jedis.hget(view+"_"+lastCheckedSortColumnVlaue+"_setLowAndHighPositionOfSortedColumnValues","high"));
                jedis.linsert(view + "_data", LIST_POSITION.AFTER, jedis.lindex(view + "_data", high), ExternalCacheUtil.compressString(rowJSONObject.toString()));
                jedis.linsert(view + "_data_ID", LIST_POSITION.AFTER, jedis.lindex(view + "_data_ID", high), rowJSONObject.get("id").toString());
                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(high + 1));
                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high + 1));
                uniqueValues.add(newValue);
            }else {
                // With no blocks at all the lists are treated as empty, so the row is pushed and
                // the new block covers only index 0.
                jedis.lpush(view + "_data", ExternalCacheUtil.compressString(rowJSONObject.toString()));
                jedis.lpush(view + "_data_ID", rowJSONObject.get("id").toString());
                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(0));
                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(0));
                uniqueValues.add(newValue);
            }
        }
    }

    /**
     * Finds where rowJSONObject belongs within array, a slice of compressed rows, returning an
     * index from low up to array.size(). Each probe decompresses one entry and compares the
     * sortField text lowercased, with comparisons flipped for descending order. On equal text the
     * integer ids break the tie by walking from mid past neighbours with equal text. Ids must
     * parse as integers, or parseInt throws.
     */
    private static int stringDataBinarySearch(List<String> array , JSONObject rowJSONObject , int low , int high , String sortField, String sortOrder) throws Exception{

        // An empty range yields low, the insertion point.
        if (high < low)
            return low;

        int mid = low + (high-low)/2;
        //decompress array entries before comparing
        if(sortOrder.equals("asc")) {
            // A one-entry range at the very end means the row goes last; a one-entry range whose
            // entry sorts below the row returns the slot after it.
            if (high == low && high == array.size()) {
                return mid;
            } else if ((high == low) && (rowJSONObject.get(sortField).toString().toLowerCase().compareTo(new JSONObject(ExternalCacheUtil.uncompressString(array.get(high))).get(sortField).toString().toLowerCase()) > 0)) {
                return (mid + 1);
            }
            JSONObject midObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid)));
            if(rowJSONObject.get(sortField).toString().toLowerCase().equals(midObject.get(sortField).toString().toLowerCase())) {
                // Example: row id 7, mid entry id 5 with equal text, next entries ids 6 and 9 with
                // equal text: the walk steps past 6, stops before 9 and returns the index of 9, so
                // ids stay ascending within equal text.
                if(Integer.parseInt(midObject.get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString())) {
                    JSONObject newmidObject = new JSONObject();
                    if(mid+ 1 != array.size())
                        newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid + 1)));
                    while((mid + 1 != array.size()) && (rowJSONObject.get(sortField).toString().toLowerCase().equals(newmidObject.get(sortField).toString().toLowerCase()) && Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(newmidObject.get("id").toString()))) {
                        mid++;
                        if(mid+ 1 != array.size())
                            newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid + 1)));
                    }
                    return mid+1;
                }else {
                    // Mid's id is not below the row's, so it walks left while the previous entry
                    // has equal text and an id at least the row's, returning the leftmost such
                    // index.
                    JSONObject newmidObject = new JSONObject();
                    if(mid -1 != -1)
                        newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid - 1)));
                    while((mid -1 != -1) && (rowJSONObject.get(sortField).toString().toLowerCase().equals(newmidObject.get(sortField).toString().toLowerCase()) && Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(newmidObject.get("id").toString()))) {
                        mid--;
                        if(mid -1 != -1)
                            newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid - 1)));
                    }
                    return mid;
                }
            }
            else if ((high == 1) && (rowJSONObject.get(sortField).toString().toLowerCase().compareTo(midObject.get(sortField).toString().toLowerCase()) > 0)) {
                // high == 1 settles a two-entry range directly: when the row sorts above mid it is
                // compared with mid + 1 too, giving mid + 2 if above both, else mid + 1.
                JSONObject newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid + 1)));
                if(((array.size() - 1) >= mid + 1 )  && rowJSONObject.get(sortField).toString().toLowerCase().compareTo(newmidObject.get(sortField).toString().toLowerCase()) > 0) {
                    return (mid + 2);
                }else
                    return mid + 1;

            } else if (high == 1) {
                // Otherwise, with high 1, the row sorts below mid and takes mid's slot.
                return mid;
            } else if (midObject.get(sortField).toString().toLowerCase().compareTo(rowJSONObject.get(sortField).toString().toLowerCase()) < 0) {
                // Recurse into the half that must hold the row: right when mid sorts lower than
                // the row, left otherwise.
                return stringDataBinarySearch(array, rowJSONObject, mid + 1, high, sortField, sortOrder);
            }
            return stringDataBinarySearch(array, rowJSONObject, low, mid - 1, sortField, sortOrder);
        }else {
            // The descending branch repeats the ascending steps with the text comparisons
            // reversed; the id tie-break is unchanged, so ids still ascend within equal text.
            if (high == low && high == array.size()) {
                return mid;
            } else if ((high == low) && (rowJSONObject.get(sortField).toString().toLowerCase().compareTo(new JSONObject(ExternalCacheUtil.uncompressString(array.get(high))).get(sortField).toString().toLowerCase()) < 0)) {
                return (mid + 1);
            }
            JSONObject midObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid)));
            if(rowJSONObject.get(sortField).toString().toLowerCase().equals(midObject.get(sortField).toString().toLowerCase())) {
                if(Integer.parseInt(midObject.get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString())) {
                    JSONObject newmidObject = new JSONObject();
                    if(mid+ 1 != array.size())
                        newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid + 1)));
                    while((mid + 1 != array.size()) && (rowJSONObject.get(sortField).toString().toLowerCase().equals(newmidObject.get(sortField).toString().toLowerCase()) && Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(newmidObject.get("id").toString()))) {
                        mid++;
                        if(mid+ 1 != array.size())
                            newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid + 1)));
                    }
                    return mid+1;
                }else {
                    JSONObject newmidObject = new JSONObject();
                    if(mid -1 != -1)
                        newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid - 1)));
                    while((mid -1 != -1) && (rowJSONObject.get(sortField).toString().toLowerCase().equals(newmidObject.get(sortField).toString().toLowerCase()) && Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(newmidObject.get("id").toString()))) {
                        mid--;
                        if(mid -1 != -1)
                            newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid - 1)));
                    }
                    return mid;
                }
            }
            else if ((high == 1) && (rowJSONObject.get(sortField).toString().toLowerCase().compareTo(midObject.get(sortField).toString().toLowerCase()) < 0)) {
                JSONObject newmidObject = new JSONObject(ExternalCacheUtil.uncompressString(array.get(mid + 1)));
                if(((array.size() - 1) >= mid + 1 )  && rowJSONObject.get(sortField).toString().toLowerCase().compareTo(newmidObject.get(sortField).toString().toLowerCase()) < 0) {
                    return (mid + 2);
                }else
                    return mid + 1;

            } else if (high == 1) {
                return mid;
            } else if (midObject.get(sortField).toString().toLowerCase().compareTo(rowJSONObject.get(sortField).toString().toLowerCase()) > 0) {
                return stringDataBinarySearch(array, rowJSONObject, mid + 1, high, sortField, sortOrder);
            }
            return stringDataBinarySearch(array, rowJSONObject, low, mid - 1, sortField, sortOrder);
        }
    }

    /**
     * Adds one new row to the cached view once for every sort field whose type is string; other
     * types are skipped. The lowercased first character of the field value is the block key; the
     * block list is fetched, handed to one of the two insert paths, which may append the new key,
     * and then stored back.
     */
    public static void addDataToExternalCache(Map<String,String> sortDetail,Jedis jedis, String view, JSONObject rowJSONObject, String entityName)throws Exception {

        for (String sortField : sortDetail.keySet()) {

            Field field = EntityFields.getFieldByName(Entity.getByName(entityName), sortField);
            // "String".toLowerCase() is "string", so only that exact lowercase type name matches.
            if (field.getType().equals("String".toLowerCase())) {

                // Blocks are keyed by the lowercased first character only; a null or empty field
                // value goes to the "" block. A missing key makes JSONObject.get throw.
                String newValue = rowJSONObject.get(sortField) == JSONObject.NULL || rowJSONObject.get(sortField).toString().isEmpty() ? "" : String.valueOf(rowJSONObject.get(sortField).toString().charAt(0)).toLowerCase();
                String sortOrder = sortDetail.get(sortField).toString();
                List<String> uniqueValues = new ArrayList<>();
                //sort view by column value and get key with setLowAndHighPositionOfSortedColumnValues and return column value array....
                uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view, jedis, sortField, sortOrder);

                if(uniqueValues.contains(newValue)){
                    stringValueAlreadyInCachedView(jedis, view, newValue, rowJSONObject, uniqueValues, sortField, sortDetail.get(sortField).toString());
                }else{
                    stringValueNotInCachedView(jedis, view, newValue,uniqueValues, rowJSONObject, sortField, sortDetail.get(sortField).toString());
                }

                //store the updated unique values of the sorted column
                ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, sortField);
            }
        }
    }

    /**
     * Adjusts block positions for a row already taken out of the lists: the block for the removed
     * row's key loses one entry at its high end, or is deleted when it held only that row, and
     * every block after it in uniqueValues moves up by one. When the key is not in uniqueValues
     * nothing changes, and the data lists are not touched here.
     */
    public static void deleteOldValuesFromListAndChangePosition(Jedis jedis, List<String> uniqueValues, JSONObject removedJsonObject, String sortField, String view) {
        boolean findPosition = false;
        int count = 0;
        int deletedEntityValuePos = -1;
        // Built like the insert key, lowercased first character or "" for null and empty, so it
        // matches the stored block keys.
        String oldValue = removedJsonObject.get(sortField) == JSONObject.NULL || removedJsonObject.get(sortField).toString().isEmpty() ? "" : String.valueOf(removedJsonObject.get(sortField).toString().toLowerCase().charAt(0));
        for(int j=0; j<uniqueValues.size(); j++) {
            String val = uniqueValues.get(j);
            if(val.equals(oldValue)) {
                findPosition = true;
                count = 1;
            }

            if(findPosition) {
                long low = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low"));
                long high = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high"));
                // count is 1 only on the removed row's own block, e.g. a block at 3 to 3 is
                // dropped, one at 3 to 5 becomes 3 to 4, and a later block at 6 to 8 becomes 5 to
                // 7.
                if(low == high && count == 1){
                    jedis.del(view+"_"+val+"_setLowAndHighPositionOfSortedColumnValues");
                    deletedEntityValuePos = j;
                }else {
                    if (count == 1) {
                        jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high - 1));
                    } else {
                        jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(low - 1));
                        jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high - 1));
                    }
                }
                count++;
            }
        }
        // Removal waits until after the loop so the indices j used above stay valid; passing an
        // int selects List.remove by index, not by value.
        if(deletedEntityValuePos != -1) {
            uniqueValues.remove(deletedEntityValuePos);
        }
    }


    /**
     * Moves a changed row to its new place: it is removed at idPosition first, block positions are
     * corrected for that removal, and then it is inserted under newValue exactly as a new row
     * would be. newValue is matched against block keys as given, so it must already be in the same
     * lowercased first-character form.
     */
    public static void updateDataToExternalCache(String view, Jedis jedis, String fieldToSort, Map<String, String> sortDetail, int idPosition, JSONObject rowJSONObject, JSONObject removedJsonObject, String newValue) throws Exception {
        ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view, jedis, idPosition);
        String sortOrder = sortDetail.get(fieldToSort).toString();
        List<String> uniqueValues = new ArrayList<>();
        // The block list is fetched after the row is removed, then edited in place by the delete
        // and insert steps before being stored.
        uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view, jedis, fieldToSort, sortOrder);
        deleteOldValuesFromListAndChangePosition(jedis, uniqueValues, removedJsonObject, fieldToSort, view);

        if (uniqueValues.contains(newValue)) {
            stringValueAlreadyInCachedView(jedis, view, newValue, rowJSONObject, uniqueValues, fieldToSort, sortDetail.get(fieldToSort).toString());
        } else {
            stringValueNotInCachedView(jedis, view, newValue, uniqueValues, rowJSONObject, fieldToSort, sortDetail.get(fieldToSort).toString());
        }
        ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, fieldToSort);
    }


}
