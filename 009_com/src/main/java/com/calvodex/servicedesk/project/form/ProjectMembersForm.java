/*
 * Holds one project member's role, user, project, member id and active flag as posted from a page,
 * turning string or Long input into Long ids through lenient setters. The getDisp_ getters resolve
 * the stored ids to display names through ProjectConfigUtil and CommonUtil. getAttributeGettersMap
 * links external attribute names to getter method names. Setters can be called in any order, and
 * only setUserid clears its field when given null.
 */
package com.calvodex.servicedesk.project.form;

import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.HashMap;
import java.util.Map;

/*******************************************************************************************
*Class is  used to capture the attribute values from the jsp page with respect to the Project members. 
*******************************************************************************************/
public class ProjectMembersForm extends SDPBaseForm implements Cloneable 
{

	/**
	 * The Method overridden from the parent class to be used to clone the Object
	 * @return Object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException{
        // Object.clone gives a shallow copy, but every field holds an immutable Long or Boolean,
        // so the copy shares nothing that can change.
        return super.clone();
    }

private Long roleid = null;
public void setRoleid( Object obj ) {
	// An empty string, "0" or Long 0 keeps the previous value, and any other type is ignored; a
	// non-numeric string such as "abc" makes new Long throw NumberFormatException.
	if(obj != null && obj instanceof String && !"".equals(obj) && !"0".equals(obj) )
		this.roleid = new Long( (String)obj );
	else if(obj != null && obj instanceof Long && !"0".equals(obj.toString()) )
		this.roleid = (Long) obj;
}
public Long getRoleid() {
	return roleid;
}
public String getDisp_Roleid()throws Exception{
if( getRoleid() != null ) {
return ProjectConfigUtil.getInstance().getProjectRoleName(getRoleid());
}
else {
	return null;
}
}
/**
 * Defaults to true, so a member stays active unless a setter supplies false.
 */
private Boolean isactive = true;
public void setIsactive( Object obj ) {
	if(obj != null && obj instanceof String && !"".equals(obj) ) {
		// Matching is exact and case-sensitive, so "TRUE" or "yes" leaves the current value
		// unchanged.
		if( "true".equals(obj) )
		this.isactive = true;
		else if( "false".equals(obj) )
		this.isactive = false;
		}
	else if(obj != null && obj instanceof Boolean  )
		this.isactive = (Boolean) obj;
}
public Boolean getIsactive() {
	return isactive;
}
public String getDisp_Isactive() {
	return (getIsactive()).toString();
}
private Long userid = null;
public void setUserid( Object obj ) {
	if(obj != null && obj instanceof String && !"".equals(obj) && !"0".equals(obj) )
		this.userid = new Long( (String)obj );
	else if(obj != null && obj instanceof Long && !"0".equals(obj.toString()) )
		this.userid = (Long) obj;
	// Unlike the other id setters, null resets the user id here, while "0" and an empty string
	// still keep the old value.
	if(obj == null){
	 this.userid = null;
	}
}
public Long getUserid() {
	return userid;
}
public String getDisp_Userid()throws Exception{
if( getUserid()!= null ) {
	return CommonUtil.getInstance().getDispUserName(getUserid());
}
else {
	return null;
}
}
private Long projectid = null;
public void setProjectid( Object obj ) {
	if(obj != null && obj instanceof String && !"".equals(obj) && !"0".equals(obj) )
		this.projectid = new Long( (String)obj );
	else if(obj != null && obj instanceof Long && !"0".equals(obj.toString()) )
		this.projectid = (Long) obj;
}
public Long getProjectid() {
	return projectid;
}
private Long memberid = null;
public void setMemberid( Object obj ) {
	if(obj != null && obj instanceof String && !"".equals(obj) && !"0".equals(obj) )
		this.memberid = new Long( (String)obj );
	else if(obj != null && obj instanceof Long && !"0".equals(obj.toString()) )
		this.memberid = (Long) obj;
}
public Long getMemberid() {
	return memberid;
}

    
    // Maps attribute names to the names of the getters that supply their values
    public Map getAttributeGettersMap() throws Exception {
    	// The values are getter method names stored as strings, so renaming a getter means
    	// updating its entry here.
    	HashMap attributesMap = new HashMap();
				    	attributesMap.put("id", "getMemberid");
																		 attributesMap.put("user","getUserid");
																		 attributesMap.put("project_role","getRoleid");
																		 attributesMap.put("projects","getProjectid");
																		 attributesMap.put("active_status","getIsactive");
																					return attributesMap;
	}
}
