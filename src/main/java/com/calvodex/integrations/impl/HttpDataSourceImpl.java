/*
 * Fetches records over HTTP in batches and turns each response body into a RecordHolder through a
 * converter class picked at run time from the context's parameters. getBatch puts the paging
 * window into the inherited request state, calls sendRequest (which keeps the raw body) and passes
 * an HTTP 200 body to process. process converts the body, and when the default parameter digDeep
 * is "true" it requests one extra URL per record and converts those replies with the detailed
 * converter. The batch counters persist between calls, so initialize must run before the first
 * getBatch of each execution; hasMoreRecords tells the caller whether another getBatch is due.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.HttpRequestResponseHandler;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpDataSourceImpl extends HttpRequestResponseHandler implements DataSource {
   /**
    * Body of the latest response; in digDeep mode it ends up holding the last per-record detail
    * reply, not the batch reply.
    */
   private String rawData = null;
   protected IntegrationContext context = null;
   private static Logger logger = Logger.getLogger(HttpDataSourceImpl.class.getName());
   /**
    * Both converters are built lazily on first use and cached for the life of this instance, so
    * later changes to the converter parameters are not picked up.
    */
   private Converter converter = null;
   private Converter detailedRecordsConverter = null;

   public HttpDataSourceImpl(IntegrationContext context) {
      super(context);

      this.context = context;
   }

   public void initialize() throws Exception {
      super.initialize();
      
      //making value -1 on every execution, else would be retaining values
      this.batchStart = -1L;
      this.batchEnd = -1L;
      this.batchSize = -1L;
      // batchNumber restarts at 1 and hasMoreRecords at true, so a reused instance begins a fresh
      // paging run.
      this.batchNumber = 1L;
      this.hasMoreRecords = true;
   }

   public String sendRequest() throws Exception {
      // Kept so getRawDataAsString can return the body after processing.
      this.rawData = super.sendRequest();
      return this.rawData;
   }

   public RecordHolder process(String data) throws Exception {
	  RecordHolder recordHolder = getConverterRecords(data);

      // Only the exact string "true" turns on detail fetching; a missing key gives null, and
      // equals returns false.
      if ("true".equals(context.getParams("default").get("digDeep"))) {
    	 logger.log(Level.INFO, "Digging Deep@#$$$&&*******");
    	 logger.log(Level.INFO, "NormalRecordHolder is ::"+recordHolder.toString());
         return getDetailedRecords(recordHolder);
      }
      return recordHolder;
   }

   /**
    * Builds the detail set: each summary record's primaryKeyID value is appended to the base URL,
    * that URL is requested, and the reply is merged into one holder.
    */
   private RecordHolder getDetailedRecords(RecordHolder recordHolder) throws Exception {
      RecordHolder detailedRecordHolder = new RecordHolder();
      String url = this.getUrl();
      
      String uniqueField=(String)context.getParams("default").get("primaryKeyID");
      try {
      while (recordHolder.hasNext()) {
         Record rec = recordHolder.next();
         String detailedUrl = url+"/"+rec.getValue(uniqueField);
         this.setUrl(detailedUrl);
         // Goes through this.sendRequest, so rawData is overwritten by each detail reply.
         String data = this.sendRequest();
         RecordHolder rh = getConverterRecords(data, true);
         detailedRecordHolder.add(rh);
      }
      } finally {
      // Restores the base URL even when a detail request throws, so the next getBatch hits the
      // list endpoint rather than the last detail URL.
      this.setUrl(url);
      }
      logger.log(Level.INFO, "NormalRecordHolder is ::"+recordHolder.toString());
      logger.log(Level.INFO, "detailedRecordHolder is ::"+detailedRecordHolder.toString());
      return detailedRecordHolder;
   }

   public RecordHolder getConverterRecords(String stringOutput) throws Exception {
      return this.getConverterRecords(stringOutput, false);
   }

   public RecordHolder getConverterRecords(String stringOutput, boolean detailedConverter) throws Exception {
      Converter converter = null;
      if (detailedConverter) {
         converter = this.getDetailedConverter();
      } else {
         converter = this.getConverter();
      }

      return converter.getRecords(stringOutput);
   }

   private Converter getDetailedConverter() throws Exception {
      if (this.detailedRecordsConverter == null) {
         // An empty detailedconverter section falls back to the main converter, so detail replies
         // are parsed with the same class and path as the list.
         HashMap converterMap = this.context.getParams("detailedconverter");
         if (!converterMap.isEmpty()) {
            String className = (String)converterMap.get("class");
            String xpath = (String)converterMap.get("xpath");
            this.detailedRecordsConverter = (Converter)this.getNewInstance(className, xpath);
         } else {
            this.detailedRecordsConverter = this.getConverter();
         }
      }

      return this.detailedRecordsConverter;
   }

   private Converter getConverter() throws Exception {
      if (this.converter == null) {
         HashMap converterMap = this.context.getParams("converter", "dataSource");
         String className = (String)converterMap.get("class");
         String xpath = (String)converterMap.get("xpath");
         this.converter = (Converter)this.getNewInstance(className, xpath);
      }

      return this.converter;
   }

   /**
    * The converter class must declare a constructor taking (IntegrationContext, String); the
    * configured xpath is passed as the second argument. A missing class or constructor surfaces as
    * the matching reflective exception.
    */
   private Object getNewInstance(String className, String xpath) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
      Class myClass = Class.forName(className);
      Class[] argTypes = new Class[]{IntegrationContext.class, String.class};
      Constructor constructor = myClass.getDeclaredConstructor(argTypes);
      Object[] arguments = new Object[]{this.context, xpath};
      Object instance = constructor.newInstance(arguments);
      return instance;
   }

   public String getRawDataAsString() throws Exception {
      return this.rawData;
   }

   public void cleanUp() throws Exception {
   }

   /**
    * Paging window mirrored into the request state; -1 means start and size have not yet been read
    * from configuration.
    */
   private Long batchStart = -1L;
   private Long batchEnd = -1L;
   private Long batchSize = -1L;
   private Long batchNumber = 1L;
   private boolean hasMoreRecords = true;

   public RecordHolder getBatch() throws Exception {
      HashMap defaultMap = context.getParams("default");
      // startIndex and batchSize are read only while batchStart is negative, that is, on the first
      // call of a run; later calls move on from the previous window. If either key is absent, both
      // values stay -1.
      if(batchStart < 0 && defaultMap.containsKey("startIndex") && defaultMap.containsKey("batchSize")) {
    	  batchStart = Long.parseLong(defaultMap.get("startIndex").toString());
    	  batchSize = Long.parseLong(defaultMap.get("batchSize").toString());  
      } 
      
      // The end is inclusive: start 1 and size 50 give end 50, and the next call starts at 51.
      // With no configuration it is -1 + -1 - 1 = -3.
      batchEnd = batchStart+batchSize-1;
      logger.log(Level.INFO, "BatchStart :::::::" + batchStart);
      logger.log(Level.INFO, "BatchEnd :::::::" + batchEnd);
      this.setBatchStart(batchStart);
      this.setBatchEnd(batchEnd);
      this.setBatchSize(batchSize);
      this.setLastSyncTime(context.getModule().getLastSyncTime());
      this.setBatchNumber(batchNumber);
      
      String response = sendRequest();
      RecordHolder recordHolder = new RecordHolder();
      if(this.getStatusCode() == HttpURLConnection.HTTP_OK) {
    	  recordHolder = process(response);
          // Paging stops when batching was never configured, when fewer records than batchSize
          // came back (size 50 with 12 returned ends the run), or when the inherited hasBatch
          // reports no further batch.
          if(batchStart < 0 || recordHolder.getSize() < batchSize || !hasBatch() ) {
        	  this.hasMoreRecords = false;
          }
          batchStart = batchEnd+1;
          batchNumber++;

      }else {
    	  // A non-200 status throws before the counters move, so a retry requests the same window
    	  // again.
    	  throw new Exception("StatusCode is"+this.getStatusCode()+". Hence not processing");
      }
      return recordHolder;
   
   }

   public boolean hasMoreRecords() {
      return this.hasMoreRecords;
   }
}
