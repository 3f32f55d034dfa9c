package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private SDResourceBundle bnd;

    /**
     * Renders a criteria tree as readable text by walking it in order: left subtree, then this
     * node's operator in lower case, then right subtree. A node with neither child is a leaf and
     * is rendered by criteriaToString. No parentheses are added, so a tree for (A or B) and C
     * comes out as "A or B and C".
     */
    private StringBuilder decomposeCriteria(Criteria queryCriteria) throws Exception {
        logger.log(Level.FINE, "Inside decomposeCriteria");
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        StringBuilder critStr = new StringBuilder();
        String comp = "";
        if (queryCriteria.getOperator() != null) {
            logger.log(Level.INFO, "setting comp when not null");
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if (comp == null) {
            logger.log(Level.INFO, "setting comp and when null");
            comp = "and";//Default is and
        }
        if (left_criteria == null && right_criteria == null) //if those are null that means, we are at leaf node so compute the criteria
        {
            critStr = criteriaToString(queryCriteria);
        }
        // Only an inner node reaches here, and its critStr is still empty, so this simply becomes
        // the left subtree's text.
        if (left_criteria != null) {
            critStr = (this.decomposeCriteria(left_criteria)).append(critStr);
        }
        if (right_criteria != null) {
            critStr.append(" ").append(comp).append(" ").append(this.decomposeCriteria(right_criteria));
        }
        logger.log(Level.INFO, "returning critStr" + critStr);
        return critStr;
    }

    /**
     * Renders one leaf criterion as label, comparator word (only for comparators 8 and 9), then
     * matching titles joined by ", ".
     */
    private StringBuilder criteriaToString(Criteria crit) throws Exception {
        String columnName = crit.getColumn().getColumnName();
        StringBuilder critString = new StringBuilder();
        String colName2 = "";
        Long[] value = null;

        // A boolean criteria value is treated as the single value 1
        if(Boolean.class.isAssignableFrom(crit.getValue().getClass().getComponentType())){
            Long[] newLong = new Long[1];
            newLong[0] = 1L;
            value = newLong;
        }else {
            value = (Long[])crit.getValue();
        }

        int comp = crit.getComparator();
        int critNum = 0;
        // Requester names come straight from AaaUser rather than from getCriteriaValues, so this
        // branch builds and returns its own text.
        if(columnName.equals("REQUESTERID"))
        {
            critNum = 1;
            colName2 = bnd.getString("sdp.admin.survey.criteria.requester");
            critString.append(colName2);

            if(comp == 8){
                critString.append(" "+bnd.getString("sdp.criteria.1")+" ");
            }else if(comp==9){
                critString.append(" "+bnd.getString("sdp.criteria.2")+" ");
            }

            SelectQuery query = new SelectQueryImpl(new Table("AaaUser"));
            query.addSelectColumn(new Column("AaaUser","*"));
            // Comparator 8 is the same code tested at line 86, applied to the whole array of
            // requester IDs.
            Criteria c = new Criteria(new Column("AaaUser", "USER_ID"),value,8);
            query.setCriteria(c);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator<Row> iterator = dataObject.getRows("AaaUser");
            while (iterator.hasNext()){
                Row r = iterator.next();
                String name = (String) r.get("FIRST_NAME");
                critString.append(name+", ");
            }
            // Drops the trailing ", " left by the loop. For example, "Requester is Ann, Bob, "
            // becomes "Requester is Ann, Bob".
            return (new StringBuilder(critString.substring(0, critString.length() - 2)));
        }
        else if(columnName.equals("DEPTID"))
        {
            critNum = 2;
            colName2 = bnd.getString("sdp.admin.survey.criteria.department");
        }
        else if(columnName.equals("PRIORITYID"))
        {
            critNum = 3;
            colName2 = bnd.getString("sdp.admin.survey.criteria.priority");
        }
        else if(columnName.equals("CATEGORYID"))
        {
            critNum = 4;
            colName2 = bnd.getString("sdp.admin.survey.criteria.category");
        }
        else if(columnName.equals("LEVELID"))
        {
            critNum = 5;
            colName2 = bnd.getString("sdp.admin.survey.criteria.level");
        }
        else if(columnName.equals("SITEID"))
        {
            critNum = 6;
            colName2 = bnd.getString("sdp.admin.survey.criteria.site");
        }
        else if(columnName.equals("URGENCYID"))
        {
            critNum = 7;
            colName2 = bnd.getString("sdp.admin.survey.criteria.urgency");
        }
        else if(columnName.equals("IMPACTID"))
        {
            critNum = 8;
            colName2 = bnd.getString("sdp.admin.survey.criteria.impact");
        }
        else if(columnName.equals("REQUESTTYPEID"))
        {
            critNum = 9;
            colName2 = bnd.getString("sdp.admin.survey.criteria.reqtype");
        }
        else if(columnName.equals("ISVIPUSER"))
        {
            critNum = 10;
            colName2 = bnd.getString("sdp.admin.survey.criteria.vipuser");
        }
        else if(columnName.equals("QUEUEID"))
        {
            critNum = 11;
            colName2 = bnd.getString("sdp.admin.survey.criteria.queue");
        }
        else if(columnName.equals("SUBCATEGORYID"))
        {
            critNum = 12;
            colName2 = bnd.getString("sdp.admin.survey.criteria.subcategory");
        }
        else if(columnName.equals("ITEMID"))
        {
            critNum = 13;
            colName2 = bnd.getString("sdp.admin.survey.criteria.item");
        }
        else if(columnName.equals("SERVICEID"))
        {
            critNum = 14;
            colName2 = bnd.getString("sdp.admin.survey.criteria.service");
        }
        else if(columnName.equals("TEMPLATEID"))
        {
            critNum = 15;
            colName2 = bnd.getString("sdp.admin.survey.criteria.template");
        }
        else if(columnName.equals("MODEID"))
        {
            critNum = 16;
            colName2 = bnd.getString("sdp.requests.common.mode");
        }
        critString.append(colName2);

        if(comp == 8){
            critString.append(" "+bnd.getString("sdp.criteria.1")+" ");
        }else if(comp==9){
            critString.append(" "+bnd.getString("sdp.criteria.2")+" ");
        }

        // critNum picks the list of selectable values for the column. It stays 0 when the column
        // matched none of the names above.
        JSONArray critArr = this.getCriteriaValues(critNum,0);

        // Titles follow the order of the IDs in value, not the order of critArr. An ID with no
        // matching entry adds nothing, and break stops at the first match for each ID.
        for(int i=0; i< value.length;i++){
            for(int j =0 ;j < critArr.length();j++){

                Long val =  critArr.optJSONObject(j).optLong("VALUE");
                if(val.equals(value[i])){
                    logger.log(Level.FINE,"Value matched i is {0}",i);
                    if(i==0){
                        critString.append(critArr.optJSONObject(j).optString("TITLE"));
                    }else{
                        critString.append(", ").append(critArr.optJSONObject(j).optString("TITLE"));
                    }
                    break;
                }
            }
        }
        return critString;
    }

    /**
     * Looks up the translation for this survey and language in the cached translation data.
     * Returns null when there is none, and the caller then builds an untranslated query.
     */
    private Long checkTranslationExist(Long surveyID,Long langID) throws Exception
    {
        logger.log(Level.FINE,"inside checkTranslationExist ");
        DataObject transDO = getTransDOFromCache();

        Criteria crit = new Criteria(new Column("Survey_Translation","SURVEYID"),surveyID,QueryConstants.EQUAL);

        crit = crit.and(new Criteria(new Column("Survey_Translation","LANGUAGEID"),langID,QueryConstants.EQUAL));

        Row tRow = transDO.getRow("Survey_Translation", crit);
        if(tRow != null){
            return (Long)tRow.get("TRANSLATIONID");
        }else {
            return null;
        }
    }

    public DataObject getSurveyDO(Long sID,String match) throws Exception
    {
        SelectQuery query = getSurveyDOSQL(sID, match);
        DataObject surveyDO =  DataAccessUtil.getInstance().get(query);
        logger.log(Level.FINE,"datoobjct------ " +surveyDO);
        return surveyDO;
    }

    /**
     * Builds a single query for a survey with its details, comment question, questions and
     * options. All joins are left joins, so a survey with no questions or options still yields its
     * Survey_Main row.
     */
    public SelectQuery getSurveyDOSQL(Long sID, String match) throws Exception {
        Long matchLangID = getLangIdFromLocale(match);

        Criteria c1 = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);

        SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
        query.addSelectColumn(new Column("Survey_Main", "*"));
        query.addSelectColumn(new Column("Survey_Details", "*"));
        query.addSelectColumn(new Column("SurveyCommentQuestion", "*"));
        query.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
        query.addSelectColumn(new Column("Survey_Question", "*"));
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));

        // Questions are sorted by ascending QUESTION_ORDER, and getQuestions emits them in the
        // order the rows come back.
        SortColumn sortByQuestionOrder = new SortColumn(new Column("Survey_Question","QUESTION_ORDER"),true);
        query.addSortColumn(sortByQuestionOrder);
        Join join1 = new Join("Survey_Main", "SurveyToQuestionMapping",new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, Join.LEFT_JOIN);
        query.addJoin(join1);
        Join join11 = new Join("Survey_Main", "Survey_Details",new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, Join.LEFT_JOIN);
        query.addJoin(join11);
        Join join0 = new Join("Survey_Main", "SurveyCommentQuestion",new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, Join.LEFT_JOIN);
        query.addJoin(join0);
        Join join2 = new Join("SurveyToQuestionMapping" , "Survey_Question" ,new String[]{"QUESID"}, new String[]{"QUESID"}, Join.LEFT_JOIN);
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option", new String[]{"QUESID"}, new String[]{"QUESID"}, Join.LEFT_JOIN);
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question", "Survey_Rating_Option", new String[]{"QUESID"}, new String[]{"QUESID"},Join.LEFT_JOIN );
        query.addJoin(join4);
        Long translationID = checkTranslationExist(sID, matchLangID);
        // The i18n tables are joined only when a named locale is asked for, a translation exists
        // for it and localization is on. Otherwise they are absent from the result, and the
        // containsTable checks in the readers fall back to the base text.
        if((!match.equals("default")) && translationID != null && ResourcesUtil.getInstance().isLocalizationSupported())
        {
            query.addSelectColumn(new Column("Survey_Translation","*"));
            query.addSelectColumn(new Column("Survey_Question_i18n_Main", "*"));
            query.addSelectColumn(new Column("Survey_Radio_i18n_Option", "*"));
            query.addSelectColumn(new Column("Survey_Rating_i18n_Option", "*"));

            Join join8 = new Join("Survey_Main", "Survey_Translation", new String[]{"SURVEYID"},new String[]{"SURVEYID"}, Join.LEFT_JOIN);
            query.addJoin(join8);
            // This language filter sits in the WHERE criteria, so only the Survey_Translation row
            // for the requested language is kept.
            c1 = c1.and(new Criteria(new Column("Survey_Translation","LANGUAGEID"),matchLangID,QueryConstants.EQUAL));
            // The translation ID goes in the join condition rather than the WHERE criteria. That
            // way a question without a row for this translation still survives the left join.
            Criteria joinCriteria1 = new Criteria(Column.getColumn("Survey_Question", "QUESID"), Column.getColumn("Survey_Question_i18n_Main", "QUESID"), QueryConstants.EQUAL);
            joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("Survey_Question_i18n_Main", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
            Join join5 = new Join("Survey_Question", "Survey_Question_i18n_Main", joinCriteria1, Join.LEFT_JOIN);
            query.addJoin(join5);

            Criteria joinCriteria2 = new Criteria(Column.getColumn("Survey_Radio_Option", "OPTIONID"), Column.getColumn("Survey_Radio_i18n_Option", "OPTIONID"), QueryConstants.EQUAL);
            joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("Survey_Radio_i18n_Option", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
            Join join6 = new Join("Survey_Radio_Option", "Survey_Radio_i18n_Option", joinCriteria2, Join.LEFT_JOIN);
            query.addJoin(join6);

            Criteria joinCriteria3 = new Criteria(Column.getColumn("Survey_Rating_Option", "RATINGID"), Column.getColumn("Survey_Rating_i18n_Option", "RATINGID"), QueryConstants.EQUAL);
            joinCriteria3 = joinCriteria3.and(new Criteria(Column.getColumn("Survey_Rating_i18n_Option", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
            Join join7 = new Join("Survey_Rating_Option", "Survey_Rating_i18n_Option", joinCriteria3, Join.LEFT_JOIN);
            query.addJoin(join7);
        }
        query.setCriteria(c1);
        return query;
    }

    /**
     * Builds the client JSON for each question. A showTouser above 0 turns "trail" on in every
     * question's properties.
     */
    public JSONArray getQuestions(DataObject surveyDO, String match,int showTouser) throws Exception
    {
        JSONArray quesArr = new JSONArray();
        Iterator itr = surveyDO.getRows("Survey_Question");
        while(itr.hasNext())
        {
            JSONObject quesObj = new JSONObject();
            Row quesRow = (Row) itr.next();
            Long quesId = (Long) quesRow.get("QUESID");
            String type = (String)quesRow.get("QUESTYPE");
            quesObj.put("id",quesId);
            if((!match.equals("default")) && surveyDO.containsTable("Survey_Question_i18n_Main"))
            {
                logger.log(Level.FINE,"getting localized questions");
                getLangIdFromLocale(match);
                Row i18nRow = surveyDO.getRow("Survey_Question_i18n_Main", new Criteria(new Column("Survey_Question_i18n_Main","QUESID"),quesId,QueryConstants.EQUAL));
                quesObj.put("question_text", (String) i18nRow.get("QUESTEXT"));
            }
            else
            {
                logger.log(Level.FINE,"getting default questions");
                quesObj.put("question_text", (String) quesRow.get("QUESTEXT"));
            }
            quesObj.put("type", type);
            quesObj.put("is_mandatory",quesRow.get("ISMANDATORY"));

            if(type.equals("Radio") || type.equals("binaryValue"))
            {
                JSONArray optArr = getRadioOptions(quesId ,surveyDO, match);
                // A binaryValue question expects at least two options, already sorted by ascending
                // multiplier. The first two are swapped so the higher-multiplier option comes
                // first, matching option_1 (thumbs up) in getStaticProps. Any further options are
                // dropped.
                if(type.equals("binaryValue")){
                    JSONObject noOption = optArr.getJSONObject(0);
                    JSONObject yesOption = optArr.getJSONObject(1);
                    optArr = new JSONArray();
                    optArr.put(yesOption);
                    optArr.put(noOption);
                }
                quesObj.put("options",optArr);
            }
            else if(type.equals("Rating") || type.equals("starRating"))
            {
                quesObj.put("options",getRatingOptions(quesId,surveyDO,match));
            }
            quesObj.put("properties",getStaticProps(type, showTouser));
            quesArr.put(quesObj);

        }
        return quesArr;
    }

    private JSONObject getStaticProps(String type,int showToUser) throws Exception
    {
        JSONObject props = new JSONObject();
        if(showToUser>0){
            props.put("trail",true);
        }else{
            props.put("trail",false);
        }
        if(type.equals("Rating"))
        {
            props.put("step",1);
        }
        else if(type.equals("starRating"))
        {
            props.put("step",1);
            JSONObject className = new JSONObject();
            className.put("selected", "sdp-glyph sdp-glyph-star-fill");
            className.put("unselected", "sdp-glyph sdp-glyph-star");
            props.put("className",className);
        }
        else if(type.equals("binaryValue")){
            JSONObject className = new JSONObject();
            className.put("selected", "selected");
            className.put("unselected", "");
            className.put("option_1", "sdp-glyph sdp-glyph-thumbs-up");
            className.put("option_2", "sdp-glyph sdp-glyph-thumbs-down");
            props.put("className",className);
        }
        return props;
    }

    private JSONArray getRadioOptions(Long quesID,DataObject surveyDO, String match) throws Exception
    {
        ArrayList<JSONObject> optList = new ArrayList<>();
        Iterator itr = surveyDO.getRows("Survey_Radio_Option",new Criteria(new Column("Survey_Radio_Option", "QUESID"), quesID, QueryConstants.EQUAL));
        while(itr.hasNext())
        {
            JSONObject optObj = new JSONObject();
            Row optRow = (Row)itr.next();
            Long optID = (Long) optRow.get("OPTIONID");
            optObj.put("id",optID);
            if((!match.equals("default")) && surveyDO.containsTable("Survey_Radio_i18n_Option"))
            {
                getLangIdFromLocale(match);
                Row i18nRow = surveyDO.getRow("Survey_Radio_i18n_Option", new Criteria(new Column("Survey_Radio_i18n_Option", "OPTIONID"), optID, QueryConstants.EQUAL));
                optObj.put("text", i18nRow.get("OPTIONTEXT"));
            }
            else
            {
                optObj.put("text", optRow.get("OPTIONTEXT"));
            }
            optObj.put("multiplier", optRow.get("MULTIPLIER"));
            optList.add(optObj);
        }
        // Options are ordered by ascending multiplier. optLong treats a missing multiplier as 0.
        Collections.sort(optList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                o1.optLong("multiplier");
                o2.optLong("multiplier");
                return (int) (o1.optLong("multiplier") - o2.optLong("multiplier"));
            }
        });
        JSONArray optArr = new JSONArray(optList);
        return optArr;
    }

    /**
     * Reads only the first rating row for the question, since a rating question carries one scale.
     */
    private JSONObject getRatingOptions(Long quesID,DataObject surveyDO, String match) throws Exception
    {
        JSONObject optObj = new JSONObject();
        Row optRow = surveyDO.getRow("Survey_Rating_Option", new Criteria(new Column("Survey_Rating_Option", "QUESID"), quesID, QueryConstants.EQUAL));
        Long optID = (Long) optRow.get("RATINGID");
        optObj.put("id",optID);
        optObj.put("least_val",optRow.get("LEAST_VAL"));
        optObj.put("max_val",optRow.get("MAX_VAL"));
        // When a localized table is present but has no row for this rating, no labels are put at
        // all. Base labels are used only in the non-localized branch.
        if((!match.equals("default")) && surveyDO.containsTable("Survey_Rating_i18n_Option"))
        {
            Row i18nRow = surveyDO.getRow("Survey_Rating_i18n_Option", new Criteria(new Column("Survey_Rating_i18n_Option", "RATINGID"), optID, QueryConstants.EQUAL));
            if(i18nRow != null)
            {
                optObj.put("least_label", i18nRow.get("LEAST_LABEL"));
                optObj.put("max_label", i18nRow.get("MAX_LABEL"));
                optObj.put("mid_label", i18nRow.get("MID_LABEL"));
            }
        }
        else
        {
            optObj.put("least_label", optRow.get("LEAST_LABEL"));
            optObj.put("max_label", optRow.get("MAX_LABEL"));
            optObj.put("mid_label", optRow.get("MID_LABEL"));
        }
        return optObj;
    }

    /**
     * Survey_Order holds one row. The whole order array is stored as a JSON string in RANK,
     * updating that row if it exists and inserting it otherwise.
     */
    public void updateSurveyOrder(JSONArray orderArr) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Order"));
        sq.addSelectColumn(new Column("Survey_Order", "*"));
        DataObject orderDO = DataAccessUtil.getInstance().get(sq); //no i18n
        Row orderRow = orderDO.getRow("Survey_Order");
        if (orderRow != null) {
            orderRow.set("RANK", orderArr.toString());
            orderDO.updateRow(orderRow);
            ResourcesUtil.getInstance().update(orderDO);
        } else {
            orderRow = new Row("Survey_Order");
            orderRow.set("RANK", orderArr.toString());
            DataObject orderNewDO = ResourcesUtil.getInstance().constructDataObject();
            orderNewDO.addRow(orderRow);
            ResourcesUtil.getInstance().add(orderNewDO); //No I18N
        }
        // Evicts the cached order so the next reader reloads the new ranking.
        CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER"); //No I18N
    }

    /**
     * Keeps all of Survey_Main in the cache and returns clones of the rows for this survey, so
     * changes by the caller do not reach the cached copy. If no row matches, the result is empty.
     */
    public DataObject getSurvey(Long sID) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN",tableNames,true);
        if (surveyDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
            query.addSelectColumn(new Column("Survey_Main", "*"));
            surveyDO = DataAccessUtil.getInstance().get(query); //No I18N
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN",surveyDO,tableNames);
        }
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        WritableDataObject toRet = new WritableDataObject();
        Iterator iterator = surveyDO.getRows("Survey_Main",crit);
        while (iterator.hasNext()){
            Row row = (Row)iterator.next();
            toRet.addRow((Row)row.clone());
        }
        return toRet;
    }

    private DataObject getSurveyMainDO() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN",tableNames,true);
        if (surveyDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
            query.addSelectColumn(new Column("Survey_Main", "*"));
            surveyDO = DataAccessUtil.getInstance().get(query); //No I18N
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN",surveyDO,tableNames);
        }
        // Returns a clone for the same reason, so callers can modify it without touching the
        // cache.
        return (DataObject) surveyDO.clone();
    }

    /**
     * Fetches only ID and NAME for every user group.
     */
    private DataObject getAllUserGroupDOForPeriodicSurvey() throws Exception {
        SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        DataObject ugDo = DataAccessUtil.getInstance().get(ugSql);
        return ugDo;
    }
}
