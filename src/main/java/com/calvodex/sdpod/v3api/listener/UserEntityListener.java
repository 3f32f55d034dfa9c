package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The users' writes: once a user is added, the help desk's own handling of the new user (its
 * account, its requester role of each help desk).
 */
public class UserEntityListener implements EntityListener
{
	private static final Logger LOGGER = Logger.getLogger(UserEntityListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		listen(event);
	}

	/** A user written: an added one is handled as a new user. */
	public void listen(EntityEvent event)
	{
		try {
			if (event.getType() == EventType.ADD && event.new_beanobj instanceof UserBean) {
				handleAfterDBEventForAdd(event.request, event.getEntity().getName(), (DataObject) event.request.getTransientValue("userDO"), (UserBean) event.new_beanobj);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The added user could not be handled", e);
		}
	}

	/**
	 * A requester added with an account (in the user's data object) gets the requester role of the
	 * help desk he is added to, where he has none yet.
	 */
	protected void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception
	{
		if (addDO == null || !"user".equals(entityName)) {
			return;
		}
		Long accountId = UserAPIUtil.getInstance().getAccountID(addDO);
		Long helpDeskId = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
		if (accountId != null && helpDeskId != null && !UserAPIUtil.getInstance().isSDAuthRoleAlreadyExist(accountId, helpDeskId)) {
			com.adventnet.persistence.DataAccess.add(UserAPIUtil.getInstance().addSDAuthRoleForRequester(accountId, helpDeskId));
		}
	}
}
