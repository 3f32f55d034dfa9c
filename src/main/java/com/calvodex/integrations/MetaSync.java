/*
 * Talks to a remote integration server whose base URL is a static field shared by every method. It
 * posts each metadata JSON file found in the plugin's IntegrationFrameWork folder, registers a
 * product and module pair, and downloads defaultProduct.json once. Each request fills an
 * HttpRequestResponseHandler with URL, parameters and method, then calls sendRequest. pushMeta
 * hands its work to IntegrationScheduler to run two minutes later, while the other methods run at
 * once on the caller's thread.
 */
package com.calvodex.integrations;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MetaSync 
{
	
	private static Logger logger  = Logger.getLogger(MetaSync.class.getName());
	/**
	 * Read once when the class loads, so the iurl property must be set before then; after that
	 * only setUrl changes it.
	 */
	private static String url = System.getProperty("iurl");
	/**
	 * Boolean.getBoolean is true only when the property's text equals true, ignoring case.
	 */
	private static boolean islocal =  Boolean.getBoolean("meinteg.local");
	private static boolean debug =  false;
	
	/**
	 * Writes the static field, so the new base reaches every caller, including a pushMeta task
	 * that is scheduled but has not yet run.
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	public static void pushMeta() throws Exception 
	{
		if(islocal) 
		{
			logger.log(Level.INFO,"Local build, hence skipping pushmeta");
			return;
		}
		
		Runnable runnable = new Runnable() 
		{
			public void run() 
			{
				logger.log(Level.INFO,"Syncing meta");
				// One handler serves every file; its parameters are replaced on each pass before
				// the next POST.
				HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);

				// A slash is added before "servlets", as for the other endpoints in this class.
				String metaUrl = url+"/servlets/Meta"; 

				handler.setUrl(metaUrl);

				File syncDir=new File(IntegrationHandler.getPluginDir()+File.separator+"IntegrationFrameWork");
				// listFiles returns null when the path is not a directory or cannot be read.
				File[] intergrationDirs=syncDir.listFiles(); 
				if(intergrationDirs==null)
				{
					logger.log(Level.WARNING,"Cannot list "+syncDir.getAbsolutePath()+", hence skipping pushmeta");
					return;
				}

				for(int idir=0;idir<intergrationDirs.length;idir++)
				{
					// The try sits inside the loop, so a file that cannot be read, is not a JSON
					// object or fails to send skips only that file.
					try
					{
						File file=intergrationDirs[idir];
						if(!file.isDirectory())
						{
							String jsonString = IntegrationUtil.getInstance().readFileAsString(file.getAbsolutePath());

							JSONObject json=new JSONObject(jsonString.trim());

							HashMap params = new HashMap();
							params.put("action", "pushMeta");
							params.put("id", IntegrationHandler.getId());
							params.put("data", json);
							
							handler.setParameters(params);
							handler.setMethod("POST");
							handler.sendRequest();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		};

		// pushMeta returns right after scheduling, so failures inside the task are printed on the
		// scheduler's thread, not thrown to the caller.
		IntegrationScheduler.schedule(runnable, 2l, TimeUnit.MINUTES);
	}

	public static void getDefaultProductJSON() throws Exception 
	{ 
		File file=new File(IntegrationHandler.getPluginDir()+File.separator+"defaultProduct.json");

		if(file.exists()) {
			logger.info("defaultproduct.json exist at location:"+file.getAbsolutePath()+"hence returning");
			return;
		}

		logger.info("defaultproduct.json does not exist hence requesting ");

		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);

		String defaultProductUrl = url+"/servlets/DefaultProduct";
	
		handler.setUrl(defaultProductUrl);
		HashMap params = new HashMap();
		params.put("action", "getDefaultProduct");
		handler.setParameters(params);
		handler.setMethod("GET");
		String response = handler.sendRequest();
		
		if(debug)
			logger.info("response is ::::::::"+response);
	
		// Parsing happens before the FileWriter opens, so a response that is not a JSON object
		// throws without creating the file; an existing file short-circuits the next call.
		JSONObject dataJSON=new JSONObject(response.trim());
		
		FileWriter writer = null;
		try
		{
			writer = new FileWriter(file);
			writer.write(dataJSON.toString());
			writer.close();
			writer = null;
		}
		catch(Exception ex){
			ex.printStackTrace();
			if(writer!=null)
			{
				try{ writer.close(); }catch(Exception e){}
				writer = null;
			}
			// Deleting the partly written file lets the next call download again instead of
			// finding a truncated copy.
			file.delete();
		}
		finally{
			if(writer!=null)
				writer.close();
		}
	
	}
	
	protected static void initializeThreadPool(File file)
	{
		int tpSize = 5;
		try
		{
			// Example: a first product whose ThreadPoolSize is 8 gives a pool of 8; a missing
			// path, non-numeric value or unreadable file keeps 5, and the scheduler is initialized
			// either way.
			ReadContext ctxt = JsonPath.parse(file);
			String path = "$.Products[0].product.ThreadPoolSize";
			tpSize = Integer.parseInt(ctxt.read(path).toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getting threadpool size from defaultproduct.json. Setting default size of 5"+e.getMessage());
		}
		IntegrationScheduler.initialize(tpSize);
	}

	public static void registerProduct(Product product,Module module) throws Exception 
	{
		if(islocal)
			return;
		
		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);

		String registerUrl = url+"/servlets/Register"; 
	
		handler.setUrl(registerUrl);
		HashMap params = new HashMap();

		JSONObject json = new JSONObject();
		json.put("product", product.getName());
		json.put("module", module.getName());
		params.put("id", IntegrationHandler.getId());
		params.put("action", "registerProduct");
		params.put("data", json);
		handler.setParameters(params);
		handler.setMethod("GET");
		handler.sendRequest();
	}
}
