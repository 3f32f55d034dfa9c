/*
 * Imports categories, sub-categories and items from a CSV stream into the CategoryDefinition,
 * SubCategoryDefinition and ItemDefinition tables, and creates only the levels that do not exist
 * yet. Before it reads any rows, importDataFromCSV loads the existing names through
 * getCategoryMapByName, getAllSubCategoryDefinition and getAllItemDefinition. These go into maps
 * keyed by lower-cased, trimmed names, and each newly created ID is added to them so later rows in
 * the same file reuse it. Each data row builds one DataObject holding its new rows at up to three
 * levels, which is then added in a single call. Failed rows are written to two report files under
 * the user's attachment folder, and the counts are returned once the reader reaches end of file.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.ConfirmCSIImportForm;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVCategoryUtil {

    private static final Logger LOGGER = Logger.getLogger(CSVCategoryUtil.class.getName());

    /**
     * Shared instance; it stays null until the first getInstance call.
     */
    private static CSVCategoryUtil csvCatUtil = null;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call; the class keeps no per-instance fields.
     */
    public static CSVCategoryUtil getInstance() throws Exception {
        if (csvCatUtil == null) {
            csvCatUtil = new CSVCategoryUtil();
        }
        return csvCatUtil;
    }

    /**
     * Reads only the first line of the stream and returns its fields in order; the reader is
     * closed in the finally block even when reading throws.
     */
    public Vector getHeadersFromCSV(InputStream stream) throws Exception {
        CSVReader reader = new CSVReader(new InputStreamReader(stream));
        Vector headers = new Vector();
        try {
            headers.addAll(reader.getAllFieldsInLine()); //Headers are fetched
        } finally {
            reader.close();
        }
        return headers;
    }

    /**
     * Runs the whole import and returns counts as strings under addedCategory, addedSubCategory,
     * addedItem, ADDED, FAILED, TOTAL and UNKNOWN_ERROR, plus the report folder and file names.
     * The form holds zero-based column indexes as strings, and a sub-category or item index of -1
     * means that level is not mapped.
     */
    public Hashtable importDataFromCSV(InputStream stream, ConfirmCSIImportForm form) throws Exception {

        LOGGER.log(Level.INFO, "CSV import of Category, Sub-Category and Item starts...");

        Hashtable addition_details = new Hashtable();

        // FAILED rises once per failure reported, and TOTAL once per line read, including lines
        // that threw while being read; a line whose names all exist already raises only TOTAL.
        int addSuccess = 0, addFailure = 0, addedCategory = 0, addedSubCategory = 0, addedItem = 0, totalEntries = 0, unknownError = 0;

        CSVReader reader = new CSVReader(new InputStreamReader(stream));

        // Integer.parseInt throws NumberFormatException on a blank or non-numeric form value,
        // before any report file is opened.
        int iCategoryName = Integer.parseInt(form.getCategoryName());
        int iSubCategoryName = Integer.parseInt(form.getSubCategoryName());
        int iItemName = Integer.parseInt(form.getItemName());

        String currentCategoryName = null, currentSubCategoryName = null, currentItemName = null;
        Long currentCategoryID = null, currentSubCategoryID = null, currentItemID = null;

        Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

        // These lookups are loaded once per import, and rows added later are put into them, so a
        // name repeated further down the file is matched instead of created again.
        Hashtable allSubCategoryHT = getAllSubCategoryDefinition(); //SubCategory<<>>Category to ID
        Hashtable allItemHT = getAllItemDefinition(); //Item<<>>SubCategory<<>>Category to ID

        // Category lookup keyed by lower-cased, trimmed name; CSV names are normalised the same
        // way before lookup, so " Hardware" and "hardware" match the same category.
        LinkedHashMap allCatMap = getCategoryMapByName();

        //READ HEADERS OF THE FILE
        Vector headers = new Vector();
        // The first line is taken as headers; on failure the reader is closed here before
        // rethrowing because the finally block below has not been entered yet.
        try {
            headers.addAll(reader.getAllFieldsInLine()); //Headers are fetched
        } catch (Exception ettn) {
            ettn.printStackTrace();
            reader.close();
            throw ettn;
        }

        //Maintaining the failed records while displaying in GUI
        FileOutputStream fos = null, fos1 = null;
        OutputStreamWriter osr = null, osr1 = null;
        String errorFileName = "CSIImportFailed.txt", errorCSVFileName = "FailedCSI.csv";
        // Resolves to ./Attachments/<userID>/csv/ relative to the working directory, e.g.
        // ./Attachments/5/csv/ for user 5 with "/" as separator; a null user ID throws
        // NullPointerException here.
        String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append(userID.toString()).append(File.separator).append("csv").append(File.separator).toString();

        try {
            File errorFile = new File(filePath, errorFileName);
            File errorCSVFile = new File(filePath, errorCSVFileName);

            // FileOutputStream creates or truncates each report file, so a new import replaces the
            // previous reports; if the folder does not exist the constructor throws and the outer
            // catch returns.
            fos = new FileOutputStream(errorFile);
            osr = new OutputStreamWriter(fos);

            fos1 = new FileOutputStream(errorCSVFile);
            osr1 = new OutputStreamWriter(fos1);

            // One CSV line per pass; the only normal exit is the EOFException branch, which
            // returns the summary.
            while (true) {

                Vector data = null;

                try {
                    data = reader.getAllFieldsInLine();

                    // The per-line names and IDs are cleared so values from the previous line
                    // never carry over when a column is absent from this one.
                    currentCategoryName = null;
                    currentSubCategoryName = null;
                    currentItemName = null;

                    currentCategoryID = null;
                    currentSubCategoryID = null;
                    currentItemID = null;

                } catch (EOFException eof) {
                    // End of input shows up as EOFException from getAllFieldsInLine; this branch
                    // fills the result table and returns, and the finally block then closes the
                    // streams and reader.
                    LOGGER.log(Level.SEVERE, "Inside eof exception");

                    //End of file reached: report the import details
                    addition_details.put("addedCategory", "" + addedCategory);
                    addition_details.put("addedSubCategory", "" + addedSubCategory);
                    addition_details.put("addedItem", "" + addedItem);
                    addition_details.put("ADDED", "" + addSuccess);
                    addition_details.put("FAILED", "" + addFailure);
                    addition_details.put("TOTAL", "" + totalEntries);
                    addition_details.put("UNKNOWN_ERROR", "" + unknownError);

                    addition_details.put("FailedPath", filePath);
                    addition_details.put("FailedFile", errorFileName);
                    addition_details.put("FailedCSVFile", errorCSVFileName);

                    LOGGER.log(Level.INFO, "Individual addition details :: addedCategory:{0} addedSubCategory:{1} addedItem:{2}", new Object[]{addedCategory, addedSubCategory, addedItem});
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CSV", "CSI CSV import completed, record details - Added: " + addSuccess + ", Failure: " + addFailure + ", Total Records: " + totalEntries, "", 2, 4);
                    return addition_details;
                } catch (Exception ettn1) {
                    // Any other read error counts the line as failed, unknown and read, but writes
                    // nothing to the report files because no fields were obtained.
                    LOGGER.log(Level.SEVERE, "Inside general exception.  Continuing...");
                    ettn1.printStackTrace();
                    unknownError += 1;
                    addFailure += 1;
                    totalEntries++;
                    continue;
                }



                String strData, head;

                //Associate the required details
                for (int j = 0; j < data.size(); j++)
                {
                    // Each field is matched against the three mapped indexes; fields at other
                    // indexes are ignored, and an index beyond the line length leaves that name
                    // null. For example, indexes 0, 2, 1 with the line IT,Laptop,Hardware give
                    // category IT, sub-category Hardware and item Laptop.
                    strData = (String) data.get(j);
                    head = j < headers.size() ? (String) headers.get(j) : null;

                    //Category
                    if (j == iCategoryName) {
                        currentCategoryName = strData;
                    } else if (j == iSubCategoryName) {
                        currentSubCategoryName = strData;
                    } else if (j == iItemName) {
                        currentItemName = strData;
                    }

                }//for loop ends-




                LOGGER.log(Level.FINE, "currentCategoryName:{0} currentSubCategoryName:{1} currentItemName:{2}", new Object[]{currentCategoryName, currentSubCategoryName, currentItemName});

                //ADD THE RECORD
                DataObject csiDO = null;
                // A fresh DataObject per line collects the rows to insert, so the line's new
                // levels are written together by the single add call further down.
                csiDO = ResourcesUtil.getInstance().constructDataObject();


                Row catRow = null, scRow = null, itemRow = null;

                // A blank or missing category fails the whole line; no sub-category or item is
                // tried, because the checks below need a category ID or a pending category row.
                if (currentCategoryName != null && !currentCategoryName.equals("")) {

                    // A hit means the category exists, so only lower levels may be added for this
                    // line.
                    currentCategoryID = (Long) allCatMap.get(currentCategoryName.toLowerCase().trim());

                    if (currentCategoryID == null) {

                        try {
                            LOGGER.log(Level.FINE, "Adding the Category.");
                            // The new row stores the trimmed name with its case kept, while all
                            // lookups use the lower-cased form.
                            catRow = new Row("CategoryDefinition");
                            catRow.set("CATEGORYNAME", currentCategoryName.trim());
                            csiDO.addRow(catRow);

                            addedCategory++;
                        } catch (Exception ex) {
                            // On failure the line goes to both reports: a RECORD/Error block in
                            // the text file and the raw fields in the CSV file.
                            LOGGER.log(Level.SEVERE, "Error adding category ... Continuing");
                            ex.printStackTrace();
                            addFailure += 1;

                            //Maintaining the failed records while displaying in GUI
                            osr.write("RECORD : " + getStringData(data)); //No I18N
                            osr.write("\r\n"); //No I18N
                            osr.write("Error  : " + ex.toString()); //No I18N
                            osr.write("\r\n\r\n");

                            osr1.write(getStringData(data));
                            osr1.write("\r\n");
                            //Maintaining the failed records while displaying in GUI
                        }

                    }
                } else {

                    LOGGER.log(Level.SEVERE, "Category Name cannot be empty or NULL");
                    /*Maintaining the failed records while displaying in GUI*/
                    osr.write("RECORD : " + getStringData(data));
                    osr.write("\r\n");
                    osr.write("Error  : Category Name cannot be empty or NULL"); //No I18N
                    osr.write("\r\n\r\n");

                    osr1.write(getStringData(data));
                    osr1.write("\r\n");
                    /*Maintaining the failed records while displaying in GUI*/

                    addFailure += 1;

                }


                // Sub-category handling runs only when the category is known or its row is pending
                // in csiDO.
                if (currentCategoryID != null || csiDO.containsTable("CategoryDefinition")) {

                    if (iSubCategoryName != -1 && currentSubCategoryName != null && !currentSubCategoryName.equals("")) {
                        // Key example: sub-category " Hardware" under category "IT" gives
                        // hardware<<>>it, the same form getAllSubCategoryDefinition builds.
                        currentSubCategoryID = (Long) allSubCategoryHT.get(currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim());

                        if (currentSubCategoryID == null) {

                            try {

                                LOGGER.log(Level.FINE, "Adding the Sub-Category.");
                                scRow = new Row("SubCategoryDefinition");

                                // An existing category supplies its ID directly; otherwise
                                // CATEGORYID is taken from the pending category row in the same
                                // DataObject.
                                if (currentCategoryID != null) {
                                    scRow.set("CATEGORYID", currentCategoryID);
                                } else {
                                    scRow.set("CATEGORYID", catRow.get("CATEGORYID"));
                                }
                                scRow.set("NAME", currentSubCategoryName.trim());
                                csiDO.addRow(scRow);

                                addedSubCategory++;
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Error adding Sub-category ... Continuing");
                                ex.printStackTrace();
                                addFailure += 1;

                                //Maintaining the failed records while displaying in GUI
                                osr.write("RECORD : " + getStringData(data)); //No I18N
                                osr.write("\r\n"); //No I18N
                                osr.write("Error  : " + ex.toString()); //No I18N
                                osr.write("\r\n\r\n");

                                osr1.write(getStringData(data));
                                osr1.write("\r\n");
                                //Maintaining the failed records while displaying in GUI
                            }

                        }
                    } else if (iItemName != -1 && currentItemName != null && !currentItemName.equals("")) {
                        // An item given without a sub-category is reported as a failure, while a
                        // line with neither sub-category nor item stops at the category level with
                        // no failure.
                        LOGGER.log(Level.SEVERE, "Sub-Category Name cannot be empty or NULL");
                        /*Maintaining the failed records while displaying in GUI*/
                        osr.write("RECORD : " + getStringData(data));
                        osr.write("\r\n");
                        osr.write("Error  : Sub-Category Name cannot be empty or NULL"); //No I18N
                        osr.write("\r\n\r\n");

                        osr1.write(getStringData(data));
                        osr1.write("\r\n");
                        /*Maintaining the failed records while displaying in GUI*/

                        addFailure += 1;
                    }



                }



                // Items are added only when both parent levels are known or pending; if the
                // sub-category add failed above, neither holds and the item is skipped without a
                // second failure report.
                if ((currentCategoryID != null || csiDO.containsTable("CategoryDefinition")) && (currentSubCategoryID != null || csiDO.containsTable("SubCategoryDefinition"))
                        && iItemName != -1 && currentItemName != null && !currentItemName.equals("")) {

                    // Key example: item Laptop, sub-category Hardware, category IT gives
                    // laptop<<>>hardware<<>>it.
                    currentItemID = (Long) allItemHT.get(currentItemName.toLowerCase().trim() + "<<>>" + currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim());

                    if (currentItemID == null) {

                        try {

                            LOGGER.log(Level.FINE, "Adding the item.");
                            itemRow = new Row("ItemDefinition");

                            // The parent ID comes from the existing sub-category or from the
                            // pending sub-category row, as in the category case above.
                            if (currentSubCategoryID != null) {
                                itemRow.set("SUBCATEGORYID", currentSubCategoryID);
                            } else {
                                itemRow.set("SUBCATEGORYID", scRow.get("SUBCATEGORYID"));
                            }
                            itemRow.set("NAME", currentItemName.trim());
                            csiDO.addRow(itemRow);

                            addedItem++;

                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Error adding Item ... Continuing");
                            ex.printStackTrace();
                            addFailure += 1;

                            //Maintaining the failed records while displaying in GUI
                            osr.write("RECORD : " + getStringData(data)); //No I18N
                            osr.write("\r\n"); //No I18N
                            osr.write("Error  : " + ex.toString()); //No I18N
                            osr.write("\r\n\r\n");

                            osr1.write(getStringData(data));
                            osr1.write("\r\n");
                            //Maintaining the failed records while displaying in GUI
                        }

                    }
                }


                // Only lines that produced at least one new row reach the database and count as
                // ADDED; an exception from add is not caught inside the loop and ends the import
                // through the outer catch.
                if (csiDO.containsTable("CategoryDefinition") || csiDO.containsTable("SubCategoryDefinition") || csiDO.containsTable("ItemDefinition")) {


                    //Add the row to the database

                    ResourcesUtil.getInstance().add(csiDO);

                    // After add, the IDs now held in csiDO are cached under the same normalised
                    // keys, so a later line naming the same category, sub-category or item finds
                    // it instead of inserting it again.
                    if (csiDO.containsTable("CategoryDefinition")) {

                        LOGGER.log(Level.FINE, "Category added in collection");

                        //Category:- put in hashmap
                        allCatMap.put(currentCategoryName.toLowerCase().trim(), csiDO.getFirstValue("CategoryDefinition", "CATEGORYID"));

                    }

                    if (csiDO.containsTable("SubCategoryDefinition")) {

                        LOGGER.log(Level.FINE, "Sub-Category added in collection");

                        //Sub-Category:- put in hashmap
                        allSubCategoryHT.put(currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim(), csiDO.getFirstValue("SubCategoryDefinition", "SUBCATEGORYID"));

                    }

                    if (csiDO.containsTable("ItemDefinition")) {

                        LOGGER.log(Level.FINE, "Item added in collection");

                        //Items:- put in hashmap
                        allItemHT.put(currentItemName.toLowerCase().trim() + "<<>>" + currentSubCategoryName.toLowerCase().trim() + "<<>>" + currentCategoryName.toLowerCase().trim(), csiDO.getFirstValue("ItemDefinition", "ITEMID"));

                    }



                    // Counted once per line even when several levels were created.
                    addSuccess++;

                }

                // Each line read without a read error is counted here, whether it added rows,
                // failed or matched existing data.
                totalEntries++;

            }//outer while loop ends-

        } catch (Exception e) {
            // Reached when a report file cannot be opened or add throws; the table is still empty
            // here because only the end-of-file branch fills it.
            LOGGER.log(Level.SEVERE, "Exception occured while initializing the files for reporting errors in CSI import.", e);
            return addition_details;
        }
        finally {

            // Writers are closed before their underlying streams, and the reader last, on both the
            // normal return and the error return.
            if (osr != null) {
                osr.close();
            }

            if (osr1 != null) {
                osr1.close();
            }

            if (fos != null) {
                fos.close();
            }

            if (fos1 != null) {
                fos1.close();
            }

            reader.close();

        }

    }

    /**
     * Maps each item to its ITEMID under the key item<<>>sub-category<<>>category, all lower-cased
     * and trimmed; the inner joins leave out items whose sub-category or category row is missing.
     */
    public Hashtable getAllItemDefinition() throws Exception {
        Hashtable hash = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));

        Join join = new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.INNER_JOIN); //No I18N

        Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.INNER_JOIN); //No I18N

        sql.addJoin(join);
        sql.addJoin(join1);

        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));

        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

        DataObject dataObject = ResourcesUtil.getInstance().get(sql);
        Iterator iter = dataObject.getRows("ItemDefinition");
        dataObject.getRows("SubCategoryDefinition");
        dataObject.getRows("CategoryDefinition");


        hash = new Hashtable();
        // For each item row, the parent names are looked up inside the fetched DataObject: first
        // the sub-category row by SUBCATEGORYID, then the category row by that row's CATEGORYID.
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Object subCategoryid = row.get("SUBCATEGORYID");
            Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryid, QueryConstants.EQUAL);

            String subCategory = (String) dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");

            Object Categoryid = dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");

            Criteria criteria2 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, QueryConstants.EQUAL);

            String category = (String) dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");


            String item = (String) row.get("NAME");

            // Items whose normalised names and parents match share a key, so the ITEMID of the row
            // read later replaces the earlier one.
            hash.put((item.toLowerCase().trim()) + "<<>>" + (subCategory.toLowerCase().trim()) + "<<>>" + (category.toLowerCase().trim()), row.get("ITEMID"));

        }

        LOGGER.log(Level.FINE, " Item<<>>SubCategory<<>>Category Definition : {0}", hash);
        return hash;
    }

    /**
     * Maps each sub-category to its SUBCATEGORYID under the key sub-category<<>>category; the
     * inner join leaves out sub-categories without a matching category.
     */
    public Hashtable getAllSubCategoryDefinition() throws Exception {
        Hashtable hash = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));

        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));

        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

        Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.INNER_JOIN); //No I18N

        sql.addJoin(join1);
        DataObject dataObject = ResourcesUtil.getInstance().get(sql);
        Iterator iter = dataObject.getRows("SubCategoryDefinition");
        dataObject.getRows("CategoryDefinition");




        hash = new Hashtable();
        // Each sub-category's category name is found in the fetched DataObject by the CATEGORYID
        // it holds.
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Object Categoryid = row.get("CATEGORYID");

            Criteria criteria1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, QueryConstants.EQUAL);

            String category = (String) dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");


            String subCategory = (String) row.get("NAME");
            hash.put((subCategory.toLowerCase().trim()) + "<<>>" + (category.toLowerCase().trim()), row.get("SUBCATEGORYID"));


        }
        

        LOGGER.log(Level.FINE, " SubCategory<<>>Category Definition : {0}", hash);
        return hash;
    }
    
    /**
     * Reads every category sorted by name ascending, and the LinkedHashMap keeps that order. Names
     * that differ only in case or surrounding spaces collapse to one key holding the ID of the one
     * read last.
     */
    public LinkedHashMap getCategoryMapByName() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition")); //No I18N
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME")); //No I18N
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID")); //No I18N
        sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dataObject.getRows("CategoryDefinition");
        LinkedHashMap catMap = new LinkedHashMap();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String category = (String) row.get("CATEGORYNAME");
            catMap.put(category.toLowerCase().trim(), row.get("CATEGORYID"));
        }
        LOGGER.log(Level.FINE, " Category Definition : {0}", catMap);
        return catMap;
    }


    /**
     * Rebuilds a line for the reports by joining the fields with commas, writing each field as it
     * is with no quoting; a null field appears as the text null and a null vector gives an empty
     * string.
     */
    private String getStringData(Vector v) throws Exception {
        StringBuffer sb = new StringBuffer();

        if (v == null) {
            return "";
        }

        int size = v.size();

        for (int i = 0; i < size; i++) {
            String data = (String) v.get(i);
            if (i != 0) {
                sb.append(","); //No I18N
            }

            sb.append(data);
        }
        return sb.toString();
    }

}
