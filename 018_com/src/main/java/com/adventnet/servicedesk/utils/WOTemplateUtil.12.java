package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Modules other than INCIDENT and SERVICE come back unchanged with an empty name and comment.
     * If a lookup throws, the exception is logged and the partly filled object is still returned.
     */
    public JSONObject getSubModuleDetails(String module, Long templateId) {
        JSONObject templateDetails = new JSONObject();
        try {
            String templateName = "";
            String templateComment = "";
            if (module.equals("INCIDENT")) {
                // Reassigned before the lookup, so the catch logs the label rather than the
                // incoming code.
                module = "Request Template";
                // The same table holds both kinds, so the catalog flag keeps a service template ID
                // from matching here.
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            } else if (module.equals("SERVICE")) {
                module = "Service Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            }
            templateDetails.put("module", module);
            templateDetails.put("templateName", templateName);
            templateDetails.put("templateComment", templateComment);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting sub module details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return templateDetails;
    }

    /**
     * True means the name is free.
     */
    public boolean checkIncidentUDFNameAvailability(String udfName, Boolean isCommon, Boolean isAdd) throws Exception {
        // Always passes false, so the work order check never filters on IS_COMMON.
        if (checkIncidentUDFNameMatches(udfName, "WorkOrder_Fields", false, isAdd)) {
            return false;

        }
        // Unboxed here, so a null isCommon throws; isAdd is unboxed the same way further down.
        if (isCommon) {
            return ServiceCatalogUtil.getInstance().checkUDFNameAvalability(udfName, "0", true);
        }
        return true;
    }

    public boolean checkIncidentUDFNameMatches(String udfName, String tableName, Boolean isCommon, Boolean isAdd) throws Exception {
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, 0, Boolean.FALSE.booleanValue());
        if (isCommon) {
            namePresent = namePresent.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.valueOf(true), 0));
        }
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow " + udfRow);
        if (isAdd) {
            if (udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)) {
                return true;
            }

        } else {
            // When editing, the UDF's own row matches, so only more than one match is a clash
            Iterator udfRowIterator = udfDO.getRows("ColumnAliases", namePresent);
            // Counts every matching row; one match is the UDF itself.
            int size = 0;
            while (udfRowIterator.hasNext()) {
                size++;
                udfRowIterator.next();
            }
            if (size > 1) {
                return true;
            }
        }
        return false;
    }
}
