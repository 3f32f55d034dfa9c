/*
 * Static helpers that tie service-desk records to the canvas layout library, mostly by querying
 * the CanvasSdpMap table, whose rows carry ID, CANVAS_ID, MODULE, ACCESSIBILITY, NAME and
 * CREATEDBY. Access checks rest on getUserSharedIds, which resolves the canvas ids shared with the
 * user through CanvasSharing; isLayoutAccessibile uses it for one record, and such a list can feed
 * getUserAccessCriteria for list queries. Instance cleanup is a two-step sequence within one API
 * request: fetchInstanceLayouts stores canvas ids under the transient key canvasIds, and
 * deleteInstanceLayouts later reads that key. Most methods print and swallow exceptions, returning
 * defaults instead.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;
import com.zoho.canvas.util.CanvasViewUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanvasUtil{
    private static final Logger LOGGER = Logger.getLogger(CanvasUtil.class.getName());

    /**
     * Chooses the cleanup by entity_type. A web_tab removes every canvas view for the tab whose id
     * is the entity id. A sub_form or sub_entity removes static related lists from canvases, keyed
     * by the sub-form name or the sub-entity api_plural_name. Any other type does nothing, and
     * failures are printed, not thrown.
     */
    public static void deleteModuleLayouts(EntityBeanObject entityJSON){
        try{
    	    if(entityJSON.optString("entity_type").equals("web_tab")){
                CanvasParameters param = new CanvasParameters();
                param.setTabId(entityJSON.getId());
                CanvasViewUtil.deleteCanvasViews(param);
    	    }
    	    else if(entityJSON.optString("entity_type").equals("sub_form") || entityJSON.optString("entity_type").equals("sub_entity")){
                CanvasParameters param = new CanvasParameters();
                List<String> ids = new ArrayList<String>();
                ids.add(entityJSON.optString("entity_type").equals("sub_form")?entityJSON.optString("name"):entityJSON.optString("api_plural_name"));
                CanvasViewUtil.deleteStaticRelatedListFromCanvas(ids);
    	    }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Collects the CANVAS_ID of every CanvasSdpMap row whose HELPDESKID equals instanceId and
     * stores the list as the request's transient value canvasIds. deleteInstanceLayouts reads that
     * value, so this must run earlier in the same API request.
     */
    public static void fetchInstanceLayouts(Long instanceId){
        APIRequest currentAPI = APIContext.getAPIRequest();
        List<Long> canvasIds = new ArrayList<Long>();
    	try{
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            select.addSelectColumn(Column.getColumn("CanvasSdpMap","ID"));
            select.addSelectColumn(Column.getColumn("CanvasSdpMap","CANVAS_ID"));
            Column helpdeskColumn = Column.getColumn("CanvasSdpMap", "HELPDESKID");
            select.addSelectColumn(helpdeskColumn);
            Criteria helpdeskCrc = new Criteria(helpdeskColumn,instanceId,QueryConstants.EQUAL);
            select.setCriteria(helpdeskCrc);
            DataObject data = DataAccessUtil.getInstance().get(select);
            Iterator it=data.getRows("CanvasSdpMap");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                canvasIds.add(row.getLong("CANVAS_ID"));
            } 
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Runs after the catch, so the transient value is set even when the query fails; it then
        // holds whatever ids were read before the failure, possibly none.
        currentAPI.setTransientValue("canvasIds", canvasIds);
    }
    /**
     * Counts the CanvasSdpMap rows for moduleId and reports whether that count has reached
     * moduleLimit; with a limit of 5, five existing rows already return true.
     */
    public static Boolean hasModuleLimitReached(Long moduleId, Long moduleLimit){
        Boolean isLimitReached = false;
        Long recoredsCount = new Long(0);
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("CanvasSdpMap"));
        Criteria moduleCrit=new Criteria(Column.getColumn("CanvasSdpMap","MODULE"), moduleId, QueryConstants.EQUAL);
        selectQuery.setCriteria(moduleCrit);
        selectQuery.addSelectColumn(Column.getColumn("CanvasSdpMap","ID").count());

        try
        {
            recoredsCount = DButilities.getInstance().executeAndGetCountFromDB(selectQuery,1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // If the count query failed, the count stays 0, so only a limit of 0 or less is reported
        // as reached.
        if(recoredsCount>=moduleLimit){
            isLimitReached=true;
        }
        return isLimitReached;
    }
    /**
     * Grants access in order: accessibility 2 admits everyone; accessibility 1 admits the creator
     * when created_by matches the current thread's user; otherwise the mapping id must appear in
     * the user's shared ids. The sharing lookup runs only when the first two checks fail, since it
     * makes several bridge calls and a query.
     */
    public static Boolean isLayoutAccessibile(Long id, Long accessibility, Long created_by){
        Long userId = MDHThreadLocal.getUserId();
        if(accessibility.equals(new Long(2))){
          return true;
        }
        if(accessibility.equals(new Long(1)) && created_by.equals(userId)){
            return true;
        }
        List<Long> sharedIds = getUserSharedIds(userId);
        if(sharedIds.indexOf(id) != -1){
            return true;
        }
        return false; 
    }
    /**
     * Deletes the canvas views whose ids fetchInstanceLayouts stored under canvasIds in this
     * request; an empty list skips the delete call.
     */
    public static void deleteInstanceLayouts(){
        APIRequest currentAPI = APIContext.getAPIRequest();
        List<Long> canvasIds = (List<Long>)currentAPI.getTransientValue("canvasIds");
        try{
            if(!(canvasIds.isEmpty())){
                CanvasParameters param = new CanvasParameters();
                param.setCanvasIds(canvasIds);
                CanvasViewUtil.deleteCanvasViews(param);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Finds CanvasSdpMap rows where baseColumn equals id and returns fetchComlumn from the first
     * row whose base value matches. For example, baseColumn ID with fetchComlumn CANVAS_ID turns a
     * mapping id into a canvas id. Returns null when nothing matches or the query fails.
     */
    public static Long getCanvasIdFromMapTable(Long id, String baseColumn, String fetchComlumn){
        Long canvasId = null;
    	try{
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column bColumn = Column.getColumn("CanvasSdpMap",baseColumn);
            select.addSelectColumn(bColumn);
            select.addSelectColumn(Column.getColumn("CanvasSdpMap",fetchComlumn));
            // The ID column is added when neither named column is ID, so the selected columns
            // always include ID.
            if(!baseColumn.equals("ID") && !fetchComlumn.equals("ID")){
                select.addSelectColumn(Column.getColumn("CanvasSdpMap","ID"));
            }
            Criteria crc = new Criteria(bColumn, id, QueryConstants.EQUAL);
            select.setCriteria(crc);
            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Iterator it= dataObject.getRows("CanvasSdpMap");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                // Rechecks the base value on each returned row and stops at the first hit, so with
                // several matches only the first row's value is returned.
                if(row.getLong(baseColumn).equals(id)){
                    canvasId = row.getLong(fetchComlumn);
                    break;
                }
            } 
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return canvasId;
    }

    /**
     * Reads the CanvasSdpMap row with this ID into a JSON object with the keys module,
     * accessibility, canvas_id, name and created_by. The object stays empty if no row matches or
     * the query fails, so callers can test for a missing key.
     */
    public static JSONObject getCanvasRecordFromMapTable(Long id){
        JSONObject record = new JSONObject();
    	try{
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column idColumn = Column.getColumn("CanvasSdpMap","ID");
            Column moduleColumn = Column.getColumn("CanvasSdpMap","MODULE");
            Column accessibilityColumn = Column.getColumn("CanvasSdpMap","ACCESSIBILITY");
            Column canvasIdColumn = Column.getColumn("CanvasSdpMap","CANVAS_ID");
            Column nameColumn = Column.getColumn("CanvasSdpMap","NAME");
            Column createdByColumn = Column.getColumn("CanvasSdpMap","CREATEDBY");
            select.addSelectColumn(idColumn);
            select.addSelectColumn(moduleColumn);
            select.addSelectColumn(accessibilityColumn);
            select.addSelectColumn(canvasIdColumn);
            select.addSelectColumn(nameColumn);
            select.addSelectColumn(createdByColumn);
            Criteria crc = new Criteria(idColumn, id, QueryConstants.EQUAL);
            select.setCriteria(crc);
            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Iterator it= dataObject.getRows("CanvasSdpMap");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                if(row.getLong("ID").equals(id)){
                    record.put("module", row.getLong("MODULE"));
                    record.put("accessibility", row.getLong("ACCESSIBILITY"));
                    record.put("canvas_id", row.getLong("CANVAS_ID"));
                    record.put("name", row.getString("NAME"));
                    record.put("created_by", row.getLong("CREATEDBY"));

                    break;
                }
            } 
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return record;
    }

    /**
     * Builds a CanvasDetails from request JSON, for a create when isNew is true and otherwise for
     * an update. It sets the name and optional canvas_id, the tab id, view_type as the feature
     * type, status 1 and layout id 0. It then records the current user as creator or modifier,
     * with the current time.
     */
    public static CanvasDetails getCanvasDetailsObj(JSONObject data, Boolean isNew){
        CanvasDetails details = new CanvasDetails(data.optString("name"));
        if(data.has("canvas_id")){
            details.setCanvasId(data.optLong("canvas_id"));
        }
        details.setCanvasName(data.optString("name"));
        // A canvas counts as ESM when a new request sets isEsmCanvas, or when the name is exactly
        // "ESMCanvas" and module is missing or null. ESM canvases use tab id 0. Otherwise "module",
        // when present, must be a JSON object string whose api_plural_name identifies the tab.
        boolean isEsmCanvas = (data.optBoolean("isEsmCanvas") && isNew) || (data.optString("name").equals("ESMCanvas") && data.isNull("module"));
        if(isEsmCanvas){
            details.setTabId(0L);
        }
        else if(data.has("module")){
            // The module value is itself parsed as JSON text, and its api_plural_name is resolved
            // to a module whose id becomes the tab id.
            SDModule moduleDetail = SDModuleUtil.getModuleDetailByApiPluralName(new JSONObject(data.optString("module")).optString("api_plural_name"));
            details.setTabId(moduleDetail.getId());
        }
        details.setFeatureType(data.optInt("view_type"));
        details.setStatus(1);
        details.setLayoutId(new Long(0));
        if(isNew){
            details.setCreatedBy(MDHThreadLocal.getUserId());
            details.setCreatedTime(System.currentTimeMillis());
        }
        else{
            details.setModifiedBy(MDHThreadLocal.getUserId());
            details.setModifiedTime(System.currentTimeMillis());
        }
        // A non-ESM canvas without a module returns here, so its design is not applied.
        if(!(isEsmCanvas) && !data.has("module")){
            return details;
        }
        // The design value is JSON text: its children array and ui object become the canvas
        // children and UI details. The source is set to 0, canvas props to an empty object, and
        // parse need to true.
        JSONObject design = new JSONObject(data.optString("design"));
        details.setChildrenInfo(design.optJSONArray("children"));
        details.setUiDetails(design.optJSONObject("ui"));
        details.setSource(0);
        details.setCanvasProps(new JSONObject());
        details.setParseNeed(true);
        return details;
    }

    /**
     * Returns the value of the search criterion whose field is module.api_plural_name. If several
     * match, the last one wins; if none does, an empty string comes back.
     */
    public static String getModulePluralName(ListInfo listInfo){
        JSONArray sC = listInfo.getListInfo().optJSONArray("search_criteria");
        String apiPluralName = "";
        int sCLength = sC.length();
        for(int i = 0 ; i < sCLength ; i++){
            JSONObject crc = sC.getJSONObject(i);
            String field = crc.optString("field");
            if(field.equals("module.api_plural_name")){
                apiPluralName = crc.optString("value");
            }
        }
        return apiPluralName;
    }
    /**
     * Scans the web-tab custom modules returned by getWebTabCustomModules(false) and returns true
     * at the first one whose module id equals id.
     */
    public static boolean isModuleAccessible(Long id){
        boolean isAccessible = false;
        List<SDModule> accessibleModules = SDModuleUtil.getWebTabCustomModules(false);
        int modulesLength = accessibleModules.size();
        for(int i=0;i<modulesLength;i++){
            SDModule module = accessibleModules.get(i);
            if(module.getModuleId().equals(id)){
                isAccessible = true;
                break;
            }
        }
        return isAccessible;
    }

    /**
     * Reports whether a CanvasSdpMap row already has exactly this name. For operation update, the
     * row with the given id is excluded, so a record can keep its own name; any other operation
     * compares against all rows. A failed query yields false.
     */
    public static Boolean isDuplicateName(String name, String operation, Long id){
        Boolean isDuplicate = false;
        try{
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column idCol = Column.getColumn("CanvasSdpMap", "ID");
            Column nameCol = Column.getColumn("CanvasSdpMap", "NAME");
            select.addSelectColumn(idCol);
            select.addSelectColumn(nameCol);
            Criteria crc = new Criteria(nameCol, name, QueryConstants.EQUAL);
            if(operation.equals("update")){
                Criteria idCrc = new Criteria(idCol, id, QueryConstants.NOT_EQUAL);
                crc = crc.and(idCrc);
            }
            select.setCriteria(crc);
            DataObject data = DataAccessUtil.getInstance().get(select);
            if(!data.isEmpty()){
                isDuplicate = true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return isDuplicate;
    }

    /**
     * Resolves every canvas shared with the user. It gathers the user's role ids, user groups,
     * support queues and org role ids, then selects the CanvasSharing rows whose REFERENCE_TYPE
     * and REFERENCE_ID pair matches one of them. A failure anywhere returns the ids gathered so
     * far, usually none.
     */
    public static List<Long> getUserSharedIds(Long userId){
        List<Long> sharedIds = new ArrayList<Long>();
        try{
            Hashtable userRoleMap=ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
            // The bridge implementation is created by reflection from its class name on each call.
            AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            
            ArrayList<Long> userGroupIds = sdpBridge.getUserGroupsForUser(userId);
            // A null user-group list is replaced with an empty one, so the IN criterion below
            // still gets an array.
            if(userGroupIds==null)
            {
                userGroupIds = new ArrayList<Long>();
            }

            Object[] supObj=sdpBridge.getUserQueueIDs(userId);
            List<Long> supportGroups = new ArrayList<Long>();
            for (Object obj : supObj) {
                supportGroups.add((Long) obj);
            }

            List<Long> orgIds = new ArrayList<Long>();
            JSONObject getJson = sdpBridge.getOrgRolesForUserId(userId,false);
            JSONArray orgroles = getJson.optJSONArray("orgroles");
            if (orgroles != null) {
                int orgRolesCount = orgroles.length();
                for(int i=0;i<orgRolesCount;i++){
                    JSONObject role = orgroles.optJSONObject(i); 
                    // Org roles that are not JSON objects are skipped; each role_details entry of
                    // a role contributes its id, or 0 when the id is missing.
                    if(role != null) { 
                        JSONArray roleDetails = role.optJSONArray("role_details");
                        int rolesCount = roleDetails.length();
                        for(int j=0;j<rolesCount;j++){
                            long id = roleDetails.optJSONObject(j).optLong("id");
                            orgIds.add(id);
                        }
                    }
                }
            }
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSharing"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "ID"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "CANVAS_ID"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "REFERENCE_ID"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "REFERENCE_TYPE"));
            Column refType = Column.getColumn("CanvasSharing", "REFERENCE_TYPE");
            Criteria refType_tech = new Criteria(refType, "user", QueryConstants.EQUAL);
            Criteria refType_role = new Criteria(refType, "userRole", QueryConstants.EQUAL);
            Criteria refType_supGrp = new Criteria(refType, "supportGroup", QueryConstants.EQUAL);
            Criteria refType_orgRole = new Criteria(refType, "orgRole", QueryConstants.EQUAL);
            Criteria refType_userGrp = new Criteria(refType, "userGroup", QueryConstants.EQUAL);
            Column refId = Column.getColumn("CanvasSharing", "REFERENCE_ID");
            Criteria refId_tech = new Criteria(refId, userId, QueryConstants.EQUAL);
            Criteria refId_role = new Criteria(refId, userRoleMap.keySet().toArray() , QueryConstants.IN);
            Criteria refId_supGrp = new Criteria(refId, supportGroups.toArray() , QueryConstants.IN);
            Criteria refId_orgRole = new Criteria(refId, orgIds.toArray() , QueryConstants.IN);
            Criteria refId_userGrp = new Criteria(refId, userGroupIds.toArray() , QueryConstants.IN);
            // Each reference type is paired with its own id set. For example, a row of type
            // supportGroup counts only if its REFERENCE_ID is one of the user's queue ids, never a
            // role id that happens to share the number.
            Criteria refTypeId = ((refType_tech.and(refId_tech)).or((refType_role.and(refId_role)))).or((refType_supGrp.and(refId_supGrp))).or(((refType_orgRole.and(refId_orgRole)))).or(((refType_userGrp.and(refId_userGrp))));
            
            select.setCriteria(refTypeId);
            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Iterator it= dataObject.getRows("CanvasSharing");
                    
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                long canvasId = row.getLong("CANVAS_ID");
                // Several sharing rows can point at the same canvas, so the contains check keeps
                // each canvas id once, in first-seen order.
                if(!(sharedIds.contains(canvasId))){
                    sharedIds.add(canvasId);
                }
                
            } 
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return sharedIds;
    }
    /**
     * Builds the criterion for listing CanvasSdpMap records the user may see: ids in sharedIds,
     * accessibility 2, or accessibility 1 created by userId. These are the same three paths as
     * isLayoutAccessibile, expressed as a query. Returns null if building the criterion fails.
     */
    public static Criteria getUserAccessCriteria(APIRequest apiRequest, List<Long> sharedIds, Long userId){
        Criteria finalCrc = null;
        try{
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column accessibilityColumn = Column.getColumn("CanvasSdpMap","ACCESSIBILITY");
            Column createdbyColumn = Column.getColumn("CanvasSdpMap","CREATEDBY");
            Column idColumn = Column.getColumn("CanvasSdpMap","ID");
            Column typeColumn = Column.getColumn("CanvasSdpMap","TYPE");
            Column moduleColumn = Column.getColumn("CanvasSdpMap","MODULE");
            Column nameColumn = Column.getColumn("CanvasSdpMap","NAME");
            
            selectQuery.addSelectColumn(idColumn);
            selectQuery.addSelectColumn(nameColumn);
            selectQuery.addSelectColumn(accessibilityColumn);
            selectQuery.addSelectColumn(createdbyColumn);
            selectQuery.addSelectColumn(moduleColumn);
            selectQuery.addSelectColumn(typeColumn);
            
            Criteria publicCrc = new Criteria(accessibilityColumn, "2", QueryConstants.EQUAL);
            Criteria privateCrc = new Criteria(accessibilityColumn, "1", QueryConstants.EQUAL);
            Criteria selfCrc = new Criteria(createdbyColumn, userId, QueryConstants.EQUAL);
            Criteria idsCrc = new Criteria(idColumn, sharedIds.toArray(), QueryConstants.IN);
            finalCrc = (idsCrc).or(publicCrc).or((privateCrc).and(selfCrc));
        }
        catch(Exception ex){  
            ex.printStackTrace();
        }
        return finalCrc;
    } 
}
