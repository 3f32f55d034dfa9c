/*
 * Validates template beans, covering both the template's layouts and the embedded record of the
 * entity the template fills in. preProcess lets validateLayouts stamp ids onto fields the
 * templating entity knows and removes the unknown fields from each section. validate resolves the
 * templating entity and its validator through the template's handler. It then normalises
 * custom-field picklist values, enforces the default-template rules and checks the embedded record
 * before the generic validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

public class TemplateValidator extends DefaultEntityValidator
{
	public TemplateValidator(Entity entity)
	{
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		TemplateBean templateBean = (TemplateBean) currentBean;
		Layouts layouts = Layouts.parse(templateBean.getLayouts());
		List<LayoutField> invalidFields = validateLayouts(layouts);
		// Unknown layout fields are dropped rather than rejected, so a template with stray field
		// names still passes this step.
		if (!invalidFields.isEmpty())
		{
			List<LayoutSection> sections = layouts.getSections();
			for (LayoutSection section : sections)
			{
				section.removeFields(invalidFields);
			}
		}
	}

	private void populateSections(Layouts layouts)
	{
		Map<Long, LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
		// Sections whose id is in the reusable-section map get that shared section's JSON copied
		// in; sections with no id or an unknown id are left as they are.
		layouts.forEach(layout -> layout.getSections().forEach(section -> {
			if (section.getId()!=null && sectionMap.containsKey(section.getId()))
			{
				section.setSectionJson(sectionMap.get(section.getId()).getSectionJson());
			}
		}));
	}
	public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException
	{
		// The map is keyed by field id with names as values, so the lookups below go from name
		// back to id, and a BidiMap keeps each name tied to one id.
		BidiMap<Long, String> fieldMap = CustomModuleUtil.getFieldIdNameMap(
				TemplateUtil.getTemplatingEntityId(entity.getName()));
		List<LayoutField> invalidFields = new ArrayList<>();
		// Collects fields unknown to the templating entity and assigns ids to the known ones
		layouts.forEach(layout -> layout.getFields().forEach(field -> {
			if (!fieldMap.containsValue(field.getName()))
			{
				invalidFields.add(field);
			}
			else
			{
				// The id is written into the attributes first and then read back, so both stay
				// equal; a field mapped from id 12 ends with attribute and id both 12.
				field.getAttributes().put("id", fieldMap.getKey(field.getName()).longValue());
				field.setId(field.getAttributes().getLong("id"));
			}
		}));
		return invalidFields;
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		TemplateBean newBean = (TemplateBean) currentBean;
		Entity templateEntity = Entity.getByName(currentBean.getEntityOrRelationName());
		TemplateHandler templateHandler = (TemplateHandler)templateEntity.getHandlerInstance();
		Entity templatingEntity  = Entity.getByName(templateHandler.getEntityNameForTemplate());
		TemplatingEntityValidator templatingEntityValidator =  (TemplatingEntityValidator) EntityValidatorUtil.getEntityValidatorInstance(templatingEntity);
		
		// The template's module becomes a stub module object carrying the id of the templating
		// entity's module.
		newBean.setModule(EntityBeanUtil.getTempObject(Entity.getByName("module"),  SDModuleUtil.getModuleDetails(templatingEntity.getName()).getId()));	
		
		List<Field> udfHolderFields = EntityFields.getUDFHolderFields( templatingEntity);
		// Each custom-field holder present in the embedded record has its picklist values
		// converted and written back, so the later checks see converted values.
		for(Field field : udfHolderFields)
		{
			JSONObject templatingEntityBean = currentBean.optJSONObject(templatingEntity.getName());
			JSONObject udfBean = templatingEntityBean.optJSONObject(field.getName());
			if(udfBean!=null)
			{
				ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue( field, udfBean);
				templatingEntityBean.put(field.getName(),udfBean);
				currentBean.put(templatingEntity.getName(),templatingEntityBean);
			}
		}
		
		EntityBeanObject templatingEntityNewBean = newBean.getModuleBean();
		EntityBeanObject templatingEntityOldBean = null;
		
		// Only client requests are barred from changing is_default through a plain UPDATE;
		// convenience operations and internal requests are not.
		if(apiRequest.requestPolicy.fromClient)
		 {
			 if (apiRequest.convenienceOperationName == null && apiRequest.operation == EntityOperation.UPDATE && diff.containsKey("is_default"))
			 {
			     throw new SDPAPIException(4001, "is_default");
			 }
		 }
		if(!newBean.isEnabled() && newBean.isDefaultTemplate())
		{
			throw new SDPAPIException("custom.template.inactive",4001);
		}
		if(!newBean.isDraft() && newBean.isDefaultTemplate())
		{
			throw new SDPAPIException("custom.template.draft",4001);
		}
		// A non-null diff means a stored template is being changed, so its embedded record serves
		// as the old bean; otherwise the old bean stays null.
		if(diff!=null)
		{
			TemplateBean oldBean =  (TemplateBean)apiRequest.authInfo.oldBean;
			templatingEntityOldBean= oldBean.getEntityBeanObject(templatingEntity.getName());
		}	
		templatingEntityValidator.checkAndFillRefEntityIDs(templatingEntityOldBean ,templatingEntityNewBean,apiRequest);
		// Custom-field holders are validated as an ADD against the old/new diff, while other
		// fields are constraint-checked only when the embedded record carries them.
		for( Field field : EntityFields.getFields(templatingEntity))
		{
			if(field.isUDFFieldHolder())
			{
				templatingEntityValidator.doCustomFieldValidation(field,EntityOperation.ADD, EntityBeanUtil.getDiff(templatingEntityOldBean,templatingEntityNewBean),templatingEntityNewBean);
			}
			else if(templatingEntityNewBean.has(field.getName()))
			{
				templatingEntityValidator.doFieldConstraintsCheck(field ,templatingEntityNewBean.get(field.getName()));
			}
		}
		return super.validate(diff,currentBean,apiRequest);
	}
}
