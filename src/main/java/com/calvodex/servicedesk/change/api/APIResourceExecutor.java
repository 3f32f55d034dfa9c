/*
 * Parses the leading tokens of a request path into a resource name, an optional numeric id and an
 * optional named operation, and declares the four validate-and-act hooks for add, get, update and
 * delete. The constructor consumes tokens from the front of the caller's own list, so whatever
 * remains is what findAndInitializeResource later inspects. getIdForOperation then reconciles the
 * path id with an id list passed as parameters.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class APIResourceExecutor
{
    String  resourceName      = null;
    /**
     * This is the same list object the caller passed in, shrunk in place as the constructor
     * consumes tokens.
     */
    ArrayList<String> unconsumedTokens = null;
    /**
     * Set to true by getIdForOperation only when the single id came from the path.
     */
    Boolean singleReturn      = false;
    Long    id                = null;
    String  operation         = null;
    APIResourceExecutor parent;
    Long    parentId;
    
    public APIResourceExecutor(String resourceName,ArrayList<String> tokens,String[] properties) throws Exception
    {
        // The first token must equal resourceName. For example, with resourceName change and
        // tokens [change, 12], the name is removed and 12 becomes id, leaving the caller's list
        // empty.
        if(!resourceName.equals(tokens.get(0)))
        {
            throw new Exception("token does not match the particular resource name");
        }
        tokens.remove(0);
        this.resourceName = resourceName;
        this.unconsumedTokens = tokens;
        if(unconsumedTokens.size()>0)
        {
            String token = unconsumedTokens.get(0);
            try
            {
                // A numeric token becomes the id and is consumed. A non-numeric token leaves id
                // null and stays in the list.
                this.id = new Long(token);
                unconsumedTokens.remove(0);
            }
            catch (NumberFormatException e)
            {
                this.id = null;
            }
            // The next token is compared against properties only when no id was parsed. The first
            // case-insensitive match is removed and stored as operation, keeping the token's own
            // casing.
            if(this.id == null && unconsumedTokens.size()>0)
            {
                for(int i=0;i<properties.length;i++)
                {
                    if(unconsumedTokens.get(0).equalsIgnoreCase(properties[i]))
                    {
                        operation = unconsumedTokens.remove(0);
                        break;
                    }
                }
            }
        }
    }

    public abstract JSONObject validateAndUpdate(HashMap<String, Object> inputMap,ArrayList<Long> ids) throws ServiceDeskException, Exception;
    
    public abstract JSONObject validateAndAdd(HashMap<String, Object> inputMap) throws ServiceDeskException, Exception;
    
    public abstract JSONObject validateAndDelete(ArrayList<Long> ids) throws ServiceDeskException, Exception;
    
    public abstract JSONObject validateAndGet(ArrayList<Long> ids) throws ServiceDeskException, Exception;
    
    protected APIResourceExecutor findAndInitializeResource() throws ServiceDeskException
    {
        // A leftover token with no parsed id makes the path unusable. Otherwise this base form
        // returns null.
        if(unconsumedTokens.size()>0 && id == null)
        {
            throw new ServiceDeskException("Bad URL");
        }
        return null;
    }

    protected final ArrayList<Long> getIdForOperation(ArrayList<Long> idParams) throws ServiceDeskException
    {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Only one source of ids is allowed, and having both is rejected. Having neither returns
        // null. A path id of 7 with no idParams gives [7] and sets singleReturn.
        if(id != null && idParams != null)
        {
            throw new ServiceDeskException("Bad URL");
        }
        if(id != null && idParams == null)
        {
            singleReturn = true;
            ids.add(id);
        }
        else if(idParams != null && id == null)
        {
            ids.addAll(idParams);
        }
        else
        {
            return null;
        }
        return ids;
    }
}
