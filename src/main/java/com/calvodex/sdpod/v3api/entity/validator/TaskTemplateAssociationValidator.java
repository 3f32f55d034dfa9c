/*
 * Validates links between task templates and request, project or milestone templates. For
 * request_task_template, validate finds the request template, requires it to be active (and, for a
 * catalog template, the service catalog module to be enabled). It then rewrites request_properties
 * so system fields, udf fields and resources keep only entries that exist on that template, as
 * id-only beans with duplicates dropped. doFieldValidation checks, on top-level adds, that the
 * task template's entity fits the association and that no identical project or milestone link
 * exists. With navigation info it delegates to the task template's own validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateAssociationValidator extends DefaultEntityValidator
{
	private static final Logger LOGGER = Logger.getLogger(TaskTemplateAssociationValidator.class.getName());
	
	public TaskTemplateAssociationValidator(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		if(entity.getName().equals("request_task_template"))  
		{
			LOGGER.log(Level.INFO,"Inside TaskTemplateAssociationValidator validateAndPreProcess before validation {0}",currentBean);
			// On a nested request the navigation parent id is the request template. Otherwise the
			// id comes from the bean's request_template object.
			Long requestTemplateId = navigationInfo==null? currentBean.getEntityBeanObject("request_template").getId(): navigationInfo.getParentId();
			// A null id or an inactive template gives 4001. A catalog template with the catalog
			// module disabled gives 7001. Only when both pass are request_properties filtered.
			if(requestTemplateId == null || !TemplateTaskReqUtils.getInstance().CheckActiveRequestTemplate(requestTemplateId))
			{
				throw new SDPAPIException(4001);
			}
			else if(ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateId) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
			{
				throw new SDPAPIException(7001);
			}
			else
			{
				validateRequestProperties(currentBean, requestTemplateId, currentBean.optJSONObject("request_properties"));
				LOGGER.log(Level.INFO,"Inside TaskTemplateEntityValidator validateAndPreProcess after validation {0}",currentBean);
			}
		}
		// The superclass validation runs for every entity name, not only request_task_template.
		return super.validate(diff, currentBean, apiRequest);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
	{				
		// The type and duplicate checks apply only to top-level adds. Requests with navigation
		// info skip them and take the delegation branch below.
		if (apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.navigationInfo==null) 
		{
			// JSONObject.NULL.equals returns true for a Java null as well, so both a missing key
			// and an explicit JSON null give 4012.
			if(JSONObject.NULL.equals(currentBean.opt("task_template")))
			{
				throw new SDPAPIException(4012, "task_template");
			}
			Long taskTemplateId = currentBean.getEntityBeanObject("task_template").getId();
			TaskTemplateBean taskTemplateBean = (TaskTemplateBean) SDPAPIUtil.getEntityBeanObject("task_template", taskTemplateId);
			
			// This throws 4001 unless the bean tracks exactly two keys.
			String associationEntity = getAssociationEntity(currentBean);
			// A general task template fits any association. Otherwise its entity must equal the
			// association name, except that a project task template may also go on a milestone.
			// Example: entity "project" with association "milestone" passes, while entity
			// "project" with association "request" gives 4001.
			if (!taskTemplateBean.getEntity().equals("general") && !taskTemplateBean.getEntity().equals(associationEntity))
			{
				if(!("milestone".equals(associationEntity) && taskTemplateBean.getEntity().equals("project")))
				{
					throw new SDPAPIException(4001, "task_template");
				}
			}
			// Now check if there is already template associated for project/milestone
			
			if(entity.getName().equals("project_task_template")) 
			{
				// A single association may not name both a project template and a milestone
				// template.
				if(currentBean.has("project_template") && currentBean.has("milestone_template")) 
				{
					throw new SDPAPIException(4001);
				}
				if(currentBean.has("project_template")) 
				{
					Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), currentBean.getEntityBeanObject("project_template").getId(), QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, QueryConstants.EQUAL));
					// Only project-level links count as duplicates here: rows with this project
					// template and task template and a null MILESTONETEMPLATEID. Milestone links
					// under the same project do not.
					criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, QueryConstants.EQUAL));
					if(!DataAccessUtil.getInstance().get("ProjectTaskTemplate", criteria).isEmpty()) 
					{
						throw new SDPAPIException(4008);
					}
				}
				if(currentBean.has("milestone_template")) 
				{
					// A milestone duplicate is any row with this milestone template and task
					// template, whatever the project column holds.
					Criteria criteria = new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), currentBean.getEntityBeanObject("milestone_template").getId(), QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), taskTemplateId, QueryConstants.EQUAL));
					if(!DataAccessUtil.getInstance().get("ProjectTaskTemplate", criteria).isEmpty()) 
					{
						throw new SDPAPIException(4008);
					}					
				}				
			}
		}
		// For nested requests, the task template validator checks and preprocesses the bean before
		// the superclass field validation runs.
		if(apiRequest.navigationInfo!=null) 
		{
			TaskTemplateValidator validator = (TaskTemplateValidator)EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("task_template"));
			validator.doFieldValidation(diff, apiRequest, currentBean);
			validator.preProcess(diff, currentBean);
		}
			
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
		
	private void validateRequestProperties(EntityBeanObject bean, Long requestTemplateId, JSONObject request_properties) throws Exception
	{
		// A missing request_properties object leaves the bean untouched.
		if(request_properties == null){
			return;			
		}
		JSONArray sys_fields_objarr = request_properties.optJSONArray("system_fields");
		if (sys_fields_objarr != null) 
		{
			// Each array that is present is replaced by its filtered copy. Arrays that are absent
			// stay absent.
			sys_fields_objarr = getValidatedSystemFieldsArr(sys_fields_objarr, requestTemplateId);
			request_properties.put("system_fields", sys_fields_objarr);
		}
		JSONArray udf_fields_objarr = request_properties.optJSONArray("udf_fields");
		if (udf_fields_objarr != null) 
		{
			udf_fields_objarr = getValidatedUdfFieldsArr(udf_fields_objarr, requestTemplateId);
			request_properties.put("udf_fields", udf_fields_objarr);
		}

		JSONArray resource_objarr = request_properties.optJSONArray("resources");
		if (resource_objarr != null) {
			resource_objarr = getValidatedResourceArr(resource_objarr, requestTemplateId);
			request_properties.put("resources", resource_objarr);
		}
		
		// Writes the modified properties object back onto the bean.
		bean.put("request_properties", request_properties);
	}

	
	private String getAssociationEntity(EntityBeanObject currentBean) throws SDPAPIException
	{
		// Example: tracked keys [task_template, milestone_template] return "milestone". If no key
		// other than task_template is found, the method returns null.
		List<String> params = currentBean.getTrackedJSONKeys();
		if(params.size()!=2)
		{
			throw new SDPAPIException(4001);
		}
		for (String param: params)
		{
			if (!param.equals("task_template"))
			{
				return param.replace("_template", "");
			}
		}
		return null;
	}
	
	
	/**
	 * Keeps, once each and in input order, the questions that are in the resource's question list
	 * and in the global question map. Entries with neither id nor name are skipped, and a
	 * non-numeric id throws NumberFormatException.
	 */
	public JSONArray getQuestionsForResource(JSONArray ques_array, ArrayList<Long> questions_list, HashMap<Long, String> questions_map) throws Exception
	{
		JSONArray ques_objarr = new JSONArray();
		ArrayList<Long> ques_tmp_arr = new ArrayList<Long>();
		int len = ques_array.length();
		for(int j=0; j < len; j++){
			JSONObject ques_Obj =  ques_array.optJSONObject(j);
			if(ques_Obj.has("id"))
			{
				String ques_id_str = ques_Obj.optString("id");
				Long ques_id = Long.valueOf(ques_id_str);
				if(questions_list.contains(ques_id) && questions_map.containsKey(ques_id) && (ques_tmp_arr.isEmpty() || !ques_tmp_arr.contains(ques_id)) )
				{	
					// The result bean is built for this validator's entity and holds only the id.
					EntityBeanObject ques_ebo = EntityBeanObject.getNewBeanObject(entity);
					ques_ebo.setId(ques_id);
					ques_tmp_arr.add(ques_id);
					ques_objarr.put(ques_ebo); 
				}
			}
			else if(ques_Obj.has("name")) 
			{
				String name = ques_Obj.optString("name");
				int length = name.length();
				// Drops the first five characters, splits the rest at the first underscore into a
				// field type and an id, and fails if there is no underscore.
				String ques_name = name.substring(5, length);
				int type_index = ques_name.indexOf("_");
				String field_type = ques_name.substring(0,type_index);
				String field_id = ques_name.substring(type_index+1);
				Long ques_id = Long.valueOf(field_id);
				
				if(questions_list.contains(ques_id)  && questions_map.containsKey(ques_id) && (ques_tmp_arr.isEmpty() || !ques_tmp_arr.contains(ques_id)) )
				{
					// checkbox is normalised to check, and the other listed types to lower case.
					// Example: a name whose tail is check_42 passes only if question 42 is mapped
					// to checkbox in any case. An unlisted mapped type is compared as it stands.
					String ques_type = questions_map.get(ques_id);
					if("simple".equalsIgnoreCase(ques_type)){
						ques_type="simple";
					}
					else if("checkbox".equalsIgnoreCase(ques_type)){
						ques_type="check";
					}
					else if("select".equalsIgnoreCase(ques_type)){
						ques_type="select";
					}
					else if("text".equalsIgnoreCase(ques_type)){
						ques_type="text";
					}
					if(ques_type.equals(field_type))
					{
						EntityBeanObject ques_ebo = EntityBeanObject.getNewBeanObject(entity);
					    ques_ebo.setId(ques_id);
						ques_tmp_arr.add(ques_id);
						ques_objarr.put(ques_ebo);
					}
				}	
			 }
		}
		return ques_objarr;
	}
	
	
	/**
	 * The map goes from lower-cased system field names to ids. An id entry is kept if the id is
	 * among the map's values. A name entry is looked up lower-cased. Duplicates are detected by
	 * the resulting id, so a field given once by id and once by name appears once.
	 */
	public JSONArray getValidatedSystemFieldsArr(JSONArray input_systemfieldsArr, Long tempalteid) throws Exception
	{

		JSONArray new_sys_fields_objarr  = new JSONArray();
		
		HashMap<String,Long> system_fields_map = new HashMap<String, Long>();
		system_fields_map = TemplateTaskReqUtils.getInstance().getSystemFieldsMap(tempalteid);
		
		ArrayList<Long> tmp_arr = new ArrayList<Long>();
		
		int size = input_systemfieldsArr.length();
		for(int i=0; i < size; i++)
		{
			        JSONObject tmp_jsonObj = input_systemfieldsArr.optJSONObject(i);
					if(tmp_jsonObj.has("id"))
					{   
						String id_str = tmp_jsonObj.optString("id");
						Long key_value = Long.valueOf(id_str);
						if (system_fields_map.containsValue(key_value) && (tmp_arr.isEmpty() || !tmp_arr.contains(key_value))) 
						{
							EntityBeanObject sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
							sys_field_ebo.setId(key_value);
							tmp_arr.add(key_value);
							
							new_sys_fields_objarr.put(sys_field_ebo);
						}
					}
					else if(tmp_jsonObj.has("name"))
					{  
					    String name = tmp_jsonObj.optString("name");
						if(name!=null && system_fields_map.containsKey(name.toLowerCase()))
						{
							Long id_value = system_fields_map.get(name.toLowerCase());
							if(tmp_arr.isEmpty() || !tmp_arr.contains(id_value) )
							{
								EntityBeanObject sys_field_ebo = EntityBeanObject.getNewBeanObject(entity);
								sys_field_ebo.setId(id_value);
								tmp_arr.add(id_value);
								
								new_sys_fields_objarr.put(sys_field_ebo);
							}
						}
					}
			    }	
		return new_sys_fields_objarr;
	}
	

	/**
	 * The map goes from udf ids to field names. An id entry is kept if the id is a key.
	 */
	public JSONArray getValidatedUdfFieldsArr(JSONArray input_udffieldsArr, Long tempalteid) throws Exception
	{

		JSONArray new_udf_fields_objarr  = new JSONArray();
		
		HashMap<Long,String> udf_fields_map = new HashMap<Long, String>();
		udf_fields_map = TemplateTaskReqUtils.getInstance().getUdfFieldsMap(tempalteid);
		
		ArrayList<Long> tmp_arr1 = new ArrayList<Long>();
		
		int size = input_udffieldsArr.length();
		for(int i=0; i < size; i++)
		{
			        JSONObject tmp_jsonObj = input_udffieldsArr.optJSONObject(i);
					if(tmp_jsonObj.has("id"))
					{   
						String id_str = tmp_jsonObj.optString("id");
						Long value = Long.valueOf(id_str);
						if (udf_fields_map.containsKey(value) && (tmp_arr1.isEmpty() || !tmp_arr1.contains(value))) 
						{
							EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
							udf_field_ebo.setId(value);
							tmp_arr1.add(value);
							
							new_udf_fields_objarr.put(udf_field_ebo);
						}
					}
					else if(tmp_jsonObj.has("name"))
					{  
					    String name = tmp_jsonObj.optString("name");
					    int len = name.length();
					    // Drops the first four characters and parses the text after the first
					    // underscore as the id. Example: a tail of type_305 gives 305. The entry
					    // is kept only if the full given name equals the mapped name for 305,
					    // ignoring case.
					    String udf_field_name = name.substring(4,len);
					    int type_index = udf_field_name.indexOf("_");
						udf_field_name.substring(0,type_index);      // the field type part is not checked
						String field_id = udf_field_name.substring(type_index+1);
						Long value = Long.valueOf(field_id);
						if(udf_fields_map.containsKey(value) && (tmp_arr1.isEmpty() || !tmp_arr1.contains(value)))
						{
							String field_name = udf_fields_map.get(value);
							if(name.equalsIgnoreCase(field_name)) 
							{
								EntityBeanObject udf_field_ebo = EntityBeanObject.getNewBeanObject(entity);
								udf_field_ebo.setId(value);
								tmp_arr1.add(value);
								
								new_udf_fields_objarr.put(udf_field_ebo);
							}
						}
					}
			    }	
		return new_udf_fields_objarr;
	}
	
	/**
	 * The resource map gives each resource id its question id list. ques_map covers all questions.
	 * Resources are matched by id or by name, where the first four characters are dropped and the
	 * rest is parsed as the id.
	 */
	public JSONArray getValidatedResourceArr(JSONArray input_resourceArr, Long tempalteid) throws Exception
	{

		JSONArray new_resouce_objarr  = new JSONArray();
		
		HashMap<Long,ArrayList> resouce_map = new HashMap<Long, ArrayList>();
		resouce_map = TemplateTaskReqUtils.getInstance().getResourceMap(tempalteid);
		
		HashMap<Long,String> ques_map = new HashMap<Long, String>();
		ques_map = TemplateTaskReqUtils.getInstance().getQuestionsMap();
		
		ArrayList<Long> tmp_arr1 = new ArrayList<Long>();
			
		int size = input_resourceArr.length();
		for(int i=0; i < size; i++)
		{
				JSONObject tmp_jsonObj = input_resourceArr.optJSONObject(i);
				if(tmp_jsonObj.has("id"))
				{   
					String id_str = tmp_jsonObj.optString("id");
					Long value = Long.valueOf(id_str);
					if (resouce_map.containsKey(value) && (tmp_arr1.isEmpty() || !tmp_arr1.contains(value))) 
					{
						JSONArray ques_array = tmp_jsonObj.optJSONArray("questions");
						
						ArrayList ques_list = resouce_map.get(value);   //for each particular resource(CL), questions_list 
						
						// A resource is kept only if it has a questions array, has a question list
						// on the template, and keeps at least one question. Otherwise it is
						// dropped and not marked as seen, so a later entry for the same id can
						// still be kept.
						if(ques_array!=null && ques_list!=null){
							JSONArray q_array = getQuestionsForResource(ques_array,ques_list, ques_map);
							
							if(q_array!=null && q_array.length()>0)
							{
								EntityBeanObject resouce_ebo = EntityBeanObject.getNewBeanObject(entity);
								resouce_ebo.setId(value);
								// The kept resource carries its id plus only the questions that
								// passed filtering.
								resouce_ebo.put("questions", q_array);
								tmp_arr1.add(value);
								
								new_resouce_objarr.put(resouce_ebo);
							}
						}
					}
				}
				else if(tmp_jsonObj.has("name"))
				{  
				    String name = tmp_jsonObj.optString("name");
				    int len = name.length();
				    String resource_id = name.substring(4,len);
					Long value = Long.valueOf(resource_id);
					if(resouce_map.containsKey(value) && (tmp_arr1.isEmpty() || !tmp_arr1.contains(value)))
					{
						JSONArray ques_array = tmp_jsonObj.optJSONArray("questions");
						
						ArrayList ques_list = resouce_map.get(value);   //for each particular resource(CL), questions_list 
						
						if(ques_array!=null && ques_list!=null){
							JSONArray q_array = getQuestionsForResource(ques_array,ques_list,ques_map);
							
							if(q_array!=null && q_array.length()>0)
							{
								EntityBeanObject resouce_ebo = EntityBeanObject.getNewBeanObject(entity);
								resouce_ebo.setId(value);
								resouce_ebo.put("questions", q_array);
								tmp_arr1.add(value);
								
								new_resouce_objarr.put(resouce_ebo);
							}
						}
					}
				}
				
		     }	
		return new_resouce_objarr;
	}
	
	
}
