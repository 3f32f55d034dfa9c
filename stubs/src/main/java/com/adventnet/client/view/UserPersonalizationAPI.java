// Stand-in for the web client's user preferences (com.adventnet.client.view.UserPersonalizationAPI): a value per key and
// account, kept in the UserPersonalize table (PERSONALIZEKEY, PERSONALIZEDDATA, CREATEDBY the account).
package com.adventnet.client.view;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class UserPersonalizationAPI {

    private static Criteria criteria(String key, long accountId) {
        return new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), accountId, QueryConstants.EQUAL));
    }

    /** The account's value for the key, or null. */
    public static String getUserPreference(String key, long accountId) throws Exception {
        DataObject preferences = DataAccess.get("UserPersonalize", criteria(key, accountId));
        return preferences.containsTable("UserPersonalize") ? (String) preferences.getFirstValue("UserPersonalize", "PERSONALIZEDDATA") : null;
    }

    public static void setUserPreference(String key, long accountId, String value) throws Exception {
        DataObject preferences = DataAccess.get("UserPersonalize", criteria(key, accountId));
        if (preferences.containsTable("UserPersonalize")) {
            Row row = preferences.getFirstRow("UserPersonalize");
            row.set("PERSONALIZEDDATA", value);
            preferences.updateRow(row);
            DataAccess.update(preferences);
        }
        else {
            Row row = new Row("UserPersonalize");
            row.set("PERSONALIZEKEY", key);
            row.set("PERSONALIZEDDATA", value);
            row.set("CREATEDBY", accountId);
            DataObject added = new WritableDataObject();
            added.addRow(row);
            DataAccess.add(added);
        }
    }
}
