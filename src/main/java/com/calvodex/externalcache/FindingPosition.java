/*
 * Finds where a new JSON row belongs in a JSONArray of rows that is already sorted, and can place
 * a row at a given index. findPositionToInsert splits a dotted sort path, reads a type for the
 * first path part from the named entity, and runs either a numeric or a case-insensitive text
 * binary search over the range 0 to the array length. Both searches recurse on a shrinking [low,
 * high] range and order rows that have equal sort values by their integer "id". addToPos shifts
 * later rows right to open the slot. Nothing is shared between calls; every method is static and
 * works only on its arguments.
 */
package com.calvodex.externalcache;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder for static helpers only; nothing here keeps state between calls.
 */
public class FindingPosition
{
    /**
     * Private so the class is never instantiated; all access goes through the static methods.
     */
    private FindingPosition()
    {
        
    }
    /**
     * Mutates jsonArr in place: each element from pos onward moves one slot right, then jsonObj
     * overwrites pos. For [A,B,C] and pos 1 the array goes [A,B,C,C], then [A,B,B,C], then
     * [A,obj,B,C]. pos must lie between 0 and the length; when pos equals the length the loop is
     * skipped and the row is appended.
     */
    protected static void addToPos(int pos,JSONObject jsonObj,JSONArray jsonArr)
    {
        // Copying from the end backwards keeps each value from being overwritten before it is
        // moved; the first put at index length grows the array by one slot.
        for (int i = jsonArr.length(); i > pos; i--)
        {
            jsonArr.put(i, jsonArr.get(i - 1));
        }
        // The old value at pos has already been copied to pos+1, so overwriting it loses nothing.
        jsonArr.put(pos, jsonObj);
    }
    
    /**
     * Returns the index at which rowJSONObject keeps viewData in order for fieldToSort and
     * sortOrder. viewData must already be sorted by the same path and order, and every row,
     * including the new one, needs an "id" that Integer.parseInt accepts whenever a tie on the
     * sort value is met.
     */
    protected static int findPositionToInsert(JSONArray viewData, String fieldToSort, JSONObject rowJSONObject, String sortOrder, String entity)
    {
        
        String[] splitArrayForField =null;
        String dataType=null;
        splitArrayForField = new String[fieldToSort.split("\\.").length];
        // The regex "\\." splits on literal dots, so "owner.name" gives ["owner", "name"] and a
        // plain "priority" gives a one-part array.
        splitArrayForField = fieldToSort.split("\\.");
        // Only the first path part is looked up, even for a dotted path.
        Field fieldObj=EntityFields.getFieldByName(Entity.getByName(entity),splitArrayForField[0]);
        // dataType is set only for a one-part path; a dotted path keeps it null and is therefore
        // always compared as text.
        if (splitArrayForField.length == 1) 
        {
            dataType = fieldObj.getType();
        }
        if(dataType!=null && (dataType.equals("long") || dataType.equals("int") || dataType.equals("double")))
        {
            // The numeric search compares values with Double.parseDouble, so values of these types
            // must be numeric strings. An empty string from the path helpers throws
            // NumberFormatException.
            return numberDataBinarySearch(viewData, 0, viewData.length(), rowJSONObject, splitArrayForField, sortOrder);
        }
        else if(dataType!=null)
        {
            // Any other type name is compared as lower-cased text.
            return stringDataBinarySearch(viewData, 0, viewData.length(), rowJSONObject, splitArrayForField, sortOrder);
        }
       // Reached when dataType is null, which is the dotted-path case. Every call passes high =
       // viewData.length(), so the index equal to the length is a legal result and means the row
       // goes after every existing row.
       return stringDataBinarySearch(viewData, 0, viewData.length(), rowJSONObject, splitArrayForField, sortOrder);
    }

    /**
     * Reads a dotted sort path from the new row as a string. Each non-last part is read from the
     * previous part, or from the row for the first part, so for "a.b.c" this gives row.a.b.c. Returns "" when the
     * path has one part or the intermediate value is JSON null, because obj is then never set.
     */
    private static String getFieldValueFromJSONObject(JSONObject rowJSONObject, String[] splitArrayForField)
    {
        String field = null;
        JSONObject obj = null;
        for (int i = 0; i < splitArrayForField.length; i++)
        {
            field = splitArrayForField[i];
            // org.json get throws JSONException for a missing key, so every non-last part must
            // exist in the row; a JSON null there skips the step and obj keeps its previous value.
            if (i != splitArrayForField.length - 1 && (obj == null ? rowJSONObject : obj).get(field)!=JSONObject.NULL)
            {
                // The cast throws ClassCastException if an intermediate value is not a JSON
                // object.
                obj = (JSONObject) (obj == null ? rowJSONObject : obj).get(field);
            }
            else if (i == splitArrayForField.length - 1 && obj != null)
            {
                // toString turns a number into its text, so callers compare or parse strings.
                return obj.get(field).toString();
            }
        }
        return "";
    }

    /**
     * Same path walk as getFieldValueFromJSONObject, but it starts from the row at position in
     * array, so both sides of a comparison are read in the same way. It also gives "" for a
     * one-part path, which is why the callers read one-part fields directly with get.
     */
    private static String getFieldValuesInPositionFromJSONArray(JSONArray array, String[] splitArrayForField, int position)
    {
        String field = null;
        JSONObject obj = null;
        for (int i = 0; i < splitArrayForField.length; i++)
        {
            field = splitArrayForField[i];
            // array.getJSONObject throws JSONException if position is out of range or the element
            // is not an object.
            if (i != splitArrayForField.length - 1 && (obj == null ? array.getJSONObject(position) : obj).get(field)!=JSONObject.NULL)
            {
                obj = (JSONObject) (obj == null ? array.getJSONObject(position) : obj).get(field);
            }
            else if (i == splitArrayForField.length - 1 && obj != null)
            {
                return obj.get(field).toString();
            }
        }
        return "";
    }

    // Binary search for the insert position; rows with equal sort values are ordered by id.
    private static int numberDataBinarySearch(JSONArray arr, int low, int high, JSONObject rowJSONObject, String[] splitArrayForField, String sortOrder)
    {
        // An emptied range means every row before low sorts ahead of the new one. Example
        // ascending: [2,4,6] and new 5 goes (0,3) mid 1, 4<5 right to (2,3) mid 2, 6 not below 5
        // left to (2,1), which returns 2.
        if (high < low) 
        {
            return  low;
        }
        // While low < high, mid stays below high, so mid is at most length-1 and can always be
        // read; only the high == low case can land on index length.
        int mid = low + (high - low) / 2;
        // Only the exact string "asc" sorts ascending; any other value takes the descending
        // branch, and a null sortOrder throws NullPointerException here.
        if (sortOrder.equals("asc"))
        {
           
            // This test must come first: when the range has collapsed onto index length there is
            // no row to read, and the new row is appended.
            if (high == low && high == arr.length())
            {
                return mid;
            }
            else if (high == low && splitArrayForField.length == 1 && (Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString()) > Double.parseDouble(arr.getJSONObject(high).get(splitArrayForField[0]).toString())))
            {
                // The new value is larger than the single remaining row, so it goes right after
                // it.
                return mid + 1;
            }
            else if (high == low && splitArrayForField.length > 1 && (Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject, splitArrayForField)) > Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, high))))
            {
                // Dotted values are parsed with Integer.parseInt, so text that is not an int, such
                // as a decimal or "", throws NumberFormatException.
                return mid + 1;
	    }
            else if (high == low)
            {
                // An equal value at mid with a smaller id stays in front of the new row.
                if (splitArrayForField.length == 1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()) && Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    return mid + 1;
                }
                // Values not larger and not tied with a smaller id go in front of the row at mid.
                return mid;
            }
            else if (splitArrayForField.length == 1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()))
            {
                //One degree search here
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // Equality here is by text, not by number, so "5" and "5.0" are not treated as
                    // a tie. The walk moves right past equal values whose id is not above the new
                    // id. Example: values 5,5,5 with ids 1,3,7 and new id 4: mid 1 has id 3, the
                    // next id 7 is above 4, so the walk stops and 2 is returned, giving ids
                    // 1,3,4,7.
                    while (!(mid + 1 == arr.length()) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid + 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // mid is the last equal row whose id is not above the new id, so the new row
                    // goes right after it.
                    return mid + 1;
                }
                else
                {
                    // Reached when the id at mid is not below the new id, including an equal id,
                    // so the walk moves left past equal values whose id is at least the new id.
                    // Example: ids 2,6,9 and new id 3 stops at mid 1 because 3 > 2, and 1 is
                    // returned.
                    while (!(mid - 1 == -1) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid - 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // The new row takes mid's slot, pushing that row and the ones after it right.
                    return mid;
                }
            }
            else if (splitArrayForField.length > 1 && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid)))
            {
                //One degree search here
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // The same id walk for a dotted path, comparing the strings read by the two
                    // path helpers. Both helpers rerun the full path walk on every step.
                    while (!(mid + 1 == arr.length()) && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid + 1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    while (!(mid - 1 == -1) && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid - 1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }

            else if (high == 1 && splitArrayForField.length == 1 && (Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString())) > (Double.parseDouble(arr.getJSONObject(mid).get(splitArrayForField[0]).toString())))
            {
                // With high 1, low is 0 and mid is 0. The guard keeps index 1 in range for a
                // one-row array: for [3] and new 8 it fails and 1 is returned; for [3,6] and new 8
                // it passes and 2 is returned.
                if ((arr.length() - 1) >= mid + 1 && Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString()) > Double.parseDouble(arr.getJSONObject(mid + 1).get(splitArrayForField[0]).toString()))
                {
                    // The new value is larger than both the first and second rows.
                    return mid + 2;
                }
                else
                {
                    return mid + 1;
                }
            }
            else if (high == 1 && splitArrayForField.length>1 && Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField)) > Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid)))
            {
                // Same two-row check for a dotted path, with both values parsed as int.
                if ((arr.length() - 1) >= mid + 1 && Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField)) > Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid+1)))
                {
                    return mid + 2;
                }
                else
                {
                    return mid + 1;
                }
            }
            else if (high == 1)
            {
                // The new value is not larger than the row at index 0, so it goes first.
                return mid;
            }
            else if (splitArrayForField.length == 1 && Double.parseDouble(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()) < Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString()))
            {
                // The row at mid sorts ahead of the new one, so only indexes above mid can still
                // hold the answer.
                return numberDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else if( splitArrayForField.length>1 && Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid)) < Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).toLowerCase()))
            {
                // Dotted-path version of the right step, with int parsing in place of double
                // parsing.
                return numberDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else
            {
                // mid - 1 may drop below low; the next call then returns low at once.
                return numberDataBinarySearch(arr, low, mid - 1, rowJSONObject, splitArrayForField, sortOrder);
            }
            
        }
        else
        {
            // The descending branch repeats the ascending one with every order comparison
            // reversed: a smaller new value moves right.
            if (high == low && high == arr.length())
            {
                return mid;
            }
            else if (high == low && splitArrayForField.length == 1 && Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString()) < Double.parseDouble(arr.getJSONObject(high).get(splitArrayForField[0]).toString()))
            {
                // The new value is smaller than the last candidate, so in descending order it goes
                // after it.
                return mid + 1;
            }
            else if (high == low && splitArrayForField.length>1 && Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField)) < Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,high)))
            {
                // Dotted-path version with Integer.parseInt, under the same int-only rule as the
                // ascending branch.
                return mid + 1;
            }
            else if (high == low)
            {
                // An equal value at mid with a smaller id stays in front of the new row.
                if (splitArrayForField.length == 1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()) && Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    return mid + 1;
                }
                // Ties at this point use the same id rule as the ascending branch, so equal values
                // stay in ascending id order even in a descending sort.
                return mid;
            }
             else if (splitArrayForField.length == 1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()))
            {
                //One degree search here
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // Same rightward id walk as in the ascending branch; only the value order is
                    // reversed, not the id order.
                    while (!(mid + 1 == arr.length()) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid + 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    // Leftward walk for a new id not above mid's id; it stops at index 0 or at the
                    // first equal row with a smaller id.
                    while (!(mid - 1 == -1) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid - 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }
            else if (splitArrayForField.length > 1 && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid)))
            {
                //One degree search here
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // Dotted-path id walk to the right, comparing the path helpers' strings.
                    while (!(mid + 1 == arr.length()) && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid + 1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    // Dotted-path id walk to the left, under the same stop rules as the one-part
                    // walk.
                    while (!(mid - 1 == -1) && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid - 1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }
            else if (high == 1 && splitArrayForField.length ==1 && Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString()) < Double.parseDouble(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()))
            {
                // Example with high 1 in descending order: for [9,5] and new 3, 3 < 9 and 3 < 5,
                // so 2 is returned; for [9] the guard fails and 1 is returned.
                if ((arr.length() - 1) >= mid + 1 && (Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString()) < (Double.parseDouble(arr.getJSONObject(mid + 1).get(splitArrayForField[0]).toString().toLowerCase()))))
                {
                    return mid + 2;
                }
                else
                {
                    return mid + 1;
                }
            }
            else  if (high == 1 && splitArrayForField.length>1 &&  Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField)) < Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid).toLowerCase()))
            {
                // Dotted-path two-row check; the values are parsed as int, so non-integer text
                // throws.
                if ((arr.length() - 1) >= mid + 1 && Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField)) < Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid+1).toLowerCase()))
                {
                    return mid + 2;
                }
		else
                {
                    return mid + 1;
                }
            }
            else if (high == 1)
            {
                // The new value is not smaller than the first row, so in descending order it goes
                // first.
                return mid;
            }
                        
            else if (splitArrayForField.length == 1 && Double.parseDouble(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()) > Double.parseDouble(rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase()))
            {
                // In descending order a larger value at mid must stay ahead, so the search moves
                // right.
                return numberDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else if (splitArrayForField.length > 1 &&  Integer.parseInt(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid)) > Integer.parseInt(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).toLowerCase()))
            {
                // Dotted-path version of the right step, comparing int values.
                return numberDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else
            {
                // The row at mid is not larger than the new one, so the answer is at or before
                // mid; an emptied range returns low.
                return numberDataBinarySearch(arr, low, mid - 1, rowJSONObject, splitArrayForField, sortOrder);
            }
                        
        }
    }

    /**
     * Same recursive search as numberDataBinarySearch, but values are ordered by compareTo on
     * their lower-cased text. Text order is by character, so "10" sorts before "9" and a missing
     * dotted value read as "" sorts first. toLowerCase without arguments uses the default locale.
     */
    private static int stringDataBinarySearch(JSONArray arr, int low, int high, JSONObject rowJSONObject, String[] splitArrayForField, String sortOrder)
    {
        if (high < low) 
        {
            // An emptied range means every row before low sorts ahead of the new one, as in
            // numberDataBinarySearch.
            return  low;
        }
        // As in the numeric search, mid reaches index length only when the range has collapsed to
        // high == low.
        int mid = low + (high - low) / 2;
        // Only the exact string "asc" is ascending; anything else sorts descending.
        if (sortOrder.equals("asc"))
        {
            // Must be tested before any row is read at high, since index length holds no row.
            if (high == low && high ==arr.length())
            {
                return mid;
            }
            else if (high == low && splitArrayForField.length==1 && rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase().compareTo(arr.getJSONObject(high).get(splitArrayForField[0]).toString().toLowerCase()) >0 )
            {
                // Example: for [apple, Pear] and new "zebra", the search reaches (2,2), which is
                // the length, and appends; for new "melon" it reaches (1,1) and, because "melon" <
                // "pear", returns 1.
                return mid + 1;
            }
            else if (high == low && splitArrayForField.length >1 && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).toLowerCase().compareTo(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,high).toLowerCase())>0 )
            {
                // Dotted-path version, comparing the lower-cased strings read by the two path
                // helpers.
                return mid + 1;
            }
            else if (high == low)
            {
                // An equal value at mid with a smaller id stays in front of the new row.
                if (splitArrayForField.length == 1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()) && Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    return mid + 1;
                }
                // Not after the remaining row and not tied with a smaller id, so the new row takes
                // its slot.
                return mid;
            }
            else if (splitArrayForField.length==1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()))
            {
                // The tie test uses case-sensitive equals, while the order tests ignore case.
                // "Apple" and "apple" are therefore not a tie here: the later compareTo gives 0,
                // the search goes left, and the new row lands before them without id ordering.
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // Moves right past equal text whose id is not above the new id, stopping at
                    // the array end.
                    while (!(mid + 1 == arr.length()) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid + 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    // Moves left past equal text whose id is at least the new id, stopping at
                    // index 0.
                    while (!(mid - 1 == -1) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid - 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }
            else if (splitArrayForField.length>1 && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid)))
            {
                //One degree search here
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // Dotted-path tie walk; equality is again case-sensitive on the helper
                    // strings.
                    while (!(mid + 1 == arr.length()) && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid+1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    // Dotted-path leftward walk, under the same stop rules as the one-part walk.
                    while (!(mid - 1 == -1) && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid-1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }
            else if (high == 1 && splitArrayForField.length==1  && rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase().compareTo(arr.getJSONObject(mid).get(splitArrayForField[0]).toString().toLowerCase())>0)
            {
                // With high 1, low is 0 and mid is 0; the length guard keeps index 1 readable
                // before the second comparison.
                if ((arr.length() - 1) >= mid + 1 && rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase().compareTo(arr.getJSONObject(mid+1).get(splitArrayForField[0]).toString().toLowerCase())>0)
                    return mid+2;
                else
                    return mid + 1;
            }
            else  if (high == 1 && splitArrayForField.length>1 && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).toLowerCase().compareTo(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid).toLowerCase())>0)
            {
                // Dotted-path two-row check using the helpers' lower-cased strings.
                if ((arr.length() - 1) >= mid + 1 && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).toLowerCase().compareTo(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid+1).toLowerCase())>0)
                    return mid+2;
                else
                    return mid + 1;
            }
            else if (high == 1)
            {
                // The new text is not after the first row, so it goes first.
                return mid;
            }
                        
            else if (splitArrayForField.length==1 && arr.getJSONObject(mid).get(splitArrayForField[0]).toString().toLowerCase().compareTo(rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase())<0)
            {
                // The row at mid sorts before the new text, so the search continues to the right
                // of mid.
                return stringDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else if (splitArrayForField.length >1 && getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid).toLowerCase().compareTo(getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).toLowerCase())< 0)
            {
                // Dotted-path version of the right step.
                return stringDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else
            {
                // The lower-cased value at mid is not below the new one, so the search continues
                // to the left. Once the range empties, low is the answer.
                return stringDataBinarySearch(arr, low, mid - 1, rowJSONObject, splitArrayForField, sortOrder);
            }
                        
        }
        else
        {
            // The descending branch mirrors the ascending one, with each order comparison
            // reversed.
            if (high == low && high ==arr.length())
            {
                return mid;
            }
            else if (high == low && splitArrayForField.length==1 && rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase().compareTo(arr.getJSONObject(high).get(splitArrayForField[0]).toString().toLowerCase()) <0 )
            {
                // In descending order a smaller new value goes after the remaining row.
                return mid + 1;
            }
            else if (high == low && splitArrayForField.length >1 && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).toLowerCase().compareTo(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,high).toLowerCase())<0 )
            {
                // Dotted-path version of the single-row check.
                return mid + 1;
            }
            else if (high == low)
            {
                // An equal value at mid with a smaller id stays in front of the new row.
                if (splitArrayForField.length == 1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()) && Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    return mid + 1;
                }
                // Ties with a larger or equal id at mid, and values that sort ahead, take mid's
                // slot.
                return mid;
            }
            else if (splitArrayForField.length==1 && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid).get(splitArrayForField[0]).toString()))
            {
                // Ties still follow ascending id, as in the ascending branch.
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    while (!(mid + 1 == arr.length()) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid + 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    // Leftward walk over equal text until an equal row with a smaller id or index
                    // 0.
                    while (!(mid - 1 == -1) && rowJSONObject.get(splitArrayForField[0]).toString().equals(arr.getJSONObject(mid - 1).get(splitArrayForField[0]).toString()))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }
            else if (splitArrayForField.length > 1 && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid)))
            {
                if (Integer.parseInt(arr.getJSONObject(mid).get("id").toString()) < Integer.parseInt(rowJSONObject.get("id").toString()))
                {
                    // Dotted-path rightward tie walk.
                    while (!(mid + 1 == arr.length()) && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid+1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) >= Integer.parseInt(arr.getJSONObject(mid + 1).get("id").toString()))
                        {
                            mid++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid + 1;
                }
                else
                {
                    // Dotted-path leftward tie walk.
                    while (!(mid - 1 == -1) && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).equals(getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid-1)))
                    {
                        if (Integer.parseInt(rowJSONObject.get("id").toString()) <= Integer.parseInt(arr.getJSONObject(mid - 1).get("id").toString()))
                        {
                            mid--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    return mid;
                }
            }
            else if (high == 1 && splitArrayForField.length==1  && rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase().compareTo(arr.getJSONObject(mid).get(splitArrayForField[0]).toString().toLowerCase())<0)
            {
                // Example in descending order: for [pear, fig] and new "apple", both rows sort
                // after it in reverse order, so 2 is returned.
                if ((arr.length() - 1) >= mid + 1 && rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase().compareTo(arr.getJSONObject(mid+1).get(splitArrayForField[0]).toString().toLowerCase())<0)
                    return mid+2;
                else
                    return mid + 1;
            }
            else if (high == 1 && splitArrayForField.length>1 && getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).toLowerCase().compareTo(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid).toLowerCase())<0)
            {
                // Dotted-path two-row check.
                if ((arr.length() - 1) >= mid + 1 && getFieldValueFromJSONObject(rowJSONObject, splitArrayForField).toLowerCase().compareTo(getFieldValuesInPositionFromJSONArray(arr, splitArrayForField, mid+1).toLowerCase())<0)
                    return mid+2;
                else
                    return mid + 1;
            }
            else if (high == 1)
            {
                // The new text is not smaller than the first row, so it is placed first.
                return mid;
            }
                        
            else if (splitArrayForField.length==1 && arr.getJSONObject(mid).get(splitArrayForField[0]).toString().toLowerCase().compareTo(rowJSONObject.get(splitArrayForField[0]).toString().toLowerCase())>0)
            {
                // A larger value at mid stays ahead in descending order, so the search moves
                // right.
                return stringDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else if (splitArrayForField.length>1 && getFieldValuesInPositionFromJSONArray(arr,splitArrayForField,mid).toLowerCase().compareTo(getFieldValueFromJSONObject(rowJSONObject,splitArrayForField).toLowerCase())>0)
            {
                // Dotted-path version of the right step.
                return stringDataBinarySearch(arr, mid + 1, high, rowJSONObject, splitArrayForField, sortOrder);
            }
            else
            {
                // Search continues left of mid; an emptied range returns low as the insert index.
                return stringDataBinarySearch(arr, low, mid - 1, rowJSONObject, splitArrayForField, sortOrder);
            }
                        
        }
    }
}
