package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The translations of the categories' names: the entity "translation" (TranslationHandler,
 * TranslationTransformer) names the entity translated; a category renamed marks it outdated
 * (TranslationListener, a global listener of the registry, through TranslationUtil), and the
 * category's validator (CategoryValidator over AdminEntityValidator) drops the answer-only
 * translated_name from the input.
 */
class TranslationAPITest extends APIServletTestBase {

    private static Object status(String id) throws Exception {
        return DataAccess.get("TranslationDetails", new Criteria(Column.getColumn("TranslationDetails", "ID"), Long.valueOf(id), QueryConstants.EQUAL))
                .getFirstValue("TranslationDetails", "STATUS");
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("TranslationDetails", new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), "category", QueryConstants.EQUAL));
        DataAccess.delete("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), "Translation test *", QueryConstants.LIKE));
    }

    @Test
    void aRenamedCategoryMarksItsTranslationOutdated() throws Exception {
        Response added = call("POST", "/translations", "{\"translation\":{\"name\":\"category\"}}");
        assertEquals(201, added.code, added.body);
        JSONObject translation = added.json().getJSONObject("translation");
        assertEquals("category", translation.getString("name"));
        String id = translation.getString("id");
        assertNull(status(id));

        Response category = call("POST", "/categories", "{\"category\":{\"name\":\"Translation test one\",\"translated_name\":\"Un\"}}");
        assertEquals(201, category.code, category.body);
        assertFalse(category.json().getJSONObject("category").has("translated_name"), category.body);
        String categoryId = category.json().getJSONObject("category").getString("id");
        assertEquals("outdated", status(id));
        UpdateQuery upToDate = new UpdateQueryImpl("TranslationDetails");
        upToDate.setUpdateColumn("STATUS", null);
        upToDate.setCriteria(new Criteria(Column.getColumn("TranslationDetails", "ID"), Long.valueOf(id), QueryConstants.EQUAL));
        DataAccess.update(upToDate);

        Response described = call("PUT", "/categories/" + categoryId, "{\"category\":{\"description\":\"not translated\"}}");
        assertEquals(200, described.code, described.body);
        assertNull(status(id));

        Response renamed = call("PUT", "/categories/" + categoryId, "{\"category\":{\"name\":\"Translation test two\"}}");
        assertEquals(200, renamed.code, renamed.body);
        assertEquals("outdated", status(id));
        assertEquals("outdated", call("GET", "/translations/" + id, null).json().getJSONObject("translation").getString("status"));
    }
}
