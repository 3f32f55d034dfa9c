package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.ProjectRoleHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a project role's permissions against project_role_config.json and adds the permissions
 * they imply.
 */
public class ProjectRoleValidator extends DefaultEntityValidator {
	private JSONObject permissionJSON=null;
	public ProjectRoleValidator(Entity entity) {
		super(entity);
		// The config is read once per validator instance, and all later validation reads
		// permissionJSON.
		loadProjectRoleConfiguration();
	}
	
	/**
	 * Read errors are printed, not rethrown, and parsing then runs on whatever was read.
	 */
	private void loadProjectRoleConfiguration() {
		File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "project_role_config.json");
        if(file != null){
            BufferedReader br = null;
            StringBuffer strBuffer = new StringBuffer();
            try {
                br = new BufferedReader(new FileReader(file));
                char[] buffer = new char[1024];
                int len = 0;
                while ((len = br.read(buffer,0,buffer.length)) != -1) {
                    strBuffer.append(buffer,0,len);
                }
            }
            catch(FileNotFoundException fnfe){
                fnfe.printStackTrace();
            }
            catch(IOException ioe){
                ioe.printStackTrace();
            }
            finally{
                if(br != null){
                    try{
                        br.close();
                    }
                    catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
            permissionJSON = new JSONObject(strBuffer.toString());
        }	
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		// Permissions are recomputed only when the caller supplied them.
		if(newBean.isUserGivenField("permissions")){
			processInputPermissions(newBean.getJSONArray("permissions"));
		}
	}

	/**
	 * Generate the final list of permissions taking into account the user-given/automatically added permissions
	 * & the view_scope given by the user
	 * @param  permiArr  JSONArray of user-given permissions
	 * @throws Exception
	 */
	private void processInputPermissions(JSONArray permiArr) throws Exception {
		HashMap<Long, String> allPermi = new HashMap<>();					//Contains all the permissions in the DB
		ArrayList<String> finalPermissionsList = new ArrayList<>();			//Contains final permissions list for the role
		ArrayList<String> userGivenPermissions = new ArrayList<>();			//Contains the permissions given by the user
		// permiArr is the input array itself, and implied permissions are appended to it in place.
		getUserInputPermission(permiArr, allPermi, finalPermissionsList, userGivenPermissions);
		validateInputPermissions(userGivenPermissions, allPermi, finalPermissionsList, permiArr);
	}
	
	/**
	 * Maps every ProjectPermission id to its name and then turns the input ids into names. An id
	 * not in the DB gives a null entry in both lists.
	 */
	private void getUserInputPermission(JSONArray ids, HashMap<Long, String> allPermi, ArrayList<String> finalPermissionsList, ArrayList<String> userGivenPermissions) throws Exception {
		ProjectRoleHandler projRoleHandler = (ProjectRoleHandler) EntityLocator.getEntityHandler(entity);
		DataObject dbdobj = projRoleHandler.getPermissionsDO();

		Iterator dbRows = dbdobj.getRows("ProjectPermission");
		while (dbRows.hasNext()) {
			Row dbRow = (Row) dbRows.next();
			allPermi.put((Long) dbRow.get("PERMISSIONID"), dbRow.get("PERMISSIONNAME").toString());
		}
		for (int i = 0; i < ids.length(); i++) {
			finalPermissionsList.add(allPermi.get(ids.getJSONObject(i).getLong("id")));
			userGivenPermissions.add(allPermi.get(ids.getJSONObject(i).getLong("id")));
		}
	}

	/**
	 * Validate the user-given permissions and view_scope
	 * @param userGivenPermissions       User-given permission list
	 * @param allPermi             		 List of permissions in the DB
	 * @param finalPermissionsList 		 Final permissions list of the role
	 * @param permiArr             		 JSONArray of all final permissions containing entityJsons of permissions
	 * @throws Exception
	 */
	private void validateInputPermissions(ArrayList<String> userGivenPermissions, HashMap<Long, String> allPermi, ArrayList<String> finalPermissionsList, JSONArray permiArr) throws Exception {
		// permissions_map lists the permissions each permission brings along.
		// permission_to_view_scope_map lists the scopes a permission may be used with. A missing
		// key throws.
		JSONObject allowedPermissionsMap = permissionJSON.getJSONObject("permissions_map");
		JSONObject viewScopeToPermissionsMap = permissionJSON.getJSONObject("view_scope_to_permissions_map");
		JSONArray allViewScopes = permissionJSON.getJSONArray("view_scope");
		JSONObject permissionToViewScopeMap = permissionJSON.getJSONObject("permission_to_view_scope_map");
		// The scope is checked before anything is added, so only user-given permissions count
		// towards it.
		String viewScope = validateInputViewScope(allViewScopes, userGivenPermissions); // Validate the number of view_scope specified by the user
		//Append viewtasks permission to the user given permissions
		if(!userGivenPermissions.contains("ViewProjectTask")){
			// ViewProjectTask is always granted. It also goes into the user list so that the loop
			// below expands what it implies.
			addNewPermission("ViewProjectTask", permiArr, allPermi, finalPermissionsList);
			userGivenPermissions.add("ViewProjectTask");
		}
		//Add the allowed permissions of each user given permission to the final array
		for (String perName : userGivenPermissions) {
			JSONArray allowedPermissions = allowedPermissionsMap.optJSONArray(perName);
			if (allowedPermissions == null) {
				continue;
			}
			for (int i = 0; i < allowedPermissions.length(); i++) {
				addNewPermission(allowedPermissions.getString(i), permiArr, allPermi, finalPermissionsList);
			}
		}
		//Add the permissions tied to the chosen view scope
		JSONArray viewScopePermissions=viewScopeToPermissionsMap.optJSONArray(viewScope);
		if(viewScopePermissions!=null){
			for(int i=0;i<viewScopePermissions.length();i++){
				addNewPermission(viewScopePermissions.getString(i), permiArr, allPermi, finalPermissionsList);
			}
		}
		// Every permission in the final list that is limited to certain scopes must allow the
		// chosen scope. For example, a permission mapped only to scope A in a role that picks
		// scope B gives 6002.
		Iterator permissions=permissionToViewScopeMap.keys();
		while(permissions.hasNext()){
			String permission=permissions.next().toString();
			if(finalPermissionsList.contains(permission)){
				JSONArray membViewScopes=permissionToViewScopeMap.getJSONArray(permission);
				ArrayList<String> membViewScopeAry=new ArrayList<>();
				for(int i=0;i<membViewScopes.length();i++){
					membViewScopeAry.add(membViewScopes.get(i).toString());
				}
				//If the permission does not allow the chosen view_scope
				if(!membViewScopeAry.contains(viewScope)){
					throw new SDPAPIException(6002);
				}
			}
		}
	}

	/**
	 * Validate the entered view_scope
	 * @param viewScope view_scope list
	 * @param userGivenPermissions User given permissions list
	 * @return the single view_scope given by the user
	 * @throws SDPAPIException
	 */
	private String validateInputViewScope(JSONArray viewScope,ArrayList<String> userGivenPermissions) throws SDPAPIException {
		// Exactly one configured view scope name must be among the user's permissions: two or more
		// give 6001 and none gives 6003.
		int count=0;
		String memberViewPermi=null;
		for(int i=0;i<viewScope.length();i++){
			if(userGivenPermissions.contains(viewScope.getString(i))){
				count++;
				memberViewPermi=viewScope.getString(i);
			}
		}
		if(count>1){  // If more than one view_scope is specified by the user
			throw new SDPAPIException(6001);
		} else if(memberViewPermi == null) { // If no view_scope is specified by the user
			throw new SDPAPIException(6003);
		} // Else a single view_scope is given by the user
		return memberViewPermi;
	}
	
	/**
	 * Add the new permission entity to the project role entityJSON JSONArray
	 * @param permission             Permission name to be added
	 * @param permiArr             	 JSONArray of all final permissions containing entityJsons of permissions
	 * @param allPermi             	 List of all permissions retrieved from the DB
	 * @param finalPermissionsList 	 List of all permissions in the final array
	 * @throws Exception 
	 */
	private void addNewPermission(String permission, JSONArray permiArr, HashMap<Long, String> allPermi, ArrayList<String> finalPermissionsList) throws Exception{
		// Names already in the final list are skipped, so permiArr gets no duplicates. A name not
		// found in the DB is skipped silently. Lookup is a linear scan by value.
		if(!finalPermissionsList.contains(permission)){
			Iterator iterator = allPermi.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getValue().equals(permission)) {
					Long id = (Long) entry.getKey();
					EntityBeanObject permiID = EntityBeanUtil.getTempObject("project_permission", id);
					permiArr.put(permiID);
					finalPermissionsList.add(entry.getValue().toString());
					break;
				}
			}
		}
	}
}
