/*
 * Fills the "VIP" entry of a CI's JSON data. When the CI type's CIType.OTHERMAPTO column reads
 * "Requester", the CI's user is fetched from the service desk user cache, and its SDUser.ISVIPUSER
 * flag chooses between a VIP icon span and an empty string; other types get an empty string.
 * getInstance hands out one shared instance, created on its first call.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPCMDBXmlUtil extends CMDBXmlUtil
{
	public static SDPCMDBXmlUtil sdpCMDBxmlUtilObj = null;
	public Logger logger = Logger.getLogger(this.getClass().getName());
	
	protected SDPCMDBXmlUtil() throws Exception
	{
		
	}
	
	public static SDPCMDBXmlUtil getInstance() throws Exception
	{
		if(sdpCMDBxmlUtilObj == null)
		{
			sdpCMDBxmlUtilObj = new SDPCMDBXmlUtil();
		}
		return sdpCMDBxmlUtilObj;
	}
	
	@Override
	protected void checkAndAddVIPDetails(JSONObject ciData, Long ciTypeId, Long ciId) throws Exception
	{
		// Because the literal is compared first, a null OTHERMAPTO result falls to the
		// empty-string branch.
		if("Requester".equals(getOtherMapTo(ciTypeId)))
		{
			getAndAddVipUserIcon(ciId,ciData);
		}
		else
		{
			ciData.put("VIP", "");
		}
	}
	
	public String getOtherMapTo(Long ciTypeId) throws Exception
	{
		DataObject typeDO=CMDBUtil.getInstance().getAllCITypes();
		
		Criteria cri=new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeId,0);
		
		return (String)typeDO.getValue("CIType","OTHERMAPTO",cri);
	}

	public void getAndAddVipUserIcon(Long ciId,JSONObject ciData) throws Exception
	{
		String ISVIPUSERICON = null;
		Long userID=(Long)CMDBUtil.getInstance().getUserId(ciId);
		// If the CI has no user, or no cached SDUser row is found, ciData gets no VIP key at all,
		// not even an empty one.
		if(userID!=null)
		{
			DataObject contactDO=ServiceDeskUtil.getInstance().getUserFromLRUCache(new Long(userID));
			if(contactDO!=null && contactDO.containsTable("SDUser"))
			{
				Boolean isVIPUser=(Boolean)contactDO.getFirstValue("SDUser","ISVIPUSER");
				if(isVIPUser)
				{
					ciData.put("VIP", "<span title='VIP user' class='vip-requester-lg'></span>");
				}
				else
				{
					ciData.put("VIP", "");
				}
			}
		}
	}
}
