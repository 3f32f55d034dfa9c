/*
 * Builds the preloaded data a scheduled notification job needs and attaches it to the job as a
 * JobInputObjectStore. loadEntityObjectStore reads ENTITY_NAME, NOTIFY_FROM and ENTITY_ID from the
 * job input JSON and picks a branch by entity type. Each branch fetches forms, data objects, JSON
 * or comment beans and stores them under string keys. The store is built only when the job has
 * none yet, then set on the job info object so later calls reuse it.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SDPJobExecutorImpl extends BaseJobExecutorImpl {
    public SDPJobExecutorImpl(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    private static Logger logger = Logger.getLogger(SDPJobExecutorImpl.class.getName());

    /**
     * Requires jobInfoObject and its job input to be non-null. The keys written here ("CONV_DO",
     * "ProjectForm", "PROJECTFORM", "commentBean" and others) must match exactly what consumers of
     * the store read.
     */
    public void loadEntityObjectStore() throws Exception{
        JSONObject jobInputJSONObject = this.jobInfoObject.getJobInput().toJSONObject();
        JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        String notify_from = jobInputJSONObject.optString("NOTIFY_FROM");
        // optLong yields 0, not null, when ENTITY_ID is absent, so a missing id reaches the
        // lookups below as 0.
        Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
        logger.log(Level.INFO, "entityId:::{0}",entityId);

        // An existing store is left untouched, so calling this again never reloads or duplicates
        // entries.
        if (null==jobInputObjectStore){
            logger.log(Level.INFO, "Going to construct jobInputObjectStore");
            jobInputObjectStore = new JobInputObjectStore();
            if("WORKORDER".equals(entityName)) {
                logger.log(Level.INFO, "entityId:::{0}", entityId);
                logger.log(Level.FINE, "jobInputObjectStore:::{0}; jobInputJSONObject.optString(NOTIFY_FROM)): {1}", new Object[]{jobInputObjectStore.isEmpty(), jobInputJSONObject.optString("NOTIFY_FROM")});
                // Work-order jobs raised from QUEUEUTIL get an empty store; others load the
                // conversation only when CONV_ID is present and nonzero.
                if(!"QUEUEUTIL".equals(jobInputJSONObject.optString("NOTIFY_FROM"))){
                    long conversationId = jobInputJSONObject.optLong("CONV_ID");
                    logger.log(Level.INFO, "conversationId:::{0}", conversationId);
                    if(conversationId != 0){
                        Criteria conversationCrit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationId, 0);
                        jobInputObjectStore.addObject("CONV_DO", ResourcesUtil.getInstance().getForPersonality("Conversation", conversationCrit));
                    }
                }
            }else if ("PUSHNOTIFICATION".equalsIgnoreCase(entityName)) {
                // The notification JSON for the entity id is kept under USER_DATA for the
                // push-notification job.
                jobInputObjectStore.addObject("USER_DATA", NotificationActionInvoker.getInstance().getNotificationJSON(entityId));
                logger.log(Level.INFO, "objectstore loaded for pushnotification");
            } else if ("Change".equalsIgnoreCase(entityName) ){
                // Change jobs load data only when raised from ProjectChangeAssociationUtil; here
                // ENTITY_ID is the change and ASSOC_ENTITY_ID the project.
                if ("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from)) {
                    Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
                    logger.log(Level.INFO, "assoc_entity_id:::{0}",assoc_entity_id);
                    if (null == assoc_entity_id || null == entityId) {}
                    else{
                        ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(assoc_entity_id);
                        DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(entityId.toString());
                        jobInputObjectStore.addObject("ProjectForm", projectForm);
                        jobInputObjectStore.addObject("Change_DO", changeDO);
                    }
                }
            } else if ("Project".equalsIgnoreCase(entityName) ){
                if ("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from)) {
                    Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
                    logger.log(Level.INFO, "assoc_entity_id:::{0}",assoc_entity_id);
                    if (null == assoc_entity_id || null == entityId) {}
                    else{
                        ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(entityId);
                        projectForm.setChangeid(assoc_entity_id);
                        jobInputObjectStore.addObject("ProjectForm", projectForm);
                    }
                }
                else if("ProjectUtil".equals(notify_from)) {
                    ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(entityId);
                    jobInputObjectStore.addObject("PROJECTFORM", projectForm);
                }
            }else if("Milestone".equals(entityName)){
                if("MilestoneUtil".equals(notify_from)){
                    MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
                    jobInputObjectStore.addObject("MILESTONEFORM", milestoneForm);
                }
            } else if("Comment".equalsIgnoreCase(entityName) && entityId != 0){
                // The path is used twice: to resolve the parent entity and to fetch the comment
                // through the GET API as the current thread's user.
                String path = jobInputJSONObject.optString("path");
                JSONArray mentions = jobInputJSONObject.optJSONArray("mentions");
                if(path != null){
                    NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
                    CommentBean commentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", entityId, path, MDHThreadLocal.getUserId(), true, true, false,null).er.getData();
                    List<Long> mentionsList = new ArrayList<>();
                    // The null check in the loop condition turns a missing mentions array into an
                    // empty list; for example [5, 9] becomes the list 5L, 9L.
                    for (int i = 0; mentions != null && i < mentions.length(); i++) {
                        mentionsList.add(mentions.getLong(i));
                    }
                    commentBean.setMentions(mentionsList);
                    // Parent entity name and id are set only when the path resolves to navigation
                    // info.
                    if(navigationInfo != null){
                        String parentEntity = navigationInfo.getParentEntity().getName();
                        commentBean.setParentEntity(parentEntity);
                        commentBean.setParentEntityId(navigationInfo.getParentId());
                    }
                    // A mention notification is always requested; a reply notification is added
                    // only under the condition below.
                    ArrayList<String> notTypes = new ArrayList<>();
                    notTypes.add("comment-mention");
                    // A reply also notifies the parent comment's owner unless already mentioned
                    if(commentBean.getParentID()!= null){
                        CommentBean parentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", commentBean.getParentBean().getId(), path, MDHThreadLocal.getUserId(), true, true, false,null).er.getData();
                        // If the parent owner is 9 and mentions are [5, 9], the owner is already
                        // notified as a mention, so neither the parent bean nor "comment-reply" is
                        // added.
                        if(parentBean != null && !commentBean.getMentions().contains(parentBean.getCommentOwner())){
                            commentBean.setParentBean(parentBean);
                            notTypes.add("comment-reply");
                        }
                    }
                    jobInputObjectStore.addObject("commentBean", commentBean);
                    jobInputObjectStore.addObject("notTypes", notTypes);
                }
            }
            // The store is attached even when no branch matched, so an unrecognised entity gets an
            // empty store and is not rebuilt on a later call.
            this.jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
        }
    }
}
