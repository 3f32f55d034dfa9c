/*
 * Records which modules have been registered for each product under a registration id, in
 * pluginDir/<id>/register.properties. init resolves the plugin directory from plugin.dir or a
 * "plugin" folder beside the working directory. A registerProduct request parses product and
 * module from the data parameter, checks that the target file resolves inside the plugin
 * directory, then loads, updates and rewrites the file under a lock held on the class. It answers
 * {"result":"Success"}, and any exception is printed and answered with status 500.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

import org.json.JSONObject;

public class Register extends HttpServlet {
	private static Logger logger = Logger.getLogger(Register.class.getName());
	private String pluginDir = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		pluginDir = System.getProperty("plugin.dir");
		if(pluginDir == null) {
			pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
		}
		(new File(pluginDir)).mkdirs();
	}

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "RegisterServlet doGet invoked");
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    /*
         action=registerProduct
         id=<registration id>
         data={ product : '<product>', module : '<module>' }
         */
        logger.log(Level.INFO, "RegisterServlet doPost invoked");
        try {
            String action = request.getParameter("action");
            // Any other action, or none, gets an empty response.
            if ("registerProduct".equals(action)) {
                String data = request.getParameter("data");
                String id = request.getParameter("id");
                JSONObject dataJSON = new JSONObject(data);
                String product = dataJSON.getString("product");
                String module = dataJSON.getString("module");
                // A missing id becomes the folder "null".
                String filePath = pluginDir + File.separator + id + File.separator + "register.properties";
                File file = new File(filePath);
                if (!isInsidePluginDir(file)) {
                    throw new IllegalArgumentException("Invalid registration id");
                }
                Properties props = new Properties();
                FileInputStream fis =null;
                FileOutputStream fos = null;
                // The lock is on the class, not the instance, so no two requests in this class
                // loader run the load-update-store at once and lose each other's modules.
                synchronized (Register.class) {
                try {
                    if (file.exists()) {
                        fis = new FileInputStream(file);
                        props.load(fis);
                    }
                    // Modules of a product are joined with "_"
                    String value = props.getProperty(product, "");
                    if (value.equals("")) {
                        props.put(product, module);
                    } else if(!(("_" + value + "_").indexOf("_" + module + "_") > -1)){
                        props.put(product, value+"_"+module);
                    }
                    // The id folder may not exist yet, since only DefaultProduct creates it.
                    file.getParentFile().mkdirs();
                    // The file is rewritten on every request, even when the module was already
                    // listed.
                    fos = new FileOutputStream(file);
                    props.store(fos,"register");
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
                }
                JSONObject outputJSON = new JSONObject();
                outputJSON.put("result", "Success");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(outputJSON.toString());
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The separator is appended so that a sibling such as /srv/plugin2 doesn't pass as lying under
     * /srv/plugin.
     */
    private boolean isInsidePluginDir(File file) throws IOException {
        String base = new File(pluginDir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
