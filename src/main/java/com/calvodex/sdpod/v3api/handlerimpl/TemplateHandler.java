/*
 * Serves API requests for template entities and keeps their module's template rules. Reads, list
 * queries and id checks are narrowed to the module the template entity belongs to. The convenience
 * operations default, mark_default, enable, disable and copy_template are authorized through
 * TemplateActions. The first is answered directly; the next three are turned into ordinary edits,
 * and copy_template into nested ADD requests. Whenever input sets is_default to true, the default
 * flag is cleared on the module's other templates, and turning is_default off on the current
 * default is refused.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.TemplateUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateHandler extends CachedEntityHandler
{

	public TemplateHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The entity the templates are for: the module of the path or of the template. A handler of
	 * templates of one entity names it; a module that can not be read fails the request (4000).
	 */
	public String getEntityNameForTemplate() throws SDPAPIException {
		try {
			// SDPAPIException passes through unchanged so its own code (such as 4007) survives;
			// any other exception is rewrapped with its message and code 4000.
			return getTemplatingEntityName();
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(e.getMessage(), 4000);
		}
	}

	/**
	 * The module name comes from one of two places, tried in order. If the path's parent entity is
	 * "module", the parent id is looked up. Otherwise the "module" object of the request's current
	 * bean is used. When that object carries only an id, the stored module is fetched and merged
	 * in to get its name. If there is no module object, the request fails with 4007.
	 */
	public String getTemplatingEntityName() throws SDPAPIException, Exception {
		NavigationInfo navInfo=APIContext.getNavigationInfo();
		if(navInfo.getParentEntity().getName().equals("module"))
		{
			return CustomModuleUtil.getModuleDetails(navInfo.getParentId()).getName();
		}
		EntityBeanObject module=APIContext.getAPIRequest().inputData.getCurrentBeanObject().getEntityBeanObject("module");
		if(module != null)
		{
			if(module.optString("name").isEmpty())
			{
				module.merge(SDPAPIUtil.getEntityBeanObject("module",module.getId()));
			}
			return module.optString("name");
		}
		else
		{
			throw new SDPAPIException("common.api.entityID.missing",4007);
		}
	}

	
	protected Entity getTemplatingEntity() throws Exception
	{
		// Looks up the entity whose name equals the template module's name, so that name must also
		// resolve through Entity.getByName.
		return Entity.getByName(getEntityNameForTemplate());
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		// The base authorization runs first, and a false result there ends the check. Only enable,
		// disable and mark_default, plus any request whose original operation is DELETE, then get
		// the write-protect checks.
		if(!super.isAuthorized(info,definedRoles,eob,apiRequest))
		{
			return false;
		}
		else
		{
			String operationName=info.operationName;
			if(Arrays.asList("enable","disable","mark_default").contains(operationName))
			{
				// valueOf works because each TemplateActions constant is named exactly like its
				// operation string. A false result denies the request, and a thrown
				// SDPAPIException carries a more specific message.
				return TemplateActions.valueOf(operationName).checkWriteProtect(eob);
			}
			else if(info.originalEntityOperation==EntityOperation.DELETE)
			{
				return TemplateActions.delete.checkWriteProtect(eob);
			}
		}
		return true;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName=apiRequest.convenienceOperationName;
		// "default" and "copy_template" are authorized here too, but TemplateActions has no entry
		// for them, so they pass on the base check alone. The bean is loaded only when the request
		// has an entity id, so eob is null otherwise.
		if(Arrays.asList("default","mark_default","enable","disable","copy_template").contains(operationName))
		{
			EntityBeanObject eob=null;
			if(apiRequest.entityId != null)
			{
				eob=EntityBeanUtil.getTempObject(entity,apiRequest.entityId);
			}
			AuthInfo authInfo=new AuthInfo(entity, apiRequest.operation, false);
			authInfo.operationName=operationName;
			if(!isAuthorized(authInfo, null, eob, apiRequest))
			{
				throw new SDPAPIException(4002);
			}
			if ("default".equals(operationName)) 
			{
				// Answers with the module's current default template and changes nothing.
				return TemplateUtil.getDefaultTemplate(entity, getEntityNameForTemplate());
			} 
			else if ("mark_default".equals(operationName)) 
			{
				// Each state change is rewritten as an edit of one field. enable sends
				// deleted:false, disable sends deleted:true, and mark_default sends
				// is_default:true.
				return handleCustomEditOperation(apiRequest,new JSONObject("{is_default:true}"));
			}
			else if ("enable".equals(operationName)) 
			{
				return handleCustomEditOperation(apiRequest, new JSONObject("{deleted:false}"));
			} 
			else if ("disable".equals(operationName)) 
			{
				return handleCustomEditOperation(apiRequest, new JSONObject("{deleted:true}"));
			}
			else if ("copy_template".equals(operationName)) 
			{
				return copyTemplate(apiRequest);
			}
		}
		return super.handleOperation(apiRequest);
	}

	private APIResult handleCustomEditOperation(APIRequest apiRequest,JSONObject inputData) throws Exception {
		// Clearing the convenience name and replacing the input makes edit treat the request as a
		// plain edit of that one field. The result is then built from apiRequest.er as edit left
		// it.
		apiRequest.convenienceOperationName=null;
		apiRequest.inputData=new InputData(inputData, entity, apiRequest.entityId,true);
		edit(apiRequest);
		return new APIResult(apiRequest.er);
	}

	protected APIResult copyTemplate(APIRequest apiRequest) throws Exception {

		// The source template must exist; otherwise the request fails with 4004. Every copy is
		// made inside the one transaction begun below. If any copy throws, commitTxn is skipped,
		// while endTxn still runs in the finally block.
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse(entity.getName());

		EntityBeanObject sourceTemplate = SDPAPIUtil.getEntityBeanObject(entity.getName(),apiRequest.entityId);
		if(sourceTemplate!=null)
		{
			JSONObject inputJSON=apiRequest.inputData.getInputJSON();
			if (inputJSON != null) 
			{
				// Options live under the "copy_template" key. If that key is absent, inputJSON
				// becomes null and every option takes its default.
				inputJSON = inputJSON.optJSONObject("copy_template");
			}
			
			apiRequest.beginTxn();
			try
			{
				copyTemplateHandling(sourceTemplate,inputJSON,er);
				apiRequest.commitTxn();
			}
			finally
			{
				apiRequest.endTxn();
			}
			return new APIResult(er);
		}
		else
		{
			throw new SDPAPIException("api.common.template.error.getfailed", 4004);
		}
	}

	protected void copyTemplateHandling(EntityBeanObject sourceTemplate,JSONObject inputJSON,EntityOrRelationshipResponse er) throws Exception {

		// Without number_of_copies, exactly one copy is made. With number_of_copies 3, the loop
		// runs for copyNo 1, 2 and 3. A value of 0, a negative value or a non-number (optInt gives
		// 0) makes no copies and leaves er untouched.
		Integer copies = (inputJSON!=null && inputJSON.has("number_of_copies"))? inputJSON.optInt("number_of_copies"):1;
		for (int i = 0; i < copies; i++)
		{
			EntityMessages em=new EntityMessages();
			try
			{
				// copyNo stays null when number_of_copies was not given, so the copy's name gets
				// no numeric suffix.
				Integer copyNo = (inputJSON!=null && inputJSON.has("number_of_copies")) ? Integer.valueOf(i+1):null;

				boolean isTemplateBean = sourceTemplate instanceof TemplateBean;
				// Both branches work on a clone rather than on sourceTemplate itself, because
				// getInputDataForCopyTemplate removes and renames fields in place. The
				// TemplateBean path passes 0 for a missing copy number, and
				// constructInputForCopyTemplate turns 0 back into null.
				EntityBeanObject template = isTemplateBean ? constructInputForCopyTemplate((TemplateBean) sourceTemplate, inputJSON, copyNo == null ? 0 : copyNo)
						: getInputDataForCopyTemplate((EntityBeanObject) sourceTemplate.clone(), inputJSON, copyNo);

				NavigationInfo navInfo=SDPAPIUtil.getNavigationInfo(entity.getPath());
				// Each copy is added through a fresh ADD request on the entity's own path with no
				// id. beginNewTxn is switched off so the add runs within the transaction
				// copyTemplate opened.
				APIRequest req = APIRequest.getInstance(new InputData(template, entity, null), navInfo, false, EntityOperation.ADD, false, null);
				req.beginNewTxn=false;
				if(isTemplateBean)
				{
					copyTemplatePreHandling(req, inputJSON, (TemplateBean) sourceTemplate, (TemplateBean) template);
				}
				else
				{
					templateCopyPreHandling(req, inputJSON, sourceTemplate, template);
				}
				APIResult resultAdd=SDPAPIUtil.getAPIResultForAPIRequest(entity, req);
				// On failure the message is the localized prefix followed by every message text.
				// The error code ends up as the code of the last message, or 4001 when there are
				// none. The display names of the failing fields are attached. Throwing here stops
				// any remaining copies.
				if(resultAdd.er.getFinalStatus() != MessageType.SUCCESS)
				{
					String msgString= SDResourceBundle.getI18nMsg("copy.template.failure.msg") + " ";
					int errorCode = 4001;

					//collects the display names of the fields that failed, for the error message
					List<String> errorFields = new ArrayList<>();

					for(EntityMessages msgs:resultAdd.er.getMessages())
					{
						for(Message msg:msgs.getMessages())
						{
							errorCode = msg.getErrorCode();
							String message = msg.getMessageJSON().optString("message");
							errorFields.addAll(SDPAPIUtil.getMessageFieldDisplayNames(msg,entity));
							msgString += message + " ";
						}
					}
					throw new SDPAPIException(msgString,errorCode,errorFields);
				}
				er.setData(resultAdd.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName()));
				if(isTemplateBean)
				{
					Long addedId = resultAdd.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName()).getLong("id");
					// Post-handling receives the newly added copy read back by its new id, not the
					// input that was sent.
					copyTemplatePostHandling(SDPAPIUtil.getEntityBeanObject(entity.getName(), addedId), (TemplateBean) sourceTemplate, (TemplateBean) template, req);
				}
				resultAdd.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName());
			}
			finally
			{
				er.addMessages(em);
			}
		}
	}

	protected EntityBeanObject getInputDataForCopyTemplate(EntityBeanObject template,JSONObject inputData,Integer copyNo)
	{
		// Removing these keys means the add neither reuses the source's id or audit values nor
		// carries over its is_default or deleted values.
		String[] removeFields = {"id","created_time","created_by","is_default","deleted"};

		for (String field : removeFields)
		{
			template.remove(field);
		}

		// getJSONArray throws if the template has no "layouts" array. Each layout loses its id and
		// its template back-reference so it is created anew with the copy.
		JSONArray layouts = template.getJSONArray("layouts");
		for(int lauoutIndex=0;lauoutIndex<layouts.length();lauoutIndex++)
		{
			layouts.getJSONObject(lauoutIndex).remove("id");
			layouts.getJSONObject(lauoutIndex).remove("template");
		}

		// isNull is true both for a missing key and for an explicit null, and either case falls
		// back to the generated name. For example, "Incident" becomes "Incident_copy_<millis>",
		// and with copyNo 2 it becomes "Incident_copy_<millis>_2".
		if(inputData!=null && !inputData.isNull("copy_template_name"))
		{
			template.put("name",inputData.optString("copy_template_name"));
		}
		else
		{
			template.put("name",template.getString("name")+"_copy_"+System.currentTimeMillis());
		}
		if(copyNo != null)
		{
			template.put("name", template.optString("name")+"_"+copyNo);
		}
		return template;
	}

	public void templateCopyPreHandling(APIRequest req,JSONObject inputJSON,EntityBeanObject sourceTemplate,EntityBeanObject template) throws Exception
	{
		// The base pre-handling only marks the nested add request with the transient value
		// isCopyTemplate = "true"; subclasses can add more.
		req.setTransientValue("isCopyTemplate", "true"); //No I18N
	}

	/**
	 * The input of one copy of a template bean (copyNumber 0 when no number of copies was asked):
	 * the source's copy as getInputDataForCopyTemplate makes it.
	 */
	protected TemplateBean constructInputForCopyTemplate(TemplateBean sourceTemplateBean, JSONObject copyInput, int copyNumber) throws Exception
	{
		return (TemplateBean) getInputDataForCopyTemplate((EntityBeanObject) sourceTemplateBean.clone(), copyInput, copyNumber > 0 ? Integer.valueOf(copyNumber) : null);
	}

	protected void copyTemplatePreHandling(APIRequest req, JSONObject copyInput, TemplateBean sourceTemplateBean, TemplateBean templateBean) throws Exception
	{
		// For TemplateBean sources, the default hook just reuses the generic pre-handling.
		templateCopyPreHandling(req, copyInput, sourceTemplateBean, templateBean);
	}

	/**
	 * Runs in the copy's transaction once the copy (currentTemplate, as read back) is added.
	 */
	protected void copyTemplatePostHandling(JSONObject currentTemplate, TemplateBean sourceTemplate, TemplateBean addedTemplate, APIRequest req) throws Exception
	{
	}
	
	@Override
	public boolean isValidEntity(Long[] ids) throws Exception {

		// The ids count as valid only if every one of them is found within the template's module.
		// The row count must equal ids.length, so a repeated id fails the check: {5,5} matches one
		// row, and 1 ≠ 2.
		Field idField = EntityFields.getIdentifierField(entity);
		String table = idField.getTableName();
		String columnName = idField.getColumnName();

		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		Column column = Column.getColumn(table, columnName);
		sq.addSelectColumn(column);
		Criteria crit = new Criteria(column, ids, QueryConstants.IN);

		Criteria moduleCrit = getModuleCriteriaForTemplate();

		sq.setCriteria(crit.and(moduleCrit));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		int size = dobj.size(table);

		return size == ids.length ? true : false;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		// Adds the same module restriction used by isValidEntity to any select query this handler
		// runs.
		Criteria crit=query.getCriteria();
		Criteria moduleCrit=getModuleCriteriaForTemplate();

		crit=SDPAPIUtil.mergeCriteria(crit, moduleCrit);
		query.setCriteria(crit);
	}

	protected Criteria getModuleCriteriaForTemplate()
	{
		// Only project_template, milestone_template, task_template and facility_service_template
		// map to a module. Any other entity name returns null.
		Long moduleId=null;
		if(entity.getName().equals("project_template"))
		{
			moduleId=CustomModuleUtil.getModuleDetails("project").getId();
		}
		else if(entity.getName().equals("milestone_template"))
		{
			moduleId=CustomModuleUtil.getModuleDetails("milestone").getId();
		}
		else if(entity.getName().equals("task_template"))
		{
			moduleId=CustomModuleUtil.getModuleDetails("task").getId();
		}
		else if(entity.getName().equals("facility_service_template"))
		{
			moduleId=CustomModuleUtil.getModuleDetails("facility_service").getId();
		}
		
		if(moduleId != null)
		{
			return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL);
		}
		return null;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// On add, default handling runs after the base conversion; on edit, it runs before the
		// base update. In both cases it runs before the template itself is saved.
		DataObject dob = super.convertToDO(apiRequest);
		handleDefaultTemplate(apiRequest, dob);
		return dob;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		handleDefaultTemplate(apiRequest, dobj);
		super.updateDOForEdit(apiRequest, dobj);
	}

	protected void handleDefaultTemplate(APIRequest request, DataObject templateDO) throws DataAccessException, Exception {
		EntityBeanObject ebj = request.inputData.getCurrentBeanObject();
		JSONObject inputJSON = request.inputData.getInputJSON();
		// Nothing happens unless the input names is_default. A true value clears IS_DEFAULT on the
		// module's other default templates; on an edit, this template's own id is excluded. A
		// false value fails with 4001 on is_default when the module has no default, or when this
		// template is the current default.
		if (inputJSON != null && inputJSON.getJSONObject(entity.getName()).has("is_default"))
		{
			if (ebj.getBoolean("is_default")) 
			{
				// clear the default flag on the other templates of this module
				SelectQuery sq = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
				Column module_column = new Column("TemplateDefinition", 2);
				Column default_column = new Column("TemplateDefinition", 5);
				Criteria crit = new Criteria(module_column, CustomModuleUtil.getModuleDetails(getEntityNameForTemplate()).getId(), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(default_column, true, QueryConstants.EQUAL));
				Long templateID = ebj.getId();
				if (templateID != null) 
				{
					crit = crit.and(new Criteria(new Column("TemplateDefinition", "TEMPLATE_ID"), templateID, QueryConstants.NOT_EQUAL));
				}
				sq.setCriteria(crit);
				sq.addSelectColumn(new Column("TemplateDefinition", "*")); // No I18N
				// The other templates are read and updated through ResourcesUtil at once,
				// separately from the template's own data object.
				DataObject defaultDO = ResourcesUtil.getInstance().get(sq);
				Iterator<?> rows = defaultDO.getRows("TemplateDefinition");
				while (rows.hasNext()) 
				{
					Row row = (Row) rows.next();
					row.set("IS_DEFAULT", false);
					defaultDO.updateRow(row);
				}
				ResourcesUtil.getInstance().update(defaultDO);
			} 
			else 
			{
				EntityBeanObject defaultTemplate = (EntityBeanObject) TemplateUtil.getDefaultTemplate(entity,getEntityNameForTemplate()).er.getData();
				if (defaultTemplate == null || defaultTemplate.getId().equals(ebj.getId())) 
				{
					throw new SDPAPIException("sdp.admin.custom_module.default.template.errormsg",4001,"is_default");//No I18N
				}
			}
		}
	}

	/**
	 * Holds write-protect rules for template state changes. mark_default throws for an inactive
	 * (deleted) template and denies one that is already default. enable is allowed only for a
	 * deleted template. disable throws for the default template and denies one that is already
	 * deleted. delete throws for the default template and accepts a null object.
	 */
	public static enum TemplateActions
	{
		mark_default 
		{

			@Override
			public boolean checkWriteProtect(EntityBeanObject obj) throws Exception {
				if(obj.optBoolean("deleted"))
				{
					throw new SDPAPIException("sdp.srequest.execute.failure.inactive.template", 4002);
				}
				return !obj.optBoolean("is_default");
			}
		},
		enable 
		{
			@Override
			public boolean checkWriteProtect(EntityBeanObject obj) throws Exception {
				boolean isValid = false; 
				if (obj.optBoolean("deleted")) {
					isValid = true; 
				}
				return isValid;
			}

		},disable 
		{
			@Override
			public boolean checkWriteProtect(EntityBeanObject obj) throws Exception {
				if (obj.optBoolean("is_default")) {
					throw new SDPAPIException("default.temp.not.disabled.tooltip", 4002);
				}
				return !obj.optBoolean("deleted");
			}

		},delete
		{
			@Override
			public boolean checkWriteProtect(EntityBeanObject obj) throws Exception {
				if (obj != null && obj.optBoolean("is_default")) {
					throw new SDPAPIException("Cannot.delete.Default.template.msg", 4002);
				}
				return true;
			}

		};

		public abstract boolean checkWriteProtect(EntityBeanObject obj) throws Exception;
	}
	
	/**
	 * Always true for this handler.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
}
