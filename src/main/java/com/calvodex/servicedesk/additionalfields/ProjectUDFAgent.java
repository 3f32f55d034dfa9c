/*
 * Adds project-specific rules to the default field agent. Field requests are refused with error
 * 7001 while the Projects module is disabled. Option names longer than 50 characters are refused
 * on plain add and update. After an option is marked as deleted, its value is cleared from every
 * project template that still holds it. The old option bean supplies both the value and the
 * template column through the current API request.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectUDFAgent extends DefaultUDFAgent {
	
	private static final Logger LOGGER = Logger.getLogger(ProjectUDFAgent.class.getName());

	@Override
	public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		super.fieldsAuthorization(info, eob, apiRequest);
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			throw new SDPAPIException(7001);
		}
	}
	
	@Override
	public void optionsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		super.optionsAuthorization(info, eob, apiRequest);
		// Requests that carry a convenience operation name skip the length check, as do operations
		// other than add and update.
		if (((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) && (apiRequest.convenienceOperationName == null)) {
			// Option names are limited to 50 characters
			if (eob!=null && !eob.isNull("name") && ((String) eob.get("name")).length() > 50) {
				throw new SDPAPIException(4001, "name");
			}
		}
	}
	public void optionsPostDBOperations(EntityEvent event) {
		EventType eventType = event.getType();
		try {
			// A failure is logged at warning level with the event type and the exception and is not rethrown,
			// so the option change itself still stands.
			AuthInfo info = APIContext.getAPIRequest().authInfo;			
			if(EventType.MARKED_AS_DELETED.equals(eventType)) {
				// Nothing is cleared when the request has no old bean or the old option had no
				// name.
				if (info!=null && info.oldBean!=null) {
					EntityBeanObject oldBean = info.oldBean;
					if (oldBean.has("name") && oldBean.get("name")!=null) {
						String optionValue = (String)oldBean.get("name");
						String colName = (String)oldBean.get("column_name");
						// Clear the deleted option value from every project template that uses it
						SelectQuery query = new SelectQueryImpl(new Table("ProjectTemplate_Fields"));
						query.addSelectColumn(Column.getColumn("ProjectTemplate_Fields", "PROJECTTEMPLATEID"));
						// The column_name from the old bean picks the template column to match and
						// clear.
						Criteria cri = new Criteria(Column.getColumn("ProjectTemplate_Fields", colName),optionValue, QueryConstants.EQUAL);
						query.setCriteria(cri);
						// The template IDs that hold the deleted value are selected in a subquery.
						// The update then sets that column to null for all of them in a single
						// statement.
						DerivedColumn dColumn = new DerivedColumn("PROJECTTEMPLATEID", query);
						UpdateQuery updateUdf = new UpdateQueryImpl("ProjectTemplate_Fields");
						updateUdf.setCriteria(new Criteria(Column.getColumn("ProjectTemplate_Fields", "PROJECTTEMPLATEID"), dColumn, QueryConstants.IN));
						updateUdf.setUpdateColumn(colName, null);
						DataAccessUtil.getInstance().update(updateUdf);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while performing post operation after UDF Option Change operation [" + eventType.name() + "].", e);
		}
    }
	
	public ProjectUDFAgent(String category) {
		super(category);
	}

}
