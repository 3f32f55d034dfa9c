/*
 * Manages per-device mobile app session keys stored in the MobileAuthKey table, keyed by login and
 * device. addOrUpdateMobileAppKey issues a fresh random key for a login and device pair.
 * getAndValidateMobileAuthKeyDo checks a presented key against the configured inactivity timeout
 * and refreshes its last access time, and removeMobileAuthKey deletes keys. All reads and writes
 * go through ResourcesUtil, while isMobileAuthKeyCompatible decides from the user agent whether
 * the calling app version is new enough.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileAuthKeyUtil
{
 private static Logger logger = Logger.getLogger(MobileAuthKeyUtil.class.getName());
  /**
   * A random type-4 UUID in upper case: 36 characters including four hyphens.
   */
  public static String generateMobileAuthKey()
  {
    return UUID.randomUUID()
      .toString()
      .toUpperCase();
  }
  /**
   * Looks up the row for this login and device. A new key replaces any existing one rather than
   * being reused, and LAST_ACCESSED_TIME is reset. The returned DataObject is re-read by key, so
   * it also includes the joined AaaLogin row.
   */
  public static DataObject addOrUpdateMobileAppKey(Long loginId,String deviceId) throws Exception{
	Row row = null;
	SelectQuery selQ = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
	selQ.addSelectColumn(Column.getColumn(null, "*"));
	Criteria cri = new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"),loginId,QueryConstants.EQUAL);
	Criteria ncri = new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"),deviceId,QueryConstants.EQUAL);
	cri = cri.and(ncri);
	selQ.setCriteria(cri);
	String mobileAuthKey = null;
	DataObject dO = null;
	try{
		dO = ResourcesUtil.getInstance().get(selQ);
		 row = dO.getRow("MobileAuthKey");
		if (row != null) {
			mobileAuthKey = row.getString("MOBILE_AUTH_KEY");
		}
	}catch(Exception e){
		e.printStackTrace();
		throw new Exception("Internal Error Occurred");
	}

	 // With no stored key, a new row goes into a fresh WritableDataObject, which is empty and so
	 // takes the add path below. An existing row keeps the fetched DataObject and is updated in
	 // place.
	 if(mobileAuthKey == null) {
		dO = new WritableDataObject();
		row = new Row("MobileAuthKey");
		row.set("LOGIN_ID", loginId);
		row.set("DEVICE_UID", deviceId);
	}

	mobileAuthKey = generateMobileAuthKey();
	row.set("MOBILE_AUTH_KEY", mobileAuthKey);
	row.set("LAST_ACCESSED_TIME", System.currentTimeMillis());

	try{
		if(dO.isEmpty()) {
			dO.addRow(row);
			ResourcesUtil.getInstance().add(dO);
		}
		else {
			dO.updateRow(row);
			ResourcesUtil.getInstance().update(dO);
		}
	}catch(Exception e){
		e.printStackTrace();
		throw new Exception("Internal Error Occurred");
	}
	return getMobileAuthKeyDo(mobileAuthKey);
  }

  /**
   * Returns null both when no row holds the key and when the query fails, so callers cannot tell
   * the two cases apart.
   */
  public Long getLoginId(String mobileAuthKey){
    SelectQuery selQ = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
    Criteria cri = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"),mobileAuthKey,QueryConstants.EQUAL);
    selQ.addSelectColumn(Column.getColumn(null, "*"));
    selQ.setCriteria(cri);
    try{
      DataObject dO = ResourcesUtil.getInstance().get(selQ);
      Row row = dO.getRow("MobileAuthKey");
      if(row == null)
      	return null;

      Long loginId = row.getLong("LOGIN_ID");
      return loginId;
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Because of the inner join with AaaLogin, a key whose LOGIN_ID has no AaaLogin row yields no
   * MobileAuthKey row.
   */
  public static DataObject getMobileAuthKeyDo(String mobileAuthKey) throws Exception{
  	SelectQuery query = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
  	query.addSelectColumn(Column.getColumn(null, "*"));
  	Join join = new Join("MobileAuthKey","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
  	query.addJoin(join);
  	Criteria mobileAuthKeyCriteria = new Criteria(Column.getColumn("MobileAuthKey","MOBILE_AUTH_KEY"),mobileAuthKey,QueryConstants.EQUAL);
  	query.setCriteria(mobileAuthKeyCriteria);
  	return ResourcesUtil.getInstance().get(query);
  }

  private static void updateLastAccessedTime(String mobileAuthKey){
  	UpdateQuery query = new UpdateQueryImpl("MobileAuthKey");
  	Criteria cri = new Criteria(Column.getColumn("MobileAuthKey","MOBILE_AUTH_KEY"),mobileAuthKey,QueryConstants.EQUAL);
	query.setCriteria(cri);
	query.setUpdateColumn("LAST_ACCESSED_TIME", System.currentTimeMillis());
  	try{
		ResourcesUtil.getInstance().update(query);
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  }

  /**
   * Throws when the key is unknown or has been idle past the timeout. Otherwise it stamps the
   * current time and returns the re-read DataObject carrying that time.
   */
  public static DataObject getAndValidateMobileAuthKeyDo(String mobileAuthKey) throws Exception {
  	DataObject dO = getMobileAuthKeyDo(mobileAuthKey);
  	if(dO == null || dO.isEmpty()) {
		throw new Exception("MobileAuthKey not found in database");
	}

  	// The config value is in minutes, and -1 turns the timeout off. With 30, a key last used 31
  	// minutes ago exceeds 1,800,000 ms and is deleted before the exception is thrown. A
  	// non-numeric value makes parseLong throw.
  	long sessionTime = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MOBILE_APP_SESSION_TIMEOUT", "SECURITY_SETTINGS")); // in minutes

  	if(sessionTime == -1){
  		logger.log(Level.INFO, "MOBILE_APP_SESSION_TIMEOUT is set to -1 and hence session timeout is not considered.");
	}
  	else{
  		Long lastAccessedTime = dO.getRow("MobileAuthKey").getLong("LAST_ACCESSED_TIME");
		if(System.currentTimeMillis()-lastAccessedTime > TimeUnit.MINUTES.toMillis(sessionTime)){
			removeMobileAuthKey(mobileAuthKey, null);
			logger.log(Level.INFO, "Mobile App Session Expired due to inactivity");
			throw new Exception("Mobile App Session Expired due to inactivity");
		}
	}

  	// Updating before re-reading lets the returned object reflect the new access time; a failed
  	// update is only printed.
  	updateLastAccessedTime(mobileAuthKey);

  	dO = getMobileAuthKeyDo(mobileAuthKey);

  	return dO;
  }

  /**
   * With a null deviceUID, every row holding the key is matched; otherwise both key and device
   * must match. Returns false when nothing matches and true after deletion.
   */
  public static boolean removeMobileAuthKey(String mobileAuthKey, String deviceUID) throws Exception{
    Criteria mobCri = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"),mobileAuthKey,QueryConstants.EQUAL);
    Criteria deviceIdCri = new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"),deviceUID,QueryConstants.EQUAL);
    Criteria cri = deviceUID != null ? mobCri.and(deviceIdCri) : mobCri;
    Row row = ResourcesUtil.getInstance().get("MobileAuthKey",cri).getRow("MobileAuthKey");
    if (row == null){
      return false;
    }
    else{
      try{
        ResourcesUtil.getInstance().delete(cri);
      }
      catch(Exception e){
        e.printStackTrace();
        throw e;
      }
    }
    return true;
  }
  
  /**
   * Any failure while parsing returns false, such as a missing user-agent header or a non-numeric
   * version part.
   */
  public static boolean isMobileAuthKeyCompatible(HttpServletRequest req) {
	  try {
	  String currentVersionStr = null;
	  String reqAppVersionStr = null;
	  String userAgent = req.getHeader("user-agent");
	  if(userAgent.contains("Android")) {
		  // Android agents carry the version after the last '/', and other agents carry it between
		  // the first '/' and the first space. Agents containing SDP are checked against a
		  // different minimum.
		  currentVersionStr = userAgent.substring(userAgent.lastIndexOf('/') + 1);
		  if(userAgent.contains("SDP"))
			  reqAppVersionStr = "5.4.5";
		  else
			  reqAppVersionStr = "2.3";
	  }else {
		  currentVersionStr = userAgent.substring(userAgent.indexOf('/')+1,userAgent.indexOf(' '));
		  if(userAgent.contains("SDP"))
			  reqAppVersionStr = "5.5.3";
		  else
			  reqAppVersionStr = "2.0.1";
	  }
	  
	  // Parts are compared numerically from left to right, padding the shorter version with zeros.
	  // So 5.4.10 against 5.4.5 passes at the third part, and 2.3 against 2.3.0 counts as equal
	  // and passes.
	  String[] app_version_str_digits = currentVersionStr.split("\\.");
	  String[] req_version_str_digits = reqAppVersionStr.split("\\.");
	  int length = Math.max(app_version_str_digits.length, req_version_str_digits.length);
	  for(int j = 0; j < length; j++) {
	    int temp1 = j < app_version_str_digits.length ? Integer.parseInt(app_version_str_digits[j]) : 0;
		int temp2 = j < req_version_str_digits.length ? Integer.parseInt(req_version_str_digits[j]) : 0;
	    if(temp1 > temp2) {
	      return true;
		}else if(temp1 < temp2) {
	      return false;
		  }
	  }
	  return true;
	  }catch(Exception e) {
		  return false;
	  }
  }
}
