/*
 * Sends one Zoho CRM account as an XML row built from fields collected through setFields, and
 * switches to an update call when the operation is "update". initialize must run before setFields,
 * because it creates the map the fields go into. send then puts the XML into the map returned by
 * getParameters and hands off to RestHandler.send.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestHandler;

import java.util.HashMap;
import java.util.Iterator;

 public class ZohoCRMAccountDataReceiver extends RestHandler implements DataReceiver{
     
     IntegrationContext context = null;
     private String operation = null;
    HashMap detailsMap = null;
    Record record = null;
    
    @Override
    public void initialize(String operation) throws Exception{
        this.operation = operation;
        detailsMap  = new HashMap();
        
        super.initialize(operation);
    }


     public ZohoCRMAccountDataReceiver(IntegrationContext context) {
        super(context);
        this.context = context;
    }  
     
     @Override
     public void setFields(String fieldName, String fieldvalue) throws Exception{
        // A repeated field name overwrites the earlier value.
        detailsMap.put(fieldName, fieldvalue);
     }
     
     @Override
     public void setRecord(Record record) throws Exception{
        
     }
     
      @Override
      public String getUrl(){
        
        String url = super.getUrl();
        
        // For updates, every occurrence of "insert" in the URL is replaced with "update".
        if("update".equals(operation)){
          url = url.replace("insert", "update");
        }
        return url;
    }
    
     @Override
     public HashMap getParameters(){
         HashMap hm = (HashMap)super.getParameters();
         
         if("update".equals(operation)){
             // The record id comes from the collected field named by the default params'
             // primaryKeyID; if that field was never set, id is null.
             String uniqueField = (String)context.getParams("default").get("primaryKeyID");
             hm.put("id",detailsMap.get(uniqueField));
         }
         
         return hm;
     }
     
     @Override
     public Record send() throws Exception{
        
        HashMap hm = getParameters();
        
        String key = null;
        
        Iterator itr = detailsMap.keySet().iterator();
        
        StringBuilder query = new StringBuilder();
        query.append("<Accounts>"); 
        query.append("<row no=\"1\">");
        int i = 0;    
            // Fields are written in HashMap order, which is unspecified, and null values are
            // skipped.
            while(itr.hasNext()) {  
                
                key = (String) itr.next();
                
                if(detailsMap.get(key) != null){
                    query.append("<FL val=\""+escapeXml(key)+"\">"+escapeXml(String.valueOf(detailsMap.get(key)))+"</FL>");
                }
            }  
        query.append("</row>");
        query.append("</Accounts>");
        hm.put("xmlData", query);  
            
        return super.send();
         
     }

     // escapes text for use in XML content and attribute values
     private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first so that the entities added afterwards are not escaped
        // again; for example, A<B & C becomes A&lt;B &amp; C.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
     }
     
     @Override
     public String getMethod() {
        return "GET";
    }
     
     
}
