// Stand-in for the SQL library's select list (com.adventnet.swissqlapi.sql.statement.select.SelectStatement).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SelectStatement {
    private String selectQualifier;
    private Vector selectItemList = new Vector();

    public String getSelectQualifier() {
        return selectQualifier;
    }

    public void setSelectQualifier(String selectQualifier) {
        this.selectQualifier = selectQualifier;
    }

    public Vector getSelectItemList() {
        return selectItemList;
    }

    public void setSelectItemList(Vector selectItemList) {
        this.selectItemList = selectItemList;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add("SELECT");
        parts.add(selectQualifier);
        for (int i = 0; i < selectItemList.size(); i++) {
            if (i > 0) {
                parts.add(",");
            }
            parts.add(selectItemList.get(i));
        }
        return SQLText.join(parts);
    }
}
