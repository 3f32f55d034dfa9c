/*
 * Connects external integration services to the help desk's Zia bot. It issues and checks HS256
 * JWTs per service, keeps one bot session per service and user, and reads, caches and rewrites
 * each service's configuration with its user map. One shared instance holds three in-memory maps
 * (tokens, bot session ids and cached service configs) that every caller sees.
 * Integration-specific work runs through the inherited handler lookup and reflective calls on the
 * handler class. Bot calls first ensure a session via isBotExists, then fetch its id, then let
 * getPresetBot repair the saved flow state before the bot answers.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.DynaBotOps;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.SignatureException;

import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaPluginUtil extends PluginHandler
{
	
	/**
	 * Single shared instance returned by getInstance; every map below is therefore shared by all
	 * callers of this class.
	 */
	private static final ZiaPluginUtil ZIAPLUGINUTIL = new ZiaPluginUtil();
	/**
	 * Service name to (Long user id to bot id); lookups elsewhere pass a Long, so entries only
	 * match when stored with a Long key.
	 */
	private Map<String, Map> serviceBotSessions = new HashMap<>();
    /**
     * Service name to (String user id to last issued token); issuing a new token for the same user
     * replaces the previous one, so the old token then fails isTokenValid.
     */
    private Map<String, Map> serviceAuthTokens = new HashMap<>();
    /**
     * Service name to its parsed configuration JSON, filled lazily by getServiceInfo and replaced
     * after each write.
     */
    private Map<String, Object> serviceDetails = new HashMap<>();

    private static Logger logger = Logger.getLogger(ZiaPluginUtil.class.getName());

	public static ZiaPluginUtil getInstance()
	{
		return ZIAPLUGINUTIL;
	}

	/**
	 * Builds a token whose only custom claim is field=userID, signed with the secret's bytes. A
	 * null validity means 3*60*1000 = 180000 ms, so the token expires three minutes after
	 * creation. The token is recorded under serviceName, holding the lock on serviceAuthTokens.
	 */
	public String createJwtToken(String userID, Long validity, String field, String secret, String serviceName)
	{
		if (validity == null)
		{
			validity = 3 * 60 * 1000L;
		}
		long expirationTimeMillis = System.currentTimeMillis() + validity;
		Date expirationDate = new Date(expirationTimeMillis);
		Map<String, Object> claims = new HashMap<>();
		claims.put(field, userID);
		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
		byte[] apiKeySecretBytes = secret.getBytes();
		Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());
		JwtBuilder jwtBuilder = Jwts.builder().setClaims(claims).setExpiration(expirationDate).signWith(signatureAlgorithm, signingKey);
		String token = jwtBuilder.compact();
		synchronized (serviceAuthTokens) {
		if (serviceAuthTokens.containsKey(serviceName)) {
            serviceAuthTokens.get(serviceName).put(userID, token);
        } else {
            HashMap tmp = new HashMap<>();
            tmp.put(userID, token);
            serviceAuthTokens.put(serviceName, tmp);
        }
		}
		return token;
	}

	/**
	 * Checks only whether the token is the currently stored value for some user of the service,
	 * not its signature or expiry. If the service has never had a token issued, it throws
	 * ExpiredJwtException instead of returning false.
	 */
	public Boolean isTokenValid(String serviceName, String token) {
        if (serviceAuthTokens.containsKey(serviceName)) {
            if (serviceAuthTokens.get(serviceName).containsValue(token)) {
                return true;
            } else {
                return false;
            }
        }
        throw new ExpiredJwtException(null, null, "Token Expired");
    }

	/**
	 * Verifies the token with an HS256 key made from signingKey's bytes and returns the named
	 * claim as text. A signature mismatch yields null; other parse failures such as expiry or
	 * malformed input propagate to the caller.
	 */
	public String getJwtData(String token, String field, String signingKey) 
	{
		try{
       	SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        byte[] apiKeySecretBytes = signingKey.getBytes();
        Key keySpec =  new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());
		String result = Jwts.parserBuilder().setSigningKey(keySpec).build().parseClaimsJws(token).getBody().get(field).toString();
		return result;
	}
	catch(SignatureException e){
		return null;
	}    
   }

   /**
    * Removes every user entry of the service whose value equals the token, and returns true only
    * when such an entry existed.
    */
   public Boolean revokeGeneratedJWTToken(String serviceName, String jwtToken) {
        if (serviceAuthTokens.containsKey(serviceName) && serviceAuthTokens.get(serviceName).containsValue(jwtToken)) {
            serviceAuthTokens.get(serviceName).values().removeIf(value -> jwtToken.equals(value));
            return true;
        }
        
        return false;
    }

	/**
	 * The bot id is the service name, an underscore and the user id, for example "svc" and 42 give
	 * "svc_42". The id is started and marked in bot memory before it is recorded. On BotException
	 * the method returns null, not false; callers here ignore the result and check getUserBotId
	 * for null instead.
	 */
	private Boolean createBotForUser(Long userID, String serviceName){
		try {
			Bot bot = ZiaBotUtil.getBot();
			DynamicBotOptions dynaOptions = new DynaBotOps();
			bot.setDynaOptions(dynaOptions);
			String botId = serviceName+"_"+userID.toString();
			bot.start(botId);
			bot.getMemory().save(botId, "ziabot_session_initiated", "true");
			synchronized (serviceBotSessions) {
			if(serviceBotSessions.containsKey(serviceName))
				serviceBotSessions.get(serviceName).put(userID, botId);
	        else
	        {
	            HashMap tmp = new HashMap<>();
	            tmp.put(userID, botId);
	            serviceBotSessions.put(serviceName, tmp);
	        }
			}
	        return true;
		} catch (BotException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Reuses an existing session and otherwise creates one, so after this call getUserBotId
	 * returns an id unless creation failed.
	 */
	private Boolean isBotExists(Long userID, String serviceName) throws BotException {
        if (serviceBotSessions.containsKey(serviceName)) {
            if (serviceBotSessions.get(serviceName).containsKey(userID)) {
                return true;
            } else
               return createBotForUser(userID, serviceName);
        } else {
            return createBotForUser(userID, serviceName);
        }
    }

	/**
	 * Saved state has the form "<flow bot id>:::<node id>"; null or "0" means no state. The node
	 * is kept only if the flow's node map knows that flow-qualified key.
	 */
	private Bot getPresetBot(String botId) {

        Bot bot = ZiaBotUtil.getBot();
		String nodeid = null;
		boolean isNodeAvailable = false;
		Map memMap = bot.getMemory().load(botId);
		if(bot.getState().getState(botId) != null && !"0".equals(bot.getState().getState(botId)))
		{
			nodeid = bot.getState().getState(botId).split(":::")[1];
			if(bot.getFlow().getBotNodes().containsKey(bot.getFlow().getBotId()+":::"+nodeid))
			{
				isNodeAvailable = true;
			}
		}

		// Fall back to the flow's start node when the saved state is missing or points to an unknown node
		if(!isNodeAvailable)
		{
			// Resetting the state here means the next answer starts from the flow's start node
			// instead of a stale one.
			nodeid = bot.getFlow().getStartNode();
			bot.getState().setState(botId, bot.getFlow().getBotId()+":::"+nodeid);
		}
		// Flags are cleared for the node actually used, in the current thread's helpdesk, before
		// fresh dynamic options are attached.
		ZiaBotUtil.clearFlagsInMemory(nodeid, memMap,MDHThreadLocal.getHelpdesk());
		DynamicBotOptions dynaOptions = new DynaBotOps();
		bot.setDynaOptions(dynaOptions);
		return bot;
    }

	private String getUserBotId(Long userID, String serviceName) {
        if (serviceBotSessions.containsKey(serviceName)) {
            if (serviceBotSessions.get(serviceName).containsKey(userID)) {
                return (String) serviceBotSessions.get(serviceName).get(userID);
            } 
        }
        return null;
    }

	private void clearBotSessions(String serviceName) {
        if (serviceBotSessions.containsKey(serviceName)) {
            serviceBotSessions.remove(serviceName);
        }
    }

	/**
	 * Linear scan over all services; returns the first service whose session map holds this bot
	 * id, or null when none does.
	 */
	public String isIntegrationServicebot(String botId) {
        for (Map.Entry<String,Map> service : serviceBotSessions.entrySet()) {
            if (service.getValue().containsValue(botId)) {
                return service.getKey();
            } 
        }
        return null;
    }
	
    /**
     * Asks the service's handler class for its row count through a reflective no-argument call.
     * Returns 0 for unknown bots, missing handlers or any failure.
     */
    public int getServiceRowCount(String botId){
		int rowCount =0;
    	String serviceName = isIntegrationServicebot(botId);
    	if(serviceName != null){
	    	try{
	    		JSONObject integrationObject = this.getHandler(serviceName);
				if(integrationObject!=null)
				{
					String className = integrationObject.getString("handler");
					String methodName = "getSelectRowCount";
					rowCount = (int)  this.invokeMethodByClassName(className, methodName,new Class[]{});
				}							
			}
			catch(Exception e){
				e.printStackTrace();
			}
    	return rowCount;
    	}
		return rowCount;
    }

	/**
	 * Falls back to the default helpdesk id when the mapped user has no selectedPortalID.
	 */
	public Long	getUserPortalId(Long userID,String serviceName)
	{
		JSONObject userObject = this.getUserObject(serviceName, userID.toString());
         return userObject.optLong("selectedPortalID",MDHSettings.getInstance().getDefaultHelpdeskId());
	}

	/**
	 * The configuration is read and written under the default helpdesk, and the caller's helpdesk
	 * is restored in finally even on failure. The cache is updated before the file is written, so
	 * the in-memory change stays even if the write fails.
	 */
	public void setUserPortalId(String serviceName, Long userID, Long portalID)
	{
		JSONObject userObject;
		JSONObject serviceInfo;
		String className;
		String methodName;
        String filename;
		Long current_portal = MDHThreadLocal.getHelpdesk();
		try 
		{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			userObject = this.getUserObject(serviceName, userID.toString());
			userObject.put("selectedPortalID", portalID);
			serviceInfo = this.getServiceInfo(serviceName);
			serviceInfo.getJSONObject("UserMap").put(userID.toString(), userObject);
			serviceDetails.put(serviceName, serviceInfo);
			JSONObject integrationObject = this.getHandler(serviceName);
			if(integrationObject!=null)
			{
				className = integrationObject.getString("handler");
				methodName = "getConfFilename";
				filename = (String) this.invokeMethodByClassName(className, methodName,new Class[]{});
				this.writeFile(serviceInfo, filename);
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(current_portal);
		}
		
	}

	/**
	 * On a cache miss the handler's getConfFilename names the file to read. The result is cached
	 * even when no handler exists, so an empty object then sticks until replaced. The cached
	 * object itself is returned, so callers that modify it change the cache directly.
	 */
	public JSONObject getServiceInfo(String servicename)
	{
    	String filename = "";
    	JSONObject serviceInfo = new JSONObject() ;
		if(serviceDetails.containsKey(servicename)){
			serviceInfo = (JSONObject) serviceDetails.get(servicename);
		}
		else{
			try{
				JSONObject integrationObject = this.getHandler(servicename);
				if(integrationObject!=null)
				{
					String className = integrationObject.getString("handler");
					String methodName = "getConfFilename";
					filename = (String) this.invokeMethodByClassName(className, methodName,new Class[]{});
					serviceInfo = this.readFile(filename);
				}
				serviceDetails.put(servicename,serviceInfo);						
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return serviceInfo;
    }
    
    /**
     * Expects a "UserMap" object in the service config; returns null when the user id key is
     * absent.
     */
    public JSONObject getUserObject(String serviceName, String sdpUserID) {
        JSONObject serviceObject = this.getServiceInfo(serviceName);
        JSONObject user_info = serviceObject.getJSONObject("UserMap");
        if (user_info.has(sdpUserID)) {
            return user_info.getJSONObject(sdpUserID);
        } else
           return null;
    }

    /**
     * Returns the first user whose value for key equals value. Order follows the JSON key
     * iteration, so with duplicates any matching user may be returned.
     */
    public JSONObject getUserObject(String serviceName, String key, String value) {
        JSONObject serviceObject = this.getServiceInfo(serviceName);
        JSONObject user_info = serviceObject.getJSONObject("UserMap");
        for (String id : user_info.keySet()) {
            JSONObject user = user_info.getJSONObject(id);
            if (user.has(key) && user.getString(key).equals(value)) {
                return user;
            }
        }
        return null;
    }

	/**
	 * Creates a mapping only for a help desk user not yet mapped. The record holds the external
	 * userID and objectID, the default portal and the help desk id. After persisting it, the
	 * handler's callbackOperations is told "mapSDPUser" with objectID and userID. Returns true
	 * once the record is added, even without a handler, and false when already mapped or on any
	 * exception.
	 */
	public Boolean mapSDPUser(String serviceName, JSONObject user, Long userID) throws Exception
	{
		try {
			JSONObject serviceInfo;
			String className;
			String methodName;
	        String filename;
			String objectID = user.optString("objectID");
			String appUserId = user.optString("userID", null);
			JSONObject userObject = this.getUserObject(serviceName,userID.toString());
			if(userObject==null){
				JSONObject userObj = new JSONObject().put("userID", appUserId).put("objectID", objectID).put("selectedPortalID", MDHSettings.getInstance().getDefaultHelpdeskId()).put("SDP_userID", userID.toString());
				serviceInfo = this.getServiceInfo(serviceName);
				serviceInfo.getJSONObject("UserMap").put(userID.toString(), userObj);
				JSONObject integrationObject = this.getHandler(serviceName);
				if(integrationObject!=null){
					className = integrationObject.getString("handler");
					methodName = "getConfFilename";
					filename = (String) this.invokeMethodByClassName(className, methodName,new Class[]{});
					this.writeFile(serviceInfo, filename);
					serviceDetails.put(serviceName, serviceInfo);
					String callbackmethod = "callbackOperations";
					Class<?>[] authParams = new Class[]{String.class,HashMap.class};
					HashMap params = new HashMap();
					params.put("objectID", objectID);
					params.put("userID", userID);
					this.invokeMethodByClassName(className, callbackmethod, authParams, "mapSDPUser", params);
				}
				else{
					logger.log(Level.INFO, "Integration Object not found for "+serviceName);
				}
				return true;
			}
			else
			logger.info("SDP User already mapped with "+serviceName);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	  return false;
	}

	/**
	 * Removes the user from the cached UserMap and persists it when a handler exists. Returns
	 * false only when the user was not mapped.
	 */
	public Boolean removeUserMapping(String serviceName, Long sdpUserID) throws Exception{
		JSONObject userObject = this.getUserObject(serviceName, sdpUserID.toString());
				if(userObject!=null){
					JSONObject serviceInfo = this.getServiceInfo(serviceName);
					serviceInfo.getJSONObject("UserMap").remove(sdpUserID.toString());
					JSONObject integrationObject = this.getHandler(serviceName);
					if(integrationObject!=null){
						String className = integrationObject.getString("handler");
						String methodName = "getConfFilename";
						String filename = (String) this.invokeMethodByClassName(className, methodName,new Class[]{});
						this.writeFile(serviceInfo, filename);
						serviceDetails.put(serviceName, serviceInfo);
					}
					else{
						logger.log(Level.INFO, "Integration Object not found for "+serviceName);
					}
					return true;
				}
				
			return false;
	}

	public String generateServiceSecretToken(String serviceName) throws Exception{
		// The key is 32 hex characters of a random UUID, then the service name and "$#", all
		// upper-cased before encryptValue. For example, "svc" gives 32 hex characters followed by
		// "SVC$#".
		String key = UUID.randomUUID().toString().replaceAll("-", "") + serviceName + "$#";
		key = encryptValue(key.toUpperCase());
		return key;
	}

	/**
	 * Runs under the user's selected portal and restores the caller's helpdesk afterwards.
	 * template_id is removed from the caller's valueObject and passed separately, so the object is
	 * changed by this call. Failures return an empty object.
	 */
	public JSONObject createRequest(String serviceName, JSONObject valueObject, Long userID)
	{
		Long current_portal = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(getUserPortalId(userID, serviceName));
			Long templateID=null;
			if(valueObject.has("template_id"))
			{
				templateID=valueObject.getLong("template_id");
				valueObject.remove("template_id");
			}
			return SDPBotUtil.getInstance().quickCreateRequest(valueObject,userID,templateID);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			return new JSONObject();
		}
		finally{
			MDHThreadLocal.setHelpdeskId(current_portal);
		}
		
	}

	public JSONObject askZia(String serviceName, String question, Long userID)
	{
		JSONObject ans = new JSONObject();
		Long currentHelpdesk = MDHThreadLocal.getHelpdesk();
		try 
		{
			// The portal is switched before the enabled check and bot calls, so both see the
			// user's portal.
			MDHThreadLocal.setHelpdeskId(getUserPortalId(userID, serviceName));
			if(!this.isZiaBotEnabled(userID, serviceName)){
				return ans.put("error", "Zia Bot is not enabled.Please contact the administrator");
			}

			// When auto-response and Ask Zia are both on, the configured message is sent through
			// the handler's sendMessage with the user id; processing then continues to the bot
			// answer.
			if(this.checkIfAutoRespondisActive(serviceName) && this.checkIfAskZiaEnabled())
			{
				String auto_respond = getAutoResponseMessage(serviceName);
				JSONObject integrationObject = this.getHandler(serviceName);
				if(integrationObject!=null)
				{
					String className = integrationObject.getString("handler");
					String callbackmethod = "sendMessage";
					Class<?>[] authParams = new Class[]{String.class,Long.class};
					this.invokeMethodByClassName(className, callbackmethod, authParams, auto_respond, userID);
				}
				JSONObject response = new JSONObject().put("text","Request validity expired. Please try again").put("channel","dkjf");
	 		}

			// Order matters: the session must exist before its id is read, and the state must be
			// repaired before answering.
			this.isBotExists(userID, serviceName);
			String botId = getUserBotId(userID, serviceName);
			if (botId == null) return ans;
			Bot bot = getPresetBot(botId);
			ans = bot.answer(botId, question);
			Map memMap = bot.getMemory().load(botId);
			// Jump to the node the flow asked to bypass to, then drop the marker
			if (memMap.containsKey("bypass_node_id"))
            {
                String expectedNodeId= memMap.get("bypass_node_id").toString();
                bot.getState().setState(botId, "mainbot:::" + expectedNodeId);
                memMap.remove("bypass_node_id");
            }
		} 
		catch (BotException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(currentHelpdesk);
		}
		
		
		return ans;

	}

	/**
	 * Puts the approval comment and action into the session memory map before answering, so the
	 * flow can read them for this question. This method does not switch the helpdesk or check
	 * whether the bot is enabled.
	 */
	public JSONObject approvalActionforZia(String serviceName, String question,String approval_comment, String approval_action, Long userID)
	{
		JSONObject ans = new JSONObject();
		try 
		{
			this.isBotExists(userID, serviceName);
			String botId = getUserBotId(userID, serviceName);
			if (botId == null) return ans;
			Bot bot = getPresetBot(botId);
			bot.getMemory().load(botId).put("approve_comment",approval_comment);
			bot.getMemory().load(botId).put("approve_action",approval_action);
			ans = bot.answer(botId, question);
			
		} 
		catch (BotException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return ans;

	}

	/**
	 * Restarts the flow at its start and empties the stored chat history. Returns the start
	 * response, or an empty object if no session could be made or on BotException.
	 */
	public JSONObject restartZia(String serviceName, Long userID) 
	{
		JSONObject ans;
		try 
		{	
			if(!this.isZiaBotEnabled(userID, serviceName)){
				return new JSONObject().put("error", "Zia Bot is not enabled.Please contact the administrator");
			}
			this.isBotExists(userID, serviceName);
			String botId = getUserBotId(userID, serviceName);
			if (botId == null) return new JSONObject();
			Bot bot = getPresetBot(botId);
			ans = bot.start(botId);
			bot.getMemory().save(botId, "chat_history", "[]");
		} 
		catch (BotException e) 
		{
			e.printStackTrace();
			return new JSONObject();
		}
		return ans;
	}

	/**
	 * Options scoped to platform AI are always refused. Otherwise the option's userID is
	 * overwritten with the user's bot id, which may be null, before the check is delegated.
	 */
	public Boolean checkIfZiaOptionisAllowed(JSONObject option, Long userID, String serviceName) 
	{
		try {
			if(option.has("platformai_scope"))
			{
				return false;
			}
			option.put("userID", getUserBotId(userID, serviceName));
			return ZiaBotUtil.isOptionAllowed(option);
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	public JSONArray getZiaSlashCommands()
	{
		try
		{
			return ZiaBotUtil.getBotSampleSentences();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String translateZiaResponse(String key)
	{
		try
		{
			SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
			return ZiaBotUtil.translate(key,bnd);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Lists service categories that have service or incident templates, requesting only id and
	 * name and at most 100 rows, with no further paging. Rows are returned as id/label pairs only
	 * when the response status code is 2000; otherwise, or on failure, the array is empty.
	 */
	public JSONArray getTemplateCatalog(Long userID, Boolean isService)
	{
		JSONArray dataArray = new JSONArray();
		try 
		{
			JSONArray fieldsReq = new JSONArray();
			fieldsReq.put("id");
			fieldsReq.put("name");
			JSONObject listInfo = new JSONObject();
			listInfo.put("fields_required", fieldsReq);
			if (isService) 
			{
				listInfo.put("filter_by", new JSONObject().put("name", "hasServiceTemplates"));
			} 
			else 
			{
				listInfo.put("filter_by", new JSONObject().put("name", "hasIncidentTemplates"));
			}
			listInfo.put("row_count", 100);

			String urlPath = "/requests/service_category";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("service_category",
					new JSONObject().put("list_info", listInfo), navInfo, null, null, userID, false, false,
					"allowed_values", null, null, false);

			JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET)
					.getJSONObject("response_status");
			Long status_code = statusObj.getLong("status_code");
			if (status_code == 2000) 
			{
				JSONArray catalogArray = apiRequest.result.getResultJSON(EntityOperation.GET)
						.optJSONArray(apiRequest.entity.getName());
				int totalCount = catalogArray.length();
				for (int i = 0; i < totalCount; i++) {
					JSONObject obj = catalogArray.getJSONObject(i);
					dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataArray;
	}

	/**
	 * Evaluated under the user's portal and restored in finally; any exception yields false.
	 */
	public Boolean isZiaBotEnabled(Long userID, String serviceName) 
	{	
		
		Long current_portal = MDHThreadLocal.getHelpdesk();
		Boolean isZiaEnabled = false;
		try {
			MDHThreadLocal.setHelpdeskId(getUserPortalId(userID, serviceName));
			return ZiaBotUtil.isZiaBotEnabled();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(current_portal);
		}
		return isZiaEnabled;
	}

	/**
	 * Records in history which predictor suggested the template applied to the request, using the
	 * session memory of the user's bot.
	 */
	public void addPredictionHistory(Long requestID, Long userID, String serviceName)
	{
		JSONObject rootJSON = new JSONObject();
		Long currentHelpdesk = MDHThreadLocal.getHelpdesk();
		try
		{
			MDHThreadLocal.setHelpdeskId(getUserPortalId(userID, serviceName));

			if(!this.isZiaBotEnabled(userID, serviceName)){
				logger.log(Level.INFO,"Zia Bot is not enabled.Please contact the administrator");
				return;
			}

			this.isBotExists(userID, serviceName);
			String botId = getUserBotId(userID, serviceName);
			if (botId == null) return;
			Bot bot = getPresetBot(botId);
			Map memMap = bot.getMemory().load(botId);
			String predictedBy = memMap.containsKey("predictedBy") && memMap.get("predictedBy") != null ? memMap.get("predictedBy").toString() : "";
			// A missing, null or "-1" template_id becomes 0, so only real ids pass the check
			// below. For example, predictedBy "GPT" with template_id "17" writes
			// ZIA_SUGGESTION_APPLIED_BOT_GPT, while template_id "-1" writes nothing.
			Long templateID = memMap.containsKey("template_id") && memMap.get("template_id") !=null && Long.valueOf(memMap.get("template_id").toString()) != -1 ? Long.valueOf(memMap.get("template_id").toString()) : 0;
			
			if(templateID != -1 && templateID != 0)
			{
				if (predictedBy.equalsIgnoreCase("gpt")) 
				{
					AIUtil.createZiaHistory(requestID, userID, "ZIA_SUGGESTION_APPLIED_BOT_GPT");
				}
				else if (predictedBy.equalsIgnoreCase("zia")) 
				{
					AIUtil.createZiaHistory(requestID, userID, "ZIA_SUGGESTION_APPLIED_BOT");
				}
			}
			// Both markers are cleared even when no history was written, so one prediction is
			// never recorded twice.
			memMap.remove("predictedBy");
			memMap.remove("template_id");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(currentHelpdesk);
		}
	}

	public Boolean checkIfAskZiaEnabled() throws Exception
	{
		return ZiaBotUtil.isAskZia();
	}

	/**
	 * Dropping every session makes later calls create fresh bots through createBotForUser. Each
	 * registered handler then gets askZiaToggleCallback with its own name and the bot type.
	 */
	public void askZiaToggled(String botType) 
	{
		this.serviceBotSessions.clear();
		JSONArray integrationArray = null;
		try {
			integrationArray = this.getAllHandlers();
			int arrayLen = integrationArray.length();
			for (int i = 0; i < arrayLen; i++) {
				JSONObject integrationObject = integrationArray.getJSONObject(i);
				String integrationName = integrationObject.optString("name");
				if (integrationObject != null) {
					String className = integrationObject.getString("handler");
					String callbackmethod = "askZiaToggleCallback";
					Class<?>[] authParams = new Class[] { String.class, String.class };
					this.invokeMethodByClassName(className, callbackmethod, authParams, integrationName,
							botType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads config.send_auto_askzia_response from the cached service info.
	 */
	public Boolean checkIfAutoRespondisActive(String serviceName)
	{
		return this.getServiceInfo(serviceName).getJSONObject("config").getBoolean("send_auto_askzia_response");
	}

	/**
	 * Reads config.askzia_response_content, the text sent through the handler when auto-response
	 * is active.
	 */
	public String getAutoResponseMessage(String serviceName)
	{
		return this.getServiceInfo(serviceName).getJSONObject("config").getString("askzia_response_content");
	}

	
	
}
