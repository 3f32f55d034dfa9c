/*
 * Renders cells of admin configuration list views. After the base transformer runs, ID columns get
 * HTML-encoded display names chosen by column name, and null values show as a dash. A single
 * lazily created instance is handed out through getInstance. getAssocColumnValue reads another
 * column of the same row; it finds that column's index once and keeps the table model and indexes
 * in a map stored as a request attribute, so later cells on the same request reuse them.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AdminConfigTransformer extends SDDefaultTransformer{

private Logger logger = Logger.getLogger(AdminConfigTransformer.class.getName());
	
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls still create
	 * only one instance.
	 */
	private static AdminConfigTransformer adminConfigTransformer = null;
	
	public static synchronized AdminConfigTransformer getInstance(){
		if(adminConfigTransformer == null)
		{
			adminConfigTransformer = new AdminConfigTransformer();
		}
		return adminConfigTransformer;
	}
	
	/**
	 * Works on the attribute map from getRenderedAttributes after super.renderCell has filled it,
	 * overwriting its VALUE entry. Only Long values are translated, and the lookup used depends
	 * solely on the property name.
	 */
	@Override
    public void renderCell(TransformerContext tableContext)throws Exception{
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
        Object value = tableContext.getPropertyValue();
        XSSEncoder xssEncoder = XSSEncoder.getInstance();
    	logger.log(Level.FINE, "propName---->"+propName);
    	tableContext.getViewContext().getRequest();
    	HashMap columnProperties = tableContext.getRenderedAttributes();
        // A null value shows as a dash whatever the column.
        if(value==null)
        {
            columnProperties.put("VALUE", "-");
        }
        else if(value instanceof Long)
        {
        	if("STATUSID".equals(propName))
        	{
        		columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispStatusName((Long)value)));
        	}
        	else if("GROUPID".equals(propName))
        	{
        		columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispGroupName((Long)value)));
        	}
        	else if("PRIORITYID".equals(propName))
        	{
        		columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long)value)));
        	}
        	else if("TASKTYPEID".equals(propName))
        	{
        		columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispTasktypeName((Long)value)));
        	}
        	else if("CREATEDBY".equals(propName) ||"OWNERID".equals(propName) ||"TECHNICIANID".equals(propName)||"USERID".equals(propName)||"LASTUPDATEDBY".equals(propName))
        	{
        		columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long)value)));
        	}
        	else if("PROJECTTYPEID".equals(propName))
        	{
        		columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispProjecttypeName((Long)value)));
        	}
        	else if("PROJECTROLEID".equals(propName))
        	{
        		// The role map is fetched for each cell and keyed by role ID; when the ID has no
        		// entry, this branch writes no VALUE.
        		HashMap map = ProjectConfigUtil.getInstance().getProjectRoles(true);
        		if(map.get(value)!=null)
				{
        			columnProperties.put("VALUE", xssEncoder.encodeHTML((String)map.get(value)));
				}
        	}
        	else if("SITEID".equals(propName))
        	{
        		// Only sites visible to the current user are looked up, so a site ID outside that
        		// set writes no VALUE here.
        		Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
        		if(sites.get((Long)value)!=null)
        		{
        			columnProperties.put("VALUE", xssEncoder.encodeHTML((String)sites.get((Long)value)));
        		}
        	}
        	else
        	{
        		// Long values in other columns pass through without encoding.
        		columnProperties.put("VALUE", value);
        	}
        }
        else
        {
        	columnProperties.put("VALUE", value);
        }
        // When a trimmed display value exists, the full ACTUAL_VALUE entry is dropped from the
        // rendered attributes.
        if(columnProperties.get("TRIMMED_VALUE")!=null)
        {
            columnProperties.remove("ACTUAL_VALUE");
        }
    	
	

}

	/**
	 * Returns the raw value of columnName in the row being rendered. Example: with model columns
	 * NAME, STATUSID, SITEID and columnName SITEID, the loop stores index 2 under SITEID, and
	 * later calls on the same request read that index from the map without scanning again.
	 */
	public Object getAssocColumnValue(TransformerContext tableContext,String columnName)
    throws Exception
	{
	    HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap modelDetails=null;
		CVTableModelImpl cvmodel=null;
	    int columnIndex = 0;
	    // the model and resolved column indexes are cached on the request across cells
	    if (req.getAttribute("modelDetails")==null)
	    {
	    	modelDetails = new HashMap();
	    	// The model comes from the table context only on the first call in a request, and the
	    	// cast requires a TableTransformerContext.
	    	modelDetails.put("cvmodel",(CVTableModelImpl)((TableTransformerContext) tableContext).getDataModel());
	    }
	    else
	    	modelDetails = (HashMap)req.getAttribute("modelDetails");
		cvmodel= (CVTableModelImpl)modelDetails.get("cvmodel");

	    if(modelDetails.get(columnName)== null)
	    {
	    	String[] columns = CVTableModelImpl.getColumnNames(cvmodel.getColumns());
	    	for(int i=0;i < columns.length ; i++)
		    {
		        if(columns[i].equals(columnName))
		        {
		            modelDetails.put(columnName, new Integer(i));
		            break;
		        }
		    }
	    }
	    // Stored back on every call so a newly created map and any newly resolved index persist
	    // for later cells.
	    req.setAttribute("modelDetails", modelDetails);
	    columnIndex = (Integer)modelDetails.get(columnName);
	    // The row index comes from the context, so the value is read from the same row as the cell
	    // being rendered.
	    CVTableModelRow row = cvmodel.getCVTableModelRow(tableContext.getRowIndex());
	    return row.getRowContents().get(columnIndex);
	}
}
