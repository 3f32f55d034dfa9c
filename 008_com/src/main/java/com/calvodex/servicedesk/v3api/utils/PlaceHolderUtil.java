/*
 * Turns autofill strings into field values. The first "$(...)" in a string selects a PlaceHolder,
 * whose value is returned directly, or wrapped as {"value": ...} for date and datetime fields. A
 * string without such a match is used as a literal, except that on ADD a field that refers to
 * another entity gets a bean found by name. getInstance picks the implementation from the build
 * type, and the per-user lookups below run on that shared instance.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceHolderUtil
{
    private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtil.class.getName());
    /**
     * Lazily captures the shortest text between "$(" and ")". For "$(a)x$(b)", find() stops at the
     * first match and group 1 is "a".
     */
    private static final Pattern AUTOFILL_PATTERN = Pattern.compile("\\$\\((.*?)\\)");

    /**
     * Set once creation succeeds; if creation fails it stays null, and the next getInstance call
     * tries again.
     */
    private static PlaceHolderUtil instance = null;

    public static PlaceHolderUtil getInstance()
    {
        if (instance == null)
        {
            try
            {
                // On a ServiceDesk build the implementation is loaded by reflection. A failure in
                // loading or in the cast lands in the catch and leaves instance null, so the
                // caller receives null.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
                {
                    instance = (PlaceHolderUtil) Class.forName ("com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt").newInstance();
                }
                else
                {
                    instance = new PlaceHolderUtil();
                }
            }
            catch (Exception e)
            {
                LOGGER.severe("PlaceHolderUtil Instantiation failed"); //No I18N
                e.printStackTrace();
            }

        }
        return instance;
    }

    public static Object autoFill(String placeHolderString, Field field, EntityOperation operation) throws Exception
    {
        // A null holder means the string is handled as a literal value.
        PlaceHolder holder = getHolder(placeHolderString);
        Object replaceValue = null;
        if (holder != null)
        {
            replaceValue = getReplaceValForVariable(holder,field,operation);
        }
        else
        {
            replaceValue = getReplaceValForNonVariable(placeHolderString,field,operation);
        }
        return replaceValue;
    }

    public static Object getReplaceValForVariable(PlaceHolder holder, Field field, EntityOperation operation) throws  Exception
    {
        Object replaceValue = null;
        if (holder != null)
        {
            replaceValue = holder.getReplaceVal(operation, field);
            // Only the variable path checks field for null. The literal path below dereferences
            // field and operation directly, so callers must pass both there.
            if (field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME)))
            {
                JSONObject dateObj = new JSONObject();
                dateObj.put("value", replaceValue); //No I18N
                replaceValue = dateObj;
            }
        }

        return replaceValue;
    }

    public static Object getReplaceValForNonVariable(String placeHolderString, Field field, EntityOperation operation) throws  Exception
    {
        String toReplace = placeHolderString;
        Object replaceValue = null;

        /**
         * For the add operation on a field referring to another entity,
         * look up the id of the referred value and return its bean
         */
        if (field.getRefEntity() != null && operation.equals(EntityOperation.ADD))
        {
            final String key = "name";
            final String value = toReplace;
            JSONObject refJson = new JSONObject();
            refJson.put(key, value);

            // The lookup uses the entity that owns the field together with a {"name": value}
            // object.
            Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null, refJson, null);
            // The id returned by the lookup is added only when the lookup did not already place
            // one in refJson.
            if (!refJson.has("id"))
            {
                refJson.put("id", refId); //No I18N
            }

            replaceValue =  EntityBeanObject.getNewBeanObject(field.getRefEntity(), refJson);
        }
        else
        {
            // Any other field, or any operation other than ADD, gets the original string
            // unchanged.
            replaceValue = toReplace;
        }
        return replaceValue;
    }

    public static PlaceHolder getHolder(String placeHolderString)
    {
        // find() rather than matches(), so text around the placeholder is allowed, e.g.
        // "pre$(a)post".
        Matcher matcher = AUTOFILL_PATTERN.matcher(placeHolderString);
        if (matcher.find())
        {
            return PlaceHolder.getHolder(matcher.group(1));
        }
        return null;
    }
    /**
     * Returns true when the operation can be performed,
     * Return true even placeHolderString is not a variable
     * Returns false when the operation cannot be performed
     */
    public static boolean hasValueForOperation( String placeHolderString, EntityOperation oper)
    {
        PlaceHolder holder = getHolder(placeHolderString);
        if (holder != null)
        {
            return holder.hasValueForOperation(oper);
        }
        // For an unmatched string, a leading "$" means an unresolved placeholder and gives false.
        // For example "$(a" has no closing parenthesis, so it returns false, while "abc" returns
        // true.
        return placeHolderString.startsWith("$") ? false : true;
    }

    public Object getSitesForUser(Field field)
    {
        // Stays null when the site list is null or when any step throws. An empty site list gives
        // an empty array.
        JSONArray returnObj = null;
        try
        {
            Long userId = SDPAPIUtil.getLoggedInUser();
            Vector<Long> sites = ServiceDeskUtil.getInstance().getSites(userId);
            if (sites != null) {
                returnObj = new JSONArray();
                for (Long id : sites) {
                    // Each site id becomes a temporary bean of the field's referenced entity, in
                    // the order of the site list.
                    EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
                    returnObj.put(bean);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception while fetching sites for the user");
            e.printStackTrace();
        }
        return returnObj;
    }

    public Object getDepartmentForUser(Field field)
    {
        JSONObject returnObj = null;
        try
        {
            Long userId = SDPAPIUtil.getLoggedInUser();
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
            // Null is returned if the user or department lookup throws.
            returnObj = EntityBeanUtil.getTempObject(field.getRefEntity(), deptId);

        }
        catch (Exception e)
        {
            LOGGER.severe("Exception while fetching department for the user");
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * In this class this lookup and every one after it return null.
     */
    public Object getPendingStatuses(Field field)
    {
        return null;
    }

    public Object getGroupsForUser(Field field)
    {
        return null;
    }

    public Object getCompletedStatuses(Field field)
    {
        return null;
    }

    public Object getCancelledStatus(Field field)
    {
        return null;
    }

    public Object getApprovedStatus(Field field)
    {
        return null;
    }

    public Object getUnApprovedStatus(Field field)
    {
        return null;
    }

    public Object getOpenStatus(Field field)
    {
        return null;
    }

    public Object getClosedStatus(Field field)
    {
        return null;
    }

    public Object getMyChanges(Field field)
    {
        return null;
    }
}
