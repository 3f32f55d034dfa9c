package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Inline edits for Problem, Change and Request records. Each changed field writes a history row
 * and diff row along with the update.
 */
public class ProblemAndChangeUtil {

    private static ProblemAndChangeUtil pcUtil = null;
    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());

    /**
     * Inline update of basic fields of Problem/Change/Request
     */
    public void inlineUpdateOnBasicFields(Long itemId,String module,String field,HashMap<String,Object> fieldValue)throws Exception{
    	// The module picks the tables. "Change" uses ChangeDetails with ChangeResolution,
    	// "Problem" uses Problem with ProblemResolution, and anything else stays on WorkOrder.
    	// Field names containing "UDF" are read from the matching *_Fields table. Any exception is
    	// printed and rethrown.
    	try{
    		logger.log(Level.INFO,"UpdateField.jsp >>> ITEMID = "+itemId+"  MODULE = "+module+"  FIELD = "+field);
    		String tableName = "WorkOrder";
    		String mainColumn = "WORKORDERID";
    		String resTable = null;
                String techColumn = null;
                // dataObject is loaded only for Change and Problem, and oldDO only for Change. The
                // services, assets and CHANGETYPEID branches therefore need one of those modules.
                DataObject dataObject = null,oldDO = null;
                AccessTheChange cmAcc = AccessTheChange.getInstance();
                JSONObject oldJSON = new JSONObject();
                DataObject newChgDOForTrig = null;
                Object prevFieldValue = null, newFieldValue = null;
                boolean hasSSTChanged = false, hasSETChanged = false, hasSiteChanged = false, hasSLAFieldsChanged = false, hasServicesChanged = false ;
                Long currentSLA = null;
    		if("Change".equals(module)){
    			tableName = "ChangeDetails";
                        resTable = "ChangeResolution";
    			mainColumn = "CHANGEID";
                        techColumn = "TECHNICIANID";
    			if(field.indexOf("UDF") >= 0){
    				tableName = "Change_Fields";
    			}
                        dataObject = cmAcc.getChangeDO(itemId.toString());
                        // This is a snapshot taken before any edit, so the auto-action executor at
                        // the end can compare old and new.
                        oldDO = (DataObject)dataObject.clone();
                        ArrayList fields_required = new ArrayList<>();
                        fields_required.add("roles");
                        JSONObject returnJSON = ChangeAPI.getInstance().getChange(itemId, fields_required, ServiceDeskUtil.getInstance().getUserId());
                        oldJSON = (JSONObject) returnJSON.get("change");

                        Row changeRow = dataObject.getRow("ChangeDetails");

                        // Category, subcategory and item edits are all compared as CATEGORYID. The
                        // value after the edit is read under the same name at the end.
                        if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
                            prevFieldValue = changeRow.get("CATEGORYID");
                        }
                        else if(field.equals("IMPACTID") || field.equals("CHANGETYPEID") || field.equals("RISKID")) {
                            prevFieldValue = changeRow.get(field);
                        }
                        // The SLA in force before the edit is kept for SLA re-application.
                        currentSLA = (Long)dataObject.getRow("ChangeDetails").get("SLAID");
    		}
    		else if("Problem".equals(module)){
    			tableName = "Problem";
                        resTable = "ProblemResolution";
    			mainColumn = "PROBLEMID";
                        techColumn = "OWNERID";
    			if(field.indexOf("UDF") >= 0){
    				tableName = "Problem_Fields";
    			}
                        dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
    		}
    		else if("Request".equals(module)){
    			tableName = "WorkOrder";
    			if(field.indexOf("UDF") >= 0){
    				tableName = "WorkOrder_Fields";
    			}
    		}
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
    		sql.addSelectColumn(Column.getColumn(tableName,"*"));
                // Only Change and Problem have a resolution table joined in. That join is what
                // lets the generic branch read Problem IMPACTID from reqDO.
                if(resTable != null)
                {
                sql.addSelectColumn(Column.getColumn(resTable,"*"));
                sql.addJoin(new Join(tableName,resTable,new String[]{mainColumn},new String[]{mainColumn},1));
                }
    		Criteria columnCrit = new Criteria(Column.getColumn(tableName,mainColumn),itemId,0);
    		sql.setCriteria(columnCrit);
    		DataObject reqDO = DataAccessUtil.getInstance().get(sql);

                // One history row per edit; each changed column adds a diff row keyed by its
                // HISTORYID. Each branch adds the history row to its own object.
                Row histRow = getInstance().createHistoryRow(itemId, HdServiceDeskUtil.getInstance().getUserId(), "Update", module);
                if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")){
                	Object prevCat = reqDO.getFirstValue(tableName,"CATEGORYID");
                	Object prevSubCat = reqDO.getFirstValue(tableName,"SUBCATEGORYID");
              		Object prevItem = reqDO.getFirstValue(tableName,"ITEMID");
                	String catId = (String)fieldValue.get("CATEGORYID");
                	String subCatId = (String)fieldValue.get("SUBCATEGORYID");
                	String cs_itemId = (String)fieldValue.get("CS_ITEMID");
                	// Missing stored values become "-1" so they compare against the incoming
                	// string ids, where "-1" means none. Before a diff row is written, "-1" is
                	// turned into "" so history shows an empty old value.
                	if(prevCat == null){
                		prevCat = "-1";
                	}
                	if(prevSubCat == null){
                		prevSubCat = "-1";
                	}
                	if(prevItem == null){
                		prevItem = "-1";
                	}
                	reqDO.addRow(histRow);
                	// catId is used without a null check, so CATEGORYID must be present in
                	// fieldValue for this branch. "-1" or "0" clears the column, and any other
                	// value is parsed as a Long.
                	if(!prevCat.toString().equals(catId)){
                		if(prevCat.equals("-1")){prevCat = "";}
                		if(catId.equals("-1") || catId.equals("0")){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "CATEGORYID", prevCat.toString(), "", module));
                			reqDO.set(tableName,"CATEGORYID", null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "CATEGORYID", prevCat.toString(), catId.toString(), module));
                			reqDO.set(tableName,"CATEGORYID", new Long(catId));
                		}
                	}
                	// Subcategory and item are optional. A null value leaves the column and its
                	// history untouched. The item id comes from the CS_ITEMID key.
                	if(subCatId != null && !prevSubCat.toString().equals(subCatId)){
                		if(prevSubCat.equals("-1")){prevSubCat = "";}
                		if(subCatId.equals("-1") || subCatId.equals("0")){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SUBCATEGORYID", prevSubCat.toString(), "", module));
                			reqDO.set(tableName,"SUBCATEGORYID", null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SUBCATEGORYID", prevSubCat.toString(), subCatId.toString(), module));
                			reqDO.set(tableName,"SUBCATEGORYID", new Long(subCatId));
                		}
                	}
	               	if(cs_itemId != null && !prevItem.toString().equals(cs_itemId)){
                		if(prevItem.equals("-1")){prevItem = "";}
                		if(cs_itemId.equals("-1") || cs_itemId.equals("0")){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "ITEMID", prevItem.toString(), "", module));
                			reqDO.set(tableName,"ITEMID", null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "ITEMID", prevItem.toString(), cs_itemId.toString(), module));
                			reqDO.set(tableName,"ITEMID", new Long(cs_itemId));
                		}
                	}
                        // The returned object is kept as the saved Change state for the
                        // auto-action trigger.
                        newChgDOForTrig = ResourcesUtil.getInstance().update(reqDO);
                }
                else if(field.equals("GROUPID") || field.equals(techColumn) || field.equals("SITEID")){
                	Object prevSite = reqDO.getFirstValue(tableName,"SITEID");
                	Object prevTech = reqDO.getFirstValue(tableName,techColumn);
                        Object prevGroup = null;
                        String groupId = null;
                        if("Change".equals(module)){
                            prevGroup = reqDO.getFirstValue(tableName,"GROUPID"); // handled for change module
                            groupId = (String)fieldValue.get("GROUPID");
                            logger.log(Level.FINE,"Group values on spot edit prevgroup "
                                                                            +prevGroup+" current group"+groupId);
                        }
                	String siteId = (String)fieldValue.get("SITEID");
                	String techId = (String)fieldValue.get("TECHNICIANID");
                	if(prevSite == null){
                		prevSite = "-1";
                	}
                	if(prevTech == null){
                		prevTech = "-1";
                	}
                        if(prevGroup == null){ // handled for change module
                            prevGroup = "-1";
                        }
                	reqDO.addRow(histRow);
                	// The site is only compared when sites are enabled. Group and technician
                	// scoping is told about the new site, or null when it is "-1", "0" or empty.
                	if(ServiceDeskUtil.getInstance().isSiteEnabled() && !prevSite.toString().equals(siteId)){
                            if(siteId != null || prevSite != null || (siteId != null && siteId.equals(prevSite))) {
                                Long tempSite = null;
                                if(siteId != null && !siteId.equals("-1") && !siteId.equals("0") && !siteId.equals("")) {
                                    tempSite = new Long(siteId);
                                }
                                TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(tempSite, itemId, module.toLowerCase());
                            }
                            if(prevSite.equals("-1")){prevSite = "";}
                            if(siteId.equals("-1") || siteId.equals("0")){
                                    reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SITEID", prevSite.toString(), null, module));
                                    reqDO.set(tableName,"SITEID", null);
                            }else{
                                    reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "SITEID", prevSite.toString(), siteId.toString(), module));
                                    reqDO.set(tableName,"SITEID", new Long(siteId));
                            }
                	}
                	if(techId != null && !prevTech.toString().equals(techId)){
                		if(prevTech.equals("-1")){prevTech = "";}
                		if("-1".equals(techId) || "0".equals(techId)){
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), techColumn, prevTech.toString(), "", module));
                			reqDO.set(tableName,techColumn, null);
                		}else{
                			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), techColumn, prevTech.toString(), techId.toString(), module));
                			reqDO.set(tableName,techColumn, new Long(techId));
                                }
                        }
                        if(groupId != null && !prevGroup.toString().equals(groupId)){ // handled for change module
                            // Unlike site and technician, only "-1" clears the group.
                            if("-1".equals(prevGroup)){
                                prevGroup = "";
                            }
                            if("-1".equals(groupId)){
                                reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "GROUPID", prevGroup.toString(), "", module));
                                reqDO.set(tableName,"GROUPID",null);
                            }
                            else{
                                reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), "GROUPID", prevGroup.toString(), groupId.toString(), module));
                                reqDO.set(tableName,"GROUPID", new Long(groupId));
                            }
                        }
                        // The owner notification is sent only after the save, and only when the
                        // technician actually changed.
                        ResourcesUtil.getInstance().update(reqDO);
                        if(techId != null && !prevTech.toString().equals(techId)){
                            pcUtil.assignOwnerNotification(itemId,new Long(techId),module,dataObject);
                        }
                }
                else if(field.equals("SERVICEID")){
                    // Services and assets arrive as String[] rather than String. For Problem, a
                    // null array gives an empty list after the edit.
                    String[] values = (String[])fieldValue.get("SERVICEID");
                    if("Change".equals(module)){
                        List<Long> currentSerList = new ArrayList<>();
                        List<Long> newSerList = new ArrayList<>();
                        // This call fills currentSerList and newSerList, whose difference drives
                        // the CMDB update. The same status is passed as old and new because it
                        // does not change here.
                        hasServicesChanged = CMSubmission.getInstance().updateServiceDetails(dataObject,values,itemId,currentSerList,newSerList);
                        newChgDOForTrig = ResourcesUtil.getInstance().update(dataObject);
                        if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
                            Long currentStatus = (Long) dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
                            HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList,newSerList);
                            cmAcc.updateCMDB(currentStatus, currentStatus, serviceDiffMap, null);
                        }
                    }
                    if("Problem".equals(module)){
                        Boolean isStatPending = false;
                        HashMap serviceDiffMap = new HashMap();
                        HashMap assetDiffMap = new HashMap();
                        boolean cmdbEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
                        if(cmdbEnabled){
                            Long statID = (Long) dataObject.getFirstValue("Problem", "STATUSID") ;
                            isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
                            List<Long>  servicesBeforeEdit  = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
                            List<Long>   assetsBeforeEdit   = ProblemManagementUtil.getInstance().getFieldValuesAsList( "assets", dataObject);
                            List<Long> servicesAfterEdit = new ArrayList<>();
                            // Assets are copied unchanged so their diff is empty and only services
                            // differ. The pending flag is passed twice because the status is
                            // unchanged.
                            List<Long> assetsAfterEdit = new ArrayList(assetsBeforeEdit);
                            if(values!=null){
                                for(int i=0;i<values.length;i++){
                                    servicesAfterEdit.add(new Long(values[i]));
                                }
                            }
                            serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
                            assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
                        }
                        // The diffs are computed before this call alters dataObject, so the
                        // "before" lists reflect the stored state.
                        ProblemManagementUtil.getInstance().updateServiceDetails(dataObject,values,itemId,null);
                        ResourcesUtil.getInstance().update(dataObject);
                        if(cmdbEnabled)
                        {
                            ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
                        }
                    }
                }
                else if(field.equals("ASSETID")){
                    String[] values = (String[])fieldValue.get("ASSETID");
                    if("Change".equals(module)){
                        List<Long> currentAssetList = new ArrayList<>();
                        List<Long> newAssetList = new ArrayList<>();
                        cmAcc.updateAssetDetails(dataObject,values,itemId,currentAssetList,newAssetList);
                        ResourcesUtil.getInstance().update(dataObject);
                        if(HdServiceDeskUtil.getInstance().isCMDBEnabled())
                        {
                            Long currentStatus = (Long) dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
                            HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList,newAssetList);
                            cmAcc.updateCMDB(currentStatus, currentStatus, null, assetDiffMap);
                        }
                    }
                    if("Problem".equals(module)){
                        Boolean isStatPending = false;
                        HashMap serviceDiffMap = new HashMap();
                        HashMap assetDiffMap = new HashMap();
                        boolean cmdb = HdServiceDeskUtil.getInstance().isCMDBEnabled();
                        if(cmdb){
                            Long statID = (Long) dataObject.getFirstValue("Problem", "STATUSID") ;
                            isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
                            List<Long>  servicesBeforeEdit  = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
                            List<Long>   assetsBeforeEdit   = ProblemManagementUtil.getInstance().getFieldValuesAsList( "assets", dataObject);
                            List<Long> assetsAfterEdit = new ArrayList<>();
                            // Services are copied unchanged so only the asset diff is non-empty.
                            List<Long> servicesAfterEdit = new ArrayList(servicesBeforeEdit);
                            if(values!=null){
                                for(int i=0;i<values.length;i++){
                                    assetsAfterEdit.add(new Long(values[i]));
                                }
                            }
                            serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
                            assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
                        }
                        ProblemManagementUtil.getInstance().updateAssetDetails(dataObject,values,itemId,null);
                        ResourcesUtil.getInstance().update(dataObject);
                        if(cmdb)
                        {
                            ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
                        }
                    }
                }
                else if(field.equals("CHANGETYPEID")){
                	// This branch edits the Change object from getChangeDO rather than reqDO, so
                	// approval details are recomputed on the same object that is saved. "-1" is
                	// turned into "0" before isPreApprovalReset, so that check sees a single
                	// "none" value.
                	String val = (String)fieldValue.get("CHANGETYPEID");
                        Object prevValue = dataObject.getFirstValue(tableName,field);
		        dataObject.addRow(histRow);
                        if(!(val.equals("-1") || val.equals("0"))){
                            dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, (prevValue == null) ? "" : prevValue.toString(), val, module));
                            dataObject.set(tableName,"CHANGETYPEID", new Long(val));
                        }
                        else{
                            dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, (prevValue==null)?"":prevValue.toString(), "", module));
                            if(val.equals("-1")){
                            	val = "0";
                            }
                            dataObject.set(tableName,"CHANGETYPEID", null);
                        }
                	boolean isPreApprovalReset = cmAcc.isPreApprovalReset((prevValue == null ? null : prevValue.toString()), val);
                        HdServiceDeskUtil.getInstance().getUserId();
                        Row changeRow = dataObject.getRow("ChangeDetails");
                        ChangeManagementUtil.getInstance().updateApprovalDetails(dataObject, changeRow, isPreApprovalReset);
                        newChgDOForTrig = ResourcesUtil.getInstance().update(dataObject);
                }
                else{
                	// Problem impact is stored in ProblemResolution, which reqDO holds through the
                	// join.
                	if(field.equals("IMPACTID") && module.equals("Problem")){
                            tableName = "ProblemResolution";
                        }
                        Object prevValue = reqDO.getFirstValue(tableName,field);
                	if(prevValue == null){
                		prevValue = "";
                	}
                        Object value = null;
                        String val = (String)fieldValue.get("OTHERFIELDVALUE");
                        String type = (String)fieldValue.get("OTHERFIELDTYPE");
                        value = val;
                        // OTHERFIELDTYPE controls conversion. "Long" with blank text becomes null.
                        // "Date" with "", "0" or "-1" becomes the string "0", and otherwise the
                        // long from DateTime.dateInLong. A null type keeps the raw string.
                        if(type != null){
                            if(type.equals("Long")){
                            	if(!val.trim().equals("")){
                            		value = new Long(val);
                            	}else{
                            		value = null;
                            	}
                            }else if(type.equals("String")){
                            	value = new String(val);
                            }else if(type.equals("Date")){
    				if(val == null || val.equals("") || val.equals("0") || val.equals("-1")){
    					value = "0";
    				} else{
                                    long crTime = DateTime.dateInLong(val);
                                    value = new Long(crTime);
    				}
                            }
                        }	
                        // For non-date fields, "-1" and "0" mean cleared and become null, except
                        // in UDF_LONG columns, where they stay as real numbers. Date fields keep
                        // the string "0" set above.
                        if((type == null || !type.equals("Date")) && (!(field.indexOf("UDF_LONG") >= 0))
                                    && (value.toString().equals("-1") || value.toString().equals("0"))){
                                    value = null;
                        }
                        // Initiator and originator are resolved to a user id through checkForUser,
                        // scoped to SITEID when it is given and is not the text "null".
                        // REQUESTERNAME must be non-null here. When both id and name are empty,
                        // value stays as computed above.
                        if((field.equals("INITIATORID") || field.equals("ORIGINATORID")) && (("Change".equals(module)) || "Problem".equals(module))){
                            String reqId = (String)fieldValue.get("REQUESTERID");
                            String reqName = (String)fieldValue.get("REQUESTERNAME");
                            String siteIdStr = (String)fieldValue.get("SITEID");
                            boolean userEmpty = false;
                            if((reqId == null && reqName.equals("")) || ((reqId != null && reqId.equals("")) && reqName.equals("") )){
                                userEmpty = true;
                            }
                            if(!userEmpty){
                                Long rId = null;
                                if(reqId != null && !reqId.equals("")){
                                    rId = new Long(reqId);
                                }
                                if(siteIdStr != null && !siteIdStr.equals("null")) {
                                    try{
                                        value = WorkOrderUtil.getInstance().checkForUser(rId,reqName,new Long(siteIdStr));
                                    } catch(NumberFormatException nfe) {
                                        logger.log(Level.SEVERE, nfe.getMessage()+" at checkforuser() uid::"+reqId+" uname::"+reqName+" siteid:"+siteIdStr);
                                        value = null;
                                    }
                                } else {
                                    value = WorkOrderUtil.getInstance().checkForUser(rId,reqName);
                                }
                                value = new Long(value.toString());
                            }
                        }
                        // A status or stage change with CMDB enabled adjusts Problem counters with
                        // services and assets marked "Nochange", so only the pending flag can move
                        // them. The stored previous value must be non-null, because it is parsed
                        // into a Long.
                        if(HdServiceDeskUtil.getInstance().isCMDBEnabled() && (field.equals("STATUSID") || field.equals("STAGEID"))){
                            List<Long> servicesNochange = new ArrayList<>();
                            List<Long> assetsNochange =  new ArrayList<>();
                            Boolean isOldStatusPending = false;
                            Boolean isNewStatusPending = false;
                            Long oldStatusId=null ;
                            Object val1 = reqDO.getFirstValue(tableName, field);
							oldStatusId = new Long(val1.toString());
                            if(module.equals("Problem"))
                            {
                                servicesNochange  = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
                                assetsNochange    = ProblemManagementUtil.getInstance().getFieldValuesAsList("assets", dataObject);
                                isOldStatusPending  = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                                isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(new Long (val));
                            }
                            HashMap servicesMap = new HashMap();
                            servicesMap.put("Nochange", servicesNochange);
                            HashMap assetsMap = new HashMap();
                            assetsMap.put("Nochange", assetsNochange);
                            if(module.equals("Problem"))
                            {
                                ProblemManagementUtil.getInstance().changesInCounter(isOldStatusPending, isNewStatusPending, servicesMap, assetsMap);
                            }
                        }
                        // ISRETROSPECTIVE is stored as a Boolean: "true" in any case gives true,
                        // and anything else gives false.
                        if(module.equals("Change") && field.equals("ISRETROSPECTIVE")) {
                            value = Boolean.valueOf(val);
                        }
                        // The value is set before the diff rows so history records the converted
                        // value.
                        reqDO.set(tableName,field,value);
                        reqDO.addRow(histRow);
                        // A clear writes a diff only when there was a previous value; for dates, a
                        // previous "0" also counts as empty. The history row itself is added
                        // either way. A set writes the converted value, so a date is shown as its
                        // long form.
                        if(type != null && type.equals("Date")){
                        	if((prevValue != null && !prevValue.toString().equals("") && !prevValue.toString().equals("0")) && (val.equals("-1") || val.equals("0") || val.equals(""))){
                        		reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), "", module));
                        	}else if(!(val.equals("-1") || val.equals("0") || val.equals(""))){
                                	reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), value.toString(), module));
                        	}
                        }
                        else{
                        	if(prevValue != null && !prevValue.toString().equals("") && (val.equals("-1") || val.equals("0") || val.equals(""))){
					reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), "", module));
				}else if(!(val.equals("-1") || val.equals("0") || val.equals(""))){
                                	reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"), field, prevValue.toString(), value.toString(), module));
				}
			}
                        reqDO = ResourcesUtil.getInstance().update(reqDO);

                        // The Problem is reloaded so the notification sees the saved owner.
                        if((field.equals("OWNERID") || field.equals("TECHNICIANID")) && !(value == null)  && !value.equals("-1") && "Problem".equals(module)){
                            dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
                            getInstance().assignOwnerNotification(itemId,new Long(value.toString()),module,dataObject);
                        }
                }
                // After a Change save, the auto actions compare oldDO with newChgDOForTrig. That
                // is null for branches that do not assign it (site, group, technician, assets and
                // the generic branch). The thread-local change details are reset before the SLA
                // matching reload.
                if("Change".equals(module)){
                	ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChgDOForTrig,oldDO  ,itemId,"Edit","change", oldJSON);
                        ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
                        DataObject dObj = CMQueryUtil.getInstance().getChangeDOForSLAMatching(itemId);
                        if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
                            field = "CATEGORYID";
                        }
                        if(!field.equals("SERVICEID")) {
                            newFieldValue = dObj.getRow("ChangeDetails").get(field);
                        }
                        
                        // A field counts as changed when exactly one side is null or their string
                        // forms differ. prevFieldValue is only captured for category, impact,
                        // change type and risk, so for SCHEDULEDSTARTTIME it is null and any
                        // non-null saved value, for example 1700000000000, counts as changed.
                        if((prevFieldValue == null && newFieldValue != null) || (prevFieldValue != null && newFieldValue == null) || (prevFieldValue != null && newFieldValue != null && !prevFieldValue.toString().equals(newFieldValue.toString()))) {
                            if(field.equals("CATEGORYID") || field.equals("IMPACTID") || field.equals("CHANGETYPEID") || field.equals("RISKID")) {
                                hasSLAFieldsChanged = true;
                            }
                            else if(field.equals("SCHEDULEDSTARTTIME")) {
                                hasSSTChanged = true;
                            }
                            else if (field.equals("SCHEDULEDENDTIME")) {
                                hasSETChanged = true;
                            }
                        }
                        // Service changes also force SLA re-application. hasSiteChanged is only
                        // ever assigned false in this method.
                        hasSLAFieldsChanged = hasSLAFieldsChanged || hasServicesChanged ;
                        if(hasSLAFieldsChanged || hasSSTChanged || hasSETChanged) {
                            dObj = ChangeManagementUtil.getInstance().applySLAForChange(dObj, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, hasSiteChanged, currentSLA);
                        }
                }
    	}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
   	}

    /**
     * Column aliases are cached per module table name. On a miss, they are loaded together with
     * their picklist values, joined on both TABLENAME and COLUMNNAME, and then stored in the
     * cache.
     */
    public DataObject getColumnAliases(String moduleTableName) throws Exception {
    	List tableNames = new ArrayList();
    	tableNames.add("ColumnAliases");
    	tableNames.add("UDF_PickListValues");
    	DataObject dObj = (DataObject) CacheUtil.getFromCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, tableNames, true);
    	if(dObj == null) {
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	    	sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
	    	sql.addSelectColumn(Column.getColumn("UDF_PickListValues","*"));
	    	sql.addJoin(new Join("ColumnAliases","UDF_PickListValues", new String[]{"TABLENAME","COLUMNNAME"}, new String[]{"TABLENAME","COLUMNNAME"},1));
	    	Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),moduleTableName,0);
	    	sql.setCriteria(criteria);
	    	dObj = DataAccessUtil.getInstance().get(sql);
	    	CacheUtil.addToCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, dObj, tableNames);
    	}
    	return dObj;
    }

    /**
     * Joins SDUser under the given alias on userColumn = USERID, selecting USERID and ISVIPUSER
     * from that alias. Each join of SDUser into one query needs its own alias.
     */
    public void addSdUserToSQL(SelectQuery sql,String userColumn,String mainTableName , String referenceTableAlias)throws Exception{
    	String sduserAlias = referenceTableAlias;
    	sql.addSelectColumn(Column.getColumn(referenceTableAlias,"USERID"));
    	sql.addSelectColumn(Column.getColumn(referenceTableAlias,"ISVIPUSER"));
    	Join smajoin = new Join(mainTableName,"SDUser",new String[]{userColumn},new String[]{"USERID"},mainTableName,sduserAlias,1);
    	sql.addJoin(smajoin);
    }
}
