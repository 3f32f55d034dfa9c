package com.adventnet.servicedesk.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by problems and changes: search criteria, site restriction criteria and checks,
 * site-filtered asset lookup and request parameter copying.
 */
public class ProblemAndChangeUtil{
    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
    
    private DataAccessUtil dataAcc = null;
    
    //search module related method

    /**
     * Builds the search criteria for PROBLEM and CHANGE: the search string is
     * matched (case-insensitively, as a wildcard pattern) against the labels and
     * values of the related tables, and additionally against the id when the
     * search string is numeric.
     * 
     * Module attribute is used to differanciate a PROBLEM and CHANGE.
     * For search In Problems it uses Problem,ProblemOrginator, ProblemOwner,
     * ProblemResolution, PriorityDefinition, StatusDefinition as many tables.
     * For search In Change it uses ChangeDetails,ChangeOriginator, ChangeOwner,
     * ChangeResolution, PriorityDefinition, ApprovalStatusDefinition as many tables. 
     * 
     * @param module "Problem" or "Change"
     * @param searchStr text to search for
     * @return the combined criteria
     */
    public Criteria getSearchCriteria(String module,String searchStr)
    {

        Criteria idCrit = null;
        Criteria categoryCrit = null;
        Criteria priorityCrit = null;
        Criteria originatorCrit  = null;
        Criteria ownerCrit = null;
        Criteria statusCrit = null;
        Criteria typeOrWorkaroundCrit = null;
        Criteria resolutionCrit = null;
        Criteria impactCrit = null;
        Criteria itemCrit = null;
        Criteria titleCrit = null;
        Criteria descriptionCrit = null;
        Criteria subCategoryCrit = null;
        Criteria urgencyCrit = null;
        Criteria udfChar1Crit = null;
        Criteria udfChar2Crit = null;
        Criteria udfChar3Crit = null;
        Criteria udfChar4Crit = null;
        Criteria udfChar5Crit = null;
        Criteria udfChar6Crit = null;
        Criteria udfChar7Crit = null;
        Criteria udfChar8Crit = null;
        Criteria udfChar9Crit = null;
        Criteria udfChar10Crit = null;
        Criteria udfChar11Crit = null;
        Criteria udfChar12Crit = null;
        Criteria changeTypeCrit = null;
        Criteria changeImpactCrit = null;
        Criteria stageCrit = null;
        Criteria rolloutPlanCrit = null;
        Criteria backoutPlanCrit = null;
        Criteria checklistCrit = null;
        Criteria reviewCrit = null;
        Criteria impactDescCrit = null;
        Criteria templateCrit = null;
        Criteria workflowCrit = null;
        Criteria orgCrit = null;
        Criteria stageDisplayCrit = null;
        Criteria statusDisplayCrit = null;
        Criteria riskCrit = null;
        Criteria managerCrit = null;
        Criteria queueCrit = null;
        
        String mainTable = "Problem";
        String mainColumn = "PROBLEMID";
        String udfTable = "Problem_Fields";
        String impactAlias = "IMPACTNAME";
        String itemAlias = "ITEMNAME";
        String subCatAlias = "SUBCATEGORYNAME";
        String resolutionTable = "ProblemResolution";
        
        // Any module other than "Change" keeps the Problem table names. A null module throws here.
        if(module.equals("Change"))
        {
            mainTable = "ChangeDetails";
            mainColumn = "CHANGEID";
            udfTable = "Change_Fields";
            impactAlias = "IMPACT";
            itemAlias = "ITEM";
            subCatAlias = "SUBCATEGORY";
            resolutionTable = "ChangeResolution";
        }
        
        try{
            //Checking for the search string is Numeric or not( Problem and change Id could be numeric).
            Long problemId = new Long(searchStr);
            idCrit = new Criteria(Column.getColumn(mainTable,mainColumn),problemId,0);
        }catch(Exception nume) {
            logger.log(Level.INFO,"Search is not numeric. {0}",searchStr);
        }
        
        // The term is wrapped for a contains-style wildcard match, e.g. "mail" becomes "*mail*".
        // The id match above uses the unwrapped value.
        searchStr = "*"+searchStr+"*";
        // Only the exact value "Problem" takes the problem branch. Every other module gets the
        // change-specific criteria.
        if(module.equals("Problem"))
        {
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), searchStr, 2,false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), searchStr, 2,false);
            originatorCrit = new Criteria(Column.getColumn("ProblemOriginator", "FIRST_NAME", "ORIGINATORNAME"), searchStr, 2,false);
            ownerCrit = new Criteria(Column.getColumn("ProblemOwner", "FIRST_NAME", "OWNERNAME"), searchStr, 2,false);
            statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), searchStr, 2,false);
            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ProblemResolution", "WORKAROUND"), searchStr, 2,false);
        }
        else // searching in change
        {
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME", "CATEGORY"), searchStr, 2,false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME", "PRIORITY"), searchStr, 2,false);
            originatorCrit = new Criteria(Column.getColumn("ChangeOriginator", "FIRST_NAME", "INITIATOR"), searchStr, 2,false);
            ownerCrit = new Criteria(Column.getColumn("ChangeOwner", "FIRST_NAME", "TECHNICIAN"), searchStr, 2,false);
            statusCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME","APPR_STATUS"), searchStr, 2,false);
            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME","CHANGETYPE"), searchStr, 2,false);
            changeTypeCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME","CHANGETYPE"), searchStr, 2,false);
            changeImpactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME","IMPACT"), searchStr, 2,false);
            stageCrit = new Criteria(Column.getColumn("StageDefinition", "NAME","STAGE"), searchStr, 2,false);
            rolloutPlanCrit = new Criteria(Column.getColumn(resolutionTable, "ROLLOUTPLAN"), searchStr, 2,false);
            backoutPlanCrit = new Criteria(Column.getColumn(resolutionTable, "BACKOUTPLAN"), searchStr, 2,false);
            checklistCrit = new Criteria(Column.getColumn(resolutionTable, "CHECKLIST"), searchStr, 2,false);
            reviewCrit = new Criteria(Column.getColumn(resolutionTable, "REVIEW"), searchStr, 2,false);
            impactDescCrit = new Criteria(Column.getColumn(resolutionTable, "IMPACTDESC"), searchStr, 2,false);
            templateCrit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), searchStr, 2,false);
            workflowCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "NAME"), searchStr, 2,false);
            orgCrit = new Criteria(Column.getColumn("AaaOrg", "NAME"), searchStr, 2,false);
            stageDisplayCrit = new Criteria(Column.getColumn("Change_StageDefinition", "DISPLAYNAME"), searchStr, 2,false);
            statusDisplayCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"), searchStr, 2,false);
            riskCrit = new Criteria(Column.getColumn("RiskDefinition", "NAME"), searchStr, 2,false);
            managerCrit = new Criteria(Column.getColumn("ChangeManager", "FIRST_NAME"), searchStr, 2,false);
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QueueName"), searchStr, 2,false);
        }
        // These criteria apply to both modules. They take their table names and aliases from the
        // values chosen above.
        resolutionCrit = new Criteria(Column.getColumn(resolutionTable, "RESOLUTION"), searchStr, 2,false);
        impactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME",impactAlias), searchStr, 2,false);
        itemCrit = new Criteria(Column.getColumn("ItemDefinition", "NAME",itemAlias), searchStr, 2,false);
        titleCrit = new Criteria(Column.getColumn(mainTable, "TITLE"), searchStr, 2,false);
        descriptionCrit = new Criteria(Column.getColumn(mainTable, "DESCRIPTION"), searchStr, 2,false);
        subCategoryCrit = new Criteria(Column.getColumn("SubCategoryDefinition", "NAME",subCatAlias), searchStr, 2,false);
        urgencyCrit = new Criteria(Column.getColumn("UrgencyDefinition", "NAME","URGENCY"), searchStr, 2,false);
        udfChar1Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR1"), searchStr, 2,false);
        udfChar2Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR2"), searchStr, 2,false);
        udfChar3Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR3"), searchStr, 2,false);
        udfChar4Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR4"), searchStr, 2,false);
        udfChar5Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR5"), searchStr, 2,false);
        udfChar6Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR6"), searchStr, 2,false);
        udfChar7Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR7"), searchStr, 2,false);
        udfChar8Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR8"), searchStr, 2,false);
        udfChar9Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR9"), searchStr, 2,false);
        udfChar10Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR10"), searchStr, 2,false);
        udfChar11Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR11"), searchStr, 2,false);
        udfChar12Crit = new Criteria(Column.getColumn(udfTable, "UDF_CHAR12"), searchStr, 2,false);
        
        //Finding the collective criteria.
        Criteria theCrit = categoryCrit;
            // All criteria are joined with OR, so a record matches if any single field contains
            // the term.
            theCrit = theCrit.or(priorityCrit);
            theCrit = theCrit.or(originatorCrit);
            theCrit = theCrit.or(ownerCrit);
            theCrit = theCrit.or(statusCrit); 
            theCrit = theCrit.or(typeOrWorkaroundCrit);
            theCrit = theCrit.or(resolutionCrit);
            theCrit = theCrit.or(impactCrit);
            theCrit = theCrit.or(itemCrit);
            theCrit = theCrit.or(titleCrit);
            theCrit = theCrit.or(descriptionCrit);
            theCrit = theCrit.or(subCategoryCrit);
            theCrit = theCrit.or(urgencyCrit);
            theCrit = theCrit.or(udfChar1Crit);  
            theCrit = theCrit.or(udfChar2Crit);
            theCrit = theCrit.or(udfChar3Crit);
            theCrit = theCrit.or(udfChar4Crit);
            theCrit = theCrit.or(udfChar5Crit);
            theCrit = theCrit.or(udfChar6Crit);
            theCrit = theCrit.or(udfChar7Crit);
            theCrit = theCrit.or(udfChar8Crit);
            theCrit = theCrit.or(udfChar9Crit);
            theCrit = theCrit.or(udfChar10Crit);
            theCrit = theCrit.or(udfChar11Crit);
            theCrit = theCrit.or(udfChar12Crit);
            // Change searches are widened with the change-only fields. These criteria stay null
            // for problems and must not be ORed in then.
            if(module.equals("Change"))
            {
                theCrit = theCrit.or(changeTypeCrit);
                theCrit = theCrit.or(changeImpactCrit);
                theCrit = theCrit.or(stageCrit);
                theCrit = theCrit.or(rolloutPlanCrit);
                theCrit = theCrit.or(backoutPlanCrit);
                theCrit = theCrit.or(checklistCrit);
                theCrit = theCrit.or(reviewCrit);
                theCrit = theCrit.or(impactDescCrit);
                theCrit = theCrit.or(templateCrit);
                theCrit = theCrit.or(workflowCrit);
                theCrit = theCrit.or(orgCrit);
                theCrit = theCrit.or(stageDisplayCrit);
                theCrit = theCrit.or(statusDisplayCrit);
                theCrit = theCrit.or(riskCrit);
                theCrit = theCrit.or(managerCrit);
                theCrit = theCrit.or(queueCrit);
            }
            
            // The id match is added last and only when the search string was numeric.
            if(idCrit != null)
            {
                theCrit = theCrit.or(idCrit);
            }
           
            return theCrit;
    }
    
    /**
     * Replaces every non-breaking space character (code 160) with "&nbsp;"
     * @param desc - String to be parsed
     * @return String - parsed string
     * @throws Exception
     */
    public String getModifiedDescription(String desc)throws Exception
       {
           int length = desc.length();
           StringBuffer buffer = new StringBuffer();
           for(int i=0;i<length; i++)
           {
               char ch = desc.charAt(i);
               int num = ch;
               if(num == 160)
               {
                   buffer.append("&nbsp;");
               }
               else
               {
                   buffer.append(ch);
               }
           }
           return buffer.toString();
       }
   

    
    /*
	 * If site details has to be considered, use this function to get the
	 * site restriction criteria on the SITEID column of the given table alias
	 * for the given operator ("IN" or "NOT_IN"). Returns null when no
	 * restriction applies.
	 */
	 
	public  Criteria getSiteRestrictionCritWithOper(Long userID, String tableAlias, String oper) throws Exception
	{
                Credential cred = AuthenticationUtil.getUserCredential();
                // Site restriction applies only when a credential exists, the user is not SDAdmin,
                // sites are enabled and the user holds "Restrict site access". In every other case
                // null is returned, and callers treat null as "no restriction".
                if ( cred  == null || (cred != null && (cred.containsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isSiteEnabled() || !cred.containsRole("Restrict site access")))){
                        return null;
                }
                Object nullObj = null;
                cred.getRoles();
                
                Criteria siteCriteria=null;
                Criteria noSiteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);

                
                // Handle pre-defined technician roles
                if (cred.containsRole("ViewAssociatedSiteData")){
                    Vector v = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                    // Vector.remove(Object) drops only the first null entry from the user's site
                    // list. The array below is sized after that removal, so each remaining element
                    // is cast to Long.
                    v.remove(nullObj);
                    long[] siteIds = new long[v.size()];
                    for(int i=0;i<v.size();i++){
                        siteIds[i] = ((Long)v.elementAt(i)).longValue();	
                    }
                    // An empty site list adds no criteria here. The result then depends only on
                    // the "ViewRequestsNotInAnySite" role below, and stays null without it.
                    if (v.size()!= 0){
                        if(oper != null && "IN".equals(oper))
                        {
                            siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 8);
                        }
                        else if("NOT_IN".equals(oper))
                        {
                            siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 9);
                            // For NOT_IN, rows with no site are matched as well as rows outside
                            // the user's sites.
                            siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));
                        }
                    }
                }
                // If oper is neither "IN" nor "NOT_IN", neither block assigns anything, so the
                // method returns null.
                if (cred.containsRole("ViewRequestsNotInAnySite")){
                    if(siteCriteria!=null){
                        if(oper != null && "IN".equals(oper)) //IN operator
                        {
                            siteCriteria = siteCriteria.or(noSiteCrit);
                        }
                        else if("NOT_IN".equals(oper)) //NOT IN operator
                        {
                            // With this role, NOT_IN drops the no-site rows again by requiring a
                            // non-null SITEID. For IN, the no-site rows are added instead.
                            siteCriteria = siteCriteria.and(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1));
                        }
                    }
                    else{
                        if(oper != null && "IN".equals(oper)) //IN operator
                        {
                            siteCriteria = noSiteCrit;
                        }
                        else if("NOT_IN".equals(oper)) //NOT IN operator
                        {
                            siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1);
                        }
                    }
                }
                logger.log(Level.INFO,"siteCriteria >> " + siteCriteria);
                return siteCriteria;
                
	}
	
	/**
	 * Shorthand for the IN form: it matches rows inside the user's sites, plus no-site rows when
	 * the user has that role.
	 */
	public  Criteria getSiteRestrictionCriteria(Long userID, String tableAlias) throws Exception{
            return getSiteRestrictionCritWithOper(userID, tableAlias, "IN");
	}
        
	public String getSiteDetails(String itemId, String tableAlias) throws Exception {
		// Returns null when sites are disabled, otherwise the record's site id as a string, or
		// null if it has no site.
		if (!ServiceDeskUtil.getInstance().isSiteEnabled())
			return null;
		ArrayList siteGroupList = getSiteAndGroupDetails(itemId, tableAlias);
		return (String) siteGroupList.get(0);
	}
        
        public ArrayList getSiteAndGroupDetails(String itemId, String tableAlias) throws Exception {
            // The list always holds exactly two entries: the site id string at index 0 and the
            // group id string at index 1. Either entry may be null.
            ArrayList siteGroupList = new ArrayList(2);
            String site = null;
            String group = null;
            Criteria crit = null;
            DataObject dataObject =null;
            
            if (tableAlias != null && tableAlias.equals("ChangeDetails"))
		dataObject = CMSubmission.getInstance().getChangeDetailsTable(Long.valueOf(itemId));
            else if (tableAlias != null && tableAlias.equals("Problem")) {
		crit = new Criteria(Column.getColumn(tableAlias, "PROBLEMID"), itemId, 0);
                dataObject = DataAccessUtil.getInstance().get(tableAlias, crit);
            }
            // The alias must be "ChangeDetails" or "Problem"; for any other value no DataObject is
            // loaded. For a change, itemId must parse as a Long.
            Row row = dataObject.getRow(tableAlias);
                    
            /*SITE ID*/
            Long siteID = (Long)row.get("SITEID");
            if(siteID != null)
                site = siteID.toString();
            siteGroupList.add(site);
            Long groupID = null;
           
            /*GROUP ID*/
            if (tableAlias != null && tableAlias.equals("ChangeDetails")){
               groupID = (Long)row.get("GROUPID");
            }
            if(groupID != null)
                group = groupID.toString();
            siteGroupList.add(group);
            return siteGroupList;
        }
        
        /*
        * Returns a Vector of the ids of the existing assets of the problem or change
        * that fall within the technician's site restriction.
        * id - problem or change id
        * module - "Problem" or otherwise change
        */ 
	   public Vector getSiteAssetsForTech(Long id, String module ,String oper) throws Exception {
       	    
	   Vector assetVec = new Vector();
       	    String baseTable= "ChangeDetails" ;
       	    String assetTable = "ChangeToAsset";
       	    String baseColumn = "CHANGEID";
       	    
       	   if(module != null && module.equals("Problem")){
       		    baseTable = "Problem";
       		    assetTable = "ProblemToAsset";
       		    baseColumn = "PROBLEMID";
       	    }           
       	    // Joins the problem or change to its assets and then to each asset's ResourceLocation.
       	    // This lets the site criteria filter on the asset's SITEID.
       	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
      	    Join assetJoin = new Join(baseTable, assetTable, new String[]{baseColumn}, new String[]{baseColumn},1);
      	    sql.addJoin(assetJoin);
       	    Join resLocation=new Join(assetTable,"ResourceLocation",new String[]{"ASSETID"},new String[]{"RESOURCEID"},1);
       	    sql.addJoin(resLocation);
       	    sql.addSelectColumn(Column.getColumn(assetTable,"*"));
       	    sql.addSelectColumn(Column.getColumn(baseTable,"*"));
       	    sql.addSelectColumn(Column.getColumn("ResourceLocation","*"));
       	    Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn), id, 0);
       	    Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
       	    // The restriction is computed for the logged-in user against ResourceLocation, not
       	    // against the problem or change itself.
       	    Criteria siteCrit = getSiteRestrictionCritWithOper(loggedUser, "ResourceLocation", oper);
                // Without a restriction nothing can lie outside the user's sites, so NOT_IN yields
                // an empty list. IN with no restriction, by contrast, returns every asset of the
                // record.
                if(siteCrit==null && "NOT_IN".equals(oper))
                {
                    return assetVec;
                }
                if ( crit != null && siteCrit != null)
                {
                    crit = crit.and(siteCrit);
                }
       	    sql.setCriteria(crit);
       	    
       	    DataObject dataObject = DataAccessUtil.getInstance().get(sql);
       	    if (dataObject.containsTable(assetTable)) {
       	    		Iterator iter = dataObject.getRows(assetTable);
       	    		while (iter.hasNext()) {
       	    			Row assetRow = (Row)iter.next();
       	    			
       	    			// The asset id is converted through its string form before the name
       	    			// lookup. The Vector, however, stores the original Long value.
       	    			String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
       	    			// Only assets whose name can be resolved are returned.
       	    			if (assetName != null ) {
                                    assetVec.add((Long)assetRow.get("ASSETID"));
       	    			}
       	    		}
       	    	}
       	    
       	    return assetVec;
	   }
            
        /**
         * Same as the four-argument form, using the logged-in user and loading the record itself.
         */
        public boolean checkSiteRestriction(String tableAlias, Long id) throws Exception {
                return checkSiteRestriction(tableAlias, id, null, null);
        }

        /**
         * Same as the four-argument form, loading the record itself.
         */
        public boolean checkSiteRestriction(String tableAlias, Long id, Long userID) throws Exception {
           return checkSiteRestriction(tableAlias, id, userID, null);
        }
        
        /**
         * checkSiteRestriction
         * 
         * Used to check the logged-in user with the corresponding change/problem that
         * clicked/access by the logged-in user. 
         * 
         * 
         * @param tableAlias
         * @param id
         * @param userID
         * @param dObj
         * @return
         * @throws java.lang.Exception
         */
        public boolean checkSiteRestriction(String tableAlias, Long id, Long userID,DataObject dObj) throws Exception {
            // When no user is given, the logged-in credential's user is used. That credential must
            // then be present.
            if(userID == null){
                    Credential cred = AuthenticationUtil.getUserCredential();
                    userID = cred.getUserId();
            }
            Criteria siteCrit = null;
            Criteria crit = null;
             // A null or empty alias is denied outright rather than treated as unrestricted.
             if(tableAlias==null || tableAlias.isEmpty()) {
                 return false;
             }
             if(tableAlias!= null && "ChangeDetails".equals(tableAlias)){               
                 crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, 0);
                 siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
             }
             else if(tableAlias!= null && "Problem".equals(tableAlias)){
                 crit = new Criteria(Column.getColumn("Problem","PROBLEMID"),id,0);
                 siteCrit = getSiteRestrictionCriteria(userID, tableAlias);
             }
             // A null site criteria means the user is unrestricted, so access is allowed. This
             // also covers any tableAlias other than "ChangeDetails" or "Problem", since neither
             // branch sets siteCrit.
             if(siteCrit == null)
             {
                 return true;
             }
             crit = crit.and(siteCrit);
             Row siteRow = null;
             if(tableAlias.equals("ChangeDetails")){
                 // Change rows are matched against the combined id and site criteria in memory.
                 // The source is either the caller's DataObject or the change details held in the
                 // thread local.
                 if(dObj == null){
                     //For change, row will be in threadlocal so using threadlocal
                     DataObject chgDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(id); 
                     siteRow = chgDO.getRow(tableAlias, crit);
                 }
                 else{
                     siteRow = dObj.getRow(tableAlias, crit);
                 }
             }
             else{
                 DataObject newDO = dataAcc.get(tableAlias,crit);
                 siteRow  = newDO.getRow(tableAlias);
             }
             // The row is missing when the record falls outside the site criteria. Access is then
             // granted only if the id is among the change ids associated with the user. The
             // warning is logged even when that check succeeds.
             if ( siteRow == null )
             {
                 HashSet changeIds = ChangeManagementUtil.getInstance().getChangeIdsSetAssociatedWithUser(null);
                 Boolean isIdPresent = changeIds.contains(id);
                 logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Technician tried to view problem/change " + id
                         + ", but the same is not in the scope of his/her roles.");
                 return isIdPresent;
            }
            return true;
        }
    
    /*
     *  Copies the request parameters into a hashmap; the listed multi-valued
     *  parameters are stored as arrays
     */ 

    HashMap populateToHashMap(HttpServletRequest request) {
        HashMap keyVals = new HashMap();
        Enumeration en = request.getParameterNames();
        while(en.hasMoreElements()){
            String key = (String)en.nextElement();
            // These parameters can carry several values, so they are stored as String[]. All other
            // keys keep only their first value as a String, and callers must cast accordingly.
            if (key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted")){
                keyVals.put(key, request.getParameterValues(key));
            }
            else {
                keyVals.put(key, request.getParameter(key));
            }
        }
        return keyVals;
    }
    
}
