package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

    /**
     * Chunk size in bytes for copying attachment streams.
     */
    private static int buf_len = 1024;
    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.utils.WorkOrderUtil.class.getName());

    private static List dcvTabNames = new ArrayList();
	private static List defItiltableList = new ArrayList();

    /**
     * Method used for populating the sub category definition table (used in combo boxes)
     *
     * @return Hashtable of the records of the sub category definition table.
     */
    public Hashtable popupSubCategoryDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
			sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
			sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			sql.addSelectColumn( Column.getColumn( "CategoryDefinition", "CATEGORYNAME" ) );
			// Each subcategory is paired with its category row so its label can be built as
			// "name>>category".
			Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2);
			sql.addJoin(join1);		
            sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
			Iterator iterCategory = dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
				Object Categoryid = row.get("CATEGORYID");
				// The category name is looked up inside the rows already fetched, not by a new
				// query.
				Criteria criteria1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
				String category = (String)dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");
                hash.put(row.get("SUBCATEGORYID"),row.get("NAME")+ ">>"+category);
            }
            // Only SubCategoryDefinition is listed as the cache's table.
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " SubCategoryDefinition : "+hash);
        return hash;
    }


    /**
     * Method used for populating the mode definition table (used in combo boxes)
     *
     * @return Hashtable of the records of the mode definition table.
     */
    public Hashtable modeDefinition() throws Exception {
        return modeDefinition(null);
    }

    public Hashtable modeDefinition(Long modeID) throws Exception{
        return modeDefinition(modeID, false);
    }

    public Hashtable modeDefinition(Long modeID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ModeDefinition");
        // selectAll is part of the cache key, so the full list and the list without deleted modes
        // are cached separately.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("MODE_NAMES_"+selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            if(!selectAll){
            sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ModeDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("MODEID"),row.get("MODENAME"));
            }
            CacheManager.getCacheRepository().addToCache("MODE_NAMES_"+selectAll, hash, tableNames);
        }
        // A modeID that is missing from the list, for example one that has been deleted, is looked
        // up separately so the caller's current value can still be shown.
        if(modeID != null && hash.get(modeID) == null){
            hash = getDeletedDefinition(hash, "ModeDefinition", "MODEID", "MODENAME", modeID);
        }
        logger.log(Level.FINE, " ModeDefinition : "+hash);
        return hash;
    }

    /**
     * The result is index-aligned with woIds, and each entry is that work order's REQUESTERID.
     */
    public Long[] getRequesterIds(Long[] woIds) throws Exception {
        Long[] userIds = new Long[woIds.length];
        for(int i=0;i<woIds.length;i++){
            DataObject woDO = this.getWorkOrderDOforID(woIds[i]);
            Long reqId = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
            userIds[i] = reqId;
        }
        return userIds;
    }

    /**
     * Method used for populating the site list of the logged-in user (used in combo boxes)
     *
     * @return Map of the sites of the logged-in user.
     */
    public Map siteDefinition() throws Exception {
        return siteDefinition(null);
    }

    public Map siteDefinition(Long siteID) throws Exception{
        return siteDefinition(siteID, false, null);
    }

    /**
     * selectAll is not used. A null loggedUserID falls back to the current user, and if there is
     * none an empty map is returned.
     */
    public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception {
        if(loggedUserID == null){
            loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        }
        if(loggedUserID == null){
            return new HashMap();
        }
        Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID);
        // A siteID outside the user's sites is added with its name so an existing value can still
        // be shown. This changes the map returned by getUserSites.
        if(siteID != null && hash.get(siteID) == null){
            hash.put(siteID, SDUtil.getSiteName(siteID, null));
        }
        logger.log(Level.FINE, " SiteDefinition : "+hash);
        return hash;
    }



    /***************************************************************************/
    /**
     * ******************************GETTER APIS *********************************
     */


    public Long getDefaultStatus() throws Exception {
        // On a cache miss the defaults are loaded once and read again. If they are still missing,
        // null is returned. The other default getters below follow the same pattern.
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            this.initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQSTATUS");
            }

        } else {
            defaultValue = (Long) defaultRow.get("REQSTATUS");
        }
        return defaultValue;
    }

    public Long getDefaultPriority() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            this.initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQPRIORITY");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQPRIORITY");
        }
        return defaultValue;
    }

    public Long getDefaultCategory() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            this.initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQCATEGORY");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQCATEGORY");
        }
        return defaultValue;
    }

    public Long getDefaultLevel() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            this.initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQLEVEL");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQLEVEL");
        }
        return defaultValue;
    }

    public Long getDefaultMode() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;

        if (defaultRow == null) {
            this.initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQMODE");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQMODE");
        }
        return defaultValue;
    }

    public Long getDefaultGroup() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            this.initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", dcvTabNames, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQGROUP");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQGROUP");
        }
        return defaultValue;
    }
	public Long getDefaultImpact()
	{
		Long defImpact = null;
		// The ITIL defaults are kept as strings. new Long throws NumberFormatException if the
		// value is missing or not a number.
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
		if (defItilMap == null) {
            this.initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
            if (defItilMap != null) {
               defImpact = new Long((String)defItilMap.get("DefaultImpactValue"));
            }
        }
		else
		{
			defImpact = new Long((String)defItilMap.get("DefaultImpactValue"));
		}
		return defImpact;
	}

	public Long getDefaultUrency()
	{
		Long defUrgency = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
		if (defItilMap == null) {
            this.initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
            if (defItilMap != null) {
               defUrgency = new Long((String)defItilMap.get("DefaultUrgencyValue"));
            }
        }
		else
		{
			defUrgency = new Long((String)defItilMap.get("DefaultUrgencyValue"));
		}
		return defUrgency;
	}
	public Long getDefaultReqType(){
		Long defReqType = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
		if (defItilMap == null) {
            this.initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", defItiltableList, true);
            if (defItilMap != null) {
               defReqType = new Long((String)defItilMap.get("DefaultRequestTypeValue"));
            }
        }
		else
		{
			defReqType = new Long((String)defItilMap.get("DefaultRequestTypeValue"));
		}
		return defReqType;
	}
	public Hashtable getDaysOfOperation(Long siteId) throws Exception {
        Map daysOfOperation  = com.adventnet.servicedesk.setup.action.OperHoursDefAction.getOperData(siteId);
        logger.log(Level.FINE, " DaysOfOperation is : "+daysOfOperation);
        // Hashtable rejects null keys and values, so a null entry in the operating-hours map makes
        // this throw.
        return new Hashtable(daysOfOperation);
	}

    /**
     * fileVector must hold the content map (name to byte[]) at index 0 and the size map (name to
     * Integer) at index 1. Files go under a path relative to "..", in a folder per creation month
     * and work order.
     */
    public void storeAttachments(java.util.Vector fileNamesVec, java.util.Vector fileVector, Long crTime, Long woID, Long userID) throws Exception {
        FileOutputStream fos = null;		//To write to the file
        int c = 0;		//To find the length of the file
        int br = 0;
        int px = 0;
        byte[] bufr = null;		//To read the file into byte array
        String attachments = null;
        String attSize = null;
        Hashtable fileHash = (Hashtable) fileVector.get(0);
        Hashtable fileSizeHash = (Hashtable) fileVector.get(1);
        Date dt = new Date(crTime.longValue());
        logger.log(Level.FINE, "WOUTIL : dt : "+dt);
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
        String date = sd.format(dt);
        logger.log(Level.FINE, "WOUTIL : date : "+date);
        String appHome = ".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+woID.toString();
        logger.log(Level.FINE, "WOUTIL : appHome : "+appHome);
        File appHomeDir = new File(appHome);
        appHomeDir.mkdirs();
        for (px = 0; px < fileNamesVec.size(); px++) {
            logger.log(Level.FINE, "WOUTIL : px : "+px);
            fos = null;		//To write to the file
            String fileName = (String) fileNamesVec.elementAt(px);
            logger.log(Level.FINE, "WOUTIL : fileName : "+fileName);
            try {
                // Commas are dropped, not replaced, because names and sizes are stored as
                // comma-joined lists. The lookups below use the stripped name, so a name that
                // contained a comma is only found if the maps use the stripped form too.
                fileName = fileName.replaceAll(",","");
                checkWithinFolder(appHomeDir, fileName);
                fos = new FileOutputStream(appHome + File.separator + fileName);
                c = 0;		//To find the length of the file
                br = 0;
                bufr = null;
                bufr = (byte[]) fileHash.get(fileName);
                // The recorded size comes from fileSizeHash, not from the length of the byte
                // array.
                br = ((Integer)fileSizeHash.get(fileName)).intValue();
                fos.write(bufr);

                if (attachments != null) {
                    attachments = attachments + "," + fileName;
                } else {
                    attachments = fileName;
                }
                if (attSize != null) {
                    attSize = attSize + "," + (new Integer(br)).toString();
                } else {
                    attSize = (new Integer(br)).toString();
                }
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    fos.close();
                }

            }
        }

        // If no file was written, attachments and attSize are still null here.
        AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", userID, woID, crTime.longValue());
        HdAttachmentUtil.getInstance().updateWOAttachments(new Long(woID.longValue()));
    }

    public Hashtable storeAttachments(java.util.Vector fileNamesVec, java.util.Hashtable fileHash, Long crTime, Long woID, Long userID) throws Exception {
    	return storeAttachments(fileNamesVec, fileHash, crTime, woID, userID, "Request");
    }
    public Hashtable storeAttachments(java.util.Vector fileNamesVec, java.util.Hashtable fileHash, Long crTime, Long modID, Long userID, String module) throws Exception {
        FileOutputStream fos = null;		//To write to the file
        BufferedInputStream bis = null;
        int c = 0;		//To find the length of the file
        int br = 0;
        int px = 0;
        byte[] bufr =  new byte[buf_len];		//To read the file into byte array
        String attachments = null;
        String attSize = null;
        if(module == null || module.equals("")){
            module = "Request";
        }
        logger.log(Level.FINE, "module : "+module);
        Date dt = new Date(crTime.longValue());
        logger.log(Level.FINE, "WOUTIL : dt : "+dt);
        // Locale.US keeps the English three-letter month abbreviation whatever the server locale
        // is, so the same folder name is built for a given month, for example "Jan" followed by
        // the four-digit year.
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
        String date = sd.format(dt);
        logger.log(Level.FINE, "WOUTIL : date : "+date);
        String appHome = null;
        String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
        // Conversation attachments are grouped by the folder name derived from modID instead of by
        // the creation month.
        if(module.equals("Conversation")){
            appHome = attachmentPathHome+File.separator+"fileAttachments"+File.separator+module+File.separator
            +AttachmentUtil.getInstance().getFolderNameForID(modID)+File.separator+modID.toString();
        }
        else{
            appHome = attachmentPathHome+File.separator+"fileAttachments"+File.separator+module+File.separator+date+File.separator+modID.toString();
        }
        logger.log(Level.FINE, "WOUTIL : appHome : "+appHome);
        File appHomeDir = new File(appHome);
        appHomeDir.mkdirs();
        String strForReplace = ",";
        String replaceWith = "_";
        Object value = null;
        for (px = 0; px < fileNamesVec.size(); px++) {
            logger.log(Level.FINE, "WOUTIL : px : "+px);
            fos = null;		//To write to the file
            bis = null;
            String fileName = (String) fileNamesVec.elementAt(px);
            String fileNameNew = null;

            	// The stored names and sizes are joined with commas, so any comma in a name is
            	// turned into "_" to keep the two lists aligned.
            	if(fileName != null && fileName.contains(strForReplace)){
            	logger.log(Level.FINE, "WOUTIL : Inside fileName contains strForReplace");
            	fileNameNew  = fileName.replaceAll(strForReplace, replaceWith);
           	}
            try {
            	// Re-keys the caller's fileHash under the new name, so the caller sees the renamed
            	// key after this returns. If another entry already had that name, put replaces it.
            	if(fileNameNew !=null){
            	value = fileHash.get(fileName);
            	fileHash.remove(fileName);
                fileHash.put(fileNameNew,value);
                fileName = fileNameNew;
            	}
        		bis = (BufferedInputStream) fileHash.get(fileName);
                checkWithinFolder(appHomeDir, fileName);
                fos = new FileOutputStream(appHome + File.separator + fileName);
                c = 0;		//To find the length of the file
                br = 0;
                bufr = null;
                bufr = new byte[buf_len];
                // Copies in buf_len chunks until read returns -1. br sums the bytes actually
                // written, so the recorded size is the stored length.
                while((c=bis.read(bufr,0,buf_len)) != -1){
                	fos.write(bufr,0,c);
                	br = br + c;
                }

                if (attachments != null) {
                    attachments = attachments + "," + fileName;
                } else {
                    attachments = fileName;
                }
                if (attSize != null) {
                    attSize = attSize + "," + (new Integer(br)).toString();
                } else {
                    attSize = (new Integer(br)).toString();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                	bis.close();
                }
            }
        }

        AttachmentUtil.getInstance().addAttachments(attachments, attSize, module, userID, modID, crTime.longValue());
        // Only the Request and Conversation modules get their parent record's attachment info
        // refreshed.
        if(module.equals("Request")){
        HdAttachmentUtil.getInstance().updateWOAttachments(new Long(modID.longValue()));
        }
        if(module.equals("Conversation")){
            HdAttachmentUtil.getInstance().updateConversationAttachments(new Long(modID.longValue()));
            }
        logger.log(Level.FINE, "storeAttachments() attachmentName {0}, attachmentPath {1}, attachmentSize {2}", new Object[]{attachments, appHome, attSize});
        // SRC_PATH is always returned. ATTACHMENT_NAMES and ATTACHMENT_SIZES are present only when
        // at least one file was stored.
        Hashtable ht = new Hashtable();
        ht.put("SRC_PATH", appHome);
        if(attachments != null){
            ht.put("ATTACHMENT_NAMES", attachments);
        }
        if(attSize != null){
            ht.put("ATTACHMENT_SIZES", attSize);
        }
        return ht;
    }

    /**
     * Rejects any name that, once "..", links or separators are resolved, lands outside baseDir,
     * and throws IOException so the caller skips that one file. Comparing against basePath plus a
     * separator stops a sibling folder such as "123" plus "4" from passing as a prefix match, and
     * also rejects a name that resolves to baseDir itself.
     */
    private static void checkWithinFolder(File baseDir, String fileName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = new File(baseDir, fileName).getCanonicalPath();
        // Both sides are canonical paths, so a symbolic link or a ".." step is judged by where it
        // really points, not by how the name is spelled.
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Attachment name resolves outside its folder: " + fileName);
        }
    }

    /**
     * Gets the SLA information.
     * @param slaid id of the SLA definition
     * @return DataObject of the SLA definition, or null if slaid is null or the lookup fails
     */
    public DataObject getSLAInformation(Long slaid){
        DataObject slaDefDO = null;
        try{
            if(slaid != null){
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
                sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaid, 0));
                sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
                slaDefDO = DataAccessUtil.getInstance().get(sqi);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Unable to get SLA Def info for SLA "+slaid, e);
        }
        return slaDefDO;
    }
}
