/*
 * Renders the cells of the solutions list view, choosing HTML or a value for each column by its
 * alias or property name. Title cells become a link block with topic and a trimmed description, id
 * cells get a view link, and status, attachment and visibility cells become icon images with
 * localized tooltips. When a requestID parameter is present, links open the solution in a popup
 * window. Non-technicians do not get the public and status columns, and columns without a case
 * here use the default renderer.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class SolutionsColumnTransformer extends SDDefaultTransformer 
{
     public void renderCell(TransformerContext tableContext) throws Exception
     {
          String propName=tableContext.getPropertyName();
          String columnalias=(String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
          HashMap columnProperties=tableContext.getRenderedAttributes();
          Long solutionId=(Long)tableContext.getAssociatedPropertyValue("SOLUTIONID");
          HttpServletRequest request = tableContext.getViewContext().getRequest();
          // APPROVERS is matched by column alias before any property name check, so it takes
          // precedence.
          if("APPROVERS".equals(columnalias)){
               columnProperties.put("VALUE",SolutionDetailsUtil.getInstance().getListOfApprovers(solutionId));
          }
          else if(propName.equals("TITLE")){
        	  columnProperties.put("VALUE",getSubjectColumnHTML(tableContext));
          }
          else if(propName.equals("SOLUTIONID")){
        	  // Links use .do for a signed-in user and .sd when there is no user id; a requestID
        	  // parameter replaces either with a popup script.
        	  String link="AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;
        	  if(ServiceDeskUtil.getInstance().getUserId()==null)
        	  {
        		  link="AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;
        	  }
        	  if(tableContext.getRequest().getParameter("requestID")!= null)
        	  {
        		  link = "javascript:NewWindow('" + "AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID=" +solutionId + "&popSolutionDetails=true" + "', 'solutiondetails','700', '600', 'yes', 'center')";
        	  }    
        	  columnProperties.put("VALUE", solutionId);
        	  columnProperties.put("LINK",link );
              // Each rendered id is also added to the solutionID_LIST entry in the session.
              CommonUtil.getInstance().addEntityIDsToSession(request, "solutionID_LIST", new Long(solutionId.longValue()));
          }
          else if(propName.equals("STATUSID")){
        	  columnProperties.put("VALUE",getApprovedStatusHTML(tableContext));
          }
          else if(propName.equals("ATTACHMENTS")){
        	  columnProperties.put("VALUE",getAttachment_PublicImageHTML(tableContext,true));
          }
          else if(propName.equals("ISPUBLIC")){
        	  columnProperties.put("VALUE",getAttachment_PublicImageHTML(tableContext,false));
          }
          else if(propName.equals("CREATEDBY")){
        	  columnProperties.put("VALUE", CommonUtil.getInstance().getDispUserName((Long)tableContext.getAssociatedPropertyValue("CREATEDBY")));  
          }
          else if(propName.equals("LASTUPDATEDBY")){
        	  columnProperties.put("VALUE", CommonUtil.getInstance().getDispUserName((Long)tableContext.getAssociatedPropertyValue("LASTUPDATEDBY"))); 
          }
          else{
        	  super.renderCell(tableContext);
          }
     }
     /**
      * Gives "0" for NOOFHITS and null for every other property.
      */
     private Object getPropertyDefaultValue(TransformerContext tableContext)
     {
          String propName=tableContext.getPropertyName();
          if("NOOFHITS".equals(propName))
          {
               return "0";
          }
          return null;
     }
     /**
      * Builds the title cell. The title is trimmed to the screen width, and the title, topic and
      * description are escaped. A null topic shows as "null".
      */
     private String getSubjectColumnHTML(TransformerContext tableContext)throws Exception{
		 SDResourceBundle bnd=new SDResourceBundle(tableContext.getViewContext().getRequest());
    	 Long solutionId=(Long)tableContext.getAssociatedPropertyValue("SOLUTIONID");
    	 String title=(String)tableContext.getPropertyValue();
    	 String link="AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;
    	 if(ServiceDeskUtil.getInstance().getUserId()==null)
    	 {
    		 link="AddSolution.sd?submitaction=viewsolution&fromListView=true&solutionID="+solutionId;
    	 }
    	 if(tableContext.getRequest().getParameter("requestID")!= null)
   	  	 {
   		 		link = "javascript:NewWindow(\""+"AddSolution.do?submitaction=viewsolution&fromListView=true&solutionID=" +solutionId + "&popSolutionDetails=true" + "\",\"solutiondetails\",\"700\",\"600\",\"yes\",\"center\")";
   	  	 }
    	 // Trimming and escaping both run on the decoded title, so escapeHTML encodes its
    	 // characters after the trim.
    	 title=XSSEncoder.getInstance().decodeHTML(title);
    	 // The title's trim length depends on the screen width, while the description below is
    	 // always trimmed to 500.
    	 title=StringUtil.getInstance().getUnHTMLTrimmedString(title,getTrimLengthForScreenWidth(tableContext));
    	 StringBuffer buf=new StringBuffer();
          buf.append("<table id='statusfixtable' cellpadding='1'><tr><td height='20px;'><a class='blueHeading' style='text-decoration:none !important;' href='");
          buf.append(link+"'>"+escapeHTML(title));
          buf.append("</a></td></tr><tr><td height='20px;'><span class='fontGray'><b>");
          buf.append(bnd.getString("sdp.solutions.newsolution.topic")+" : </span>");
          Object topicName=tableContext.getAssociatedPropertyValue("TOPICNAME");
          buf.append(escapeHTML(topicName==null?null:String.valueOf(topicName)));
          buf.append("</b></td></tr><tr><td height='20px;' class='pbottom10'>");
          String desc=(String)tableContext.getAssociatedPropertyValue("DESCRIPTION");
          desc=XSSEncoder.getInstance().decodeHTML(desc);
          desc=StringUtil.getInstance().getUnHTMLTrimmedString(desc,500);
          buf.append(escapeHTML(desc)+"</td><tr></table>");
    	 return buf.toString();
     }
     /**
      * Encodes &, <, >, " and '; for example a<b'c becomes a&lt;b&#39;c. Null returns the text
      * "null".
      */
     private String escapeHTML(String value){
    	 if(value==null){
    		 return "null";
    	 }
    	 StringBuilder sb=new StringBuilder(value.length());
    	 for(int i=0;i<value.length();i++){
    		 char c=value.charAt(i);
    		 switch(c){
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
     /**
      * Maps the status id to its name, then to an icon class and tooltip key; for example Rejected
      * gives class listreject. A status name outside the four listed gives an empty cell.
      */
     private String getApprovedStatusHTML(TransformerContext tableContext)throws Exception{
    	 SDResourceBundle bnd=new SDResourceBundle(tableContext.getViewContext().getRequest());
    	 Long propValue =(Long)tableContext.getPropertyValue();
     	 String status = SolutionDetailsUtil.getInstance().getSolutionStatusName(propValue);
     	 HashMap approvalDetailsMap = new HashMap();
     	 approvalDetailsMap.put("Approved", new String[]{"listapprove","sdp.solution.listview.approvedsolutions"});
     	 approvalDetailsMap.put("UnApproved", new String[]{"listunapprove","sdp.solution.listview.unapprovedsolutions"});
     	 approvalDetailsMap.put("Approval Pending", new String[]{"listapp_pending","sdp.solution.listview.approvalpendingsolutions"});
     	 approvalDetailsMap.put("Rejected", new String[]{"listreject","sdp.solution.listview.rejectedsolutions"});
     	 String[] approvalDetails = (String[])approvalDetailsMap.get(status);
     	 if(approvalDetails==null){
     		 return "";
     	 }
     	 return "<img src='/images/spacer.gif' class='"+approvalDetails[0]+"' title='"+bnd.getString(approvalDetails[1])+"'>";
     }
     /**
      * The flag picks the icon pair: attachment or noattachment, public or private. The property
      * value must be a non-null Boolean; for example flag false with value true gives
      * soln-public-icon.
      */
     private String getAttachment_PublicImageHTML(TransformerContext tableContext,Boolean isAttachment)throws Exception{
    	 SDResourceBundle bnd=new SDResourceBundle(tableContext.getViewContext().getRequest());
    	 String imageClass=isAttachment?"attachment":"soln-public-icon";
    	 String imageToolTipKey=isAttachment?"sdp.solution.common.hasattachments":"sdp.solution.listview.publicsolutions";
    	 if(!((Boolean)tableContext.getPropertyValue()))
    	 {
    		 imageClass=isAttachment?"noattachment":"soln-private-icon";
    		 imageToolTipKey=isAttachment?"sdp.solution.common.noattachments":"sdp.solution.listview.privatesolutions";
    	 }
    	 return "<img src='/images/spacer.gif' class='"+imageClass+"' title='"+bnd.getString(imageToolTipKey)+"'>";
    	 
     }
     /**
      * Returns false for the ISPUBLIC and STATUSID columns when the user is not a technician;
      * every other column is rendered.
      */
     @Override
     protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception 
     {
    	String propName = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
    	if(!HdServiceDeskUtil.getInstance().isTechnician() && ("ISPUBLIC".equals(propName) || "STATUSID".equals(propName)))
    	{
    		return false;
    	}
    	return true;
     }

}
