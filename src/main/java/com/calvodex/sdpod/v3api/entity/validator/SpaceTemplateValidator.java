/*
 * Checks a space template's layouts before the generic template validation. Every field the module
 * requires must appear in some layout, and mandatory flags are forced on or off by field name and
 * module. Any required fields left unplaced stop validation with a 4001 error that names them.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpaceTemplateValidator extends TemplateValidator {

    public SpaceTemplateValidator(Entity entity) {
        super(entity);
    }

    @Override
    public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException {
        String entity_name = TemplateUtil.getTemplatingEntityName(this.entity.getName());
        Set<String> mandatoryFields = SpaceUtil.getMandatoryFieldsForModule(entity_name);

        // A field in the first set is always marked mandatory and one in the second never is,
        // whatever the module, because these checks come before the module rule below.
        Set<String> DEFAULT_MARK_AS_MANDATORY_FIELDS = new HashSet<>(Arrays.asList("name", "status", "space_campus", "building_type", "space_building", "is_room_partitionable", "is_floating_capacity"));
        Set<String> DEFAULT_MARK_AS_NOT_MANDATORY_FIELDS = new HashSet<>(Arrays.asList("available_capacity", "space_floor"));

        layouts.forEach(layout -> {
            layout.getFields().forEach(field -> {

                // Removing each field found leaves in mandatoryFields only the required names that
                // no layout contains.
                if(mandatoryFields.contains(field.getName())){
                    mandatoryFields.remove(field.getName());
                }
                if(DEFAULT_MARK_AS_MANDATORY_FIELDS.contains(field.getName())){
                    field.getAttributes().put("mandatory", true);
                    field.setMandatory(true);
                }
                else if(DEFAULT_MARK_AS_NOT_MANDATORY_FIELDS.contains(field.getName())){
                    field.getAttributes().put("mandatory", false);
                    field.setMandatory(false);
                }
                else if (entity_name.equals(SpaceConstants.SpaceDefaultModules.space_campus.name()) || (entity_name.equals(SpaceConstants.SpaceDefaultModules.space_building.name())) ||
                        (entity_name.equals(SpaceConstants.SpaceDefaultModules.space_floor.name()) && ("occupied_capacity".equals(field.getName()) || "total_capacity".equals(field.getName())))){
                    field.getAttributes().put("mandatory", false);
                    field.setMandatory(false);
                }

            });
        });
        // The remaining set, for example [status] when no layout holds status, is passed into the
        // error message.
        if(!mandatoryFields.isEmpty()){
            throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{mandatoryFields}), 4001);
        }

        return super.validateLayouts(layouts);
    }

}
