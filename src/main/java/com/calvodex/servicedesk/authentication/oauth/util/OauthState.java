/*
 * Holds an immutable string map carried as the OAuth state value. Each construction adds a fresh
 * random UUID under nonce, toStateString encodes the map as Gson JSON in Base64, and parse
 * reverses that encoding. Because parse builds through the map constructor, a parsed state carries
 * a new nonce, and only the other entries survive the round trip.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OauthState {
	
	private final Map<String,String> params;

	private static final String NONCE = "nonce";

	public OauthState() {
        Map<String,String> params = new HashMap<String,String>();
        addNonce(params);
        this.params = Collections.unmodifiableMap(params);
    }

    public OauthState(Map<String,String> params) {
        // Copies the caller's map, so later changes to it don't reach the state. Any nonce the map
        // already holds is overwritten.
        HashMap<String,String> parameters =new HashMap<String,String>(params);
		addNonce(parameters);
		this.params = Collections.unmodifiableMap(parameters);	
    }

    private static void addNonce(Map<String,String> params) {
        params.put(NONCE, UUID.randomUUID().toString());
    }

	@Override
	public String toString() {
		return new Gson().toJson(params);
	}
    
    public String toStateString() {
        // parse accepts exactly this form: UTF-8 JSON encoded with the basic Base64 alphabet.
        return Base64.getEncoder().encodeToString(this.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static OauthState parse(String state) {
		// Uses the basic Base64 decoder, so URL-safe characters or bad padding throw
		// IllegalArgumentException. JSON that is not an object of string values fails in Gson.
		String jsonStr = new String(Base64.getDecoder().decode(state), StandardCharsets.UTF_8);
		HashMap<String, String> map = new Gson().fromJson(jsonStr, new TypeToken<HashMap<String, String>>() {}.getType());
        // Rebuilt through the map constructor, so the result holds a new nonce rather than the
        // decoded one.
        return new OauthState(map);
    }

    public Map<String, String> getParams() {
        return this.params;
    }

}
