/*
 * Runs a bulk edit of several requests in two passes, told apart by the bulkUpdateButton
 * parameter. The first pass takes the selected ids from the "reqIDs" parameter, stores them on the
 * form and shows the edit page. The second pass walks the ids saved on the form. For each one it
 * builds a per-template copy of the form with getTempModifiedForm, updates the request, and sorts
 * failures into close, dependency and general lists. Those lists become warning, failure and
 * success messages in the session. Both passes end at the "bulkEdit" forward, and so does any
 * caught exception.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.form.BulkEditRequestForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *  Bulk Edit Requests Action.
 */

public class BulkEditRequestAction extends Action
{

    private Logger logger = Logger.getLogger(BulkEditRequestAction.class.getName());
    private Vector udfVector = null;

    /**
     * Users without the ModifyRequests permission get "AuthError" and nothing is read or changed.
     * Otherwise the presence of a non-empty bulkUpdateButton parameter picks the submit pass over
     * the selection pass.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests"))
            {
                return mapping.findForward("AuthError");
            }

            BulkEditRequestForm beForm = (BulkEditRequestForm) form;
            String[] reqIDs = null;
            String techID = beForm.getTechnician();
            String bulkUpdate = request.getParameter("bulkUpdateButton");

            logger.log(Level.FINE, "BulkUpdateButton : " + bulkUpdate);
            String siteID = null;
            String parentView = (String) request.getParameter("parentView");

            // An absent or empty button value means the selection is being opened, not submitted.
            // If "reqIDs" is also absent, split throws, and the outer catch logs it and still
            // forwards to "bulkEdit".
            if ((bulkUpdate == null) || (bulkUpdate.equalsIgnoreCase("")))
            {
                String reqList = request.getParameter("reqIDs");

                logger.log(Level.FINE, "reqList is : " + reqList);
                // The entries are kept whole. The submit pass later expects each one in
                // "id--templateId" form: "101--5,102--7" gives two entries, and each keeps its
                // suffix.
                reqIDs = reqList.split(",");
                logger.log(Level.FINE, "reqIDs : {0}", reqIDs);
                beForm.setRequestIDs(reqIDs);
                request.setAttribute("bulkUpdate", "true");
                request.setAttribute("BulkEditRequestForm", beForm);
                // Only the value "advancedsearch" is carried on as a request attribute. Any other
                // parentView value is dropped. The submit pass repeats the same check.
                if(parentView != null && parentView.equals("advancedsearch")){
                    request.setAttribute("parentView", parentView);
                }
            }
            else
            {
                logger.log(Level.FINE, "beForm.getRequestIDs() is {0}", beForm.getRequestIDs());
                // On submit the ids come from the form that was filled in the first pass, not from
                // the request parameter.
                reqIDs = beForm.getRequestIDs();
                for (int i = 0; reqIDs != null && i < reqIDs.length; i++)
                {
                    logger.log(Level.INFO, "reqIDs : " + reqIDs[i]);
                }

                ArrayList failedUpdate = new ArrayList();
                ArrayList failedClose = new ArrayList();
                ArrayList failedDependency = new ArrayList();
                // Set from whichever ServiceDeskException was caught last, whatever its code. The
                // close-failure message therefore lists the mandatory fields of the last failure
                // only, and the value may be null.
                ArrayList errFields = null;
                // Collects, comma-joined, the ids whose assigned technician is on leave, so that
                // one warning covers all of them.
                String onLeaveAssignedWOids = "";
                if (reqIDs != null && reqIDs.length > 0)
                {
                    for (int i = 0; i < reqIDs.length; i++)
                    {
                        // "1203--301" splits into rid "1203" and tempId "301". An entry without
                        // "--" makes indexOf return -1, so substring throws and the whole loop
                        // ends in the outer catch.
                        String rid = reqIDs[i].substring(0, reqIDs[i].indexOf("--"));
                        String tempId = reqIDs[i].substring((reqIDs[i].indexOf("--") + 2));
                        // Each request gets its own copy of the form, with fields reset for its
                        // template. The shared beForm stays unchanged for the requests that
                        // follow.
                        BulkEditRequestForm modBEForm = getTempModifiedForm(request, beForm, tempId);
                        logger.log(Level.FINE, "rID : " + rid);
                        Boolean updateStatus = false;
                        try
                        {
                            updateStatus = WorkOrderUtil.getInstance().updateRequest(rid, modBEForm, request, true);
                            // The status parameter is read from the request, so it is the same for
                            // every id. The on-hold schedule is removed only after a successful
                            // update whose status value is something other than "-1".
                            String statusChanged = request.getParameter("status");
                            if (updateStatus && statusChanged != null && !statusChanged.equals("-1")) {
                                WorkOrderUtil.getInstance().removeOnHoldSchedule(Long.parseLong(rid));
                            }
                            logger.log(Level.FINE, "update status for workorder: " + rid + " is " + updateStatus);
                        }
                        catch (ServiceDeskException updateExp)
                        {
                            updateStatus = false;
                            logger.log(Level.SEVERE, "update of workorder " + rid + "failed. " + updateExp.getMessage());
                            int errCode = updateExp.getErrorCode();
                            ResultObject errMsg = updateExp.getResultObj();
                            errMsg.printResultObject();
                            errFields = (ArrayList) errMsg.getAttribute("MANDATORY_CLOSE_FIELDS");
                            // Only these two codes are sorted into their own lists. Any other
                            // ServiceDeskException code leaves the id off both lists, so it falls
                            // into failedUpdate below.
                            if (20210 == errCode)
                            {
                                failedClose.add(rid);
                            }
                            else if (21010 == errCode)
                            {
                                failedDependency.add(rid);
                            }
                        }
                        catch (Exception ue)
                        {
                            updateStatus = false;
                            logger.log(Level.SEVERE, "unknown Exception while updating workorder " + rid, ue);
                        }

                        // update task scope if site modified
                        if (updateStatus || failedClose.contains(rid) || failedDependency.contains(rid))
                        {
                            // group, tech scope modification
                            siteID = modBEForm.getSiteID();
                            // Requests rejected for close or dependency reasons reach this point
                            // too. The site change still moves their group and technician scope.
                            // The move happens only when the attribute reports a site change and
                            // the chosen site is not "-1".
                            Boolean isSiteChanged = (Boolean) request.getAttribute("isSiteChanged");
                            if (isSiteChanged && !"-1".equals(siteID))
                            {
                                TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(new Long(siteID), new Long(rid), "request");
                            }
                        }
                        else    // handle non-updated requests
                        {
                            // General failures end up here: an updateRequest that returns false,
                            // an unknown exception, or a ServiceDeskException whose code is
                            // neither of the two sorted ones.
                            failedUpdate.add(rid);
                        }

                        //To display message on due date change in selected requests if technician is on leave
                        Object dueByTimeEdit = request.getAttribute("TECHORDUECHANGED");
                        // The on-leave check runs for every id, whatever its update result, once
                        // the TECHORDUECHANGED attribute is "true". For example, ids 11 and then
                        // 12 build "11,12".
                        if ("true".equals(dueByTimeEdit))
                        {
                            if (WorkOrderUtil.getInstance().isTechOnLeaveForWO(Long.parseLong(rid)))
                            {
                                if (onLeaveAssignedWOids.equals(""))
                                {
                                    onLeaveAssignedWOids = rid;
                                }
                                else
                                {
                                    onLeaveAssignedWOids += "," + rid;
                                }
                            }
                        }
                    }

                    // A single warning covers every on-leave request. It names the technician
                    // chosen on the form, or the generic technician label when none was chosen
                    // ("-1" or null).
                    if (onLeaveAssignedWOids != null && !onLeaveAssignedWOids.equals(""))
                    {
                        String uname = null;
                        if (techID != null && !techID.equals("-1"))
                        {
                            uname = SDUtil.getUserName(Long.parseLong(techID), "");
                        }
                        else
                        {
                            uname = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.technician");
                        }

                        // The technician name and the comma-joined id list are the two arguments
                        // to the format pattern in the bundle.
                        String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.listview.leave.infomsg"), uname, onLeaveAssignedWOids);
                        HdServiceDeskUtil.addWarningMessageToSession(request, msg);
                    }


                }
                logger.log(Level.FINE, "failedClose = {0}  failedUpdate = {1} failedDependency = {2}", new Object[]
                        {
                            failedClose, failedUpdate, failedDependency
                        });
                String failedCloseMsg = null;
                // The ids are joined with ", ", so ["5","9"] gives "5, 9". The close-failure text
                // becomes a session warning and is also appended to the success text below.
                if (failedClose.size() > 0)
                {
                    String wolist = "";
                    Object[] t = failedClose.toArray();
                    for (int j = 0; j < t.length; j++)
                    {
                        wolist += t[j].toString();
                        if (j < t.length - 1)
                        {
                            wolist += ", ";
                        }
                    }
                    failedCloseMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1") + " " + wolist + ". ";
                    failedCloseMsg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg2");
                    if (errFields != null)
                    {
                        failedCloseMsg += " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg3") + " " + errFields.toString();
                    }
                    HdServiceDeskUtil.addWarningMessageToSession(request, failedCloseMsg);
                }
                // General failures become a failure message of their own. They are not added to
                // the success text.
                if (failedUpdate.size() > 0)
                {
                    String wolist = "";
                    Object[] t = failedUpdate.toArray();
                    for (int j = 0; j < t.length; j++)
                    {
                        wolist += t[j].toString();
                        if (j < t.length - 1)
                        {
                            wolist += ", ";
                        }
                    }
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1");
                    msg += " " + wolist + ". ";
                    msg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.bulkedit.updatefailmsg");

                    HdServiceDeskUtil.addFailureMessageToSession(request, msg, false);
                }

                String failedDependencyMsg = null;
                // The dependency text is only appended to the success text below. It is not added
                // to the session on its own, so it appears only when the success message is shown.
                if (failedDependency.size() > 0)
                {
                    String wolist = "";
                    Object[] t = failedDependency.toArray();
                    for (int j = 0; j < t.length; j++)
                    {
                        wolist += t[j].toString();
                        if (j < t.length - 1)
                        {
                            wolist += ", ";
                        }
                    }
                    failedDependencyMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1") + " " + wolist + ". ";
                    failedDependencyMsg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependency.failuremsg");
                }
                // The bulkUpdate flag and the button value are cleared, and the page is marked
                // with "bulkEdit" for the result view.
                request.removeAttribute("bulkUpdate");
                beForm.setBulkUpdateButton("");
                request.setAttribute("bulkEdit", "true");
                request.setAttribute("BulkEditRequestForm", beForm);

                String successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.editrequest.bulkeditsuccessmsg");
                if (failedCloseMsg != null) {
                    successMsg += " " + failedCloseMsg;
                }
                if (failedDependencyMsg != null) {
                    successMsg += " " + failedDependencyMsg;
                }
                // The success message appears unless every id failed generally. Close and
                // dependency failures do not count here. With 3 ids, 3 in failedUpdate shows no
                // success message, while 2 still shows it.
                if (reqIDs == null || failedUpdate.size() < reqIDs.length) {
                    HdServiceDeskUtil.addSuccessMessageToSession(request, successMsg);
                }

                if(parentView != null && parentView.equals("advancedsearch")){
                    request.setAttribute("parentView", parentView);
                }

                return mapping.findForward("bulkEdit");

            }

        }
        catch(Exception e)
        {
            // Any exception from either pass is logged at INFO and control falls through to the
            // same "bulkEdit" forward.
            logger.log(Level.INFO, "Exception in execute()", e);
        }

        logger.log(Level.FINE, "Forwarding to BulkEditRequest.jsp");
        return mapping.findForward("bulkEdit");
    }

    /**
     * This method genearates a temporary BulkEdit Form for the selected template and selected rquest items
     * @param request the current request
     * @param originalForm the submitted bulk edit form
     * @param templateId id of the request template
     * @return a copy of the form with the fields outside the template reset
     */
    public BulkEditRequestForm getTempModifiedForm(HttpServletRequest request,BulkEditRequestForm originalForm, String templateId)
    {
        // The updates below are made on the clone, so originalForm keeps every field for the next
        // template.
        BulkEditRequestForm beForm = (BulkEditRequestForm) originalForm.clone();
        try
        {

            beForm.setReqTemplate(templateId);
             
            // The bulk-editable fields list drives the loop. The template name is looked up from
            // the id, and its field set decides which fields survive.
            ArrayList fields = WOTemplateUtil.getInstance().getWOBulkEditFields(request);
            String tempName = WOTemplateUtil.getInstance().getTemplateName(new Long(templateId));
            Set tempFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(tempName);

            // When sites are enabled, siteid is always kept so a site change applies. The
            // template's "service" entry is renamed to match the form field "incidentservice".
            if (HdServiceDeskUtil.getInstance().isSiteEnabled())
            {
                tempFieldSet.add("siteid");
            }
            if (tempFieldSet.contains("service"))
            {
                tempFieldSet.remove("service");
                tempFieldSet.add("incidentservice");
            }
            String field = null;
            Class c = null;

            // Every reset uses a one-String setter and the value "-1". The one exception is
            // impactDetails, which is given "" further down.
            Class[] param_types =
            {
                ("String").getClass()
            };
            Object[] param_values =
            {
                "-1"
            };
            Method m = null;
            FieldDetail detail = null;
            String fieldName = null;
            String temp = null;
            HashMap udfMap = new HashMap();
            for (int cnt = 0; cnt < fields.size(); cnt++)
            {
                detail = (FieldDetail) fields.get(cnt);
                // User-defined fields are not set by reflection. A value from the request goes
                // into udfMap only when the template lists the field's lower-cased display name
                // and the value is neither blank nor "-1".
                if (detail.getIsUDF())
                {
                    String udfName = detail.getName();
                    String displayName = detail.getDisplayName().toLowerCase();

                    String value = request.getParameter(udfName);
                    if ((tempFieldSet.contains(displayName) || tempFieldSet.contains(displayName.toLowerCase())) && (value != null && !value.trim().equals("") && !value.trim().equals("-1")))
                    {
                        udfMap.put(udfName, value);
                    }
                    continue;
                }
                else
                {
                    // getDeclaredMethod finds only methods declared directly on the form's
                    // superclass. A field without such a getter or setter throws
                    // NoSuchMethodException, which the catch below logs, and the form is returned
                    // partly reset.
                    c = beForm.getClass().getSuperclass();
                    // capitalize the first letter to build the getter/setter name
                    fieldName = detail.getFormName();
                    // The first letter is capitalized to build the accessor names. "priority"
                    // gives fieldName "Priority" and field "priority". "requestType" gives
                    // "RequestType" and field "requesttype".
                    temp = fieldName.substring(1);
                    fieldName = fieldName.toUpperCase();
                    fieldName = fieldName.substring(0, 1) + temp;
                    field = fieldName.toLowerCase();
                }
                // Three lower-cased names are mapped to the spelling that is compared against the
                // template set. The contains checks below test both that spelling and its
                // lower-case form.
                if(field.equals("modeid"))
                {
                    field = "mode";
                }

                if(field.equals("impactdetails"))
                {
                    field = "impactDetails";
                }


                if(field.equals("requesttype"))
                {
                    field = "requestType";
                }
                m = c.getDeclaredMethod("get" + fieldName);
                // The current value is read only for the log line.
                String value1 = (String) m.invoke(beForm);
                logger.log(Level.FINE,"field value--->"+fieldName+"--"+value1+"----"+field);
                // A field the template does not list is reset, so the update leaves it unchanged
                // for this request. For example, "priority" missing from the set calls
                // setPriority("-1").
                if(!tempFieldSet.contains(field) && !tempFieldSet.contains(field.toLowerCase()))
                {
                    logger.log(Level.INFO,"REMOVED FIELD ---> "+fieldName);
                    m = c.getDeclaredMethod("set" + fieldName, param_types);
                    Object[] set_values = param_values;
                    if("impactDetails".equals(field))
                    {
                        set_values = new Object[]{""};
                    }
                    String value = (String) m.invoke(beForm, set_values);
                }
            }
            logger.log(Level.INFO,"UdfMap in bulkEdit>>>>{0}",udfMap);
            // The form's UDF map is replaced by one that holds only template-listed, non-blank
            // values.
            beForm.setWorkOrderUDFMap(udfMap);



        }
        catch (Exception e)
        {
            // Any failure is logged, and the clone is returned as far as it got. reqTemplate was
            // set first, so it is always in place.
            logger.log(Level.SEVERE,"Exception Occuered while modification");
            e.printStackTrace();
        }
        return beForm;
    }
}
