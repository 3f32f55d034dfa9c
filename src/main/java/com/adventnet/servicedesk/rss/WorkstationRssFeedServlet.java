/*
 * Answers a GET request with an RSS document holding one item titled "Link". When a "host"
 * parameter is present, it first saves or refreshes an ADManager or OpManager row in
 * Associated_Applications through checkSettings, then returns the item without a link. Otherwise
 * getWkId finds a workstation id from the "ip" parameters, optionally narrowed by the "name"
 * parameter, and a nonzero id gives the item a link to that workstation's details page on the
 * server that took the request. Exceptions in doGet are printed and answered with a 500 status if
 * the response is not yet committed.
 */
package com.adventnet.servicedesk.rss;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.rss.feeder.RssFeedCreator;
import com.adventnet.rss.impl.Channel;
import com.adventnet.rss.impl.Item;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkstationRssFeedServlet extends HttpServlet {

  private Logger logger = Logger.getLogger(WorkstationRssFeedServlet.class.getName());      

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException           
  {
    try
    {
        Channel ch = new Channel();
        // The channel title comes from the product name for this request; both branches below
        // share this channel.
        ch.setTitle(SDDataManager.getInstance().getProductName(request));
        logger.log(Level.INFO,"Running with no params");
        String serverName=request.getServerName();      
        int serverPort=request.getServerPort();      
        logger.log(Level.INFO,"The server is "+serverName+":"+serverPort);
        String[] ipAddress = request.getParameterValues("ip");
        String reqServerName=request.getParameter("host");
        String reqServerPort=request.getParameter("port");
        String nameOfTheMO = request.getParameter("name");
        String reqServerProtocol = request.getParameter("protocol");
        String reqServerProduct = request.getParameter("product");
        String reqServerPage = request.getParameter("homepage");
        logger.log(Level.INFO,"App:"+reqServerProduct+" at "+reqServerProtocol+"://"+reqServerName+":"+ reqServerPort+"/"+reqServerPage );
        logger.log(Level.INFO,"nameOfTheMO : "+nameOfTheMO);

        
        // Any non-null "host" value, even an empty one, takes this branch, so the workstation
        // lookup is never run for such requests.
        if(reqServerName != null) {
           
            // Only the exact, case-sensitive value "ADMANAGER" selects ADManager; a missing
            // product or another spelling such as "admanager" is stored as OpManager.
            if(reqServerProduct != null && reqServerProduct.equals("ADMANAGER"))      
                checkSettings(reqServerName,reqServerPort,reqServerProtocol,"ADManager",reqServerPage,"admanagerMkg");
            else
                checkSettings(reqServerName,reqServerPort,reqServerProtocol,"OpManager",reqServerPage,"opmanagerMkg");

            Collection col = new Vector();
            String guid = "Link:GUID";
            //adding data into the channel
            Item it   = new Item();
            it.setTitle("Link");
            it.setGuid(guid);
            it.setPermaLink(false);
            col.add(it);
            PrintWriter out = response.getWriter();
            if (ch == null)
            {
                out.println("The channel is null");
                return;
            }
            ch.setItems(col);
            RssFeedCreator creator = new RssFeedCreator();
            StringBuffer buffer = creator.createRssFeed(ch);
            response.setContentType("text/xml");    
            out.println(buffer.toString());
            out.close();
            // Returning here keeps the workstation lookup below from running and writing a second
            // feed.
            return;


        }
        // Holds 0 when no workstation matched or the lookup threw, which leaves the item without a
        // link.
        Long wkid = getWkId(ipAddress,nameOfTheMO);
        Collection col = new Vector();
        String guid = "Link:GUID";
        //adding data into the channel
        Item it   = new Item();
        it.setTitle("Link");
        it.setGuid(guid);
        it.setPermaLink(false);
        if(wkid.longValue() != 0) {
            it.setLink(new URL(request.getScheme()+"://"+serverName+":"+serverPort+"/ViewWSDetails.do?wsId=" + wkid.longValue()));
        }
        col.add(it);
        PrintWriter out = response.getWriter();
        if (ch != null)
        {
            ch.setItems(col);
            RssFeedCreator creator = new RssFeedCreator();
            StringBuffer buffer = creator.createRssFeed(ch);
            response.setContentType("text/xml");    
            out.println(buffer.toString());
            out.close();
        }
        else 
            out.println("The channel is null");
        
    }
    catch (Exception e)
    {
        e.printStackTrace();
        // Once output is committed no error status can be sent, so the partial response is left as
        // it is.
        if (!response.isCommitted())
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Without a name, the result is the WORKSTATIONID of the first NetworkInfo row whose IPADDRESS
   * is in the given list. With a name, it is the id of the first such row whose SystemInfo
   * workstation name, lowercased, occurs inside the lowercased name. Any exception is printed, and
   * the value found so far, 0 if none, is returned.
   */
  private Long getWkId(String[] ipAddress,String nameOfTheMO) {
    // 0 is the value doGet reads as "no workstation found".
    Long l = new Long(0L);
    try {
        DataObject dO = null;
        // 8: IN comparison
        Criteria criteria = new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"),ipAddress,QueryConstants.IN);
        
        if(nameOfTheMO != null) {
            String[] wkid = {"WORKSTATIONID"};
             SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
             sq.addSelectColumn(Column.getColumn("NetworkInfo","*"));
             sq.addSelectColumn(Column.getColumn("SystemInfo","*"));
             // A left join keeps network rows that have no SystemInfo row; the loop below skips
             // those.
             sq.addJoin(new Join("NetworkInfo","SystemInfo",wkid,wkid,Join.LEFT_JOIN));
             sq.setCriteria(criteria);
             dO = ResourcesUtil.getInstance().get(sq);
        }
        else {
             dO = ResourcesUtil.getInstance().get("NetworkInfo",criteria);
        }
        if(dO != null) {
  
            if(nameOfTheMO == null) {
                if(dO.containsTable("NetworkInfo")) {
                    Row row = dO.getFirstRow("NetworkInfo");
                    l = (Long)row.get("WORKSTATIONID");
                }
            } else {
            
                if(dO.containsTable("NetworkInfo")) {
                    Iterator rows = dO.getRows("NetworkInfo");
                    while(rows.hasNext()) {
                        Row niRow = (Row) rows.next();
                        Long temp = (Long)niRow.get("WORKSTATIONID");
                        Row siRow = new Row("SystemInfo");
                        siRow.set("WORKSTATIONID",temp);
                        // findRow looks up the SystemInfo row with the same WORKSTATIONID inside
                        // the already fetched DataObject, so this loop makes no extra query.
                        siRow  = dO.findRow(siRow);
                        if(siRow == null) continue;
                        String wkName =(String)siRow.get("WORKSTATIONNAME");
                        if(wkName == null) continue;
                        wkName = wkName.toLowerCase();
                        nameOfTheMO = nameOfTheMO.toLowerCase();
                        // The test checks that the workstation name is contained in the given
                        // name: for example, "pc-17" matches "PC-17.corp.local", but "pc-17.corp"
                        // does not match "PC-17".
                        if(nameOfTheMO.indexOf(wkName) != -1) {
                            l = temp;
                            break;
                        }
                    }
                }
            }
        }
    }catch(Exception ex)
    {
        ex.printStackTrace();
    }
    return l;
  }

  /**
   * Makes sure the Associated_Applications row for productName holds the host, port, protocol and
   * default page from the request, matching APPNAME without regard to case. It inserts a new row
   * when none exists; the marketing page is written only on that insert. Exceptions are printed
   * and not rethrown, so doGet still sends its feed.
   */
  private void checkSettings(String host,String port,String protocol,String productName,String defaultURL,String mktPage) 
  {
      try {
        // 0: EQUAL comparison, case-insensitive
        Criteria criteria = new Criteria(Column.getColumn("Associated_Applications","APPNAME"),productName,QueryConstants.EQUAL,false);
        DataObject dO = ResourcesUtil.getInstance().get("Associated_Applications",criteria);
        // If the result has no Associated_Applications table, no row matched, so a new row is
        // built and added.
        if(!dO.containsTable("Associated_Applications")) {
            DataObject gcDO = ResourcesUtil.getInstance().constructDataObject();
            Row row1 = new Row("Associated_Applications");
            row1.set("APPNAME", productName);
            row1.set("SERVER", host);
            row1.set("PORT", port);
            row1.set("PROTOCOL", protocol);
            row1.set("DEFAULTPAGE", defaultURL);
            row1.set("MARKETINGPAGE", mktPage);

            gcDO.addRow(row1);
            ResourcesUtil.getInstance().add(gcDO);
        }
        else {
            // Update the details
            String prodHost=null;
            String prodPort=null;
            String prodHomePage=null;
            String prodProtocol=null;
            // Only the first matching row is read and updated, even if several rows match APPNAME
            // without regard to case.
            Row appRow = dO.getRow("Associated_Applications");
            prodHost=(String)appRow.get("SERVER");
            prodPort=(String)appRow.get("PORT");
            prodProtocol=(String)appRow.get("PROTOCOL");
            prodHomePage=(String)appRow.get("DEFAULTPAGE");
            // A stored null is always replaced, so a null parameter also overwrites a null column;
            // equal values are left as they are.
            if(prodHost == null || !prodHost.equals(host)) {
                // Change the host name 
                appRow.set("SERVER",host);
            }
            if(prodPort == null || !prodPort.equals(port)) {
                // Change the port 
                appRow.set("PORT",port);
            }
            if(prodProtocol == null || !prodProtocol.equals(protocol)) {
                // Change the protocol 
                appRow.set("PROTOCOL",protocol);
            }
            if(prodHomePage == null || !prodHomePage.equals(defaultURL)) {
                // Change the default page 
                appRow.set("DEFAULTPAGE",defaultURL);
            }
            // The row is marked as changed in the DataObject first, and then the whole DataObject
            // is written back in one update.
            dO.updateRow(appRow);
            ResourcesUtil.getInstance().update(dO);
        }
    }catch(Exception ex){
        ex.printStackTrace();
    }
  }
}
