package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A survey's questions (/api/v3/survey_questions, SurveyQuestionHandler): a question added with its
 * options (SurveyRadioHandler) and its rating scale (SurveyRatingHandler) keeps them under its id.
 */
class SurveyQuestionAPITest extends APIServletTestBase {

    @Test
    void aQuestionIsAddedWithItsOptionsAndItsRating() throws Exception {
        Response added = call("POST", "/survey_questions", "{\"survey_question\":{\"ques_text\":\"Was the answer quick?\",\"ques_type\":\"Radio\","
                + "\"survey_radio\":[{\"option_text\":\"Yes\",\"multiplier\":2},{\"option_text\":\"No\",\"multiplier\":0}],"
                + "\"survey_rating\":[{\"least_label\":\"Slow\",\"max_label\":\"Quick\",\"least_val\":1,\"max_val\":5}]}}");
        assertEquals(201, added.code, added.body);
        Long id = Long.valueOf(new JSONObject(added.body).getJSONObject("survey_question").get("id").toString());
        Criteria ofQuestion = new Criteria(Column.getColumn("Survey_Radio_Option", "QUESID"), id, QueryConstants.EQUAL);
        try {
            DataObject options = DataAccess.get("Survey_Radio_Option", ofQuestion);
            assertEquals(2, options.size("Survey_Radio_Option"));
            DataObject rating = DataAccess.get("Survey_Rating_Option", new Criteria(Column.getColumn("Survey_Rating_Option", "QUESID"), id, QueryConstants.EQUAL));
            assertEquals("Quick", rating.getFirstValue("Survey_Rating_Option", "MAX_LABEL"));

            Response read = call("GET", "/survey_questions/" + id, null);
            assertEquals(200, read.code, read.body);
            assertTrue(read.body.contains("\"Yes\"") && read.body.contains("\"Slow\""), read.body);
        } finally {
            DataAccess.delete("Survey_Radio_Option", ofQuestion);
            DataAccess.delete("Survey_Rating_Option", new Criteria(Column.getColumn("Survey_Rating_Option", "QUESID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Survey_Question", new Criteria(Column.getColumn("Survey_Question", "QUESID"), id, QueryConstants.EQUAL));
        }
    }
}
