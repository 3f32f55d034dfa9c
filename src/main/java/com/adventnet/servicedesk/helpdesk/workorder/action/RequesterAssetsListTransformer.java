/*
 * Renders the headers and cells of the requester asset list. Headers of the known asset columns
 * are localized by using the display name as a resource key, and cells show the raw value. The
 * exception is the asset name, which becomes a link to the workstation view for technicians who
 * hold the ViewInventoryWS permission. initCellRendering stores the row key's column index in
 * colIndex, and renderCell reads it through getPKValue to build that link, so it has to run before
 * any cell is rendered.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Transformer class to transform the values for the columns for the Requester Assets List
 */
public class RequesterAssetsListTransformer extends SDDefaultTransformer {

	private static Logger logger = Logger.getLogger(RequesterAssetsListTransformer.class.getName());
	/**
	 * Column index of the row key, found once in initCellRendering and read for every cell through
	 * getPKValue.
	 */
	protected Object colIndex;

	/**
	 * Method to transform the name of the columns for the view
	 * @param context
	 *              TransformerContext, that holds the column's display name, property and request
	 * @throws Exception
	 */
	@Override
	public void renderHeader(TransformerContext context) throws Exception
	{
		logger.log(Level.FINE," in renderHeader for : "+context.getPropertyName());
		super.renderHeader(context);
		
		String propName = context.getPropertyName();
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName = context.getDisplayName();
		int columnIDX = context.getColumnIndex();
		
		// Columns without a property name fall back to the column alias from the column
		// configuration.
		if(propName == null)
		{
			DataObject viewConfigDo = (DataObject)context.getColumnConfiguration();
			propName = (String)viewConfigDo.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		logger.log(Level.FINE,"propName:{0}  dispName:{1}  col:[{2}]",new Object[]{propName,dispName,columnIDX});
		
		// These names match the column aliases set in the assets controller's query. Any other
		// column is only logged and keeps the header produced by the superclass.
		if("AssetName".equals(propName) ||
				"ComponentName".equals(propName) ||
				"ComponentType".equals(propName) ||
				"ManufacturerName".equals(propName) ||
				"ResourceType".equals(propName) ||
				"VendorName".equals(propName) ||
				"AssetTag".equals(propName) ||
				"SerialNo".equals(propName) ||
				"BarCode".equals(propName) ||
				"WarrantyExpiry".equals(propName))
		{
			// If the resource lookup fails, the error is logged and the display name stays as
			// configured.
			try
			{
				String i18text = ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName);
				logger.log(Level.FINE, "I18 text for {0} is {1}", new Object[]{propName, i18text});
				((DefaultTransformerContext)context).setDisplayName(i18text);
			}
			catch(Exception ex)
			{
				logger.log(Level.WARNING,"Error !!!. Table header value not found for key - "+dispName);
			}
			
			// Set after the try block, so the header shows the localized text when it was found
			// and the original display name otherwise.
			context.getRenderedAttributes().put("VALUE", context.getDisplayName());
		}
		else
		{
			logger.log(Level.INFO, "Property Name {0} is unknown", propName);
		}
	}

	@Override
	public void initCellRendering(TransformerContext context) throws Exception
	{
		logger.log(Level.FINE,"WOAssetListTransformer::initCellRendering for : "+context.getPropertyValue());
		// The key column alias comes from the ServiceDeskTableView row of the view configuration.
		// getPropertyIndex turns it into the position that getAssociatedIndexedValue expects.
		Row r = (context.getViewContext().getModel().getViewConfiguration()).getRow("ServiceDeskTableView");
		String alias = (String) r.get("COLUMNALIAS");
		colIndex = context.getPropertyIndex(alias);
		logger.log(Level.FINE,"alias:{0}  colIndex:{1}",new Object[]{alias,colIndex});
	}

	/**
	 * Method to transform the cell values of each column
	 * @param context
	 *              TransformerContext, that holds the cell's value, property and request
	 * @throws Exception
	 */
	@Override
	public void renderCell(TransformerContext context) throws Exception
	{
		logger.log(Level.FINE, "in renderCell for "+context.getPropertyName()+" ["+context.getColumnIndex()+"]");
		HttpServletRequest request = context.getViewContext().getRequest();
		HashMap columnProperties = context.getRenderedAttributes();
		String propertyName = context.getPropertyName();
		Object propVal = context.getPropertyValue();
		int columnIDX = context.getColumnIndex();
		if(propertyName == null)
		{
			DataObject viewConfigDo = (DataObject)context.getColumnConfiguration();
			propertyName = (String)viewConfigDo.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
		logger.log(Level.FINE, "propertyName="+propertyName+"  propVal="+propVal+"  columnIDX="+columnIDX);
		// The key is fetched for every cell, but only the asset name link uses it.
		Object key = getPKValue(context);
		if("AssetName".equals(propertyName))
		{
			String userType = HdServiceDeskUtil.getInstance().getUserType();
			// Only technicians who hold the ViewInventoryWS permission get the link; every other
			// user gets the plain value.
			if(userType.equalsIgnoreCase("technician") && HdSDAuthorizationUtil.getInstance().isUserPermitted(context.getRequest(),"ViewInventoryWS")){
				String scheme = request.getScheme();             // http or https
				String host = HdServiceDeskUtil.getInstance().getSDWebUrl();
				String url = "/ViewWSDetails.do?wsId="+key+"&wsMode=printWS";
				// The asset name is HTML-escaped before it goes inside the anchor, and the link
				// opens in the frame named PreviewFrame.
				columnProperties.put("VALUE", "<a href='"+url+"' target='PreviewFrame'>"+escapeHtml(propVal)+"</a>");
			}else{
				columnProperties.put("VALUE", propVal);
			}
		}
		else if( "ComponentName".equals(propertyName) ||
			"ComponentType".equals(propertyName) ||
			"ManufacturerName".equals(propertyName) ||
			"ResourceType".equals(propertyName) ||
			"VendorName".equals(propertyName) ||
			"AssetTag".equals(propertyName) ||
			"SerialNo".equals(propertyName) ||
			"BarCode".equals(propertyName) ||
			"WarrantyExpiry".equals(propertyName) 
			)
		{
			// These columns show their raw values without any formatting, and that includes
			// WarrantyExpiry.
			columnProperties.put("VALUE", propVal);
		}
		else
		{
			logger.log(Level.INFO, "Property [{0}] did not match", propertyName);
		}
		logger.log(Level.FINE, "Column render properties : {0}", columnProperties);
	}

	/**
	 * Method to get the primary key value of the row
	 * @param context
	 *              TransformerContext, that holds the cell's value, property and request
	 * @return Object
	 */
	public Object getPKValue(TransformerContext context)
	{
		return context.getAssociatedIndexedValue(colIndex);
	}

	/**
	 * Replaces the five HTML-special characters with entities, and a null value becomes the text
	 * "null" through String.valueOf. Example: Tom's <PC> becomes Tom&#39;s &lt;PC&gt;.
	 */
	private static String escapeHtml(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
