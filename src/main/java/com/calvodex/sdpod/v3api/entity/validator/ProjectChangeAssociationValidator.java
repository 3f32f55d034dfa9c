package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The checks of a link between a project and a change before ProjectChangeAssociationHandler
 * decides its permission: a change is linked to a project once (4008), and the link notes the side
 * it was made from (initiated_by: the parent of the path, as ChangeToProjects.INITIATED_BY keeps it).
 */
public class ProjectChangeAssociationValidator extends DefaultEntityValidator {

	private static ProjectChangeAssociationValidator instance;

	public ProjectChangeAssociationValidator(Entity entity) {
		super(entity);
	}

	public static synchronized ProjectChangeAssociationValidator getInstance() {
		if (instance == null) {
			instance = new ProjectChangeAssociationValidator(Entity.getByName("project_change_association"));
		}
		return instance;
	}

	/**
	 * For an add, refuses a change already linked to the project and notes the side that links
	 * them; reads the ids the handler noted (projectID, changeID, parentName).
	 */
	public void preProcess(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.operation != EntityOperation.ADD) {
			return;
		}
		Long projectId = (Long) apiRequest.getTransientValue("projectID");
		Long changeId = (Long) apiRequest.getTransientValue("changeID");
		Criteria linked = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL));
		if (!DataAccessUtil.getInstance().get("ChangeToProjects", linked).isEmpty()) {
			throw new SDPAPIException(4008);
		}
		eob.put("initiated_by", apiRequest.getTransientValue("parentName"));
	}
}
