/*
 * Serves two API operations on a three-level category, sub category and item tree: "add" creates
 * missing entries from nested JSON input, and "GET_ALL" returns the whole non-deleted tree as
 * JSON. performOperation wraps the first entity input as a request, then invokeServerLogic checks
 * the operation name and the caller's role and writes output and status into apiForm. addCSI loads
 * existing name-to-id lookups, walks categories, then sub categories, then items, and queues every
 * new row in one DataObject that is written in a single add call. getCSI returns a cached JSON
 * string when present; otherwise it builds the tree from a left-joined query and caches the
 * result.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.csimodel;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.CSVCategoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPICSIModelExecutor extends SDPAPIV2ModuleExecutor
{
    private static Logger logger = Logger.getLogger(SDPAPICSIModelExecutor.class.getName());
    private static MessageUtil messageUtil=MessageUtil.getInstance();

    public SDPAPICSIModelExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }
    /**
     * Results go into apiForm through invokeServerLogic rather than the return value, so null is
     * returned for both operations.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest=SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm);
        this.invokeServerLogic(apiForm,sdRequest);
        return null;
    }
    public boolean skipModuleIDCheck() throws Exception {
        return true;
    }
    public String[] getDefaultFields(){
        String defaultFields[] = {};
        return defaultFields;
    }
    /**
     * Declares a single typed attribute: "categories" is an object field, which matches the nested
     * categories array addCSI reads.
     */
    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType=new HashMap();
        attributeToType.put("categories",SDPAPIFieldTypeConstants.OBJECT);
        return attributeToType;
    }

    /**
     * The two checks are separate ifs, but an operation name can equal only one of them, so at
     * most one branch runs; any other name leaves apiForm unchanged. Both success and
     * authorization failure pass status "0", and only the message type ("success" or "error")
     * tells them apart.
     */
    private void invokeServerLogic(SDPAPIForm apiForm,SDRequestWrapper sdRequest) throws Exception
    {
        logger.log(Level.INFO,"Inside SDPAPICSIModelexecutor ");
        if ("add".equals(apiForm.getOperationName()))
        {
            // Only an SD admin may add entries; anyone else gets the authorization error message
            // and nothing is written.
            if(HdServiceDeskUtil.getInstance().isSDAdmin()){
                JSONArray inputData=apiForm.getEntityInputArray();
                JSONObject CSIdetails=this.addCSI(inputData);
                apiForm.addOutput(CSIdetails);
                apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.quickcsi.add.success"));
            }
            else
                apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
        }
        if ("GET_ALL".equals(apiForm.getOperationName()))
        {
            // Reading the tree needs either of the two request roles; one is enough.
            if(HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")||HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")){
                JSONObject CSIObj=this.getCSI();
                apiForm.setListInfoJson(null);
                apiForm.addOutput(CSIObj);
                apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.csimodel.get.success"));
            }
            else
                apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
        }
    }
    /**
     * Reads inputData[0].categories[].sub_categories[].items[], each level holding a "name". The
     * org.json getters throw on a missing key or wrong type, which aborts the whole call before
     * anything is persisted, because rows are only written after all loops finish. Returns
     * {"csi_model": {...counts}}.
     */
    private JSONObject addCSI(JSONArray inputData) throws Exception
    {
        Hashtable allSubCategoryHT = new Hashtable();
        Hashtable allItemHT = new Hashtable();
        LinkedHashMap allCatMap=new LinkedHashMap();
        Long currentItemID = null;
        Long currentSubCategoryID = null;
        Long currentCategoryID = null;
        int totalEntries = 0;
        int addedItem = 0;
        int addedSubCategory = 0;
        int addedCategory = 0;
        int totalFailure = 0;
        int addSuccess=0;
        String currentSubCategoryName = null;
        String currentItemName = null;
        String currentCategoryName = null;
        JSONObject obj=new JSONObject();
        JSONObject csimodel=new JSONObject();
        Row itemRow=null,scRow=null,catRow=null;
        logger.log(Level.INFO,"Inside AddCSI ");
        // A load failure is only printed: any lookup not yet replaced keeps its empty initial
        // value, so every name checked against it is treated as new.
        try
        {
            allCatMap = CSVCategoryUtil.getInstance().getCategoryMapByName();
            allSubCategoryHT = CSVCategoryUtil.getInstance().getAllSubCategoryDefinition();
            allItemHT = CSVCategoryUtil.getInstance().getAllItemDefinition();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // All new rows from the whole input collect here, so a sub category row can point at a
        // category row that is itself still unsaved.
        DataObject csiDO= ResourcesUtil.getInstance().constructDataObject();
        // Only the first element of the input array is read; any later elements are ignored.
        JSONObject Categories=inputData.getJSONObject(0);
        JSONArray CatArray = Categories.getJSONArray("categories");
        String sysMsg="";
        for (int i = 0; i < CatArray.length(); i++)
        {
            JSONObject category = CatArray.getJSONObject(i);
            currentCategoryName = category.getString("name");
            // Reset for every category so its sub categories never attach to the previous
            // category's id or row.
            currentCategoryID = null;
            catRow = null;
            totalEntries++;
            try
            {
                // An empty name leaves both currentCategoryID and catRow null, so the guards below
                // skip all of its sub categories and items, though they are still counted in
                // totalEntries.
                if (currentCategoryName != null && !currentCategoryName.equals(""))
                {
                    // Lookup is by trimmed, lower-cased name, so "Hardware " in the input matches
                    // an existing "hardware" category and no duplicate is created.
                    currentCategoryID = (Long) allCatMap.get(currentCategoryName.toLowerCase().trim());
                    if (currentCategoryID == null)
                    {
                        catRow = new Row("CategoryDefinition");
                        catRow.set("CATEGORYNAME", currentCategoryName.trim());
                        csiDO.addRow(catRow);
                        addedCategory++;
                        sysMsg=sysMsg+"Message - New Category "+currentCategoryName+" has been added\n";
                        // Records the new row under the normalized name; when the row's CATEGORYID
                        // is non-null, a later repeat of the same name in this input finds it and
                        // is not added twice.
                        allCatMap.put(currentCategoryName.toLowerCase().trim(), catRow.get("CATEGORYID"));
                    }
                    else
                    {
                        // An existing category is not added, but currentCategoryID now holds its
                        // id, so new sub categories and items beneath it are still created.
                        totalFailure++;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                totalFailure++;
            }
            JSONArray Subcatarray = category.getJSONArray("sub_categories");
            for (int j = 0; j < Subcatarray.length();j++)
            {
                JSONObject subcategory = Subcatarray.getJSONObject(j);
                currentSubCategoryName = subcategory.getString("name");
                currentSubCategoryID = null;
                scRow = null;
                totalEntries++;
                // A sub category is handled only when its category resolved to an existing id or a
                // newly queued row.
                if (currentSubCategoryName != null && !currentSubCategoryName.equals("") && (currentCategoryID != null || catRow != null))
                {
                    // Sub category keys are "<subcategory><<>><category>", both lower-cased
                    currentSubCategoryID = (Long) allSubCategoryHT.get(currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim());
                    try
                    {
                        if (currentSubCategoryID == null)
                        {
                            sysMsg=sysMsg+"New Sub Category "+currentSubCategoryName+" has been added for "+currentCategoryName +"\n";
                            scRow = new Row("SubCategoryDefinition");
                            // An existing parent is linked by its stored id; a new parent is
                            // linked through the CATEGORYID value its queued row holds, tying the
                            // two unsaved rows together.
                            if (currentCategoryID != null)
                            {
                                scRow.set("CATEGORYID", currentCategoryID);
                            }
                            else
                            {
                                scRow.set("CATEGORYID", catRow.get("CATEGORYID"));
                            }
                            scRow.set("NAME", currentSubCategoryName.trim());
                            csiDO.addRow(scRow);
                            addedSubCategory++;
                            // Same reuse as for categories: a repeated sub category name under the
                            // same category in this input is matched instead of added again.
                            allSubCategoryHT.put(currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim(), scRow.get("SUBCATEGORYID"));
                        }
                        else
                        {
                            // An existing sub category is not re-added, yet currentSubCategoryID
                            // keeps its id so its items can still be added.
                            totalFailure++;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        totalFailure++;
                    }
                }
                // Runs even when the sub category was skipped; currentSubCategoryID and scRow were
                // reset above, so those items are counted in totalEntries but not added.
                JSONArray itemarray = subcategory.getJSONArray("items");
                for (int k = 0; k < itemarray.length();k++)
                {
                    JSONObject item = itemarray.getJSONObject(k);
                    currentItemName = item.getString("name");
                    totalEntries++;
                    if (currentItemName != null && !currentItemName.equals("") && (currentSubCategoryID != null || scRow != null))
                    {
                        // Item keys have three parts, item, sub category and category, e.g.
                        // "mouse<<>>peripherals<<>>hardware", so the same item name may exist
                        // under different sub categories.
                        currentItemID = (Long) allItemHT.get(currentItemName.toLowerCase().trim() + "<<>>" + currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim());
                        try
                        {
                            if (currentItemID == null)
                            {
                                itemRow = new Row("ItemDefinition");
                                // As with sub categories, the parent id comes from the existing
                                // sub category if found, otherwise from the queued scRow.
                                if (currentSubCategoryID != null)
                                    itemRow.set("SUBCATEGORYID", currentSubCategoryID);
                                else
                                    itemRow.set("SUBCATEGORYID", scRow.get("SUBCATEGORYID"));
                                itemRow.set("NAME", currentItemName.trim());
                                csiDO.addRow(itemRow);
                                addedItem++;
                                sysMsg=sysMsg+"New Item "+currentItemName+" has been added for "+currentSubCategoryName +"\n";
                                allItemHT.put(currentItemName.toLowerCase().trim() + "<<>>" + currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim(), itemRow.get("ITEMID"));
                            }
                            else
                            {
                                totalFailure++;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            totalFailure++;
                        }
                    }
                }
            }
        }
        // Writes and logs only when at least one new row was queued; an input made only of
        // existing or empty names touches neither the database nor the system log.
        if(csiDO.containsTable("CategoryDefinition") || csiDO.containsTable("SubCategoryDefinition") || csiDO.containsTable("ItemDefinition"))
        {
            ResourcesUtil.getInstance().add(csiDO);
            // sysMsg holds one line per added category, sub category and item, in input order.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","CSI",sysMsg,"",2,1);
            logger.log(Level.INFO,"Total categories-"+addedCategory+",Total subcategories-"+addedSubCategory+",Total items-"+addedItem);
        }
        // total_entries counts every name read at all three levels, including empty and existing
        // ones; successful_entries is the sum of additions. Example: one existing category with
        // one new sub category holding two new items gives total_entries 4, categories 0,
        // sub_categories 1, items 2, successful_entries 3.
        obj.put("total_entries",totalEntries);
        obj.put("categories",addedCategory);
        obj.put("sub_categories",addedSubCategory);
        obj.put("items",addedItem);
        obj.put("successful_entries",addedCategory+addedSubCategory+addedItem);
        csimodel.put("csi_model",obj);
        return csimodel;
    }
    /**
     * Returns {"csimodel": {"categories": [...]}}, each category carrying id, name and
     * sub_categories, each sub category carrying id, name and items; ids are written as strings.
     */
    private JSONObject getCSI() throws Exception
    {
        JSONObject csiobj=new JSONObject();
        JSONObject categoryobj=new JSONObject();
        List tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        tableNames.add("SubCategoryDefinition");
        tableNames.add("ItemDefinition");
        // The lookup passes the same key and three table names that addToCache uses below, so a
        // hit returns the string stored by an earlier build.
        String csi_model = (String) SDCacheUtil.getFromCache("TREEVIEW_CSI_MODEL", tableNames,true);
        logger.log(Level.INFO,"Inside GetCSI  ");
        if (csi_model == null) {
            logger.log(Level.INFO,"GetCSI is null, Getting from DB ");
            JSONArray csiarray=new JSONArray();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            // Left joins keep categories without sub categories, and sub categories without items,
            // in the fetched DataObject.
            Join join = new Join("CategoryDefinition", "SubCategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN);
            Join join1 = new Join("SubCategoryDefinition", "ItemDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.LEFT_JOIN);
            sql.addJoin(join);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","ISDELETED"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition","ISDELETED"));
            sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
            sql.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));
            sql.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));



            // The query filters only deleted categories; deleted sub categories and items are
            // dropped later by in-memory criteria on the fetched rows.
            Criteria isDeletedCatCrit = new Criteria(Column.getColumn("CategoryDefinition","ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL);
            sql.setCriteria(isDeletedCatCrit);
            DataObject dataObject= ResourcesUtil.getInstance().get(sql);
            // For each category row the joined rows are filtered by parent id, first sub
            // categories by CATEGORYID and then items by SUBCATEGORYID, to nest them under the
            // right parent.
            Iterator iter = dataObject.getRows("CategoryDefinition");
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                JSONObject outerobj=new JSONObject();
                String category=(String)row.get("CATEGORYNAME");
                Long catId=(Long)row.get("CATEGORYID");
                outerobj.put("id",catId.toString());
                outerobj.put("name",category);
                row.get("CATEGORYID");
                Criteria criteria1=new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"),catId,QueryConstants.EQUAL);
                Criteria isDeletedSubCatCrit = new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL);
                Criteria combinedcriteria1=criteria1.and(isDeletedSubCatCrit);
                // Selects from the already fetched DataObject, so no further query is issued per
                // category.
                Iterator itr2=dataObject.getRows("SubCategoryDefinition",combinedcriteria1);
                JSONArray innerarray=new JSONArray();
                while(itr2.hasNext()){
                    Row row2=(Row)itr2.next();
                    JSONObject innerobj=new JSONObject();
                    row2.get("SUBCATEGORYID");
                    String subcategory=(String)row2.get("NAME");
                    Long subcatid=(Long)row2.get("SUBCATEGORYID");
                    innerobj.put("id",subcatid.toString());
                    innerobj.put("name",subcategory);
                    Criteria criteria2=new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"),subcatid,QueryConstants.EQUAL);
                    Criteria isDeletedItemCrit = new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL);
                    Criteria combinedcriteria2=criteria2.and(isDeletedItemCrit);
                    Iterator itr3=dataObject.getRows("ItemDefinition",combinedcriteria2);
                    JSONArray items=new JSONArray();
                    while(itr3.hasNext()){
                        Row row3=(Row)itr3.next();
                        boolean isDeleted = ((Boolean)row3.get("ISDELETED")).booleanValue();
                        if(!isDeleted){
                            JSONObject itemobj=new JSONObject();
                            String item=(String)row3.get("NAME");
                            Long itemid=(Long)row3.get("ITEMID");
                            itemobj.put("id",itemid.toString());
                            itemobj.put("name",item);
                            items.put(itemobj);
                        }
                    }
                    innerobj.put("items",items);
                    innerarray.put(innerobj);
                }
                outerobj.put("sub_categories",innerarray);
                csiarray.put(outerobj);
            }
            categoryobj.put("categories",csiarray);
            csiobj.put("csimodel",categoryobj);
            // The cache holds the string form, which the hit branch parses back into a JSONObject.
            SDCacheUtil.addToCache("TREEVIEW_CSI_MODEL", csiobj.toString(), tableNames);
            logger.log(java.util.logging.Level.FINE,"CSI Object:"+csiobj);
            logger.log(Level.INFO,"GetCSI, Added to Cache ");
        }else{
            csiobj=new JSONObject(csi_model);
        }
        logger.log(java.util.logging.Level.FINE,"CSI Model fetched successfully"+csiobj);
        return csiobj;
    }
}
