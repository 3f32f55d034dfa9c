/*
 * Serves request template checklist links. When the service catalog module is off, the list query
 * is rebuilt over RequestTemplate_List left-joined to RequestTemplate_Checklist and restricted to
 * non-catalog templates. Otherwise the parent class's query is kept. System log entries for adding
 * or removing a link name the checklist and the template, and the template name is looked up when
 * the result lacks it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReqTemplateChecklistHandler extends CachedEntityHandler {
	
	private static Logger logger = Logger.getLogger(ReqTemplateChecklistHandler.class.getName());
	
	public ReqTemplateChecklistHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
			// The parent class's query is replaced here, so any joins or criteria it built are
			// dropped.
			query = new SelectQueryImpl(new Table("RequestTemplate_List", "RequestTemplate_List"));
			query.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));
			query.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));
			// The left join keeps templates that have no checklist, and their checklist columns
			// come back null.
			Join join = new Join("RequestTemplate_List", "RequestTemplate_Checklist", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" },Join.LEFT_JOIN);
			query.addJoin(join);
			Criteria crit=new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL);
			query.setCriteria(crit);
		}
		return query;
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		StringBuilder syslogMsg = new StringBuilder();
		HashMap<String,String> sysLogInfo =super.getSysLogInfo(resultJSON, operation, fieldDiff);
		try {
			sysLogInfo.put("sub_module", "Checklist Association");
			syslogMsg.append("Checklist '"+resultJSON.getJSONObject("checklist").getString("name")+"'"+" (Id:"+resultJSON.getJSONObject("checklist").getString("id")+")");
			if(EntityOperation.ADD.equals(operation)){
				syslogMsg.append(" added to template '");
			}else if(EntityOperation.DELETE.equals(operation)){
				syslogMsg.append(" removed from template '");
			}
			// optJSONObject returns null when "template" is absent, so has() would throw, and the
			// catch below handles that.
			if(resultJSON.optJSONObject("template").has("name")) {
				syslogMsg.append(resultJSON.optJSONObject("template").optString("name"));
			}else{
				// A null name from the lookup becomes an empty pair of quotes.
				String template = WOTemplateUtil.getInstance().getTemplateName(resultJSON.optJSONObject("template").optLong("id"));
				syslogMsg.append(template == null ? "": template);
			}
			syslogMsg.append("'")
					.append(" (Id:"+resultJSON.optJSONObject("template").opt("id")+")");
			sysLogInfo.put("message",syslogMsg.toString());
		} catch (Exception ex) {
			LOGGER.log(
					Level.SEVERE, "Error while getting system log info for checklist template association/dissociation" ,
					ex);
		}
		return sysLogInfo;
	}
	

}
