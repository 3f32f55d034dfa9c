/*
 * Handles project types. Authorization is limited to allowed_values requests or web-client
 * requests, unless the request is an import or skips authorization. Deleting a type, or editing it
 * to inactive, clears PROJECTTYPEID on every project template that references it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;

public class ProjectTypeHandler extends ProjectTypeEntityHandler
{
	public ProjectTypeHandler(Entity entity)
	{
		super(entity);
	}

  
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception{
		if(!apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization){

			// Import requests and those that skip authorization are always allowed. Other requests
			// go to the base check only for allowed_values or the web client, and are denied
			// otherwise.
			return "allowed_values".equals(apiRequest.convenienceOperationName) || SDPAPIUtil.fromWebClient(apiRequest) ? super.isAuthorized(info,definedRoles,eob,apiRequest):false;
		}
	return true;
	}

	protected void markAsDeleted(Entity entity,Long[] ids, List<APIRequest> reqList)throws SDPAPIException{
		try
		{
			super.markAsDeleted(entity,ids, reqList);
			// After the delete, project templates that pointed at any of the deleted ids have their type cleared.
			for (Long id : ids)
			{
				updateTemplateType(id);
			}
		}
		catch (SDPAPIException sdpex)
		{
			// SDPAPIException is rethrown unchanged, while any other failure, including one from
			// clearing template types, becomes error 4004.
			throw sdpex;
		}
		catch (Exception e)
		{
			throw new SDPAPIException(4004);
		}
	}
	/**
	 * A single update sets PROJECTTYPEID to null on every ProjectTemplate row that has this type
	 * id.
	 */
	private void updateTemplateType(Long typeID) throws Exception
	{			
		UpdateQueryImpl sql = new UpdateQueryImpl("ProjectTemplate");
		sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplate","PROJECTTYPEID"),typeID,QueryConstants.EQUAL));
		sql.setUpdateColumn("PROJECTTYPEID", null);
		ResourcesUtil.getInstance().update(sql);
	}

	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj)throws Exception{
		EntityBeanObject curObj=apiRequest.inputData.getCurrentBeanObject();
		// When the edit turns the type from active to inactive (old bean compared with current),
		// templates are cleared before the base edit runs. The id is read from the bean as a
		// String.
		if(ProjectUtil.getInstance().isEntityMadeInactive(apiRequest.authInfo.oldBean,curObj)){
			updateTemplateType(Long.valueOf((String) curObj.get("id")));
		}
		super.updateDOForEdit(apiRequest,dobj);

	}
}
