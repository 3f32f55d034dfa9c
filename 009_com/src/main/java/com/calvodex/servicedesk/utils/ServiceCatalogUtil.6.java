package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /**
     * Accepts "resourceId:questionId", for example "12:34", only when the map's Long set for 12
     * contains 34. A missing or leading colon, non-numeric parts (including "12:" or a second
     * colon) and unknown ids all give false.
     */
    private boolean isResourceIdPair(String str, Map validResQuesMap) {
        if (str == null) {
            return false;
        }
        if (str.trim().equals("")) {
            return false;
        }
        if (str.indexOf(":") <= 0) {
            return false;
        }

        try {
            Long resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
            Long questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
            Set questionsSet = (Set) validResQuesMap.get(resourceId);
            if (questionsSet == null || !questionsSet.contains(questionId)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns resources keyed by resource id as a string. It returns null when the id is null or
     * the work order has no archived resources.
     */
    public JSONObject getArchivedWorkOrderResources(Long workorderId) throws Exception {
        if (workorderId == null) {
            return null;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_CatResources"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResources", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResQuestions", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder_CatResources", "WORKORDERID"), workorderId, 0);
        sq.setCriteria(c);
        Join j = new Join("Arc_WorkOrder_CatResources", "Arc_WorkOrder_CatResQuestions",
                new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
        sq.addJoin(j);

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        RelationalAPI.getInstance().getSelectSQL(sq);

        if (dObj.containsTable("Arc_WorkOrder_CatResources")) {
            Iterator catRes = dObj.getRows("Arc_WorkOrder_CatResources");
            JSONObject resObj = new JSONObject();
            while (catRes.hasNext()) {
                Row r = (Row) catRes.next();
                JSONObject res = new JSONObject();
                Long resId = (Long) r.get("RESOURCEID");
                res.put("resourceid", resId);
                res.put("workorderid", (Object) r.get("WORKORDERID"));
                res.put("title", (Object) r.get("TITLE"));
                res.put("description", (Object) r.get("DESCRIPTION"));
                // "questions" is set only when the question table has rows at all. A resource with
                // no questions of its own then gets an empty array.
                if (dObj.containsTable("Arc_WorkOrder_CatResQuestions")) {
                    Iterator catQues = dObj.getRows("Arc_WorkOrder_CatResQuestions",
                            new Criteria(Column.getColumn("Arc_WorkOrder_CatResQuestions", "RESOURCEID"), resId, 0));
                    JSONArray qArr = new JSONArray();
                    JSONObject qs = null;
                    String q = null;
                    JSONArray aArr = null;
                    // Consecutive rows with the same question are collected into one entry with all its answers
                    while (catQues.hasNext()) {
                        Row r1 = (Row) catQues.next();
                        if (q == null || !q.equals((String) r1.get("QUESTION"))) {
                            if (q != null) {
                                qs.put("answers", aArr);
                                qArr.put(qs);
                            }
                            q = (String) r1.get("QUESTION");
                            qs = new JSONObject();
                            qs.put("question", (Object) r1.get("QUESTION"));
                            aArr = new JSONArray();
                        }
                        aArr.put(r1.get("ANSWER"));
                    }
                    // The last question group is never closed inside the loop, so it is added
                    // here.
                    if (qs != null && aArr != null) {
                        qs.put("answers", aArr);
                        qArr.put(qs);
                    }
                    res.put("questions", qArr);
                }
                resObj.put(resId.toString(), res);
            }
            return resObj;
        }
        return null;
    }

    public ArrayList getTemplateItemsList(Long serviceID, String module, String searchStr) {
        return this.getTemplateItemsList(serviceID, module, searchStr, null);
    }

    /**
     * A non-null searchStr chooses the search operation for the module, for example "incident"
     * becomes "INCIDENT_SEARCH". Service id 0 without a search maps to "OTHERS". A failure is
     * logged and the method returns null.
     */
    public ArrayList getTemplateItemsList(Long serviceID, String module, String searchStr, String fromAttr) {
        ArrayList templateList = null;
        try {
            String operationParam = null;
            if (searchStr != null) {
                operationParam = module.toUpperCase() + "_SEARCH";
            } else {
                if (serviceID != null && serviceID.equals(0L)) {
                    operationParam = "OTHERS";
                } else {
                    operationParam = module.toUpperCase();
                }
            }
            templateList = getTemplates(operationParam, serviceID, searchStr, fromAttr);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while fetching template list for service", ex);
        }
        return templateList;
    }

    private ArrayList getTemplates(String operation, Long serviceID, String searchStr, String fromAttr) throws Exception {
        ArrayList templateList = null;
        // Only the search operations yield a list; any other operation leaves it null
        switch (SSPOperations.valueOf(operation)) {
            case INCIDENT_SEARCH: {
                templateList = (ArrayList) getInstance().searchServiceItems(serviceID, searchStr, "incident");
                break;
            }
            case SERVICEREQUEST_SEARCH: {
                templateList = (ArrayList) getInstance().searchServiceItems(serviceID, searchStr, "service");
                break;
            }
            case MERGEDREQUEST_SEARCH: {
                templateList = (ArrayList) getInstance().searchServiceItems(serviceID, searchStr, "all");
                break;
            }
        }
        return templateList;
    }

    /**
     * Both checks return false on any error, so an error here also leads to a redirect.
     */
    public boolean isRedirectedToNewRequest() {
        boolean isRedirected = false;
        isRedirected = !isIncidentTemplatesAvailable() && !isServiceTemplatesAvailable();
        return isRedirected;
    }

    /**
     * This is true only when a template named "Default Request" sits under a category other than
     * "-1". It is false when there are no templates or when an error occurs.
     */
    public boolean isDefaultTemplateAssocToSCategory() {
        try {
            JSONObject userTemplates = getUserServiceTemplates("incident");
            if (userTemplates.length() == 0) {
                return false;
            } else {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); ++i) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    for (int j = 0; j < templatesArray.length(); ++j) {
                        JSONObject templateJSON = templatesArray.getJSONObject(j);
                        if (serviceJSON.get("id").equals("-1") || !templateJSON.get("name").equals("Default Request")) continue;
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isDefaultTemplateAssocToCategory()", ex);
            ex.printStackTrace();
            return false;
        }
    }

    public boolean isIncidentTemplatesAvailable() {
        try {
            JSONObject userTemplates = getUserServiceTemplates("incident");
            if (userTemplates.length() == 0) {
                return false;
            } else {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); ++i) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    // A category "-1" holding only the default template does not count
                    if (serviceJSON.get("id").equals("-1") && templatesArray.length() == 1 && templatesArray.getJSONObject(0).get("name").equals("Default Request")) continue;
                    if (templatesArray.length() <= 0) continue;
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isIncidentTemplatesAvailable()", ex);
            return false;
        }
    }

    public boolean isServiceTemplatesAvailable() {
        try {
            // With the service catalog module disabled there are never any service templates.
            if (getInstance().isServiceCatalogModuleEnabled()) {
                JSONObject userTemplates = getUserServiceTemplates("service");
                if (userTemplates.length() == 0) {
                    return false;
                } else {
                    JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                    for (int i = 0; i < servicesArray.length(); ++i) {
                        JSONObject serviceJSON = servicesArray.getJSONObject(i);
                        JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                        if (templatesArray.length() <= 0) continue;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * The templateId is stored as the SERVICEID of each resource. Every listed key is required: a
     * missing one throws a JSONException before anything is added, and an empty resource list
     * writes nothing.
     */
    public void addResourcesFromJSON(Long templateId, JSONObject serviceResources) throws Exception {
        JSONArray resList = serviceResources.getJSONArray("resources");
        if (resList.length() > 0) {
            DataObject resDO = null;
            resDO = DataAccessUtil.getInstance().constructDataObject();

            Row resRow = null;
            JSONObject resourceJSON = null;

            for (int i = 0; i < resList.length(); ++i) {
                resourceJSON = resList.getJSONObject(i);
                resRow = new Row("CatalogResource");
                resRow.set("SERVICEID", templateId);
                resRow.set("TITLE", resourceJSON.getString("title"));
                resRow.set("DESCRIPTION", resourceJSON.getString("description"));
                resRow.set("FIXED", Boolean.valueOf(resourceJSON.getBoolean("fixed")));
                resRow.set("IS_OPTIONAL", Boolean.valueOf(resourceJSON.getBoolean("optional")));
                resRow.set("RESOURCE_COLUMN", Integer.valueOf(resourceJSON.getInt("rescolumn")));
                resRow.set("RESOURCE_ORDER", Integer.valueOf(resourceJSON.getInt("resorder")));
                resRow.set("IS_EXPENDABLE", Boolean.valueOf(resourceJSON.getBoolean("isexpendable")));
                JSONObject questionJson = null;

                JSONArray quesList = resourceJSON.getJSONArray("questions");
                if (quesList.length() > 0) {
                    for (int j = 0; j < quesList.length(); ++j) {
                        questionJson = quesList.getJSONObject(j);
                        Row resQ = new Row("Resource_Question");
                        // Each question is linked to its resource through the resource row's UID.
                        // Question rows are added to the same DataObject as their resource, and
                        // all rows are stored by the single add below.
                        resQ.set("CatResID", resRow.get("UID"));
                        resQ.set("QUESTIONID", Long.valueOf(questionJson.getLong("qid")));
                        resQ.set("QUESTION_COLUMN", Integer.valueOf(questionJson.getInt("quescolumn")));
                        resQ.set("QUESTION_ORDER", Integer.valueOf(questionJson.getInt("quesorder")));
                        resDO.addRow(resQ);
                    }
                }
                resDO.addRow(resRow);
            }
            logger.log(Level.FINEST, "addResourcesFromJSON - resDO:: " + resDO);
            resDO = ResourcesUtil.getInstance().add(resDO);
        }
    }

    public Long checkResourcesCount(Long serviceID) throws Exception {
        DataObject crDO = null;
        Long resCount = 0L;

        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        Criteria crit = new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), serviceID, 0);
        crit = crit.and(new Criteria(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), Integer.valueOf(1), 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        crDO = DataAccessUtil.getInstance().get(sql);

        logger.log(Level.FINE, "checkResourcesCount crDO : \n" + crDO);

        Long resCountInDB = Long.valueOf(crDO.size("CatalogResource"));
        logger.log(Level.FINE, "checkResourcesCount resCountInDB: " + resCountInDB);

        if (resCountInDB.longValue() > 0L) {
            resCount = resCountInDB;
        }
        logger.log(Level.FINE, "checkResourcesCount resCount: " + resCount);
        // Returns the next free order slot in column 1: the existing count plus one. For example,
        // 3 resources give 4, and none give 1.
        return Long.valueOf(resCount.longValue() + 1L);
    }

    /**
     * Renumbers QUESTION_ORDER for one resource's questions in the order the rows are read and
     * writes all changed rows back in one update.
     */
    private void reorderQuestionsIndex(Long resourceID) throws Exception {
        DataObject qDO = null;
        qDO = DataAccessUtil.getInstance().get(getResourceQuestionsSQL(resourceID));

        logger.log(Level.FINE, "reorderQuestionsIndex qDO : \n" + qDO);

        Integer lastQuestionColumnNum = 1;
        Integer quesOrder = 1;
        Iterator qiter = qDO.getRows("Resource_Question");

        while (qiter.hasNext()) {
            Row qRow = (Row) qiter.next();
            logger.log(Level.FINE, "reorderQuestionsIndex qRow :\n" + qRow);
            Integer currentQuestionColumnNum = (Integer) qRow.get("QUESTION_COLUMN");

            // Numbering restarts at 1 whenever the question column changes
            if (currentQuestionColumnNum.compareTo(lastQuestionColumnNum) != 0) {
                quesOrder = 1;
                lastQuestionColumnNum = currentQuestionColumnNum;
                logger.log(Level.FINE, "reorderQuestionsIndex - quesOrder is set as 1");
            }

            Integer integer = quesOrder;
            quesOrder = quesOrder + 1;
            qRow.set("QUESTION_ORDER", integer);
            logger.log(Level.FINE, "reorderQuestionsIndex qRowModi :\n" + qRow);
            qDO.updateRow(qRow);
        }

        logger.log(Level.FINE, "reorderQuestionsIndex - qDO  before updation " + qDO);
        qDO = ResourcesUtil.getInstance().update(qDO);
    }

    public int getResourceViewTypeForTemplate(Long requestTemplate) throws Exception {
        // Defaults to view type 1 when the template list or the template row is absent.
        int resourceViewType = 1;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, 0);
        if (reqTemplateDo != null) {
            Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
            if (r != null) {
                resourceViewType = (Integer) r.get("RESOURCE_VIEW");
                logger.log(Level.FINE, "getResourceViewTypeForTemplate - resourceViewType::" + resourceViewType);
            }
        }
        return resourceViewType;
    }

    public JSONObject reorderServiceResourcesJSON(JSONObject serviceResources, JSONArray resourceOrder, String viewType) {
        JSONObject catResJson = new JSONObject();
        try {
            catResJson.put("serviceid", serviceResources.get("serviceid"));
            ArrayList resList = new ArrayList(4);
            logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resourceOrder.length() is " + resourceOrder.length());
            if (resourceOrder.length() > 0) {
                // View type "2" means two columns: resourceOrder holds one grid per column
                JSONArray grid1 = null;
                if (viewType.equalsIgnoreCase("2")) {
                    grid1 = (JSONArray) resourceOrder.get(0);
                } else {
                    grid1 = resourceOrder;
                }
                int grid1Len = grid1.length();
                logger.log(Level.FINE, "reorderServiceResourcesJSON >>> grid1 is " + grid1);

                int i = 0;
                int j = 0;

                int resOrder = 0;
                for (i = 0; i < grid1Len; ++i) {
                    JSONArray resData = (JSONArray) grid1.get(i);
                    Long resourceID = Long.parseLong((String) resData.get(0));
                    logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resData1 is " + resData);
                    JSONObject resJson = this.getResourcesJSON(resourceID, serviceResources, resData, viewType);
                    resJson.put("rescolumn", 1);
                    resJson.put("resorder", ++resOrder);
                    resJson.put("isexpendable", Boolean.FALSE);
                    logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resJson is " + resJson);
                    resList.add(resJson);
                }
                if (viewType.equalsIgnoreCase("2")) {
                    JSONArray grid2 = (JSONArray) resourceOrder.get(1);
                    int grid2Len = grid2.length();
                    // Order numbers restart for the second column, so each column runs 1..n on its
                    // own.
                    resOrder = 0;
                    for (i = 0; i < grid2Len; ++i) {
                        JSONArray resData = (JSONArray) grid2.get(i);
                        Long resourceID = Long.parseLong((String) resData.get(0));
                        logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resData2 is " + resData);
                        JSONObject resJson = this.getResourcesJSON(resourceID, serviceResources, resData, viewType);
                        resJson.put("rescolumn", 2);
                        resJson.put("resorder", ++resOrder);
                        resJson.put("isexpendable", Boolean.FALSE);
                        logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resJson2 is " + resJson);
                        resList.add(resJson);
                    }
                }
            }
            catResJson.put("resources", resList);
            logger.log(Level.FINE,"reorderServiceResourcesJSON JSON data : \n" + catResJson);
            // On any error the partly built object is returned. It holds the serviceid, and
            // "resources" is present only if the error came after it was put.
            return catResJson;
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
            return catResJson;
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
            return catResJson;
        }
    }

    private JSONObject getResourcesJSON(Long resourceID, JSONObject serviceResources, JSONArray resourceRow, String viewType) {
        JSONObject newResJson = new JSONObject();
        try {
            JSONArray resList = serviceResources.getJSONArray("resources");
            logger.log(Level.FINE, "getResourcesJSON >>> resList is " + resList);
            int resourceOrderLen = resList.length();
            // If no resource has this id, the empty object is returned. The caller then adds only
            // rescolumn, resorder and isexpendable to it, so the result carries an entry without a
            // title or questions.
            if (resourceOrderLen > 0) {
                for (int i = 0; i < resourceOrderLen; ++i) {
                    JSONObject jArr = (JSONObject) resList.get(i);
                    logger.log(Level.FINE, "getResourcesJSON >>> jArr is " + jArr);
                    // The id must be stored as a Long object. Any other type throws a
                    // ClassCastException here, and the exception is caught below, so an empty
                    // object is returned.
                    Long resourceIDinLoop = (Long) jArr.get("id");
                    logger.log(Level.FINE, "getResourcesJSON >>> resourceIDinLoop is " + resourceIDinLoop);
                    if (resourceID.equals(resourceIDinLoop)) {
                        // The third entry of the row holds the new order of question ids
                        JSONArray newQuesOrderArray = (JSONArray) resourceRow.get(2);
                        JSONArray quesArray = (JSONArray) jArr.get("questions");
                        ArrayList quesArraynew = this.getQuestionsJSON(newQuesOrderArray, quesArray);
                        newResJson = (JSONObject) resList.get(i);
                        newResJson.put("questions", quesArraynew);
                        break;
                    }
                }
            }
            logger.log(Level.FINE, "getResourcesJSON >>> newResJson is " + newResJson);
            return newResJson;
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
            return newResJson;
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
            return newResJson;
        }
    }

    /**
     * Builds the questions in the order given by newQuesOrder and numbers them 1, 2, 3 in that
     * order. Old questions not listed are dropped, and listed ids with no match are skipped
     * without using a number. Example: order ["7","3"] over old qids 3, 5, 7 gives 7 as order 1
     * and 3 as order 2, and 5 is dropped.
     */
    private ArrayList getQuestionsJSON(JSONArray newQuesOrder, JSONArray oldQuesArray) {
        ArrayList qList = new ArrayList(4);
        try {
            JSONObject quesDetails;
            int newQuesOrderLen = newQuesOrder.length();
            int quesArrayLen = oldQuesArray.length();
            int quesOrderNum = 0;
            if (newQuesOrderLen > 0) {
                for (int i = 0; i < newQuesOrderLen; ++i) {
                    Long oldQuesID;
                    Long newQuesID = Long.parseLong((String) newQuesOrder.get(i));
                    int j = 0;
                    while (j < quesArrayLen) {
                        quesDetails = (JSONObject) oldQuesArray.get(j);
                        oldQuesID = quesDetails.getLong("qid");
                        if (!oldQuesID.equals(newQuesID)) {
                            ++j;
                            continue;
                        }
                        quesDetails.put("quescolumn", 1);
                        // The old question object itself is changed and added. An id listed twice
                        // adds the same object twice, and both entries show the later order.
                        quesDetails.put("quesorder", ++quesOrderNum);
                        logger.log(Level.FINE, "getQuestionsJSON >>> quesDetails is " + quesDetails);
                        qList.add(quesDetails);
                        break;
                    }
                }
            }
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        logger.log(Level.FINE, "getQuestionsJSON >>> qList is " + qList);
        return qList;
    }
}
