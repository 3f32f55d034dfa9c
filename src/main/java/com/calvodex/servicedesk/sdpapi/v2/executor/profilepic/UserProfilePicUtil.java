package com.calvodex.servicedesk.sdpapi.v2.executor.profilepic;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The users' profile pictures: profilepic.jpg in the folder that SDUserProfile.PROFILE_PIC_PATH
 * names ("/"-separated) under the attachments' fileAttachments.
 */
public class UserProfilePicUtil
{
	private static Logger logger = Logger.getLogger(UserProfilePicUtil.class.getName());
	private static UserProfilePicUtil profilePicUtil = null;

	public static synchronized UserProfilePicUtil getInstance()
	{
		if (profilePicUtil == null)
		{
			profilePicUtil = new UserProfilePicUtil();
		}
		return profilePicUtil;
	}

	/**
	 * Removes the user's picture and its path; nothing to do for a user without one.
	 */
	public void deleteProfilePic(Long userId) throws Exception
	{
		Row profile = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
		if (profile == null || profile.get("PROFILE_PIC_PATH") == null)
		{
			return;
		}
		String picPath = ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + "fileAttachments";
		for (String folder : ((String) profile.get("PROFILE_PIC_PATH")).split("/"))
		{
			picPath += File.separator + folder;
		}
		File pic = new File(picPath, "profilepic.jpg");
		if (pic.exists() && !pic.delete())
		{
			logger.log(Level.WARNING, "The profile picture {0} could not be deleted", pic);
		}
		UpdateQueryImpl update = new UpdateQueryImpl("SDUserProfile");
		update.setCriteria(new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, QueryConstants.EQUAL));
		update.setUpdateColumn("PROFILE_PIC_PATH", null);
		ResourcesUtil.getInstance().update(update);
	}
}
