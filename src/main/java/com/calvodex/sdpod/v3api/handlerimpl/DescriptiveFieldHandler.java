/*
 * Handles descriptive-field entities by running each inherited step and then passing the
 * entity-specific work to a DescriptiveFieldsUtil looked up by entity name. This covers
 * authorization, building the DataObject, scoping list results and recording history for child
 * entities. For the entity's own history it only computes field diffs, and skips deletes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DescriptiveFieldHandler extends DefaultEntityHandler {

	/**
	 * The map is static, so all instances share it, and each constructor call reloads it. An
	 * entity name with no entry makes the get calls below throw NullPointerException.
	 */
	private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap = null;
	public DescriptiveFieldHandler(Entity entity) throws Exception {
		super(entity);
		descriptiveFieldsMap = DescriptiveFieldsUtil.getDescriptiveFieldsUtils();
	}
	
	 @Override
	    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		 boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		 // fail early if not authorized
		 if(!parentIsAuth)
		 {
			 return false;
		 }
		 // Both the inherited check and the entity-specific check must pass.
		 return descriptiveFieldsMap.get(entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
	 }

	 @Override
	 protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		 DataObject descriptiveFieldDO = super.convertToDO(apiRequest);
		 descriptiveFieldsMap.get(entity.getName()).addDetailsInDO(apiRequest, descriptiveFieldDO);
		 return descriptiveFieldDO;
	 }
	 
	   @Override
	    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		 JSONArray result = super.converToJSONArray(apiRequest, query, listInfo);
		 // The util receives the list that was already converted, together with the query and list
		 // info that produced it.
		 descriptiveFieldsMap.get(entity.getName()).scopeListData(apiRequest, query, listInfo, result);
		 return result;
	   }
	   
	    /**
	     * This does not call the inherited version. It returns null for deletes, and when neither
	     * this entity nor the parent entity in info needs history. Otherwise it returns the
	     * DataObject diff, extended with diffs of HTML fields taken from the two beans.
	     */
	    @Override
	    protected List<FieldDiff> addHistoryForOperation(Object id, 
			String operation, 
			String desc,  
			DataObject newdo, 
			DataObject olddo, 
			NavigationInfo info, 
			EntityBeanObject oldBean, 
			EntityBeanObject newBean) throws Exception
	    {
		List<FieldDiff> historyDiffValues = null;
		// The parent entity is checked only when info is non-null, which keeps a null info from
		// being dereferenced.
		if ((!operation.equals("delete")) && (entity.isHistoryNeeded() || ((info != null) && info.getParentEntity().isHistoryNeeded()))) {
			 historyDiffValues = getDiff(olddo, newdo);
		     getDiffForHtmlField(oldBean, newBean, historyDiffValues);
		}
		return historyDiffValues;
	    }
	    
	    @Override
	    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// History for child entities is handled entirely by the util; the inherited logic is not
		// called.
		descriptiveFieldsMap.get(entity.getName()).handleHistoryForSubEntity(parentId, childEntity, operation, desc, childObj, childDO,entityIDMap);
	    }
}
