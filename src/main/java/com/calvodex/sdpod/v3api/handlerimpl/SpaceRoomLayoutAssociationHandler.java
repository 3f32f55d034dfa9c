/*
 * Handles the many-to-many link between spaces and room layouts when a space is updated.
 * addHistoryForBulkOperation records one "edit" history entry on the space, listing the layout ids
 * being detached or attached. It then runs any queued sub-requests through their own handlers.
 * Errors are collected as failure messages on the request rather than thrown.
 * modifyCriteriaForReferEntityAllowedValues narrows layout choices, during a space update, to the
 * layout already named in the input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handler for sub api of type <code>room_layouts</code>.
 */
public class SpaceRoomLayoutAssociationHandler extends MtoNRelationshipHandlerImpl {

	public SpaceRoomLayoutAssociationHandler(ManyToManyRelationship relationship){
		super(relationship);
	}

	protected void addHistoryForBulkOperation(APIRequest apiRequest, Boolean isAssociation){
		// The request must be a SubApiRequest. The cast is outside the try block, so a mismatch is
		// not turned into a failure message.
		APIRequest.SubApiRequest cloneApiRequest = (APIRequest.SubApiRequest) (apiRequest);
		EntityMessages messages = new EntityMessages();
		try {
			if (cloneApiRequest.getParentRequest().operation.equals(EntityOperation.UPDATE)) {
				EntityBeanObject[] entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
				List<FieldDiff> historyDiffValues = new LinkedList<FieldDiff>();
				// For detaching, a space update that empties room_layouts is recorded as null to
				// null. Otherwise the removed ids run from oldList to "", e.g. [3, 5] to "".
				if (!isAssociation) {
					ArrayList<Object> oldList = new ArrayList<Object>();
					for (EntityBeanObject entityJSON : entityJSONArr) {
						oldList.add(entityJSON.getEntityBeanObject("room_layout").getId());
					}
					if(cloneApiRequest.getParentRequest().inputData.getCurrentBeanObject().getJSONArray("room_layouts").isEmpty()){
						historyDiffValues.add(new FieldDiff("room_layouts",null,null));
					}
					else{
						historyDiffValues.add(new FieldDiff("room_layouts", oldList, ""));
					}
					addRoomLayoutHistoryInSpaceEntity(apiRequest,historyDiffValues);
				}
				// For attaching, the diff runs from "" to the list of new layout ids.
				if (isAssociation) {
					ArrayList<Object> newList = new ArrayList<Object>();
					for (EntityBeanObject entityJSON : entityJSONArr) {
						newList.add(entityJSON.getEntityBeanObject("room_layout").getId());
					}
					historyDiffValues.add(new FieldDiff("room_layouts", "", newList));
					addRoomLayoutHistoryInSpaceEntity(apiRequest,historyDiffValues);
				}
			}
		}
		catch (Exception apiex) {
			messages.addFailure(apiex);
			return;
		}
		finally {
			// The messages are always added to the request's result, even when empty after
			// success.
			apiRequest.er.addMessages(messages);
		}
	}

	private void addRoomLayoutHistoryInSpaceEntity(APIRequest apiRequest, List<FieldDiff> historyDiffValues) throws Exception {
		Entity spaceEntity = Entity.getByName("space");
		SpaceHandler handler = (SpaceHandler)spaceEntity.getHandlerInstance();
		// History is written before the sub-requests run, under the action key "edit" with no
		// description.
		handler.addHistoryForChildEntity("edit",historyDiffValues,apiRequest.navigationInfo,null,"edit");
		if(apiRequest.subRequest != null){
			Iterator resultJSON = apiRequest.subRequest.iterator();
			while(resultJSON.hasNext()){
				APIRequest.SubApiRequest re = (APIRequest.SubApiRequest) resultJSON.next();
				APIHandler handler2 = re.entity.getHandlerInstance();
				handler2.handleAPICall(re);
				// The first failed sub-request stops the loop, and any later ones are not run. The
				// thrown SDPAPIException is caught by addHistoryForBulkOperation and recorded as a
				// failure.
				if(re.er.getFinalStatus() == MessageType.FAILED){
					throw new SDPAPIException(4004);
				}
			}
		}
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField,Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		if(apiRequest.isSubRequest() && "room_layout".equals(referEnt.getName()) && "room_layout".equals(referringField.getName())) {
			APIRequest.SubApiRequest cloneApiRequest = (APIRequest.SubApiRequest) (apiRequest);
			// This applies only when both the parent space request and this sub-request are
			// updates or deletes on the layout link. Additions keep the base criteria.
			if(cloneApiRequest.getParentRequest().operation.equals(EntityOperation.UPDATE) && (apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.DELETE))) {
				// The base criteria are replaced, not ANDed. For example, input {"id": 12} limits
				// allowed values to LAYOUTID 12.
				Criteria existingLayoutsCrit = new Criteria(Column.getColumn("RoomLayoutDefinition", "LAYOUTID"), Long.valueOf(new JSONObject(referEntData).getLong("id")), QueryConstants.EQUAL);
				return existingLayoutsCrit;
			}
		}
		return baseCrit;
	}
}
