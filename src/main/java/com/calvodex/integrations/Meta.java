/*
 * Stores a product/module metadata record for a registration id as a JSON file under the plugin
 * directory. init resolves that directory the same way the other servlets do, with the plugin.dir
 * property or a "plugin" folder beside the working directory. A pushMeta request parses the data
 * parameter, builds pluginDir/<id>/<product><module>.json, rejects any path that resolves outside
 * the plugin directory, writes the JSON and answers {"result":"Success"}. Any exception along the
 * way is printed and answered with status 500.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Meta extends HttpServlet {
	private static Logger logger = Logger.getLogger(Meta.class.getName());
	private String pluginDir = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		pluginDir = System.getProperty("plugin.dir");
		if (pluginDir == null) {
			pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
		}
		(new File(pluginDir)).mkdirs();
	}

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "MetaServlet doGet invoked");
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        /*
         action=pushMeta
         id=<registration id>
         data={ product : '<product>', module : '<module>' }
         */
        logger.log(Level.INFO, "MetaServlet doPost invoked");
        try {
            String action = request.getParameter("action");
            // Any other action, or none, gets an empty response.
            if ("pushMeta".equals(action)) {
                String id = request.getParameter("id");
                String data = request.getParameter("data");
                // A missing product or module makes getString throw. The exception is caught
                // below, and answered with an error status.
                JSONObject dataJSON = new JSONObject(data);
                String product = dataJSON.getString("product");
                String module = dataJSON.getString("module");
                // Product and module are joined with no separator, so product "crm" and module
                // "sales" give crmsales.json. A missing id becomes the folder "null".
                File file = new File(pluginDir + File.separator + id + File.separator + product + module + ".json");
                // The canonical check resolves ".." and links, so an id such as "../x" is rejected
                // before anything is created.
                if (!isInsidePluginDir(file)) {
                    throw new IllegalArgumentException("Invalid registration id, product or module");
                }
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileWriter writer = null;
                try {
                    writer = new FileWriter(file);
                    // The re-serialized object is written, not the raw parameter text.
                    writer.write(dataJSON.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    if (writer != null) {
                        writer.close();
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
     * /srv/plugin. The plugin directory itself fails too, because its canonical path lacks the
     * trailing separator.
     */
    private boolean isInsidePluginDir(File file) throws IOException {
        String base = new File(pluginDir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
