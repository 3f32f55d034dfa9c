/*
 * Renders cells of admin configuration list views, replacing raw id values with display names.
 * renderCell lets the default transformer render first and then overwrites the "VALUE" attribute.
 * Null becomes "-", Long ids in known columns are looked up by column name, and anything else is
 * copied as it is. getAssocColumnValue reads another column of the current row and caches column
 * positions in a request attribute, so each column's header scan runs once per request.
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

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AdminConfigTransformer extends SDDefaultTransformer {
	private Logger logger = Logger.getLogger(AdminConfigTransformer.class.getName());
	/**
	 * Lazily created shared instance, returned by the synchronized getInstance.
	 */
	private static AdminConfigTransformer adminConfigTransformer = null;
	
	public static synchronized AdminConfigTransformer getInstance()
    {
        if (adminConfigTransformer == null)
        {
        	adminConfigTransformer = new AdminConfigTransformer();
        }
        return adminConfigTransformer;
    }

	/**
	 * The parent renderer runs first, so the "VALUE" entry set below replaces whatever the parent
	 * put there.
	 */
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		Object value = tableContext.getPropertyValue();
		logger.log(Level.FINE,"propName---->"+propName);
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		if(value == null){
			columnProperties.put("VALUE","-");
		}
		else if(value instanceof Long){
			if("STATUSID".equals(propName)){
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispStatusName((Long)value));
			}
			else if("GROUPID".equals(propName)){
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispGroupName((Long)value));
			}
			else if("PRIORITYID".equals(propName)){
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispPriorityName((Long)value));
			}
			else if("TASKTYPEID".equals(propName)){
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispTasktypeName((Long)value));
			}
			else if("CREATEDBY".equals(propName)||"OWNERID".equals(propName)||"TECHNICIANID".equals(propName)||"USERID".equals(propName)
					||"LASTUPDATEDBY".equals(propName)){
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispUserName((Long)value));
			}else if("PROJECTTYPEID".equals(propName)){
				columnProperties.put("VALUE",CommonUtil.getInstance().getDispProjecttypeName((Long)value));
			}else if("PROJECTROLEID".equals(propName)){
				// A role id missing from the map leaves "VALUE" as the parent renderer set it,
				// with no override.
				HashMap map=ProjectConfigUtil.getInstance().getProjectRoles(true);
				if(map.get(value)!=null){
					columnProperties.put("VALUE", map.get(value));
				}
			}else if("SITEID".equals(propName)){
				// Site names come only from the sites of the current user, so a site outside that
				// map gives a null "VALUE".
				Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
				columnProperties.put("VALUE",(String)sites.get((Long)value));
			}
			else{
				columnProperties.put("VALUE",value);
			}
		}
		else{
			columnProperties.put("VALUE",value);
		}
	}

	/**
	 * Returns the value of columnName in the row being rendered. On the first call in a request
	 * the data model is stored in a new map that is then saved on the request, so later calls
	 * reuse the model and any column index already found. columnName must match a column of the
	 * model for its index to be found.
	 */
	public Object getAssocColumnValue(TransformerContext tableContext,String columnName) throws Exception
    {
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        HashMap modelDetails = null;
        CVTableModelImpl cvmodel = null;
        int columnIndex = 0;

        if (req.getAttribute("modelDetails") == null) {
            modelDetails = new HashMap();
            modelDetails.put("cvmodel", (CVTableModelImpl) ((TableTransformerContext) tableContext).getDataModel());    
        }
        else{
            modelDetails = (HashMap) req.getAttribute("modelDetails");
        }
        cvmodel = (CVTableModelImpl) modelDetails.get("cvmodel");

        // The column names are scanned only for a column not yet cached, and the position of the
        // first match is stored as an Integer.
        if (modelDetails.get(columnName) == null){
            String columns[] = CVTableModelImpl.getColumnNames(cvmodel.getColumns());
            for (int i = 0; i < columns.length; i++)
            {
                if (columns[i].equals(columnName))
                {
                    modelDetails.put(columnName, new Integer(i));
                    break;
                }
            }
        }
        // Saved on each call so that a newly created map or a newly cached index is seen by later
        // cells of the same request.
        req.setAttribute("modelDetails", modelDetails);
        columnIndex = ((Integer)modelDetails.get(columnName)).intValue();
        CVTableModelRow row = cvmodel.getCVTableModelRow(tableContext.getRowIndex());
        return row.getRowContents().get(columnIndex);
    }
}
