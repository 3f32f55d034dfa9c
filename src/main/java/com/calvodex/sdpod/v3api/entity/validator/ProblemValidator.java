/*
 * Validates and normalises a problem before it is written, and separately checks requests that ask
 * for closure actions. validateAndPreProcess is the entry point: closure-action requests are
 * checked alone, and other requests go to the base validator and then to four checks in a fixed
 * order. Those checks are close rules, category/subcategory/item, site/group/technician, and
 * resolution/workaround locks. The checks read the current request from APIContext and may rewrite
 * ids on the new bean or throw SDPAPIException with a code and field name. Closing runs only when
 * the status becomes Closed; it gathers every missing mandatory field before failing, so one error
 * lists them all.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateful only through hdSdUtil, which validateAndSetSGT overwrites on each call; no other method
 * reads that field.
 */
public class ProblemValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(ProblemValidator.class.getName());

    /**
     * Set at the start of validateAndSetSGT and used only inside it, so it is null until that
     * method first runs.
     */
    private HdServiceDeskUtil hdSdUtil = null;

    public ProblemValidator(Entity entity) {
        super(entity);
    }

    /**
     * Uses the request's convenienceOperationName to pick one of two paths. A closure-action
     * request skips the site, base and pre-DB checks completely and only runs
     * validateClosureAction.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        LOGGER.log(Level.INFO,"INSIDE validateand pre processor in problem validator");
        try {
            // The constant is first in the comparison, so a null operation name falls through to
            // the normal path instead of throwing.
            if ("closure_action".equals(APIContext.getAPIRequest().convenienceOperationName)) {
                validateClosureAction(APIContext.getAPIRequest());
            } else {
                // A site id of -1 stands for "no site"
                Long siteId = ((Problem)newBean).getSiteID();
                // Puts an explicit JSON null under "site" before the base validator runs, so the
                // -1 value is not passed on as a real site.
                if (siteId != null && siteId.equals(-1L)) {
                    newBean.put("site", JSONObject.NULL);
                }
                // The base validation runs before the problem-specific checks, so those checks see
                // the bean as the base validator left it.
                super.validateAndPreProcess(oldBean, newBean);
                // Runs after the base checks so the status, category and assignment ids it reads
                // come from the processed bean.
                invokePreDBInputValidations(oldBean, newBean);
            }
        } catch (SDPAPIException sdpApiEx) {
            throw sdpApiEx;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A null oldBean is the only signal for an add, and each later check takes its event type from
     * here. The order matters: CSI runs before SGT, and both run after the close check, so
     * closeAllowed sees the category ids as they were before CSI may clear them.
     */
    private void invokePreDBInputValidations(EntityBeanObject oldBean, EntityBeanObject newBean) throws SDPAPIException, Exception {
        Problem probNewBean = (Problem)newBean;
        Problem probOldBean = (Problem)oldBean;
        EventType eventType;
        if(oldBean == null){
            eventType = EventType.ADD;
        } else {
            eventType = EventType.UPDATE;
        }
        validateCloseForProblem(eventType, probOldBean, probNewBean);
        validateAndSetCSI(eventType, probOldBean, probNewBean);
        validateAndSetSGT(eventType, probOldBean, probNewBean);
        validateAddSolution(eventType, probOldBean, probNewBean);
    }

    /**
     * Works on the bean already stored in the request's input data, not on a diff. The problem
     * must already be Closed, and the input must list closure_action entries whose names are all
     * enabled.
     */
    private void validateClosureAction(APIRequest apiRequest) throws SDPAPIException, Exception {
        Problem problemBean = ((Problem) apiRequest.inputData.getCurrentBeanObject());
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
        // Error 10007 is raised when the stored status differs from the id the lookup returns for
        // "Closed".
        if (!(problemBean.getStatusID()).equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
            throw new SDPAPIException(bnd.getString("problem.closureaction.notclosed"), 10007);
        } else {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            // Without a closure_action key nothing can be checked, so the request fails with a
            // bare 4001.
            if (inputJson.has("closure_action")) {
                ArrayList<String> enabled_actions = ProblemAPIUtil.getInstance().getEnabledClosureActions();
                JSONArray actions = inputJson.getJSONArray("closure_action");
                String unAuth_names = "";
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    // Names are lowercased before the lookup, so "Foo" and "foo" are treated as
                    // the same action. A missing name becomes an empty string, which fails unless
                    // that string is in the enabled list.
                    String name = action.optString("name").toLowerCase();
                    if (!enabled_actions.contains(name)) {
                        // Builds a comma-joined list of rejected names, for example "a" and then
                        // "b" give "a,b", so one error reports all of them.
                        unAuth_names = unAuth_names.isEmpty() ? name : unAuth_names + "," + name;
                    }
                }
                // The check happens only after the loop, so every action is looked at before
                // anything is thrown.
                if(!unAuth_names.isEmpty())
                    throw new SDPAPIException(4001, unAuth_names);
            } else {
                throw new SDPAPIException(4001);
            }
        }
    }

    /**
     * Closure rules are enforced only when a problem reaches Closed. On add, the check runs if it
     * is created already Closed. On update, it runs only on a real change of status into Closed,
     * so saving a problem that is already closed skips it.
     */
    private void validateCloseForProblem(EventType eventType, Problem oldBean, Problem newBean) throws SDPAPIException, Exception {
        Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        if(EventType.ADD.equals(eventType)) {
          LOGGER.log(Level.FINE,"ADD EVENT");
             if(newBean.getStatusID().equals(closeID))
             {
              LOGGER.log(Level.FINE,"ADD EVENT with close status, Checking Mandatory rules"); 
              closeAllowed(null,newBean);
              LOGGER.log(Level.FINE,"ADD EVENT with close status, Closure Rules Satisfied, Closing problem ");
             }
            
        } else {
            Long oldStatus = oldBean.getStatusID();
            Long newStatus = newBean.getStatusID();
            LOGGER.log(Level.INFO,"UPDATE EVENT" + oldStatus + " TO " + newStatus);
            // Both statuses must be non-null and different, and the new one must equal the Closed
            // id; any other update passes without a check.
            if(oldStatus != null && newStatus != null && !oldStatus.equals(newStatus) && newStatus.equals(closeID))
            {
              closeAllowed(oldBean, newBean);                
            }
        }
    }

    /**
     * Re-checks category, subcategory and item only on add or when one of the three ids changed.
     * Each lower level is kept only if its parent is set, and otherwise it is cleared.
     */
    private void validateAndSetCSI(EventType eventType, Problem oldBean, Problem newBean) throws SDPAPIException, Exception {
        Long oldCategoryId = oldBean == null ? null : oldBean.getCategoryID();
        Long oldSubCategoryId = oldBean == null ? null : oldBean.getSubCategoryID();
        Long oldItemId = oldBean == null ? null : oldBean.getItemID();
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The ids are compared as strings, so two nulls both become "null" and count as equal. For
        // example old 5 and new 5 give "5" equals "5", which counts as no change.
        if(EventType.ADD.equals(eventType) || !String.valueOf(oldCategoryId).equals(String.valueOf(newBean.getCategoryID())) || !String.valueOf(oldSubCategoryId).equals(String.valueOf(newBean.getSubCategoryID())) || !String.valueOf(oldItemId).equals(String.valueOf(newBean.getItemID()))) {
            LOGGER.log(Level.INFO,"UPDATE EVENT inside validate event. ");
            if(newBean.getCategoryID() != null) {
                if(newBean.getSubCategoryID() != null) {
                    JSONObject subCatJson = (JSONObject) newBean.opt("subcategory");
                    // The old subcategory id is passed along, so the util can decide whether a
                    // value that did not change is still accepted.
                    Long subCategoryId = ProblemAPIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCatJson, newBean.getCategoryID(), oldSubCategoryId);
                    Long itemId = null;
                    boolean isSubCategoryInInputData = apiRequest.inputData.getInputJSON().getJSONObject("problem").has("subcategory");
                    // Throws only if the subcategory was really sent in the "problem" input; an
                    // unsent one that no longer validates is cleared instead.
                    if(subCategoryId == null && isSubCategoryInInputData && newBean.getSubCategoryID() != null) {
                        throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
                    }
                    // Must be set before the item is checked, because the item lookup reads
                    // newBean.getSubCategoryID() and needs the checked value.
                    newBean.setSubCategoryID(subCategoryId);
                    if(newBean.getItemID() != null) {
                        JSONObject itemJson = (JSONObject) newBean.opt("item");
                        // The item is checked against the category and the subcategory that was
                        // just checked.
                        itemId = ProblemAPIUtil.getInstance().validateAndGetItemIdForAPI(itemJson, newBean.getCategoryID(), newBean.getSubCategoryID(), oldItemId);
                        boolean isItemInInputData = apiRequest.inputData.getInputJSON().getJSONObject("problem").has("item");
                        if(itemId == null && newBean.getItemID() != null && isItemInInputData) {
                            throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
                        }
                        newBean.setItemID(itemId);
                    }
                } else {
                    // With no subcategory, an item is an error only if it is new or has changed; a
                    // leftover unchanged item is dropped without an error.
                    if(newBean.getItemID() != null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))) {
                        throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
                    }
                    // Clears the item so it never stays set without a subcategory.
                    newBean.setItemID(null);
                }
            } else {
                // With no category, a new or changed subcategory or item is rejected, and
                // unchanged leftovers are cleared by the two setters below.
                if(newBean.getSubCategoryID() != null && (EventType.ADD.equals(eventType) || !newBean.getSubCategoryID().equals(oldSubCategoryId))) {
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
                }
                if(newBean.getItemID() != null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))) {
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
                }
                newBean.setSubCategoryID(null);
                newBean.setItemID(null);
            }
        }
    }

    /**
     * Checks the site for every event. It then re-checks group and technician only on add or when
     * site, group or technician changed.
     */
    private void validateAndSetSGT(EventType eventType, Problem oldBean, Problem newBean) throws SDPAPIException, Exception {
        hdSdUtil = HdServiceDeskUtil.getInstance();
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The condition on the event type is true for both ADD and UPDATE, so the site check from
        // ProblemAPIUtil applies to every call.
        if ((EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType)) && !ProblemAPIUtil.getInstance().validateSiteIdForUser(apiRequest, newBean.getSiteID())) {
            throw new SDPAPIException(4001, "site");
        }
        // Restricted technicians may not set "no site" unless their role allows viewing requests outside any site
        if (EventType.ADD.equals(eventType) || !String.valueOf(newBean.getSiteID()).equals(String.valueOf(oldBean.getSiteID()))) {
            if ((newBean.getSiteID() == null && !(hdSdUtil.getSystemUser()).equals(APIContext.getLoggedInUserId()) && hdSdUtil.isTechnicianCheck(APIContext.getLoggedInUserId()) && hdSdUtil.isRestrictedAccess("SDP_REQUEST", APIContext.getLoggedInUserId()) && !hdSdUtil.isUserContainsRole("ViewRequestsNotInAnySite", APIContext.getAPIRequest().userId))){
                throw new SDPAPIException(4001, "site");
            }
        }
        // On add the first part short-circuits, so oldBean, which is null then, is never
        // dereferenced in this test.
        if(EventType.ADD.equals(eventType) || !String.valueOf(newBean.getSiteID()).equals(String.valueOf(oldBean.getSiteID())) || !String.valueOf(newBean.getGroupID()).equals(String.valueOf(oldBean.getGroupID())) || !String.valueOf(newBean.getTechnicianID()).equals(String.valueOf(oldBean.getTechnicianID()))) {
                Long oldSiteId = oldBean == null ? null : oldBean.getSiteID();
                Long oldGroupId = oldBean == null ? null : oldBean.getGroupID();
                Long oldTechId = oldBean == null ? null : oldBean.getTechnicianID();
                if(newBean.getGroupID() != null) {
                JSONObject groupJson = (JSONObject) newBean.opt("group");
                // The group is checked against the new site, so a site change can make a group
                // that did not change invalid.
                Long groupId = ProblemAPIUtil.getInstance().validateAndGetGroupId(groupJson, newBean.getSiteID(), oldGroupId);
                // A null result is an error if the group is new or changed. For an unchanged group
                // it is an error only if "group" was sent in the input; otherwise the group is
                // cleared by the setter below.
                if(groupId == null) {
                    if(EventType.ADD.equals(eventType) || !newBean.getGroupID().equals(oldGroupId)) {
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "group");
                    } else {
                        boolean isGroupInInputData = apiRequest.inputData.getInputJSON().getJSONObject("problem").has("group");
                        if(EventType.UPDATE.equals(eventType) && newBean.getGroupID() != null && isGroupInInputData) {
                            throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "group");
                        }
                    }
                }
                // Stores the checked id, which may be null; the technician lookup below then uses
                // this value.
                newBean.setGroupID(groupId);
                }
                if(newBean.getTechnicianID() != null) {
                JSONObject techJson = (JSONObject) newBean.opt("technician");
                // The first lookup requires the technician to fit both the site and the group that
                // was just checked.
                Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,newBean.getSiteID(),newBean.getGroupID());
                if(technicianId == null && EventType.UPDATE.equals(eventType)){
                    // If only the technician changed, accept a technician outside the group and clear the group
                    Boolean isGroupChanged = !String.valueOf(newBean.getGroupID()).equals(String.valueOf(oldBean.getGroupID()));
                    Boolean isTechChanged = !String.valueOf(newBean.getTechnicianID()).equals(String.valueOf(oldBean.getTechnicianID()));
                    if(!isGroupChanged && isTechChanged) {
                        // The fallback lookup uses only the site. If it succeeds, the group is
                        // cleared so the pair of ids stays consistent.
                        technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,newBean.getSiteID());
                        if(technicianId != null) {
                            newBean.setGroupID(null);
                        }
                    }
                }
                // Uses the same rules as the group: a new or changed technician that fails throws,
                // and an unchanged one throws only if "technician" was in the input; otherwise it
                // is cleared.
                if(technicianId == null) {
                    if(EventType.ADD.equals(eventType) || !newBean.getTechnicianID().equals(oldTechId)) {
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "technician");
                    } else {
                        boolean isTechInInputData = apiRequest.inputData.getInputJSON().getJSONObject("problem").has("technician");
                        if(EventType.UPDATE.equals(eventType) && newBean.getTechnicianID() != null && isTechInInputData) {
                            throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "technician");
                        }
                    }
                }
                newBean.setTechnicianID(technicianId);
                }
        }
     
    }
    /**
     * Reads the Form_Customizer rows for the form "CloseProblem_Man" that are marked mandatory and
     * returns their FIELD_NAME values. The list is empty when no such rows exist.
     */
    private ArrayList closeMandatoryFields()throws Exception{
    	ArrayList array = new ArrayList();
    	Criteria closeMan = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL, false);
    	 closeMan = closeMan.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseProblem_Man", QueryConstants.EQUAL, false));
    	 DataObject doClose = ResourcesUtil.getInstance().get("Form_Customizer", closeMan);
    	 LOGGER.log(Level.INFO,"closemanfields"+ doClose );
    	// If no rows match, the table is missing from the result, so the list comes back empty and
    	// closing needs no fields.
    	if (doClose.containsTable("Form_Customizer")) {
         Iterator<Row> closeFields = doClose.getRows("Form_Customizer");
         while (closeFields.hasNext()) {
             Row field = closeFields.next();
             String fieldName = (String)field.get("FIELD_NAME");
             array.add(fieldName);
         }
        }
    	return array;
    }

    /**
     * Goes through every configured mandatory field and records each one that is unmet, then
     * throws once with code 4003 and the full list. If nothing is missing, it stamps the closed
     * time. oldBean is null on add, and only the UDF check uses it.
     */
    private void closeAllowed(Problem oldBean,Problem newBean) throws Exception{
    	ArrayList<String> mandatoryList = new ArrayList<>();
    	ArrayList closeManFields = closeMandatoryFields();
        LOGGER.log(Level.INFO,"closemanfields"+ closeManFields.toString()); 
        Iterator closefield = closeManFields.iterator();
        	while(closefield.hasNext()){
        		String getfield = (String)closefield.next();
        		// Names that do not match any branch, and do not start with "UDF_", are ignored.
        		if ("category".equals(getfield)) {
        			if(newBean.getCategoryID()==null){
        				mandatoryList.add(getfield);
        			}
        		}
        		else if ("subcategory".equals(getfield)) {
        			if(newBean.getSubCategoryID()==null){
        				mandatoryList.add(getfield);
        			}
        		}
        		else if ("item".equals(getfield)) {
        			if(newBean.getItemID()==null){
        				mandatoryList.add(getfield);
        			}
        		}
				else if ("resolution".equals(getfield)) {
					if (newBean.getResolutionID() == null) {
						mandatoryList.add(getfield);
					}
				}
				else if ("root_cause".equals(getfield)) {
					if (newBean.getRootCauseID() == null) {
						mandatoryList.add(getfield);
					}
				}
				else if ("urgency".equals(getfield)) {
					if (newBean.getUrgencyID() == null) {
						mandatoryList.add(getfield);
					}
				}
				else if ("priority".equals(getfield)) {
					if (newBean.getPriorityID() == null) {
						mandatoryList.add(getfield);
					}
				}
				else if ("impact".equals(getfield)) {
					if (newBean.getImpactID() == null) {
						mandatoryList.add(getfield);
					}
				}
				else if ("associated_asset".equals(getfield)) {
					// Associated assets and affected services count as missing when their arrays
					// are empty.
					if (newBean.getAsset().length() == 0) {
						mandatoryList.add(getfield);
					}
				}
				else if ("worklog".equals(getfield)) {
					// The worklog is checked in storage by problem id, not on the bean, so a
					// worklog sent in this same request is not counted.
					boolean isWorkLogAdded = WorklogUtil.getInstance().isWorklogAddedForEntity("Problem", newBean.getProbelmID());
	                if(!isWorkLogAdded) {
	                    mandatoryList.add(getfield);
	                }
				}
				else if ("affected_service".equals(getfield)) {
					if (newBean.getServices().length() == 0) {
						mandatoryList.add(getfield);
					}
				}
				else if ("tasks".equals(getfield)) {
					// Closing is blocked while the problem still has pending tasks
					String taskTableName = "ProblemToTaskDetails";
					// Joins TaskDetails to ProblemToTaskDetails on TASKID to find the tasks linked
					// to this problem.
					SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                    tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                    tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
                    Join jn = new Join("TaskDetails", taskTableName, new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN);
                    tsql.addJoin(jn);
                    Criteria crit1 = new Criteria(Column.getColumn(taskTableName, "PROBLEMID"), newBean.getProbelmID(), QueryConstants.EQUAL);
                    Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                    // Keeps only this problem's tasks that match the pending criteria from
                    // TaskSummaryUtils.
                    tsql.setCriteria(crit1.and(crit2));
                    DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                    // If any such row exists, the TaskDetails table is in the result and "tasks"
                    // is reported as unmet.
                    if(tasksDO.containsTable("TaskDetails")) {
                    	mandatoryList.add(getfield);
                    }    
				}
				else if (getfield != null && getfield.startsWith("UDF_")) {
                    // Looks up the column alias for this UDF column in Problem_Fields, so the
                    // field can be found under the key the bean uses.
                    SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                    squery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
                    squery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
                    squery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
                    Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), getfield, QueryConstants.EQUAL);
                    Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Problem_Fields", QueryConstants.EQUAL);
                    squery.setCriteria(crit1.and(crit2));
                    DataObject udfDO = DataAccessUtil.getInstance().get(squery);
                    // Builds the key from the display name for the field type and the alias id.
                    // For example, if the map gives "T" and the id is 7, the key is "udf_T_7".
                    String beanUdfKeyname = "udf_" + ProblemAPIUtil.getUDFTypesDisplayNameMap().get(udfDO.getFirstValue("ColumnAliases", "FIELD_TYPE")) + "_" + udfDO.getFirstValue("ColumnAliases", "COLUMNALIASESID");
                    // Because && binds before ||, the field is missing in two cases: it is absent
                    // on an add (oldBean null), or it is present but holds JSON null. On an
                    // update, an absent key passes.
                    if(!newBean.getJSONObject("udf_fields").has(beanUdfKeyname) && oldBean == null || newBean.getJSONObject("udf_fields").has(beanUdfKeyname) && newBean.getJSONObject("udf_fields").isNull(beanUdfKeyname)) {
                    	  mandatoryList.add(beanUdfKeyname);
                    }
                } 
        	}
        // The reported list uses the form's field names, and UDFs use the bean key instead of the
        // column name.
        if(mandatoryList.size()>0){
          throw new SDPAPIException("api.problem.close.failuremsg", 4003,mandatoryList);
        }
        // The closed time is set only after every rule has passed, so a failed close leaves it as
        // it was.
        newBean.setClosedTime(System.currentTimeMillis());
    }

        /**
         * Once a resolution or workaround has a stored value, an update cannot change it. Setting
         * one for the first time is allowed.
         */
        private void validateAddSolution(EventType eventType, Problem oldBean, Problem newBean)
    			throws SDPAPIException, Exception {
    		String solutionType[] = { "resolution", "workaround" };
    		// The diff between the old and new bean is computed once and then checked for both
    		// keys.
    		Map<String, FieldDiff> diff = FieldDiff.getDiff(oldBean, newBean);
    		for (String soln : solutionType) {

    			// An existing resolution or workaround cannot be changed through an update
    			if (EventType.UPDATE.equals(eventType) && diff.containsKey(soln)) {
    				// A change is rejected with 4001 and the field name only when the old value is
    				// non-null, so filling an empty value passes.
    				if (diff.get(soln).getOldValue() != null)
    					throw new SDPAPIException(4001, soln);
    			}
    		}
    	}
}
