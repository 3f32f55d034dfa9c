/*
 * Renders the custom cells of the business-rule list view. When a column header renders, it
 * collects the rule id of every row in the current table model. For the RULENAME column it then
 * asks BusinessRuleDefAction.getRuleInfo for display text per id. Cell rendering reads that map
 * back by the row's RULEID, and builds edit links, continue-to-next-rule toggles and enabled or
 * disabled icons from the row's ISCASCADE and ISDEACTIVATED values. The two instance fields carry
 * state from renderHeader to renderCell, so the RULENAME header must render before its cells or
 * the name lookup finds nothing.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RuleDefEditTransformer extends SDDefaultTransformer{

	/**
	 * Rule ids of the rows, in row order, gathered by renderHeader; each header call replaces it
	 * with a fresh list, so ids never pile up across renders.
	 */
	private ArrayList ruleIds = new ArrayList();
	/**
	 * Maps rule id to display text. It is rebuilt only when the RULENAME header renders, is read
	 * by renderCell for RULENAME cells, and otherwise keeps the last map built.
	 */
	private HashMap ruleInfoHash = new HashMap(); 
	private static Logger logger = Logger.getLogger( RuleDefEditTransformer.class.getName() );

	public void renderHeader(TransformerContext tableContext) throws Exception {
		super.renderHeader (tableContext);

		String propName = tableContext.getPropertyName();
		HttpServletRequest request = (HttpServletRequest) tableContext.getViewContext ().getRequest ();
		SDResourceBundle bnd = new SDResourceBundle(request);
		// With no property name, the column alias from the column configuration names the column.
		if (propName == null) {
			propName = (String)((DataObject) tableContext.getColumnConfiguration ()
					).getFirstValue ("ACColumnConfiguration", "COLUMNALIAS"); 
		}

		ruleIds= new ArrayList();


		CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel) tableContext.getViewContext ()
				.getViewModel ()).getTableModel ();
		logger.log(Level.FINE,"View model : {0}", tableImpl);
		int rowCount = tableImpl.getRowCount ();
		int colCount = tableImpl.getColumnCount ();
		// Stays 0 when no column name matches, so the first column is then read as the rule id.
		int ruleIdPosition =0;
		String colName ="";
		// locate the column holding the rule id
		for(int i=0; i<colCount; i++)
		{
			colName = tableImpl.getColumnName (i);
			if("RULEID".contains (colName))
			{
				ruleIdPosition = i;
				break;
			}
		}
		logger.log(Level.FINE, "Row count is : {0}", rowCount);

		if (rowCount > 0) {
			Object obj1 = null;
			// One value is added per row, so ruleIds lines up index for index with the model's
			// rows.
			for (int i = 0; i < rowCount; i++) {
				tableImpl.getRow (i);
				obj1 =tableImpl.getValueAt (i, ruleIdPosition);
				logger.log(Level.FINE, " workorder at row  {0} is {1}", new Object[]{i, obj1});
				ruleIds.add (obj1);
			}
		}
		// Only the RULENAME header triggers the lookup; other headers still rebuild ruleIds but
		// leave ruleInfoHash as it was.
		if("RULENAME".equals (propName)){
			BusinessRuleDefAction ruleDef = new BusinessRuleDefAction();
			ruleInfoHash = ruleDef.getRuleInfo (ruleIds , request );		
		}
	}

	public void renderCell ( TransformerContext tableContext) throws Exception {
		super.renderCell (tableContext);
		HttpServletRequest request = ( HttpServletRequest ) tableContext.getViewContext ().getRequest ();
		SDResourceBundle bnd = new SDResourceBundle(request);
		StringUtil strUtil = StringUtil.getInstance();
		String fromModule = request.getParameter("from");
		String linkStr="";

		// When EqualsNULL does not treat the from parameter as null, the service-catalog edit link
		// with task=ServiceBR and from=SCatalog is used; otherwise the plain rule edit link is
		// used. Either way the rule id is appended after id=.
		if (!strUtil.EqualsNULL(fromModule))
		{
			linkStr="BusinessRuleDef.do?task=ServiceBR&from=SCatalog&mode=edit&id=";  
		}
		else
		{
			linkStr="BusinessRuleDef.do?task=rule&mode=edit&id=";  
		}

		String activeLinkClass = "activelinkicon";
		String deactiveLinkClass = "deactivelinkicon";
		String propName = (String)tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes(); 
		Object id = tableContext.getAssociatedPropertyValue ("RULEID");

		if (propName == null) {
			propName =   (String)((DataObject) tableContext.getColumnConfiguration ()
					).getFirstValue ("ACColumnConfiguration", "COLUMNALIAS") ;  
		}
		// A missing ISDEACTIVATED or ISCASCADE value counts as false.
		Boolean isDeactivatedObj = (Boolean)tableContext.getAssociatedPropertyValue("ISDEACTIVATED");
		boolean isDeactivated = false;
		if(isDeactivatedObj != null){
			isDeactivated = isDeactivatedObj.booleanValue();
		}
		Boolean continueToNextBRObj = (Boolean)tableContext.getAssociatedPropertyValue("ISCASCADE");
		boolean continueToNextBR = false;
		if(continueToNextBRObj != null){
			continueToNextBR = continueToNextBRObj.booleanValue();
		}

		if ("RULENAME".equals(propName)) {
			columnProperties.put("CSSCLASS", "buli_cont pt7");
			// Null when renderHeader did not put this id into the map.
			String text = (String)ruleInfoHash.get (id);
			columnProperties.put("VALUE",text);
		}
		else if("Edit".equals(propName)) {
			String titleString= bnd.getString("sdp.change.list.edit");
			// Only the opening anchor tag is written; for rule id 12 without a from parameter the
			// href is BusinessRuleDef.do?task=rule&mode=edit&id=12.
			columnProperties.put ("VALUE", "<a href='"+linkStr+id+"' title='"+titleString+"'>");
		}
		else if("CONTINUETONEXTBR".equals(propName)) {
			columnProperties.put ("CSSCLASS", "headercheckbox");
			// With cascading on, the cell links to the discontinue action and shows the active
			// icon unless the rule is deactivated; with cascading off, it always shows the
			// inactive icon and links to the continue action.
			if(continueToNextBR){
				columnProperties.put ("LINK", "javascript:continueToNextBR('discontinue', "+id+")");
				String displayString = bnd.getString("sdp.admin.brule.discontinue.nextbr.click");
				if(isDeactivated)
				{
					columnProperties.put("VALUE","<img src='/images/spacer.gif' class='"+deactiveLinkClass+"' title='"+displayString+"'>");
				}
				else
				{
					columnProperties.put("VALUE","<img src='/images/spacer.gif' class='"+activeLinkClass+"' title='"+displayString+"'>");
				}
			}else{
				String displayString = bnd.getString("sdp.admin.brule.continue.nextbr.click");
				columnProperties.put("VALUE","<img src='/images/spacer.gif' class='"+deactiveLinkClass+"' title='"+displayString+"'>");
				columnProperties.put ("LINK", "javascript:continueToNextBR('continue', "+id+")");
			}
		}
		else if("ISDEACTIVATED".equals(propName)){	
			columnProperties.put ("CSSCLASS", "buli_cont headercheckbox pt7");
			String titleString =  bnd.getString("sdp.admin.api.disabled");
			// The title starts as the disabled text and is swapped for the enabled text only in
			// the enabled branch.
			if(isDeactivated)
			{
				columnProperties.put("VALUE","<img src='/images/rule-disabled.png' border='0' title='"+titleString+"'>");
			}
			else
			{
				titleString = bnd.getString("sdp.admin.notificationrules.enabled");
				columnProperties.put("VALUE","<img src='/images/rule-enabled.png' border='0' title='"+titleString+"'>");
			}
		}
	}
}
