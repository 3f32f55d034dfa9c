package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The users of the MSP edition: the accounts a technician serves, the domains he may choose, a
 * technician associated to the help desk (instance) he is asked in, and what follows a user's write.
 */
public class MSPUserAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(MSPUserAPIUtil.class.getName());

	private static MSPUserAPIUtil userAPIUtil = null;

	public static synchronized MSPUserAPIUtil getInstance()
	{
		if (userAPIUtil == null) {
			userAPIUtil = new MSPUserAPIUtil();
		}
		return userAPIUtil;
	}

	/** The accounts the technician serves (those of his sites). */
	public Vector getTechnicianAccountMappingCache(Long userId) throws Exception
	{
		return new Vector(AccountUtil.getInstance().getUserAccounts(userId));
	}

	/** The domains that are public or of the accounts the user serves. */
	public Criteria modifyCriteriaForAllDomainAllowedValues(Criteria baseCrit) throws Exception
	{
		SelectQuery accountDomains = new SelectQueryImpl(Table.getTable("DomainAccountMapping"));
		accountDomains.addSelectColumn(Column.getColumn("DomainAccountMapping", "DOMAINID"));
		accountDomains.setCriteria(new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(), QueryConstants.IN));
		Criteria domains = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), new DerivedColumn("DOMAINID", accountDomains), QueryConstants.IN));
		return baseCrit == null ? domains : baseCrit.and(domains);
	}

	/**
	 * The technician (the entity id) becomes a technician of the help desk he is asked in too, where
	 * he is not one yet.
	 */
	public APIResult associateTechnicianToInstance(APIRequest apiRequest) throws Exception
	{
		Long userId = apiRequest.entityId;
		Long helpDeskId = MDHThreadLocal.getHelpdesk();
		if (userId == null || helpDeskId == null) {
			throw new SDPAPIException(4007);
		}
		Criteria portalCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL));
		if (DataAccess.get("PortalUsers", portalCrit).isEmpty()) {
			DataObject dob = DataAccess.constructDataObject();
			Row portalUser = new Row("PortalUsers");
			portalUser.set("USERID", userId);
			portalUser.set("HELPDESKID", helpDeskId);
			portalUser.set("STATUS", "ACTIVE");
			dob.addRow(portalUser);
			Row technician = new Row("PortalTechnicians");
			technician.set("ID", portalUser.get("ID"));
			technician.set("USERID", userId);
			dob.addRow(technician);
			DataAccess.add(dob);
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("technician");
		response.setData(new JSONObject().put("id", userId.toString()));
		response.addMessages(new EntityMessages());
		return new APIResult(response);
	}

	/** After a user's write: a user deleted no longer serves any site (UserSiteMapping). */
	public void handleAfterDBOperations(EntityEvent event) throws Exception
	{
		if (event.getType() == EventType.DELETE && event.old_ro_beanobj != null && event.old_ro_beanobj.getId() != null) {
			DataAccess.delete(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), event.old_ro_beanobj.getId(), QueryConstants.EQUAL));
			LOGGER.log(Level.FINE, "Sites of user {0} removed", event.old_ro_beanobj.getId());
		}
	}
}
