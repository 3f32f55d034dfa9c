/*
 * Resets an Active Directory user's password through a native library and returns the new password
 * to the caller. passwordResetCall reads the server, user and reset options from a Properties
 * object, looks up the user's ADsPath with getOuPath, and picks the new password according to the
 * reset option. It then hands everything to the native userPasswordReset. getRandomString builds a
 * 14-character password that never contains the user's name parts. nativeLog and
 * getAdventNetErrorCode are public hooks with no caller in this class; nativeLog passes log text
 * from the native side into the Java logger.
 */
package com.adventnet.servicedesk.helpdesk.robo.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordReset
{
	private Logger logger;
    private static final String ALPHA_LOWER = "abcdefghijklmnopqrstuvwxyz";    // lower case characters
	private static final String ALPHA_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";    // upper case characters
	private static final String NUMERIC = "0123456789";						   // numeric characters
	private static final String SPL_CHARS = "!@#$-+()_[]|/&%"; // various special characters
	
	private String domainName;
	private String loginName;
	private String displayName;
	private String serverName;
	private String ouPath;
	private String serverLoginName;
	private String serverPwd;
	private String passwordResetOption;
	private String typedPassword;
	private String mustChangePwdAtNextLogon;
	
	/**
	 * Runs once when the class is first loaded, so the native userPasswordReset method is bound
	 * before any instance can call it; if the library cannot be found, class initialisation fails
	 * with UnsatisfiedLinkError.
	 */
	static		
	{
		System.loadLibrary("PasswordReset");
	}
	
	public PasswordReset()
	
	{
		logger = Logger.getLogger(PasswordReset.class.getName());
	}
	
	/**
	 * Calls the methods to set the user password
	 */
	public String passwordResetCall(Properties aDServerInfo) throws ServiceDeskException
	{
		// The native reset is invoked on this fresh instance, but every value it needs is passed
		// as an argument, so the fields set on this object below are not read by it.
		PasswordReset pwdRt  = new PasswordReset();
		
		domainName = aDServerInfo.getProperty("DOMAIN_NAME");
		loginName = aDServerInfo.getProperty("LOGIN_NAME");
		
		serverName = aDServerInfo.getProperty("SERVER_NAME");
		serverLoginName = aDServerInfo.getProperty("USER_NAME");
		serverPwd = aDServerInfo.getProperty("PASSWORD");

		displayName = aDServerInfo.getProperty("DISPLAY_NAME");
				
		// A null ADsPath is possible here when the directory lookup fails, since getOuPath
		// swallows its exceptions; that null is still passed to the native call.
		ouPath = getOuPath(domainName,serverName,loginName,serverLoginName,serverPwd);
		logger.log(Level.INFO,"ADsPath: {0}",ouPath);
		
		passwordResetOption = aDServerInfo.getProperty("PASSWORD_RESET_OPTIONS");		
		String newPassword = null;	
		
		// Option 1 generates a random password, 2 uses the password typed by the requester, 3
		// reuses the login name and 4 sets an empty password; any other value leaves newPassword
		// null.
		if(passwordResetOption.equals("1"))
		{
			newPassword  = getRandomString(loginName,displayName);		
		}
		else if(passwordResetOption.equals("2"))
		{
			newPassword = aDServerInfo.getProperty("TYPED_PASSWORD");
		}
		else if(passwordResetOption.equals("3"))
		{
			newPassword = loginName;
		}
		else if(passwordResetOption.equals("4"))
		{
			newPassword = "";
		}
		
		mustChangePwdAtNextLogon = aDServerInfo.getProperty("MUST_CHANGE_PWD_AT_NEXT_LOGON");
		
		// Defaults to false, so any value other than the exact string "true" keeps the flag off.
		boolean mustChangePwd=false;
		if(mustChangePwdAtNextLogon.equals("false"))
		{
			mustChangePwd = false;
		}
		else if(mustChangePwdAtNextLogon.equals("true"))
		{
			mustChangePwd = true;
		}
		
		try
		{
			boolean check = pwdRt.userPasswordReset(domainName, ouPath, serverLoginName, serverPwd, newPassword,mustChangePwd);
			
			if(!check)
			{
				// A false result from the native layer is reported to the caller as a null
				// password rather than as an exception.
				return null;
			}
			
		}
		catch(ServiceDeskException e)
		{
			// The error code is logged before the exception is rethrown unchanged, so callers
			// still see the original ServiceDeskException.
			logger.log(Level.INFO,"Log message from PasswordReset : ErrorCode : {0}",e.getErrorCode());
			throw e;
		}
		return newPassword;
	}
	
	/**
	 * Native call into the PasswordReset library that resets the user password
	 */
	 	 	
	private native boolean userPasswordReset(String domainName,String ouPath,String serverLoginName,String serverPwd,String newPassword,boolean mustChangePwd)throws ServiceDeskException;
		
	/** getOuPath() function.
	 * This returns the response from the WorkStationDiscoverUtil method. This response provides the OU path
	 * @param domainName
	 * @param serverName
	 * @param loginName
	 * @param serverLoginName
	 * @param serverPwd
	 * @return retPath
	 */
	 
	 public static String getOuPath(String domainName,String serverName, String loginName,String serverLoginName, String serverPwd)
	{
		String retPath = null;
		try
		{	
			// Only the ADsPath attribute is requested from the directory, so the returned
			// Properties is expected to carry just that key.
			java.util.ArrayList list = new java.util.ArrayList(1);
			list.add("ADsPath");
			WorkStationDiscoverUtil workStDisUtil= new WorkStationDiscoverUtil();
			// The user is matched by sAMAccountName against loginName, using the admin credentials
			// for the directory bind.
			Properties userProp = workStDisUtil.getADUserInfo( domainName, serverName,loginName, serverLoginName, serverPwd,list,"sAMAccountName");
			retPath = userProp.getProperty("ADsPath");		 	
		}		 	
		catch(Exception e)		 	
		{		 	
			// Every failure is printed and swallowed, so the caller receives null instead of an
			// exception.
			e.printStackTrace();		 	
		}		 	
		return retPath;
	}
	
	
	/**
	 * Builds the password one character at a time; before a character is appended, candidates are
	 * redrawn until the password so far plus that candidate contains none of the names
	 * case-insensitively. For display name "John Smith" and user "jsmith", the forbidden list is
	 * John, Smith, jsmith and "John Smith".
	 */
	public static String getRandomString(String userName,String displayName)
	{
		Random random =  new SecureRandom();
		StringBuffer  password = new StringBuffer();
		ArrayList <String> nameList = new ArrayList<String>();
		// Only display-name tokens longer than two characters come back, then the full login and
		// display names are added to the list.
		nameList = splitNameUsingDelimiter(displayName);
		nameList.add(userName);
		nameList.add(displayName);
		// The four quotas add up to 4 + 4 + 3 + 3 = 14, matching passLen, so the loop ends exactly
		// when every quota is used up and each password has that mix of classes.
		int passLen = 14; //total length of the password
		int  caseId =0;
		int maxUpperAlp =4;			// maximum upper case alphabets
        int maxLowerAlp =4;			// maximum lower case alphabets
        int maxNum = 3;				// maximum numeric
        int maxSplChar = 3;         // maximum special chars
        int splCharIdx;
        int alphaUppIdx;
        int alphaLowIdx;
        int numIdx;
		while(passLen > 0){
           // Picks a character class at random; when the chosen class's quota is already spent,
           // the iteration appends nothing and the loop draws again.
           caseId = random.nextInt(4); //Generate integers from 0 to 3

               switch (caseId) {
                   case 3://upper case
                       if (maxUpperAlp > 0 ) {
                           alphaUppIdx = random.nextInt(ALPHA_UPPER.length());
                           // Only the candidate for the current position is redrawn; characters
                           // already appended are never changed.
                           while(!isPolicySatisfied(password.toString()+ALPHA_UPPER.charAt(alphaUppIdx),nameList))
                           {
                        	   alphaUppIdx = random.nextInt(ALPHA_UPPER.length());
                           }
                           password.append(ALPHA_UPPER.charAt(alphaUppIdx));
                           maxUpperAlp--;
                           passLen--;
                       }
                   break;

                   case 2://lower case alphabets
                       if (maxLowerAlp > 0) {
                           alphaLowIdx = random.nextInt(ALPHA_LOWER.length());
                           while(!isPolicySatisfied(password.toString()+ALPHA_LOWER.charAt(alphaLowIdx),nameList))
                           {
                        	   alphaLowIdx = random.nextInt(ALPHA_LOWER.length());
                           }
                           password.append(ALPHA_LOWER.charAt(alphaLowIdx));
                           maxLowerAlp--;
                           passLen--;
                       }
                   break;

                   case 1: //numeric
                       if (maxNum > 0) {
                           numIdx = random.nextInt(NUMERIC.length());
                           while(!isPolicySatisfied(password.toString()+NUMERIC.charAt(numIdx),nameList))
                           {
                        	   numIdx = random.nextInt(NUMERIC.length());
                           }
                           password.append(NUMERIC.charAt(numIdx));
                           maxNum--;
                           passLen--;
                       }
                   break;

                   case 0://Splchars
                       if (maxSplChar > 0) {
                           splCharIdx = random.nextInt(SPL_CHARS.length());
                           while(!isPolicySatisfied(password.toString()+SPL_CHARS.charAt(splCharIdx),nameList))
                           {
                        	   splCharIdx = random.nextInt(SPL_CHARS.length());
                           }
                           password.append(SPL_CHARS.charAt(splCharIdx));
                           maxSplChar--;
                           passLen--;
                       }
                   break;
               }
       }
       return password.toString();
	}
	
	//Checks that the randomly generated password contains none of the given names (case-insensitive).
    private static boolean isPolicySatisfied(String pwd,ArrayList<String> nameList) {
        // Starts as satisfied and turns false on the first name found inside the password.
        Boolean rep = true;
        String lowerPwd = pwd.toLowerCase();
        for(int i=0;i<nameList.size();i++)
        {
        		String name = nameList.get(i).toLowerCase();
                // Empty names are skipped, because an empty string is contained in every password
                // and would reject every candidate.
                if(name.length() > 0 && (lowerPwd.indexOf(name))!=-1)
                {
                	rep = false;
                	break;
                }
        }
        return rep;
    }
    
  //Method used to split the name attributes(i.e) the name specified in the field "Display name" in the active directory.
    public static ArrayList<String> splitNameUsingDelimiter(String name){
        ArrayList<String> nameList = new ArrayList<String>();
        // Splits on period, comma, hyphen, underscore, whitespace, tab and one extra currency
        // symbol.
        String regex = "[\\.,\\-_\\s\\t\u00a3]";
        String tokens[] =  name.split(regex);
        for (int i=0;i<tokens.length;i++)
        {
            // Tokens of two characters or fewer, such as initials or empty pieces between adjacent
            // delimiters, are dropped so short fragments do not block ordinary passwords.
            if(tokens[i].length()>2)
            {
                 nameList.add(tokens[i]);
            }
       }
        return nameList;
    }


	//Method makes a call to translate a hexadecimal code to ServiceDesk code.	
	public int getAdventNetErrorCode(String hexaCode) throws Exception
	{
		// Looks up the WmiErrorCode row whose HEXACODE matches the given code.
		Criteria c = new Criteria(Column.getColumn("WmiErrorCode","HEXACODE"),hexaCode,2);
		DataObject dObject = DataAccessUtil.getInstance().get("WmiErrorCode",c);
		// Returns 0 when no matching row exists.
		int returnValue=0;
		if (dObject != null && !dObject.isEmpty()) 
		{
			Integer errorCode = (Integer) dObject.getFirstValue("WmiErrorCode","ERRORCODE");
			returnValue =  (int)errorCode; 
		}
		return returnValue;
	}
	
	//This method is invoked from the native layer to pass its log messages to Java. 
	public void nativeLog(String message)
	{
		// Logs at INFO under this class's logger, with the same prefix used for the error-code log
		// in passwordResetCall.
		logger.log(Level.INFO, "Log message from PasswordReset  : {0}", message);
	}
}
