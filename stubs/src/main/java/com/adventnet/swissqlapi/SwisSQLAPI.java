// Stand-in for the SQL library's entry (com.adventnet.swissqlapi.SwisSQLAPI): parses a SELECT statement into
// the library's tree, which the code rewrites and writes back with toString.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.SelectParser;

public class SwisSQLAPI {
    private final String sql;

    public SwisSQLAPI(String sql) {
        this.sql = sql;
    }

    /** The statement's tree: a SelectQueryStatement. */
    public Object parse() throws ParseException, ConvertException {
        if (sql == null) {
            throw new ConvertException("No statement to parse");
        }
        return SelectParser.parse(sql);
    }
}
