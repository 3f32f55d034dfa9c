package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** A project template's members at /api/v3/project_templates/{id}/members (project_template_member over ProjectTemplateMembers). */
class ProjectTemplateMemberAPITest extends APIServletTestBase {

    @Test
    void aMemberIsAddedWithItsRoleAndListedAndOneWithoutADefaultRoleIsRefused() throws Exception {
        String name = "Probe member template " + System.nanoTime();
        Response template = call("POST", "/project_templates", "{\"project_template\":{\"name\":\"" + name + "\"}}");
        assertEquals(201, template.code, template.body);
        String templateId = template.json().getJSONObject("project_template").getString("id");
        // The role through the API, so that the roles' cache holds it.
        String permission = call("GET", "/project_permissions", null).json().getJSONArray("project_permissions").getJSONObject(0).getString("id");
        Response roleAdded = call("POST", "/project_roles", "{\"project_role\":{\"name\":\"" + name + "\",\"permissions\":[{\"id\":" + permission + "}]}}");
        assertEquals(201, roleAdded.code, roleAdded.body);
        long role = roleAdded.json().getJSONObject("project_role").getLong("id");
        String path = "/project_templates/" + templateId + "/members";
        // The administrator has no default project role (ProjectTemplateMemberValidator.assignDefaultRole).
        Response noRole = call("POST", path, "{\"project_template_member\":{\"user\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(4012, firstMessage(noRole).getInt("status_code"), noRole.body);

        Response added = call("POST", path, "{\"project_template_member\":{\"user\":{\"id\":\"" + administrator + "\"},\"role\":{\"id\":\"" + role + "\"}}}");
        assertEquals(201, added.code, added.body);
        Response list = call("GET", path, null);
        assertEquals(200, list.code, list.body);
        JSONArray members = list.json().getJSONArray("project_template_members");
        assertEquals(1, members.length(), list.body);
        assertEquals(String.valueOf(role), members.getJSONObject(0).getJSONObject("role").getString("id"), list.body);
        assertEquals(String.valueOf(administrator), members.getJSONObject(0).getJSONObject("user").getString("id"), list.body);
        // the metainfo offers a member's department with its site (MemberUtil.addSiteMetaInfo)
        assertEquals("site", call("GET", path + "/_metainfo", null).json().getJSONObject("metainfo").getJSONObject("fields").getJSONObject("user")
                .getJSONObject("fields").getJSONObject("department").getJSONObject("fields").getJSONObject("site").getString("lookup_entity"));
        assertEquals(200, call("DELETE", "/project_templates/" + templateId, null).code);
        assertEquals(200, call("DELETE", "/project_roles/" + role, null).code);
    }
}
