/*
 * Checks comment create and update requests before the default entity validation runs. For the
 * "reply" convenience operation it loads the comment named by the request's entity id, records it
 * on the request, rejects it if that comment already has a parent, and links the new comment to it
 * as a one-level reply.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

public class CommentValidator extends DefaultEntityValidator {

    public CommentValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        CommentBean commentBean = (CommentBean) currentBean;

        // Putting the literal on the right is still null-safe because of the explicit null check
        // first; any other operation skips straight to the default validation.
        if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("reply")) {
            // The request's entity id names the comment being replied to, not the new one.
            Long parentId = apiRequest.entityId;
            if(parentId == null) {
                throw new SDPAPIException(4007);
            }

            CommentBean parentCommentBean = null;
            String entity = apiRequest.entity.getName();
            // Solution comments are looked up under their own entity name; every other entity is
            // looked up as "comment".
            if("solution_comment".equals(entity)) {
            	parentCommentBean = (CommentBean) SDPAPIUtil.getEntityBeanObject(entity, parentId);
            } else {
            	parentCommentBean = (CommentBean) SDPAPIUtil.getEntityBeanObject("comment", parentId);
            }
            
            // The parent is stored before the nesting check, so it is already on the request even
            // when the 4001 error is thrown.
            apiRequest.setTransientValue("parentCommentBean", parentCommentBean);
            // Replies to replies are not allowed
            if(parentCommentBean.getParentID() != null) {
                throw new SDPAPIException(4001, "id");
            }
            commentBean.setParentId(parentId);
        }

        // Both reply and non-reply requests finish with the inherited validation.
        return super.validate(diff, currentBean, apiRequest);
    }

}
