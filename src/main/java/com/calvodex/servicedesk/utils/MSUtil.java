package com.calvodex.servicedesk.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft services' common steps (the Outlook actionable messages and the Outlook sign-in):
 * the tokens Microsoft signs are checked against the keys published at the service's key set URL
 * (its configuration's "jwks_uri", by default Microsoft's own), the signed-in account is mapped to a
 * ServiceDesk user, and the actions taken on a card are run as that user through the v3 API.
 */
public class MSUtil {

	private static final Logger LOGGER = Logger.getLogger(MSUtil.class.getName());
	/** The keys that sign the sign-in ID tokens, and those that sign the actionable messages' tokens. */
	private static final String ID_TOKEN_KEYS = "https://login.microsoftonline.com/common/discovery/v2.0/keys";
	private static final String ACTION_TOKEN_KEYS = "https://substrate.office.com/sts/common/discovery/keys";
	private static MSUtil msUtil;

	public static synchronized MSUtil getInstance() {
		if (msUtil == null) {
			msUtil = new MSUtil();
		}
		return msUtil;
	}

	/**
	 * The object id ("oid") of the ID token, when it is signed by one of the service's keys, is in
	 * date and is issued for the service's app id; null otherwise.
	 */
	public String validateIDToken(String serviceName, String idToken) {
		try {
			Claims claims = parse(serviceName, idToken, ID_TOKEN_KEYS);
			String appID = IntegrationUtil.getInstance().getIntegrationServiceAppID(serviceName);
			if (appID == null || !appID.equals(claims.getAudience())) {
				LOGGER.info(serviceName + ": appID doesn't match in user IDToken");
				return null;
			}
			Object objectID = claims.get("oid");
			return objectID == null ? null : objectID.toString();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, serviceName + ": IDToken not valid", e);
			return null;
		}
	}

	/**
	 * Saves the Microsoft account's object id for the user. A user already mapped to an account is
	 * not mapped again.
	 */
	public Boolean mapSDPUser(String serviceName, String objectID, Long userID) throws Exception {
		IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
		if (integrationUtil.getFieldsData(serviceName, "user", userID.toString()) != null) {
			LOGGER.info("SDP User already mapped with another Microsoft account in " + serviceName);
			return false;
		}
		return integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", userID.toString(), new JSONObject().put("objectID", objectID).toString());
	}

	/**
	 * The bearer token of an action taken on an actionable message: is_valid_request when it is
	 * signed by one of the service's keys and in date, and userEmail, the acting user (its "sub").
	 */
	public JSONObject validateIncomingRequest(String serviceName, HttpServletRequest request) {
		JSONObject result = new JSONObject().put("is_valid_request", false);
		String authorization = request.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			LOGGER.info(serviceName + ": incoming request carries no bearer token");
			return result;
		}
		try {
			Claims claims = parse(serviceName, authorization.substring("Bearer ".length()).trim(), ACTION_TOKEN_KEYS);
			if (claims.getSubject() != null) {
				result.put("is_valid_request", true).put("userEmail", claims.getSubject());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, serviceName + ": incoming request token not valid", e);
		}
		return result;
	}

	public JSONObject performAddNoteOperation(Long userID, String requestID, String body, String mode) throws Exception {
		RequestNotesAPIUtil.getInstance().addNotes(Long.valueOf(requestID), body, userID, null, "on");
		return new JSONObject().put("status", 200);
	}

	/**
	 * The approver's question on a request, added to it as a note shown to the requester.
	 */
	public JSONObject performClarificationAction(Long userID, String requestID, String body, String mode, HttpServletRequest request) throws Exception {
		RequestNotesAPIUtil.getInstance().addNotes(Long.valueOf(requestID), body, userID, "on", "on");
		return new JSONObject().put("status", 200);
	}

	public JSONObject performPickUpAction(Long userID, String requestID, String mode) throws Exception {
		Long id = Long.valueOf(requestID);
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", id, "requests/" + id + "/pickup", EntityOperation.UPDATE, null, userID, "pickup", null, false, false, false, false, null, false);
		return toResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE));
	}

	public JSONObject performAddResolutionAction(Long userID, String requestID, String body, String mode) throws Exception {
		return updateRequest(userID, requestID, new JSONObject().put("resolution", new JSONObject().put("content", body)));
	}

	public JSONObject performResolveRequestAction(Long userID, String requestID, String body, String mode) throws Exception {
		return updateRequest(userID, requestID, new JSONObject().put("resolution", new JSONObject().put("content", body)).put("status", new JSONObject().put("name", "Resolved")));
	}

	/**
	 * Approves or rejects the approval (approval_id) of the level (level_number) of a change, a
	 * purchase or a custom module's record, as the user.
	 */
	public JSONObject performApprovalAction(Long userID, String entityID, String comments, boolean isApprove, HttpServletRequest request) throws Exception {
		String module = request.getParameter("module");
		String action = isApprove ? "approve" : "reject";
		Long approvalID = Long.valueOf(request.getParameter("approval_id"));
		String url = "/" + ("change".equals(module) ? "changes" : module + "s") + "/" + entityID + "/approval_levels/" + request.getParameter("level_number") + "/approvals/" + action;
		JSONObject input = new JSONObject().put("approval", new JSONObject().put("comments", comments));
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", approvalID, url, EntityOperation.UPDATE, input, userID, action, null, false, false, false, false, null, false);
		return toResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE));
	}

	public void setMDHThreadLocal(Long userID, Long portalID) {
		MDHThreadLocal.setUserId(userID);
		MDHThreadLocal.setHelpdeskId(portalID);
	}

	public void reSetMDHThreadLocal(Long userID, Long portalID) {
		MDHThreadLocal.setUserId(userID);
		MDHThreadLocal.setHelpdeskId(portalID);
	}

	private JSONObject updateRequest(Long userID, String requestID, JSONObject request) throws Exception {
		Long id = Long.valueOf(requestID);
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", id, "requests/" + id, new JSONObject().put("request", request), userID, false, false, false, false, null, false);
		return toResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE));
	}

	/** The API's answer as the card expects it: status 200, or 400 with the first message. */
	private JSONObject toResponse(JSONObject result) {
		JSONObject status = result.optJSONObject("response_status");
		if (status != null && "success".equals(status.optString("status"))) {
			return new JSONObject().put("status", 200);
		}
		JSONArray messages = status == null ? null : status.optJSONArray("messages");
		String message = messages != null && messages.length() > 0 ? messages.getJSONObject(0).optString("message") : "Operation failed";
		return new JSONObject().put("status", 400).put("display_message", message);
	}

	/**
	 * The token's claims when its signature is made by one of the keys of the service's key set
	 * (an RSA key's modulus "n" and exponent "e", by "kid"); five minutes of clock skew allowed.
	 */
	private Claims parse(String serviceName, String token, String defaultKeys) throws Exception {
		JSONObject configuration = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(serviceName);
		Object keysURL = configuration.opt("jwks_uri");
		if (keysURL instanceof JSONObject) {
			keysURL = ((JSONObject) keysURL).opt("value");
		}
		JSONArray keys;
		try (InputStream in = new URL(keysURL == null ? defaultKeys : keysURL.toString()).openStream()) {
			keys = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("keys");
		}
		SigningKeyResolver resolver = new SigningKeyResolver() {
			@Override
			public Key resolveSigningKey(JwsHeader header, Claims claims) {
				for (int i = 0; i < keys.length(); i++) {
					JSONObject key = keys.getJSONObject(i);
					if (key.optString("kid").equals(header.getKeyId())) {
						try {
							Base64.Decoder decoder = Base64.getUrlDecoder();
							return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, decoder.decode(key.getString("n"))), new BigInteger(1, decoder.decode(key.getString("e")))));
						} catch (Exception e) {
							LOGGER.log(Level.INFO, serviceName + ": key " + header.getKeyId() + " not readable", e);
						}
					}
				}
				return null;
			}

			@Override
			public Key resolveSigningKey(JwsHeader header, String plaintext) {
				return null;
			}
		};
		return Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(resolver).parseClaimsJws(token).getBody();
	}
}
