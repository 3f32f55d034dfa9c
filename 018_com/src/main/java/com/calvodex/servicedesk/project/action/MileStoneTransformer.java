/*
 * Renders the cells and headers of a milestone list view. When the TITLE header is rendered, the
 * table model is scanned for the distinct milestone ids, their closed and unclosed task counts are
 * fetched, and the counts are stored as the "MileStone_Task_Counts" request attribute. The
 * progress-bar cell for the "DUMMY" column reads that attribute, so the TITLE header must be
 * rendered before those cells. Other cells become a title link, a date with its schedule
 * difference, a status, priority or user name, or "-" when empty.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class MileStoneTransformer extends SDDefaultTransformer{
    
    @Override
        public void renderCell (TransformerContext tableContext)throws Exception{
        super.renderCell(tableContext);
            String propName = tableContext.getPropertyName();             
            HttpServletRequest req = tableContext.getViewContext().getRequest();                            
            // The current row's milestone id, used as the key for the session id list, the date
            // difference and the progress bar.
            Long milestoneid=(Long)tableContext.getAssociatedPropertyValue("Milestoneid");                                     
            HashMap columnProperties = tableContext.getRenderedAttributes();                
            String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");            
            // Property names whose value is a long date; rebuilt on every cell.
            ArrayList dateColumns=new ArrayList();
            dateColumns.add("SCHEDULEDENDTIME");
            dateColumns.add("PROJECTEDEND");
            dateColumns.add("ACTUALENDTIME");
            dateColumns.add("SCHEDULEDSTARTTIME"); 
            dateColumns.add("ACTUALSTARTTIME"); 
            dateColumns.add("CREATEDDATE"); 
            if( propName != null && ("TITLE").equals(propName)) {
                columnProperties.put("VALUE", constructTitleHTML(tableContext,req));                                
                // Title cells also add the row's milestone id to the "milestoneid_LIST" session
                // entry.
                CommonUtil.getInstance().addEntityIDsToSession(req, "milestoneid_LIST",milestoneid);   
           }else if("DUMMY".equals(columnalias)) {                        
            columnProperties.put("VALUE", constructProgressBar(tableContext));
            }else  {   
                Object propValue=tableContext.getPropertyValue();               
                Object disp_Value=propValue;
             if(dateColumns.contains(propName) ) {
                String valueStr = CommonUtil.getInstance().getDispDateFromLong((Long)propValue);  
                 Boolean showProjectedDiff=false;
                 if("PROJECTEDEND".equals(propName)){
                     // The projected end shows its difference only while the milestone has no
                     // actual end time.
                     showProjectedDiff=tableContext.getAssociatedPropertyValue("ACTUALENDTIME")==null;
                 }
                 if("SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName) || showProjectedDiff){
                     String[] diffDateStr = ProjectUtil.getInstance().getDiffDateStr(tableContext, propName, milestoneid);
                     if(valueStr!="-"){
                         // For example a date string D with difference parts P0 and P1 renders as
                         // "D ( P0P1)".
                         valueStr+=" ( "+diffDateStr[0]+diffDateStr[1]+")";
                     }
                 }
               disp_Value=valueStr;
                 
            }else if("STATUSID".equals(propName)){
               if(propValue instanceof Long){
              disp_Value=CommonUtil.getInstance().getDispPorjectStatus((Long)propValue);                    
               }
            }else if("PRIORITYID".equals(propName)){
              if(propValue instanceof Long){
              disp_Value=CommonUtil.getInstance().getDispPriorityName((Long)propValue);
              }
            }else if(("CREATEDBY".equals(propName)|| "OWNERID".equals(propName)) && (propValue instanceof Long)){                                                                                     
                    disp_Value=CommonUtil.getInstance().getDispUserName((Long)propValue);
            }
                // A null or empty display value, including a lookup that yields one, is shown as
                // "-".
                if(disp_Value==null || "".equals(disp_Value.toString())){
                    disp_Value="-";
                }
              columnProperties.put("VALUE", disp_Value);                               
              
            }
            
        }
    
    @Override
        public void renderHeader(TransformerContext tableContext)throws Exception {
        super.renderHeader(tableContext);
            String propName = tableContext.getPropertyName();                         
            tableContext.getViewContext().getUniqueId();            
        if(propName != null && ("TITLE").equals(propName)){
            HttpServletRequest req = tableContext.getViewContext().getRequest();                
            // Assumes the context is a table context backed by a CVTableModelImpl model.
            CVTableModelImpl cvmodel = (CVTableModelImpl)(CVTableModelImpl) ((TableTransformerContext)tableContext).getDataModel();
           int colCount=cvmodel.getColumnCount();
          int rowCount=cvmodel.getRowCount();
          // Both indexes stay 0 when a column is not found, so column 0 is read in its place.
          int milestoneid_index=0;
          int owner_index=0;
          // Keyed by milestone id, so repeated rows collapse to one entry and the last row's owner
          // wins.
          HashMap milestoneToOwnerMap=new HashMap();
          String[] columns = cvmodel.getColumnNames(cvmodel.getColumns()); 
          for(int i=0;i<colCount;i++){
              if("Milestoneid".equals(columns[i])) {
                  milestoneid_index=i;
              }else if("OWNERID".equals(columns[i])) {
                  owner_index=i;
              }
          }
          for(int i=0;i<rowCount;i++){
              milestoneToOwnerMap.put(cvmodel.getValueAt(i, milestoneid_index),cvmodel.getValueAt(i, owner_index));
          }
        // With no rows nothing is queried and the request attribute is not set.
        if(rowCount>0){
               HashMap map=getMilestoneTaskCounts(new ArrayList(milestoneToOwnerMap.keySet()));
               req.setAttribute("MileStone_Task_Counts", map);
		}
        }
    }

    /**
     * Runs two count queries, one for closed tasks and one for unclosed, and maps each milestone
     * id to a String pair {closed, unclosed}, using 0 for an id missing from either result. For
     * example closed {5=3} and unclosed {} give 5 -> {"3","0"}.
     */
    private HashMap getMilestoneTaskCounts(ArrayList milestoneList)throws Exception {
        HashMap map=new HashMap();
        HashMap closedTaskMap=TaskSummaryUtils.getInstance().getTaskDataCount(milestoneList, "milestone", true);
        HashMap unclosedTaskMap=TaskSummaryUtils.getInstance().getTaskDataCount(milestoneList, "milestone", false);
        Long milestoneid=null;
        Long closedTaskCount=0L;
        Long unclosedTaskCount=0L;
        for(int i=0;i<milestoneList.size();i++){
            milestoneid=(Long)milestoneList.get(i);
            closedTaskCount =(Long) closedTaskMap.get(milestoneid);
            unclosedTaskCount =(Long) unclosedTaskMap.get(milestoneid);
          
            if(closedTaskCount==null){
                closedTaskCount=0L;
            }
            if(unclosedTaskCount==null){
                unclosedTaskCount=0L;
            }
            map.put(milestoneid,new String[]{closedTaskCount.toString(),unclosedTaskCount.toString()});
        }
        return map;
    }
    
        /**
         * Builds a linked progress bar from the counts stored by renderHeader. The percentage is
         * whole-number division: 3 closed and 1 unclosed give 300/4 = 75. When no task is closed
         * the division is skipped and the bar stays at 0, so a zero total never divides.
         */
        private String constructProgressBar(TransformerContext tableContext)throws Exception {
        Long ctId=(Long)tableContext.getAssociatedPropertyValue("Milestoneid");
        Long projectId=(Long)tableContext.getAssociatedPropertyValue("PROJECTID");
        HttpServletRequest request = tableContext.getViewContext().getRequest(); 
        SDResourceBundle bnd = new SDResourceBundle(request);
        HashMap map=(HashMap)request.getAttribute("MileStone_Task_Counts");   
        String [] counts =(String[])map.get(ctId);
        Long closedTaskCount=new Long(counts[0]);
        Long unclosedTaskCount=new Long(counts[1]);
        Long taskPercentage=0L;
        if(closedTaskCount!=0)
            taskPercentage=(closedTaskCount*100)/(closedTaskCount+unclosedTaskCount);
        
        // Tooltip text from the resource bundle with the completed count and the total, 3 and 4 in
        // the example above.
        String title=bnd.getString("sdp.request.listview.tasks.completed",new String[]{closedTaskCount.toString()})+ "  "+ bnd.getString("sdp.request.listview.tasks.total", new String[]{ closedTaskCount+unclosedTaskCount+""});
         // Links to the milestone view opened on its tasks tab; the fill width is the percentage
         // and the label reads closed / total.
         String returnStr=new StringBuilder().append("<a href=\"/MileStoneAction.do?submitaction=ViewMileStone&showTab=tasks&projectid=").append(projectId).append("&milestoneid=").append(ctId).append("\" title=\"").append(title).append("\">").append("<span class='ui-progressbar1-info ui-progressbar1-pos1'>").append("<span class='ui-progressbar1-info ui-progressbar1-pos1'>").append("<span class='ui-progressbar1a'>").append("<span style='width:").append(taskPercentage).append("%;' class='ui-progressbar1-fill'>").append("</span>").append("</span>").append("<span class='ui-progressbar1-after'>").append("<span class='count'>").append(closedTaskCount).append("</span>&nbsp;/&nbsp").append("<span class='fontgray'>").append((closedTaskCount+unclosedTaskCount)).append("</span>").append("</span></a>").toString();
        return returnStr;
        
    }
      /**
       * The full title goes into the tooltip attribute after encoding, while the visible text is
       * trimmed to suit the screen width; clicking calls loadMileStoneDetails with the row's
       * milestone id.
       */
      private String constructTitleHTML(TransformerContext tableContext,HttpServletRequest req)throws Exception{
        Long ctId=(Long)tableContext.getAssociatedPropertyValue("Milestoneid");
       
        String value=(String)tableContext.getPropertyValue(); 
        String title=encodeAttribute(value);
        value = StringUtil.getInstance().getUnHTMLTrimmedString(value,getTrimLengthForScreenWidth(tableContext));      
        String returnStr = "<a href='javascript:void(0)' title='"+title+"' onclick='loadMileStoneDetails(\""+ctId+"\")' >"+value+"</a><br>";           
        return returnStr;
    }

    /**
     * Replaces &, <, >, double and single quotes with entities and leaves other characters as they
     * are; null input returns null. For example a<b "x" becomes a&lt;b &quot;x&quot;.
     */
    private static String encodeAttribute(String text) {
        if (text == null) {
            return null;
        }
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
}
