/*
 * Turns raw project list-view values into display HTML and text, with request attributes as the
 * state shared between header and cell rendering. On the progress columns, renderHeader computes
 * closed and unclosed task and milestone counts for each project and stores them in the request.
 * On its first call in a request it also collects every project id in the table model and passes
 * them to ProjectPermissionUtil. renderCell reads the permitted-project lists and the count maps
 * back from the request, so headers must be rendered before cells. Most value cells of projects
 * outside the view-permitted list show "-".
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProjectTransformer extends SDDefaultTransformer {

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The default rendering runs first, so the rendered attributes already exist; each branch
        // below replaces only their "VALUE" entry.
        super.renderCell(tableContext);
        String propName=(String)tableContext.getPropertyName();
        HttpServletRequest req=(HttpServletRequest)tableContext.getViewContext().getRequest();
        SDResourceBundle bnd= new SDResourceBundle(req);
        // The row's project id is the key for every permission check, count lookup and link built
        // for this cell.
        Long projectId=(Long)tableContext.getAssociatedPropertyValue("Projectid");
        // Both lists must already be in the request, because projectPermittedList is called
        // directly in every branch except the task progress one.
        ArrayList projectPermittedList=(ArrayList)req.getAttribute("Projects_PermittedTo_ViewProjects");
        ArrayList milestonePermittedList=(ArrayList)req.getAttribute("Projects_PermittedTo_ViewMilestones");
        
        HashMap columnProperties=tableContext.getRenderedAttributes();
        String columnalias=(String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
        // These property names are formatted as display dates in the generic branch; the list is
        // rebuilt for each cell.
        ArrayList dateColumns=new ArrayList();
        dateColumns.add("SCHEDULEDENDTIME");
        dateColumns.add("PROJECTEDEND");
        dateColumns.add("ACTUALENDTIME");
        dateColumns.add("SCHEDULEDSTARTTIME");
        dateColumns.add("ACTUALSTARTTIME");
        dateColumns.add("CREATEDTIME");
        
        // Title and code render as links to the project unless the request parameter FROM is
        // "Filter", in which case they fall to the generic branch. Each project id rendered here
        // is also added to the session under "projectid_LIST".
        if (("TITLE".equals(propName) || "PROJECTCODE".equals(propName))  && !"Filter".equals(req.getParameter("FROM"))) {   // project listview 
            // The third argument is true when the project is not in the view-permitted list.
            columnProperties.put("VALUE", contrcutProjectTitle(tableContext,projectId,!projectPermittedList.contains(projectId) ));
            
            //adding the project id to the session
            CommonUtil.getInstance().addEntityIDsToSession(req, "projectid_LIST", projectId);
        }
        else if ("DUMMY".equals(columnalias)) {   // project progress 
            // The task counts for this bar come from the "Project_Task_Counts" map that
            // renderHeader stored.
            columnProperties.put("VALUE", constructTaskProgressBar(tableContext, bnd));
        }
        else if ("DUMMY1".equals(columnalias)) {   // milestone progress 
            // Milestone progress is shown when the project is in either the view-projects list or
            // the view-milestones list; otherwise the cell is "-".
            if (!projectPermittedList.contains(projectId) && !milestonePermittedList.contains(projectId))
              columnProperties.put("VALUE", "-");//No I18N
            else
              columnProperties.put("VALUE", constructMileProgressBar(tableContext, bnd));
        } else {

          Object propValue=tableContext.getPropertyValue();
          Object disp_Value=propValue;
          // Any remaining column of a project without view permission shows "-", whatever its
          // value.
          if (!projectPermittedList.contains(projectId)) {
              disp_Value="-";//No I18N
          }
          else 
          if (dateColumns.contains(propName)) {

              String valueStr=CommonUtil.getInstance().getDispDateFromLong((Long)propValue);
              /* to find the diffDateStr if the actual end time value is blank */
              Boolean showProjectedDiff=false;
              // The projected end gets a difference suffix only while the row has no actual end
              // time.
              if ("PROJECTEDEND".equals(propName)) {
                  showProjectedDiff = tableContext.getAssociatedPropertyValue("ACTUALENDTIME")==null;
              }

              if ("SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName) || showProjectedDiff) {
                  // The two returned strings are joined into the suffix, giving "date ( " + first
                  // + second + ")".
                  String[] diffDateStr=ProjectUtil.getInstance().getDiffDateStr(tableContext, propName, projectId);
                  String tempDateStr=valueStr;
                  if (valueStr!="-") {
                      valueStr=valueStr +" ( "+diffDateStr[0]+diffDateStr[1]+")";//No I18N
                  }
                  // An actual end on a row without a scheduled end goes back to the plain date,
                  // with no suffix.
                  if ("ACTUALENDTIME".equals(propName) && tableContext.getAssociatedPropertyValue("SCHEDULEDENDTIME")==null) {
                      valueStr=tempDateStr;
                  }
              }

              disp_Value=valueStr;
          }
          else if ("STATUSID".equals(propName)) {
              // Each lookup runs only for a Long value; any other type passes through unchanged.
              if (propValue instanceof Long) {
                  disp_Value=CommonUtil.getInstance().getDispPorjectStatus((Long)propValue);
              }
          }
          else if ("PRIORITYID".equals(propName)) {
              if (propValue instanceof Long) {
                  disp_Value=CommonUtil.getInstance().getDispPriorityName((Long)propValue);
              }
          }
          else if ("CREATEDBY".equals(propName)  || "OWNERID".equals(propName))  {
              if (propValue instanceof Long) {
                  disp_Value=CommonUtil.getInstance().getDispUserName((Long)propValue);
              }
          }
          else if ("PROJECTTYPEID".equals(propName))  {
              if (propValue instanceof Long) {
                  disp_Value=CommonUtil.getInstance().getDispProjecttypeName((Long)propValue);
              }
          }
          else if ("SITEID".equals(propName))  {
              if (propValue instanceof Long) {
                  // The site name comes from the current user's site map, so a site id missing
                  // from that map gives null, which becomes "-" below.
                  Map sites=HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
                  disp_Value=(String) sites.get(((Long) propValue));
              }
          }
          // Null or empty results from any branch are shown as "-".
          if (disp_Value==null || "".equals(disp_Value.toString()))
            disp_Value="-";
          columnProperties.put("VALUE",disp_Value);
      }
    }

    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        super.renderHeader(tableContext);
        String propName=(String)tableContext.getPropertyName();
        HttpServletRequest req=(HttpServletRequest)tableContext.getViewContext().getRequest();
        
        // Cost headers get the cost unit appended in parentheses after the display name.
        if (propName!=null && ("ESTIMATEDCOST".equals(propName) || "TOT_TASKHOURS_COST".equals(propName))) {
            String cost_unit=CommonUtil.getInstance().getCostUnit();
            tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName()+" ("+cost_unit+")");//No I18N
        }
        // A null property name marks a computed column, identified here by its column alias.
        if (propName==null) {
            ArrayList viewProjectsList=(ArrayList)req.getAttribute("Projects_PermittedTo_ViewProjects");
            ArrayList viewMileStoneList=(ArrayList)req.getAttribute("Projects_PermittedTo_ViewMilestones");
            ArrayList projectList=(ArrayList)req.getAttribute("ProjectsList");
            String columnalias=(String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
            
            if ("DUMMY".equals(columnalias)) 
            {
                if(projectList!=null && projectList.size()>0){
                    // Counting once for the whole project list at header time lets each progress
                    // cell do a map lookup instead of its own count query.
                    req.setAttribute("Project_Task_Counts", getProjectTaskCounts(projectList)); // get no of tasks closed ,unclosed for the retreived project list
                }
            }
            if ("DUMMY1".equals(columnalias)) 
            {
            
                // Milestone counts cover the union of both permitted lists; a project in both is
                // counted twice, but its map entry is simply overwritten with the same values.
                ArrayList temp=new ArrayList();
                if(viewProjectsList!=null && viewProjectsList.size()>0){
                    temp.addAll(viewProjectsList);
                }
                if(viewMileStoneList!=null && viewMileStoneList.size()>0){
                    temp.addAll(viewMileStoneList);
                }
                if(temp!=null && temp.size()>0){
                    req.setAttribute("Project_MileStone_Counts", getProjectMileCounts(temp)); // get no of mile stones closed ,unclosed for the retreived project list
                }
           

            }
        }
        
        // The flag set inside initializePermittedList keeps the table scan and permission setup to
        // one run per request.
        if (req.getAttribute("PermissionsInitialized")==null) 
            initializePermittedList(tableContext);
    }


    
    /**
     * Finds the index of the "Projectid" column, collects that column's value from every row, then
     * hands the list to ProjectPermissionUtil. If no column is named "Projectid", index 0 is used.
     * It returns false for an empty table without calling the util.
     */
    private Boolean initializePermittedList(TransformerContext tableContext) throws Exception {
        CVTableModelImpl cvmodel=(CVTableModelImpl)((TableTransformerContext)tableContext).getDataModel();
        
        int colCount=cvmodel.getColumnCount();
        int rowCount=cvmodel.getRowCount();
        int projectid_index=0;
        ArrayList projectList=new ArrayList();
        String[] columns =CVTableModelImpl.getColumnNames(cvmodel.getColumns());
        for(int i=0;i<colCount;i++) {
            if ("Projectid".equals(columns[i])) {
                projectid_index=i;
            }
        }
        for(int i=0;i<rowCount;i++) {
            projectList.add((Long)cvmodel.getValueAt(i, projectid_index));
        }
        
        HttpServletRequest req=(HttpServletRequest)tableContext.getViewContext().getRequest();
        // The flag is set before the empty check, so an empty table is not scanned again on later
        // header calls.
        req.setAttribute("PermissionsInitialized",true);
        if (projectList.size()<=0)
            return false;
        
        ProjectPermissionUtil.getInstance().setProjectsPermissionList(projectList, new SDRequestWrapper(req));
        
        return true;
    }    

    
    private String contrcutProjectTitle(TransformerContext tableContext,Long projectId,Boolean isRestricted) throws Exception {
        String link="/ProjectAction.do?submitaction=ViewProject&fromListView=true&projectid="+projectId;
        String value=(String)tableContext.getPropertyValue();

        // A null or empty title still renders as a "-" link, so the row stays clickable.
        if(value==null || value.equals("")) {
            value="-";
        }

        // The text is trimmed to a length that depends on screen width before it is wrapped in the
        // anchor.
        value=StringUtil.getInstance().getUnHTMLTrimmedString(value, getTrimLengthForScreenWidth(tableContext));

        String returnStr= "<a href='"+link+"'>"+value +"</a>";

       
        return returnStr;
    }
    
     /**
      * Runs two count queries, one for closed and one for unclosed tasks, and maps each project id
      * to String[]{closed, unclosed}. Ids missing from a query default to 0; for example, 3 closed
      * and no unclosed entry gives {"3","0"}.
      */
     private HashMap getProjectTaskCounts(ArrayList projectList) throws Exception
    {
        HashMap map=new HashMap();
        HashMap closedTaskMap= TaskSummaryUtils.getInstance().getTaskDataCount(projectList,"project",true); //Closed Task 
        HashMap unclosedTaskMap= TaskSummaryUtils.getInstance().getTaskDataCount(projectList,"project",false) ; //Unclosed Tasks 
        Long projectid=null;
        Long closedTaskCount=0l;
        Long unclosedTaskCount=0l;
         for(int i=0;i<projectList.size();i++){
            projectid=(Long)projectList.get(i);
            closedTaskCount=(Long)closedTaskMap.get(projectid);
            unclosedTaskCount=(Long)unclosedTaskMap.get(projectid);
            if(closedTaskCount==null){
                closedTaskCount=0l;
            }
            if(unclosedTaskCount==null){
                unclosedTaskCount=0l;
            }
           map.put(projectid,new String[]{closedTaskCount.toString(),unclosedTaskCount.toString()});
          }
         return map;
    }    

     /**
      * Builds the same {closed, unclosed} string pairs as the task version, but from milestone
      * counts, with missing ids defaulting to 0.
      */
     private HashMap getProjectMileCounts(ArrayList projectList) throws Exception
    {
        HashMap map=new HashMap();
     
        HashMap closedMileMap= ProjectUtil.getInstance().getProjectMileCount(projectList,true);
        HashMap unclosedMileMap= ProjectUtil.getInstance().getProjectMileCount(projectList,false);
        Long projectid=null;
        Long closedMileCount=0l;
        Long unclosedMileCount=0l;
         for(int i=0;i<projectList.size();i++){
            projectid=(Long)projectList.get(i);
            closedMileCount=(Long)closedMileMap.get(projectid);
            unclosedMileCount=(Long)unclosedMileMap.get(projectid);
            if(closedMileCount==null){
                closedMileCount=0l;
            }
            if(unclosedMileCount==null){
                unclosedMileCount=0l;
            }
           map.put(projectid,new String[]{closedMileCount.toString(),unclosedMileCount.toString()});
          }
         return map;
    }

    private String constructTaskProgressBar(TransformerContext tableContext,SDResourceBundle bnd) throws Exception {
        HttpServletRequest request=(HttpServletRequest)tableContext.getViewContext().getRequest();
        HashMap map=(HashMap)request.getAttribute("Project_Task_Counts");
        Long closedTaskCount=0l;
        Long unclosedTaskCount=0l;
        Long taskPercentage=0l;
        Long ctId=(Long)tableContext.getAssociatedPropertyValue("Projectid");//ctId=project id
        // A missing map or project entry leaves both counts at 0, so the bar renders empty as "0 /
        // 0".
        if(map!=null && map.get(ctId)!=null){
            String[] counts=(String[]) map.get(ctId);
            closedTaskCount=new Long(counts[0]);
            unclosedTaskCount=new Long(counts[1]);
        }
         // Integer percentage of closed tasks; for example, 3 closed and 5 unclosed gives 300/8 =
         // 37. Requiring a non-zero closed count keeps the divisor non-zero when both counts are
         // 0.
         if(closedTaskCount!=0){
                 taskPercentage=(closedTaskCount*100)/(closedTaskCount+unclosedTaskCount);
        }
        String title= bnd.getString("sdp.project.listview.progresstitle", new String[]{closedTaskCount.toString(),(closedTaskCount+unclosedTaskCount)+""});// No I18n
    
        // Links to the project's tasks tab. The fill span's width is the percentage, and the text
        // shows "closed / total", with the same figures in the hover title.
        return  "<a href=\"/ProjectAction.do?submitaction=ViewProject&showTab=tasks&projectid="+ctId+"\" title=\""+title+"\">"+"<span class='ui-progressbar1-info ui-progressbar1-pos1'>"+"<span class='ui-progressbar1a'>" +"<span style='width:"+taskPercentage+"%;' class='ui-progressbar1-fill'>" + "</span>"+ "</span>"+"<span class='ui-progressbar1-after'>"+"<span class='count'>"+closedTaskCount+"</span>&nbsp;/&nbsp"+"<span class='fontgray'>"+(closedTaskCount+unclosedTaskCount)+"</span>"+"</span>" +"</a>";//No I18n
   
}

    private String constructMileProgressBar(TransformerContext tableContext,SDResourceBundle bnd) throws Exception {
        HttpServletRequest request=(HttpServletRequest)tableContext.getViewContext().getRequest();
        HashMap map=(HashMap)request.getAttribute("Project_MileStone_Counts");
        Long closedMileCount=0l;
        Long unclosedMileCount=0l;
        Long milePercentage=0l;
        Long ctId=(Long)tableContext.getAssociatedPropertyValue("Projectid");//ctId=project id
        if(map!=null && map.get(ctId)!=null){
            String[] counts=(String[])map.get(ctId);
            closedMileCount=new Long(counts[0]);
            unclosedMileCount=new Long(counts[1]);
        }
         // Same integer percentage as the task bar; for example, 1 closed of 4 gives 25.
         if(closedMileCount!=0){
                 milePercentage=(closedMileCount*100)/(closedMileCount+unclosedMileCount);
        }
        
        String title= bnd.getString("sdp.project.listview.progresstitle",new String [] {closedMileCount.toString(),(closedMileCount+unclosedMileCount)+""});// No I18n
       // Same markup as the task bar, but linking to the milestone tab and adding the
       // milestonesbar class to the fill.
       return  "<a href=\"/ProjectAction.do?submitaction=ViewProject&showTab=milestone&projectid="+ctId+"\" title=\""+title+"\">"+ "<span class='ui-progressbar1-info ui-progressbar1-pos1'>"+"<span class='ui-progressbar1a'>" +"<span style='width:"+milePercentage+"%;' class='ui-progressbar1-fill milestonesbar'>" + "</span>"+ "</span>"+"<span class='ui-progressbar1-after'>"+"<span class='count'>"+closedMileCount+"</span>&nbsp;/&nbsp"+"<span class='fontgray'>"+(closedMileCount+unclosedMileCount)+"</span>"+"</span>"+"</a>";
    
    }

}
