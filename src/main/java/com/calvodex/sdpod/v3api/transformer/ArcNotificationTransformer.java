/*
 * Builds the API view of an archived notification. After the base transform, it adds the
 * description and the To/Cc recipient lists. The description is read from an HTML file under the
 * archive root, keyed by the request's entity id. The recipients come from the archive work-order
 * utility called with false.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;

public class ArcNotificationTransformer extends EntityTransformer {
	
	public ArcNotificationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override	
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// The description is only loaded when the request carries an entity id; the recipient
		// lookup below runs either way.
		if(apiRequest.entityId!=null){
			String notificationDesc = getNotificationDesc(apiRequest.entityId);
			
			if( notificationDesc != null && notificationDesc.length() > 0 )
	        {
				entityJson.put("description", notificationDesc );
	        }
		}
		
		
		Hashtable recipientsHash = SDArchiveWOUtil.getInstance().getArcNotificationRecipientDetails(apiRequest.entityId, false);
		
		// Recipients are stored as comma-joined strings and split into arrays without trimming, so
		// "a,b" becomes ["a","b"].
		if( recipientsHash.containsKey("TOADDRESS") && recipientsHash.get("TOADDRESS") != null) {
			entityJson.put("email_to",new JSONArray(((String) recipientsHash.get("TOADDRESS")).split(",")));
		}
		
		if( recipientsHash.containsKey("CCADDRESS") && recipientsHash.get("CCADDRESS") != null) {	
			entityJson.put("email_cc",new JSONArray(((String) recipientsHash.get("CCADDRESS")).split(",")));
		}
		
	}
	
	/**
	 * Reads root/archive/arcNotification/descFolder/id.html as UTF-8 and joins its lines with no
	 * separators. If the file cannot be opened it returns null; a read error partway through
	 * returns the text read so far. The stream is closed in finally.
	 */
	private String getNotificationDesc(Long id) throws Exception{
		
		StringBuilder description = null;
		FileInputStream ipNotificationStream = null;
		String descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
		
		try {
			String notificationFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator
					+ "arcNotification" + File.separator + descFolder + File.separator + id.toString() + ".html";
			ipNotificationStream = new FileInputStream(new File(notificationFile));
			InputStreamReader notifReader = new InputStreamReader(ipNotificationStream,"UTF-8");
			BufferedReader notifBR = new BufferedReader(notifReader);
			description = new StringBuilder();
			String notifLine = null;
			while ((notifLine = notifBR.readLine()) != null) {
				description.append(notifLine);
			}
			notifBR.close();

		} catch (Exception e) {
			e.printStackTrace();
	    }finally{
	    	if(ipNotificationStream != null ) {
	    	ipNotificationStream.close();
	    	}
	    }
		
		return description == null ? null : description.toString();
	}
	
}
