/*
 * Reads JSON integration descriptions from the plugin directory, builds Product and Module objects
 * from them (with optional DataSource and DataReceiver class descriptions), and hands each enabled
 * module to IntegrationScheduler as an IntegrationTask. handleIntegrations first loads
 * defaultProduct.json into the defaultProduct field, then schedules every plugin subdirectory that
 * holds an integration.json. That order matters, because each task and the one-time initial
 * processing for the "Account" module read defaultProduct. Parameters from every JSON level are
 * grouped by their "Type" into nested maps by getParamMap. The DataSource and DataReceiver classes
 * named in the configuration are created by reflection, through a constructor that takes an
 * IntegrationContext.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationHandler
{
    /**
     * Singleton created on the first getInstance call and reused after that.
     */
    private static IntegrationHandler integHandler=null;
    /**
     * Only gates the extra INFO logging in loadDefaultIntegration.
     */
    private static boolean debug=false;
    private static java.util.logging.Logger logger=java.util.logging.Logger.getLogger(IntegrationHandler.class.getName());
    /**
     * Parent of the working directory, with a trailing separator; for example, user.dir
     * "/opt/app/bin" gives "/opt/app/bin/../".
     */
    private static String rootDir = System.getProperty("user.dir") + System.getProperty("file.separator") + ".." + System.getProperty("file.separator");
    /**
     * Taken from the plugin.dir system property and filled in by getPluginDir when that is null;
     * initMappingFile reads this field directly, so it relies on getPluginDir having been called
     * before it, as populateExcludedList does.
     */
    private static String pluginDir  = System.getProperty("plugin.dir");
    /**
     * Set by loadDefaultIntegration to the last entry of the "Products" array; it is passed into
     * every IntegrationTask and is read by populateExcludedList, so it is null until that loader
     * has run.
     */
    private Product defaultProduct=null;
    private Product product=null;
    private Module module=null;
    /**
     * Overwritten with each default product's "Id" in turn, so the last product in the array wins.
     */
    private static String id = null;

 
    public static IntegrationHandler getInstance()
    {
        if(integHandler==null)
        {
            integHandler=new IntegrationHandler();
            initialize(); 
        }
        return integHandler;
    }
    private static void initialize() 
    {
    }
    /**
     * Returns null until loadDefaultIntegration has parsed at least one product.
     */
    public static String getId()
    {
        return IntegrationHandler.id;
    }
    /**
     * Expects {"Products":[{"product":{Name, Desc?, Id, params?, modules:[{"module":{...}}]}}]} in
     * plugin/defaultProduct.json, and each module is parsed the same way as in loadProduct;
     * MetaSync.getDefaultProductJSON is called first when the file is missing, and the thread pool
     * is initialised before the file is read.
     */
    public void loadDefaultIntegration() throws Exception
    {
        String jsonFilePath=getPluginDir()+File.separator+"defaultProduct.json";
        File file=new File(jsonFilePath);
        if(!file.exists())
        {
            MetaSync.getDefaultProductJSON();
        }
        MetaSync.initializeThreadPool(file);
        String jsonString=IntegrationUtil.getInstance().readFileAsString(jsonFilePath); //No I18N
        JSONObject integJson=new JSONObject(jsonString);
        ArrayList productList=new ArrayList();
        JSONArray productArray=integJson.getJSONArray("Products");
        for(int i=0;i<productArray.length();i++)
        {
            JSONObject productP=productArray.getJSONObject(i);
            JSONObject productJSON=productP.getJSONObject("product"); //No I18N
            if(IntegrationHandler.debug)
            {
                logger.log(Level.INFO,"The Default product is:"+productJSON); //No I18N   
            }
            String productName=productJSON.getString("Name"); //No I18N
            
            // Desc is optional and falls back to an empty description.
            String description = "";
            if(productJSON.has("Desc"))
            {
                description=productJSON.getString("Desc"); //No I18N
            }
            // Id is required; getString throws a JSONException when the key is absent, and that
            // aborts the whole load.
            IntegrationHandler.id = productJSON.getString("Id");
            HashMap productMap=new HashMap();
            if(productJSON.has("params"))
            {
                JSONArray productParams=productJSON.getJSONArray("params"); //No I18N
                for(int k=0;k<productParams.length();k++)
                {
                    JSONObject param=productParams.getJSONObject(k);
                    getParamMap(param,productMap);
                }
            }
            
            Product product=new Product(productName,description,productMap,true);
            productList.add(product);
            JSONArray modules=productJSON.getJSONArray("modules"); //No I18N
            for(int j=0;j<modules.length();j++)
            {
                JSONObject module1=modules.getJSONObject(j);
                JSONObject moduleJSON=module1.getJSONObject("module"); //No I18N
                String moduleName=moduleJSON.getString("Name"); //No I18N
                // A module without "enabled" counts as disabled, so it is built but never
                // scheduled.
                boolean enabled=false;
                if(moduleJSON.has("enabled"))
                {
                    enabled=moduleJSON.getBoolean("enabled"); //No I18N
                    if(IntegrationHandler.debug)
                    {
                        logger.log(Level.INFO,"Module :"+moduleName+", Enabled :"+enabled+":::"+moduleJSON.getString("enabled")); //No I18N 
                    }
                }
                // This local shadows the static debug flag; it holds the module's Debug level
                // string and defaults to "INFO".
                String debug = "INFO"; //No I18N
                if(moduleJSON.has("Debug"))
                {
                    debug=moduleJSON.getString("Debug"); //No I18N
                }
                HashMap moduleMap=new HashMap();
                if(moduleJSON.has("params"))
                {
                    JSONArray moduleParams=moduleJSON.getJSONArray("params"); //No I18N
                    for(int k=0;k<moduleParams.length();k++)
                    {
                        JSONObject param=moduleParams.getJSONObject(k);
                        getParamMap(param,moduleMap);
                    }
                }

                // ds and dr stay null when the module has no DataSource or DataReceiver section;
                // when a section is present, its "class" and "params" keys are both required.
                DataClass ds=null;
                DataClass dr=null;
                HashMap dataSourceMap = null;
                String dsClassName=null;
                if(moduleJSON.has("DataSource"))
                {
                    JSONObject dataSource=moduleJSON.getJSONObject("DataSource"); //No I18N
                    dsClassName=dataSource.getString("class"); //No I18N
                    JSONArray dataSourceParams=dataSource.getJSONArray("params"); //No I18N
                    dataSourceMap=new HashMap();
                    for(int k=0;k<dataSourceParams.length();k++)
                    {
                        JSONObject param=dataSourceParams.getJSONObject(k);
                        getParamMap(param,dataSourceMap);
                    }
                    ds=new DataClass(dsClassName,dataSourceMap);
                }
                HashMap dataReceiverMap = null;
                String drClassName=null;
                if(moduleJSON.has("DataReceiver"))
                {
                    JSONObject dataReceiver=moduleJSON.getJSONObject("DataReceiver"); //No I18N
                    drClassName=dataReceiver.getString("class"); //No I18N
                    JSONArray dataReceiverParams=dataReceiver.getJSONArray("params"); //No I18N
                
                    dataReceiverMap=new HashMap();
                    for(int k=0;k<dataReceiverParams.length();k++)
                    {
                        JSONObject param=dataReceiverParams.getJSONObject(k);
                        getParamMap(param,dataReceiverMap); 
                    }
                    dr=new DataClass(drClassName,dataReceiverMap);
                }
                Module module=new Module(product,moduleName,debug,enabled,ds,dr,moduleMap);
                product.addModule(module);
            }
            // Assigned inside the loop, so with several products only the last one becomes
            // defaultProduct.
            defaultProduct=product;
        }
    }
    /**
     * Entry point: the default product must load successfully before any plugin product is
     * scheduled, because an exception from loadDefaultIntegration stops the whole run.
     */
    public void handleIntegrations() throws Exception
    {
        //"Loading Default product and modules"
        log("Integration Configuration started################",Level.INFO);
        loadDefaultIntegration();
        
        //"Configuring Product List"
        String pluginPath=getPluginDir();
        File pluginDir=new File(pluginPath);
        // listFiles returns null when the path is not a readable directory; the loop guard below
        // then schedules nothing, and the order of entries is unspecified.
        File[] intergrationDirs=pluginDir.listFiles();
        for(int idir=0;intergrationDirs!=null && idir<intergrationDirs.length;idir++)
        {
            File directory=intergrationDirs[idir];
            if(directory.isDirectory())
            {
                String jsonFilePath=directory.getAbsolutePath()+File.separator+"integration.json"; //No I18N
                File jsonFile=new File(jsonFilePath);
                if(jsonFile.exists())
                {
                    logger.info("Loading file :"+jsonFile.getAbsolutePath());
                    // An exception from one product's scheduling propagates out of the loop, so
                    // directories after it are not processed.
                    scheduleProduct(jsonFile);
                }
                else
                {
                    logger.warning("integration json does not exits for product :"+directory.getName());
                }
            }
        }
        log("Integration Configuration finished################",Level.INFO);

    }
    
    /**
     * Resolves plugin/<productName>/integration.json and loads all of its modules.
     */
    public Product loadProduct(String productName) throws Exception
    {
        String jsonFilePath=getPluginDir()+File.separator+productName+File.separator+"integration.json"; //No I18N
        return loadProduct(new File(jsonFilePath),null);
    }

    public Product loadProduct(File jsonFile) throws Exception
    {
        return loadProduct(jsonFile,null);
    }
    
    public Product loadProduct(File jsonFile, String moduleToLoad) throws Exception
    {
        return loadProduct(jsonFile,moduleToLoad,null);
    }
    /**
     * Unlike the default loader, "Display Name" is required here and the four-argument Product
     * constructor is used; moduleToLoad restricts which modules are built, and dynamicParams are
     * merged into each built module's parameters.
     */
    public Product loadProduct(File jsonFile, String moduleToLoad, HashMap dynamicParams) throws Exception
    {
        String jsonString=IntegrationUtil.getInstance().readFileAsString(jsonFile); //No I18N
        JSONObject integJson=new JSONObject(jsonString);

        JSONObject productJSON=integJson.getJSONObject("product"); //No I18N
        String productName=productJSON.getString("Name"); //No I18N
        String dispName = productJSON.getString("Display Name");
        String description = "";
        if(productJSON.has("Desc"))
        {
            description=productJSON.getString("Desc"); //No I18N
        }
        log("Inside load product and The product Name is:"+productName,Level.INFO); //No I18N
        HashMap productMap=new HashMap();
        if(productJSON.has("params"))
        {
            JSONArray productParams=productJSON.getJSONArray("params"); //No I18N
            for(int k=0;k<productParams.length();k++)
            {
                JSONObject param=productParams.getJSONObject(k);
                getParamMap(param,productMap);
            }
        }
        Product product=new Product(productName,dispName,description,productMap);
        JSONArray modules=productJSON.getJSONArray("modules"); //No I18N
        for(int j=0;j<modules.length();j++)
        {
            JSONObject module1=modules.getJSONObject(j);
            JSONObject moduleJSON=module1.getJSONObject("module"); //No I18N
            String moduleName=moduleJSON.getString("Name"); //No I18N
            
            //When moduleToLoad is null, all modules of the product are processed.
            //If a single module needs to be synced, moduleToLoad is set and only that module is processed.
            if(moduleToLoad != null && !moduleToLoad.equals(moduleName))
            {
                continue;
            }
            
            boolean enabled = false;
            if(moduleJSON.has("enabled"))
            {
                enabled=moduleJSON.getBoolean("enabled"); //No I18N
                log("Module :"+moduleName+", Enabled :"+enabled+":::"+moduleJSON.getString("enabled"),Level.INFO); //No I18N  
            }
            String debug = "INFO"; //No I18N
            if(moduleJSON.has("Debug"))
            {
                debug=moduleJSON.getString("Debug"); //No I18N
            }
            
            HashMap moduleMap=new HashMap();
            if(moduleJSON.has("params"))
            {
                JSONArray moduleParams=moduleJSON.getJSONArray("params"); //No I18N
                for(int k=0;k<moduleParams.length();k++)
                {
                    JSONObject param=moduleParams.getJSONObject(k);
                    getParamMap(param,moduleMap);
                }
            }
            if(dynamicParams != null)
            {
                // putAll writes at the top level of the type-grouped map, so a dynamicParams key
                // such as "default" replaces that whole group rather than merging into it.
                moduleMap.putAll(dynamicParams);
            }
            HashMap dataSourceMap=null;
            DataClass ds=null;
            DataClass dr=null;
            String dsClassName=null;
            if(moduleJSON.has("DataSource"))
            {
                JSONObject dataSource=moduleJSON.getJSONObject("DataSource"); //No I18N
                dsClassName=dataSource.getString("class"); //No I18N
                JSONArray dataSourceParams=dataSource.getJSONArray("params"); //No I18N
                dataSourceMap=new HashMap();
                for(int k=0;k<dataSourceParams.length();k++)
                {
                    JSONObject param=dataSourceParams.getJSONObject(k);
                    getParamMap(param,dataSourceMap);
                }
                ds=new DataClass(dsClassName,dataSourceMap);
            }
            HashMap dataReceiverMap = null;
            String drClassName=null;
            if(moduleJSON.has("DataReceiver"))
            {
                JSONObject dataReceiver=moduleJSON.getJSONObject("DataReceiver"); //No I18N
                drClassName=dataReceiver.getString("class"); //No I18N
                JSONArray dataReceiverParams=dataReceiver.getJSONArray("params"); //No I18N
                dataReceiverMap=new HashMap();
                for(int k=0;k<dataReceiverParams.length();k++)
                {
                    JSONObject param=dataReceiverParams.getJSONObject(k);
                    getParamMap(param,dataReceiverMap); 
                }
                dr=new DataClass(drClassName,dataReceiverMap);
            }
            Module module=new Module(product,moduleName,debug,enabled,ds,dr,moduleMap);
            product.addModule(module);
        }
        return product;
    }
    
    public  void scheduleProduct(File fileName) throws Exception
    {
        scheduleProduct(fileName,null, false);
    }
    public  void scheduleProduct(String productName) throws Exception
    {
        scheduleProduct(productName,null);
    }
    public  void scheduleProduct(String productName, boolean isOneTimeSync) throws Exception
    {
        scheduleProduct(productName,null,isOneTimeSync);
    }
    public  void scheduleProduct(String productName, String moduleToLoad) throws Exception
    {
        scheduleProduct(productName,moduleToLoad, false);
    }
    public  void scheduleProduct(String productName, String moduleToLoad, boolean isOneTimeSync) throws Exception
    {
        String jsonFilePath=getPluginDir()+File.separator+productName+File.separator+"integration.json";
        scheduleProduct(new File(jsonFilePath),moduleToLoad,isOneTimeSync);
    }
    public  void scheduleProduct(File fileName, String moduleToLoad, boolean isOneTimeSync) throws Exception
    {
       scheduleProduct(fileName, moduleToLoad, isOneTimeSync, null); 
    }
    public  void scheduleProduct(String productName, String moduleToLoad, boolean isOneTimeSync,HashMap dynamicParams) throws Exception
    {
        // The file path comes from IntegrationUtil.getIntegrationFileName here, not from
        // getPluginDir as in the other String overloads.
        scheduleProduct(new File(IntegrationUtil.getIntegrationFileName(productName)),moduleToLoad,isOneTimeSync, dynamicParams); 
    }
    /**
     * Loads the product, cancels earlier recurring tasks for a recurring sync, then registers and
     * schedules each enabled module either once with no delay or at the module's own interval.
     */
    public  void scheduleProduct(File fileName, String moduleToLoad, boolean isOneTimeSync,HashMap dynamicParams) throws Exception
    {
        //dynamicParams are passed only in one time sync
        dynamicParams = isOneTimeSync ? dynamicParams : null;
        Product product=loadProduct(fileName,moduleToLoad,dynamicParams);
        logger.info("scheduling with dynamicParams "+dynamicParams);
        
        //For every scheduled sync, already scheduled task for the particular module of the product should be cancelled. 
        if(!isOneTimeSync)
        {
            if(moduleToLoad != null)
            {
                IntegrationScheduler.cancelTask(product.getName()+"_"+moduleToLoad);
            }
            else
            {
                //If moduleToLoad is null, that means scheduling needs to be done for entire product.
                String[] modules = IntegrationUtil.getInstance().getRegisteredModules(product.getName());
                if(modules != null)
                {
                    for(int i = 0; i < modules.length; i++)
                    {
                        IntegrationScheduler.cancelTask(product.getName()+"_"+modules[i]);
                    }
                }
            }
        }
        List modules=product.getModules();
        for(int j=0;j<modules.size();j++)
        {
            Module module=(Module) modules.get(j);
            // Disabled modules are loaded but neither registered with MetaSync nor scheduled.
            if(module.isEnabled())
            {
                // Runs synchronously before the task is scheduled, so an initial processing run
                // delays scheduling; it catches its own exceptions, so scheduling still goes ahead
                // when it fails.
                populateExcludedList(product, module);
                logger.log(Level.INFO, "***************Scheduling product : " + product.getName() + "and module : " + module.getName());
                MetaSync.registerProduct(product, module);
                // Only recurring tasks take the last modified time into account; a one-time sync
                // processes without that filter.
                module.setConsiderLastModifiedTime(!isOneTimeSync);//Consider last modified time for on going task only
                IntegrationTask integTask=new IntegrationTask(product,defaultProduct,module);
                if(isOneTimeSync)
                {
                    // A delay of 0 seconds starts the one-time task as soon as the scheduler picks
                    // it up.
                    IntegrationScheduler.scheduleOnce(integTask,0L,TimeUnit.SECONDS);
                }
                else
                {
                    IntegrationScheduler.schedule(integTask,module.getTimeInterval(),module.getTimeUnit());
                }
            }
        }
    }
    /**
     * Runs the initial processing only for a module named "Account", and only when
     * LastSyncTime.properties has no Account_starttime entry and
     * plugin/<product>/Account/conf/InitialSyncExcludedList.ser does not exist; every exception is
     * caught and logged rather than thrown.
     */
    private void populateExcludedList(Product product, Module module) throws Exception
    {
        FileInputStream fis = null;
        try {
            log("calling populateExcludedList" + module.getName(), Level.INFO);
            if(!"Account".equals(module.getName()))
            {
                return;
            }
            
            String lastSyncFilePath = IntegrationHandler.getPluginDir() + File.separator + product.getName() + File.separator;
            File lsFile = new File(lastSyncFilePath + "LastSyncTime.properties");
            try
            {
                if(lsFile.exists())
                {
                    Properties lsProps = new Properties();
                    fis = new FileInputStream(lsFile);
                    lsProps.load(fis);
                    // The key is the module name plus "_starttime"; any recorded value means a
                    // sync has already started, so the initial run is skipped.
                    String syncTime = lsProps.getProperty(module.getName()+"_starttime");
                    if(syncTime != null)
                    {
                        return;
                    }
                }
            } 
            catch (Exception e) 
            {
                // A read failure is only logged, and the method goes on to the excluded-list check
                // as if no start time were recorded.
                log("Exception while reading file " + lastSyncFilePath + "LastSyncTime.properties", Level.FINE);
                e.printStackTrace();
            }
            finally
            {
                if(fis != null)
                {
                    fis.close();
                }
            }
        
            logger.log(Level.INFO, "inside Populating excludedlist");
            String productName = product.getName();
            String moduleName = module.getName();
            String filePath =  IntegrationHandler.getPluginDir() + File.separator + productName + File.separator+moduleName+File.separator+"conf";
            String fileName = filePath+File.separator+"InitialSyncExcludedList.ser";
            File file = new File(fileName);
            if (file.exists()) 
            {
                return;
            }
            
            // If the default product has no module of this name, defaultModule is null, and the
            // NullPointerException on the next line is caught and logged by the outer catch.
            Module defaultModule = defaultProduct.getModule(module.getName());
            // The initial run needs this product's module to act as a source and the default
            // product's matching module to act as a receiver.
            if(module.isSource() && defaultModule.isReceiver())
            {
                logger.log(Level.INFO, "calling initprocessor");
                callInitProcessor(product, defaultProduct, module, defaultModule);
               
            }
         
        } 
     	catch (Exception ex) 
     	{
     	    logger.log(Level.INFO, "The Product is :"+product.getName()+", The Module is :"+module.getName());
     	    log("The product map is "+product.getParams(), Level.FINE);
     	    log("The module map is "+module.getParams(), Level.FINE);
		    logger.log(Level.INFO, ex.getMessage());
		    ex.printStackTrace();
		    logger.log(Level.INFO, "Error processing excludeded list for : "+product.getName()+", "+module.getName()+". ");
		}
		
    }
    /**
     * Builds the DataSource from the source module's class and params and the DataReceiver from
     * the default module's, each with an IntegrationContext that sees its own side first, then
     * runs an InitProcessor to completion on the calling thread.
     */
    private void callInitProcessor(Product sourceProduct, Product receiverProduct, Module sourceModule, Module receiverModule) throws Exception
    {
        String sourceClassName = sourceModule.getSource().getClassName();
        HashMap dataSourceMap = sourceModule.getSource().getParams();
        IntegrationContext sourceContext = new IntegrationContext(sourceProduct,sourceModule,receiverProduct,receiverModule,dataSourceMap);
        
        //Getting DataSource
        DataSource ds = (DataSource) getNewInstance(sourceClassName,sourceContext);
        
        //Getting Datareceiver
        String drClassName = receiverModule.getReceiver().getClassName();
        HashMap defaultReceiverMap = receiverModule.getReceiver().getParams();
        IntegrationContext receiverContext = new IntegrationContext(receiverProduct,receiverModule,sourceProduct,sourceModule,defaultReceiverMap);
        DataReceiver dr = (DataReceiver) getNewInstance(drClassName,receiverContext);
        
        // Must run before process, so that both contexts already hold the mapping and default
        // properties the processor works with.
        initMappingFile(sourceContext,receiverContext); 
       
        Processor processor = new InitProcessor();
        processor.setDataSource(ds,sourceContext);
        processor.setDataReceiver(dr,receiverContext);
        processor.initialize(null);
        processor.process();
        processor=null;
    } 

    /**
     * When the source is not the default product, the mapping and default files are read from
     * plugin/<sourceProduct>/<sourceModule>/; otherwise the receiver's mapping file is read and
     * reversed, and no defaults are loaded. A missing mapping file throws FileNotFoundException.
     * Both contexts receive the same two Properties objects.
     */
    private void initMappingFile(IntegrationContext sourceContext, IntegrationContext receiverContext) throws Exception
    {
        Properties mappingProps=new Properties();
        Properties defaultProps=new Properties();
        String filepath=null;
        File mappingFile=null;
        File defaultFile=null;
        FileInputStream fis=null;
        FileInputStream fis1=null;
        
        try
        {
            if(!sourceContext.isDefaultProduct())
            {
                filepath=pluginDir+File.separator+sourceContext.getProductName()+File.separator+sourceContext.getModuleName()+File.separator;
                // getParams("default") must return the "default" parameter group; the file names
                // inside it are joined to the module directory, for example plugin/Crm/Account/
                // plus the mappingsFile value.
                mappingFile=new File(filepath+(String)sourceContext.getParams("default").get("mappingsFile")); //No I18N
                defaultFile=new File(filepath+(String)sourceContext.getParams("default").get("defaultprops")); //No I18N
                fis=new FileInputStream(mappingFile);
                mappingProps.load(fis);
                
            }
            else
            {
                filepath=pluginDir+File.separator+receiverContext.getProductName()+File.separator+receiverContext.getModuleName()+File.separator;
                mappingFile=new File(filepath+(String)receiverContext.getParams("default").get("mappingsFile")); //No I18N
                fis=new FileInputStream(mappingFile);
                mappingProps.load(fis);
                mappingProps=getReverse(mappingProps);
            }
            // defaultFile is only set in the non-default branch, so the default-product case
            // always ends up with empty defaults.
            if(defaultFile!=null && defaultFile.exists())
            {
                fis1=new FileInputStream(defaultFile);
                defaultProps.load(fis1);
            }
            sourceContext.setDefaultProps(defaultProps);
            sourceContext.setMappingProps(mappingProps);
            receiverContext.setDefaultProps(defaultProps);
            receiverContext.setMappingProps(mappingProps);
        }
        finally
        {
            if(fis!=null)
            {
                fis.close();
            }
            if(fis1!=null)
            {
                fis1.close();
            }
        }
    }
    /**
     * Swaps keys and values; when two keys share a value, for example a=x and b=x, only one of a
     * or b survives under x, depending on the unspecified enumeration order.
     */
    private Properties getReverse(Properties prop)
    {
        Properties revprops=new Properties();
        Enumeration pId=prop.propertyNames();
        while(pId.hasMoreElements())
        {
            String key=(String)pId.nextElement();
            String value=prop.getProperty(key);
            revprops.put(value,key);
        }
        return revprops;
    }
    /**
     * The class must declare a constructor that takes exactly one IntegrationContext; every
     * reflection failure propagates to the caller.
     */
    public static Object getNewInstance(String className, IntegrationContext context) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException
    {
        Class myClass = Class.forName(className);
        Class[] argTypes = {IntegrationContext.class};
        Constructor constructor = myClass.getDeclaredConstructor(argTypes);
        Object[] arguments = {context};
        Object instance = constructor.newInstance(arguments);
        return instance;
    }
    /**
     * Stores each parameter under its Type, which defaults to "default"; for example
     * {"Name":"url","Value":"x","Type":"conn"} becomes paramsMap["conn"]["url"] = "x", and a
     * repeated name within the same type keeps the later value.
     */
    private void getParamMap(JSONObject param,HashMap paramsMap) throws Exception
    {
        String key=param.getString("Name"); //No I18N
        // Value is required, and any JSON type is turned into a string: 30 becomes "30", and JSON
        // null becomes "null".
        String value=param.get("Value").toString(); //No I18N
        // The value may be transformed according to its key before it is stored.
        value=IntegrationUtil.decodeIfNeeded(key,value);
        String type="default";
        if (param.has("Type"))
        {
            type=param.getString("Type"); //No I18N
        }
        HashMap typeMap=(HashMap) paramsMap.get(type);
        if(typeMap==null)
        {
            typeMap=new HashMap();
            paramsMap.put(type,typeMap);
        }
        typeMap.put(key,value);
    }

    public  static String getRootDir()
    {
        return rootDir ;
    }
    
    /**
     * Resolved lazily and cached in the static field; with user.dir "/opt/app/bin" this gives
     * "/opt/app/bin/..//../plugin", two levels above the working directory.
     */
    public static String getPluginDir()
    {
        if(pluginDir == null)
            pluginDir = getRootDir() + File.separator + ".." + File.separator + "plugin";
        
        return pluginDir;
    }
    
    /**
     * Delegates to the scheduler, using the same "<product>_<module>" style key under which tasks
     * are cancelled.
     */
    public  static Long getNextSyncTime(String key)
    {
        return IntegrationScheduler.getNextSyncTime(key);
    }
    
    private void log(String message, Level level)
    {
        logger.log(level,message);
    }
}
