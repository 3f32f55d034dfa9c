/*
 * Adds change-admin output in two phases that share state through the API request.
 * initListRendering runs once for a CAB list, queries CABMembers for all listed CAB ids in one
 * query, and stores a map from CAB id to member user ids as the transient value CABTOMEMBERSMAP.
 * transformEntityJSON then runs for each record and, for a CAB in a list response, reads that map
 * and expands each member id into a partial user object. The map must be stored before records are
 * transformed, or no members are added. change_role records get their xpath without using this
 * state.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;

/**
 * Adds output for change-admin entities. Change roles get the xpath of their user field, and CABs
 * in list responses get their members.
 */
public class CMAdminEntityTransformer extends EntityTransformer {
    public CMAdminEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long,Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        if(apiRequest.entity.getName().equals("cab")){
            // The keys are copied, so removing an id here leaves resultObj unchanged. The argument
            // 0L boxes to a Long, so remove drops the value 0, not the element at index 0.
            List<Long> resultList=new ArrayList<>(resultObj.keySet());
            // Id 0 is left out of the member lookup.
            resultList.remove(0L);
            SelectQuery sql = (SelectQuery)(new SelectQueryImpl(Table.getTable("CABMembers")));
            sql.addSelectColumn(Column.getColumn("CABMembers", "CABID"));
            sql.addSelectColumn(Column.getColumn("CABMembers", "USERID"));
            // All CAB ids on the page go into one IN query instead of one query per CAB.
            sql.setCriteria(new Criteria(new Column("CABMembers","CABID"),resultList.toArray(),QueryConstants.IN));
            // The record stream is closed by the try block once the map is built.
            try(Stream<com.zoho.mickey.ds.Record> cabMembers = Records.query(sql).stream()){
                HashMap<Long, ArrayList<Long>> cabToMembers = new HashMap();
                cabMembers.forEach(cabMembersRecord ->{
                    Long cabId=cabMembersRecord.getAsLong("CABID");
                    // Groups member user ids by CAB id. A CAB with no member rows gets no entry in
                    // the map.
                    ArrayList<Long> members= cabToMembers.getOrDefault(cabId, new ArrayList<>());
                    members.add(cabMembersRecord.getAsLong("USERID"));
                    cabToMembers.put(cabId,members);
                });
                // Saved on the request so each later per-record transformEntityJSON call can read
                // the members without running the query again.
                apiRequest.setTransientValue("CABTOMEMBERSMAP",cabToMembers);
            }
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest apiRequest = APIContext.getAPIRequest();
        // The four built-in roles map to fixed paths. Any other role gets a JSONPath filter on its
        // id; role id 42 gives change.roles[?(@.role.id==42)].user.
        if("change_role".equals(entityJSON.getEntityOrRelationName())){
            String roleName=entityJSON.getString("internal_name");
            if(roleName.equals("CAB")){
                entityJSON.put("xpath", "change.cabs");
            }else if(roleName.equals("ChangeOwner")){
                entityJSON.put("xpath", "change.change_owner");
            }else if(roleName.equals("ChangeManager")){
                entityJSON.put("xpath", "change.change_manager");
            }else if(roleName.equals("ChangeRequester")){
                entityJSON.put("xpath", "change.change_requester");
            }else{
                Long roleId=entityJSON.getLong("id");
                entityJSON.put("xpath", "change.roles[?(@.role.id=="+roleId+")].user");
            }
        }else if("cab".equals(entityJSON.getEntityOrRelationName()) && apiRequest.authInfo != null && apiRequest.authInfo.isGetList){
            Object cabToMembersTransient = apiRequest.getTransientValue("CABTOMEMBERSMAP");
            // The instanceof check skips expansion when the transient value is missing, for
            // example when initListRendering did not store the map for this request.
            if (cabToMembersTransient instanceof HashMap) {
                HashMap<Long,ArrayList<Long>> cabToMembers=(HashMap<Long,ArrayList<Long>>) cabToMembersTransient;
                Long cabId=entityJSON.getId();
                ArrayList<Long> members=cabToMembers.get(cabId);
                // A CAB with no member rows gets no members key at all, rather than an empty
                // array.
                if(members!=null){
                    JSONArray memberArray=new JSONArray();
                    for(Long memberId:members){
                        // Each member id triggers its own partial-data lookup for the user entity,
                        // so the cost grows with the member count.
                        memberArray.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"),memberId));
                    }
                    entityJSON.put("members", memberArray);
                }
            }
        }
    }
}
