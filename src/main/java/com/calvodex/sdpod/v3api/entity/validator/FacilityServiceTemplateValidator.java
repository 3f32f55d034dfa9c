package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class which extends TemplateValidator and validates the facility service template
 */
public class FacilityServiceTemplateValidator extends TemplateValidator {

    public FacilityServiceTemplateValidator(Entity entity) {
        super(entity);
    }

    @Override
    public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException {
        // Found names are removed from this set, so whatever remains is missing. A field repeated
        // in later layouts is marked only at its first occurrence.
        Set<String> mandatoryFields = new HashSet<>(Arrays.asList("name"));
        layouts.forEach(layout -> {
            layout.getFields().forEach(field -> {
                if (mandatoryFields.contains(field.getName())) {
                    mandatoryFields.remove(field.getName());
                    // Mark the field as mandatory both in its attributes and on the field itself
                    field.getAttributes().put("mandatory", true);
                    field.setMandatory(true);
                }
            });
        });
        // If mandatory fields are not present in the layout fields, then throw exception
        if (mandatoryFields.isEmpty()) {
            // Base layout validation runs only when every mandatory field was found.
            return super.validateLayouts(layouts);
        } else {
            throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{mandatoryFields}), 4001);
        }
    }
}
