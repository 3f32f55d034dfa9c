/*
 * On add and edit, copies column 1 of the EscalateToMediator row into column 5 of SLAEscalation
 * or, failing that, column 6 of NotificationContent. SLAEscalation wins when both tables are
 * present. On edit, if there is no mediator, the NotificationContent column is cleared.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EscalateToHandler extends CachedEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(EscalateToHandler.class.getName());

	public EscalateToHandler(Entity entity) {
		super(entity);

	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// On add, if SLAEscalation is present, an empty mediator row is created so the copy step
		// below has a row to read. Without SLAEscalation, nothing is added and only a log line is
		// written.
		if (!dobj.containsTable("EscalateToMediator")) {
			if (dobj.containsTable("SLAEscalation")) {
				dobj.addRow(new Row("EscalateToMediator"));
			} else {
				LOGGER.log(Level.INFO, "row not present for this table");
			}
		}
		if (dobj.containsTable("EscalateToMediator")) {
			if (dobj.containsTable("SLAEscalation")) {
				dobj.set("SLAEscalation", 5, dobj.getFirstValue("EscalateToMediator", 1));
			} else if (dobj.containsTable("NotificationContent")) {
				dobj.set("NotificationContent", 6, dobj.getFirstValue("EscalateToMediator", 1));
			}
		}
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		if (dobj.containsTable("EscalateToMediator")) {
			if (dobj.containsTable("SLAEscalation")) {
				dobj.set("SLAEscalation", 5, dobj.getFirstValue("EscalateToMediator", 1));
			} else if (dobj.containsTable("NotificationContent")) {
				dobj.set("NotificationContent", 6, dobj.getFirstValue("EscalateToMediator", 1));
			}
		} else {
			// Only the edit path clears column 6 when the mediator is missing, and it leaves
			// SLAEscalation untouched.
			if (dobj.containsTable("NotificationContent")) {
				dobj.set("NotificationContent", 6, null);
			}
		}
	}
}
