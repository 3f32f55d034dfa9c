// Stand-in for the database analyzer (com.zoho.dbanalyzer.mickey.DBAnalyzerComparator), which compares the
// database with the framework's data dictionary: the stand-in has no data dictionary, so it finds no
// difference.
package com.zoho.dbanalyzer.mickey;

import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.util.ArrayList;
import java.util.List;

public class DBAnalyzerComparator {
    public static List<SchemaDiff> compare() {
        return new ArrayList<>();
    }
}
