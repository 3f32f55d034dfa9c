/*
 * Loads build, rebrand and architecture settings from XML files in the server's conf directory and
 * serves them through one lazily built instance. The constructor fills three tables that map a
 * node name to a property table. It then derives and caches the build number, release number,
 * product name, display name, demo and rebrand flags, architecture version and language list.
 * Order matters: the architecture file is chosen by product name, so the rebrand data must be read
 * first. Paths and cached values are static, and setStandAlone can repoint the paths at server.dir
 * and drop the instance, so that the next getInstance rereads everything.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SDDataManager 
{
	private static Logger logger = Logger.getLogger(SDDataManager.class.getName());

	/**
	 * The single instance, built on the first getInstance call and set back to null by
	 * setStandAlone(true) so that it is rebuilt from the new paths.
	 */
	private static SDDataManager dataManager = null;
	
	/**
	 * Static cache written by each construction, so a rebuilt instance replaces the values seen by
	 * every caller.
	 */
	private static String buildNumber=null;
	private static String releaseNumber=null;
	private static String productName=null;
	private static String productDisplayName=null;
	private static String architectureVersion =null;
	private static boolean demoBuild = false;
        private static boolean rebranded = false;
        
	/**
	 * Each table maps a node name to a Hashtable of that node's properties, which is how the
	 * get*Properties methods cast them. buildInfo.xml, rebrandInfo.xml and the architecture file
	 * feed the three tables in turn.
	 */
	private static Hashtable netutilsData = null;
        private static Hashtable rebrandData = null;
	private static Hashtable architectureData = null;
	
    /**
     * Base directory with a trailing separator: the server.home property, else one level above
     * user.dir. For example, user.dir /srv/app/bin with no server.home gives /srv/app/bin/../.
     */
    private static String rootDir = System.getProperty("server.home", System.getProperty("user.dir")+ File.separator +"..")+File.separator;        
    
	private static String confDir = rootDir+File.separator+"conf"+File.separator;
	private static String logDir = rootDir+File.separator+"logs"+File.separator;
	
	/**
	 * Whether a tool run on its own (not the server) reads the licence itself.
	 */
	private static boolean standaloneLicense = false;

	public static void setIsStandaloneLicense(boolean isStandaloneLicense){
		standaloneLicense = isStandaloneLicense;
	}

	/**
	 * Only true changes anything: the paths are rebuilt from server.dir and the cached instance is
	 * dropped, so the next getInstance reads the files from the new location.
	 */
	public static void setStandAlone(boolean standAlone){
	    logger.log(Level.INFO , "Going to set the standAlone param as : {0}" , standAlone);
	    if(standAlone){
	        logger.log(Level.INFO , "Going to reset rootDir using server.dir");
	        rootDir = System.getProperty("server.dir")+File.separator;
	        confDir = rootDir+File.separator+"conf"+File.separator;
	        logDir = rootDir+File.separator+"logs"+File.separator;
	        //Reset the dataManager instance to read the infos from the updated path.
	        dataManager = null;
	    }
	}
	
    private SDDataManager()
    {
   	// User.dir will always point to bin Directory  //out side that to a level	
    	//getting the server home       
        logger.log(Level.INFO, "rootDir :: {0}", rootDir);
        // Fresh tables on every construction keep entries read from an earlier path apart from
        // those read after setStandAlone.
        netutilsData = new Hashtable();
        rebrandData = new Hashtable();
		architectureData = new Hashtable();
    	readBuildData(); 
                readRebrandData();
        logger.log(Level.INFO, "netutilsData :: {0}", netutilsData);
        logger.log(Level.INFO, "rebrandData :: {0}", rebrandData);
        	// These run after the tables are filled. Build number, release number and product name
        	// expect BUILD, RELEASE and PRODUCT nodes, and fall back to an empty string only when
        	// the attribute inside the node is missing.
        	buildNumber = readBuildNumber();
    	releaseNumber = readReleaseNumber();	
    	productName = readProductName();
        productDisplayName = readProductDisplayName();
        demoBuild = getDemoBuild();
        rebranded = getRebranded();
		// Must follow readProductName, because both this call and getArchitectureVersion pick
		// their file by product name.
		readArchitectureData();
		architectureVersion = getArchitectureVersion();
    	setSelectedLangauges();
    	
    }
    
    /**
     * Synchronized so that concurrent first calls build a single instance.
     */
    public static synchronized SDDataManager getInstance() {
        if(dataManager == null)
		{
			dataManager = new SDDataManager();            		
		}		
		return dataManager;
    }

    private void readBuildData()
	{
		logger.log(Level.INFO,"Root Directory in readBuildData method of SDDataManagerClass :---> "+rootDir);		
		String buildDataFile=rootDir+File.separator+"conf"+File.separator+"buildInfo.xml"; //No I18N

		logger.log(Level.INFO,"Reading Build Info file :---> "+buildDataFile); //No I18N

		// The file is passed as a file: URL together with the root element name, and the nodes
		// found under it are copied into netutilsData.
		XMLNode root = CommonUtil.getNode("file:"+buildDataFile,"SERVICEDESK_DATA");
		
		CommonUtil.getNodeAsHash(root,netutilsData);
	}

    	private void readRebrandData()
	{
		String rebrandDataFile=rootDir+File.separator+"conf"+File.separator+"rebrandInfo.xml"; //No I18N
		XMLNode root = CommonUtil.getNode("file:"+rebrandDataFile,"REBRAND_DATA");
		CommonUtil.getNodeAsHash(root,rebrandData);
	}
	
    public String getRootDir()
	{
		return rootDir;
	}	

	/**
	 * The kind of the database the server runs on, by the url of conf/database_params.conf:
	 * "postgres", "mysql", else "mssql".
	 */
	public static String getActiveDBName() throws Exception
	{
		java.util.Properties params = new java.util.Properties();
		// rootDir already ends with a separator, so conf is appended directly. The stream is
		// closed by try-with-resources, and a missing file throws.
		try (java.io.FileInputStream in = new java.io.FileInputStream(getInstance().getRootDir() + "conf" + File.separator + "database_params.conf"))
		{
			params.load(in);
		}
		String url = params.getProperty("url", "");
		return url.contains("postgresql") ? "postgres" : url.contains("mysql") ? "mysql" : "mssql";
	}

    public Hashtable getBuildProperties(String nodeName) {
		return (Hashtable)netutilsData.get(nodeName);
	}
    
    public Hashtable getRebrandProperties(String nodeName) {
		return (Hashtable)rebrandData.get(nodeName);
	}
	public Hashtable getArchitectureProperties(String nodeName) {
		return (Hashtable)architectureData.get(nodeName);
	}

    private String readBuildNumber()
	{
		String buildNumber;
		buildNumber = (String)getBuildProperties("BUILD").get("number"); //No i18N
		if(buildNumber==null)
		{
			return "";//No I18N					
		}
		
		return buildNumber;	
	}


    private String readReleaseNumber()
	{
		String releaseNumber;
		releaseNumber = (String)getBuildProperties("RELEASE").get("version"); //No I18N
		if(releaseNumber==null)
		{
			return "";//No I18N					
		}
		
		return releaseNumber;	
	}

	private String readProductName()
	{
		String productName;
		productName = (String)getRebrandProperties("PRODUCT").get("name"); //No I18N
		if(productName==null)
		{
			return "";//No I18N					
		}
		return productName;	
	}
	private String readProductDisplayName()
	{
		String displayName = null;
		// Optional: the result is null when the PRODUCTDISPLAYNAME node is absent, with no
		// empty-string fallback, unlike the product name.
		if(getRebrandProperties("PRODUCTDISPLAYNAME")!=null){ //No I18N
			displayName = (String)getRebrandProperties("PRODUCTDISPLAYNAME").get("name");//No I18N
		}
		return displayName;	
	}

	private boolean getDemoBuild()
	{
		logger.log(Level.FINE," getDemoBuild called ");
		Hashtable hash = getBuildProperties("DEMOBUILD"); //No I18N
		logger.log(Level.FINE," hash "+hash);
		String demo = null;
		// True only when a DEMOBUILD node exists and its demo value is exactly true; a value of
		// TRUE or a missing node gives false.
		if(hash!=null && hash.size() > 0)
		{
			demo = (String)hash.get("demo");//No I18N
		}
		logger.log(Level.FINE," demo "+demo);

		if(demo!=null && demo.equals("true"))
		{	
			logger.log(Level.FINE," demo if "+demo);
			return true;
		}
		logger.log(Level.FINE," demo else "+demo);
		return false;	
	}
	
        
    private boolean getRebranded()
	{
		logger.log(Level.FINE," getRebranded called ");
		Hashtable hash = getRebrandProperties("REBRAND"); //No I18N
		logger.log(Level.FINE," hash "+hash);
		String rebrand = null;
		// Same rule as getDemoBuild, applied to the value of the REBRAND node in the rebrand data.
		if(hash!=null && hash.size() > 0)
		{
			rebrand = (String)hash.get("value");//No I18N
		}
		logger.log(Level.FINE," rebrand "+rebrand);

		if(rebrand!=null && rebrand.equals("true"))
		{	
			logger.log(Level.FINE," rebrand if "+rebrand);
			return true;
		}
		logger.log(Level.FINE," rebrand else "+rebrand);
		return false;	
	}

    public String getBuildNumber() 
    {
		return buildNumber;
    }

    public String getBuildArchitecture() 
    {
		return architectureVersion;
    }

    public String getReleaseNumber() 
    {
        return releaseNumber;
    }

    public String getProductName() 
    {
        return productName;
    }

		/**
		 * The request is ignored and the cached product name is returned.
		 */
		public String getProductName(HttpServletRequest request)
	{
		return productName;	
	}	
    public boolean isDemoBuild() 
    {
    	logger.log(Level.FINE," isDemoBuild "+demoBuild);
        return demoBuild;
    }
    public boolean isRebranded() 
    {
    	logger.log(Level.FINE," isRebranded "+rebranded);
        return rebranded;
    }
    /**
     * Per-instance field, unlike the static cache above; it is filled by the constructor's last
     * step.
     */
    ArrayList languagesList = null;
    
    
    public ArrayList getSelectedLanguages(){
        return languagesList;
    }
    
    /**
     * Splits the LANGUAGE value on commas without trimming, so en,fr gives en and fr, while "en,
     * fr" keeps a leading space on the second entry. A missing node or a blank value leaves the
     * list null.
     */
    private void setSelectedLangauges(){
        Hashtable languageEntry = getRebrandProperties("LANGUAGE");

        if(languageEntry == null){
            languagesList = null;
        }else{
            String language = (String)getRebrandProperties("LANGUAGE").get("value"); //No I18N
            if(language == null || "".equals(language.trim())){
               languagesList = null; 
            }else{
                String languages[] = language.split(",");
                languagesList = new ArrayList();
                for(int i=0;i<languages.length;i++){
                    String lang = languages[i];
                    languagesList.add(lang);
                }
            }
        }
    }

	/**
	 * Reads the version from the ARCHITECTURE node, already loaded by readArchitectureData, but
	 * only when the product's architecture file exists. If the file is absent or the node has no
	 * version, it returns 32.
	 */
	private String getArchitectureVersion() 
	{
		String productname=getProductName();
		String version = null;
		String buildDataFile = null;
		if(productname.contains("AssetExplorer")){
		buildDataFile=rootDir+File.separator+"conf"+File.separator+"aeArchitecture.xml";
		}
		else {
		buildDataFile=rootDir+File.separator+"conf"+File.separator+"sdpArchitecture.xml";
		}
		File architectureFile = new File(buildDataFile);
		
		if(architectureFile.exists()){
			 version = (String)getArchitectureProperties("ARCHITECTURE").get("version");
		 }
		if(version==null)
		{
			return "32";//No I18N					
		}
    	return version;
	}

	private void readArchitectureData()
	{
		String productname=getProductName();
		String buildDataFile = null;
		// The product-name check selects one of two architecture files and the matching root
		// element; when the chosen file is absent, architectureData stays empty.
		if(productname.contains("AssetExplorer")){
		buildDataFile=rootDir+File.separator+"conf"+File.separator+"aeArchitecture.xml";
		}
		else {
		buildDataFile=rootDir+File.separator+"conf"+File.separator+"sdpArchitecture.xml";
		}
		File architectureFile = new File(buildDataFile);
		XMLNode root = null;
		if(architectureFile.exists()){

			if(productname.contains("AssetExplorer")){
				root = CommonUtil.getNode("file:"+buildDataFile,"ASSETEXPLORER_DATA");
			}
			else 
			{
			    root = CommonUtil.getNode("file:"+buildDataFile,"SERVICEDESK_DATA"); //No I18N
			}

			CommonUtil.getNodeAsHash(root,architectureData);
		 }
	}

	public String getProductDisplayName()
	{
		return productDisplayName;
	}
        
        public String getConfDir() {
            return confDir;
        }
        
        public String getLogDir(){
            return logDir;
        }
}
