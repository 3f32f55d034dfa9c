/*
 * Hands out numbered registration names and returns a JSON template with the new name written into
 * it. init resolves the plugin directory, parses defaultProduct.json into a JsonPath write
 * context, loads registrations.properties and restores the counter from counter.txt, so it must
 * complete before any request is served. Each getDefaultProduct request takes the next number from
 * getCounter, maps the name to the caller's remote host in registrations.properties, creates a
 * folder of that name, and answers with the in-memory JSON after setting the name into it. The
 * counter is static and so shared by every instance in the class loader, while prop and ctx are
 * locked while they change.
 */
package com.calvodex.integrations;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.WriteContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultProduct extends HttpServlet {
	private static Logger logger = Logger.getLogger(DefaultProduct.class.getName());
	private String pluginDir = null;
    private WriteContext ctx = null;
    /**
     * Next number to hand out; it stays 1 when counter.txt is new, empty or unreadable.
     */
    private static int counter = 1;
    private String path = null;
    private Properties prop = null;
    private File registrations = null;

    /*
     * Initialize objects and variables necessary for operation.
     * Reads pluginDir from system property,user.dir and initializes json file contents into memory.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
		pluginDir = System.getProperty("plugin.dir");
		
		if(pluginDir == null) {
			// Fallback is a "plugin" folder beside the working directory, e.g. user.dir
			// /opt/app/bin gives /opt/app/bin/../plugin.
			pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
		}
		
		(new File(pluginDir)).mkdirs();
		
        String filePath = pluginDir + File.separator + "defaultProduct.json";
        // If the file can't be read or parsed, ctx stays null and the catch below turns the
        // failure into a ServletException.
        ctx = JsonPath.parse(new File(filePath));
        // Id of the first product, overwritten with a fresh name on every request.
        path = "$.Products[0].product.Id";
        prop = new Properties();
            registrations = new File(pluginDir + File.separator + "registrations.properties");
            // An empty file is created so the load below succeeds on a first run.
            if (!registrations.exists()) {
                registrations.createNewFile();
            }
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(registrations);
                prop.load(fis);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            initializeCounter();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures after ctx is parsed are only printed, so the servlet still starts, possibly
            // with an empty property set or a counter of 1.
            if (ctx == null) {
                throw new ServletException(ex);
            }
        }
    }

    /*
     * Initializes the counter value based on the previous counter value which is currently out to local file. If file not exists will create one.
     */
    private void initializeCounter() throws Exception {
        File file = new File(pluginDir + "" + File.separator + "counter.txt");
        BufferedReader br;
        if (file.exists()) {
		br = new BufferedReader(new FileReader(pluginDir + "" + File.separator + "counter.txt"));
            try {
            // The file holds the last number issued, because getCounter writes before it
            // increments, so "7" resumes at 8. An empty file makes readLine return null and
            // parseInt throw, which init only prints.
            counter = Integer.parseInt(br.readLine()) + 1;
            logger.log(Level.INFO, "Counter is intialized value is ::::" + counter);
            } finally {
            br.close();
            }
        } else {
            file.createNewFile();
        }
    }

    /*
     * Calls doPost method for GET requests.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "DefaultProductServlet doGet invoked");
        doPost(request,response);
    }

    /*
     * Returns defaultProduct.json values for integration requests.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
        logger.log(Level.INFO, "DefaultProductServlet doPost invoked");

        try {
            String action = request.getParameter("action");
        // Any other action, or none, gets an empty response.
        if("getDefaultProduct".equals(action)) {
                // With counter 8 the name is "IntegrationFrameWork8".
                String name = "IntegrationFrameWork" + getCounter();
                String hostName = request.getRemoteHost();
                // Locking prop keeps concurrent requests from interleaving put and store, since
                // store rewrites the whole file with every entry.
                synchronized (prop) {
                prop.put(name, hostName);
                FileOutputStream fos = new FileOutputStream(registrations);
                try {
                    prop.store(fos, null);
                } finally {
                    fos.close();
                }
                }
                // This folder matches the pluginDir/<id> layout the Meta and Register servlets
                // write into when given this name as id.
                new File(pluginDir+ File.separator +name).mkdir();
            response.setContentType("text/x-json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();

                String json;
                // Setting and serializing under one lock keeps a response from carrying another
                // request's name.
                synchronized (ctx) {
                    ctx.set(path, name);
                    json = ctx.jsonString();
                }
                out.write(json);
                out.close();
        }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex);
        }
    }

    /*
     * Stores the current counter value to file, returns it and increments it in memory.
     */
    private synchronized int getCounter(){
        try {
            FileWriter writer = new FileWriter(pluginDir + "" + File.separator + "counter.txt");
            writer.write(counter + "");
            writer.close();
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Counter value not stored in file");
        }
        return counter++;
    }

    //Used to read string from file.
	public static String readFileAsString(String filePath)throws IOException{
  			File file = new File(filePath);
  			if(file.exists())
  			{
			  StringBuffer fileData = new StringBuffer();
  			  BufferedReader reader = new BufferedReader(new FileReader(filePath));
 			  char[] buf = new char[1024];
 			  int numRead=0;
 			  while((numRead=reader.read(buf)) != -1) {
				  String readData = String.valueOf(buf, 0, numRead);
   				  fileData.append(readData);
  				}
 		     reader.close();
 		     return fileData.toString();
  			} else {
  				return "";
  				}
  		}
}
