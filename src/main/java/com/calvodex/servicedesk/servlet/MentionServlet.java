/*
 * Answers a mention lookup with a JSON array of users and placeholders whose names match a search
 * term. The module parameter picks a MentionsHandler class name from mentions.properties under the
 * server's conf/Helpdesk folder, and that class is loaded and instantiated on each request. The
 * handler supplies the user and placeholder lists. Placeholders are tagged, filtered against the
 * lowercased term and merged into the user list, which is then sorted by name ignoring case. Any
 * failure is only printed, and no array is written.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.mentions.MentionsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class MentionServlet extends HttpServlet{
    
    private static final long serialVersionUID = 1L;
    private Logger logger=Logger.getLogger(MentionServlet.class.getName());
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void doGet(HttpServletRequest req,HttpServletResponse res){
        PrintWriter out = null;
        MentionsHandler mentionsHandler = null;
        try{
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            out = res.getWriter();
            String module = req.getParameter("module");
            // A null class name, from a missing module key or an unreadable properties file, makes
            // Class.forName throw, and the request ends in the catch block.
            String handlerClassName = getHandlersMap(module);
            mentionsHandler = (MentionsHandler)Class.forName(handlerClassName).newInstance();
            // The term is lowercased once here. If the searchterm parameter is missing, this line
            // throws.
            String searchTerm = req.getParameter("searchterm").toLowerCase();
            // Matching placeholders are appended to the list the handler returns, so that list
            // must accept add.
            List userList = mentionsHandler.loadUsersList(req.getParameterMap());
            List placeholderList = mentionsHandler.loadPlaceholders(req.getParameterMap());
            for (int i = 0; i < placeholderList.size() ; i++ ) {
                // Map placeholders that already carry a type are skipped entirely. Others get type
                // placeholder and are kept when their name value, a List, holds an element equal
                // to the lowercased term; this is an exact element match, not a substring test.
                if ( placeholderList.get( i ) instanceof Map ){
                    if( !( ( Map ) placeholderList.get( i ) ).containsKey( "type" ) ){
                        ( (Map)placeholderList.get( i ) ).put( "type" , "placeholder");
                        if( ( ( List ) ( (Map)placeholderList.get( i ) ).get( "name" ) ).contains( searchTerm ) ){
                            userList.add(placeholderList.get( i ));
                        }
                    }
                }else{
//                    Basic placeholders given as plain values.
                    Map<String, String> map = new HashMap<String, String>();
                    // Plain values match by substring, ignoring case. For example, with the term
                    // "req", "Requester Name" becomes a placeholder map and is added.
                    map.put( "name" , placeholderList.get( i ).toString() );
                    map.put( "type" , "placeholder");
                    if ( ( map.get( "name" ).toLowerCase().contains( searchTerm  ) ) ){
                        userList.add( map );
                    }
                }
            }
            // The comparator treats every element as a map. A missing name compares as the text
            // "null".
            Collections.sort(userList, new Comparator<Map<String,Object>>() {
                public int compare (Map<String,Object> m1 ,Map<String,Object> m2 )
                {
                    return String.valueOf(m1.get("name")).toLowerCase().compareTo( String.valueOf(m2.get("name")).toLowerCase() );
                }
            });
            JSONArray returnArray = new JSONArray(userList);
            out.println(returnArray);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        
    }
   /**
    * Reads the properties file on every call and returns the value stored under module. It returns
    * null when the key is absent or the file cannot be opened or loaded.
    */
   private String getHandlersMap(String module) 
   {
        Map returnMap = new HashMap();
        FileInputStream fipStream = null;
        Properties prop = null;
        try{
            fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"Helpdesk"+File.separator+"mentions.properties");        
            prop = new Properties();
            prop.load(fipStream);
        }
        catch (Exception e) 
        {
            // Returning here skips the copy loop below, so prop is never read while still null.
            return null;
        }
        finally{
             if(fipStream != null)
             {
                 try{
                     fipStream.close();
                 }catch(Exception ex)
                        {
                            logger.log(Level.SEVERE, "Exception when trying to close file input stream", ex);
                        }
             }
        } 
        for (String name: prop.stringPropertyNames()) 
        {
            returnMap.put(name, prop.getProperty(name));
        }
        return (String)returnMap.get(module);
   }
}
