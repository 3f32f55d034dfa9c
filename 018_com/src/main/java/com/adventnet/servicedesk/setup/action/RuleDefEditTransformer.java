/*
 * Renders the cells of the business-rule list table. renderHeader runs before the cells of a
 * column and collects the RULEID value of every row in the table model into ruleIds. When that
 * column is RULENAME, it also fetches the info text for all those ids in one call to
 * BusinessRuleDefAction.getRuleInfo and keeps it in ruleInfoHash, which renderCell then reads for
 * each row instead of querying per row. The other columns are built in renderCell from the row's
 * RULEID, ISDEACTIVATED and CONTINUETONEXTBR values: an edit link, a continue-to-next-rule toggle
 * icon and an enabled or disabled icon.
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

public class RuleDefEditTransformer extends SDDefaultTransformer {

	// contains all the ruleids in list
	private ArrayList ruleIds = new ArrayList(); 

	// key as ruleid and value as the rule info text
	private HashMap ruleInfoHash = new HashMap();

	private static Logger logger = Logger.getLogger(RuleDefEditTransformer.class.getName());

	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception 
	{
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		new SDResourceBundle(request);
		if(propName == null)
		{
			// When the context gives no property name, the column alias from the column
			// configuration is used, so the names tested later match either source.
			propName = (String) ((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// Reset on every header so ids from an earlier render by this instance do not leak into
		// the next lookup.
		ruleIds = new ArrayList();
		CVTableModelImpl tableImpl = (CVTableModelImpl) ((CVTableModelImpl) ((TableViewModel) tableContext.getViewContext().getViewModel()).getTableModel());
		logger.log(Level.FINE, "View model : {0}", tableImpl);
		int rowCount = tableImpl.getRowCount();
		int colCount = tableImpl.getColumnCount();
		int ruleIdPosition =0;      
		// Finds the column holding the rule id; if no column name matches, ruleIdPosition stays 0
		// and the first column's values are collected instead.
		for(int i =0; i<colCount; i++)
		{
			String colName = tableImpl.getColumnName(i);
			if("RULEID".contains(colName))
			{
				ruleIdPosition = i;
				break;
			}
		}
		logger.log(Level.FINE, "Row count is : {0}", rowCount);
		if(rowCount > 0) {
			for(int i =0; i<rowCount; i++)
			{
				tableImpl.getRow(i);
				Object obj1 = tableImpl.getValueAt(i,ruleIdPosition); // To get the value at a particular column
				logger.log(Level.FINE, " workorder at row  {0} is {1}", new Object[]{i, obj1});
				ruleIds.add(obj1);
			}
		}
		// ruleInfoHash is replaced only here; for the headers of other columns it keeps whatever
		// map an earlier RULENAME header left, which renderCell relies on.
		if("RULENAME".equals(propName)) // to fetch the rule info for all the ruleids once.
		{
			BusinessRuleDefAction ruleDef = new BusinessRuleDefAction();
			ruleInfoHash = ruleDef.getRuleInfo(ruleIds,request);
		}
	}



	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		StringUtil strUtil = StringUtil.getInstance();
		String fromModule = request.getParameter("from");
		String linkStr;
		String titleString = "";
		
		// A non-empty "from" parameter marks the service catalog list, whose edit link goes to the
		// ServiceBR task instead of the plain rule task; the rule id is appended to either link.
		if(!(strUtil.EqualsNULL(fromModule)))
		{
			linkStr="BusinessRuleDef.do?task=ServiceBR&from=SCatalog&mode=edit&id=";
		}
		else
		{
			linkStr="BusinessRuleDef.do?task=rule&mode=edit&id=";
		}
		String fontGrayClass = "fontgray";  
		String activeLinkClass = "activelinkicon";
		String deactiveLinkClass = "deactivelinkicon";
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object id = tableContext.getAssociatedPropertyValue("RULEID");
		if(propName == null)
		{
			propName = (String) ((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// A missing ISDEACTIVATED or CONTINUETONEXTBR value is treated as false.
		Boolean isDeactivatedObj = (Boolean) tableContext.getAssociatedPropertyValue("ISDEACTIVATED");
		boolean isDeactivated = false;
		if( isDeactivatedObj != null )
		{
			isDeactivated = isDeactivatedObj.booleanValue();
		}

		Boolean continueToNextBRObj = (Boolean) tableContext.getAssociatedPropertyValue("CONTINUETONEXTBR");
		boolean continueToNextBR = false;
		if( continueToNextBRObj != null )
		{
			continueToNextBR = continueToNextBRObj.booleanValue();
		}
		if("RULENAME".equals(propName))
		{
			columnProperties.put("CSSCLASS", "buli_cont pt7");
			// Reads the text gathered in renderHeader; an id absent from the map puts a null VALUE
			// into the cell.
			String text = (String)ruleInfoHash.get(id);
			columnProperties.put("VALUE",text);
		}
		else if ("Edit".equals(propName))
		{
			titleString = bnd.getString("sdp.change.list.edit"); 
			columnProperties.put("VALUE","<a href='"+linkStr+id+"' title='"+titleString+"'>");
		}
		else if("CONTINUETONEXTBR".equals(propName)) {
			columnProperties.put("CSSCLASS", "headercheckbox");
			// The icon shows the current state and the link asks for the opposite: a continuing
			// rule gets a 'discontinue' link, a stopping rule a 'continue' link. A continuing but
			// deactivated rule is still drawn with the inactive icon class.
			if (continueToNextBR){
				columnProperties.put("LINK", "javascript:continueToNextBR('discontinue', "+id+")");
				titleString = bnd.getString("sdp.admin.brule.discontinue.nextbr.click"); 
				if(isDeactivated) {
					columnProperties.put("VALUE","<img src='/images/spacer.gif' class='"+deactiveLinkClass+"' title='"+titleString+"'>");
				}
				else {
					columnProperties.put("VALUE","<img src='/images/spacer.gif' class='"+activeLinkClass+"' title='"+titleString+"'>");
				}
			}
			else {
				titleString = bnd.getString("sdp.admin.brule.continue.nextbr.click"); 
				columnProperties.put("VALUE","<img src='/images/spacer.gif' class='"+deactiveLinkClass+"' title='"+titleString+"'>");
				columnProperties.put("LINK", "javascript:continueToNextBR('continue', "+id+")");
			}

		}
		else if ("ISDEACTIVATED".equals(propName)) {
			columnProperties.put("CSSCLASS", "buli_cont headercheckbox pt7");
			titleString = bnd.getString("sdp.admin.api.disabled"); 
			// The enabled and disabled states each get their own image and localized title.
			if(isDeactivated) {
				columnProperties.put("VALUE","<img src='/images/rule-disabled.png' border='0' title='"+titleString+"'>");
			}
			else {
				titleString = bnd.getString("sdp.admin.notificationrules.enabled"); 
				columnProperties.put("VALUE","<img src='/images/rule-enabled.png' border='0' title='"+titleString+"'>");
			}
		}

	}
}
