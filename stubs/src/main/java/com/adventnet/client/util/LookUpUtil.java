// Stand-in for the web client's look-ups (com.adventnet.client.util.LookUpUtil): the Persistence bean, and the custom
// view managers, which hand a request to the table model service named by TABLEMODEL_SERVICE in
// conf/customview.properties under the server home.
package com.adventnet.client.util;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewManagerContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.ServiceProvider;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class LookUpUtil {

    private static CustomViewManager tableManager;

    /** The framework's Persistence bean. */
    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /** The "TableViewManager" bean (conf/beans.conf): the table manager. */
    public static CustomViewManager getInstance() {
        return getCVManagerForTable();
    }

    public static synchronized CustomViewManager getCVManagerForTable() {
        if (tableManager == null) {
            final CustomViewManagerContext context = new CustomViewManagerContext();
            tableManager = new CustomViewManager() {
                private ServiceProvider provider;

                @Override
                public synchronized ViewData getData(CustomViewRequest customViewRequest) throws CustomViewException {
                    if (provider == null) {
                        provider = newServiceProvider("TABLEMODEL_SERVICE");
                    }
                    return provider.process(customViewRequest);
                }

                @Override
                public CustomViewManagerContext getCustomViewManagerContext() {
                    return context;
                }
            };
        }
        return tableManager;
    }

    /** The manager over several data sources; this server has one, so it is the table manager. */
    public static CustomViewManager getCVManagerForMDS() {
        return getCVManagerForTable();
    }

    private static ServiceProvider newServiceProvider(String serviceName) throws CustomViewException {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "customview.properties");
        Properties services = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            services.load(in);
            return (ServiceProvider) Class.forName(services.getProperty(serviceName)).getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new CustomViewException("Unable to make the " + serviceName + " named in " + file, e);
        }
    }
}
