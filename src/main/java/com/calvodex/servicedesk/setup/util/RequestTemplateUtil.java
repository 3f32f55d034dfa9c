package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Request Template Related Utilities: the incident templates and the fields of their forms, as the
 * older API lists them.
 */
public class RequestTemplateUtil {

    private static RequestTemplateUtil requestTemplateUtil = null;

    private RequestTemplateUtil() {
    }

    public static synchronized RequestTemplateUtil getInstance() {
        if (requestTemplateUtil == null) {
            requestTemplateUtil = new RequestTemplateUtil();
        }
        return requestTemplateUtil;
    }

    /**
     * The incident templates that are not deleted, by name
     *
     * @return LinkedHashMap -> TemplateDetails[OPERATIONSTATUS,MESSAGE,TemplateID{ID,NAME,COMMENTS}]
     * @throws Exception
     */
    public LinkedHashMap getRequestTemplates() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        Criteria notDeleted = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), null, QueryConstants.EQUAL));
        Criteria incident = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), null, QueryConstants.EQUAL));
        sql.setCriteria(notDeleted.and(incident));
        sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
        DataObject templateDO = DataAccessUtil.getInstance().get(sql);
        LinkedHashMap hashOutput = new LinkedHashMap();
        hashOutput.put("OPERATIONSTATUS", templateDO.isEmpty() ? "Failure" : "Success");
        hashOutput.put("MESSAGE", templateDO.isEmpty() ? "No detail is available for Request Templates." : "Request Template details fetched successfully");
        Iterator itr = templateDO.getRows("RequestTemplate_List");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            LinkedHashMap hashRow = new LinkedHashMap();
            hashRow.put("ID", row.get("TEMPLATEID"));
            hashRow.put("NAME", row.get("TEMPLATENAME"));
            hashRow.put("COMMENTS", row.get("COMMENTS"));
            hashOutput.put(row.get("TEMPLATEID"), hashRow);
        }
        return hashOutput;
    }

    /**
     * The fields of the template's new request form, as the technician sees it
     *
     * @return LinkedHashMap -> FieldDetails[OPERATIONSTATUS,MESSAGE,Position{NAME,LABEL,TYPE,MANDATORY}]
     * @throws Exception
     */
    public LinkedHashMap getRequestTemplateFields(Long templateID, Long technicianID) throws Exception {
        return SDPAPIRequestUtil.getFieldsDetails(WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID,
                HdServiceDeskUtil.getInstance().getUserType(), null, null, null), "Fields of request template " + templateID + " fetched successfully");
    }
}
