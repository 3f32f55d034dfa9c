package com.adventnet.servicedesk.asset.util;

import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The assets (Resources) that the help desk's requests, changes, problems and service catalog
 * refer to: their names, product types (ComponentType) and products (ComponentDefinition), the
 * workstations among them (SystemInfo, OsInfo), and the sites and departments they stand in.
 */
public class AssetUtil
{
	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

	private static AssetUtil assetUtil = null;

	/** The product type of software (ComponentType of internal name "Software"). */
	public static Long softwareComponentTypeID = readComponentTypeId("Software");

	/** Whether this server is a remote asset server of another (purchases and contracts live there); it is not. */
	public static boolean isRemote = false;

	/** Whether scan agents that report to this server wait for an upgrade; no agents report to it. */
	public static boolean showAgentUpgradeMsg = false;

	public static synchronized AssetUtil getInstance()
	{
		if (assetUtil == null)
		{
			assetUtil = new AssetUtil();
		}
		return assetUtil;
	}

	private static Long readComponentTypeId(String internalName)
	{
		try
		{
			DataObject types = DataAccess.get("ComponentType", new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), internalName, QueryConstants.EQUAL));
			return types.containsTable("ComponentType") ? (Long) types.getFirstValue("ComponentType", "COMPONENTTYPEID") : null;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Unable to read the product type " + internalName, e);
			return null;
		}
	}

	public Long getSoftwareComponentTypeId()
	{
		return softwareComponentTypeID;
	}

	/**
	 * The asset's name, or null when there is no such asset.
	 */
	public String getAssetName(Long resourceID) throws Exception
	{
		DataObject resources = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL));
		return resources.containsTable("Resources") ? (String) resources.getFirstValue("Resources", "RESOURCENAME") : null;
	}

	/**
	 * Each product type's id to its name.
	 */
	public Hashtable getAllComponentType() throws Exception
	{
		return new Hashtable(getAllComponentTypeAsMap());
	}

	public HashMap getAllComponentTypeAsMap() throws Exception
	{
		return getIdNameMap("ComponentType", "COMPONENTTYPEID", "COMPONENTTYPENAME", null);
	}

	/**
	 * Each software's id to its name (SoftwareList).
	 */
	public HashMap getSoftwareMap() throws Exception
	{
		return getIdNameMap("SoftwareList", "SOFTWAREID", "SOFTWARENAME", null);
	}

	/**
	 * Every product (ComponentDefinition), with its cost and images.
	 */
	public DataObject getAllComponentsDO() throws Exception
	{
		return DataAccess.get("ComponentDefinition", (Criteria) null);
	}

	/**
	 * Every software (SoftwareList), with its cost and images; with the software types (SoftwareType)
	 * when withTypes.
	 */
	public DataObject getSoftwareDO(boolean withTypes) throws Exception
	{
		DataObject softwareDO = DataAccess.get("SoftwareList", (Criteria) null);
		if (withTypes)
		{
			softwareDO.merge(DataAccess.get("SoftwareType", (Criteria) null));
		}
		return softwareDO;
	}

	/**
	 * Remote control of the assets is offered once a remote desktop method is defined (RdsMethods).
	 */
	public Boolean isRemoteControlEnabled() throws Exception
	{
		return DataAccess.get("RdsMethods", (Criteria) null).containsTable("RdsMethods");
	}

	/**
	 * The remote desktop methods (RDSID, NAME, DISPLAYNAME) offered from a client on clientOS to a
	 * workstation on osName; none when the workstation's system is not known.
	 */
	public ArrayList getRDSMethods(String clientOS, String osName) throws Exception
	{
		ArrayList methods = new ArrayList();
		if (osName == null)
		{
			return methods;
		}
		Iterator rows = DataAccess.get("RdsMethods", (Criteria) null).getRows("RdsMethods");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			HashMap method = new HashMap();
			method.put("RDSID", row.get("RDSID"));
			method.put("NAME", row.get("NAME"));
			method.put("DISPLAYNAME", row.get("DISPLAYNAME"));
			methods.add(method);
		}
		return methods;
	}

	/**
	 * The name that the product type of that internal name (Software, Workstation, Server…) is shown
	 * under; the internal name itself when no type has it.
	 */
	public String getEditedProductType(String internalName) throws Exception
	{
		DataObject types = DataAccess.get("ComponentType", new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), internalName, QueryConstants.EQUAL));
		return types.containsTable("ComponentType") ? (String) types.getFirstValue("ComponentType", "COMPONENTTYPENAME") : internalName;
	}

	/**
	 * The product's details as the asset form fills them in (name, type, manufacturer, cost), a JSON object;
	 * empty for a product not there.
	 */
	public String getProductInfo(Long productID) throws Exception
	{
		DataObject product = DataAccess.get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL));
		if (!product.containsTable("ComponentDefinition"))
		{
			return "";
		}
		Row row = product.getFirstRow("ComponentDefinition");
		org.json.JSONObject info = new org.json.JSONObject();
		info.put("COMPONENTNAME", row.get("COMPONENTNAME"));
		info.put("COMPONENTTYPEID", row.get("COMPONENTTYPEID"));
		info.put("MANUFACTURERNAME", row.get("MANUFACTURERNAME"));
		info.put("COST", row.get("COST"));
		return info.toString();
	}

	/**
	 * Each product of the product type (of all types when null), its id to its name.
	 */
	public HashMap getProductsMap(Long componentTypeID) throws Exception
	{
		Criteria ofType = componentTypeID == null ? null : new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
		return getIdNameMap("ComponentDefinition", "COMPONENTID", "COMPONENTNAME", ofType);
	}

	/**
	 * The workstation of that name, or null.
	 */
	public Long getWorkstationId(String workstationName) throws Exception
	{
		DataObject systems = DataAccess.get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, QueryConstants.EQUAL, false));
		return systems.containsTable("SystemInfo") ? (Long) systems.getFirstValue("SystemInfo", "WORKSTATIONID") : null;
	}

	/**
	 * Whether the asset is a software licence: its product is of the software type.
	 */
	public boolean isSWLicense(Long resourceID) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		query.addJoin(new com.adventnet.ds.query.Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), softwareComponentTypeID, QueryConstants.EQUAL)));
		return softwareComponentTypeID != null && DataAccess.get(query).containsTable("Resources");
	}

	/**
	 * The asset's details for its pages: its name (wsName), its operating system (osName, a
	 * workstation's) and whether it is a software licence (isSWLicense).
	 */
	public void setWSDetails(Long resourceID, javax.servlet.http.HttpServletRequest request) throws Exception
	{
		request.setAttribute("wsName", getAssetName(resourceID));
		if (isWorkstation(resourceID))
		{
			request.setAttribute("osName", getOSName(resourceID));
		}
		request.setAttribute("isSWLicense", isSWLicense(resourceID));
	}

	/**
	 * The operating system of the workstation, or null when it is not known.
	 */
	public String getOSName(long workstationID) throws Exception
	{
		DataObject os = DataAccess.get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationID, QueryConstants.EQUAL));
		return os.containsTable("OsInfo") ? (String) os.getFirstValue("OsInfo", "OSNAME") : null;
	}

	/**
	 * Whether the asset is a workstation (or server): one with system details.
	 */
	public boolean isWorkstation(Long resourceID) throws Exception
	{
		return DataAccess.get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL)).containsTable("SystemInfo");
	}

	/**
	 * The site of that name (any case), or null.
	 */
	public Long getSiteId(String siteName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		query.addJoin(new com.adventnet.ds.query.Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false));
		DataObject sites = DataAccess.get(query);
		return sites.containsTable("SDOrganization") ? (Long) sites.getFirstValue("SDOrganization", "ORG_ID") : null;
	}

	/**
	 * The sites (SiteDefinition, not deleted), each id to its name (SDOrganization.NAME).
	 */
	public Map getAllSites() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		query.addJoin(new com.adventnet.ds.query.Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
				.or(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), null, QueryConstants.EQUAL)));
		Map sites = new LinkedHashMap();
		for (Iterator rows = DataAccess.get(query).getRows("SDOrganization"); rows.hasNext();)
		{
			Row site = (Row) rows.next();
			sites.put(site.get("ORG_ID"), site.get("NAME"));
		}
		return sites;
	}

	/**
	 * The departments (DepartmentDefinition rows) of those sites, of every site when none are given.
	 */
	public DataObject getSiteDeptList(Object[] siteIDs) throws Exception
	{
		Criteria criteria = siteIDs == null ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIDs, QueryConstants.IN);
		return DataAccess.get("DepartmentDefinition", criteria);
	}

	/**
	 * The network domains (DomainInfo), each id to its name.
	 */
	public Hashtable getAllDomains() throws Exception
	{
		Hashtable domains = new Hashtable();
		for (Iterator rows = DataAccess.get("DomainInfo", (Criteria) null).getRows("DomainInfo"); rows.hasNext();)
		{
			Row domain = (Row) rows.next();
			domains.put(domain.get("DOMAINID"), domain.get("DOMAINNAME"));
		}
		return domains;
	}

	/**
	 * The name of the domain of the workstation (SystemInfoDomain, DomainInfo), or null.
	 */
	public String getDomainNameForWSid(Long workstationID) throws Exception
	{
		DataObject link = DataAccess.get("SystemInfoDomain", new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), workstationID, QueryConstants.EQUAL));
		if (!link.containsTable("SystemInfoDomain"))
		{
			return null;
		}
		return (String) getAllDomains().get(link.getFirstValue("SystemInfoDomain", "DOMAINID"));
	}

	/**
	 * The department of that name (any case) in the site of that name (in no site when the site is
	 * null), or null.
	 */
	public Long getDepartmentId(String departmentName, String siteName) throws Exception
	{
		Long siteID = siteName == null ? null : getSiteId(siteName);
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), departmentName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
		DataObject departments = DataAccess.get("DepartmentDefinition", criteria);
		return departments.containsTable("DepartmentDefinition") ? (Long) departments.getFirstValue("DepartmentDefinition", "DEPTID") : null;
	}

	/**
	 * The assets among the configuration items, each item's id to the asset's name, in the order of
	 * the items.
	 */
	public LinkedHashMap<Long, String> getAllAssetListForUser(Long userID, Long[] ciIDs) throws Exception
	{
		LinkedHashMap<Long, String> assets = new LinkedHashMap<Long, String>();
		if (ciIDs == null || ciIDs.length == 0)
		{
			return assets;
		}
		DataObject resources = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciIDs, QueryConstants.IN));
		for (Long ciID : ciIDs)
		{
			Row resource = resources.getRow("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciID, QueryConstants.EQUAL));
			if (resource != null)
			{
				assets.put(ciID, (String) resource.get("RESOURCENAME"));
			}
		}
		return assets;
	}

	public boolean isAgentUpMsgForCurrentUser()
	{
		return showAgentUpgradeMsg;
	}

	/**
	 * Whether there is an asset of that id.
	 */
	public boolean isAsset(Long resourceID) throws Exception
	{
		return DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL)).containsTable("Resources");
	}

	/**
	 * The asset of that name (any case), or null.
	 */
	public Long getResourceID(String resourceName) throws Exception
	{
		DataObject resources = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL, false));
		return resources.containsTable("Resources") ? (Long) resources.getFirstValue("Resources", "RESOURCEID") : null;
	}

	/**
	 * The number of workstations and servers.
	 */
	public long getWorkstationCount() throws Exception
	{
		return DataAccess.get("SystemInfo", (Criteria) null).size("SystemInfo");
	}

	/**
	 * Each asset's id to its name.
	 */
	public Hashtable getAllAssets() throws Exception
	{
		return getAssets(null, null, null);
	}

	/**
	 * The assets of the product type.
	 */
	public Hashtable getAllAssetsByComponentType(Long componentTypeID) throws Exception
	{
		return getAssets(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL), null, null);
	}

	/**
	 * The assets of the product type that stand in the site.
	 */
	public Hashtable getAllSiteAssetsByComponentType(Long componentTypeID, Long siteID) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
		return getAssets(criteria.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteID, QueryConstants.EQUAL)), "ResourceLocation", null);
	}

	/**
	 * The assets whose location (ResourceLocation) meets the criteria.
	 */
	public Hashtable getSiteAssets(Criteria siteCriteria) throws Exception
	{
		return getAssets(siteCriteria, "ResourceLocation", null);
	}

	/**
	 * The assets that the department owns.
	 */
	public Hashtable getAssetsByDept(Long departmentID) throws Exception
	{
		return getAssets(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), departmentID, QueryConstants.EQUAL), null, "ResourceOwner");
	}

	/**
	 * The assets that the user owns.
	 */
	public Hashtable getAssetsByUser(Long userID) throws Exception
	{
		return getAssets(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL), null, "ResourceOwner");
	}

	private Hashtable getAssets(Criteria criteria, String locationTable, String ownerTable) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		query.addJoin(new com.adventnet.ds.query.Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		if (locationTable != null)
		{
			query.addJoin(new com.adventnet.ds.query.Join("Resources", locationTable, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		}
		if (ownerTable != null)
		{
			query.addJoin(new com.adventnet.ds.query.Join("Resources", ownerTable, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		}
		if (criteria != null)
		{
			query.setCriteria(criteria);
		}
		Hashtable assets = new Hashtable();
		Iterator rows = DataAccess.get(query).getRows("Resources");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Object name = row.get("RESOURCENAME");
			assets.put(row.get("RESOURCEID"), name == null ? "" : name);
		}
		return assets;
	}

	/**
	 * The query of the assets' list (every resource, with its product, product type, resource type and
	 * bar code); the caller adds its columns and narrows its criteria.
	 */
	public SelectQuery getAllAssetsSQL() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new com.adventnet.ds.query.Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("Resources", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("Resources", "Barcodes", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, QueryConstants.NOT_EQUAL));
		return query;
	}

	/**
	 * The query of the assets' list narrowed to the assets that someone owns (ResourceOwner: a user or a department).
	 */
	public SelectQuery getAllAssetsOwnedSQL() throws Exception
	{
		SelectQuery query = getAllAssetsSQL();
		query.addJoin(new com.adventnet.ds.query.Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		return query;
	}

	/**
	 * The name of the product type of that id.
	 */
	public String getComponentTypeByName(Long componentTypeID) throws Exception
	{
		DataObject types = DataAccess.get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL));
		return types.containsTable("ComponentType") ? (String) types.getFirstValue("ComponentType", "COMPONENTTYPENAME") : null;
	}

	private HashMap getIdNameMap(String table, String idColumn, String nameColumn, Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, idColumn));
		query.addSelectColumn(Column.getColumn(table, nameColumn));
		if (criteria != null)
		{
			query.setCriteria(criteria);
		}
		query.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
		HashMap map = new LinkedHashMap();
		Iterator rows = DataAccess.get(query).getRows(table);
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			map.put(row.get(idColumn), row.get(nameColumn));
		}
		return map;
	}

	/**
	 * A size in bytes as people read it: bytes, KB, MB or GB (1024 each), with up to two decimals,
	 * as "512 Bytes", "1.5 KB" or "10 MB".
	 */
	public static String convertByteIntoDisplayString(long bytes)
	{
		String[] units = {"Bytes", "KB", "MB", "GB"};
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1)
		{
			size = size / 1024;
			unit++;
		}
		return new java.text.DecimalFormat("#.##").format(size) + " " + units[unit];
	}

	/**
	 * The id of the resource category of that name (ResourceCategory), or null when there is none.
	 */
	public Long getCategoryId(String category) throws Exception
	{
		DataObject dob = DataAccess.get("ResourceCategory", new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), category, QueryConstants.EQUAL));
		return dob.containsTable("ResourceCategory") ? (Long) dob.getFirstValue("ResourceCategory", "RESOURCECATEGORYID") : null;
	}

	/**
	 * The id of the resource type of that name (ResourceType), or null when there is none.
	 */
	public Long getResourceTypeId(String type) throws Exception
	{
		DataObject dob = DataAccess.get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), type, QueryConstants.EQUAL));
		return dob.containsTable("ResourceType") ? (Long) dob.getFirstValue("ResourceType", "RESOURCETYPEID") : null;
	}

	/**
	 * The products of a product type, id to name; for the software type, each software's id to its name.
	 */
	public HashMap getComponentOrSoftware(Long componentTypeId) throws Exception
	{
		if (componentTypeId.equals(softwareComponentTypeID))
		{
			return getSoftwareMap();
		}
		return getIdNameMap("ComponentDefinition", "COMPONENTID", "COMPONENTNAME", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));
	}
}
