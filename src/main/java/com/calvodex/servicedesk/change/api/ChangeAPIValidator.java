/*
 * Checks and normalises JSON-derived input maps for change SLA add, update and reorder requests.
 * validateInputSLA walks every key of the SLA map and throws a DATA_ERROR or ID_ERROR
 * ServiceDeskException on a bad value. It writes converted values back into the same map, so
 * callers must pass a mutable map and keep using it afterwards. Condition rule values and
 * escalation roles are turned from lists of {id: ...} maps into Long id lists by getIdsFromInput,
 * then checked against database tables through DBUtilities. The two read-only maps built in the
 * constructor pick the table and id column for each condition field, and validateSLAIds confirms
 * SLA ids exist and are unique.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class ChangeAPIValidator {
    
    /**
     * Maps each condition field name to the definition table searched for its ids. Its key set
     * plus emergency forms the complete list of fields allowed in a condition's rules.
     */
    private ReadOnlyMap<String, String> ruleToBaseTable = null;
    /**
     * Uses the same keys as ruleToBaseTable, each mapped to the id column that is filtered on and
     * returned for that table.
     */
    private ReadOnlyMap<String, String> ruleToBaseColumn = null;
    
    public ChangeAPIValidator(){
        LinkedHashMap<String,String> tempMap = new LinkedHashMap<String, String>();
        tempMap.put("type","ChangeTypeDefinition");
        tempMap.put("impact","ImpactDefinition");
        tempMap.put("category","CategoryDefinition");
        tempMap.put("risk","RiskDefinition");
        tempMap.put("services","ServiceDefinition");
        this.ruleToBaseTable = new ReadOnlyMap(tempMap);
        
        LinkedHashMap<String,String> tempMap2 = new LinkedHashMap<String, String>();
        tempMap2.put("type","CHANGETYPEID");
        tempMap2.put("impact","IMPACTID");
        tempMap2.put("category","CATEGORYID");
        tempMap2.put("risk","RISKID");
        tempMap2.put("services","SERVICEID");
        this.ruleToBaseColumn = new ReadOnlyMap(tempMap2);
    }
    
    public void validateInputSLA(HashMap<String,Object> slaMap,String operation) throws ServiceDeskException,Exception
    {
        ArrayList<String> mandatoryKeys = new ArrayList<String>();
        // Required keys apply only to addSLA, matched case-insensitively. For any other operation,
        // including updateSLA, the map may hold any subset of keys.
        if(operation.equalsIgnoreCase("addSLA"))
        {
            mandatoryKeys.add("name");
            mandatoryKeys.add("is_enabled");
            mandatoryKeys.add("description");
            mandatoryKeys.add("agreed_time");
            mandatoryKeys.add("condition");
            mandatoryKeys.add("escalations");
            mandatoryKeys.add("override_operational_hours");
        }
        Set<String> conditionAllowedFields = new HashSet<String>();
        conditionAllowedFields.addAll(this.ruleToBaseColumn.keySet());
        conditionAllowedFields.add("emergency");
        Iterator mandatoryItr = mandatoryKeys.iterator();
        while(mandatoryItr.hasNext())
        {
            String mandatoryKey = (String)mandatoryItr.next();
            if(!slaMap.containsKey(mandatoryKey))
                throw new ServiceDeskException("DATA_ERROR. "+mandatoryKey+" is mandatory");
        }
        // Keys not named in any branch below pass through unchecked and are written back
        // unchanged.
        Iterator<String> keyItr = slaMap.keySet().iterator();
        while(keyItr.hasNext())
        {
            String key = keyItr.next();
            Object val = slaMap.get(key);
            // JSONObject.NULL from parsed JSON counts as a missing value, so the null checks below
            // reject it.
            if(JSONObject.NULL == val)
                val = null;
            if(key.equals("name") || key.equals("description"))
            {
                if(val == null || !(val instanceof String))
                {
                    throw new ServiceDeskException("DATA_ERROR. "+key+" is undefined or invalid");
                }
                // A blank description is stored as null, while a blank name is rejected. Non-blank
                // values over 100 characters fail for both, such as a 101-character name. The
                // length is measured on the untrimmed string.
                if(((String)val).trim().equals(""))
                {
                    if(key.equals("description"))
                        val = null;
                    else if(key.equals("name"))
                        throw new ServiceDeskException("DATA_ERROR. "+key+" cannot be empty String");
                }
                else if(((String)val).length() > 100)
                {
                    throw new ServiceDeskException("DATA_ERROR. "+key+" should not be more than 100 in length");
                }
            }
            else if((operation.equals("updateSLA") && key.equals("is_deleted"))||key.equals("override_operational_hours") || key.equals("is_enabled"))
            {
                if(val == null || !(val instanceof Boolean))
                {
                    throw new ServiceDeskException("DATA_ERROR. "+key+" is undefined or invalid");
                }
                // is_deleted may only be false, so an update cannot mark the SLA deleted through
                // this map.
                if(key.equals("is_deleted"))
                {
                    if(((Boolean)val).booleanValue())
                        throw new ServiceDeskException("DATA_ERROR. "+key+" cannot be true");
                }
            }
            else if(key.equals("condition"))
            {
                // A null condition is accepted and stored as null. A present condition must be a
                // map whose match is exactly All or Any, case-sensitive, and whose rules entry is
                // itself a map.
                if(val != null)
                {
                    if(!(val instanceof HashMap))
                        throw new ServiceDeskException("DATA_ERROR. "+key+" is invalid");
                }
                if(val != null)
                {
                    if((!"All".equals(((HashMap)val).get("match"))) && (!"Any".equals(((HashMap)val).get("match"))))
                    {
                        throw new ServiceDeskException("DATA_ERROR. "+key+" : match attribute can be only Any/All");
                    }
                    if(!(((HashMap)val).get("rules") instanceof HashMap))
                    {
                        throw new ServiceDeskException("DATA_ERROR. "+key+" : rules attribute is invalid");
                    }
                    HashMap rules = (HashMap)((HashMap)val).get("rules");
                    Iterator fieldsItr = rules.keySet().iterator();
                    
                    while(fieldsItr.hasNext())
                    {
                        // Each rule key must be one of the allowed fields. emergency takes a
                        // Boolean, and every other field takes a list of {id: ...} maps.
                        String fieldName = (String)fieldsItr.next();
                        ArrayList<Long> ids1 = new ArrayList<Long>();
                        if(!conditionAllowedFields.contains(fieldName))
                            throw new ServiceDeskException("DATA_ERROR. "+fieldName+" is not allowed for SLA's condition");
                        Object fieldVal = rules.get(fieldName);
                        if(fieldName.equals("emergency"))
                        {
                            if(!(fieldVal instanceof Boolean))
                                throw new ServiceDeskException("DATA_ERROR. "+fieldName+" is invalid");
                        }
                        else
                        {
                            if(!(fieldVal instanceof ArrayList))
                                throw new ServiceDeskException("DATA_ERROR. "+key+" is invalid");
                            //With the given fieldName, obtain the ids
                            fieldVal = this.getIdsFromInput((ArrayList)fieldVal, fieldName);
                            // Ids are looked up in the field's table among rows with ISDELETED
                            // false. Every id returned is removed from tempVec, and anything left
                            // is reported. For example, input [3, 9] where only 3 comes back fails
                            // naming [9]. Because removeAll drops every copy of a returned id,
                            // repeated ids within one rule are not rejected here.
                            Vector<Long> tempVec = new Vector<Long>();
                            tempVec.addAll((ArrayList)fieldVal);
                            Criteria notDeleted = new Criteria(new Column(this.ruleToBaseTable.get(fieldName),"ISDELETED"),false,QueryConstants.EQUAL);
                            Vector check = DBUtilities.getInstance().getResultVector(this.ruleToBaseTable.get(fieldName),notDeleted,ruleToBaseColumn.get(fieldName),ruleToBaseColumn.get(fieldName),tempVec);
                            tempVec.removeAll(check);
                            if (tempVec.size() != 0){
                              throw new ServiceDeskException("DATA_ERROR. Condition field : "+fieldName+" has values that are not defined or marked as not for further usage : "+tempVec);
                            }
                        }
                        //rule value either contains a boolean as emergency is boolean or an ArrayList of given ids identified by itsname.
                        rules.put(fieldName, fieldVal);
                    }
                }
            }
            else if( "agreed_time".equals(key) )
            {
                if(val == null || !(val instanceof HashMap) ) {
                    throw new ServiceDeskException("DATA_ERROR. "+key+" is not defined.");
                }
                // agreed_time must be a map with a Boolean is_predefined. When that is true, days,
                // hours and minutes must all be present as non-negative whole numbers and are
                // stored back as Long, so an Integer 2 becomes 2L.
                Object isPreDefined = ((HashMap) val).get("is_predefined");
                if(isPreDefined == null || !(isPreDefined instanceof Boolean)){
                    throw new ServiceDeskException("DATA_ERROR. "+key+" is_predefined is either null or not a boolean vaule.");
                }
                if((Boolean) isPreDefined)
                {
                    //if is_predefined is true, then the agree_time should have days,hours,minutes all are non-negative values.
                    Long days = validateAndGetAsLong(((HashMap) val).get("days"), key+" days", true);
                    Long hours = validateAndGetAsLong(((HashMap) val).get("hours"), key+" hours", true);
                    Long minutes = validateAndGetAsLong(((HashMap) val).get("minutes"), key+" minutes", true);
                    ((HashMap) val).put("days", days);
                    ((HashMap) val).put("hours", hours);
                    ((HashMap) val).put("minutes", minutes);
                }
                // Any appearance of agreed_time, in an add or an update, requires escalations in
                // the same map, regardless of key iteration order.
                if(!slaMap.keySet().contains("escalations")){
                    throw new ServiceDeskException("DATA_ERROR. If agreed_time is updated, escalations should also be updated.");
                }
            }
            else if( "escalations".equals(key) )
            {
                if(val == null || !(val instanceof ArrayList))
                    throw new ServiceDeskException("DATA_ERROR. "+key+" is invalid");
                // Each escalation must be a map. days, hours, minutes and percentage are optional,
                // but when present each must be a non-negative whole number and is replaced by its
                // Long form.
                ArrayList escalations = (ArrayList)val;
                Iterator escItr = escalations.iterator();
                while(escItr.hasNext())
                {
                    Object escalation = escItr.next();
                    if(!(escalation instanceof HashMap))
                        throw new ServiceDeskException("DATA_ERROR. "+key+" is invalid");
                    Object roles = ((HashMap)escalation).get("notify_roles");
                    if(((HashMap)escalation).get("days") != null){
                        Long days = this.validateAndGetAsLong(((HashMap)escalation).get("days"),key+" : days",true);
                        ((HashMap)escalation).put("days", days);
                    }
                    if(((HashMap)escalation).get("hours") != null){
                        Long hours = this.validateAndGetAsLong(((HashMap)escalation).get("hours"),key+" : hours",true);
                        ((HashMap)escalation).put("hours", hours);
                    }
                    if(((HashMap)escalation).get("minutes") != null){
                        Long minutes = this.validateAndGetAsLong(((HashMap)escalation).get("minutes"),key+" : minutes",true);
                        ((HashMap)escalation).put("minutes", minutes);
                    }
                    if(((HashMap)escalation).get("percentage") != null){
                        Long percentage = this.validateAndGetAsLong(((HashMap)escalation).get("percentage"),key+" : percentage",true);
                        ((HashMap)escalation).put("percentage", percentage);
                    }
                    if(((HashMap)escalation).get("escalate") != null && (!((HashMap)escalation).get("escalate").equals("Before") && !((HashMap)escalation).get("escalate").equals("After") ) ){
                        //if escalate is not null, then escalate can be either Before/After only else throw exception.
                        throw new ServiceDeskException("DATA_ERROR. Bad input : escalations. escalate can be either After/Before only");
                    }
                    // notify_roles is required in every escalation and must be a list of {id: ...}
                    // maps. It is replaced by the plain Long id list.
                    if(!(roles instanceof ArrayList))
                    {
                        throw new ServiceDeskException("DATA_ERROR. "+key+" : notify_roles is invalid");
                    }
                    roles = this.getIdsFromInput((ArrayList)roles, "notify_roles");
                    Vector<Long> tempVec = new Vector<Long>();
                    tempVec.addAll((ArrayList)roles);
                    // Role ids are looked up in ChangeRoles with no filter. A count mismatch is
                    // split two ways: ids left after removing those found are reported as unknown,
                    // and if none are left the input had repeats. For example, [4, 4] with 4
                    // returned once leaves nothing and is reported as duplicates.
                    Vector check = DBUtilities.getInstance().getResultVector("ChangeRoles", null, "ID","ID", tempVec);
                    if(tempVec.size()!=check.size())
                    {
                        tempVec.removeAll(check);
                        if(tempVec.size()!=0)
                        {
                            throw new ServiceDeskException("DATA_ERROR. "+key+" : notify_roles - Change roles with specified id does not exist. ids : "+tempVec.toString());
                        }
                        else
                        {
                            throw new ServiceDeskException("DATA_ERROR. "+key+" : notify_roles - Escalation notify_roles contains duplicate ids");
                        }
                    }
                    ((HashMap)escalation).put("notify_roles",roles);
                }
            }
            // put on a key already present only replaces its value, so the key-set iteration above
            // is not disturbed. This is how every normalised value reaches the caller.
            slaMap.put(key, val);
        }
    }

    /**
     * Accepts a Long as it is, or widens an Integer to Long. Any other type, such as a Double or a
     * String, is reported as not a number. With onlyNonNegative, zero passes and only values below
     * zero fail.
     */
    Long validateAndGetAsLong(Object obj,String name,boolean onlyNonNegative) throws ServiceDeskException
    {
        if(obj == null)
            throw new ServiceDeskException("DATA_ERROR. "+name+" is not defined");
        try{
            obj = (Long)obj;
        }catch(ClassCastException e)
        {
            try{
                obj = new Long((Integer)obj);
            }catch(ClassCastException ee)
            {
                throw new ServiceDeskException("DATA_ERROR. "+name+" is not a number");
            }
        }
        if(onlyNonNegative)
            if((Long)obj < 0)
                throw new ServiceDeskException("DATA_ERROR. "+name+" cannot be negative");
        return (Long)obj;
    }

    /**
     * Turns a list like [{id: 5}, {id: 8}] into [5, 8], keeping the order. Each entry must be a
     * map holding a Long or Integer id, and negative ids are not rejected. An empty list gives an
     * empty result.
     */
    public ArrayList<Long> getIdsFromInput(ArrayList list, String listName) throws ServiceDeskException {
        ArrayList<Long> ret = new ArrayList<Long>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == null || !(list.get(i) instanceof HashMap)) //To check for empty or null values.
                {
                    throw new ServiceDeskException("DATA_ERROR. Bad input : " + listName);
                }
                Long id = validateAndGetAsLong(((HashMap) list.get(i)).get("id"), "id", false);
                ret.add(id);
            }
        return ret;
    }
    /**
     * The reorder input must give each SLA a distinct non-negative order_id. Each entry is
     * normalised in place so that id and order_id hold Long values.
     */
    public void validateSLAReorderInp(ArrayList slaOrder, Long siteId) throws ServiceDeskException,Exception{
        ArrayList<Long> slaIds = getIdsFromInput(slaOrder,"changeSLA_reorder");
        // The ids must exist, be non-deleted and contain no repeats before their count is compared
        // with the site's non-deleted SLA count. A null siteId falls back to the default site.
        validateSLAIds(slaIds, true);
        if(siteId == null){
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }

        if(ChangeSLAUtil.getInstance().getNonDeletedSLACount(siteId) != slaIds.size()){
            throw new ServiceDeskException("ID_ERROR. All non deleted SLA ids must be mentioned in the input.");
        }
        HashSet orderSet = new HashSet();
        Iterator slaItr = slaOrder.iterator();
        while( slaItr.hasNext() ){
            Object nextObj = slaItr.next();
            if( !(nextObj instanceof HashMap) || nextObj == null){
                throw new ServiceDeskException("DATA_ERROR. Bad input");
            }
            Long order = validateAndGetAsLong(((HashMap)nextObj).get("order_id"),"order_id",true);
            Long id = validateAndGetAsLong(((HashMap)nextObj).get("id"),"id", false);
            ((HashMap)nextObj).put("order_id", order);
            ((HashMap)nextObj).put("id", id);
            orderSet.add(order);
        }
        // Order values are collected in a set to detect repeats. For example, orders [1, 2, 2]
        // give a set of size 2 against three entries and fail.
        if(orderSet.size() != slaOrder.size()){
            throw new ServiceDeskException("DATA_ERROR. order_id cannot have duplicate values");
        }
    }

    /**
     * A null list returns without any check, while an empty list fails. With excludeDeleted, SLAs
     * whose ISDELETED is true are treated as missing.
     */
    public void validateSLAIds(ArrayList<Long> slaIds,boolean excludeDeleted) throws ServiceDeskException,Exception
    {
        if(slaIds == null)
            return;
        if(slaIds.size() == 0){
            throw new ServiceDeskException("ID_ERROR. id is not present");
        }
        Vector<Long> tempVec = new Vector<Long>();
        tempVec.addAll(slaIds);
        Criteria crit = null;
        if(excludeDeleted)
        {
            crit = new Criteria(new Column("ChangeSLADef","ISDELETED"), false, QueryConstants.EQUAL);
        }
        Vector check = DBUtilities.getInstance().getResultVector("ChangeSLADef",crit,"SLAID","SLAID", tempVec);
        // When fewer rows come back than ids were given, the ids left after removing those found
        // are reported as missing. If none are left, the shortfall came from repeats, such as [10,
        // 10] with 10 returned once.
        if(check.size() != tempVec.size()) {
            tempVec.removeAll(check);
            if(tempVec.size()!=0)
            {
                if(excludeDeleted){
                    throw new ServiceDeskException("ID_ERROR. SLA with specified id does not exist or they have is_deleted : true. ids : "+tempVec.toString());
                }
                else{
                    throw new ServiceDeskException("ID_ERROR. SLA with specified id does not exist. ids : "+tempVec.toString());
                }
            }
            else
            {
                throw new ServiceDeskException("DATA_ERROR. SLA id contains duplicates");
            }
        }

    }
}
