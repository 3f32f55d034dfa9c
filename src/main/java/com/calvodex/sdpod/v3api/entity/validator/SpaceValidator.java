/*
 * Validates and enriches records of the space modules named in SpaceDefaultModules (campus,
 * building, non-building, floor, room, room partition) before the v3 API saves them, on top of
 * TemplatingEntityValidator. validateAndPreProcess runs first: it stamps the bean with its module
 * name as common_module, resolves parent_module and parent from the location keys in the request,
 * and on creation attaches the module type. validate then reads those keys to check
 * module-specific fields, capacities, supervisors, department, area and display image, and merges
 * the parent's stored location chain into the bean. preProcess afterwards recomputes a room's
 * partition_capacity and copies the module name into structure_type for structure modules.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class validates Locations beans in EntityBeanObject format
 * 
 *
 */
public class SpaceValidator extends TemplatingEntityValidator {

	/**
	 * Constructor
	 * 
	 * @param entity The {@link Entity} of which beans are to be validated
	 */
	public SpaceValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Method to validate an incoming request bean {@link EntityBeanObject} <br>
	 * Resolves the parent of the space and, on creation, sets its module type
	 * 
	 * @param oldBean    The {@link EntityBeanObject} if present before update
	 * @param newBean    The {@link EntityBeanObject} which has the incoming bean
	 *                   information
	 * @throws Exception
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The entity or relation name becomes common_module; validateParent, validate and
		// preProcess all branch on this value, so it has to be on the bean before they run.
		String common_module = newBean.getEntityOrRelationName();
		newBean.putOpt("common_module", common_module);
		validateParent(newBean);
		// Only a create has no old bean. The type field is then pointed at the request entity's
		// module, or at its submodule when one exists; for example, module 5 with submodule 9
		// stores type id 9.
		if (oldBean == null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long moduleId = ((DynamicEntity) apiRequest.entity).getModuleId();
			Long subModuleId = ((DynamicEntity) apiRequest.entity).getSubModuleId();
			if (subModuleId != null) {
				moduleId = subModuleId;
			}
			Field moduleField = EntityFields.getFieldByName(entity, "type");
			EntityBeanObject moduleBean = EntityBeanObject.getNewBeanObject(moduleField.getRefEntity());
			moduleBean.setId(moduleId);
			newBean.put(moduleField, moduleBean);
		}
		// The templating parent runs after the bean already holds common_module, parent_module,
		// parent and, on create, type, so its processing sees them.
		super.validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * Method to validate the bean and returns true if eligible to proceed
	 * 
	 * @param diff        The oldValue and newValue if presents for fields in the bean
	 * @param currentBean The {@link EntityBeanObject} which has the incoming bean
	 *                    information
	 * @param apiRequest  {@link APIRequest} object from which beans to be fetched
	 * @return true if successfully validated; otherwise throws error
	 * @throws Exception
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// On edit, fields that belong to another module are dropped instead of being rejected:
		// building_type is kept only on buildings and partition_capacity only on rooms.
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			removeFieldsForEdit(currentBean, currentBean.getString("common_module"));
		}
		// When a technician holding the Restrict site access role adds a campus, a site is
		// required unless the user also holds the ViewRequestsNotInAnySite role; the error names
		// the site field.
		if (apiRequest.operation.equals(EntityOperation.ADD)
				&& SpaceConstants.SpaceDefaultModules.space_campus.name().equals(apiRequest.entity.getName())) // No I18N
		{
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)
					&& ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", apiRequest.userId)) // No
																													// I18N
			{
				// isNull is true both for a missing site key and for an explicit null.
				if (currentBean.isNull("site") && !ServiceDeskUtil.getInstance()// No I18N
						.isUserContainsRole("ViewRequestsNotInAnySite", apiRequest.userId)) // No I18N
				{
					throw new SDPAPIException(4001, "site"); // No I18N
				}
			}
		}
		// Module field rules run before validateSpaceLocation merges the parent's location into
		// the bean, so site lookups inside them see only the request's own site key or the parent
		// lookup.
		validateFieldEntries(currentBean, diff, apiRequest);
		validateSpaceLocation(currentBean, currentBean.getString("common_module")); // No I18N
		// The display image is checked only after the inherited validation passes; a false result
		// from super is returned as false without that check.
		if (super.validate(diff, currentBean, apiRequest)) {
			if (!currentBean.isNull("display_image")) // No I18N
			{
				String displayImage = currentBean.getString("display_image"); // No I18N
				validateDisplayImage(currentBean.optJSONArray("attachments"), displayImage); // No I18N
			}
			return true;

		}

		return false;

	}

	/**
	 * Each room layout capacity must lie between 0 and total_capacity. A missing total counts as
	 * 0, so any positive layout capacity then fails. Example: total 50 with layouts of 40 and 60,
	 * where 40 passes and 60 throws.
	 */
	private void validateLayoutCapacity(EntityBeanObject currentBean, Map<String, FieldDiff> diff)
			throws SDPAPIException {
		long totalCapacity = !currentBean.isNull("total_capacity") ? currentBean.getInt("total_capacity") : 0; // No I18N

		// The error key depends on whether this request changed total_capacity, so the message
		// points at the total when the total itself was edited and at the layout otherwise.
		String errI18n = "";
		if (diff != null && !diff.isEmpty() && diff.containsKey("total_capacity")) { // No I18N
			errI18n = "space.errmsg.totalCapLTRLC";

		} else {
			errI18n = "space.roomLayoutCapacityError"; // No I18N
		}
		// A missing or null room_layouts is treated as an empty array, so nothing is checked.
		JSONArray layoutArray = (currentBean.has("room_layouts") && !currentBean.isNull("room_layouts")) // No I18N
				? currentBean.getJSONArray("room_layouts") // No I18N
				: new JSONArray();
		for (int i = 0; i < layoutArray.length(); i++) {
			JSONObject layout = layoutArray.getJSONObject(i);
			int capacity = !layout.isNull("capacity") ? layout.getInt("capacity") : 0; // No I18N
			if (capacity < 0) {
				throw new SDPAPIException("space.errmsg.invalidConfig", 4001);
			}
			if (capacity > totalCapacity) {
				throw new SDPAPIException(errI18n, 4001);
			}
		}

	}

	/**
	 * Every supervisor must be a technician of the space's site. The site comes from the bean's
	 * own site key whenever that key is present, even if it is null, and otherwise from the stored
	 * location of the parent, so a bean without a site key needs a parent.
	 */
	private void validateSiteTech(EntityBeanObject currentBean) throws Exception {
		@SuppressWarnings("unchecked")
		JSONArray technicians = (!currentBean.isNull("supervisors")) ? currentBean.getJSONArray("supervisors") // No
																												// I18N
				: null;
		if (technicians != null) {
			Long siteID = null;
			if (currentBean.has("site")) // No I18N
			{
				if (!currentBean.isNull("site")) // No I18N
				{
					siteID = currentBean.getJSONObject("site").getLong("id"); // No I18N
				}
			} else {
				JSONObject locObj = SpaceUtil
						.getLocationObject(currentBean.getEntityBeanObject("parent").getId().toString()); // No
																											// I18N
				if (!locObj.isNull("site")) // No I18N
				{
					siteID = locObj.getJSONObject("site").getLong("id"); // No I18N
				}
			}

			// A null siteID is passed to getAllTechnician unchanged.
			Hashtable allTech = ServiceDeskUtil.getInstance().getAllTechnician(siteID);
			for (int i = 0; i < technicians.length(); i++) {
				JSONObject tech = (JSONObject) technicians.get(i);
				// Supervisor ids are read as strings and parsed to Long before the key lookup, so
				// each id must be a numeric string.
				if (!allTech.containsKey(Long.parseLong((String) tech.get("id")))) {
					throw new SDPAPIException("space.errmsg.invalidTechSite", 4001);
				}
			}

		}

	}

	/**
	 * Uses the same site resolution as validateSiteTech, applied to the department: its id must be
	 * a key of the site's departments, otherwise invalidDeptSite is thrown.
	 */
	private void validateSiteDept(EntityBeanObject currentBean) throws Exception {
		EntityBeanObject dept = (!currentBean.isNull("department")) ? currentBean.getEntityBeanObject("department") // No
																													// I18N
				: null;
		if (dept != null) {
			Long siteID = null;
			if (currentBean.has("site")) // No I18N
			{
				if (!currentBean.isNull("site")) // No I18N
				{
					siteID = currentBean.getJSONObject("site").getLong("id"); // No I18N
				}
			} else {
				JSONObject locObj = SpaceUtil
						.getLocationObject(currentBean.getEntityBeanObject("parent").getId().toString()); // No I18N
				if (!locObj.isNull("site")) // No I18N
				{
					siteID = locObj.getJSONObject("site").getLong("id"); // No I18N
				}
			}

			Hashtable allDept = ServiceDeskUtil.getInstance().getOrgDepartments(siteID);
			if (!allDept.containsKey(dept.getId())) {
				throw new SDPAPIException("space.errmsg.invalidDeptSite", 4001);
			}

		}

	}

	/**
	 * Expects a non-null module name; only building_type and partition_capacity are ever removed
	 * here.
	 */
	private void removeFieldsForEdit(EntityBeanObject newBean, String common_module) {

		if (!common_module.equals(SpaceConstants.SpaceDefaultModules.space_building.name())) {
			newBean.remove(SpaceConstants.SpaceDynamicSystemFields.building_type.name()); // No I18N
		}
		if (!common_module.equals(SpaceConstants.SpaceDefaultModules.space_room.name())) {
			newBean.remove(SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name()); // No I18N
		}
	}

	/**
	 * Adds a name uniqueness check scoped to the parent. On add, or on an update that changes the
	 * name, a name already used by a space under the same parent is rejected with code 4008.
	 */
	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff,
			com.calvodex.sdpod.v3api.bean.EntityBeanObject currentBean) throws DataAccessException, Exception {
		// An update that leaves the name unchanged skips the query, so a space is never compared
		// with its own stored name.
		if (oper.equals(EntityOperation.UPDATE) && !diff.containsKey("name")) // No I18N
		{
			return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
		}
		String name = currentBean.getString("name"); // No I18N
		// parent_module and parent are set by validateParent, so this relies on
		// validateAndPreProcess having run on the bean.
		String parent_module = currentBean.getString("parent_module"); // No I18N
		if (field.getName().equalsIgnoreCase("name")) // No I18N
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomModuleInstanceSpace")); // No I18N
			sq.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID")); // No I18N
			sq.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "INSTANCE_NAME")); // No I18N

			Criteria mainCrit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "INSTANCE_NAME"), name, // No
																													// I18N
					QueryConstants.EQUAL);

			// Parent column of SpaceParent that matches the parent's module
			String column = null;
			// Maps the parent's module to the SpaceParent column holding that ancestor. For
			// example, a floor under a building has parent_module space_building, so the match
			// uses STRUCTUREID.
			if (parent_module.equals("site")) // No I18N
			{
				column = "SITEID";
			} else if (parent_module.equals(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
				column = "CAMPUSID";
			} else if (parent_module.equals(SpaceConstants.SpaceDefaultModules.space_building.name())
					|| parent_module.equals(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())) {
				column = "STRUCTUREID";
			} else if (parent_module.equals(SpaceConstants.SpaceDefaultModules.space_floor.name())) {
				column = "FLOORID";
			} else if (parent_module.equals(SpaceConstants.SpaceDefaultModules.space_room.name())) {
				column = "ROOMID";
			}
			// A null parent still adds an equality criterion on the column, with a null value.
			if (!currentBean.isNull("parent")) {
				Criteria parentCrit = new Criteria(Column.getColumn("SpaceParent", column), // No I18N
						currentBean.getJSONObject("parent").get("id"), QueryConstants.EQUAL);
				sq.setCriteria(mainCrit.and(parentCrit));
			} else {
				Criteria parentCrit = new Criteria(Column.getColumn("SpaceParent", column), // No I18N
						null, QueryConstants.EQUAL);
				sq.setCriteria(mainCrit.and(parentCrit));
			}

			// The inner join links each instance to its SpaceParent row through SPACEID, so only
			// instances that have a parent row can match.
			Join parentJoin = new Join("CustomModuleInstanceSpace", "SpaceParent", // No I18N
					new String[] { "CUSTOMMODULEINSTANCEID" }, new String[] { "SPACEID" }, Join.INNER_JOIN);

			sq.addJoin(parentJoin);
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			// Any returned row means the name is already taken under that parent.
			if (!dobj.isEmpty()) {
				throw new SDPAPIException(4008, field.getName());
			}

		}

		// The inherited uniqueness check still runs for every field, including name after the
		// scoped query passes.
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	/**
	 * Enforces which fields a module may carry and checks capacities. Modules other than room,
	 * room partition and non-building may not set room fields and may not set or change capacity
	 * fields directly. Room, room partition and non-building get the total versus occupied,
	 * partition and layout checks. Every module then gets the supervisor and area checks, and
	 * rooms and partitions also get the department check.
	 */
	private void validateFieldEntries(EntityBeanObject currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest)
			throws Exception {
		String instanceCommonModuleName = currentBean.getString("common_module"); // No I18N

		if (!instanceCommonModuleName.equals(SpaceConstants.SpaceDefaultModules.space_room.name())
				&& !instanceCommonModuleName.equals(SpaceConstants.SpaceDefaultModules.space_roompartition.name())
				&& !instanceCommonModuleName.equals(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())) {
			// room_layouts must be absent or empty, the two flag fields absent or false, and each
			// other room field absent or null.
			for (String field : SpaceConstants.SPACE_ROOM_FIELDS) {
				if (field.equals("room_layouts")) {
					if (!(currentBean.isNull(field) || (currentBean.getJSONArray(field).length() == 0))) {
						throw new SDPAPIException("space.errmsg.invalidConfig", 4001);
					}
				} else if (field.equals(SpaceConstants.SpaceDynamicSystemFields.is_room_partitionable.name())
						|| field.equals(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())) {
					if (!(currentBean.isNull(field) || !currentBean.getBoolean(field))) {
						throw new SDPAPIException("space.errmsg.invalidConfig", 4001);
					}
				} else if (!currentBean.isNull(field)) {
					throw new SDPAPIException("space.errmsg.invalidConfig", 4001);
				}

			}

			if (!instanceCommonModuleName.equals(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())) // No
																												// I18N
			{
				for (String field : SpaceConstants.SPACE_CAPACITY_FIELDS) {

					// On add, every capacity field must read 0. On update, a change to one is
					// rejected unless the request carries the isParentCapacityUpdate transient
					// value.
					if (apiRequest.operation.equals(EntityOperation.ADD) && (currentBean.getInt(field) != 0)) // No I18N
					{
						throw new SDPAPIException("space.errmsg.invalidConfig", 4001);
					} else if (apiRequest.operation.equals(EntityOperation.UPDATE)
							&& apiRequest.getTransientValue("isParentCapacityUpdate") == null && diff.containsKey(field)) // No
																															// I18N
					{
						throw new SDPAPIException("space.errmsg.invalidConfig", 4001);
					}

				}
			}
			// A building with no building_type, or an empty one, defaults to Floors and Rooms, the
			// type validateParent requires of a floor's building.
			if (instanceCommonModuleName.equals(SpaceConstants.SpaceDefaultModules.space_building.name())) // No I18N
			{
				if ((currentBean.isNull(SpaceConstants.SpaceDynamicSystemFields.building_type.name())) || (currentBean
						.getString(SpaceConstants.SpaceDynamicSystemFields.building_type.name()).isEmpty())) {
					currentBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.building_type.name(),
							"Floors and Rooms");
				}

			}

		} else {
			// Both values must be present to compare; for example, total 10 with occupied 12
			// throws tcapLTocap.
			if (!currentBean.isNull("total_capacity") && !currentBean.isNull("occupied_capacity")) // No I18N
			{
				if (currentBean.getInt("total_capacity") < currentBean.getInt("occupied_capacity")) // No I18N
				{
					throw new SDPAPIException("space.errmsg.tcapLTocap", 4001);
				}
			}

			// diffCapacity is the capacity the partition takes from its room: the whole total on
			// add, the change in total on update, and null when an update leaves the total alone.
			if (SpaceConstants.SpaceDefaultModules.isPartitionModule(instanceCommonModuleName)) {
				Long parentID = null;
				Integer diffCapacity = null;
				parentID = currentBean.getEntityBeanObject("parent").getId();
				if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
					if (diff.containsKey("total_capacity")) {
						int newValue = Integer.parseInt(diff.get("total_capacity").getNewValue().toString());
						int oldValue = Integer.parseInt(diff.get("total_capacity").getOldValue().toString());
						diffCapacity = newValue - oldValue;
					}
				}

				else if (apiRequest.operation.equals(EntityOperation.ADD)) {
					diffCapacity = currentBean.getInt("total_capacity");
				}

				// Reads the parent's partitionable flag, remaining partition capacity, name and
				// template, looking the parent up as a room.
				JSONObject fieldsObj = SpaceUtil.getSpaceFieldValues(parentID,
						Arrays.asList(SpaceConstants.SpaceDynamicSystemFields.is_room_partitionable.name(),
								SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name(), "name", "template"),
						SpaceConstants.SpaceDefaultModules.space_room.getName());
				if (!fieldsObj
						.getBoolean(SpaceConstants.SpaceDynamicSystemFields.is_room_partitionable.name())) {
					throw new SDPAPIException("Room not partitionable.", 4001);
				}
				// The capacity change must fit in the room's remaining partition capacity
				if (diffCapacity != null && !fieldsObj
						.isNull(SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name())) {
					// Example: a room with partition_capacity 15 and a new partition of total 20
					// gives 15 - 20 = -5, which throws parentCapExceed with the room's name; an
					// update from 10 to 12 needs at least 2 left. A null partition_capacity skips
					// the check.
					if (fieldsObj.getInt(
							SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name()) - diffCapacity  < 0) {
						throw new SDPAPIException("space.errmsg.parentCapExceed",
								4001, fieldsObj.getString("name"));
					}

				}
			} else if (SpaceConstants.SpaceDefaultModules.space_room.name().equals(instanceCommonModuleName)) {
				// Rooms get both flags defaulted to false, so later reads of the flags find a
				// value.
				if (currentBean.isNull(SpaceConstants.SpaceDynamicSystemFields.is_room_partitionable.name())) {
					currentBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.is_room_partitionable.name(),
							false);
				}
				if (currentBean.isNull(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())) {
					currentBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name(),
							false);
				}
				// When is_floating_capacity changes, its old value is stored on the request as a
				// transient value under the field's name.
				if (diff != null
						&& diff.containsKey(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())) {
					apiRequest.setTransientValue(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name(),
							diff.get(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())
									.getOldValue());
				}
			}

			// Reached only for room, room partition and non-building modules.
			validateLayoutCapacity(currentBean, diff);

		}

		// Supervisors are checked for every module.
		validateSiteTech(currentBean);

		if (SpaceConstants.SpaceDefaultModules.space_room.name().equals(instanceCommonModuleName)
				|| SpaceConstants.SpaceDefaultModules.space_roompartition.name().equals(instanceCommonModuleName)) {
			validateSiteDept(currentBean);

		}

		// Area value and unit must be given together
		JSONObject areaObj = currentBean.optJSONObject("area");
		// Example: space_area set with area_unit null makes one side true and the XOR true, so it
		// throws; both null or both set pass.
		if (areaObj != null && areaObj.isNull("space_area") ^ areaObj.isNull("area_unit")) {
			throw new SDPAPIException("area.info", 4001);
		}

	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		// getBoolean needs is_room_partitionable on the bean; validateFieldEntries defaults it to
		// false for space_room.
		if (SpaceConstants.SpaceDefaultModules.isRoomModule(currentBean.getString("common_module"))
				&& currentBean.getBoolean(SpaceConstants.SpaceDynamicSystemFields.is_room_partitionable.name())) {
			updateRoomPartitionCapacity(currentBean, diff);

		}
		if (SpaceConstants.SpaceDefaultModules.isStructureModule(currentBean.getString("common_module"))) {
			currentBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(),
					currentBean.getString("common_module"));
		}

	}

	/**
	 * Derives parent_module and parent from the location keys in the request. Each module requires
	 * its ancestor key and rejects keys at its own level or below; for example, a floor needs
	 * space_building, may not carry non-building, floor, room or partition keys, and its building
	 * must be of type Floors and Rooms. Modules that match no branch get no parent here.
	 */
	private void validateParent(EntityBeanObject currentBean) throws Exception {
		// The bean is read directly as a JSONObject to test the location keys.
		JSONObject locObj = (JSONObject) currentBean;
		String common_module = currentBean.getString("common_module"); // No I18N
		// A campus hangs off the site: no space key may be given, and the site value becomes the
		// parent even when it is null.
		if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
			if (!(locObj.isNull(SpaceConstants.SpaceDefaultModules.space_campus.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_roompartition.name()))) {
				throw new SDPAPIException(4001);
			}
			currentBean.putOpt("parent_module", "site");
			currentBean.putOpt("parent", locObj.get("site"));
		} else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_building.name())
				|| common_module.equals(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())) {

			// Buildings and non-building structures need a campus and may not name any space at
			// their own level or below.
			if (locObj.isNull(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
				throw new SDPAPIException("space.errmsg.parentMissing", 4001);
			} else if (!(locObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_roompartition.name()))) {
				throw new SDPAPIException(4001);
			}
			currentBean.putOpt("parent_module", SpaceConstants.SpaceDefaultModules.space_campus.name());
			currentBean.putOpt("parent", locObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_campus.name()));
		} else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_floor.name())) {

			if (locObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())) {
				throw new SDPAPIException("space.errmsg.parentMissing", 4001);
			} else if (!(locObj.isNull(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_roompartition.name()))) {
				throw new SDPAPIException(4001);
			}
			// The building type is looked up from the id of the building given in the request.
			String buildingType = SpaceUtil.getBuildingType(locObj
					.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name()).getString("id")); // No
																												// I18N
			if (buildingType.equals("Floors and Rooms")) {
				currentBean.putOpt("parent_module", SpaceConstants.SpaceDefaultModules.space_building.name()); // No I18N
				currentBean.putOpt("parent",
						locObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name()));
			} else {
				throw new SDPAPIException("space.errmsg.invalidBuildingForFloor", 4001);

			}

		}

		else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_room.name())) {
			// A room needs a building or a floor and may not name a room or partition. With only a
			// building, that building must be Rooms Only and becomes the parent; with a building
			// and a floor, the building must be Floors and Rooms. Whenever a floor is given, the
			// block below checks it as well.
			if (locObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())) {
				throw new SDPAPIException("space.errmsg.parentMissing", 4001);
			} else if (!(locObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())
					&& locObj.isNull(SpaceConstants.SpaceDefaultModules.space_roompartition.name()))) {
				throw new SDPAPIException(4001);
			}

			if (!locObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())) {
				String buildingType = SpaceUtil.getBuildingType(locObj
						.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name()).getString("id")); // No
																													// I18N
				if (locObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())) // No I18N
				{
					if (buildingType.equals("Rooms Only")) {
						currentBean.putOpt("parent_module", SpaceConstants.SpaceDefaultModules.space_building.name()); // No
																														// I18N
						currentBean.putOpt("parent",
								locObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name()));
					} else {
						throw new SDPAPIException("space.errmsg.mandateFloorSelectionForRoom",
								4001);

					}

				}
				else if (buildingType.equals("Floors and Rooms")) {
					currentBean.putOpt("parent_module", SpaceConstants.SpaceDefaultModules.space_floor.name()); // No
																													// I18N
					currentBean.putOpt("parent",
							locObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_floor.name()));
				} else {
					throw new SDPAPIException("space.errmsg.invalidFloorForRoom", 4001);

				}
			}
			// Here the building is read from the floor's stored location, not from the request, so
			// a floor alone is enough to resolve the room's parent.
			if (!locObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())) {
				JSONObject floorParent = SpaceUtil.getLocationObject(locObj
						.getJSONObject(SpaceConstants.SpaceDefaultModules.space_floor.name()).get("id").toString()); // No
																														// I18N
				String buildingType = SpaceUtil.getBuildingType(floorParent
						.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name()).get("id").toString()); // No
																														// I18N
				if (buildingType.equals("Floors and Rooms")) {
					currentBean.putOpt("parent_module", SpaceConstants.SpaceDefaultModules.space_floor.name()); // No
																													// I18N
					currentBean.putOpt("parent",
							locObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_floor.name()));
				} else {
					throw new SDPAPIException("space.errmsg.invalidFloorForRoom", 4001);

				}

			}

		}

		else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_roompartition.name())) {
			// A room partition needs only its room; no other location key is checked here.
			if (locObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())) {
				throw new SDPAPIException("space.errmsg.parentMissing", 4001);
			} else {

				currentBean.putOpt("parent_module", SpaceConstants.SpaceDefaultModules.space_room.name()); // No I18N
				currentBean.putOpt("parent", locObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_room.name()));

			}
		}

	}

	/**
	 * Keeps partition_capacity in step with total_capacity. With no diff it is set to the total;
	 * when the total changes, the same change is added. Example: partition 10 and total 30 changed
	 * to 40 gives 20. When the total is unchanged nothing is written.
	 */
	private void updateRoomPartitionCapacity(EntityBeanObject currentBean, Map<String, FieldDiff> diff)
			throws Exception {
		if (diff == null) {
			currentBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name(),
					currentBean.getInt("total_capacity")); // No I18N

		} else if (diff.containsKey("total_capacity")) {
			Integer partitionCapacity = currentBean
					.getInt(SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name());
			Integer newValue = Integer.parseInt(diff.get("total_capacity").getNewValue().toString());
			Integer oldValue = Integer.parseInt(diff.get("total_capacity").getOldValue().toString());
			partitionCapacity += (newValue - oldValue);
			currentBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.partition_capacity.name(), partitionCapacity);

		}
	}

	/**
	 * A null or empty displayImage passes. Otherwise it must equal an attachment id written as a
	 * decimal string, so "0042" does not match id 42.
	 */
	private void validateDisplayImage(JSONArray attachments, String displayImage) throws Exception {
		boolean imagePresent = false;
		if (displayImage != null && !"".equals(displayImage)) {

			for (int index = 0; attachments != null && index < attachments.length(); index++) {
				if (String.valueOf(attachments.getJSONObject(index).getLong("id")).equals(displayImage)) {
					imagePresent = true;
					break;
				}
			}
			if (!imagePresent) {
				throw new SDPAPIException("space.errmsg.invalidImage", 4001);
			}
		}
	}

	/**
	 * When a parent is present, loads the parent's stored location. For every module except
	 * campus, a request whose site, campus, building, floor or room id differs from the parent's
	 * at the same level is rejected; levels missing on either side are not compared. The parent is
	 * then added under its module key and the whole location is merged into the bean, giving it
	 * the ancestor chain.
	 */
	@SuppressWarnings("unchecked")
	protected void validateSpaceLocation(EntityBeanObject newBean, String common_module) throws Exception {

		if (!newBean.isNull("parent")) {
			JSONObject locaObj = SpaceUtil.getLocationObject(newBean.getEntityBeanObject("parent").getId().toString());
			JSONObject spaceLocObj = (JSONObject) newBean;
			// A campus's parent is its site, so no level comparison is made for it.
			if (!common_module.equals(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
				if (!spaceLocObj.isNull(SpaceConstants.SpaceDynamicSystemFields.site.name())
						&& !locaObj.isNull(SpaceConstants.SpaceDynamicSystemFields.site.name())) {
					if (!spaceLocObj.getJSONObject(SpaceConstants.SpaceDynamicSystemFields.site.name()).get("id")
							.toString().equals(locaObj
									.getJSONObject(SpaceConstants.SpaceDynamicSystemFields.site.name()).get("id")
									.toString())) // No I18N
					{
						throw new SDPAPIException(4001);
					}
				}
				if (!spaceLocObj.isNull(SpaceConstants.SpaceDefaultModules.space_campus.name())
						&& !locaObj.isNull(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
					if (!spaceLocObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_campus.name()).get("id")
							.toString().equals(locaObj
									.getJSONObject(SpaceConstants.SpaceDefaultModules.space_campus.name()).get("id")
									.toString())) // No I18N
					{
						throw new SDPAPIException(4001);
					}
				}
				if (!spaceLocObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())
						&& !locaObj.isNull(SpaceConstants.SpaceDefaultModules.space_building.name())) {
					if (!spaceLocObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name())
							.get("id").toString().equals(locaObj
									.getJSONObject(SpaceConstants.SpaceDefaultModules.space_building.name()).get("id")
									.toString())) // No I18N
					{
						throw new SDPAPIException(4001);
					}
				}

				if (!spaceLocObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())
						&& !locaObj.isNull(SpaceConstants.SpaceDefaultModules.space_floor.name())) {
					if (!spaceLocObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_floor.name()).get("id")
							.toString().equals(locaObj
									.getJSONObject(SpaceConstants.SpaceDefaultModules.space_floor.name()).get("id")
									.toString())) // No I18N
					{
						throw new SDPAPIException(4001);
					}
				}
				if (!spaceLocObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())
						&& !locaObj.isNull(SpaceConstants.SpaceDefaultModules.space_room.name())) {
					if (!spaceLocObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_room.name()).getString("id")
							.toString().equals(locaObj.getJSONObject(SpaceConstants.SpaceDefaultModules.space_room.name())
									.getString("id").toString())) // No I18N
					{
						throw new SDPAPIException(4001);
					}
				}
			}
			// Placing the parent under parent_module, for example space_floor for a room on a
			// floor, makes the merged chain end at the direct parent.
			locaObj.putOpt(newBean.getString("parent_module"), newBean.getJSONObject("parent"));
			newBean.merge(locaObj);
		} else {
			// Without a parent only a campus passes, and its site key is set from the parent
			// value; every other module is rejected.
			if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
				newBean.putOpt(SpaceConstants.SpaceDynamicSystemFields.site.name(), newBean.get("parent"));
			}
			else {
				throw new SDPAPIException(4001);
			}
		}

	}

	/**
	 * Adds a check for space fields the current layout does not permit. A field with no permitted
	 * layout entry is rejected with code 4021 when the bean holds it, the user supplied it, and it
	 * is template-removable or dynamic. Otherwise the inherited authorization result is returned.
	 */
	@Override
	protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation,
			EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		boolean is_authorized = super.doFieldAuthorizationCheck(field, operation, currentBean, apiRequest);
		// Runs only when the entity authorizes fields and the request carries a permitted_fields
		// map keyed by field name.
		if (entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null) // No I18N
		{
			@SuppressWarnings("unchecked")
			Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest
					.getTransientValue("permitted_fields"); // No I18N
			LayoutField layoutField = permittedFieldNameMap.get(field.getName());
			// area_unit takes the permission of space_area, so the pair is allowed or refused
			// together.
			if ("area_unit".equals(field.getName())) // No I18N
			{
				layoutField = permittedFieldNameMap.get("space_area"); // No I18N
			}
			if (layoutField == null && currentBean.has(field)
					&& (SpaceConstants.TEMPLATE_REMOVABLE_FIELDS.contains(field.getName()) || field.isDynamicField())) {
				String fieldName = field.getName();
				// Namespaced fields are checked as namespace.name; for example, field x in
				// namespace y is looked up as y.x.
				if (currentBean.isNameSpaceNeeded(field)) {
					fieldName = currentBean.getNameSpace(field);
					fieldName = fieldName + "." + field.getName(); // No I18N
				}
				// Values on the bean that the user did not give are let through.
				if (currentBean.isUserGivenField(fieldName)) {
					throw new SDPAPIException(4021, field.getName());
				}
			}
		}
		return is_authorized;
	}

}
