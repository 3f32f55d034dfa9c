/*
 * Entry points for change SLA get, add, update, delete and reorder. Each reads its arguments from
 * a request map under id, changeSLA or changeSLA_order, passes them to AccessTheChangeAdmin, and
 * wraps the result in a JSONObject under changeSLA. constructIdAsObj and getNameOfAField turn
 * stored ids back into {id, name} maps, choosing a name lookup by field name.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChangeAdmin;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChangeAdminAPI  {
    
    public JSONObject getSLA(HashMap inp) throws Exception
    {
        JSONObject returnJson = new JSONObject();
        ArrayList slaList = null;
        ArrayList ids = (ArrayList)inp.get("id");
        // Without ids, the full list of SLAs is returned. With ids, a one-element result is sent
        // as a single object instead of a list, so the response shape depends on how many SLAs
        // come back.
        if(ids == null)
        {
            slaList = AccessTheChangeAdmin.getInstance().getListOfSLA(null, false);
            returnJson.put("changeSLA", slaList);
        }
        else
        {
            slaList = AccessTheChangeAdmin.getInstance().getGivenListOfSLA(ids);
            if(slaList.size() == 1){
                returnJson.put("changeSLA", slaList.get(0));
            }else{
                returnJson.put("changeSLA", slaList);
            }
            
        }
        return returnJson;
    }
    
    public JSONObject updateSLA(HashMap inp) throws Exception
    {
        JSONObject returnJson = new JSONObject();
        HashMap<String,Object> slaMap = (HashMap<String,Object>)inp.get("changeSLA");
        ArrayList ids = (ArrayList)inp.get("id");
        ArrayList slaList = AccessTheChangeAdmin.getInstance().updateSLA(slaMap,ids);
        // Uses the same one-versus-many shaping as getSLA: one updated SLA is sent as an object,
        // and any other count as a list.
        if(slaList.size() == 1){
            returnJson.put("changeSLA", slaList.get(0));
        }else{
            returnJson.put("changeSLA", slaList);
        }
        return returnJson;
    }
    
    public JSONObject addSLA(HashMap inp) throws Exception
    {
        JSONObject returnJson = new JSONObject();
        HashMap<String,Object> slaMap = (HashMap<String,Object>)inp.get("changeSLA");
        // The single input map is wrapped in a list for AccessTheChangeAdmin.addSLA, and only the
        // first returned entry is sent back.
        ArrayList slaToBeAdded = new ArrayList();
        slaToBeAdded.add(slaMap);
        ArrayList slaList = AccessTheChangeAdmin.getInstance().addSLA(slaToBeAdded);
        returnJson.put("changeSLA", slaList.get(0));
        return returnJson;
    }
    
    public void reorderSLA(HashMap inp) throws Exception
    {
        JSONObject returnJson = new JSONObject();
        ArrayList slaOrder = (ArrayList)inp.get("changeSLA_order");
        // Nothing is returned, so a normal return is the only sign that the reorder succeeded.
        AccessTheChangeAdmin.getInstance().reorderSLA(slaOrder);
    }
    
    public JSONObject deleteSLA(HashMap inp) throws Exception
    {
        JSONObject returnJson = new JSONObject();
        ArrayList ids = (ArrayList)inp.get("id");
        // The delete result is a map of id lists and is placed under changeSLA as it is.
        HashMap<String,ArrayList<Long>> slaList = AccessTheChangeAdmin.getInstance().deleteGivenListOfSLA(ids);
        returnJson.put("changeSLA", slaList);
        return returnJson;
    }
    
    public ArrayList constructIdAsObj(Object[] value,String fieldName) throws Exception
    {
        // ret is created only on the first element, so an empty array returns null instead of an
        // empty list. Each element must be a Long, or the cast fails.
        ArrayList ret = null;
        for(int i=0;i<value.length;i++)
        {
            if(i == 0)
            {
                ret = new ArrayList();
            }
            Long id = (Long)value[i];
            String name = this.getNameOfAField(fieldName, id);
            HashMap val = new HashMap();
            val.put("id", id);
            val.put("name", name);
            ret.add(val);
        }
        return ret;
    }
    
    public String getNameOfAField(String fieldName, Long id) throws Exception
    {
        // Dispatches on fieldName, and an unknown name returns null. The lookups for type,
        // services and risk fetch a map and read the name from it by the id.
        if(fieldName.equals("type"))
        {
            return (String)ChangeAdminUtil.getInstance().getAllChangeTypeDefinition().get(id);
        }
        else if(fieldName.equals("impact"))
        {
            return SDUtil.getImpactName(id,null);
        }
        else if(fieldName.equals("category"))
        {
            return SDUtil.getCategoryName(id,null);
        }
        else if(fieldName.equals("services"))
        {
            return (String)SDUtil.serviceDefinition(id, true).get(id);
        }
        else if(fieldName.equals("risk"))
        {
            return (String)SDUtil.riskDefinition(id).get(id);
        }
        else if(fieldName.equals("change_roles")) 
        {
            return ChangeAdminUtil.getInstance().getRoleDisplayName(id);
        }
        else if(fieldName.equals("changeSLA"))
        {
            return ChangeSLAUtil.getInstance().getName(id);
        }
        else if(fieldName.equals("user"))
        {
            return SDUtil.getUserName(id,null);
        }
        return null;
    }
}
