/*
 * Adapts rule-action fields whose names start with "resources." so they map to the single
 * resources field and take their display name from the service catalog question. For option
 * questions, the stored option id is resolved to the option's data. Any other name, or any failure
 * in these lookups, falls back to the superclass behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

public class RequestRuleActionTransformer extends RuleActionTransformer {

	public RequestRuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	protected Field getField(String fieldName, Entity fieldEntity) {
		if (fieldName.startsWith("resources.")) {
			return EntityFields.getFieldByName(fieldEntity, "resources");
		}
		return super.getField(fieldName, fieldEntity);
	}
	
	@Override
	protected String getDisplayName(Field field, String inputfieldName, Entity moduleEntity) {
		if (inputfieldName.startsWith("resources.")) {
			try {
				return ServiceCatalogUtil.getInstance().getResourceQuestionNameForCriteriaKey(inputfieldName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getDisplayName(field, inputfieldName, moduleEntity);
	}
	
	@Override
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity) throws Exception {
	
		if (inputFieldName.startsWith("resources.")) {
			try{
				// A key such as resources.a_b_7 splits into tokens a, b and 7. When the second
				// token is not "text", 7 is parsed as the question id and fieldValue as the option
				// id. A shorter key throws, is caught, and reaches the superclass call.
				String[] tokens = inputFieldName.split("\\.");
				if(tokens.length == 2) {
					String[] questionKeys = tokens[1].split("_");
					if(!"text".equals(questionKeys[1])) { // option-based question: resolve the option value
						String questionIdStr = questionKeys[2];
						Long questionId = Long.valueOf(questionIdStr);
						Long optionId = Long.valueOf((String) fieldValue);
						return ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getDisplayValue(field, inputFieldName, fieldValue, moduleEntity);
	}

}
