/*
 * Validates and completes the permission set of a project role in convertToDO and updateDOForEdit,
 * and flags roles still held by project members as deleted instead of removing them. The rules
 * come from a JSON file read once when the class loads. In that file, memberCheck lists the
 * member-view permissions, of which exactly one must be chosen. permissionmap and memberViewmap
 * list the permissions implied by a chosen one. permissionCheck limits which member-view choice
 * each permission allows. Both entry points build a name lookup from ProjectPermission, add
 * implied Proj_RoleTOPermission rows to the role's DataObject, and raise 6001, 6002 or 6003 when a
 * rule fails.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectRoleHandler extends CachedEntityHandler
{
	/**
	 * Parsed rules shared by every instance. validateInputPermission dereferences the memberCheck,
	 * permissionmap, memberViewmap and permissionCheck sections, so the file must define each of
	 * them.
	 */
	private static JSONObject permissionJSON = null;
	// Loads the permission dependency rules from conf/ProjectRoleHandler.json
	static
	{
		// Runs once when the class loads. The file is read in 1024-character chunks and parsed
		// after the reader closes. A read failure only prints a stack trace, and whatever text was
		// read is still parsed.
		File inputFile = new File(SDDataManager.getInstance().getRootDir() + "/conf/ProjectRoleHandler.json");
		if(inputFile != null)
		{
			BufferedReader br = null;
			StringBuffer strBuffer = new StringBuffer();
			try
			{
				br = new BufferedReader(new FileReader(inputFile));
				char[] buffer = new char[1024];
				int len = 0;
				while((len = br.read(buffer, 0, buffer.length))!=-1)
				{
					strBuffer.append(buffer,0,len);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				fnfe.printStackTrace();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			finally
			{
				if(br!=null)
				{
					try
					{
						br.close();
					}
					catch(IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
			}
			permissionJSON = new JSONObject(strBuffer.toString());
		}
	}
	public ProjectRoleHandler(Entity entity) {
		super(entity);
	}


	private void addRowtoDobj(String permission, DataObject inputdobj, HashMap<Long, String> allPermi, ArrayList<String> finalPermissionsList) throws Exception {
		// Adds one Proj_RoleTOPermission row for a permission name unless that name is already in
		// finalPermissionsList, so a permission reached twice adds only one row. The id comes from
		// scanning allPermi for the first entry with that name, and a name not in the table adds
		// nothing. The new row reuses the ROLEID of the DataObject's first permission row.
		if (!finalPermissionsList.contains(permission)) {
			for (Map.Entry<Long, String> entry : allPermi.entrySet()) {
				if (entry.getValue().equals(permission)) {
					Row r = new Row("Proj_RoleTOPermission");
					r.set("PERMISSIONID", entry.getKey());
					r.set("ROLEID", inputdobj.getFirstValue("Proj_RoleTOPermission", "ROLEID"));
					inputdobj.addRow(r);
					finalPermissionsList.add(entry.getValue().toString());
					break;
				}
			}
		}
	}

	private String validateProjectMemberAllowedToView(JSONArray checkView,ArrayList<String> userGivenPermissions) throws SDPAPIException
	{
		// Counts how many memberCheck names the user chose and keeps the last one found. With
		// memberCheck [A, B, C], choosing only B returns B, choosing A and B fails with 6001, and
		// choosing none fails with 6003.
		int count = 0;
		String memberViewPermi = null;
		int len = checkView.length();
		for (int i = 0; i < len; i++) {
			if(userGivenPermissions.contains(checkView.optString(i)))
			{
				count++;
				memberViewPermi = checkView.optString(i);
			}
		}
		if(count>1)
		{
			throw new SDPAPIException(6001);
		}
		if(memberViewPermi==null)
		{
			throw new SDPAPIException(6003);
		}
		return memberViewPermi;
	}

	private void validateInputPermission(JSONObject jobj, ArrayList<String> userGivenPermissions, HashMap<Long, String> allPermi, ArrayList<String> finalPermissionsList, DataObject inputdobj) throws Exception
	{
		JSONObject jobjMapping = jobj.optJSONObject("permissionmap");
		JSONObject memberView = jobj.optJSONObject("memberViewmap");
		JSONArray checkView = jobj.optJSONArray("memberCheck");
		JSONObject permission = jobj.optJSONObject("permissionCheck");
		// Runs first, so an invalid member-view choice fails before any row is added.
		String memberViewPermi = validateProjectMemberAllowedToView(checkView,userGivenPermissions);
		// ViewProjectTask is always granted. Adding it to userGivenPermissions also lets its
		// permissionmap entry expand in the loop below.
		if(!(userGivenPermissions.contains("ViewProjectTask")))
		{
			addRowtoDobj("ViewProjectTask",inputdobj,allPermi,finalPermissionsList);
			userGivenPermissions.add("ViewProjectTask");
		}
		// Only the permissions in userGivenPermissions are expanded, and only one level deep.
		// Permissions added here are not looked up again in permissionmap.
		for (String perName : userGivenPermissions) {
			JSONArray jarr = jobjMapping.optJSONArray(perName);
			if(jarr!=null){
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					addRowtoDobj(jarr.optString(i), inputdobj, allPermi, finalPermissionsList);
				}
			}
		}
		// Adds what the chosen member-view permission implies. For example, a memberViewmap entry
		// for B listing [X, Y] adds rows for X and Y unless they are already present.
		JSONArray memberPermission = memberView.optJSONArray(memberViewPermi);
		if(memberPermission!=null){
			int len = memberPermission.length();
			for (int i = 0; i < len; i++) {
				addRowtoDobj(memberPermission.optString(i), inputdobj, allPermi, finalPermissionsList);
			}
		}
		// Checked after all additions, so implied permissions are constrained too. Any
		// permissionCheck key in the final set whose list omits the chosen member-view permission
		// fails with 6002.
		Iterator keys = permission.keys();
		while(keys.hasNext())
		{
			String key  = keys.next().toString();
			if(finalPermissionsList.contains(key))
			{
				ArrayList<String> permiAry = new ArrayList<>();
				JSONArray permiJarr = permission.getJSONArray(key);
				for(int i=0;i<permiJarr.length();i++)
				{
					permiAry.add(permiJarr.get(i).toString());
				}
				if(!(permiAry.contains(memberViewPermi)))
				{
					throw  new SDPAPIException(6002);
				}
			}
		}
	}

	private void validatesameId(EntityBeanObject inputJson) throws Exception
	{
		// Collapses repeated permission ids in the request, so [{id:5},{id:7},{id:5}] becomes two
		// entries, one for 5 and one for 7. Each entry is rebuilt as a project_permission bean
		// holding only its id, in HashSet order rather than input order. An entry without an id
		// makes getLong throw.
		if(inputJson.has("permissions"))
		{
			JSONArray ids = inputJson.optJSONArray("permissions");
			if(ids!=null){
				Set<Long> idSet = new HashSet<>();
				int len = ids.length();
				for (int i = 0; i < len; i++) {
					idSet.add(ids.getJSONObject(i).getLong("id"));
				}
				JSONArray permissionsList = new JSONArray();
				for (Long id : idSet) {
					EntityBeanObject jobj = EntityBeanObject.getNewBeanObject(Entity.getByName("project_permission"));
					jobj.put("id", id);
					permissionsList.put(jobj);
				}
				inputJson.put("permissions", permissionsList);
			}
		}
	}

	/**
	 * Every project permission, id and name.
	 */
	public DataObject getPermissionsDO() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ProjectPermission"));
		sq.addSelectColumn(new Column("ProjectPermission", "PERMISSIONID"));
		sq.addSelectColumn(new Column("ProjectPermission", "PERMISSIONNAME"));
		return ResourcesUtil.getInstance().get(sq);
	}

	private void getUserInputPermission(DataObject inputdobj, HashMap<Long, String> allPermi, ArrayList<String> finalPermissionsList, ArrayList<String> userGivenPermissions) throws Exception
	{
		// Fills allPermi with every id-to-name pair from ProjectPermission. Then the name of each
		// requested permission row goes into both finalPermissionsList and userGivenPermissions.
		// An id missing from the table puts null into both lists.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ProjectPermission"));
		sq.addSelectColumn(new Column("ProjectPermission", "PERMISSIONID"));
		sq.addSelectColumn(new Column("ProjectPermission", "PERMISSIONNAME"));
		DataObject dbdobj = ResourcesUtil.getInstance().get(sq);
		Iterator dbRows = dbdobj.getRows("ProjectPermission");
		while (dbRows.hasNext()) {
			Row dbRow = (Row) dbRows.next();
			allPermi.put((Long) dbRow.get("PERMISSIONID"), dbRow.get("PERMISSIONNAME").toString());
		}
		Iterator inputRows = inputdobj.getRows("Proj_RoleTOPermission");
		ArrayList<Long> inputPermi = new ArrayList<Long>();
		while(inputRows.hasNext())
		{
			Row inputRow = (Row)inputRows.next();
			inputPermi.add((Long)inputRow.get("PERMISSIONID"));
		}
		for(Long per : inputPermi)
		{
			finalPermissionsList.add(allPermi.get(per));
			userGivenPermissions.add(allPermi.get(per));
		}
	}



	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject inputJson = apiRequest.inputData.getCurrentBeanObject();
		// Deduplication happens on the JSON before the parent converts it into rows.
		validatesameId(inputJson);
		DataObject inputdobj = super.convertToDO(apiRequest);
		// A missing description is stored as an empty string.
		if (inputdobj.containsTable("ProjectRoles")) {
			Row rw = inputdobj.getRow("ProjectRoles");
			if (rw.get("DESCRIPTION") == null) {
				rw.set("DESCRIPTION", "");
			}
			inputdobj.updateRow(rw);
		}
		// Fresh lists are built for each request. finalPermissionsList grows with implied
		// permissions and stops duplicate rows. userGivenPermissions holds what was requested plus
		// ViewProjectTask.
		HashMap<Long, String> allPermi = new HashMap<Long, String>();
		ArrayList<String> finalPermissionsList = new ArrayList<String>();
		ArrayList<String> userGivenPermissions = new ArrayList<String>();
		getUserInputPermission(inputdobj, allPermi, finalPermissionsList, userGivenPermissions);
		validateInputPermission(permissionJSON, userGivenPermissions, allPermi, finalPermissionsList, inputdobj);
		return inputdobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject inputdobj) throws Exception {
		// The parent runs first, so the description default and the permission rules act on the
		// DataObject it leaves, and implied rows may be added to it.
		super.updateDOForEdit(apiRequest,inputdobj);
		if (inputdobj.containsTable("ProjectRoles")) {
			Row rw = inputdobj.getRow("ProjectRoles");
			if (rw.get("DESCRIPTION") == null) {
				rw.set("DESCRIPTION", "");
			}
			inputdobj.updateRow(rw);
		}
		HashMap<Long, String> allPermi = new HashMap<Long, String>();
		ArrayList<String> finalPermissionsList = new ArrayList<String>();
		ArrayList<String> userGivenPermissions = new ArrayList<String>();
		getUserInputPermission(inputdobj, allPermi, finalPermissionsList, userGivenPermissions);
		validateInputPermission(permissionJSON, userGivenPermissions, allPermi, finalPermissionsList, inputdobj);
	}

    /**
     * Empty override, so a call here changes nothing for project roles.
     */
    protected void markAsDeleted(final Entity entity, final Long[] entityIds) throws SDPAPIException {

    }

	 protected void handleDelete(final DataObject entityDO, final APIRequest apiRequest, final EntityBeanObject entityJSON) throws DataAccessException, Exception {
	     // Only the first ProjectRoles row is handled.
	     final Iterator itr = entityDO.getRows("ProjectRoles");
	     if (itr.hasNext()) {
	            final Row row = (Row) itr.next();
	            final Long id = (Long) row.get("ROLEID");
	            // The delete of this role's SDUserProjectRoles assignments is issued before the
	            // member check, whatever that check decides.
	            final Criteria criteria = new Criteria(Column.getColumn("SDUserProjectRoles", "PROJECTROLEID"), id, QueryConstants.EQUAL);
	            ResourcesUtil.getInstance().delete(criteria);
	            // A role held by a project member is flagged as deleted rather than removed. A
	            // role that was already flagged when loaded fails with 4001. A role that no member
	            // holds is deleted by the parent.
	            Boolean isAssoToMember = removeAssoRoles(id, "ProjectRoles", "ProjectMembers",new String[]{"ROLEID"},new String[]{"PROJECTROLEID"},"PROJECTROLEID");
	            if(isAssoToMember){
	            	Boolean isDeleted = (Boolean) row.get("ISDELETED");
	            	if(isDeleted){
	            		throw new SDPAPIException(4001);
	            	}
	            }else{
	            	super.handleDelete(entityDO, apiRequest, entityJSON);
	            }
	        }
	 } 
	 
	 
	 // Roles still referenced by project members are flagged as deleted instead of being removed
	 private Boolean removeAssoRoles(final Long id, String baseTableName, String refTableName, String[] baseTableColumns,String[] referencedTableColumns,String idCheckColumnName) throws Exception {
		final Boolean isAsso = false;
		// Selects ProjectRoles columns for ProjectMembers rows whose PROJECTROLEID equals the id,
		// left-joined on ROLEID. When a member row matches, the fetched role rows are flagged
		// ISDELETED, written back, and true is returned. The table name is fixed in the check and
		// the update, so only ProjectRoles works as the base table.
		final SelectQueryImpl sql = new SelectQueryImpl(new Table(refTableName));
		final Join join = new Join(refTableName, baseTableName, referencedTableColumns, baseTableColumns, Join.LEFT_JOIN);
		sql.addJoin(join);
		final Criteria crit = new Criteria(Column.getColumn(refTableName, idCheckColumnName), (Object) id, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn(baseTableName, "*"));
		final DataObject assoRolesDataObject = DataAccessUtil.getInstance().get(sql);
		if (assoRolesDataObject.containsTable("ProjectRoles")) {
			assoRolesDataObject.set("ProjectRoles", "ISDELETED", (Object) true);
			ResourcesUtil.getInstance().update(assoRolesDataObject);
			return true;
		}
		return isAsso;
	}

}
