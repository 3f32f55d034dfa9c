/*
 * Holds, in one shared instance, a map from module name to its custom notification groups. It uses
 * that map to look up display names, to build a JSON list response of the groups per module, and
 * to resolve group names to user ids. That last step loads the class named by a group from the
 * com.calvodex.sdpod.v3api.utils package and invokes the group's static method with the module
 * name. getAllTechnicians is a method of that shape.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowNotificationUtil
{
    /**
     * Created on the first getInstance call and reused after.
     */
    private static WorkflowNotificationUtil instance = null;
    private Map<String,List<Group>> moduleCustomGroups = null;

    private WorkflowNotificationUtil(){
        moduleCustomGroups = new HashMap<String,List<Group>>();
    }

    public static WorkflowNotificationUtil getInstance(){
        if(instance == null){
            instance = new WorkflowNotificationUtil();
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller are seen by every user of the
     * instance.
     */
    public Map<String,List<Group>> getModuleCustomGroups(){
        return moduleCustomGroups;
    }

    /**
     * The first group in the module whose name matches wins. The result is null when the module or
     * the name is unknown.
     */
    public String getDisplayName(String module,String name){
        if(moduleCustomGroups.containsKey(module)){
            for(Group grp:moduleCustomGroups.get(module)){
                if(grp.name.equals(name)){
                    return grp.displayName;
                }
            }
        }
        return null;
    }

    private void parseNotifyConfig(){
    }

    /**
     * Returns the element just below the top: for a stack a, b, c it gives b. The result is null
     * with fewer than two elements.
     */
    private String getParentElement(Stack<String> stack){
        if(stack.size() < 2){
            return null;
        }
        return stack.get(stack.size() - 2);
    }


    
    /**
     * One custom group. className is a simple class name resolved under the utils package, and
     * methodToInvoke names a static method there that takes the module name.
     */
    class Group{
        String name = null;
        String displayName = null;
        String className = null;
        String methodToInvoke = null;    

        public String toString(){
            return name+" "+displayName+" "+className+" "+methodToInvoke;
        }
    }

    /**
     * When several search inputs name the field "module", the last one's value becomes the filter;
     * without one, every module is listed. The count passed on is the number of modules, not
     * groups.
     */
    public ListResponse getListResponse(ListInfo listInfo){
        List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
        String moduleFilter = null;
        if(searchInputs != null){
            for(ListInfo.SearchInput searchInput : searchInputs){
                if(searchInput.getFieldName().equals("module")){
                    moduleFilter = searchInput.getFieldValue();
                }
            }
        }  
        JSONArray array = new JSONArray();
        for(Map.Entry<String,List<Group>> me : moduleCustomGroups.entrySet()){
            if(moduleFilter != null && !me.getKey().equals(moduleFilter)){
                continue;
            }
            JSONObject obj = new JSONObject();
            obj.put("module", me.getKey());
            JSONArray groupArr = new JSONArray();
            obj.put("custom_groups",groupArr);
            for(Group group:me.getValue()){
                JSONObject grp = new JSONObject();
                grp.put("name", group.name);
                grp.put("display_name", group.displayName);
                groupArr.put(grp);
            }
            array.put(obj);
        }
        ListResponse listResp = new ListResponse("wfnotification_groups",array , listInfo, new EntityMessages(), array.length(), false);
        return listResp;
    }

    /**
     * Group names are matched with a leading "$", added when missing, so "owner" and "$owner" find
     * the same group. The first name whose method is found and declares a Set return type gives
     * the result, and later names are ignored. A reflection failure is printed and the loop moves
     * to the next name. Null comes back for a null or empty array, an unknown module, or when no
     * name resolves.
     */
    public static Set<Long> getCustomNotifyUserIds(String module,String[] customGrpArr){
        if(customGrpArr == null || customGrpArr.length == 0){
            return null;
        }
        List<Group> groupList = getInstance().getModuleCustomGroups().get(module);
        if(groupList == null){
            return null;
        }
        for(String customGroup : customGrpArr){
            customGroup = customGroup.startsWith("$") ? customGroup : "$"+customGroup;
            Group group = null;
            for(Group grp : groupList){
                if(grp.name.equals(customGroup)){
                    group = grp;
                    break;
                }
            }
            if(group != null){
                try{
                    Class<?> clazz =  Class.forName("com.calvodex.sdpod.v3api.utils."+group.className);
                    Method method = clazz.getDeclaredMethod(group.methodToInvoke, String.class);
                    if(!method.getReturnType().equals(Set.class)){
                        continue;
                    }
                    Set<Long> ids = (Set<Long>)method.invoke(null,module);
                    return ids;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the key set of the technicians table, a view backed by that table. The result is
     * null when no table comes back.
     */
    public static Set<Long> getAllTechnicians(String module) throws Exception{
        Hashtable<Long,String> technicians = HdServiceDeskUtil.getInstance().getAllTechnician();
        if(technicians != null){
            return technicians.keySet();
        }
        return null;
    }

}
