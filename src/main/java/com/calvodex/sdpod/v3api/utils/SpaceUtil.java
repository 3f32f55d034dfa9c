package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spaces (campuses, buildings, floors, rooms, ... each an entity of the space module): their
 * location (the spaces above them), their icons, templates and summaries (services, assets and
 * requests of each space), and the mail to a space's supervisors on its change. A space is read
 * through the API as the entity of its module.
 */
public class SpaceUtil {

	private static final Logger LOGGER = Logger.getLogger(SpaceUtil.class.getName());

	private static final String[] LOCATION_KEYS = {"site", "space_campus", "space_building", "space_nonbuilding", "space_floor", "space_room", "space_roompartition"};

	private SpaceUtil() {
	}

	private static JSONObject getSpace(String entityName, Long id) throws Exception {
		return SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, Boolean.TRUE, null);
	}

	/**
	 * Where a space stands: the site and each space above it (null where none), and itself under
	 * its module's name.
	 */
	public static JSONObject getLocationObject(String spaceId) throws Exception {
		JSONObject location = new JSONObject();
		for (String key : LOCATION_KEYS) {
			location.put(key, JSONObject.NULL);
		}
		JSONObject space = getSpace("space", Long.valueOf(spaceId));
		if (space == null) {
			return location;
		}
		for (String key : LOCATION_KEYS) {
			Object value = space.opt(key);
			if (value instanceof JSONObject) {
				location.put(key, value);
			}
		}
		JSONObject module = space.optJSONObject("type");
		if (module != null && module.has("name")) {
			location.put(module.getString("name"), new JSONObject().put("id", spaceId).put("name", space.optString("name")));
		}
		return location;
	}

	/**
	 * The type of a building (its building_type's name); null when it has none.
	 */
	public static String getBuildingType(String buildingId) throws Exception {
		JSONObject building = getSpace("space_building", Long.valueOf(buildingId));
		Object type = building == null ? null : building.opt("building_type");
		return type instanceof JSONObject ? ((JSONObject) type).optString("name", null) : type == null || type == JSONObject.NULL ? null : type.toString();
	}

	/**
	 * The values of the given fields of a space of the module.
	 */
	public static JSONObject getSpaceFieldValues(Long spaceId, List<String> fields, String moduleName) throws Exception {
		JSONObject values = new JSONObject();
		JSONObject space = getSpace(moduleName, spaceId);
		for (String field : fields) {
			values.put(field, space == null ? JSONObject.NULL : space.opt(field) == null ? JSONObject.NULL : space.get(field));
		}
		return values;
	}

	/**
	 * The fields of a space module that are mandatory.
	 */
	public static Set<String> getMandatoryFieldsForModule(String entityName) {
		Set<String> mandatory = new LinkedHashSet<>();
		Entity entity = Entity.getByName(entityName);
		if (entity != null) {
			for (Field field : entity.getFields()) {
				if (field.isMandatory()) {
					mandatory.add(field.getName());
				}
			}
		}
		return mandatory;
	}

	/**
	 * The module (space entity name) that a space template is of.
	 */
	public static String getSpaceTemplateModuleName(Long templateId) throws SDPAPIException {
		JSONObject template;
		try {
			template = getSpace("space_template", templateId);
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(e.getMessage(), 4000);
		}
		JSONObject module = template == null ? null : template.optJSONObject("module");
		return module == null ? null : module.optString("name", null);
	}

	/**
	 * The id of the module category of spaces (EntityCategories); null when there is none.
	 */
	public static Long getSpaceCategoryId() throws Exception {
		return CustomModuleUtil.getCategoryId("space");
	}

	/**
	 * The space of a document of a space.
	 */
	public static Long getSpaceIdForDocument(Long documentId) throws Exception {
		DataObject document = DataAccess.get("SpaceToDocumentMapping", new Criteria(Column.getColumn("SpaceToDocumentMapping", "DOCUMENTID"), documentId, QueryConstants.EQUAL));
		return document.isEmpty() ? null : (Long) document.getFirstValue("SpaceToDocumentMapping", "SPACEID");
	}

	/**
	 * The facility services that may be chosen for a space: those associated with it.
	 */
	public static Criteria getFacilityServiceAssoCriteriaForAllowedValues(Long spaceId) throws Exception {
		List<Object> services = new ArrayList<>();
		Iterator<?> rows = DataAccess.get("SpaceToFacilityServiceMapping", new Criteria(Column.getColumn("SpaceToFacilityServiceMapping", "SPACEID"), spaceId, QueryConstants.EQUAL)).getRows("SpaceToFacilityServiceMapping");
		while (rows.hasNext()) {
			services.add(((Row) rows.next()).get("SERVICEID"));
		}
		return new Criteria(Column.getColumn("FacilityService", "ID"), services.toArray(), QueryConstants.IN);
	}

	/**
	 * Adds to each space's summary the number of its facility services.
	 */
	public static JSONObject getServicesSummary(List<Long> ids, JSONObject summary) throws Exception {
		return addCounts(ids, summary, "SpaceToFacilityServiceMapping", "services");
	}

	/**
	 * Adds to each space's summary the number of its assets.
	 */
	public static JSONObject getAssetSummary(List<Long> ids, JSONObject summary) throws Exception {
		return addCounts(ids, summary, "SpaceToAssetMapping", "assets");
	}

	/**
	 * Adds to each space's summary the number of its requests.
	 */
	public static JSONObject getRequestSummary(List<Long> ids, JSONObject summary) throws Exception {
		return addCounts(ids, summary, "SpaceToWorkOrderMapping", "requests");
	}

	private static JSONObject addCounts(List<Long> ids, JSONObject summary, String table, String key) throws Exception {
		DataObject links = DataAccess.get(table, new Criteria(Column.getColumn(table, "SPACEID"), ids.toArray(), QueryConstants.IN));
		for (Long id : ids) {
			JSONObject space = summary.optJSONObject(id.toString());
			if (space == null) {
				space = new JSONObject();
				summary.put(id.toString(), space);
			}
			int count = 0;
			Iterator<?> rows = links.getRows(table, new Criteria(Column.getColumn(table, "SPACEID"), id, QueryConstants.EQUAL));
			while (rows.hasNext()) {
				rows.next();
				count++;
			}
			space.put(key, new JSONObject().put("count", count));
		}
		return summary;
	}

	/**
	 * The image of a space icon, or the module's default icon when it has none.
	 */
	public static Object transformSpaceDefaultIcon(JSONObject image, String entityName) {
		if (image != null && image.length() > 0) {
			return image;
		}
		String name = entityName + "_default.svg";
		return new JSONObject().put("name", name).put("content_url", "/images/space/" + name).put("is_default", true);
	}

	/**
	 * Adds the key by which a client finds the icon of a space entity (module and id).
	 */
	public static void appendImgKeyInSpaceEntity(EntityBeanObject bean, Entity entity) {
		bean.put("img_key", entity.getName() + "_" + bean.optString("id"));
	}

	/**
	 * Keeps the default icon that the input names for an amenity or criticality in its row
	 * (DEFAULT_ICON), when no image of its own is given.
	 */
	public static void handleSpaceDefaultIcons(EntityBeanObject input, DataObject dobj, Row row, String entityName) throws Exception {
		if (row == null || input == null) {
			return;
		}
		Object icon = input.opt("default_icon");
		if (icon instanceof JSONObject) {
			icon = ((JSONObject) icon).optString("name", null);
		}
		if (icon != null && icon != JSONObject.NULL) {
			row.set("DEFAULT_ICON", icon.toString());
			dobj.updateRow(row);
		}
	}

	/**
	 * Mails the supervisors of a changed space of the module entityName (the template's subject
	 * and content, $Name and $ChangedFields filled in).
	 */
	public static void notify(Long spaceId, String entityName, EntityBeanObject space, String template, String to, JSONArray changedFields) throws Exception {
		if (to == null || to.trim().isEmpty()) {
			return;
		}
		JSONObject[] templates = NotificationV3APIUtil.getInstance().getNotificationJSON("Space", template);
		if (templates.length == 0) {
			LOGGER.log(Level.FINE, "No mail template {0} for spaces", template);
			return;
		}
		StringBuilder fields = new StringBuilder();
		for (int i = 0; changedFields != null && i < changedFields.length(); i++) {
			fields.append(i == 0 ? "" : ", ").append(changedFields.getString(i));
		}
		String name = space.optString("name");
		String subject = templates[0].optString("subject").replace("$Name", name);
		String content = templates[0].optString("content").replace("$Name", StringEscapeUtils.escapeHtml4(name)).replace("$ChangedFields", fields.toString());
		OutgoingMail mail = new OutgoingMailBuilder().setTitle(subject).setDescription(content).setToAddress(to).setContentType("text/html")
				.setModule(entityName).setModuleId(spaceId).setUserId(APIContext.getLoggedInUserId()).build();
		NotificationFactory.getInstance().sendMail(mail);
	}
}
