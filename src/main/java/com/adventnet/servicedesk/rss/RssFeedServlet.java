/*
 * Serves an RSS document on each GET in which every item carries one lookup list or tree as
 * comma-joined text in its description. The lists are categories, priorities and technicians, plus
 * accounts, sites and requester names when ServiceDeskUtil.isIT360 is set. The trees are CSI rows
 * and group-technician rows, plus account-site-requester rows in that same mode. doGet fetches
 * each source table, clones it, escapes its values, joins them into a string and wraps that string
 * in an Item. All items go into one Vector, which becomes the Channel's items, and RssFeedCreator
 * serializes the Channel into the response.
 */
package com.adventnet.servicedesk.rss;

import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.rss.feeder.RssFeedCreator;
import com.adventnet.rss.impl.Channel;
import com.adventnet.rss.impl.Item;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.IT360Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RssFeedServlet extends HttpServlet {

  private Logger logger = Logger.getLogger(RssFeedServlet.class.getName());      

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException           
  {
    try
    {
        Channel ch = new Channel();
        ch.setTitle(SDDataManager.getInstance().getProductName(request));
        logger.log(Level.INFO,"Running with no params");
        String serverName=request.getServerName();      
        logger.log(Level.INFO,"The serverName is "+serverName);

        int serverPort=request.getServerPort();      
        logger.log(Level.INFO,"The serverPort is "+serverPort);
		// The definition tables are cloned because the Hashtable escaping method writes its
		// results back into the table it is given. Without the clone, the shared source maps would
		// be altered on every request.
		Hashtable techCat = (Hashtable)(WorkOrderUtil.getInstance().categoryDefinition()).clone();
		Iterator catNameIterator = replaceSpecialCharacterToHtml(techCat).values().iterator();
		Hashtable techPri = (Hashtable)WorkOrderUtil.getInstance().priorityDefinition().clone();
		Iterator priNameIterator = replaceSpecialCharacterToHtml(techPri).values().iterator();
		Hashtable techHash = (Hashtable)HdServiceDeskUtil.getInstance().getAllTechnician().clone();
		Iterator technicianIterator = replaceSpecialCharacterToHtml(techHash).values().iterator();
		// Items are added in a fixed order: the three lists, then the optional IT360 lists, then
		// the trees. Within one list, values follow Hashtable.values() order, which is not
		// defined.
		Collection col = new Vector();
		
		//adding data to the channel
		addItemToChannel(col,catNameIterator,"CategoryDefinitions");
		addItemToChannel(col,priNameIterator,"PriorityDefinitions");
		addItemToChannel(col,technicianIterator,"TechnicianDefinitions");
		if(ServiceDeskUtil.isIT360){
			logger.log(Level.INFO,"RssFeedServlet changes starts");
			Hashtable accountTable = (Hashtable)IT360Util.getInstance().accountDefinition().clone();
			Iterator accountIterator = replaceSpecialCharacterToHtml(accountTable).values().iterator();
			Hashtable siteTable = (Hashtable)((Hashtable)IT360Util.getInstance().siteDefinition(true,false)).clone();
			Iterator siteIterator = replaceSpecialCharacterToHtml(siteTable).values().iterator();
			Hashtable userNamesTable = (Hashtable)((Hashtable)IT360Util.getInstance().getUsersNames(false)).clone();
			Iterator userNamesIterator = replaceSpecialCharacterToHtml(userNamesTable).values().iterator();
			addItemToChannel(col,accountIterator,"AccountDefinition");
			addItemToChannel(col,siteIterator,"SiteDefinition");
			addItemToChannel(col,userNamesIterator,"RequesterNames");
		}
		addItemTreeToChannel(col,WorkOrderUtil.getInstance().getCSITree(),"CSITree");
		addItemTreeToChannel(col,WorkOrderUtil.getInstance().getGroupTechTree(),"GroupTechTree");
		// The account-site-requester tree item is added only when the IT360 flag is set, matching
		// the branch in getStringFromCVTableModel that reads that tree.
		if(ServiceDeskUtil.isIT360){
			addItemTreeToChannel(col,IT360Util.getInstance().getAccountSiteRequesterTree(),"AccountSiteRequesterTree");
		}
        ch.setItems(col);
        response.setContentType("application/rss+xml;charset=UTF-8");
        logger.log(Level.INFO,"Content type set as application/rss_xml");
        PrintWriter out = response.getWriter();
        if (ch == null)
        {
            out.println("The channel is null");
            return;
        }               
        RssFeedCreator creator = new RssFeedCreator();
        StringBuffer buffer = creator.createRssFeed(ch);
        out.println(buffer.toString());
        out.close();
    }
    catch (Exception e)
    {
        e.printStackTrace();
        if (!response.isCommitted())
        {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
  }
  
	/**
	 * Escapes every value in place and returns the same table instance. Keys must be Long and
	 * values String, or the casts throw, and the exception propagates to doGet.
	 */
	private Hashtable replaceSpecialCharacterToHtml(Hashtable hashtable)throws Exception{
		for(Enumeration enumeration=hashtable.keys(); enumeration.hasMoreElements(); ){
			long lngID = ((Long)enumeration.nextElement()).longValue();
			String strContent = (String)hashtable.get(new Long(lngID));
			strContent = replaceSpecialCharacterToHtml(strContent);
			hashtable.put(new Long(lngID),strContent);
		}
		return hashtable;
	}
	
	/**
	 * Rewrites commas, angle brackets and ampersands into entity-style text, applied in this
	 * order. A null input is returned unchanged. Turning commas into "&comma;" keeps the commas
	 * that getStringFromIterator and the tree builder insert as the only separators.
	 */
	private String replaceSpecialCharacterToHtml(String strContent){
		if(strContent != null ){
			strContent = strContent.replaceAll(",","&comma;");
			strContent = strContent.replaceAll("<","&lt;");
			strContent = strContent.replaceAll(">","&gt;");
			strContent = strContent.replaceAll("&","&amp;");
		}
		return strContent;
	}
  
  /**
   * Drains the iterator, so it cannot be reused. The GUID is the title plus ":GUID", for example
   * "PriorityDefinitions:GUID". Permalink is false because that GUID is not a URL.
   */
  private void addItemToChannel(Collection col,Iterator iterator,String Title)throws Exception{
  	logger.log(Level.INFO,"new file after changes");
  	String values = getStringFromIterator(iterator); 
  	String guid = Title+":GUID";
	//adding data into the channel
	Item it   = new Item();
	it.setTitle(Title);
	it.setGuid(guid);
	it.setPermaLink(false);
	it.setLink(new URL("http://servicedesk"));
	it.setDescription(values);
	col.add(it);
  }
  
  /**
   * Joins the values with commas and no trailing separator. For example, "Low", "High" becomes
   * "Low,High", and an empty iterator gives "".
   */
  private String getStringFromIterator(Iterator levelNames)
  {
        StringBuffer levels = new StringBuffer();

        if (levelNames.hasNext())
        {
            levels = levels.append((String)levelNames.next());
        }

        while (levelNames.hasNext())
        {
            levels = levels.append(","+(String)levelNames.next());
        }

        logger.log(Level.INFO,"RETURNING Levels STRING::::"+levels.toString()); 
        return levels.toString();
  } 
  
  /**
   * Only the account-site-requester text is escaped here, as a whole. Its fields are not escaped
   * per row, so any commas inside those fields stay as they are. The other trees are escaped field
   * by field while they are built.
   */
  private void addItemTreeToChannel(Collection col,CVTableModelImpl tableModel,String title)throws Exception{
  	logger.log(Level.INFO,"new file after changes");
  	String values = getStringFromCVTableModel(tableModel,title);
	if(ServiceDeskUtil.isIT360 && "AccountSiteRequesterTree".equals(title)){
		values = values.replaceAll("<", "&lt;");
		values = values.replaceAll(">", "&gt;");
		values = values.replaceAll("&","&amp;");
  	}
  	String guid = title+":GUID";
	//adding data into the channel
	Item it   = new Item();
	it.setTitle(title);
	it.setGuid(guid);
	it.setPermaLink(false);
	it.setLink(new URL("http://servicedesk"));
	it.setDescription(values);
	col.add(it);
  }
  
  /**
   * Builds one line per table row, with fields joined by commas. A title that matches no branch,
   * including the account-site-requester title when the IT360 flag is off, yields "".
   */
  private String getStringFromCVTableModel(CVTableModelImpl levelNames,String title)
  {
        StringBuffer levels = new StringBuffer();
        int rowCount=levelNames.getRowCount();
		System.out.println("rowCount = "+rowCount);
        if("CSITree".equals(title)){
			for(int temp=0;temp<rowCount;temp++){
				String catName = (String)levelNames.getValueAt(temp,0);
				String subCatName = (String)levelNames.getValueAt(temp,1);
				String itemName = (String)levelNames.getValueAt(temp,2);
				catName = replaceSpecialCharacterToHtml(catName);
				subCatName = replaceSpecialCharacterToHtml(subCatName);
				itemName = replaceSpecialCharacterToHtml(itemName);
				// For the sub-category and item columns, both a null and the literal text "null"
				// become empty. For example, the row ("Hardware", null, "Mouse") becomes
				// "Hardware,,Mouse\n".
				if(subCatName == null || subCatName.equals("null")){
					subCatName = "";
				}
				if(itemName == null || itemName.equals("null")){
					itemName = "";
				}
				levels = levels.append(catName+","+subCatName+","+itemName+"\n");
			}
        }
		else if("GroupTechTree".equals(title)){
			for(int temp=0;temp<rowCount;temp++){
				String groupName = (String)levelNames.getValueAt(temp,0);
				String techName = (String)levelNames.getValueAt(temp,1);
				groupName = replaceSpecialCharacterToHtml(groupName);
				techName = replaceSpecialCharacterToHtml(techName);
				// Here both the group and technician columns are normalized to empty. A row with
				// no group gives ",Tech\n".
				if(groupName == null || groupName.equals("null")){
					groupName = "";
				}
				if(techName == null || techName.equals("null")){
					techName = "";
				}
				levels = levels.append(groupName+","+techName+"\n");
			}
        }	
		else if(ServiceDeskUtil.isIT360 && "AccountSiteRequesterTree".equals(title)){
			for(int temp=0;temp<rowCount;temp++){
				String accountName = (String)levelNames.getValueAt(temp,0);
				String siteName = (String)levelNames.getValueAt(temp,1);
				String userName = (String)levelNames.getValueAt(temp,2);
				// This branch compares "null" ignoring case, unlike the other two branches. It
				// normalizes only the site and user columns; the account name is used as read.
				if(siteName == null ||  siteName.equalsIgnoreCase("null")){
					siteName = "";
				}
				if(userName == null || userName.equalsIgnoreCase("null")){
					userName = "";
				}
				levels = levels.append(accountName+","+siteName+","+userName+"\n");
			}
        }	
        logger.log(Level.INFO,"RETURNING Levels STRING::::"+levels.toString()); 
        return levels.toString();
  }  

}
