package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change template's role entries: a user given to a user-type role of a template that has a group is accepted.
 */
class ChangeTemplateValidatorTest {

    @Test
    void aUserForAUserRoleOfATemplateWithAGroupIsAccepted() throws Exception {
        TestDatabase.open();
        ChangeTemplateValidator validator = new ChangeTemplateValidator(Entity.getByName("change_template"));
        JSONObject entry = new JSONObject().put("role", new JSONObject().put("id", 7L)).put("user", new JSONObject().put("id", 4L));
        JSONObject role = new JSONObject().put("internal_name", "Reviewer").put("name", "Reviewer").put("user_type", "ALL");
        HashSet<Long> layoutRoles = new HashSet<>();
        layoutRoles.add(7L);
        assertDoesNotThrow(() -> validator.changeTemplateroleValidation(entry, role, layoutRoles, null, 3L, null, new HashMap<>()));
    }
}
