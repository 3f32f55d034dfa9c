/*
 * Holds one project membership: the member id, the user, the project, the role and an active flag.
 * The setters take either raw request strings or typed values. Empty strings, "0" and zero ids are
 * treated as no value, and such input leaves the field as it was. The getDisp_ getters turn the
 * ids into display names. getAttributeGettersMap links external attribute names to getter names,
 * and getTransformedJSON uses that list to build the member JSON for "project_member".
 */
package com.calvodex.servicedesk.project.form;

import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectMembersForm extends SDPBaseForm implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private Long roleid =  null;
    public void setRoleid(Object roleid) {
        // For example, "42" becomes 42L. "", "0" and Long 0 are ignored and keep the previous
        // role. Any other type is ignored too, and a non-numeric string makes new Long throw
        // NumberFormatException.
        if(roleid != null && roleid instanceof String && !"".equals(roleid) && !"0".equals(roleid)) {
            this.roleid = new Long((String)roleid);
        } else if(roleid != null && roleid instanceof Long && !"0".equals(roleid.toString())){
            this.roleid = (Long) roleid;
        }
    }
    public Long getRoleid() {
        return roleid;
    }
    public String getDisp_Roleid() throws Exception{
        if(this.getRoleid() != null){
            return ProjectConfigUtil.getInstance().getProjectRoleName(this.getRoleid());
        }
        return null;
    }

    /**
     * Defaults to TRUE, and the setter never assigns null, so getDisp_Isactive can call toString
     * safely.
     */
    private Boolean isactive = Boolean.TRUE;
    public void setIsactive(Object isactive) {
        if(isactive != null && isactive instanceof String && !"".equals(isactive)) {
            // Only the exact strings "true" and "false" change the flag; "TRUE" or "yes" leave it
            // unchanged.
            if("true".equals(isactive)){
                this.isactive = Boolean.TRUE;
            } else if("false".equals(isactive)){
                this.isactive = Boolean.FALSE;
            }
        } else if(isactive != null && isactive instanceof Boolean){
            this.isactive = (Boolean) isactive;
        }
    }

    public Boolean getIsactive() {
        return isactive;
    }
    public String getDisp_Isactive(){
        return(this.getIsactive()).toString();
    }

    private Long userid =  null;
    public void setUserid(Object userid) {
        if(userid != null && userid instanceof String && !"".equals(userid) && !"0".equals(userid)){
            this.userid = new Long((String)userid);
        } else if(userid != null && userid instanceof Long && !"0".equals(userid.toString())){
            this.userid = (Long) userid;
        }
        // Unlike the other id setters, a null argument clears userid. Empty or "0" strings still
        // leave it unchanged.
        if(userid == null){
            this.userid = null;
        }
    }
    public Long getUserid() {
        return userid;
    }
    public String getDisp_Userid() throws Exception {
        if(this.getUserid() != null){
            return CommonUtil.getInstance().getDispUserName(this.getUserid());
        }
        return null;
    }

    private Long projectid = null;
    public void setProjectid(Object projectid) {
        if(projectid != null && projectid instanceof String && !"".equals(projectid) && !"0".equals(projectid)) {
            this.projectid = new Long((String)projectid);
        } else if(projectid != null && projectid instanceof Long && !"0".equals(projectid.toString())){
            this.projectid = (Long) projectid;
        }
    }
    public Long getProjectid() {
        return projectid;
    }

    private Long memberid = null;
    public void setMemberid(Object memberid) {
        if(memberid != null && memberid instanceof String && !"".equals(memberid) && !"0".equals(memberid)) {
            this.memberid = new Long((String)memberid);
        } else if(memberid != null && memberid instanceof Long && !"0".equals(memberid.toString())) {
            this.memberid = (Long) memberid;
        }
    }
    public Long getMemberid() {
        return memberid;
    }

    /**
     * Each key is an external attribute name, and each value is the name of the getter that
     * supplies it.
     */
    public Map getAttributeGettersMap() throws Exception {
        Map attributesMap = new HashMap();
        attributesMap.put("id", "getMemberid");
        attributesMap.put("user", "getUserid");
        attributesMap.put("project_role", "getRoleid");
        attributesMap.put("projects", "getProjectid");
        attributesMap.put("active_status", "getIsactive");
        return attributesMap;
    }

    public JSONObject getTransformedJSON() throws Exception {
        // The keys are copied into a separate list so that "projects" can be dropped without
        // touching the map. The JSON then carries only id, user, project_role and active_status.
        List<String> fields = new ArrayList<>(getAttributeGettersMap().keySet());
        fields.remove("projects");
        return CustomTriggerUtil.getInstance().replaceValuesWithJSON("project_member", getFormAsJson(fields));
    }
}
