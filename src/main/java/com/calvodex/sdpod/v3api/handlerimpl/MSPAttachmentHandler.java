/*
 * Attachment handler for requests under an account, where listing attachments may be limited to
 * displayable ones. The authorization, DataObject conversion and base-query overrides only
 * delegate to the parent, so their behavior is the inherited one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPAttachmentHandler extends AttachmentHandler
{
    protected static final Logger LOGGER = Logger.getLogger(MSPAttachmentHandler.class.getName());
    
	public MSPAttachmentHandler(Entity entity) {
		super(entity);
	}

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        return super.convertToDO(apiRequest);
    }

    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        return super.getSelectQueryWithoutSelectColumns();
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest aRequest) throws Exception
    {
        // The parent scoping runs before the account check, so the account rule can only narrow
        // its result. The request's navigationInfo must carry a parent entity, since that entity's
        // name is read directly.
        super.applyScopingRulesForSelectQuery(query, aRequest);
        // AccountAttachments - Specific case for account sub entity (attachments)
        if ("account".equals(aRequest.navigationInfo.getParentEntity().getName())) {
            // Only displayable attachments for get_conffields or users without ViewAccounts role
            if ((APIContext.getURIContext() != null && "get_conffields".equals(APIContext.getURIContext().convenienceOperationName)) ||
                (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")))
            {
                // The filter applies if either condition holds: a get_conffields call, or a user
                // without ViewAccounts. A user holding ViewAccounts on any other call sees all
                // account attachments. TODISPLAY is ANDed onto the existing criteria, or stands
                // alone when there is none.
                Criteria crit = query.getCriteria();
                Criteria displayCrit = new Criteria(Column.getColumn("AccountAttachments", "TODISPLAY"), Boolean.TRUE, QueryConstants.EQUAL);
                if (crit != null) {
                    crit = crit.and(displayCrit);
                } else {
                    crit = displayCrit;
                }
                query.setCriteria(crit);
            }
        }
    }
}
