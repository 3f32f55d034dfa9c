package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

/**
 * This class holds validation methods for Comment Entity.
 */

public class CommentValidator extends DefaultEntityValidator {

    /**
     * Constructor for creating CommentValidator of given Entity.
     *
     * @param entity instance.
     */
    public CommentValidator(Entity entity) {
        super(entity);
    }

    /**
     * This routine checks for fields that are supported for the current logged in user and based on the same performs validation.
     *
     * @throws Exception if validation fails
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = (APIRequest) APIContext.getAPIRequest();

        // For Reply - find parent CommentBean
        if (apiRequest != null && apiRequest.reqPath.endsWith("replies")) {
            // Must run before validateEntityFieldMapping, because the is_public defaulting and
            // checks read the parent comment from the request's "parentCommentBean" transient
            // value.
            setParentCommentBean(apiRequest, (Long) apiRequest.navigationInfo.getParentId(), entity);
        }

        CommentBean commentBean = (CommentBean) newBean;

        // Runs before the superclass so that a defaulted or forced is_public is already in the
        // bean when the generic validation runs.
        validateEntityFieldMapping(apiRequest, commentBean);
        super.validateAndPreProcess(oldBean, newBean);
    }

    protected void setParentCommentBean(APIRequest apiRequest, Long parentId, Entity entity) throws Exception {

        CommentUtil.getInstance().setParentCommentBean(apiRequest, parentId, entity);

    }

    /**
     * validate fields based on comment configuration.
     *
     * @param apiRequest
     * @param commentBean
     * @throws SDPAPIException
     */
    protected void validateEntityFieldMapping(APIRequest apiRequest, CommentBean commentBean) throws Exception {
        // Only is_public is driven by comment configuration; any name added here also gets the
        // unsupported-field rejection below.
        String[] fieldNames = {"is_public"};
        for (String fieldName : fieldNames) {
            Boolean isfieldEnabled = CommentUtil.getInstance().isConfigSupported(fieldName, apiRequest);

            /*When user sends the field data which was not enabled in resource handler throw error*/
            if (commentBean.isUserGivenField(fieldName) && !isfieldEnabled) {
                throw new SDPAPIException("unsupported.field", APICodes.CodeEnum.UNSUPPORTED_FIELD.getCode(), fieldName);
            }

            if (fieldName.equals("is_public") && isfieldEnabled) {
                if (commentBean.isUserGivenField(fieldName)) {
                    validatePrivatePublicMarking(apiRequest, commentBean);
                } else if (apiRequest.operation.equals(EntityOperation.ADD)) {
                    Boolean publicValue = true;
                    if (CommentUtil.getInstance().canUserCommentPrivate(apiRequest)) {
                        CommentBean parentcommentbean = (CommentBean) apiRequest.getTransientValue("parentCommentBean");
                        // The has() check means a parent without is_public falls through to the
                        // configured default instead of forcing a value.
                        if (parentcommentbean != null && parentcommentbean.has("is_public") && parentcommentbean.get("is_public").equals(false)) {
                            publicValue = false;
                        } else {
                            publicValue = CommentUtil.getInstance().isConfigSupported("ispublic_default_value", apiRequest);
                        }
                    }

                    commentBean.put(fieldName, publicValue);
                }
            }
        }
    }

    /**
     * Validate fields for comments marked private
     *
     * @param apiRequest
     * @param commentBean
     */
    protected void validatePrivatePublicMarking(APIRequest apiRequest, CommentBean commentBean) throws Exception {
        if (CommentUtil.getInstance().canUserCommentPrivate(apiRequest)) {
            CommentBean parentcommentbean = (CommentBean) apiRequest.getTransientValue("parentCommentBean");
            /**
             * In request object parentCommentBean denotes the parent of the comment.
             * Restricting to not mark a reply to public when it is added under a private comment.
             */
            if (parentcommentbean != null) {
                Boolean isParentPrivate = !parentcommentbean.getBoolean("is_public");
                // isParentPrivate is true here, so a match means the request asked for a public
                // reply under a private parent.
                if (isParentPrivate && commentBean.has("is_public") && commentBean.get("is_public").equals(isParentPrivate)) {
                    throw new SDPAPIException("Replies can not be marked public for private comments", 4001);
                }
            }
            /**
             * Checking if comment has replies marked public or not while changing ISPUBLIC status. Below is for update_comment request
             */
            else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                // Looks up replies of the comment being updated that are currently public.
                Criteria replypublicCriteria = new Criteria(Column.getColumn("Comments", "PARENTID"), apiRequest.entityId, 0).and(new Criteria(Column.getColumn("Comments", "ISPUBLIC"), true, 0));
                DataObject commentDO = DataAccessUtil.getInstance().get("Comments", replypublicCriteria);
                // Making a comment private is refused while any public reply exists; making it
                // public is not checked here.
                if (!commentBean.getBoolean("is_public") && commentDO != null && commentDO.containsTable("Comments")) {
                    throw new SDPAPIException("Comment can be updated private/public only for private replies.", 4001);
                }
            }

        } else {
            // User cannot comment privately, so mark the comment as public
            commentBean.put("is_public", true);
        }

    }


}
