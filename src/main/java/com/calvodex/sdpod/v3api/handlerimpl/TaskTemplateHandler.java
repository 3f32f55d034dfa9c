package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;

import java.util.Collections;
import java.util.Iterator;

/**
 * The task templates (task_template, TaskTemplateDetails) and the entities that link them to a
 * module's templates (project_task_template over ProjectTaskTemplate): such an entity extends
 * task_template, and each of its records is a mapping row under its parent template that links an
 * existing template (its "task_template") or a template added with it from the fields given.
 */
public class TaskTemplateHandler extends DefaultEntityHandler
{
	protected static final String TEMPLATE_TABLE = "TaskTemplateDetails";

	/** Whether the entity is a module's link to the templates rather than task_template itself. */
	protected final boolean isAssociationOperation;

	public TaskTemplateHandler(Entity entity)
	{
		super(entity);
		isAssociationOperation = !entity.getName().equals("task_template");
	}

	/**
	 * A link's rows: the template's row first (a new one under its own id, or the linked one as
	 * stored), then the mapping row that refers to it, put under its parent template.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject given = super.convertToDO(apiRequest);
		if(!isAssociationOperation || apiRequest.operation != EntityOperation.ADD){
			return given;
		}
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Row mapping = given.getFirstRow(entity.getIdentifierField().getTableName());
		Row fields = given.getFirstRow(TEMPLATE_TABLE);
		Row template;
		if(bean.isNull("task_template")){
			template = new Row(TEMPLATE_TABLE);
			for(String column : fields == null ? Collections.<String>emptyList() : fields.getColumns()){
				if(!TaskTemplateUtil.TEMPLATEID.equals(column) && fields.get(column) != null){
					template.set(column, fields.get(column));
				}
			}
			mapping.set(TaskTemplateUtil.TEMPLATEID, template.get(TaskTemplateUtil.TEMPLATEID));
		}
		else{
			Long templateId = bean.getEntityBeanObject("task_template").getId();
			template = DataAccess.get(TEMPLATE_TABLE, new Criteria(Column.getColumn(TEMPLATE_TABLE, TaskTemplateUtil.TEMPLATEID), templateId, QueryConstants.EQUAL)).getFirstRow(TEMPLATE_TABLE);
		}
		DataObject dob = DataAccess.constructDataObject();
		dob.addRow(template);
		dob.addRow(mapping);
		handleTemplateAssociation(dob, apiRequest.navigationInfo, bean);
		dob.updateRow(template);
		return dob;
	}

	/**
	 * Puts the mapping row under its parent template (the path's parent, else the one the record
	 * names) and gives the template its index there.
	 */
	protected void handleTemplateAssociation(DataObject dob, NavigationInfo info, EntityBeanObject currentBean) throws Exception
	{
		Field parentField = EntityFields.getFieldByName(entity, getParentTemplateFieldName(currentBean));
		Long parentId = null;
		if(info != null && info.getParentEntity() != null && info.getParentEntity().getName().equals(parentField.getRefEntityName())){
			parentId = info.getParentId();
		}
		else if(!currentBean.isNull(parentField.getName())){
			parentId = currentBean.getEntityBeanObject(parentField.getName()).getId();
		}
		if(parentId == null){
			return;
		}
		dob.set(parentField.getTableName(), parentField.getColumnName(), parentId);
		dob.set(TEMPLATE_TABLE, TaskTemplateUtil.TASKINDEX, getNextTaskIndex(parentField.getRefEntity(), parentId));
	}

	/**
	 * The field of the link that names its parent template: the module's template
	 * (project_task_template under project_template).
	 */
	public String getParentTemplateFieldName(EntityBeanObject bean)
	{
		return entity.getName().replace("_task", "");
	}

	/**
	 * One past the highest index of the templates linked under that parent template.
	 */
	protected Long getNextTaskIndex(Entity parentEntity, Long templateId) throws Exception
	{
		String mappingTable = entity.getIdentifierField().getTableName();
		Field parentField = null;
		for(Field field : entity.getFields()){
			if(parentEntity.getName().equals(field.getRefEntityName()) && mappingTable.equals(field.getTableName())){
				parentField = field;
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(mappingTable));
		query.addJoin(new Join(mappingTable, TEMPLATE_TABLE, new String[]{TaskTemplateUtil.TEMPLATEID}, new String[]{TaskTemplateUtil.TEMPLATEID}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(mappingTable, entity.getIdentifierField().getColumnName()));
		query.addSelectColumn(Column.getColumn(TEMPLATE_TABLE, TaskTemplateUtil.TEMPLATEID));
		query.addSelectColumn(Column.getColumn(TEMPLATE_TABLE, TaskTemplateUtil.TASKINDEX));
		query.setCriteria(new Criteria(Column.getColumn(mappingTable, parentField.getColumnName()), templateId, QueryConstants.EQUAL));
		long max = 0;
		Iterator<Row> rows = DataAccess.get(query).getRows(TEMPLATE_TABLE);
		while(rows.hasNext()){
			Object index = rows.next().get(TaskTemplateUtil.TASKINDEX);
			if(index != null){
				max = Math.max(max, ((Number) index).longValue());
			}
		}
		return max + 1;
	}

	/**
	 * The column of a table beside the entity's that refers to the entity's row (its
	 * identifier's column, unless a link keeps it under another name).
	 */
	public String getParentColumnName(Field identifierField, String parentTable, String childTable)
	{
		return identifierField.getColumnName();
	}

	/**
	 * The inline images of the record's fields, removed with it; a link keeps none of its own
	 * (they are its template's).
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception
	{
		if(!isAssociationOperation){
			deleteHTMLContent(id, APIContext.getAPIRequest());
		}
	}

	/**
	 * The images of the added record's description, made permanent once its rows are written.
	 */
	@Override
	protected EntityBeanObject addEntity(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		EntityBeanObject result = super.addEntity(apiRequest, bean);
		processInlineMediaFiles(bean, result.getId(), getEntityDO(result.getId()), apiRequest, null);
		return get(result.getId());
	}

	/**
	 * A link removes its mapping row and the dependencies stored against it; a template, the
	 * dependencies of its links (its links go with it) and its files.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		Long id = entityJSON.getId();
		markAssociatedFilesAsDeleted(id, entity);
		if(isAssociationOperation){
			TaskTemplateUtil.getInstance().deleteTemplateDependencies(id);
			Field identifier = entity.getIdentifierField();
			DataAccess.delete(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), id, QueryConstants.EQUAL));
			return;
		}
		TaskTemplateUtil.getInstance().deleteTemplateDependencies(new Long[]{id});
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
