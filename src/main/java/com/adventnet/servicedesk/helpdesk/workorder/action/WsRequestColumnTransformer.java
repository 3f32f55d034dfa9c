/*
 * Renders the header and cells of a work-order list, and decides which of its columns are shown.
 * checkIfColumnRendererable calls init to load the approval-status map and the UDF alias map, and
 * calls initCellRendering to cache the user type. renderHeader and renderCell then read that
 * shared state, so the check has to run before them. Headers take a UDF alias or a localized
 * label. Cells turn approval status into an image, link the title to a view or print page,
 * decorate the requester, and HTML-escape title and status.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WsRequestColumnTransformer extends SDDefaultTransformer {
	
	private static Logger logger = Logger.getLogger(WsRequestColumnTransformer.class.getName());
	private DataObject daob = null; 
    /**
     * Maps a UDF column alias to its display name; filled by init and read by renderHeader and
     * checkIfColumnRendererable.
     */
    private HashMap udfAliases ;
    private HashMap fcView;
    /**
     * Maps an approval status id to the message used as the approval image's tooltip; filled by
     * init.
     */
    private HashMap apprStMap; 
   	/**
   	 * Cached by initCellRendering and compared, ignoring case, with "technician" and "Requester"
   	 * in the visibility check.
   	 */
   	private String userType = null;
	public void setThemeDir(TransformerContext context) throws Exception {
        this.themeDir = "/themes/sd";
    } 
	/**
	 * Reloads both maps on every call; if a lookup throws, the exception is logged at INFO and any
	 * field not yet assigned keeps its previous value, possibly null.
	 */
	private synchronized void init(){
		try{
		apprStMap = ApprovalUtil.getApprStatusMap();
		udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
		}
		catch (Exception udfexp){
			logger.log(Level.INFO, "Exception occured while getting an instance of workorderutil"+ udfexp);
		}			
	}
	public void initCellRendering(TransformerContext context) throws Exception {
		super.initCellRendering(context);
		userType = HdServiceDeskUtil.getInstance().getUserType();
	}
    
    public void renderHeader(TransformerContext tableContext) throws Exception
    {
    	// The superclass runs first so the default display name exists before it is overridden
    	// below.
    	super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
		// Falls back to the COLUMNALIAS of the column configuration when the context has no
		// property name.
		if (propName == null) {
			propName = (String) ((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
        String dispName = tableContext.getDisplayName();
        // Any name containing "UDF" anywhere, such as "UDF_CHAR1", takes its alias; with no alias
        // the default display name is kept.
        if (propName.indexOf("UDF") >= 0) {
        	dispName=(String)this.udfAliases.get(propName);
			if (dispName!=null)
            {
                ((DefaultTransformerContext)tableContext).setDisplayName(dispName);
            }			
		} else {
		
		// Other display names are treated as resource-bundle keys; a failed lookup is swallowed
		// and the unlocalized name stays.
		try
            {
                ((DefaultTransformerContext)tableContext).setDisplayName(bnd.getString(dispName));
            }
            catch (Exception ex) {
            }
		}
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
    }
	
	public void renderCell(TransformerContext tableContext) throws Exception {
    	HttpServletRequest request = tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
        SDResourceBundle bnd = new SDResourceBundle(request);
		// Stays empty unless a message is found, so the image then carries no title attribute.
		String apprTitle = "";
		if (propName == null){
			propName = (String) ((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// The approval column is handled completely here and returns early, skipping the
		// superclass call and the branches below.
		if("APPR_STATUSID".equals(propName)){
			Long apprStatusId =  (Long)tableContext.getAssociatedPropertyValue("APPR_STATUSID");	
			// Null or non-positive ids render a non-breaking space; for id 3 with message m the
			// cell becomes <img class='APPR_3' ... title='m'>.
			if(apprStatusId != null && apprStatusId > 0){
				String appmsg  = (String)apprStMap.get(apprStatusId);
				if(appmsg != null ){
					apprTitle = "title='"+appmsg+"'";
				}					
				super.renderCell(tableContext);
				columnProperties.put("VALUE","<img class='APPR_"+apprStatusId+"' src='/images/spacer.gif' "+apprTitle+">");
			} else {
                                columnProperties.put("VALUE", "&nbsp;");
                        }
			return ;
		}
    	// Every other column gets the superclass rendering first, then selective overrides.
    	super.renderCell(tableContext);
    	if (propName.equals("Title")) {
    		String title = (String) tableContext.getAssociatedPropertyValue("Title");
    		
    		columnProperties.put("VALUE", escapeHtml(title));
    		String viewlink = (String)tableContext.getViewContext().getStateParameter("viewlink");
     		// The print view opens the link in the frame named PreviewFrame.
     		if("print".equals(viewlink)){
     			columnProperties.put("TARGET", "PreviewFrame");
     		}
     		String configuredLink = null;
     	  	String type="PEN_REQ";
     	    // The default is overwritten by the TYPE state parameter, which the list controller
     	    // always stores before rendering.
     	    type = (String)tableContext.getViewContext().getStateParameter("TYPE");
     	    // Print links go to the archive or work-order print page, other links to the matching
     	    // view page; only "ARC_REQ" selects the archive.
     	    if("print".equals(viewlink)){
     	    	if(type.equals("ARC_REQ"))
     	    		configuredLink="SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar&";
     	    	else
     	    		configuredLink="WorkOrder.do?woMode=printWO&fromModule=Calendar&";
     	    }else{
     	    	if(!(type.equals("ARC_REQ"))){
     	    		configuredLink = "WorkOrder.do?woMode=viewWO&";
     	    	}else{
     	    		configuredLink = "SDArchiveWorkOrder.do?woMode=viewWO&";
     	    	}
     	    }
            StringBuilder linkBuf = new StringBuilder(configuredLink);
            // For WOID 42 in a non-print pending list, this yields
            // "WorkOrder.do?woMode=viewWO&woID=42&".
            linkBuf.append("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");
            // NOLINK suppresses the link; when ACTUAL_VALUE is present, the URL goes under
            // ACTION_LINK and any LINK is removed.
            if(tableContext.getRenderedAttributes().get("NOLINK")==null)
            {
            	if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
                {
                    if(tableContext.getRenderedAttributes().containsKey("LINK")){
                        tableContext.getRenderedAttributes().remove("LINK");
                    }
                    tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
                }
                else
                {
                    tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                }
            }
        }
    	if("Requester".equals(propName))
    	{
	        String owner	= (String) tableContext.getAssociatedPropertyValue("Requester");
                if(owner != null && !(owner.equals("")))
                {
                    // Account-manager decoration applies only under an MSP license, when the
                    // requester has the SDAccountManager role and the viewer is a Technician.
                    if(ServiceDeskUtil.isMSPLicense())
                    {
                        Long userId = (Long)tableContext.getAssociatedPropertyValue("USER_ID");
                        Boolean isAccMgr= ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userId);
                        if(isAccMgr != null && isAccMgr && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
                        {
                            String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
                            reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName, isAccMgr);
                            tableContext.getRenderedAttributes().put("VALUE", reqName);
                        }
                    }
                    // Every non-empty requester gets the VIP icon step; null or empty names show
                    // the localized unassigned text instead.
                    UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
                }
                else{
                        columnProperties.put("VALUE", bnd.getString("sdp.requests.common.unAssign"));
                   }
            }
    	if(propName.equals(("Status")))
    	{
    		// ACTUAL_VALUE is dropped so the escaped status text below is what shows.
    		if(columnProperties.get("ACTUAL_VALUE") != null)
                {
                    columnProperties.remove("ACTUAL_VALUE");
                }
    		columnProperties.put("VALUE", escapeHtml((String)tableContext.getAssociatedPropertyValue("Status")));
    	}
    }

	/**
	 * Escapes the five HTML-special characters and returns null for null. For example, "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Sized to the input length; the builder grows when characters expand into entities.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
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
	
	
	
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		// Refreshes the maps and user type because the checks below read udfAliases and userType.
		init();
		this.initCellRendering(tableContext);
		// Reads the alias from the configuration row rather than from the context's property name.
		String propName = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
		
		try{
    		boolean isMSPBuild = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
			// Urgency, RequestType and Impact are hidden when ProblemModule is disabled; if that
			// check throws, it is logged and the columns are not hidden.
			if(!isMSPBuild && (("Urgency".equalsIgnoreCase(propName) || "RequestType".equalsIgnoreCase(propName) || "Impact".equalsIgnoreCase(propName)))){
								return false;
			}
    	}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception while checking if PROBLEM module is enabled .",e );
		}
		
		// A technician sees EditWorkOrder only with ModifyRequests permission; if the permission
		// check throws, control falls through to the Site check below, which returns true.
		if("EditWorkOrder".equalsIgnoreCase(propName) && userType.equalsIgnoreCase("technician")){
				try{
				if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(),"ModifyRequests")){
										return true;
				}else{
					return false;
				}
			}catch(Exception e){
					logger.log(Level.SEVERE,"Exception while fetching permission for the user.",e );
				}
		}else if(propName.indexOf("UDF") >= 0) {
			// A UDF column is shown only when the alias map holds an entry for it.
			if(udfAliases.containsKey(propName)) {
				return true;
			} else {
				return false;
			}
		}else if (("NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName)) && "Requester".equalsIgnoreCase(userType)) {
			return false ;
		}
		try{
  				// Only "Site" depends on ITIL: with ITIL disabled it is hidden, and every other
  				// name is shown.
  				if (!propName.equalsIgnoreCase("Site") || HdServiceDeskUtil.getInstance().isITILEnabled()) {
              return true;
          	} else {
          		return false;
          	}
          }catch(Exception e){
          		logger.log(Level.SEVERE,"Exception while trying to check whether isITILEnabled/isMSPBuild {0}" , e);
          }
		
      	// Reached only when the ITIL check throws.
      	return true;
		

    }
	}
