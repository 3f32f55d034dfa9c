/*
 * Adds a referring_accounts operation to the site handler, which lists the accounts mapped to the
 * sites a given site refers to. The request's entity id picks the site, and 0 is passed on as
 * null. Accounts are fetched by joining AccountDefinition to AccountSiteMapping on the referring
 * site ids, with paging, sorting and a name search taken from the list info. Errors, including the
 * 4001 and 4007 raised for a missing site id or input, are turned into failure messages in the
 * response rather than thrown.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Like;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteEntityHandler extends SiteEntityHandler
{
    private static Logger logger = Logger.getLogger(MSPSiteEntityHandler.class.getName());
    
	
	public MSPSiteEntityHandler(Entity entity)
	{
		super(entity);
	}

	// Override to register action for getReferringAccounts
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		// Only referring_accounts is handled here; every other convenience operation goes on to
		// the site handler unchanged.
		String operation = apiRequest.convenienceOperationName;
		if ("referring_accounts".equals(operation))  // No I18m
		{
			return getReferringAccounts(apiRequest);
		}
			
		return super.handleOperation(apiRequest);
	}

	// Get Referring accounts for site
	private APIResult getReferringAccounts(APIRequest apiRequest)
	{
			EntityMessages em = new EntityMessages();
      EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("referring_accounts");
      // Any exception from building the array is logged and added as a failure message, and an
      // APIResult is still returned.
      try{
    	  er.setData(getReferringAccountsArray(apiRequest));
    	  er.addMessages(em);
      }
      catch(Exception ex){
              em.addFailure(ex);
              er.addMessages(em);
              logger.log(Level.SEVERE, ex.getMessage(),ex);
      }
		   return new APIResult(er);
	}
	
	// Get Referring accounts array
	private JSONObject[] getReferringAccountsArray(APIRequest apiRequest) throws Exception
  {   
      	// A null entity id skips everything below and ends in error 4007.
      	Long siteId = apiRequest.entityId;
      	List<JSONObject> outputList=new ArrayList<JSONObject>();
		if(siteId != null)
	    {
	    	JSONObject inputJSON = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;

	        // JSONObject.NULL.equals treats a Java null as equal to NULL, so both a missing input
	        // and a JSON null input lead to error 4001.
	        if( !JSONObject.NULL.equals(inputJSON) )
	        {
	            // Site id 0 is sent to getSitesForConfig as null.
	            if(siteId.longValue() == 0)
	            {
	            	siteId = null;
	            }
	            ArrayList sites = SiteUtil.getInstance().getSitesForConfig(5, "refer", siteId);
			    SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
			    // The INNER JOIN drops accounts with no site mapping. The ACCOUNTID on the mapping
			    // matches ORG_ID on the account.
			    query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, Join.INNER_JOIN)); // No I18N
	              
			    query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
			    query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
			    query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
			    // The site list is the outcome of getSitesForConfig with config 5 and "refer"; its
			    // ids become the IN list for SITEID.
			    query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), sites.toArray(),QueryConstants.IN));
			    
			    
			    
		        ListInfo listInfo = apiRequest.inputData.getListInfo();
                if(listInfo != null)
                {
					// Paging defaults: no row count means 10, and no start index means 1. For
					// example, start_index 11 with no row_count gives Range(11, 10).
					Integer row_count  = listInfo.getRowCount();
	            	if(row_count==null){
		                row_count=10;
		            }
		            Integer start_index = listInfo.getStartIndex();
		            if(start_index == null){
		            	start_index=1;
		            }
		            query.setRange(new Range( start_index,  row_count));
                    String sort_field = listInfo.getSortField();
                    // Only "id" and "name" give a sort, always ascending. Any other sort field
                    // leaves the database order.
                    if(sort_field!=null && !sort_field.equals("") && (sort_field.equals("id")|| sort_field.equals("name") ))
                    {
                      if(sort_field.equals("name")){
                          query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
                      }
                      else{
                          query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_ID"), true));
                      }
                    }
			            
                    Rule searchRule =listInfo.getSearchRule();
  					if(searchRule!=null)
  					{
  						// Only the first expression of the search rule is read, and it is cast to
  						// Like. The right operand's string form is used as the search text.
  						Like searchCondition = (Like)searchRule.getExpressions().get(0);
  						String searchValue =  searchCondition.getRightOperand().toString();
	                    if(searchValue!=null && !("").equals(searchValue))
	                    {
	                      // keep the site restriction while searching by name
	                      query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), searchValue, QueryConstants.CONTAINS, false)));
	                    }
  					}
				}
                else
                {
                	// With no list info at all, the first 10 accounts are returned.
                	query.setRange(new Range( 1,  10));
                }
			    
                DataObject dobj = DataAccessUtil.getInstance().get(query);
                        
		        // An empty or absent result yields an empty array, not an error.
		        if(dobj != null && !dobj.isEmpty() && dobj.containsTable("AccountDefinition"))
		        {
		        	Iterator rows = dobj.getRows("AccountDefinition");  
			        while(rows.hasNext())
		            {
		            	Row accRow = (Row) rows.next();

		            	JSONObject json = new JSONObject();
			            // Both id and name are sent as strings, so the numeric ORG_ID reaches the
			            // client in string form.
			            json.put("id", accRow.get("ORG_ID").toString());
			        	json.put("name", accRow.get("ORG_NAME").toString());
			            outputList.add(json);
		            }
		        }
		            
	            return outputList.toArray(new JSONObject[outputList.size()]);
	        }
	        else
	        {
	            throw new SDPAPIException(4001);
	        }
	    }
        
	    throw new SDPAPIException(4007);
	}
}
