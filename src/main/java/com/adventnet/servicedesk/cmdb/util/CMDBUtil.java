package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import org.mindrot.jbcrypt.BCrypt;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The configuration items of the CMDB: each CI (CI: CINAME, CITYPEID, SITEID) has a type
 * (CIType: TYPEID, TYPENAME, TABLENAME) in a hierarchy (CITypeHierarchy: TYPEID, PARENTTYPEID)
 * and one row in each of its types' tables, sharing its CIID. The types the product itself uses
 * (Requester, Technician, Department…) are named in InternalCIType, which the admin may rename in
 * CIType. Users and departments are CIs too (SDUser.CIID, PortalDepartments.CIID).
 */
public class CMDBUtil
{
	private static final Logger logger = Logger.getLogger(CMDBUtil.class.getName());

	private static CMDBUtil instance = null;

	public static synchronized CMDBUtil getInstance()
	{
		if (instance == null)
		{
			instance = new CMDBUtil();
		}
		return instance;
	}

	/** Whether the CMDB module is licensed and on (the admin pages' CMDB settings). */
	public boolean isCMDBEnabled(javax.servlet.http.HttpServletRequest request) throws Exception
	{
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
	}

	private static Object getValue(String table, String column, String keyColumn, Object key) throws Exception
	{
		if (key == null)
		{
			return null;
		}
		DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		return dataObject.containsTable(table) ? dataObject.getFirstValue(table, column) : null;
	}

	public Long getCIIDForUser(Long userId) throws Exception
	{
		return (Long) getValue("SDUser", "CIID", "USERID", userId);
	}

	public Long getCIIDForResourceId(Long resourceId) throws Exception
	{
		return (Long) getValue("Resources", "CIID", "RESOURCEID", resourceId);
	}

	public Long getCIIDForDepartment(Long deptId) throws Exception
	{
		return (Long) getValue("PortalDepartments", "CIID", "DEPTID", deptId);
	}

	public Long getCITypeId(Long ciId) throws Exception
	{
		return (Long) getValue("CI", "CITYPEID", "CIID", ciId);
	}

	/**
	 * The id of the CI type of that name; null for none.
	 */
	public Long getCITypeId(String ciTypeName) throws Exception
	{
		if (ciTypeName == null)
		{
			return null;
		}
		DataObject types = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL, false));
		return types.containsTable("CIType") ? (Long) types.getFirstValue("CIType", "TYPEID") : null;
	}

	/**
	 * The name of the CI type of that id.
	 */
	public String getCIType(Long ciTypeId) throws Exception
	{
		return (String) getValue("CIType", "TYPENAME", "TYPEID", ciTypeId);
	}

	public static String getCITypeTableName(Long ciTypeId) throws Exception
	{
		return (String) getValue("CIType", "TABLENAME", "TYPEID", ciTypeId);
	}

	/**
	 * The name the CI type that the product knows under that name (InternalCIType) bears now in
	 * CIType; null when there is none.
	 */
	public String getEditedCIType(String internalTypeName) throws Exception
	{
		if (internalTypeName == null)
		{
			return null;
		}
		Long typeId = (Long) getValue("InternalCIType", "TYPEID", "TYPENAME", internalTypeName);
		return (String) getValue("CIType", "TYPENAME", "TYPEID", typeId);
	}

	/**
	 * The CI's name as the lists show it: a user's CI by the user's full name, any other by its
	 * own name.
	 */
	public String getCINameToDisplay(Long ciId) throws Exception
	{
		Long userId = (Long) getValue("SDUser", "USERID", "CIID", ciId);
		if (userId != null)
		{
			String name = (String) getValue("AaaUser", "FIRST_NAME", "USER_ID", userId);
			if (name != null)
			{
				return name;
			}
		}
		return (String) getValue("CI", "CINAME", "CIID", ciId);
	}

	/**
	 * The type and its ancestors, the type first and the root last (returnVec, when given,
	 * receives them).
	 */
	public Vector getParentCITypeIds(Long ciTypeId, Vector returnVec) throws Exception
	{
		Vector typeIds = returnVec == null ? new Vector() : returnVec;
		Long typeId = ciTypeId;
		while (typeId != null && !typeIds.contains(typeId))
		{
			typeIds.add(typeId);
			typeId = (Long) getValue("CITypeHierarchy", "PARENTTYPEID", "TYPEID", typeId);
		}
		return typeIds;
	}

	/**
	 * For each service (ServiceDefinition), its CI and its name: [CI id, name] by the service's id.
	 */
	public java.util.HashMap<Long, java.util.ArrayList> getServicesNameAndCIID(java.util.ArrayList<Long> serviceIds) throws Exception
	{
		java.util.HashMap<Long, java.util.ArrayList> services = new java.util.HashMap<Long, java.util.ArrayList>();
		if (serviceIds == null || serviceIds.isEmpty())
		{
			return services;
		}
		DataObject rows = DataAccess.get("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIds.toArray(), QueryConstants.IN));
		for (java.util.Iterator it = rows.getRows("ServiceDefinition"); it.hasNext();)
		{
			Row row = (Row) it.next();
			java.util.ArrayList service = new java.util.ArrayList();
			service.add(0, row.get("CIID"));
			service.add(1, row.get("NAME"));
			services.put((Long) row.get("SERVICEID"), service);
		}
		return services;
	}

	/**
	 * The type and the types that descend from it (CITypeHierarchy), the type first (returnVec, when
	 * given, receives them).
	 */
	public static Vector getChildCITypeIds(Long ciTypeId, Vector returnVec) throws Exception
	{
		Vector typeIds = returnVec == null ? new Vector() : returnVec;
		if (ciTypeId == null || typeIds.contains(ciTypeId))
		{
			return typeIds;
		}
		typeIds.add(ciTypeId);
		DataObject children = DataAccess.get("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), ciTypeId, QueryConstants.EQUAL));
		for (java.util.Iterator rows = children.getRows("CITypeHierarchy"); rows.hasNext();)
		{
			getChildCITypeIds((Long) ((Row) rows.next()).get("TYPEID"), typeIds);
		}
		return typeIds;
	}

	/**
	 * Whether the CIs of the type are assets: the type, or one it descends from, is mapped to the
	 * assets' tables (CIType.MAPTO).
	 */
	public boolean isAsset(Long ciTypeId) throws Exception
	{
		for (Object typeId : getParentCITypeIds(ciTypeId, null))
		{
			if (getValue("CIType", "MAPTO", "TYPEID", typeId) != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The ids of the CI types mapped to the assets' tables (CIType.MAPTO set).
	 */
	public Long[] getAssetCITypes() throws Exception
	{
		DataObject types = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "MAPTO"), null, QueryConstants.NOT_EQUAL));
		java.util.List<Long> ids = new java.util.ArrayList<>();
		java.util.Iterator rows = types.containsTable("CIType") ? types.getRows("CIType") : new java.util.ArrayList().iterator();
		while (rows.hasNext())
		{
			ids.add((Long) ((Row) rows.next()).get("TYPEID"));
		}
		return ids.toArray(new Long[0]);
	}

	/**
	 * All the CI types (CIType).
	 */
	public static DataObject getAllCITypes() throws Exception
	{
		return DataAccess.get("CIType", (Criteria) null);
	}

	/**
	 * The CI of an asset (a workstation among them), by its resource id.
	 */
	public Long getConfigurationItemID(Long resourceId) throws Exception
	{
		return getCIIDForResourceId(resourceId);
	}

	/**
	 * As getConfigurationItemID(Long), the asset's id given as text.
	 */
	public Long getConfigurationItemID(String resourceId) throws Exception
	{
		return getCIIDForResourceId(toLong(resourceId));
	}

	/**
	 * The types (CIType), their attributes (CITypeAttribute, Attributes) and the values of their
	 * pick lists (PicklistValues).
	 */
	public DataObject getCITypeAttrDOFromCache(Vector ciTypeIds) throws Exception
	{
		DataObject result = DataAccess.constructDataObject();
		if (ciTypeIds == null || ciTypeIds.isEmpty())
		{
			return result;
		}
		Object[] typeIds = ciTypeIds.toArray();
		DataObject types = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), typeIds, QueryConstants.IN));
		DataObject typeAttributes = DataAccess.get("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), typeIds, QueryConstants.IN));
		result.merge(types);
		result.merge(typeAttributes);
		if (typeAttributes.containsTable("CITypeAttribute"))
		{
			Vector attributeIds = new Vector();
			java.util.Iterator rows = typeAttributes.getRows("CITypeAttribute");
			while (rows.hasNext())
			{
				attributeIds.add(((Row) rows.next()).get("ATTRIBUTEID"));
			}
			Criteria attributeCrit = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeIds.toArray(), QueryConstants.IN);
			result.merge(DataAccess.get("Attributes", attributeCrit));
			result.merge(DataAccess.get("PicklistValues", new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeIds.toArray(), QueryConstants.IN)));
		}
		return result;
	}

	/**
	 * The CI's rows in the tables of its type and its ancestors, where its attributes' values lie.
	 */
	public DataObject getCITypeIdAttributeValues(Long ciId) throws Exception
	{
		DataObject result = DataAccess.constructDataObject();
		for (Object typeId : getParentCITypeIds(getCITypeId(ciId), null))
		{
			String tableName = getCITypeTableName((Long) typeId);
			if (tableName != null)
			{
				result.merge(DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, QueryConstants.EQUAL)));
			}
		}
		return result;
	}

	/**
	 * The attribute and the values of its pick list.
	 */
	public static DataObject getAttributeDO(Long attributeId) throws Exception
	{
		DataObject result = DataAccess.get("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL));
		result.merge(DataAccess.get("PicklistValues", new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL)));
		return result;
	}

	/**
	 * The id of the attribute kept in that column (ATTRIBUTE_…, UDF_CHAR…); null for none.
	 */
	public Long getAttributeId(String columnName) throws Exception
	{
		return (Long) getValue("Attributes", "ATTRIBUTEID", "COLUMNNAME", columnName);
	}

	/**
	 * The name of the data type of that id (AttributeDataType: String, Long, DateTime…).
	 */
	public String getAttributeDataType(Integer dataTypeId) throws Exception
	{
		return (String) getValue("AttributeDataType", "DATATYPE", "DATATYPEID", dataTypeId);
	}

	/**
	 * The CI's row and its rows in the tables of its type and the type's ancestors.
	 */
	public DataObject getCIDetailsDo(Long ciId) throws Exception
	{
		DataObject ciDO = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
		for (Object typeId : getParentCITypeIds(getCITypeId(ciId), null))
		{
			String tableName = getCITypeTableName((Long) typeId);
			if (tableName != null)
			{
				DataObject typeDO = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, QueryConstants.EQUAL));
				if (typeDO.containsTable(tableName))
				{
					ciDO.merge(typeDO);
				}
			}
		}
		return ciDO;
	}

	/**
	 * The CI (its details in ciDO) moved to the type newTypeId: its type set, its rows in the
	 * tables of types it no longer descends from deleted, and rows added in those of the new type
	 * and its ancestors that it had none in; the caller updates the result.
	 */
	public DataObject handleCITypeChange(Long ciId, Long newTypeId, DataObject ciDO) throws Exception
	{
		Vector oldTypes = getParentCITypeIds((Long) ciDO.getFirstValue("CI", "CITYPEID"), null);
		Vector newTypes = getParentCITypeIds(newTypeId, null);
		Row ci = ciDO.getFirstRow("CI");
		ci.set("CITYPEID", newTypeId);
		ciDO.updateRow(ci);
		for (Object typeId : oldTypes)
		{
			String tableName = getCITypeTableName((Long) typeId);
			if (tableName != null && !newTypes.contains(typeId) && ciDO.containsTable(tableName))
			{
				ciDO.deleteRows(tableName, (Criteria) null);
			}
		}
		for (Object typeId : newTypes)
		{
			String tableName = getCITypeTableName((Long) typeId);
			if (tableName != null && !oldTypes.contains(typeId))
			{
				Row typeRow = new Row(tableName);
				typeRow.set("CIID", ciId);
				ciDO.addRow(typeRow);
			}
		}
		return ciDO;
	}

	/**
	 * Adds the user of the form as a CI of the form's type and stores it.
	 */
	public DataObject handleAddCI(RequesterDefForm form) throws Exception
	{
		return handleAddCI(form, true);
	}

	/**
	 * The rows of a new user of the form: its CI (and a row in each table of its type and
	 * ancestors), AaaUser, SDUser, its place in the thread's help desk (PortalUsers), its contact
	 * (AaaContactInfo), department, site, login when it has a login name, and HelpDeskCrew and
	 * PortalTechnicians for a technician. Stored when store is set; else the
	 * caller adds them (the ids are drawn then).
	 */
	public DataObject handleAddCI(RequesterDefForm form, boolean store) throws Exception
	{
		DataObject userDO = DataAccess.constructDataObject();
		Long ciTypeId = form.getCiTypeId() == null || form.getCiTypeId().isEmpty() ? null : Long.valueOf(form.getCiTypeId());
		Long siteId = toLong(form.getSite());
		Row ci = new Row("CI");
		ci.set("CINAME", form.getCiName() != null ? form.getCiName() : form.getFullName());
		ci.set("CITYPEID", ciTypeId);
		ci.set("SITEID", siteId);
		ci.set("DESCRIPTION", form.getDescription());
		userDO.addRow(ci);
		for (Object typeId : getParentCITypeIds(ciTypeId, null))
		{
			String tableName = getCITypeTableName((Long) typeId);
			if (tableName != null)
			{
				Row typeRow = new Row(tableName);
				typeRow.set("CIID", ci.get("CIID"));
				setAttributeValues(typeRow, form.getAllCIDataHash());
				userDO.addRow(typeRow);
			}
		}
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", form.getFullName());
		user.set("DESCRIPTION", form.getDescription());
		user.set("CREATEDTIME", System.currentTimeMillis());
		userDO.addRow(user);
		Object userId = user.get("USER_ID");
		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", userId);
		sdUser.set("CIID", ci.get("CIID"));
		sdUser.set("FIRSTNAME", form.getFullName());
		sdUser.set("EMPLOYEEID", form.getEmployeeID());
		sdUser.set("JOBTITLE", form.getJobTitle());
		sdUser.set("STATUS", "ACTIVE");
		userDO.addRow(sdUser);
		// the user belongs to the help desk he is added in (MDHUsers.isPortalUser reads it)
		Row portalUser = new Row("PortalUsers");
		portalUser.set("USERID", userId);
		portalUser.set("CIID", ci.get("CIID"));
		portalUser.set("HELPDESKID", MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId());
		portalUser.set("STATUS", "ACTIVE");
		userDO.addRow(portalUser);
		Row contact = new Row("AaaContactInfo");
		contact.set("EMAILID", form.getEmail());
		contact.set("LANDLINE", form.getPhone());
		contact.set("MOBILE", form.getMobile());
		userDO.addRow(contact);
		Row userContact = new Row("AaaUserContactInfo");
		userContact.set("USER_ID", userId);
		userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
		userDO.addRow(userContact);
		Long deptId = toLong(form.getDeptName());
		if (deptId != null)
		{
			Row department = new Row("UserDepartment");
			department.set("USERID", userId);
			department.set("DEPTID", deptId);
			userDO.addRow(department);
		}
		if (siteId != null)
		{
			Row site = new Row("UserSiteMapping");
			site.set("USERID", userId);
			site.set("SITEID", siteId);
			userDO.addRow(site);
		}
		if (form.getUserName() != null && !form.getUserName().trim().isEmpty())
		{
			Row login = new Row("AaaLogin");
			login.set("USER_ID", userId);
			login.set("NAME", form.getUserName().trim());
			login.set("DOMAINNAME", form.getUserDomain() == null || form.getUserDomain().isEmpty() ? "-" : form.getUserDomain());
			userDO.addRow(login);
			Row account = addAccount(userDO, login, form.getUserPwd());
			if (!(form instanceof TechnicianDefForm))
			{
				// a requester's account holds the requester's role (as HDAdminOperationalUtil.setRequesterRole gives it);
				// a technician's roles are his form's
				Row role = new Row("AaaAuthorizedRole");
				role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
				role.set("ROLE_ID", AuthUtil.getRoleId("SDGuest"));
				userDO.addRow(role);
			}
		}
		if (form instanceof TechnicianDefForm)
		{
			sdUser.set("COSTPERHOUR", toCost((TechnicianDefForm) form));
			Row crew = new Row("HelpDeskCrew");
			crew.set("TECHNICIANID", userId);
			crew.set("ENABLETELEPHONY", Boolean.FALSE);
			userDO.addRow(crew);
			Row portalTechnician = new Row("PortalTechnicians");
			portalTechnician.set("ID", portalUser.get("ID"));
			portalTechnician.set("USERID", userId);
			userDO.addRow(portalTechnician);
		}
		if (store)
		{
			userDO = DataAccess.add(userDO);
			logger.log(Level.FINE, "Added the user {0} as a CI", userDO.getFirstValue("AaaUser", "USER_ID"));
		}
		return userDO;
	}

	/**
	 * The rows of the form's existing user (its CI, AaaUser, SDUser, contact, department, login and,
	 * for a technician, HelpDeskCrew) with the form's values (a value the form does not hold, as the servlet API's
	 * update leaves those not given, keeps its column); stored when store is set, else the caller updates them.
	 */
	public DataObject updateCIDetails(RequesterDefForm form, boolean store) throws Exception
	{
		Long userId = toLong(form.getUserID());
		Long ciId = toLong(form.getCiId());
		DataObject userDO = DataAccess.constructDataObject();
		userDO.merge(DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)));
		userDO.merge(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)));
		userDO.merge(DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)));
		userDO.merge(DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL)));
		userDO.merge(DataAccess.get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL)));
		userDO.merge(DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)));
		userDO.merge(DataAccess.get("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, QueryConstants.EQUAL)));
		if (userDO.containsTable("AaaUserContactInfo"))
		{
			userDO.merge(DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID"), QueryConstants.EQUAL)));
		}
		setIfPresent(userDO, "CI", "CINAME", form.getCiName() != null ? form.getCiName() : form.getFullName());
		setIfPresent(userDO, "CI", "DESCRIPTION", form.getDescription());
		setIfPresent(userDO, "AaaUser", "FIRST_NAME", form.getFullName());
		setIfPresent(userDO, "AaaUser", "DESCRIPTION", form.getDescription());
		setIfPresent(userDO, "SDUser", "FIRSTNAME", form.getFullName());
		setIfPresent(userDO, "SDUser", "EMPLOYEEID", form.getEmployeeID());
		setIfPresent(userDO, "SDUser", "JOBTITLE", form.getJobTitle());
		if (form instanceof TechnicianDefForm)
		{
			setIfPresent(userDO, "SDUser", "COSTPERHOUR", toCost((TechnicianDefForm) form));
		}
		setIfPresent(userDO, "AaaContactInfo", "EMAILID", form.getEmail());
		setIfPresent(userDO, "AaaContactInfo", "LANDLINE", form.getPhone());
		setIfPresent(userDO, "AaaContactInfo", "MOBILE", form.getMobile());
		for (Object typeId : getParentCITypeIds(toLong(form.getCiTypeId()), null))
		{
			String tableName = getCITypeTableName((Long) typeId);
			if (tableName != null && form.getAllCIDataHash() != null)
			{
				DataObject typeDO = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, QueryConstants.EQUAL));
				if (typeDO.containsTable(tableName))
				{
					Row typeRow = typeDO.getFirstRow(tableName);
					setAttributeValues(typeRow, form.getAllCIDataHash());
					userDO.merge(typeDO);
					userDO.updateRow(typeRow);
				}
			}
		}
		Long deptId = toLong(form.getDeptName());
		if (userDO.containsTable("UserDepartment"))
		{
			setIfPresent(userDO, "UserDepartment", "DEPTID", deptId);
		}
		else if (deptId != null)
		{
			Row department = new Row("UserDepartment");
			department.set("USERID", userId);
			department.set("DEPTID", deptId);
			userDO.addRow(department);
		}
		if (store)
		{
			userDO = DataAccess.update(userDO);
		}
		return userDO;
	}

	/**
	 * Updates the form's existing user and stores it.
	 */
	public DataObject updateCIDetails(RequesterDefForm form) throws Exception
	{
		return updateCIDetails(form, true);
	}

	/**
	 * The values the request gives for the attributes of the CI type of that internal name
	 * (Requester, Technician…) and of its ancestors, each under the request parameter named as the
	 * attribute, keyed CI_&lt;type's table&gt;_&lt;column&gt; as the forms' CI data hash keeps them.
	 */
	public java.util.HashMap setCIAdditionalAttributes(javax.servlet.http.HttpServletRequest request, String internalTypeName) throws Exception
	{
		java.util.HashMap attributes = new java.util.HashMap();
		for (Object typeId : getParentCITypeIds(getCITypeId(getEditedCIType(internalTypeName)), null))
		{
			for (Object[] attribute : getAttributesOfType((Long) typeId))
			{
				Row row = (Row) attribute[1];
				String value = request.getParameter((String) row.get("ATTRIBUTE"));
				if (value != null)
				{
					attributes.put("CI_" + attribute[0] + "_" + row.get("COLUMNNAME"), value);
				}
			}
		}
		return attributes;
	}

	/**
	 * The values a CI form posts for the attributes of any CI type (its fields are named
	 * &lt;type's table&gt;_&lt;column&gt;), keyed CI_&lt;table&gt;_&lt;column&gt; as the forms' CI data hash keeps them.
	 */
	public java.util.HashMap getCIAttributeValuesAsHashMap(javax.servlet.http.HttpServletRequest request) throws Exception
	{
		java.util.HashMap values = new java.util.HashMap();
		java.util.Iterator types = DataAccess.get("CIType", (Criteria) null).getRows("CIType");
		while (types.hasNext())
		{
			for (Object[] attribute : getAttributesOfType((Long) ((Row) types.next()).get("TYPEID")))
			{
				String field = attribute[0] + "_" + ((Row) attribute[1]).get("COLUMNNAME");
				if (request.getParameter(field) != null)
				{
					values.put("CI_" + field, request.getParameter(field));
				}
			}
		}
		return values;
	}

	/**
	 * The attributes of the type and of its ancestors, as a CI form shows them: for each type (the
	 * type first), a Vector of parallel Vectors, one entry an attribute: 0 labels, 1 data types, 2
	 * field types, 3 field names (&lt;type's table&gt;_&lt;column&gt;), 4 operators, 5 values (the one the
	 * request posts, else empty), 6 attribute ids, 7 columns, 8 tables, 9 pick list values (a Vector
	 * each), 10 type ids, 11 type names, 12 titles. list, when given, receives the attributes' ids.
	 */
	public Vector getCITypeAttributes(Long ciTypeId, javax.servlet.http.HttpServletRequest request, java.util.List list) throws Exception
	{
		return getCITypeAttributes(ciTypeId, request, list, null);
	}

	/**
	 * The attributes of the type and its ancestors as getCITypeAttributes gives them, their values
	 * the CI's (a value the request posts first).
	 */
	public Vector getCITypeAttributesWithValues(Long ciTypeId, javax.servlet.http.HttpServletRequest request, Long ciId) throws Exception
	{
		return getCITypeAttributes(ciTypeId, request, null, ciId == null ? null : getCIDetailsDo(ciId));
	}

	private Vector getCITypeAttributes(Long ciTypeId, javax.servlet.http.HttpServletRequest request, java.util.List list, DataObject ciDO) throws Exception
	{
		Vector ciInfo = new Vector();
		for (Object typeId : getParentCITypeIds(ciTypeId, null))
		{
			Vector typeInfo = new Vector();
			for (int index = 0; index < 13; index++)
			{
				typeInfo.add(new Vector());
			}
			for (Object[] attribute : getAttributesOfType((Long) typeId))
			{
				String tableName = (String) attribute[0];
				Row row = (Row) attribute[1];
				String column = (String) row.get("COLUMNNAME");
				String field = tableName + "_" + column;
				Object value = request == null ? null : request.getParameter(field);
				if (value == null && ciDO != null && ciDO.containsTable(tableName))
				{
					value = ciDO.getFirstRow(tableName).get(column);
				}
				Vector pickList = new Vector();
				java.util.Iterator values = DataAccess.get("PicklistValues", new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), row.get("ATTRIBUTEID"), QueryConstants.EQUAL)).getRows("PicklistValues");
				while (values.hasNext())
				{
					pickList.add(((Row) values.next()).get("VALUE"));
				}
				Object[] entry = {row.get("ATTRIBUTE"), getAttributeDataType((Integer) row.get("DATATYPEID")), row.get("TYPEOFFIELD"), field, "",
						value == null ? "" : value, row.get("ATTRIBUTEID"), column, tableName, pickList, typeId, getCIType((Long) typeId), ""};
				for (int index = 0; index < entry.length; index++)
				{
					((Vector) typeInfo.get(index)).add(entry[index]);
				}
				if (list != null)
				{
					list.add(row.get("ATTRIBUTEID"));
				}
			}
			ciInfo.add(typeInfo);
		}
		return ciInfo;
	}

	/**
	 * Of the fields a form names (field name: &lt;table&gt;_&lt;column&gt; to the form's property), those among
	 * the attributes' field names.
	 */
	public java.util.HashMap getFormNameVsTableName(java.util.Map formNameVsDBColumns, Vector fieldNames)
	{
		java.util.HashMap result = new java.util.HashMap();
		for (Object field : fieldNames)
		{
			if (formNameVsDBColumns.containsKey(field))
			{
				result.put(field, formNameVsDBColumns.get(field));
			}
		}
		return result;
	}

	/** The table of the type (the type's table) and the attributes of the type: [table, Attributes row] each. */
	protected java.util.List<Object[]> getAttributesOfType(Long typeId) throws Exception
	{
		java.util.List<Object[]> attributes = new java.util.ArrayList<Object[]>();
		String tableName = getCITypeTableName(typeId);
		Vector typeIds = new Vector();
		typeIds.add(typeId);
		DataObject attributeDO = getCITypeAttrDOFromCache(typeIds);
		if (tableName != null && attributeDO.containsTable("Attributes"))
		{
			java.util.Iterator rows = attributeDO.getRows("Attributes");
			while (rows.hasNext())
			{
				attributes.add(new Object[] {tableName, rows.next()});
			}
		}
		return attributes;
	}

	/**
	 * Takes the user's CI out of the CI relationships (on either side).
	 */
	public void deleteUserRelationships(String userId) throws Exception
	{
		Long ciId = getCIIDForUser(Long.valueOf(userId));
		if (ciId != null)
		{
			Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("CIRelationships", "CIID2"), ciId.toString(), QueryConstants.EQUAL));
			DataAccess.delete(criteria);
		}
	}

	/**
	 * The history of the CI's attributes that the form changes (its CI data hash against the CI's
	 * values): a CIHistory row and one CIHistoryDetails row an attribute changed, on the technician
	 * form for the caller to add; none when nothing changes.
	 */
	public void constructDOForCIhistoryInfo(TechnicianDefForm form, Long ciId) throws Exception
	{
		DataObject historyDO = DataAccess.constructDataObject();
		DataObject ciDO = getCIDetailsDo(ciId);
		java.util.Map values = form.getAllCIDataHash();
		Row history = new Row("CIHistory");
		history.set("CIID", ciId);
		history.set("OPERATION", "UPDATE");
		history.set("OPERATIONTIME", System.currentTimeMillis());
		for (Object key : values == null ? java.util.Collections.emptySet() : values.keySet())
		{
			String field = key.toString().substring("CI_".length());
			for (Object typeId : getParentCITypeIds(getCITypeId(ciId), null))
			{
				String tableName = getCITypeTableName((Long) typeId);
				if (tableName == null || !field.startsWith(tableName + "_") || !ciDO.containsTable(tableName))
				{
					continue;
				}
				String column = field.substring(tableName.length() + 1);
				Object previous = ciDO.getFirstRow(tableName).get(column);
				Object current = values.get(key);
				if (ciDO.getFirstRow(tableName).getColumns().contains(column) && !String.valueOf(previous == null ? "" : previous).equals(String.valueOf(current == null ? "" : current)))
				{
					if (!historyDO.containsTable("CIHistory"))
					{
						historyDO.addRow(history);
					}
					Row detail = new Row("CIHistoryDetails");
					detail.set("HISTORYID", history.get("HISTORYID"));
					detail.set("COLUMNNAME", field);
					detail.set("PREVVALUE", previous == null ? null : previous.toString());
					detail.set("CURRENTVALUE", current == null ? null : current.toString());
					historyDO.addRow(detail);
				}
			}
		}
		form.setCiHisDetailsDO(historyDO);
	}

	/** Sets the row's columns that the form's CI data hash gives a value for (CI_&lt;table&gt;_&lt;column&gt;). */
	public static void setAttributeValues(Row typeRow, java.util.Map values)
	{
		if (values == null)
		{
			return;
		}
		String prefix = "CI_" + typeRow.getTableName() + "_";
		for (Object key : values.keySet())
		{
			String column = key.toString();
			if (column.startsWith(prefix) && typeRow.getColumns().contains(column.substring(prefix.length())))
			{
				typeRow.set(column.substring(prefix.length()), values.get(key));
			}
		}
	}

	private static void setIfPresent(DataObject dataObject, String table, String column, Object value) throws Exception
	{
		Row row = dataObject.containsTable(table) ? dataObject.getFirstRow(table) : null;
		if (row != null && value != null)
		{
			row.set(column, value);
			dataObject.updateRow(row);
		}
	}

	/** The technician's cost per hour that the form holds as text (0 for none). */
	private static Double toCost(TechnicianDefForm form)
	{
		return form.getCost() == null || form.getCost().trim().isEmpty() ? Double.valueOf(0) : Double.valueOf(form.getCost().trim());
	}

	/**
	 * The login's account in the sign-in service (AdventNetServiceDesk) and, when the form gives one, its
	 * password (bcrypt, as the login modules check it), so that the user the form adds can sign in; the account.
	 */
	private static Row addAccount(DataObject userDO, Row login, String password) throws Exception
	{
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		account.set("SERVICE_ID", ServiceDeskUtil.getInstance().getAaaServiceID());
		userDO.addRow(account);
		if (password == null || password.isEmpty())
		{
			return account;
		}
		Row profile = new Row("AaaPasswordProfile");
		profile.set("FACTOR", 12);
		userDO.addRow(profile);
		String salt = BCrypt.gensalt(12);
		Row pwd = new Row("AaaPassword");
		pwd.set("PASSWORD", AuthUtil.getEncryptedPassword(password, salt, "bcrypt"));
		pwd.set("SALT", salt);
		pwd.set("ALGORITHM", "bcrypt");
		pwd.set("FACTOR", 12);
		pwd.set("PASSWDPROFILE_ID", profile.get("PASSWDPROFILE_ID"));
		pwd.set("CREATEDTIME", System.currentTimeMillis());
		userDO.addRow(pwd);
		Row accPassword = new Row("AaaAccPassword");
		accPassword.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		accPassword.set("PASSWORD_ID", pwd.get("PASSWORD_ID"));
		userDO.addRow(accPassword);
		Row status = new Row("AaaPasswordStatus");
		status.set("PASSWORD_ID", pwd.get("PASSWORD_ID"));
		status.set("STATUS", "ACTIVE");
		userDO.addRow(status);
		return account;
	}

	/**
	 * A number the form holds as text; null for none (or a name that is no number).
	 */
	private static Long toLong(String value)
	{
		if (value == null || !value.trim().matches("-?\\d+"))
		{
			return null;
		}
		return Long.valueOf(value.trim());
	}

	/**
	 * Drops the column from the table (the table that MDHSettings names for it, as DynamicColumnUtil.addColumn
	 * adds it).
	 */
	public void deleteColumn(String tableName, String columnName) throws Exception
	{
		com.adventnet.ds.query.AlterTableQueryImpl alter = new com.adventnet.ds.query.AlterTableQueryImpl(com.calvodex.mdh.MDHSettings.getInstance().getDynamicTableName(tableName));
		alter.removeColumn(columnName);
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().alterTable(alter);
		logger.log(Level.INFO, "Column {0} of {1} dropped", new Object[] {columnName, tableName});
	}
}
