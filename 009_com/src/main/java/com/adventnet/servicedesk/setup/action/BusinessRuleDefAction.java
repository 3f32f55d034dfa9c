package com.adventnet.servicedesk.setup.action;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.struts.action.Action;

/**
 * Struts normally builds one instance of an Action and reuses it for many requests. Every
 * non-static field below therefore holds whatever it was last set to, not a fresh value per
 * request.
 */
public class BusinessRuleDefAction extends Action{
    
    /**
     * Static, so one logger named after this class serves every instance.
     */
    private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
    private ResourcesUtil rUtil                                 = null;  
    private HdServiceDeskUtil sdUtil                            = null;
    private StringUtil strUtil                                  = new StringUtil();  

    private Vector userVec                                      = null;
    private Vector deptVec                                      = null;
    private Vector ciVec                                      = null;
    private Vector priorityVec                                  = null;
    private Vector urgencyVec                                   = null;
    private Vector impactVec                                    = null;
    private Vector requestTypeVec                               = null;
    private Vector levelVec                                     = null;
    private Vector categoryVec                                  = null;
    private Vector subcategoryVec                               = null;
    private Vector itemcategoryVec                              = null;
    private Vector modeVec                                      = null;
    private Vector statusVec                                    = null;
    private Vector accountVec                                   = null;
    private Vector siteVec                                    = null;
    private Vector serviceVec                                   = null;
    private Vector queueVec                                     = null;
    private Vector vipVec                                       = null;    
    
    private String emailValue                                   = null;
    private String toValue                                      = null;
    private String ccValue                                      = null;
    private String titleValue                                   = null;
    private String descValue                                    = null;
    /**
     * Each custom value is a Vector, so one condition can carry several values. The header fields
     * above (email, to, cc, title, description) hold only a single String each.
     */
    private Vector char1Value                                   = null;
    private Vector char2Value                                   = null;
    private Vector char3Value                                   = null;
    private Vector char4Value                                   = null;
    private Vector char5Value                                   = null;
    private Vector char6Value                                   = null;
    private Vector char7Value                                   = null;
    private Vector char8Value                                   = null;
    private Vector char9Value                                   = null;
    private Vector char10Value                                  = null;
    private Vector char11Value                                  = null;
    private Vector char12Value                                  = null;
    private Vector char13Value                                  = null;
    private Vector char14Value                                  = null;
    private Vector char15Value                                  = null;
    private Vector char16Value                                  = null;
    private Vector char17Value                                  = null;
    private Vector char18Value                                  = null;
    private Vector char19Value                                  = null;
    private Vector char20Value                                  = null;
    private Vector char21Value                                  = null;
    private Vector char22Value                                  = null;
    private Vector char23Value                                  = null;
    private Vector char24Value                                  = null;
    private Vector long1Value                                   = null;
    private Vector long2Value                                   = null;
    private Vector long3Value                                   = null;
    private Vector long4Value                                   = null;
    private Vector long5Value                                   = null;
    private Vector long6Value                                   = null;
    private Vector long7Value                                   = null;
    private Vector long8Value                                   = null;
    private Vector double1Value                                 = null;
    private Vector double2Value                                 = null;
    private Vector double3Value                                 = null;
    private Vector double4Value                                 = null;
    private Vector double5Value                                 = null;
    private Vector double6Value                                 = null;
    private Vector double7Value                                 = null;
    private Vector double8Value                                 = null;
    private Vector udfValue		                                = null;
    private Vector udfName		                                = null;
    
    /**
     * Unlike the Vector fields above, which start null and must be assigned before use, both maps
     * exist from construction, so entries can be added without a null check.
     */
    private HashMap udfMap                                      = new HashMap();
    private  HashMap udfMap1                                      = new HashMap();
    
    private boolean logicalOper                                 = false;
    /**
     * Every operator code starts at -1 until something assigns it. Each condition field, such as
     * userVec or char1Value, has a matching Oper field, so a new condition needs both.
     */
    private int userOper                                        = -1;
    private int accountOper                                     = -1;
    private int siteOper                                        = -1;
    private int deptOper                                        = -1;
    private int wsOper                                          = -1;
    private int priorityOper                                    = -1;
    private int urgencyOper                                     = -1;
    private int impactOper                                      = -1;
    private int requestTypeOper                                 = -1;
    private int levelOper                                       = -1;
    private int categoryOper                                    = -1;
    private int subcategoryOper                                 = -1;
    private int itemcategoryOper                                = -1;
    private int modeOper                                        = -1;
    private int emailOper                                       = -1;
    private int toOper                                          = -1;
    private int ccOper                                          = -1;
    private int titleOper                                       = -1;
    private int descOper                                        = -1;
    private int serviceOper                                     = -1;
    private int isVipOper                                       = -1;
    private int queueOper                                       = -1;
    private int statusOper                                      = -1;
    /**
     * Custom fields come in fixed sets: 24 char, 8 long and 8 double, each with a Value and an
     * Oper field. The two lists must stay the same length and numbering.
     */
    private int char1Oper                                       = -1;
    private int char2Oper                                       = -1;
    private int char3Oper                                       = -1;
    private int char4Oper                                       = -1;
    private int char5Oper                                       = -1;
    private int char6Oper                                       = -1;
    private int char7Oper                                       = -1;
    private int char8Oper                                       = -1;
    private int char9Oper                                       = -1;
    private int char10Oper                                      = -1;
    private int char11Oper                                      = -1;
    private int char12Oper                                      = -1;
    private int char13Oper                                      = -1;
    private int char14Oper                                      = -1;
    private int char15Oper                                      = -1;
    private int char16Oper                                      = -1;
    private int char17Oper                                      = -1;
    private int char18Oper                                      = -1;
    private int char19Oper                                      = -1;
    private int char20Oper                                      = -1;
    private int char21Oper                                      = -1;
    private int char22Oper                                      = -1;
    private int char23Oper                                      = -1;
    private int char24Oper                                      = -1;
    private int long1Oper                                       = -1;
    private int long2Oper                                       = -1;
    private int long3Oper                                       = -1;
    private int long4Oper                                       = -1;
    private int long5Oper                                       = -1;
    private int long6Oper                                       = -1;
    private int long7Oper                                       = -1;
    private int long8Oper                                       = -1;
    private int double1Oper                                     = -1;
    private int double2Oper                                     = -1;
    private int double3Oper                                     = -1;
    private int double4Oper                                     = -1;
    private int double5Oper                                     = -1;
    private int double6Oper                                     = -1;
    private int double7Oper                                     = -1;
    private int double8Oper                                     = -1;
    /**
     * Operator for the udfValue and udfName pair, using the same -1 starting value as the other
     * operator codes.
     */
    private int udfVecOper										= -1;
    /**
     * Package-private and created empty at construction, unlike the other Vectors, which start
     * null.
     */
    Vector udfVec = new Vector();
    /**
     * Starts false. It is reset only by whatever code assigns it.
     */
    private boolean itemOrSubcategory    						= false;
    private boolean isCommaToBeHandled                          = false;
    /**
     * Relative link to the notification content page for business rule e-mail. It differs from the
     * SMS link below only in its notifType value and in lacking isSMS=true.
     */
    private String emailCustomizeTemLinkUrl                     = "/NotificationContent.do?onlyContentPage=yes&notifType=BusinessRule_EMail";
	private String smsCustomizeTemLinkUrl  						= "/NotificationContent.do?isSMS=true&onlyContentPage=yes&notifType=BusinessRule_SMS";

    /**
     * Text form of the "None" choice. It goes with the numeric -3 forms below.
     */
    private String noneValue                                    = "None";
    /**
     * The same -3 is kept as a String, an int and a long so it can be compared against text and
     * numeric values without parsing. Change all three together, or the forms stop matching each
     * other.
     */
    private String noneNumericEqStr                             = "-3";
    private int noneNumericEqInt                                = -3;
    private long noneNumericEqLong                              = -3L;

    /**
     * Declares Exception so that any failure while fetching the shared utilities stops the action
     * from being built, rather than leaving sdUtil or rUtil null.
     */
    public BusinessRuleDefAction() throws Exception{
        // Both utilities come from getInstance and are fetched once per action instance. strUtil,
        // by contrast, is created directly as a new StringUtil.
        sdUtil = HdServiceDeskUtil.getInstance();
        rUtil = ResourcesUtil.getInstance();
    }
  
}
