package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private HdServiceDeskUtil sdUtil;

    /**
     * Maps a response's TYPEID to the survey type used to pick the mail translation.
     */
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;

    private static Pattern wildCardPattern;

    private enum SurveyTypeEnum {

        /**
         * Type ids 1 to 4 are the values of TYPEID that processResponseRow looks up.
         */
        INCIDENT(1L),SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
        private Long idVal;

        SurveyTypeEnum(Long id) {
            this.idVal = id;
        }

        public Long getTypeId() {
            return this.idVal;
        }

    }

    /**
     * Builds and mails the survey invitation for one response row and returns true when the
     * survey's SUBMISSION_TYPE is anything other than 1. A failed send is only logged, so the
     * return value does not tell whether mail went out.
     */
    public boolean processResponseRow(Row responseRow) throws Exception {
        boolean is_anonymous=false;
        Long userID = (Long) responseRow.get("USERID");
        Long respID = (Long) responseRow.get("RESPONSEID");
        Long surveyID = (Long) responseRow.get("SURVEYID");
        DataObject surveyDO = getSurveyListDO();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);
        Row surveyRow = surveyDO.getRow("Survey_Main", crit);
        Long submissionType = (Long) surveyRow.get("SUBMISSION_TYPE");
        String locale = "";
        Row emailRow = null;
        SurveyTypeEnum typeEnum = SurveyUtil.surveyTypeEnumMap.get((Long)responseRow.get("TYPEID"));

        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
            locale = ResourcesUtil.getInstance().getUserLocale(userID);
            Long langID = SurveyUtil.getInstance().getLangIdFromLocale(locale);
            emailRow = SurveyUtil.getInstance().getMatchingTranslation(typeEnum, langID);
        } else {
            emailRow = SurveyUtil.getInstance().getMatchingTranslation(typeEnum, null);
        }
        String message = (String) emailRow.get("MESSAGE");
        String description = (String) emailRow.get("DESCRIPTION");
        String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userID);
        Map surveyData = new HashMap();
        surveyData.put("responseID", respID.toString());
        surveyData.put("userID", userID.toString());
        surveyData.put("sID", String.valueOf(surveyID));
        surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
        Map<String, String> lookupTable = new HashMap<>();
        String userNameInNotifcation = IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userID));
        // SUBMISSION_TYPE 3 hides the requester's name in the subject and adds only_anonymous to
        // the encrypted link data.
        if (submissionType.longValue() == 3L) {
            userNameInNotifcation = "Anonymous";
            surveyData.put("only_anonymous", submissionType);
        }
        if(submissionType.longValue() != 1L)
        {
            is_anonymous=true;
        }
        lookupTable.put("RequesterName", userNameInNotifcation);
        // The subject is filled while RequesterName is the only key in the table, so other
        // placeholders in MESSAGE stay unreplaced. The remaining keys are added afterwards for the
        // description.
        String title = SurveyUtil.findAndReplace(message, wildCardPattern, lookupTable);
        // CR and LF are removed because the text becomes a mail subject, where a line break would
        // split the header.
        title = RegExUtils.replaceAll(title,"\n","");
        title = RegExUtils.replaceAll(title,"\r","");

        // The keys responseID, sID and portalID are read back by getTranslationListFromSurveyData,
        // getSurveyDetailsForLocale and getTicketDetails. Renaming one here breaks those lookups.
        String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userID);
        String firstName = sdUtil.getFirstNameOfUser(userID);
        String lastName = sdUtil.getLastNameOfUser(userID);
        String middleName = sdUtil.getMiddleNameOfUser(userID);
        String surveyExpiry = String.valueOf(surveyRow.getInt("EXPIRY"));
        // When localization is off, locale is still "", so the link ends in "&locale=" with no
        // value.
        String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
        String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;

        lookupTable.put("SurveyLink", url);
        lookupTable.put("SkipSurvey", cancel);
        // Names are HTML-encoded because the description is sent as text/html.
        lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
        lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
        lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
        lookupTable.put("SurveyExpiry", surveyExpiry);
        String surveyDescription = SurveyUtil.findAndReplace(description, wildCardPattern, lookupTable);
        try {
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, surveyDescription, null, "text/html");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey exception ", e);
        }
        return is_anonymous;
    }


    private Long getMigratedSurveyID() throws Exception
    {
        // Throws NumberFormatException if the config value is missing or not numeric.
        Long surveyID = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey"));
        return surveyID;
    }

    /**
     * Returns the survey_language records for every active translation of the survey in the
     * encrypted link. On null input, undecryptable data or any error, it returns an empty object
     * without "translations".
     */
    public JSONObject getTranslationListFromSurveyData(String surveyData)
    {
        JSONObject translationObject=new JSONObject();
        try
        {
            if(surveyData!=null)
            {
                Long surveyID=null;
                Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
                if (mapData != null)
                {
                    // The surveyID key takes precedence over sID and resolves to the globally
                    // configured migrated survey, not to a value carried in the link.
                    if (mapData.containsKey("surveyID"))
                    {
                        surveyID = getMigratedSurveyID();
                    } else if (mapData.containsKey("sID"))
                    {
                        surveyID = Long.parseLong((String) mapData.get("sID"));
                    }
                    String pid = (String) mapData.get("portalID");
                    Long portalID = (pid == null) ? null : Long.parseLong(pid);
                    // Switching the thread's helpdesk must happen before the API calls below so
                    // they run against the portal the link was issued for. Without portalID, the
                    // current thread context is used.
                    if (portalID != null)
                    {
                        MDHThreadLocal.loadHelpdeskDetails(portalID);
                    }
                    JSONArray languageIdArray=new JSONArray();
                    JSONObject list_info=new JSONObject();
                    JSONObject cri = new JSONObject()
                            .put("field", "survey")
                            .put("condition", "is")
                            .put("values", (new JSONArray().put(surveyID)));

                    JSONArray child_cri=new JSONArray();
                    // Only translations with status_id 1 are listed.
                    child_cri.put(new JSONObject().put("field", "status_id")
                            .put("condition", "is")
                            .put("value", 1)
                            .put("logical_operator", "AND"));

                    cri.put("children", child_cri);

                    list_info.put("search_criteria",cri);
                    list_info.put("fields_required",new JSONArray().put("language_id"));
                    // At most 100 translations and 100 languages are fetched, and anything beyond
                    // that is silently left out.
                    list_info.put("row_count",100);
                    APIResult surveyTranslationResult = SDPAPIUtil.invokeListAPICall("survey_translation", list_info, null,null,false,false).result;
                    JSONObject surveyTranslationJSON = surveyTranslationResult.getResultJSON(EntityOperation.GET);
                    JSONArray surveyTranslationArray=(JSONArray)surveyTranslationJSON.get("survey_translations");
                    for (int iter=0; iter<surveyTranslationArray.length(); iter++)
                    {
                        languageIdArray.put(surveyTranslationArray.getJSONObject(iter).getLong("language_id"));
                    }
                    JSONObject list_info_lang = new JSONObject();
                    list_info_lang.put("row_count",100);
                    JSONObject crit = new JSONObject().put("field", "language_id")
                            .put("condition", "is")
                            .put("values", languageIdArray);
                    list_info_lang.put("search_criteria",crit);
                    APIResult surveyLanguageResult = SDPAPIUtil.invokeListAPICall("survey_language", list_info_lang, null,null,false,false).result;
                    JSONObject surveyLanguageJSON = surveyLanguageResult.getResultJSON(EntityOperation.GET);
                    JSONArray surveyLanguageArray=(JSONArray)surveyLanguageJSON.get("survey_languages");
                    translationObject.put("translations",surveyLanguageArray);
                }
            }
        }catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception occurred",e);
        }
        return translationObject;
    }

    /**
     * Returns the survey with question text, rating labels and option texts replaced by the
     * translation for the given locale. "default" returns the untranslated survey. On error, the
     * object built so far, possibly partly translated or empty, is returned.
     */
    public JSONObject getSurveyDetailsForLocale(String surveyData, String locale)
    {
        JSONObject surveyDetails=new JSONObject();
        try
        {
            if(surveyData!=null)
            {
                Long surveyID = null;
                Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
                if (mapData != null) {
                    if (mapData.containsKey("surveyID")) {
                        surveyID = getMigratedSurveyID();
                    } else if (mapData.containsKey("sID")) {
                        surveyID = Long.parseLong((String) mapData.get("sID"));
                    }
                }

                APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", surveyID, null, null, false, false, false,null);
                surveyDetails = (JSONObject) getSurveyMain.er.getData();
                if(!("default").equals(locale))
                {
                    JSONObject list_info=new JSONObject();
                    JSONObject cri = new JSONObject()
                            .put("field", "survey")
                            .put("condition", "is")
                            .put("values", (new JSONArray().put(surveyID)));

                    JSONArray child_cri=new JSONArray();
                    child_cri.put(new JSONObject().put("field", "language_id")
                            .put("condition", "is")
                            .put("value", getLangIdFromLocale(locale))
                            .put("logical_operator", "AND"));

                    cri.put("children", child_cri);

                    list_info.put("search_criteria",cri);

                    APIResult surveyTranslationResult = SDPAPIUtil.invokeListAPICall("survey_translation", list_info, null,null,false,false).result;
                    JSONObject surveyTranslationJSON = surveyTranslationResult.getResultJSON(EntityOperation.GET);
                    JSONArray surveyTranslationArray=(JSONArray)surveyTranslationJSON.get("survey_translations");
                    // Only the first matching translation is used. If there is none,
                    // getJSONObject(0) throws and the untranslated survey is returned.
                    JSONArray surveyQuestionI18nArray = surveyTranslationArray.getJSONObject(0).getJSONArray("survey_question_i18n");
                    JSONArray surveyQuestionArrayFinal=new JSONArray();
                    if(surveyDetails.has("survey_question") && !surveyDetails.isNull("survey_question")) {
                        JSONArray surveyQuestionArray = surveyDetails.getJSONArray("survey_question");
                        for (int iter=0; iter<surveyQuestionArray.length(); iter++)
                        {
                            JSONObject surveyQuestionJSON = surveyQuestionArray.getJSONObject(iter);
                            // The i18n entries are matched to questions by position, so both
                            // arrays must list the questions in the same order.
                            surveyQuestionJSON.put("ques_text",surveyQuestionI18nArray.getJSONObject(iter).get("ques_text"));

                            // starRating questions and questions without ques_type get only their
                            // text translated.
                            if(surveyQuestionJSON.has("ques_type") && !("starRating").equals(surveyQuestionJSON.getString("ques_type"))) {
                                if (("Rating").equals(surveyQuestionJSON.getString("ques_type"))) {
                                    JSONObject surveyRatingJSON = (JSONObject) surveyQuestionJSON.get("survey_rating");
                                    surveyRatingJSON.remove("least_label");
                                    surveyRatingJSON.remove("mid_label");
                                    surveyRatingJSON.remove("max_label");

                                    surveyRatingJSON.put("least_label", ((JSONObject) surveyQuestionI18nArray.getJSONObject(iter).get("survey_rating_i18n")).get("least_label"));
                                    surveyRatingJSON.put("mid_label", ((JSONObject) surveyQuestionI18nArray.getJSONObject(iter).get("survey_rating_i18n")).get("mid_label"));
                                    surveyRatingJSON.put("max_label", ((JSONObject) surveyQuestionI18nArray.getJSONObject(iter).get("survey_rating_i18n")).get("max_label"));
                                    surveyQuestionJSON.put("survey_rating", surveyRatingJSON);
                                } else {
                                    // Any type other than starRating and Rating is assumed to
                                    // carry survey_radio options. These are matched to
                                    // survey_radio_i18n by index as well.
                                    JSONArray surveyRadioJSONArray = (JSONArray) surveyQuestionJSON.get("survey_radio");
                                    for (int iter1 = 0; iter1 < surveyRadioJSONArray.length(); iter1++) {
                                        JSONObject surveyRadioJSON = surveyRadioJSONArray.getJSONObject(iter1);
                                        surveyRadioJSON.remove("option_text");
                                        surveyRadioJSON.put("option_text", ((JSONArray) surveyQuestionI18nArray.getJSONObject(iter).get("survey_radio_i18n")).getJSONObject(iter1).get("option_text"));
                                        surveyRadioJSONArray.put(iter1, surveyRadioJSON);
                                    }
                                    surveyQuestionJSON.put("survey_radio", surveyRadioJSONArray);
                                }
                            }
                            surveyQuestionArrayFinal.put(surveyQuestionJSON);
                        }
                    }
                    // A survey without questions ends up with an empty survey_question array
                    // rather than no key.
                    surveyDetails.put("survey_question",surveyQuestionArrayFinal);
                }
            }
        }catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception occurred",e);
        }
        return  surveyDetails;
    }

    /**
     * Returns requester and request details for the response in the encrypted link, or null when
     * the input is null, has no responseID, matches no rows, or fails.
     */
    public JSONObject getTicketDetails(String surveyData) {
        try {
            if (surveyData == null) {
                return null;
            }

            Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
            Long responseID = null;
            if (mapData != null) {
                if (mapData.containsKey("responseID")) {
                    responseID = Long.parseLong((String) mapData.get("responseID"));
                }
            }
            if (responseID == null) {
                return null;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("SurveyResponseRequestMapping"));

            Column c0 = new Column("WorkOrder", "WORKORDERID");
            Column c1 = new Column("SurveyResponseRequestMapping", "WORKORDERID");

            Criteria joinCriteria = new Criteria(c1, c0, 0);
            // The response filter is part of the join condition, so only the request mapped to
            // this response is joined.
            joinCriteria = joinCriteria.and(new Criteria(new Column("SurveyResponseRequestMapping", "RESPONSEID"), responseID, 0));

            Join join = new Join("SurveyResponseRequestMapping", "WorkOrder", joinCriteria, 2);
            Join join1 = new Join("WorkOrder", "AaaUser", new String[] {"REQUESTERID"}, new String[]{"USER_ID"}, 2);

            sq.addJoin(join);
            sq.addJoin(join1);
            sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "RESPONSEID"));
            sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder", "TITLE"));
            sq.addSelectColumn(new Column("WorkOrder", "CREATEDTIME"));
            sq.addSelectColumn(new Column("WorkOrder", "COMPLETEDTIME"));
            sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
            sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));

            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            // Only the first WorkOrder and AaaUser rows are read, and FIRST_NAME is reported as
            // the whole username.
            Row r = dataObject.getRow("WorkOrder");
            Row r1 = dataObject.getRow("AaaUser");
            if (r == null || r1 == null) {
                return null;
            }

            JSONObject ticketDetails = new JSONObject();
            ticketDetails.put("userID", r1.get("USER_ID"));
            ticketDetails.put("username", r1.get("FIRST_NAME"));
            ticketDetails.put("reqSub",r.get("TITLE"));
            ticketDetails.put("reqID", r.get("WORKORDERID"));
            ticketDetails.put("createdOn",r.get("CREATEDTIME"));
            ticketDetails.put("closedOn",r.get("COMPLETEDTIME"));

            return ticketDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
        return null;
    }

    /**
     * Returns all survey languages sorted by LANGUAGE. On a cache miss the table is queried and
     * the result is cached under SURVEY_LANGUAGE, tied to the SurveyLanguages table.
     */
    private DataObject getLangDOFromCache() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("SurveyLanguages");
        final DataObject langDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_LANGUAGE", tableNames, true);
        if (langDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("SurveyLanguages"));
            query.addSelectColumn(new Column("SurveyLanguages", "LANGUAGEID"));
            query.addSelectColumn(new Column("SurveyLanguages", "LOCALE"));
            query.addSelectColumn(new Column("SurveyLanguages", "LANGUAGE"));
            final SortColumn asc = new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
            query.addSortColumn(asc);
            DataObject langDO2 = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_LANGUAGE", langDO2, tableNames);
            return langDO2;
        }
        return langDO;
    }

    /**
     * Returns the raw config string, which is not parsed or checked here.
     */
    public String getUserCapLimit() throws Exception {
        String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey");
        return limit;
    }

    /**
     * A null limit is stored as the text "null". The method always returns true, and failures
     * surface only as exceptions.
     */
    public boolean updateSurveyUserCap(Integer limit) throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("PeriodicSurveyUserCap",
                "Survey", String.valueOf(limit));
        return true;
    }

    /**
     * Returns null when no mapping exists for the response or the lookup fails. If several
     * mappings exist, only the first row's work order is returned.
     */
    public Long getWOIdFromResponseId(Long respId) {
        Long woid = null;
        try {
            DataObject woDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0));
            final Row worow = woDO.getRow("SurveyResponseRequestMapping");
            if (worow != null) {
                woid = (Long) worow.get("WORKORDERID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
        return woid;
    }

}
