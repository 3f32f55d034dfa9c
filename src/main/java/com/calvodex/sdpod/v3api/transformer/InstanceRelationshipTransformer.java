/*
 * Rewrites relationship instance records relative to the side of the relationship the request
 * navigated from. After the parent transformation, external requests with navigation info get an
 * association_type carrying the type's name or inverse name. The field for the navigated-from side
 * is removed, and a partial module record for the other side's module is put into the remaining
 * side field's "entity". For history requests, the source and destination field values skip value
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstanceRelationshipTransformer extends DefaultEntityTransformer
{
	private static final Logger LOGGER = Logger.getLogger(InstanceRelationshipTransformer.class.getName());
	
	public InstanceRelationshipTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Internal requests keep the parent's output unchanged.
		if(apiRequest.isInternalReq)
		{
			return;
		}
		if (navInfo != null) 
		{
			ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(navInfo.getRefField());// asset module relationship asset->request / request->asset
			Long moduleID = null;
			AssociationTypeBean associationTypeBean = null;
			// The record's own relationship_type is used only when it has an id, and is then
			// removed because association_type replaces it; otherwise the relationship's default
			// type is used.
			if (entityJSON.has("relationship_type") && entityJSON.optJSONObject("relationship_type") != null && entityJSON.optJSONObject("relationship_type").has("id") ) 
			{
				associationTypeBean = (AssociationTypeBean) entityJSON.optJSONObject("relationship_type");
				entityJSON.remove("relationship_type");
			} 
			else 
			{
				associationTypeBean = bean.getAssociationType();
			}
			Boolean fromSource = AssociationUtil.getInstance().isSource(bean,navInfo.getRefField());// source -> dest / dest -> source
			String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
			String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);
			if(AssociationUtil.getInstance().isCustomAssociation(bean))//for custom relation both the side its same object so fromSource will be true
			{
				// Both sides of a custom relationship share one module, so the side is decided by
				// the record itself; with parent 10, a source id of 12 sets fromSource to false,
				// while a source id of 10 or a missing one (0) keeps the earlier result.
				Long sourceInstanceID = navInfo.getParentId();
				if(entityJSON.optJSONObject(sourceFieldName) != null && entityJSON.optJSONObject(sourceFieldName).optLong("id") != 0)
				{
					if(!sourceInstanceID.equals(entityJSON.optJSONObject(sourceFieldName).optLong("id")))
					{
						fromSource = false;
					}
				}
			}
			// From the destination side, the other side is the source module and the type is shown
			// by its inverse name.
			if (!fromSource)
			{
				moduleID = bean.getSourceModuleID();
				entityJSON.put("association_type", new JSONObject()
																						.put("name", associationTypeBean.getInverseName()) // for destination association type turn inverse
																						.put("id", associationTypeBean.getId()));
			}
			else
			{
				moduleID = bean.getDestinationModuleID();
				entityJSON.put("association_type", new JSONObject()
																						.put("name", associationTypeBean.getName()) // from the source and type as normal turn normal
																						.put("id", associationTypeBean.getId()));
			}
			// move records from destination-> entity / source-> entity into source / destination -> entity.. ( inverse the context of relationship)
			JSONObject partialModuleData = getRefEntityPartialData(Entity.getByName("module"), moduleID);
			// With fromSource true, the source field (the parent) is removed and the destination
			// field receives the destination module data; the reverse holds otherwise.
			entityJSON.remove(fromSource ? sourceFieldName : destinationFieldName);// remove destination / source
			// getJSONObject throws when the remaining side field is absent or not an object.
			entityJSON.getJSONObject(fromSource ? destinationFieldName : sourceFieldName).put("entity",partialModuleData); // put the destination/source into source/destination.entity
			//results in removal of the source/destination from the EB and puts the partialBean of model in destination.entity 
		}
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception 
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		String sourceFieldName = AssociationUtil.getInstance().getSourceFieldName(entity);
		String destinationFieldName = AssociationUtil.getInstance().getDestinationFieldName(entity);

		// In history requests, source and destination values are returned raw; other fields still
		// go through the parent.
		if(apiRequest != null && "history".equals(apiRequest.convenienceOperationName) && (sourceFieldName.equals(field.getName()) || destinationFieldName.equals(field.getName())))
		{
			return value;
		}
		return super.getTransformedValue(field,value,listInfo);
	}
	
}
