/*
 * Renders the cells and headers of the milestone list view. Rendering the TITLE header collects
 * the milestone ids of all rows and stores their task counts in the MileStone_Task_Counts request
 * attribute, which renderCell later reads to draw each row's progress bar in the DUMMY column.
 * TITLE cells become a link that loads milestone details, and each milestone id is added to a
 * session list. Other cells are formatted by column: dates get optional difference text, status,
 * priority and user ids become encoded display names, and empty values become a dash.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class MileStoneTransformer extends SDDefaultTransformer  {

	/**
	 * This encoder is used for every HTML and attribute value this transformer writes.
	 */
	XSSEncoder xssEncoder = XSSEncoder.getInstance();
	public MileStoneTransformer() {
		super();		
	}

	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		// The row's milestone id is read for every cell, because the title link, the session list
		// and the date differences all use it.
		Long milestoneid = (Long)tableContext.getAssociatedPropertyValue("Milestoneid");
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String columnalias = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// These columns hold long timestamps, which are formatted by getDispDateFromLong.
		ArrayList dateColumns = new ArrayList();
		dateColumns.add("SCHEDULEDENDTIME");
		dateColumns.add("PROJECTEDEND");
		dateColumns.add("ACTUALENDTIME");
		dateColumns.add("SCHEDULEDSTARTTIME");
		dateColumns.add("ACTUALSTARTTIME");
		dateColumns.add("CREATEDDATE");
		if(propName != null && "TITLE".equals(propName)){
			columnProperties.put("VALUE",constructTitleHTML(tableContext, req));
			CommonUtil.getInstance().addEntityIDsToSession(req, "milestoneid_LIST", milestoneid);
		}else if("DUMMY".equals(columnalias)){
			columnProperties.put("VALUE",constructProgressBar(tableContext));
		}else{
			Object propValue = tableContext.getPropertyValue();
			Object disp_Value = propValue;
			if(dateColumns.contains(propName))
			{
				String valueStr = CommonUtil.getInstance().getDispDateFromLong((Long)propValue);
				Boolean showProjectedDiff = false;
				// The projected end shows a difference only while the milestone has no actual end
				// time.
				if("PROJECTEDEND".equals(propName)){
					showProjectedDiff = tableContext.getAssociatedPropertyValue("ACTUALENDTIME") == null;
				}
				if("SCHEDULEDENDTIME".equals(propName)|| "ACTUALENDTIME".equals(propName)|| showProjectedDiff){
					// The two parts returned by getDiffDateStr are joined and appended in
					// parentheses after the formatted date.
					String[] diffDateStr = ProjectUtil.getInstance().getDiffDateStr(tableContext, propName, milestoneid);
					if(valueStr != "-"){
						valueStr = valueStr +" ( "+diffDateStr[0]+diffDateStr[1]+")";
					}
				}			
				disp_Value = valueStr;
			}	
			else if("STATUSID".equals(propName)){
				// Values that are not Long are passed through unformatted.
				if(propValue instanceof Long){
					disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPorjectStatus((Long)propValue));
				}

			}	
			else if("PRIORITYID".equals(propName)){
				if(propValue instanceof Long){
					disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long)propValue));
				}	
			}else if("CREATEDBY".equals(propName) || "OWNERID".equals(propName)){

				if(propValue instanceof Long){
					disp_Value = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long)propValue));
				}

			}

			// Null values and values that print as empty are shown as "-".
			if(disp_Value == null || "".equals(disp_Value.toString()))
			{
				disp_Value = "-";
			}

			// When TRIMMED_VALUE is present after super.renderCell, the ACTUAL_VALUE entry
			// replaces the display value and is removed from the attributes. This overrides any
			// formatting done above.
			if(columnProperties.get("TRIMMED_VALUE") != null ){
				disp_Value = (String)columnProperties.remove("ACTUAL_VALUE");
			}
			columnProperties.put("VALUE",disp_Value);
		}
	}

	public void renderHeader(TransformerContext tableContext) throws Exception
	{
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getUniqueId();
		// The task counts are gathered only on the TITLE header, and the progress-bar cells depend
		// on the attribute stored here.
		if(propName != null && "TITLE".equals(propName) ){
			HttpServletRequest req = tableContext.getViewContext().getRequest();
			CVTableModelImpl cvmodel = (CVTableModelImpl)((TableTransformerContext)tableContext).getDataModel();
			int colCount = cvmodel.getColumnCount();
			int rowCount = cvmodel.getRowCount();

			// An index stays 0 if its column is not found, so the first column is read in its
			// place.
			int milestoneid_index = 0;
			int owner_index = 0;


			// The keys of this map supply the distinct milestone ids passed to
			// getMilestoneTaskCounts.
			HashMap milestoneToOwnerMap = new HashMap();

			String[] columns = cvmodel.getColumnNames(cvmodel.getColumns());

			for(int i=0;i<colCount;i++)
			{
				if("Milestoneid".equals(columns[i])){
					milestoneid_index = i;
				}else if("OWNERID".equals(columns[i])){
					owner_index = i;
				}
			}

			for(int i=0;i<rowCount;i++)
			{
				milestoneToOwnerMap.put(cvmodel.getValueAt(i,milestoneid_index),cvmodel.getValueAt(i,owner_index));
			}

			// An empty table makes no lookup, so the attribute is then not set.
			if(rowCount > 0){
				HashMap map = MileStoneUtil.getInstance().getMilestoneTaskCounts(new ArrayList(milestoneToOwnerMap.keySet()));
				req.setAttribute("MileStone_Task_Counts", map);

			}
		}

	}

	/**
	 * This expects the MileStone_Task_Counts attribute to hold an entry for this milestone. Index
	 * 0 is the closed count and index 1 the unclosed count, both as numeric strings.
	 */
	private String constructProgressBar(TransformerContext tableContext) throws Exception{
		Long ctId = (Long)tableContext.getAssociatedPropertyValue("Milestoneid");
		Long projectId = (Long)tableContext.getAssociatedPropertyValue("PROJECTID");
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		HashMap map = (HashMap)request.getAttribute("MileStone_Task_Counts");
		String[]  counts = (String[])map.get(ctId);
		Long closedTaskCount = new Long(counts[0]);
		Long unclosedTaskCount = new Long(counts[1]);
		Long taskPercentage = 0L;
		// The percentage uses integer division. For example, 3 closed and 5 open gives 300/8 = 37.
		// With no closed tasks it stays 0, which also avoids a division by zero when the milestone
		// has no tasks.
		if(closedTaskCount!=0){
			taskPercentage = (closedTaskCount*100)/(closedTaskCount+unclosedTaskCount);
		}
		// The tooltip joins the completed-count and total-count resource strings with two spaces.
		String title = bnd.getString("sdp.request.listview.tasks.completed", new String[]{closedTaskCount.toString()})+"  "+ bnd.getString("sdp.request.listview.tasks.total", new String[]{closedTaskCount+unclosedTaskCount+""});
		StringBuilder buffer = new StringBuilder();
		return buffer.append("<a href=\"/MileStoneAction.do?submitaction=ViewMileStone&showTab=tasks&projectid=").append(projectId).append("&milestoneid=").append(ctId).append("\" title=\"").append(title).append("\">")
				.append("<span class='ui-progressbar1-info ui-progressbar1-pos1'>")
				.append("<span class='ui-progressbar1-info ui-progressbar1-pos1'>")
				.append("<span class='ui-progressbar1a'>")
				.append("<span style='width:").append(taskPercentage).append("%;' class='ui-progressbar1-fill'>")
				.append("</span>")
				.append("</span>")
				.append("<span class='ui-progressbar1-after'>")
				.append("<span class='count'>").append(closedTaskCount).append("</span>&nbsp;/&nbsp")
				.append("<span class='fontgray'>").append(closedTaskCount+unclosedTaskCount).append("</span>")
				.append("</span>")
				.append("</a>").toString();
	}



	/**
	 * Unlike constructProgressBar, a missing attribute or entry yields zero counts. It returns the
	 * closed count for "Closed" in any letter case, and the total count for any other type.
	 */
	private Long getTaskCounts(TransformerContext tableContext ,String taskType){
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		HashMap map = (HashMap)request.getAttribute("MileStone_Task_Counts");
		Long closedTaskCount = 0L;
		Long unclosedTaskCount = 0L;
		Long taskPercentage = 0L;
		Long ctId = (Long)tableContext.getAssociatedPropertyValue("Milestoneid");
		if(map != null && map.get(ctId) != null){
			String[]  counts = (String[])map.get(ctId);
			closedTaskCount = new Long(counts[0]);
			unclosedTaskCount = new Long(counts[1]);
		}
		if(taskType.equalsIgnoreCase("Closed")){
			return closedTaskCount;
		}else
		{
			return closedTaskCount + unclosedTaskCount;
		}
	}

	/**
	 * The stored title is decoded first, so both the trim and the later encoding act on plain
	 * text. The full title goes into the tooltip and the trimmed title into the link text.
	 */
	private String constructTitleHTML(TransformerContext tableContext,HttpServletRequest req) throws Exception{
		Long ctId = (Long)tableContext.getAssociatedPropertyValue("Milestoneid");
		String value = xssEncoder.decodeHTML((String)tableContext.getPropertyValue());
		String title = value;
		value = StringUtil.getInstance().getTrimmedString(value,getTrimLengthForScreenWidth(tableContext));
		// Each part is encoded for its context: the title attribute with encodeHTMLAttribute and
		// the link text with encodeHTML. The onclick passes the milestone id to
		// loadMileStoneDetails.
		String returnStr = "<a href='javascript:void(0)' title='"+xssEncoder.encodeHTMLAttribute(title)+"' onclick='loadMileStoneDetails(\""+ctId+"\")' >"+xssEncoder.encodeHTML(value)+"</a><br>";
		return returnStr;
	}
}
