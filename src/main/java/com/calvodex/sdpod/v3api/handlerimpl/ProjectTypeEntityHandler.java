/*
 * Adjusts project type handling. On conversion and on edit, a missing description or color is
 * stored as an empty string. A delete request for a type that projects still use flags the type as
 * deleted instead of removing it. A repeat delete of a type that is already flagged and still in
 * use fails with 4001. An unused type is removed by the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

public class ProjectTypeEntityHandler extends CachedEntityHandler {
	
public ProjectTypeEntityHandler(Entity entity) {
		super(entity);
	}

protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
	// Defaults are applied after the parent builds the DataObject, so a type sent without a color
	// gets an empty PROJECTTYPECOLOR instead of null.
	DataObject dobj = super.convertToDO(apiRequest);
	if (dobj.containsTable("ProjectTypeDefinition")) {
			Row rw = dobj.getRow("ProjectTypeDefinition");
			if(rw.get("DESCRIPTION")==null){
				rw.set("DESCRIPTION", "");
			}
			if(rw.get("PROJECTTYPECOLOR")==null){
				rw.set("PROJECTTYPECOLOR", "");
			}
			dobj.updateRow(rw);
		}
	return dobj;
}

protected void updateDOForEdit(APIRequest apiRequest, DataObject inputdobj) throws Exception {
	// Same defaults as convertToDO, applied after the parent, so values it leaves null are
	// replaced too.
	super.updateDOForEdit(apiRequest, inputdobj);
	if (inputdobj.containsTable("ProjectTypeDefinition")) {
		Row rw = inputdobj.getRow("ProjectTypeDefinition");
		if(rw.get("DESCRIPTION")==null){
			rw.set("DESCRIPTION", "");
		}
		if(rw.get("PROJECTTYPECOLOR")==null){
			rw.set("PROJECTTYPECOLOR", "");
		}
		inputdobj.updateRow(rw);
	}
}

/**
 * Empty override, so a call here changes nothing for project types.
 */
protected void markAsDeleted(final Entity entity, final Long[] entityIds) throws SDPAPIException {

}
protected void handleDelete(final DataObject entityDO, final APIRequest apiRequest, final EntityBeanObject entityJSON) throws DataAccessException, Exception {
	// Only the first ProjectTypeDefinition row is considered. The ISDELETED tested is the value
	// loaded before removeAssoProjTypes flagged the type.
	final Iterator itr = entityDO.getRows("ProjectTypeDefinition");
	if (itr.hasNext()) {
		final Row row = (Row) itr.next();
		final Long id = (Long) row.get("PROJECTTYPEID");
		Boolean isAssoToProj = removeAssoProjTypes(id, "ProjectTypeDefinition", "ProjectDetails",new String[]{"PROJECTTYPEID"},new String[]{"PROJECTTYPEID"},"PROJECTTYPEID");
		if(isAssoToProj){
			Boolean isDeleted = (Boolean) row.get("ISDELETED");
        	if(isDeleted){
        		throw new SDPAPIException(4001);
        	}
		}else{
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
	}
}

// Project types still used by projects are flagged as deleted instead of being removed
private Boolean removeAssoProjTypes(final Long id, String baseTableName, String refTableName, String[] baseTableColumns,String[] referencedTableColumns,String idCheckColumnName) throws Exception {
	final Boolean isAsso = false;
	// Reads ProjectTypeDefinition columns for projects whose PROJECTTYPEID equals the id, through
	// a left join. Any match flags the fetched type rows as deleted, writes them back and returns
	// true. The base table must be ProjectTypeDefinition, because that name is fixed in the check
	// and the update.
	final SelectQueryImpl sql = new SelectQueryImpl(new Table(refTableName));
	final Join join = new Join(refTableName, baseTableName, referencedTableColumns, baseTableColumns, Join.LEFT_JOIN);
	sql.addJoin(join);
	final Criteria crit = new Criteria(Column.getColumn(refTableName, idCheckColumnName), (Object) id, QueryConstants.EQUAL);
	sql.setCriteria(crit);
	sql.addSelectColumn(Column.getColumn(baseTableName, "*"));
	final DataObject assoProjTypeDataObject = DataAccessUtil.getInstance().get(sql);
	if (assoProjTypeDataObject.containsTable("ProjectTypeDefinition")) {
		assoProjTypeDataObject.set("ProjectTypeDefinition", "ISDELETED", (Object) true);
		ResourcesUtil.getInstance().update(assoProjTypeDataObject);
		return true;
	}
	return isAsso;
}
}
