/*
 * Validates worklog templates. After the parent template checks, a plain request with no
 * convenience operation has its layout fields parsed and checked. The cost fields must come in
 * pairs, there may be at most ten reference fields outside worklog_option, and owner, start time,
 * end time and time spent must all be present. Owner must stay mandatory. A duplicate error (4008)
 * that names the name field is rethrown with a template-specific message.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;

import java.util.Map;

public class WorklogTemplateValidator extends TemplateValidator {

	public WorklogTemplateValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		try {
			if (!super.validate(diff, currentBean, apiRequest)) {
				return false;
			}

			if (apiRequest.convenienceOperationName == null) {
				Map<String, LayoutField> fields = Layouts.parse(currentBean.getJSONArray("layouts")).getFieldNameMap();

				Boolean hasOwnerCost = fields.containsKey("owner_cost");
				Boolean hasOtherCost = fields.containsKey("other_cost");
				Boolean hasTotalCost = fields.containsKey("total_cost");

				// Total cost needs at least one of owner cost or other cost, and the reverse also
				// holds. So owner cost alone fails with error1, and total cost alone fails with
				// error2.
				if ((hasOwnerCost || hasOtherCost) && !hasTotalCost) {
					throw new SDPAPIException("worklog.template.cost.error1", 4001);
				}
				if (hasTotalCost && (!hasOtherCost) && (!hasOwnerCost)) {
					throw new SDPAPIException("worklog.template.cost.error2", 4001);
				}

				long refFieldCount = 0L;
				for (String fieldName : fields.keySet()) {
					// Each layout field is looked up on the base_worklog entity to learn its type
					// and, for references, its target entity.
					Field field = EntityFields.getFieldByName(Entity.getByName("base_worklog"), fieldName);
					if ("REFERED_FIELD".equals(field.getType())
							&& !"worklog_option".equals(field.getRefEntity().getName())) {

						if (++refFieldCount > 10) {	// Only 10 referred field is allowed
							throw new SDPAPIException("worklog.template.refudf.limit", 4001);
						}
					}
				}

				if (!fields.containsKey("owner") || !fields.containsKey("start_time") || !fields.containsKey("end_time")
						|| !fields.containsKey("time_spent")) {
					throw new SDPAPIException("Owner, Time taken, Start Time and End Time cannot be removed from the template",
							4001);
				}
				// Owner must remain mandatory, while total cost and owner cost, where present,
				// must not be mandatory.
				if (!fields.get("owner").isMandatory() || (fields.containsKey("total_cost") && fields.get("total_cost").isMandatory())
						|| (fields.containsKey("owner_cost") && fields.get("owner_cost").isMandatory())) {
					throw new SDPAPIException("Mandatory option cannot be modified for Owner, Total Cost and Owner Cost",
							4001);
				}
			}

			return true;
		} catch (Exception e) {
			// Only 4008 errors whose input fields include "name" are remapped; every other
			// exception, including those raised above, is rethrown unchanged.
			if (e instanceof SDPAPIException && ((SDPAPIException) e).getErrorCode() == 4008)
				if (((SDPAPIException) e).getInputFields().contains("name")) {
					throw new SDPAPIException("temp.name.already.exists.msg", 4008);
				}

			throw e;
		}
	}
}
