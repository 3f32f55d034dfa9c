/*
 * Turns a query DataSet into JSON of the form {"data": [row, ...]}, where each row object maps
 * column names to values. One shared instance is created lazily by getTransformer and passed where
 * an SDDataSetTransformer is expected.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.DataSet;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryAPITransformer implements SDQueryExecutor.SDDataSetTransformer<JSONObject> {
    private static QueryAPITransformer transformer;
    private QueryAPITransformer() {}

    public static QueryAPITransformer getTransformer(){
        if(transformer == null){
            transformer = new QueryAPITransformer();
        }
        return transformer;
    }

    /**
     * Each pass of ds.next() adds one object, so an empty result gives {"data": []}. Columns are
     * read 1-based up to getColumnCount(). A repeated column name keeps the last value, and
     * org.json drops keys whose value is null.
     */
    @Override
    public JSONObject transform(DataSet ds) throws SQLException {
        JSONArray reportArray = new JSONArray();
        int count = ds.getColumnCount();

        while(ds.next())
        {
            JSONObject columnJson = new JSONObject();
            for(int i=1 ; i <= count ; i++)
            {
                columnJson.put(ds.getColumnName(i), ds.getValue(i));
            }
            reportArray.put(columnJson);
        }
        return new JSONObject().put("data", reportArray);
    }
}
