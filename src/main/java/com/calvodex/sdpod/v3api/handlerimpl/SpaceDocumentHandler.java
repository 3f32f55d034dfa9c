/*
 * Records space history for changes to space documents and their attachments.
 * addHistoryForOperation builds the diff list from the overridden getDiff, which drops
 * last_updated_by and last_updated_time, plus the HTML-field diffs. propagateHistoryToParent then
 * forwards that list to the space handler, keyed by document id. preHookForChildHistory writes a
 * separate attachment entry, using the space id found from the navigation path.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handler for sub api of type <code>space_documents</code>.
 */
public class SpaceDocumentHandler extends DefaultEntityHandler {
	public SpaceDocumentHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		Entity entity = Entity.getByName("space");
		SpaceHandler handler = (SpaceHandler) entity.getHandlerInstance();

		// Add and delete discard the computed diffs and record only the document id, so the
		// history below is always written for them.
		if ("add".equals(operation) || "delete".equals(operation)) {
			historyDiffValues = new LinkedList<FieldDiff>();
			historyDiffValues.add(new FieldDiff("space_documents", "",
					"" + id));
		} else {
			// For edits, the document id is appended only when a real field changed. Because the
			// audit columns are filtered out in getDiff, an edit touching only them leaves no
			// history.
			if (!historyDiffValues.isEmpty()) {
				historyDiffValues.add(new FieldDiff("space_documents", "",
						"" + id));
			}
			desc = id.toString();
		}
		if (!historyDiffValues.isEmpty()) {
			handler.addHistoryForChildEntity(operation, historyDiffValues, info, desc,
					"space_document_" + operation);
		}
	}

	// Includes the diffs of HTML fields in the history
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// getDiff here is this class's override, so the audit columns are already removed before
		// the HTML diffs are appended to the same list.
		List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
		getDiffForHtmlField(oldBean, newBean, historyDiffValues);

		return historyDiffValues;
	}

	protected void preHookForChildHistory(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The attachment name comes from the first SDeskAttachment row of the child data object.
		Row attachRow = childDO.getFirstRow("SDeskAttachment");
		String attachmentName = (String) attachRow.get("ATTACHMENTNAME");
		Entity spaceEntity = Entity.getByName("space");
		SpaceHandler handler = (SpaceHandler) spaceEntity.getHandlerInstance();
		List<FieldDiff> diffValues = new LinkedList<FieldDiff>();
		// An attachment edit is logged as an add, so the action key becomes
		// "space_document_attachment_add". It is skipped entirely when nothing changed.
		if (operation.equals("edit")) {
			operation = "add";
			if (historyDiffValues.isEmpty()) {
				return;
			}
		}
		if ("add".equals(operation) || "delete".equals(operation)) {
			diffValues.add(new FieldDiff("name", "", attachmentName));
		}
		// The space id comes from the grandparent in the navigation path when one exists.
		// Otherwise SpaceUtil resolves it from the parent document id.
		NavigationInfo navigationInfo = new NavigationInfo(spaceEntity, (info.getGrandParentInfo() == null
				? SpaceUtil.getSpaceIdForDocument(info.getParentId()) : info.getGrandParentInfo().getParentId()),
				EntityFields.getFieldByName(spaceEntity, "space_documents"), null);
		// The parent id is the document id; without it nothing is recorded.
		if (info.getParentId() != null) {
			diffValues.add(new FieldDiff("space_documents", "", info.getParentId().toString()));
			handler.addHistoryForChildEntity(operation, diffValues, navigationInfo, desc,
					"space_document_attachment_" + operation);
		}
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffList = super.getDiff(olddo, newdo);
		List<FieldDiff> returnList = new ArrayList<FieldDiff>();
		for (FieldDiff diff : diffList) {
			// The comparison ignores case, so "LAST_UPDATED_TIME" is dropped too.
			if (!diff.getFieldOrColName().equalsIgnoreCase("last_updated_by")
					&& !diff.getFieldOrColName().equalsIgnoreCase("last_updated_time")) {
				returnList.add(diff);
			}
		}
		return returnList;
	}

}
