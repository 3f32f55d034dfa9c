package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The managers' dashboard views (DashboardViewDefinition, ManagerialDashboardDetails): a
 * technician's own views of report widgets, kept to him, shared (DashboardViewToUserMapping:
 * users, roles, groups) or public; their layouts (WidgetDimensionDetail) and the user's tab
 * options. The help desk's implementation (HdManagerialDashBoardViewUtil) fills the hooks below
 * with its sharing and self-service stores; these are their plain forms.
 */
public class ManagerialDashBoardUtil
{
	private static ManagerialDashBoardUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(ManagerialDashBoardUtil.class.getName());

	/** The help desk's own dashboard, shown to a user who chose none. */
	public static final String DEFAULT_DASHBOARD_VIEW = "Dashboard1";
	public static final String VIEW_PREFIX = "DashboardView_";

	/** Kept to its owner, shared with some, or shown to all (VIEWOPTION). */
	public static final long PRIVATE_VIEW = 1L;
	public static final long SHARED_VIEW = 2L;
	public static final long PUBLIC_VIEW = 3L;

	/** The built-in dashboards and their names' keys. */
	private static final String[][] BUILT_IN_VIEWS = {{"Dashboard1", "sdp.header.dashboard"}, {"assetHome", "sdp.header.asset"}, {"ProjectHome", "sdp.header.projects"}};

	/** The views each user may open (user id to view ids), forgotten when views change. */
	private static final Map<Long, List<Long>> PERMITTED_VIEWS = new ConcurrentHashMap<Long, List<Long>>();

	/** Those a view may be shared with, as the API names them and as DashboardViewToUserMapping.REFERENCE_TABLE keeps them (the two lists go in step). */
	protected List shareInfoTypeNames = Arrays.asList(new String[]{"user"});
	protected List shareInfoDBKeys = Arrays.asList(new String[]{"SDUSER"});

	public static synchronized ManagerialDashBoardUtil getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = (ManagerialDashBoardUtil) Class.forName("com.calvodex.servicedesk.dashboard.util.HdManagerialDashBoardViewUtil").getMethod("getInstance").invoke(null);
			}
			catch (Throwable ex)
			{
				LOGGER.log(Level.FINE, "The help desk's dashboard views are not there; the plain ones serve", ex);
			}
			if (instance == null)
			{
				instance = new ManagerialDashBoardUtil();
			}
		}
		return instance;
	}

	private Long userId() throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserId();
	}

	private Criteria viewCriteria(String table, Long viewId)
	{
		return new Criteria(Column.getColumn(table, "DVDID"), viewId, QueryConstants.EQUAL);
	}

	/** The layout of a view's widgets, as its owner saved it under the view's DashboardView_ name. */
	public String getDashboardCustomizationJSON(Long dashboardId) throws Exception
	{
		return getDashboardCustomizationJSON(VIEW_PREFIX + dashboardId);
	}

	/** The user's layout of a built-in dashboard (Dashboard1, assetHome, ProjectHome), or of a view by its DashboardView_ name. */
	public String getDashboardCustomizationJSON(String viewName) throws Exception
	{
		if (viewName != null && viewName.startsWith(VIEW_PREFIX))
		{
			Long viewId = Long.valueOf(viewName.substring(VIEW_PREFIX.length()));
			return getDashboardCustomizationFromDB(getDashboardViewOwner(viewId), viewName);
		}
		return getDashboardCustomizationFromDB(userId(), viewName);
	}

	/**
	 * The Dashboard tab of the header is shown once a dashboard view is defined.
	 */
	public boolean doShowDashboardHeaderTab() throws Exception
	{
		return !DataAccessUtil.getInstance().get("DashboardViewDefinition", (Criteria) null).isEmpty();
	}

	/**
	 * The dashboard the user last opened (the DASHBOARD-DEFAULT-VIEW preference that the
	 * dashboard saves on each view), else the help desk's own (Dashboard1).
	 */
	public String getDefaultUserDashboardView()
	{
		try
		{
			String view = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-DEFAULT-VIEW");
			if (view != null && !view.trim().isEmpty())
			{
				return view;
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "The user's default dashboard could not be read", ex);
		}
		return DEFAULT_DASHBOARD_VIEW;
	}

	// ---- the views

	private Row getViewRow(Long viewId) throws Exception
	{
		DataObject viewDO = DataAccessUtil.getInstance().get("DashboardViewDefinition", viewCriteria("DashboardViewDefinition", viewId));
		return viewDO.isEmpty() ? null : viewDO.getFirstRow("DashboardViewDefinition");
	}

	private Row getDetailsRow(Long viewId) throws Exception
	{
		DataObject detailsDO = DataAccessUtil.getInstance().get("ManagerialDashboardDetails", viewCriteria("ManagerialDashboardDetails", viewId));
		return detailsDO.isEmpty() ? null : detailsDO.getFirstRow("ManagerialDashboardDetails");
	}

	/** The one who made the view; null when there is no such view. */
	public Long getDashboardViewOwner(Long viewId) throws Exception
	{
		Row view = getViewRow(viewId);
		return view == null ? null : (Long) view.get("CREATEDBY");
	}

	public Long getDashboardViewOwner(long viewId) throws Exception
	{
		return getDashboardViewOwner(Long.valueOf(viewId));
	}

	public String getDashboardViewName(Long viewId) throws Exception
	{
		Row view = getViewRow(viewId);
		return view == null ? null : (String) view.get("NAME");
	}

	public String getDashboardViewName(long viewId) throws Exception
	{
		return getDashboardViewName(Long.valueOf(viewId));
	}

	/** Its owner and the administrators change or remove a view. */
	private void checkEditPermission(Long viewId) throws Exception
	{
		Long owner = getDashboardViewOwner(viewId);
		if (owner == null)
		{
			throw new NoPermissionException("No dashboard view " + viewId);
		}
		if (!owner.equals(userId()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			throw new NoPermissionException("The dashboard view " + viewId + " is not the user's");
		}
	}

	/** Its owner sees a view, all see a public one, and those it is shared with a shared one. */
	public boolean canViewDashboard(Long viewId, Long userId) throws Exception
	{
		Row view = getViewRow(viewId);
		if (view == null)
		{
			return false;
		}
		if (userId.equals(view.get("CREATEDBY")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
		{
			return true;
		}
		Row details = getDetailsRow(viewId);
		Object option = details == null ? null : details.get("VIEWOPTION");
		if (option != null && ((Number) option).longValue() == PUBLIC_VIEW)
		{
			return true;
		}
		if (option == null || ((Number) option).longValue() != SHARED_VIEW)
		{
			return false;
		}
		Iterator mappings = DataAccessUtil.getInstance().get("DashboardViewToUserMapping", viewCriteria("DashboardViewToUserMapping", viewId)).getRows("DashboardViewToUserMapping");
		return isDashboardViewShared(mappings, userId);
	}

	/** The mapping rows share the view with the user (himself, for the plain form). */
	protected boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception
	{
		while (mappingRowItr.hasNext())
		{
			Row row = (Row) mappingRowItr.next();
			if ("SDUSER".equals(row.get("REFERENCE_TABLE")) && userId.equals(row.get("REFERENCE_ID")))
			{
				return true;
			}
		}
		return false;
	}

	private void saveViewParts(Long viewId, JSONObject input, boolean isNew) throws Exception
	{
		DataObject detailsDO = DataAccessUtil.getInstance().get("ManagerialDashboardDetails", viewCriteria("ManagerialDashboardDetails", viewId));
		Row details = detailsDO.isEmpty() ? new Row("ManagerialDashboardDetails") : detailsDO.getFirstRow("ManagerialDashboardDetails");
		details.set("DVDID", viewId);
		if (input.has("view_option") || isNew)
		{
			details.set("VIEWOPTION", input.optLong("view_option", PRIVATE_VIEW));
		}
		if (input.has("widgets") || isNew)
		{
			JSONArray widgets = input.optJSONArray("widgets");
			details.set("WIDGETS", (widgets == null ? new JSONArray() : widgets).toString());
		}
		if (detailsDO.isEmpty())
		{
			detailsDO.addRow(details);
			DataAccessUtil.getInstance().add(detailsDO);
		}
		else
		{
			detailsDO.updateRow(details);
			DataAccessUtil.getInstance().update(detailsDO);
		}
		JSONArray shares = input.optJSONArray("shared_to");
		if (shares != null)
		{
			delete("DashboardViewToUserMapping", viewCriteria("DashboardViewToUserMapping", viewId));
			DataObject mappingDO = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < shares.length(); i++)
			{
				JSONObject share = shares.getJSONObject(i);
				Row mapping = new Row("DashboardViewToUserMapping");
				mapping.set("DVDID", viewId);
				mapping.set("REFERENCE_TABLE", share.getString("reference_table"));
				mapping.set("REFERENCE_ID", share.getLong("reference_id"));
				mappingDO.addRow(mapping);
			}
			if (shares.length() > 0)
			{
				DataAccessUtil.getInstance().add(mappingDO);
			}
		}
		clearPermittedViewsCache();
	}

	/** A new view of the user (name, description, view_option, widgets, shared_to); its id, -1 without a name. */
	public long addDashboardView(JSONObject input) throws Exception
	{
		String name = input.optString("name", "").trim();
		if (name.isEmpty())
		{
			return -1;
		}
		DataObject viewDO = DataAccessUtil.getInstance().constructDataObject();
		Row view = new Row("DashboardViewDefinition");
		view.set("NAME", name);
		view.set("DESCRIPTION", input.optString("description", null));
		view.set("CREATEDBY", userId());
		view.set("CREATEDTIME", System.currentTimeMillis());
		viewDO.addRow(view);
		viewDO = DataAccessUtil.getInstance().add(viewDO);
		Long viewId = (Long) viewDO.getFirstValue("DashboardViewDefinition", "DVDID");
		saveViewParts(viewId, input, true);
		return viewId;
	}

	/** Changes the view (its owner or an administrator only); its id. */
	public long updateDashboardView(long viewId, JSONObject input) throws Exception
	{
		checkEditPermission(viewId);
		DataObject viewDO = DataAccessUtil.getInstance().get("DashboardViewDefinition", viewCriteria("DashboardViewDefinition", viewId));
		Row view = viewDO.getFirstRow("DashboardViewDefinition");
		if (input.has("name") && !input.optString("name").trim().isEmpty())
		{
			view.set("NAME", input.getString("name").trim());
		}
		if (input.has("description"))
		{
			view.set("DESCRIPTION", input.optString("description", null));
		}
		viewDO.updateRow(view);
		DataAccessUtil.getInstance().update(viewDO);
		saveViewParts(viewId, input, false);
		return viewId;
	}

	/** The view: id, name, description, view_option, created_by, widgets, shared_to; null when there is none. */
	public JSONObject getDashboardViewDetails(Long viewId) throws Exception
	{
		Row view = getViewRow(viewId);
		if (view == null)
		{
			return null;
		}
		Row details = getDetailsRow(viewId);
		JSONObject json = new JSONObject();
		json.put("id", viewId);
		json.put("name", view.get("NAME"));
		json.putOpt("description", view.get("DESCRIPTION"));
		json.put("created_by", view.get("CREATEDBY"));
		json.put("view_option", details == null || details.get("VIEWOPTION") == null ? PRIVATE_VIEW : details.get("VIEWOPTION"));
		json.put("widgets", details == null || details.get("WIDGETS") == null ? new JSONArray() : new JSONArray(details.get("WIDGETS").toString()));
		JSONArray shares = new JSONArray();
		Iterator mappings = DataAccessUtil.getInstance().get("DashboardViewToUserMapping", viewCriteria("DashboardViewToUserMapping", viewId)).getRows("DashboardViewToUserMapping");
		while (mappings.hasNext())
		{
			Row mapping = (Row) mappings.next();
			shares.put(new JSONObject().put("reference_table", mapping.get("REFERENCE_TABLE")).put("reference_id", mapping.get("REFERENCE_ID")));
		}
		json.put("shared_to", shares);
		json.put("max_cols", getDashboardNumberOfColumns(viewId));
		return json;
	}

	public JSONObject getDashboardViewDetails(long viewId) throws Exception
	{
		return getDashboardViewDetails(Long.valueOf(viewId));
	}

	/** Removes the view with its sharing and layout (its owner or an administrator only). */
	public void removeDashboardView(Long viewId) throws Exception
	{
		checkEditPermission(viewId);
		Long owner = getDashboardViewOwner(viewId);
		delete("DashboardViewToUserMapping", viewCriteria("DashboardViewToUserMapping", viewId));
		delete("ManagerialDashboardDetails", viewCriteria("ManagerialDashboardDetails", viewId));
		delete("DashboardViewDefinition", viewCriteria("DashboardViewDefinition", viewId));
		removeCustomizationDimentions(owner, VIEW_PREFIX + viewId);
		clearPermittedViewsCache();
	}

	private void delete(String table, Criteria criteria) throws Exception
	{
		DeleteQueryImpl delete = new DeleteQueryImpl(table);
		delete.setCriteria(criteria);
		DataAccessUtil.getInstance().delete(delete);
	}

	/** The layout of a view (its owner or an administrator only); what the store answers for its new widgets' ids. */
	public String saveCustomization(long viewId, String newConfig) throws Exception
	{
		checkEditPermission(viewId);
		return saveCustomizationInDB(getDashboardViewOwner(viewId), VIEW_PREFIX + viewId, newConfig);
	}

	/** The layout of a built-in dashboard for its owner (the user when none is given). */
	public String saveCustomization(Long ownerOfView, String viewName, String newConfig) throws Exception
	{
		return saveCustomizationInDB(ownerOfView == null ? userId() : ownerOfView, viewName, newConfig);
	}

	/**
	 * The view's page: the view, its widgets (each report widget of it) and whether it holds
	 * request or change reports; NoPermissionException for one who may not see it.
	 */
	public JSONObject getDashboardWidgetJsonForView(Long viewId, String siteId, SDResourceBundle bnd) throws Exception
	{
		if (!canViewDashboard(viewId, userId()))
		{
			throw new NoPermissionException("The dashboard view " + viewId + " is not shared with the user");
		}
		JSONObject view = getDashboardViewDetails(viewId);
		JSONArray widgets = view.getJSONArray("widgets");
		boolean requestReports = false;
		boolean changeReports = false;
		for (int i = 0; i < widgets.length(); i++)
		{
			String module = widgets.getJSONObject(i).optString("module");
			requestReports |= "Request".equalsIgnoreCase(module) || "Requests".equalsIgnoreCase(module);
			changeReports |= "Change".equalsIgnoreCase(module) || "Changes".equalsIgnoreCase(module);
		}
		JSONObject json = new JSONObject();
		json.put("view", view);
		json.put("site", siteId);
		json.put("widgets", widgets);
		json.put("hasRequestModuleReports", requestReports);
		json.put("hasChangeModuleReports", changeReports);
		return json;
	}

	/**
	 * The report widget of the view (by its mapping id): its report and chart, for the page to
	 * draw; NoPermissionException for one who may not see the view; null when the view has no
	 * such widget.
	 */
	public JSONObject getChartDataForDashboardViewReport(HttpServletRequest request, Long viewId, String reportMappingId) throws Exception
	{
		if (!canViewDashboard(viewId, userId()))
		{
			throw new NoPermissionException("The dashboard view " + viewId + " is not shared with the user");
		}
		JSONArray widgets = getDashboardViewDetails(viewId).getJSONArray("widgets");
		for (int i = 0; i < widgets.length(); i++)
		{
			JSONObject widget = widgets.getJSONObject(i);
			if (reportMappingId.equals(widget.optString("id")))
			{
				return widget;
			}
		}
		return null;
	}

	private JSONArray getShareTargets() throws Exception
	{
		JSONArray targets = new JSONArray();
		Map roles = getUserRoleMap();
		if (roles != null)
		{
			for (Object role : roles.entrySet())
			{
				Map.Entry entry = (Map.Entry) role;
				targets.put(new JSONObject().put("reference_table", "USERROLE").put("reference_id", entry.getKey()).put("name", String.valueOf(entry.getValue())));
			}
		}
		DataObject groupsDO = getAllQueuesDO();
		Iterator groups = groupsDO == null ? null : groupsDO.getRows("QueueDefinition");
		while (groups != null && groups.hasNext())
		{
			Row group = (Row) groups.next();
			targets.put(new JSONObject().put("reference_table", "SUPPORTGROUP").put("reference_id", group.get("QUEUEID")).put("name", group.get("QUEUENAME")));
		}
		return targets;
	}

	private JSONArray getAvailableWidgets() throws Exception
	{
		JSONArray widgets = new JSONArray();
		Iterator rows = DataAccessUtil.getInstance().get("WidgetDefinition", (Criteria) null).getRows("WidgetDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			widgets.put(new JSONObject().put("id", row.get("WIDGETID")).put("name", row.get("WIDGETNAME")));
		}
		return widgets;
	}

	/** What the page for a new view offers: the widgets and those a view may be shared with. */
	public JSONObject getDataForCreateDashboardView() throws Exception
	{
		return new JSONObject().put("widgets", getAvailableWidgets()).put("share_targets", getShareTargets());
	}

	/** As for a new view, with the view (its owner or an administrator only). */
	public JSONObject getDataForEditDashboardView(Long viewId) throws Exception
	{
		checkEditPermission(viewId);
		return getDataForCreateDashboardView().put("view", getDashboardViewDetails(viewId));
	}

	/** The ids of the views the user may open, as kept until the views change. */
	public List<Long> getPermittedViews(Long userId) throws Exception
	{
		List<Long> permitted = PERMITTED_VIEWS.get(userId);
		if (permitted == null)
		{
			permitted = new ArrayList<Long>();
			Iterator views = DataAccessUtil.getInstance().get("DashboardViewDefinition", (Criteria) null).getRows("DashboardViewDefinition");
			while (views.hasNext())
			{
				Long viewId = (Long) ((Row) views.next()).get("DVDID");
				if (canViewDashboard(viewId, userId))
				{
					permitted.add(viewId);
				}
			}
			PERMITTED_VIEWS.put(userId, permitted);
		}
		return permitted;
	}

	public void clearPermittedViewsCache()
	{
		PERMITTED_VIEWS.clear();
	}

	/**
	 * The dashboards the user may open (the built-in ones and the views), in his order
	 * (DASHBOARD-ORDERED-VIEWS), each marked selected when it is among his tabs
	 * (DASHBOARD-SELECTED-VIEWS: all when he chose none).
	 */
	public JSONObject getAllDashboardViews(SDResourceBundle bnd) throws Exception
	{
		LinkedHashMap<String, JSONObject> views = new LinkedHashMap<String, JSONObject>();
		for (String[] builtIn : BUILT_IN_VIEWS)
		{
			views.put(builtIn[0], new JSONObject().put("id", builtIn[0]).put("name", bnd.getString(builtIn[1])).put("is_default", true));
		}
		Long userId = userId();
		for (Long viewId : getPermittedViews(userId))
		{
			String key = VIEW_PREFIX + viewId;
			views.put(key, new JSONObject().put("id", key).put("name", getDashboardViewName(viewId)).put("is_owner", userId.equals(getDashboardViewOwner(viewId))));
		}
		JSONArray ordered = getPreferenceArray("DASHBOARD-ORDERED-VIEWS");
		JSONArray selected = getPreferenceArray("DASHBOARD-SELECTED-VIEWS");
		List<Object> selectedIds = selected == null ? null : selected.toList();
		JSONArray result = new JSONArray();
		for (int i = 0; ordered != null && i < ordered.length(); i++)
		{
			JSONObject view = views.remove(ordered.optString(i));
			if (view != null)
			{
				result.put(view);
			}
		}
		for (JSONObject view : views.values())
		{
			result.put(view);
		}
		for (int i = 0; i < result.length(); i++)
		{
			JSONObject view = result.getJSONObject(i);
			view.put("selected", selectedIds == null || selectedIds.contains(view.get("id")));
		}
		return new JSONObject().put("views", result);
	}

	private JSONArray getPreferenceArray(String name) throws Exception
	{
		String value = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), name);
		return value == null || value.trim().isEmpty() ? null : new JSONArray(value);
	}

	public void saveUserDashboardOrderedViews(JSONArray orderedViews) throws Exception
	{
		ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-ORDERED-VIEWS", orderedViews.toString());
	}

	public void saveUserDashboardSelectedViews(JSONArray selectedViews) throws Exception
	{
		ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-SELECTED-VIEWS", selectedViews.toString());
	}

	/** The user's dashboards are wide (the whole page) or not. */
	public void setDashboardLayout(boolean isWide) throws Exception
	{
		ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-WIDE-LAYOUT", String.valueOf(isWide));
	}

	public boolean isWideDashboardLayout() throws Exception
	{
		return Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-WIDE-LAYOUT"));
	}

	/** The background colour of the user's dashboards (its number). */
	public void setDashboardBGColor(int bgColor) throws Exception
	{
		ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-BGCOLOR", String.valueOf(bgColor));
	}

	public int getDashboardBGColor() throws Exception
	{
		String color = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-BGCOLOR");
		return color == null || color.trim().isEmpty() ? 0 : Integer.parseInt(color.trim());
	}

	/** The chart type the user chose (graphType) for a widget (widgetId): his preference for that widget. */
	public void saveGraphType(HttpServletRequest request) throws Exception
	{
		DashBoardWidgetDetailsEnum widget = getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(request.getParameter("widgetId")));
		if (widget != null && request.getParameter("graphType") != null)
		{
			ServiceDeskUtil.getInstance().setUserPreference(request, widget.getGraphTypePreferenceName(), request.getParameter("graphType"));
		}
	}

	/** The default widget of that name; null when none. */
	public DashBoardWidgetDetailsEnum getWidgetEnumOfReport(String widgetName)
	{
		for (DashBoardWidgetDetailsEnum widget : DashBoardWidgetDetailsEnum.values())
		{
			if (widget.name().equals(widgetName))
			{
				return widget;
			}
		}
		return null;
	}

	/** The default widgets of a module (Request, Assets…) by their id (WidgetDefinition). */
	public Map<Integer, DashBoardWidgetDetailsEnum> getIdVsDashboardEnumMapForModule(String module) throws Exception
	{
		Map<Integer, DashBoardWidgetDetailsEnum> widgets = new LinkedHashMap<Integer, DashBoardWidgetDetailsEnum>();
		Iterator rows = DataAccessUtil.getInstance().get("WidgetDefinition", (Criteria) null).getRows("WidgetDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			DashBoardWidgetDetailsEnum widget = getWidgetEnumOfReport((String) row.get("WIDGETNAME"));
			if (widget != null && row.get("WIDGETID") != null && module.equals(DashBoardUtil.getInstance().getWidgetModule(row.get("WIDGETID").toString())))
			{
				widgets.put(((Number) row.get("WIDGETID")).intValue(), widget);
			}
		}
		return widgets;
	}

	/** The home tab (a view) may be opened by the user. */
	public boolean isHomeTabAccessible(Long homeTabId)
	{
		try
		{
			return canViewDashboard(homeTabId, userId());
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Home tab " + homeTabId + " not checked", ex);
			return false;
		}
	}

	/** The organisation roles the user holds; the help desk's implementation reads them (the plain form knows none). */
	public ArrayList<Long> getOrgRolesForUser(long userId)
	{
		return new ArrayList<Long>();
	}

	// ---- the stores the help desk's implementation replaces

	protected DataObject getSupportGroupDO() throws Exception
	{
		return DataAccessUtil.getInstance().get("Queue_Technician", (Criteria) null);
	}

	protected DataObject getAllQueuesDO() throws Exception
	{
		return DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
	}

	/** The roles a view may be shared with: role id to name (AaaRole). */
	protected Map getUserRoleMap()
	{
		Map roles = new LinkedHashMap();
		try
		{
			Iterator rows = DataAccessUtil.getInstance().get("AaaRole", (Criteria) null).getRows("AaaRole");
			while (rows.hasNext())
			{
				Row role = (Row) rows.next();
				roles.put(role.get("ROLE_ID"), role.get("NAME"));
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Roles not read", ex);
		}
		return roles;
	}

	protected void removeCustomizationDimentions(Long userId, String name)
	{
		try
		{
			removeDashboardDimensionInfo(userId, name);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Layout of " + name + " not removed", ex);
		}
	}

	private Criteria dimensionCriteria(Long owner, String viewName)
	{
		return new Criteria(Column.getColumn("WidgetDimensionDetail", "USERID"), owner, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), viewName, QueryConstants.EQUAL));
	}

	/** Saves the layout of the owner's view (WidgetDimensionDetail); answers "". */
	protected String saveCustomizationInDB(Long ownerOfView, String viewName, String newConfig)
	{
		try
		{
			delete("WidgetDimensionDetail", dimensionCriteria(ownerOfView, viewName));
			DataObject dimensionDO = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("WidgetDimensionDetail");
			row.set("USERID", ownerOfView);
			row.set("VIEWNAME", viewName);
			row.set("DIMINFO", newConfig);
			if (viewName.startsWith(VIEW_PREFIX))
			{
				row.set("DASHBOARDID", Long.valueOf(viewName.substring(VIEW_PREFIX.length())));
			}
			dimensionDO.addRow(row);
			DataAccessUtil.getInstance().add(dimensionDO);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Layout of " + viewName + " not saved", ex);
		}
		return "";
	}

	/** The owner's layout of the view with his global options (bgColor, isWideLayout); "{}" when none. */
	protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName)
	{
		try
		{
			JSONObject config = getDashboardDimensionInfo(ownerOfView, viewName);
			JSONObject properties = config.optJSONObject("properties");
			if (properties == null)
			{
				properties = new JSONObject();
				config.put("properties", properties);
			}
			properties.put("bgColor", getDashboardBGColor());
			properties.put("isWideLayout", isWideDashboardLayout());
			return config.toString();
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Layout of " + viewName + " not read", ex);
			return "{}";
		}
	}

	protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception
	{
		return !DataAccessUtil.getInstance().get("WidgetDimensionDetail", dimensionCriteria(userId, view)).isEmpty();
	}

	protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception
	{
		DataObject dimensionDO = DataAccessUtil.getInstance().get("WidgetDimensionDetail", dimensionCriteria(owner, viewName));
		Object info = dimensionDO.isEmpty() ? null : dimensionDO.getFirstValue("WidgetDimensionDetail", "DIMINFO");
		return info == null || info.toString().isEmpty() ? new JSONObject() : new JSONObject(info.toString());
	}

	protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception
	{
		delete("WidgetDimensionDetail", dimensionCriteria(owner, viewName));
	}

	/** Some view of those in the data object is shared with a support group of the user (none, for the plain form, which shares with users only). */
	protected boolean isAnyViewSharedBySupportGroupForUser(DataObject dobj, Join join, Long userId) throws Exception
	{
		return false;
	}

	/** The user heads a department (the plain form knows no departments). */
	protected boolean isDeptHeadUser(Long userId)
	{
		return false;
	}

	/** The organisation role of the departments' heads; null when there is none. */
	protected Long getDeptHeadOrgRoleId()
	{
		return null;
	}

	/** The outside pages (URL widgets) of a view; the plain form keeps none. */
	protected JSONArray getExternalDashboardUrlInfo(Long dashboardViewId) throws Exception
	{
		return new JSONArray();
	}

	protected JSONObject getExternalUtlInfoJson(Long dashboardViewId) throws Exception
	{
		return new JSONObject();
	}

	protected void addExternalDashboardUrlInfo(DataObject dobj, Object viewIdOrUVHID, JSONArray detailsArr) throws Exception
	{
	}

	protected void updateExternalUrlInfoViewName(Long dashboardViewId) throws Exception
	{
	}

	/** Keeps the number of columns in the layout's properties (max_cols). */
	protected void saveNumberOfColumns(long ownerOfView, String viewName, int max_cols) throws Exception
	{
		JSONObject config = getDashboardDimensionInfo(ownerOfView, viewName);
		JSONObject properties = config.optJSONObject("properties");
		config.put("properties", (properties == null ? new JSONObject() : properties).put("max_cols", max_cols));
		saveCustomizationInDB(ownerOfView, viewName, config.toString());
	}

	/** The number of columns of a view's layout (its properties' max_cols; 2 when none was saved). */
	protected int getDashboardNumberOfColumns(long viewId) throws Exception
	{
		JSONObject properties = getDashboardDimensionInfo(getDashboardViewOwner(viewId), VIEW_PREFIX + viewId).optJSONObject("properties");
		return properties == null ? 2 : properties.optInt("max_cols", 2);
	}
}
