/*
 * Converts a JSON response body into records using a JsonPath expression given at construction.
 * parseJSONToRecord reads that path: a JSON array yields one record per element, addressed as
 * path[i], and any other result yields a single record for the path itself. For each record,
 * getRecord reads every field named in the context's mapping properties and every key of its
 * default properties, relative to that element, and then the configured primaryKeyID field.
 * getObject does each read and flattens empty and single-element arrays.
 */
package com.calvodex.integrations.impl;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.ReadContext;
import com.calvodex.integrations.Converter;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.RecordHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minidev.json.JSONArray;

public class HttpJSONTemplateConverter implements Converter {
   protected IntegrationContext context = null;
   /**
    * JsonPath locating the record list or single object, for example $.data.
    */
   protected String relPathOfGet = null;
   private static Logger logger = Logger.getLogger(HttpJSONTemplateConverter.class.getName());

   public HttpJSONTemplateConverter() {
   }

   public HttpJSONTemplateConverter(IntegrationContext context, String xpath) {
      this.context = context;
      this.relPathOfGet = xpath;
   }

   public RecordHolder getRecords(String stringOutput) throws Exception {
      return this.parseJSONToRecord(stringOutput);
   }

   private RecordHolder parseJSONToRecord(String stringOutput) {
	  logger.log(Level.INFO, "The string output is ::"+stringOutput);
      RecordHolder recordHolder = new RecordHolder();
      ReadContext ctx = JsonPath.parse(stringOutput);
      Object accNames = null;

      // A path that cannot be read is logged and returns an empty holder, so the caller sees zero
      // records rather than an exception.
      try {
         accNames = ctx.read(this.relPathOfGet, new Predicate[0]);
      } catch (Exception e) {
         logger.log(Level.WARNING, "Caution!!!!!!!!!!!!!!!");
         logger.log(Level.WARNING, "Cannot parse output with path " + this.relPathOfGet);
         logger.log(Level.WARNING, e.getMessage());
         return recordHolder;
      }

      int size = 1;
      boolean isList = false;
      // Only a result whose class is exactly JSONArray counts as a list; an object or scalar gives
      // one record.
      if (accNames.getClass().getName().equals("net.minidev.json.JSONArray")) {
         isList = true;
         size = ((List)accNames).size();
      }

      try {
          Properties mapProp = context.getMappingProps();
          context.getDefaultProps();
          for (int i = 0; i < size; i++) {
             RecordImpl rec = null;
             logger.log(Level.INFO, "isList is :"+isList+" class name is "+accNames.getClass().getName());
             if (isList) {
                 // Example: path $.data holding three elements is read as $.data[0], $.data[1] and
                 // $.data[2].
                 rec = getRecord(mapProp, ctx, this.relPathOfGet + "[" + i + "]");
             } else {
                 rec = getRecord(mapProp, ctx, this.relPathOfGet);
             }
             recordHolder.add(rec);
          }
       } catch (Exception ex) {
          logger.log(Level.SEVERE, ex.getMessage());
          ex.printStackTrace();
       }

       return recordHolder;
      
   }

     
   private RecordImpl getRecord(Properties mapProp,ReadContext ctx, String xpath){
	  logger.log(Level.INFO, "Path is :"+xpath);
	  logger.log(Level.INFO, "==================================================================");
      // Mapping property values are JSON field names, and each record is keyed by that source
      // name, not by the property key.
      Iterator itr = mapProp.keySet().iterator();
      Properties defaultProps = context.getDefaultProps();
      RecordImpl rec = new RecordImpl();
      String to;
	  String from;
	  Object value;
      while (itr.hasNext()) {
    	  to = (String)itr.next();
    	  from = mapProp.getProperty(to);
    	  value = this.getObject(ctx, xpath+"."+from, from);
    	  
    	  // Fields that are empty-named or absent from the JSON are left out of the record.
    	  if(from != null && value != null && !"".equals(from)) {
         	 rec.put(from, value.toString());
          }
    	  
      } 
      
	  	// Default property keys are themselves used as JSON field names under the element.
	  	Iterator i = defaultProps.keySet().iterator();
	  	while(i.hasNext()) {
	  	   from = (String) i.next();
	       value = this.getObject(ctx, xpath+"."+from, from);
	    	  
	       if(from != null && value != null && !"".equals(from)) {
	         	 rec.put(from, value.toString());
	       }
	    }        
      String uniqueField=(String)context.getParams("default").get("primaryKeyID");
      // The primary key is read with no default, so when it is absent getObject returns null and
      // toString throws; parseJSONToRecord catches that.
      rec.put(uniqueField,this.getObject(ctx, xpath+"."+uniqueField).toString());
	  logger.log(Level.INFO, "The record is ::"+rec.toString());
	  logger.log(Level.INFO, "==================================================================");
      return rec;
   }
   
   public Object getObject(ReadContext ctx, String conf) {
	  return getObject(ctx, conf, null);
   }
   
   public Object getObject(ReadContext ctx, String conf, String key) {
	   return getObject(ctx, conf, key, null);
   }
   
   /**
    * Returns def when the read throws. A JSONArray result is flattened: size 0 becomes "", size 1
    * becomes its only element (["abc"] gives "abc"), and larger arrays come back unchanged.
    */
   public Object getObject(ReadContext ctx, String conf, String key, Object def) {
      Object ret = def;
      try{
    	  ret = ctx.read(conf, new Predicate[0]);
    	  
    	  if (ret instanceof JSONArray){
    		  int size = ((JSONArray)ret).size();
    		  if(size == 0) {
    			ret = "";
    		  }
    		 
    		  if(size == 1) {
    			ret = ((JSONArray)ret).get(0);
    		  }
    		 }
    	  
      } catch(Exception ex){
    	  logger.log(Level.INFO, "Prop at:"+ex.getMessage());
      }
      logger.log(Level.INFO, "returning :"+ret);
      return ret;
   }

   private static String pluginDir = IntegrationHandler.getPluginDir();
   
}
