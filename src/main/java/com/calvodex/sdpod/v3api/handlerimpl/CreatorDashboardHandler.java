/*
 * Serves the requester home page templates stored in the CreatorDashboard table. It adds custom
 * operations on top of the cached entity handler and passes every other operation to the parent.
 * _requester_home and _preview load a page and render its XML structure to live HTML. While
 * rendering, the page's translation keys sit in a thread-local so getTranslatedText, called during
 * the render, can pick the text for the current locale. _duplicate copies both the preview image
 * file and the table row. _select_page and _rename rewrite the request as an edit and reuse the
 * parent's edit path. getSysLogInfo trims noisy fields from system-log diffs and labels the
 * messages as template actions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.zoho.dashboard.util.IntegrationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class  CreatorDashboardHandler extends CachedEntityHandler {
    /**
     * Shared by every request and thread. Each _requester_home or _preview call overwrites it;
     * getTranslatedText does not read it, only the keys of the page rendering on its own thread.
     */
    public static JSONObject livePageTranslationKeys = null;

    /**
     * Translation keys of the page being rendered on the current thread.
     */
    private static final ThreadLocal<JSONObject> REQUEST_TRANSLATION_KEYS = new ThreadLocal<>();

    public CreatorDashboardHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        if (fieldDiff != null && !fieldDiff.isEmpty()) {
            fieldDiff.remove("structure");
            fieldDiff.remove("preview_file");
            fieldDiff.remove("last_updated_time");
        }
        HashMap<String ,String > sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        switch (operation.name()) {

            case "ADD":
                sysLogInfo.put("message","New Template Added, "+sysLogInfo.get("message"));
                break;

            case "DELETE":
                sysLogInfo.put("message","Template Deleted, "+sysLogInfo.get("message"));
                break;

            case "UPDATE":
                sysLogInfo.put("message","Template Updated, "+sysLogInfo.get("message"));
                break;

        }
        sysLogInfo.put("sub_module","Requester HomePage");

        return sysLogInfo;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        APIResult result = null;

        if ("_requester_home".equals(operationName)) {
            String userType = ServiceDeskUtil.getInstance().getUserType();
            // The live home page is for requesters only, and technicians are refused with code
            // 4002.
            if ("Technician".equals(userType)) {
                throw new SDPAPIException("api.validation.unauthorised", 4002);
            }

            String tableName = "CreatorDashboard";
            // Only the first row flagged ISSELECTED is rendered. If several rows carry the flag,
            // the others are ignored.
            Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL, false);
            DataObject dobj = DataAccessUtil.getInstance().get(tableName, selectedCri);
            Row selectedRow = dobj.getFirstRow(tableName);
            Long selectedPage = (Long) selectedRow.get("ID");  //No I18N
            EntityBeanObject entityJSON = super.get(selectedPage);  //No I18N
            String translationKeys = entityJSON.optString("translation_keys");  //No I18N
            // An empty or absent translation_keys value becomes an empty object, so lookups during
            // rendering simply miss and fall back to default text.
            JSONObject pageKeys = translationKeys.equals("") ? new JSONObject() : new JSONObject(translationKeys);
            livePageTranslationKeys = pageKeys;
            String xml = entityJSON.optString("structure");  //No I18N
            String html;
            // The keys must be set before getLiveContent, because rendering calls back into
            // getTranslatedText on this thread. The finally block clears them even when rendering
            // throws, so a pooled thread never carries one page's keys into a later request.
            REQUEST_TRANSLATION_KEYS.set(pageKeys);
            try {
                html = IntegrationUtil.getLiveContent(xml);
            } finally {
                REQUEST_TRANSLATION_KEYS.remove();
            }
            entityJSON.put("structure", html);  //No I18N
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.setData(entityJSON);
            result = new APIResult(er);

        }

        else if("_preview".equals(operationName)) {
            Long pageId = apiRequest.entityId;
            EntityBeanObject entityJSON = super.get(pageId);
            String translationKeys = entityJSON.optString("translation_keys");  //No I18N
            JSONObject pageKeys = translationKeys.equals("") ? new JSONObject() : new JSONObject(translationKeys);
            livePageTranslationKeys = pageKeys;
            String xml = entityJSON.optString("structure");  //No I18N
            String html;
            REQUEST_TRANSLATION_KEYS.set(pageKeys);
            try {
                html = IntegrationUtil.getLiveContent(xml);
            } finally {
                REQUEST_TRANSLATION_KEYS.remove();
            }
            entityJSON.put("structure",html);   //No I18N
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.setData(entityJSON);
            result = new APIResult(er);
        }

        else if("_duplicate".equals(operationName)) {
            // Refuses the copy when checkTupleLimit reports the entity's tuple limit reached,
            // using the entity's tuple_properties error code.
            if(!checkTupleLimit(apiRequest)) {
                throw new SDPAPIException(entity.getErrorCode("tuple_properties").intValue());
            }
            Long pageId = apiRequest.entityId;
            String tableName = "CreatorDashboard";
            EntityBeanObject entityJSON = super.get(pageId);
            String previewFile = entityJSON.optString("preview_file");  //No I18N
            // Directory traversal characters are stripped before the name is joined to the images
            // folder, so the copy source stays inside that folder.
            previewFile = SecurityUtil.getInstance().removeDirectoryTraversalChars(previewFile);
            String newFileName = "";
            String exceptionMessage = "";
            boolean fileCopied = false;

            String filePath= CreatorDashboardHandler.getPreviewImagesPath();  //No I18N
            File toCopy= new File(filePath + File.separator + previewFile);
            if (!toCopy.exists()) {
                throw new Exception("File " + previewFile + " not found");
            }

            // The stored preview name must contain a dot. For example "home.png" becomes
            // "home_duplicate.png", and the new name always ends in .png whatever the source
            // extension.
            String destFile = previewFile.substring(0, previewFile.lastIndexOf('.'))+"_duplicate.png"; //No I18N
            File newPreview = new File(filePath, destFile);
            int attIndex = 0;
            attIndex = destFile.lastIndexOf(".");
            String name = destFile;
            String ext  = "";
            if(attIndex!=-1){
                name = destFile.substring(0,attIndex);
                ext  =  destFile.substring(attIndex);
            }
            int j=0;
            String fileName1 = destFile;
            // Pick the first free name of the form name(n).ext
            while(newPreview.exists()){
                fileName1 = name+"("+j+")"+ext;
                newPreview = new File(filePath, fileName1);
                j++;
            }
            // The empty file reserves the chosen name, and copyFile then fills it with the source
            // image's bytes.
            newPreview.createNewFile();
            newFileName = newPreview.getName();

            FileUtils.copyFile(toCopy, newPreview);
            fileCopied = true;

            Criteria idCriteria = new Criteria(Column.getColumn(tableName, "ID"), pageId, QueryConstants.EQUAL, false); //No I18N
            DataObject dobj = DataAccessUtil.getInstance().get(tableName, idCriteria);
            Row row = dobj.getFirstRow(tableName);
            Long helpdeskID=(Long) row.get("HELPDESKID");   //No I18N
            Row duplicatepage = new Row(tableName);
            List<String> columnNames = row.getColumns(); //No I18N
            Map<String, Object> values = new HashMap<>();
            Long currentTime =  System.currentTimeMillis();
            for (int i = 0; i < columnNames.size(); i++) {
                // isPKColumn takes a 1-based index, hence i + 1. Primary-key columns are left out
                // so the store assigns a fresh ID, which is read back from the updated data object
                // below.
                if (!row.isPKColumn(i + 1)) {
                    if("PAGENAME".equals(columnNames.get(i))) { //No I18N
                        // The copy's name gets "_1" appended, so "Home" becomes "Home_1". The copy
                        // starts unselected, owned by the current user and timestamped now. Other
                        // columns, HELPDESKID among them, are copied as they are.
                        values.put(columnNames.get(i), row.get(columnNames.get(i)) + "_1");   //No I18N
                    }
                    else if("PREVIEWFILE".equals(columnNames.get(i))) { //No I18N
                        values.put(columnNames.get(i), newFileName); //No I18N
                    }
                    else if(("ISSELECTED".equals(columnNames.get(i)))) {    //No I18N
                        values.put(columnNames.get(i), false);  //No I18N
                    }
                    else if(("CREATEDBY".equals(columnNames.get(i)))) { //No I18N
                        values.put(columnNames.get(i), ServiceDeskUtil.getInstance().getUserId());  //No I18N
                    }
                    else if(("CREATEDTIME".equals(columnNames.get(i)))) {   //No I18N
                        values.put(columnNames.get(i), currentTime);    //No I18N
                    }
                    else if(("LASTUPDATEDTIME".equals(columnNames.get(i)))) {   //No I18N
                        values.put(columnNames.get(i), currentTime);    //No I18N
                    }
                    else {
                        values.put(columnNames.get(i), row.get(columnNames.get(i)));
                    }
                }
            }
            // This runs after the loop, so the copy never keeps the source page's last editor.
            values.put("LASTUPDATEDBY",null);   //No I18N
            duplicatepage.setAll(values);
            DataObject newDobj = DataAccessUtil.getInstance().constructDataObject();
            newDobj.addRow(duplicatepage);
            newDobj = ResourcesUtil.getInstance().update(newDobj);
            Long newId = (Long) newDobj.getFirstRow(tableName).get("ID");   //No I18N
            EntityBeanObject newEntityJSON = super.get(newId);
            String xml = newEntityJSON.optString("structure");  //No I18N
            // The copy is returned with builder HTML rather than live HTML, so the response suits
            // the editor, not the requester view.
            String html = IntegrationUtil.getBuilderContent(xml);
            newEntityJSON.put("structure", html);       //No I18N
            addHistoryForOperation(pageId,"add",(String) null,newDobj,dobj,null,null,newEntityJSON);    //No I18N
            // newDobj is written a second time after the history call, which received it as the
            // new data object.
            ResourcesUtil.getInstance().update(newDobj);
            // The system log entry records the copy as an ADD, with a diff taken between the
            // source page and the new page.
            Map fieldDiff = EntityBeanUtil.getDiff(entityJSON,newEntityJSON);
            populateSystemLog(newEntityJSON, EntityOperation.ADD, fieldDiff);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.setData(newEntityJSON);
            result = new APIResult(er);

        }
        else if("_select_page".equals(operationName)) {
            Criteria idCriteria = new Criteria(Column.getColumn("CreatorDashboard", "ID"), apiRequest.entityId, QueryConstants.EQUAL, false); //No I18N
            DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", idCriteria);
            Row row = dobj.getFirstRow("CreatorDashboard");
            Boolean isselected = (Boolean) row.get("ISSELECTED");
            // An already selected page cannot be selected again while the ZC_BUILDER_ENABLED home
            // page setting is true. That case is rejected with code 4001.
            if(isselected) {    //No I18N
                String isLiveEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false");   //No I18N
                if (Boolean.parseBoolean(isLiveEnabled)) {
                    throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata",4001);
                }
            }
            // Prefixing "edit" turns "_select_page" into "edit_select_page", so the parent's edit
            // path treats this as a custom edit. The only input is is_selected = true.
            apiRequest.convenienceOperationName = "edit" + apiRequest.convenienceOperationName;
            JSONObject input = new JSONObject();
            input.put("is_selected",true);  //No I18N
            apiRequest.inputData = InputData.getInputDataForCustomOperation(input, apiRequest.entity,apiRequest.entityId);
            // Only messages are returned, not page data.
            super.edit(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.addMessages(apiRequest.er.getMessages());
            result = new APIResult(er);
        }
        else if("_rename".equals(operationName)) {
            // The rename values come straight from the request input, and the response echoes that
            // input bean back with the edit's messages.
            apiRequest.convenienceOperationName = "edit" + apiRequest.convenienceOperationName;
            super.edit(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.setData(apiRequest.inputData.getBeanObjectInInput());
            er.addMessages(apiRequest.er.getMessages());
            result = new APIResult(er);
        }
        else {
            result = super.handleOperation(apiRequest);
        }
        return result;
    }

    public static String getPreviewImagesPath() {
        // The path is relative to the working directory. A non-default helpdesk gets its own
        // folder ending in "SSP_" plus the helpdesk value from MDHThreadLocal, while the default
        // helpdesk uses the shared "SSP" folder.
        String previewImagesPath;
        if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
            previewImagesPath = ".." + File.separator + "custom" + File.separator +"widgets"+File.separator+"SSP_"+ MDHThreadLocal.getHelpdesk()+File.separator+"PreviewImages";
        }
        else {
            previewImagesPath = ".." + File.separator + "custom" + File.separator +"widgets"+File.separator+"SSP"+File.separator + "PreviewImages";    //No I18N
        }
        return  previewImagesPath;
    }

    /**
     * Returns the "value" of the first entry whose selectedField equals the current locale. It
     * falls back to defaultText when the key is empty, has no match, no page is rendering on the
     * current thread, or any exception occurs.
     */
    public static String getTranslatedText(String translationKey, String defaultText) {
        try {
            // The locale comes from the current HTTP request. Any failure here, or a null
            // translationKey, lands in the catch and returns defaultText.
            String chosenLocale = ResourcesUtil.getInstance().getLocale(com.adventnet.iam.security.SecurityUtil.getCurrentRequest()).toString();  //No I18N

            if(!translationKey.equals("")) {
                JSONObject pageKeys = REQUEST_TRANSLATION_KEYS.get();
                // Each key maps to an array of objects holding selectedField and value. With
                // {"welcome":[{"selectedField":"fr_FR","value":"Bienvenue"}]} and locale fr_FR,
                // "welcome" yields "Bienvenue".
                JSONArray keys = pageKeys != null ? (JSONArray) pageKeys.opt(translationKey) : null;
                if (keys != null) {
                    Iterator iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        JSONObject transConfig = (JSONObject) iterator.next();
                        String locale = transConfig.getString("selectedField");   //No I18N
                        if (locale.equals(chosenLocale)) {
                            return transConfig.optString("value");  //No I18N
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultText;
    }
}
