/*
 * Imports knowledge-base solutions from an uploaded Excel workbook, one solution per non-empty
 * sheet row. parseXLSFile copies the upload under the form's base location and loads its header
 * names and per-sheet row counts into the form. checkPredefinedValuesAndAddSolution then turns the
 * column mapping in the request into a Properties, serializes it to a per-user template file,
 * checks that the mapped topics, user groups and technicians exist, and imports the rows only if
 * none are missing; loadFormAndAddSolution reads the saved mapping back and runs the same import.
 * Each row becomes a Properties, then a SolutionForm, then a call to SolutionUtil. Rows that fail
 * go to per-user .xls and .csv files, which downloadSolutionXLSImportFile serves and
 * deleteTemporaryFiles removes.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.ImportXLSSolutionForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.struts.upload.FormFile;

public class ImportXLSSolutionUtil
{
    /**
     * Created on the first getInstance call, which also fills messageUtil; every later call
     * returns this same object.
     */
    private static ImportXLSSolutionUtil importXLSSolutionUtil=null;
    private static MessageUtil messageUtil=null;
    private static Logger logger=Logger.getLogger(ImportXLSSolutionUtil.class.getName());

    /**
     * A relative "../importxls/" path, resolved against the process working directory. The
     * template, failed-record and temp-file paths below use it, while upload, parse and
     * sample-file paths use the form's getXlsFileBaseLocation.
     */
    private String xlsFileBaseLocation =new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).toString();

    public static ImportXLSSolutionUtil getInstance() throws Exception
    {
        if(importXLSSolutionUtil==null)
        {
            messageUtil=MessageUtil.getInstance();
            importXLSSolutionUtil=new ImportXLSSolutionUtil();
        }
        return importXLSSolutionUtil;
    }

    /**
     * Picks the file from the "operation" parameter. The sample workbook is built only if it is
     * not already on disk. The two failed-record files carry the current user id in their names
     * and may not exist yet. Any other operation returns null.
     */
    public File downloadSolutionXLSImportFile(SDRequestWrapper request,ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        File file=null;
        String operation=request.getParameter("operation");
        if("sampleXLS".equalsIgnoreCase(operation))
        {
            file=new File(new StringBuffer(xlsSolForm.getXlsFileBaseLocation()).append("sampleSolutionXLS").append(".xls").toString());
            if(!file.exists()){
                createNewXLSFile(file);
            }
        }
        else if("downloadFailedRecords".equalsIgnoreCase(operation))
        {
            file=new File(new StringBuffer(xlsSolForm.getXlsFileBaseLocation()).append("failedSolutionList").append(HdServiceDeskUtil.getInstance().getUserId()).append(".xls").toString());
        }
        else if("downloadFailedRecordsWithError".equalsIgnoreCase(operation))
        {
            file=new File(new StringBuffer(xlsSolForm.getXlsFileBaseLocation()).append("failedSolutionListWithErrors").append(HdServiceDeskUtil.getInstance().getUserId()).append(".csv").toString());
        }
        return file;
    }

    public String parseXLSFile(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        String forwardTo="parseXLSFile";
        // Headers are read only when storing returned "parseXLSFile"; any other value is an error
        // forward and is passed through unchanged.
        forwardTo=storeXLSFileInServer(request,xlsSolForm);
        if("parseXLSFile".equals(forwardTo))
            forwardTo=retriveHeadersInXLSFile(request,xlsSolForm);
        request.setAttribute("xlsSolForm",xlsSolForm);
        return forwardTo;
    }

    public String checkPredefinedValuesAndAddSolution(SDRequestWrapper request,ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        String forwardTo="checkPredefinedValues";
        Properties importProp=new Properties();
        ObjectOutputStream oos=null;
        int sheetNo = 0;
        // Every request parameter except three becomes a property. This maps solution field names
        // such as "topic" to a sheet header name, or to "-1" when the field is not mapped. The
        // parameters also carry the defaults, the file name and the sheet choice.
        loadReqParametersToProp(request,importProp);
        xlsSolForm.setImportProp(importProp);
        try
        {
            XLSParser xlsParser=new XLSParser();
            File file=new File(new StringBuffer(xlsSolForm.getXlsFileBaseLocation()).append("SolutionXLSTemplate"+HdServiceDeskUtil.getInstance().getUserId()+".properties").toString());

            // The old per-user mapping file is removed before writing, so loadFormAndAddSolution
            // always reads the mapping from this request and not from an earlier import.
            file.delete();
            file.createNewFile();
            oos=new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(importProp);
            oos.flush();
            String xlsfile=request.getParameter("xlsfile");
            xlsSolForm.setXlsFileName(xlsfile);
            // The UI sends "sheetcount" 1-based, so "2" selects sheet index 1. "-1" keeps index 0.
            // A missing parameter throws here and ends in the catch below.
            if(!("-1").equals(request.getParameter("sheetcount").toString()))
            {
                sheetNo=Integer.parseInt(request.getParameter("sheetcount").toString());
                sheetNo=sheetNo-1;
                xlsSolForm.setSheetNo(sheetNo);
            }
            // getFileInBaseLocation throws if the submitted name resolves outside the base
            // directory, and that also lands in the catch.
            FileInputStream xlsInputStream=new FileInputStream(getFileInBaseLocation(xlsSolForm.getXlsFileBaseLocation(),xlsfile));
            try {
                xlsSolForm.setXlsSheet( xlsParser.getSheet(xlsInputStream,sheetNo));
            } finally {
                closeInputStream(xlsInputStream);
            }
            // A non-empty buffer lists sheet values that have no match in the system. The import
            // stops and the page shows the list, but the saved mapping file stays so
            // loadFormAndAddSolution can resume later.
            StringBuffer missedSolutionFieldValues=getNotAvailableSolutionFieldValues(xlsSolForm);
            if(missedSolutionFieldValues.length()!=0){
                xlsSolForm.setMissedSolutionFieldValues(missedSolutionFieldValues);
                request.setAttribute("xlsSolForm",xlsSolForm);
                return forwardTo;
            }
            // Rebuilds the header map and row counts that addSolutionFromXls reads. Its returned
            // forward is not checked here.
            retriveHeadersInXLSFile(request,xlsSolForm);
            forwardTo=addSolutionFromXls(request,xlsSolForm);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while checking the predefined values and adding the solution: ", e);
            forwardTo="chooseXLSFIle";
            messageUtil.setErorrMessageForm(request,messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.parseFailure"));
            return forwardTo;
        }
        finally
        {
            closeOutputStream(oos);
        }
        return forwardTo;
    }

    /**
     * For each of topic and user groups that is mapped (not "-1"), loads the known values into one
     * shared Hashtable. It then asks getExtrafieldsImportString to append any sheet value under
     * that header that is not among them, and clears the table before the next field.
     */
    public StringBuffer getNotAvailableSolutionFieldValues(ImportXLSSolutionForm xlsSolForm) throws Exception{

        StringBuffer missedSolutionfield=new StringBuffer();
        Hashtable field=new java.util.Hashtable();
        String propString="";
        String xlsHeaders="";
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Properties importProp = xlsSolForm.getImportProp();
        Sheet xlsSheet = xlsSolForm.getXlsSheet();

        if(!"-1".equalsIgnoreCase(importProp.getProperty("topic"))){
            propString=bnd.getString("sdp.solutions.newsolution.topic");
            xlsHeaders=importProp.getProperty("topic");

            field.putAll(TopicUtil.getInstance().getTopicDetailsAsHashMAp());
            WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
            field.clear();
        }
        if(!"-1".equalsIgnoreCase(importProp.getProperty("usergroups"))){
          propString=bnd.getString("sdp.admin.group.user");
          xlsHeaders=importProp.getProperty("usergroups");
         Map allUserGroupsTreeMap = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
         // The user-group TreeMap is copied through a HashMap before being merged into the
         // Hashtable used for the lookup.
         HashMap allUserGroupsHashMap=new HashMap();
         allUserGroupsHashMap.putAll(allUserGroupsTreeMap);
         field.putAll(allUserGroupsHashMap);
         WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
         field.clear();
        }
        // Creator and updater names are checked into the same buffer, so one message can list
        // missing topics, groups and users together.
        checkUsersPresent(xlsSolForm,missedSolutionfield);
        return missedSolutionfield;
    }
    /**
     * Checks the "createdby" and "updatedby" columns, when mapped, against the full technician
     * list. Any missing names are appended to the caller's buffer.
     */
    private void checkUsersPresent(ImportXLSSolutionForm xlsSolForm,StringBuffer missedSolutionfield) throws Exception{
        Hashtable field=new java.util.Hashtable();
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String xlsHeaders="";
        String propString="";
        Properties prop=xlsSolForm.getImportProp();
        Sheet xlsSheet = xlsSolForm.getXlsSheet();
        if(!"-1".equalsIgnoreCase(prop.getProperty("createdby"))){
            propString=bnd.getString("sdp.solutions.newsolution.createdby");
            xlsHeaders=prop.getProperty("createdby");
            field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
            WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
            field.clear();
        }
        if(!"-1".equalsIgnoreCase(prop.getProperty("updatedby"))){
            propString=bnd.getString("sdp.solutions.newsolution.updatedby");
            xlsHeaders=prop.getProperty("updatedby");
             field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
            WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
            field.clear();
        }
    }

    /**
     * Imports every row of the chosen sheet. A row whose mapping or save throws is stored with its
     * exception message, and the loop goes on to the next row. Counts of total, successful and
     * failed rows are set on the form, and the per-user failed-record files are written.
     */
    public String addSolutionFromXls(SDRequestWrapper req,ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        String forward="showResult";
        XLSParser xlsParser=new XLSParser();
        int sheetNo=xlsSolForm.getSheetNo();
        Properties importProp=xlsSolForm.getImportProp();
        // Header names come from the form's LinkedHashMap in sheet order.
        // parseXLSRowAndAddToSolForm uses a name's position in this list as the cell index in each
        // row.
        ArrayList headers=new ArrayList(xlsSolForm.getXlsHeaders().values());
        Sheet xlsSheet=xlsSolForm.getXlsSheet();
        // Must run before writeFailedRowsWithError, which reopens this workbook and adds the
        // failed rows under its header row.
        createXLSForFailedRecords(headers);
        // Converts the parser's row count into the last row index, so a sheet with 11 rows gives
        // 10.
        int rowCount=xlsParser.getCurrentSheetRowCount(xlsSheet)-1;
        int emptyRowsCount=0;
        ArrayList localRow=new ArrayList();
        ArrayList failedRows=new ArrayList();
        ArrayList failedRowsExceptionMessage=new ArrayList();
        for(int j=iterateFromRow(sheetNo);j<=rowCount;j++)
        {
            localRow=xlsParser.getRowFromSheet(xlsSheet,j);
            try{
                // Despite its name, isXLSRowEmpty returns TRUE for rows that have content, so this
                // branch imports and the else branch counts blank rows.
                if(isXLSRowEmpty(localRow))
                {
                    parseXLSRowAndAddToSolForm(localRow,headers,importProp,req);
                }
                else
                {
                    emptyRowsCount++;
                }
            }
            catch(Exception ex)
            {
                failedRows.add(localRow);
                failedRowsExceptionMessage.add(ex.getMessage());
                ex.printStackTrace();
            }
        }
        writeFailedRowsWithError(failedRows,failedRowsExceptionMessage);
        // Sheets after the first are read from row 0 (see iterateFromRow), which is one more row
        // than the index range implies. Example: the first sheet with 11 rows reads rows 1..10 for
        // a total of 10; a second sheet with 11 rows reads rows 0..10, so rowCount becomes 11.
        if(sheetNo>0)
                    rowCount=rowCount+1;
        // Blank rows are excluded. Example: 10 rows, 2 blank and 1 failed give total 8, success 7
        // and failed 1.
        xlsSolForm.setTotalRecords((rowCount-emptyRowsCount));
        xlsSolForm.setSuccessRecords(rowCount-failedRows.size()-emptyRowsCount);
        xlsSolForm.setFailedRecords(failedRows.size());
        req.setAttribute("xlsSolForm",xlsSolForm);
        // Removes the saved mapping and the uploaded workbook. The failed-record files stay so
        // they can be downloaded until deleteTemporaryFiles runs.
        deleteXLSTempFiles(xlsSolForm.getXlsFileName());
        return forward;
    }

    /**
     * Deletes the per-user mapping file and the uploaded workbook from the class's base location.
     * A name that resolves outside that directory throws before anything is deleted.
     */
    private void deleteXLSTempFiles(String xlsfile) throws Exception
    {
        File file=new File(new StringBuffer(xlsFileBaseLocation).append("SolutionXLSTemplate"+HdServiceDeskUtil.getInstance().getUserId()+".properties").toString());
        if(file.exists())
            file.delete();
        file=getFileInBaseLocation(xlsFileBaseLocation,xlsfile);
        if(file.exists())
            file.delete();
    }

    /**
     * Rewrites the failed-list workbook as a copy of itself with failed row j at sheet row j+1,
     * below the header. It also writes a UTF-8 CSV that holds, for each failed row, a numbered
     * line with the exception message and then the row's cells joined by commas.
     */
    private void writeFailedRowsWithError(ArrayList failedRows,ArrayList exceptionMessage) throws Exception{
        String row=null;
        ArrayList failedRow=null;

        File xls=new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList"+HdServiceDeskUtil.getInstance().getUserId()+".xls").toString());
        Workbook wb=Workbook.getWorkbook(xls);
        BufferedWriter failedRecordsWithError=null;
        try {
        WritableWorkbook failedWorkbook=Workbook.createWorkbook(xls,wb);
        WritableSheet failedSheet=failedWorkbook.getSheet(0);
        failedRecordsWithError= new BufferedWriter( new OutputStreamWriter(new FileOutputStream(new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionListWithErrors"+HdServiceDeskUtil.getInstance().getUserId()+".csv").toString())),"UTF8"));

        for(int j=0;j<failedRows.size();j++)
            {
            failedRow=(ArrayList)failedRows.get(j);
            for (int i=0;i<failedRow.size();i++){
                // Example: the first failed row ["Title A","Body"] with message "Topic missing"
                // goes into sheet row 1, and into the CSV as "1) Topic missing" followed by the
                // line "Title A,Body".
                Label label= new Label(i,j+1,failedRow.get(i).toString());
                failedSheet.addCell(label);
                if(row!=null)
                    row=row+","+failedRow.get(i).toString();
                else
                    row=failedRow.get(i).toString();

            }
            // row is still null only when the failed row had no cells, and such a row gets no CSV
            // entry.
            if(row!=null)
                failedRecordsWithError.write((j+1)+") "+String.valueOf(exceptionMessage.get(j)) +"\n"+ row+"\n");
            // Reset so the next failed row's cells do not get appended to this one.
            row=null;
        }
        failedRecordsWithError.flush();
        failedWorkbook.write();
        failedWorkbook.close();
        }
        finally {
            if(failedRecordsWithError!=null)
                failedRecordsWithError.close();
            wb.close();
        }
    }

    /**
     * Builds a Properties keyed by solution field name. The value is the cell under the mapped
     * header, or "" when the mapping value is not a header name, as for "-1" or the default and
     * bookkeeping parameters. The row is then turned into a SolutionForm and saved. Any exception
     * propagates so the caller records the row as failed.
     */
    private void parseXLSRowAndAddToSolForm(ArrayList localRow,ArrayList headers,Properties importProp,SDRequestWrapper req) throws Exception
    {
        Enumeration e=importProp.propertyNames();
        Properties prop=new Properties();
        String column=null;
        String value=null;
        String solutionValue=null;
        while(e.hasMoreElements())
        {
            column=(String)e.nextElement();
            value=(String)importProp.get(column);
            solutionValue="";
            if(headers.indexOf(value)!=-1)
                solutionValue=(String)localRow.get(headers.indexOf(value));
            prop.put(column,solutionValue);
        }
        // Each imported solution gets the fixed memo "XLS Import".
        prop.setProperty("memo","XLS Import");
        SolutionForm solForm=addXLSRowToSolutionForm(prop,importProp);
        solForm.setisUserSelfApprover(req);
        SolutionUtil.getInstance().addSolutionDetails(solForm);
    }

    // Returns TRUE when the row has at least one non-empty cell
    private Boolean isXLSRowEmpty(ArrayList localRow)
    {
        // An empty list falls through and returns FALSE, so it counts as a blank row.
        for(int k=0;k<localRow.size();k++)
        {
            if(!("").equals(localRow.get(k)))
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The mandatory fields go first, so a missing title, content or topic throws before any
     * status, user or group lookup runs. Notification is turned off for imported solutions.
     */
    private SolutionForm addXLSRowToSolutionForm(Properties prop,Properties defaultProp) throws Exception
    {
        SolutionForm solForm=new SolutionForm();

        setSolutionMandatoryFieldsInForm(prop,defaultProp,solForm);
        setKeyWordsIsPublicInForm(prop,defaultProp,solForm);
        setSolutionStatusInForm(prop,defaultProp,solForm);
        setCreatedUpdatedByInForm(prop,defaultProp,solForm);
        setUserGroupsInForm(prop,defaultProp,solForm);
        setCreatedUpdatedOnInForm(prop,defaultProp,solForm);
        solForm.setOperation("importXLSSolution");
        solForm.setIsNotificationRequired(Boolean.FALSE);
        return solForm;
    }

    /**
     * Runs the import from the mapping that checkPredefinedValuesAndAddSolution serialized for the
     * current user, and takes the file name and sheet from it. If the mapping file is absent,
     * importProp stays empty and reading "xlsfile" throws, so the user gets the parse-failure
     * forward.
     */
    public String loadFormAndAddSolution(SDRequestWrapper request,ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        String forwardTo=null;
        XLSParser xlsParser=new XLSParser();
        Properties importProp=new Properties();
        FileInputStream fis=null;
        ObjectInputStream ois=null;
        File file=new File(new StringBuffer(xlsFileBaseLocation).append("SolutionXLSTemplate"+HdServiceDeskUtil.getInstance().getUserId()+".properties").toString());
        try
        {
            if(file.exists())
            {
                fis=new FileInputStream(file);
                ois=new ObjectInputStream(fis);
                importProp=(Properties)ois.readObject();
                ois.close();
            }
            String xlsfile=importProp.getProperty("xlsfile").toString();
            // The stored "sheetcount" is 1-based, like the request value, so "1" becomes sheet
            // index 0.
            int sheetNo=Integer.parseInt(importProp.getProperty("sheetcount"))-1;
            xlsSolForm.setSheetNo(sheetNo);
            xlsSolForm.setXlsFileName(xlsfile);
            xlsSolForm.setImportProp(importProp);
            FileInputStream xlsInputStream=new FileInputStream(getFileInBaseLocation(xlsSolForm.getXlsFileBaseLocation(),xlsfile));
            try {
                xlsSolForm.setXlsSheet( xlsParser.getSheet(xlsInputStream,sheetNo));
            } finally {
                closeInputStream(xlsInputStream);
            }
            retriveHeadersInXLSFile(request,xlsSolForm);
            forwardTo=addSolutionFromXls(request,xlsSolForm);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while checking the predefined values and adding the solution: ", e);
            forwardTo="chooseXLSFIle";
            messageUtil.setErorrMessageForm(request,messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.parseFailure"));
            return forwardTo;
        }
        finally
        {
            closeInputStream(ois);
            closeInputStream(fis);
        }
        return forwardTo;
    }

    /**
     * Removes the current user's failed-record .csv and .xls and returns the home-page forward.
     */
    public String deleteTemporaryFiles() throws Exception{
        File file=new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionListWithErrors"+HdServiceDeskUtil.getInstance().getUserId()+".csv").toString());
        if(file.exists())
            file.delete();
        file=new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList"+HdServiceDeskUtil.getInstance().getUserId()+".xls").toString());
        if(file.exists())
            file.delete();
        return "showHomePage";
    }

    /**
     * Creates the class's base directory if needed, then writes a one-sheet workbook with a header
     * row at row 0 and one example solution at row 1.
     */
    private void createNewXLSFile(File file) throws Exception
    {
        File inputPath=new File(new StringBuffer(xlsFileBaseLocation).toString());
        inputPath.mkdirs();
        WritableWorkbook workbook=Workbook.createWorkbook(file);
        workbook.createSheet("Sample List",0);
        WritableSheet excelSheet=workbook.getSheet(0);
        addHeadersToNewXLS(excelSheet);
        addContentToNewXLS(excelSheet);
        workbook.write();
        workbook.close();
    }

    private void addHeadersToNewXLS(WritableSheet excelSheet) throws Exception
    {
        ArrayList headers=new ArrayList();
        // These eight headers line up by position with the eight example values in
        // addContentToNewXLS.
        headers.add("Title");
        headers.add("Contents");
        headers.add("Topic");
        headers.add("Status");
        headers.add("Keywords");
        headers.add("Created By");
        headers.add("Created On");
        headers.add("Publish in Portal");
        addArrayListToXLSSheet(headers,excelSheet,0);
    }

    private void addContentToNewXLS(WritableSheet excelSheet) throws Exception
    {
        ArrayList row=new ArrayList();
        // Same pattern that setCreatedUpdatedOnInForm uses to parse "Created On" cells, so the
        // sample date can be imported as it is.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
        row.add("Importing Solution from XLS");
        row.add("This column contains solutions contents.");
        row.add("General");
        row.add("Approved");
        row.add("key,words,defined,here");
        row.add("administrator");
        row.add(sdfDate.format(new Date()));
        row.add("Yes");
        addArrayListToXLSSheet(row,excelSheet,1);
    }

    /**
     * Writes each list element as a text cell in column i of the given row index.
     */
    private void addArrayListToXLSSheet(ArrayList row,WritableSheet excelSheet,int rowCount) throws Exception
    {
        for(int i=0;i<row.size();i++)
        {
            excelSheet.addCell(new Label(i,rowCount,row.get(i).toString()));
        }
    }

    /**
     * Copies the uploaded file into the form's base location in 1024-byte chunks and records its
     * name on the form. Any failure, including a file name that resolves outside the base
     * directory, gives the file-selection forward with the no-file message.
     */
    private String storeXLSFileInServer(SDRequestWrapper request,ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        String forwardTo="parseXLSFile";
        FormFile file=null;
        InputStream stream=null;
        FileOutputStream fos=null;
        BufferedInputStream bis=null;
        try
        {
            file=xlsSolForm.getTheFile();
            File inputFile=getFileInBaseLocation(xlsSolForm.getXlsFileBaseLocation(),file.getFileName());
            xlsSolForm.setXlsFileName(file.getFileName());
            stream=file.getInputStream();
            File inputPath=new File(xlsSolForm.getXlsFileBaseLocation());
            inputPath.mkdirs();
            fos=new FileOutputStream(inputFile);
            bis=new BufferedInputStream(stream,1024);
            byte bufr[]=new byte[1024];
            int c=0;
            while((c=bis.read(bufr,0,1024))!=-1)
            {
                fos.write(bufr,0,c);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occured while storing the file in the server", e);
            forwardTo="chooseXLSFIle";
            messageUtil.setErorrMessageForm(request,messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.noFileMsg"));
            return forwardTo;
        }
        finally
        {
            closeOutputStream(fos);
            closeInputStream(bis);
            closeInputStream(stream);
        }
        return forwardTo;
    }

    /**
     * Reads the header row of the stored workbook into the form and records per-sheet row counts.
     * If the parser returns an empty header list, the form gets an empty header map and the
     * no-header error forward. A null list makes removeEmptyHeaders throw, so the parse-failure
     * message is shown instead.
     */
    private String retriveHeadersInXLSFile(SDRequestWrapper request,ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        String forwardTo="parseXLSFile";
        FileInputStream fis=null;
        XLSParser xlsParser=new XLSParser();
        try
        {
            fis=new FileInputStream(getFileInBaseLocation(xlsSolForm.getXlsFileBaseLocation(),xlsSolForm.getXlsFileName()));
            Sheet xlsSheet=xlsParser.getSheet(fis);
            Vector headerVecClone=xlsParser.getHeaders(xlsSheet);
            if(headerVecClone==null || headerVecClone.isEmpty()){
                forwardTo="chooseXLSFIle";
                messageUtil.setErorrMessageForm(request,messageUtil.constructMSGForm("error","sdp.request.import.noHeader"));
            }
            removeEmptyHeaders(headerVecClone, xlsSolForm);
            setRowCountInForm(xlsSolForm);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occured while parsing the file(Wrong file format or file not available)", e);
            forwardTo="chooseXLSFIle";
            messageUtil.setErorrMessageForm(request,messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.parseFailure"));
            return forwardTo;
        }
        finally
        {
            closeInputStream(fis);
        }
        return forwardTo;
    }

    /**
     * Stores the non-empty header names as a name-to-name LinkedHashMap in sheet order. A
     * duplicate name keeps its first position in that map.
     */
    private void removeEmptyHeaders(Vector headerVec,ImportXLSSolutionForm xlsSolForm)
    {
        Vector headerVecModified=(Vector)headerVec.clone();
        LinkedHashMap xlsHeaders=new LinkedHashMap();
        for (Object s: headerVec)
        {
            if("".equals(s.toString()))
            {
                headerVecModified.remove(s.toString());
            }
            else
            {
                xlsHeaders.put(s.toString(), s.toString());
            }
        }
        xlsSolForm.setXlsHeaders(xlsHeaders);
    }

    /**
     * Builds a "sheet=rows," string from the parser's static xlsSheetCount, with 1-based sheet
     * numbers and a trailing comma, e.g. "1=11,2=5,". The workbook is reopened once per sheet.
     */
    private void setRowCountInForm(ImportXLSSolutionForm xlsSolForm) throws Exception
    {
        StringBuffer rowCountMap=new StringBuffer();
        XLSParser xlsParser=new XLSParser();
        int totalSheetCount = XLSParser.xlsSheetCount;
        xlsSolForm.setSheetCount(totalSheetCount);
        for(int i=0;i<totalSheetCount;i++){
            Workbook workbook=Workbook.getWorkbook(getFileInBaseLocation(xlsSolForm.getXlsFileBaseLocation(),xlsSolForm.getXlsFileName()));
            Sheet sheet =workbook.getSheet(i);
            rowCountMap.append(i+1);
            rowCountMap.append('=');
            rowCountMap.append(xlsParser.getCurrentSheetRowCount(sheet));
            rowCountMap.append(',');
        }
        xlsSolForm.setRowCountMap(rowCountMap);
    }

    private void closeInputStream(InputStream stream) throws Exception
    {
        if(stream!=null)
            stream.close();
    }

    private void closeOutputStream(OutputStream stream) throws Exception
    {
        if(stream!=null)
            stream.close();
    }

    /**
     * Resolves fileName under baseLocation ("." when that is null or empty) and compares canonical
     * paths. Example: with base /opt/app/importxls, the name "../x.xls" becomes /opt/app/x.xls and
     * is rejected.
     */
    private File getFileInBaseLocation(String baseLocation,String fileName) throws Exception
    {
        File base=new File(baseLocation==null || "".equals(baseLocation) ? "." : baseLocation);
        File target=new File(base,fileName);
        String basePath=base.getCanonicalPath();
        // The trailing separator keeps a sibling directory such as /opt/app/importxls2 from
        // passing the prefix test.
        if(!basePath.endsWith(File.separator))
            basePath=basePath+File.separator;
        if(!target.getCanonicalPath().startsWith(basePath))
            throw new Exception("Invalid file name: "+fileName);
        return target;
    }

    private void loadReqParametersToProp(SDRequestWrapper request,Properties importProp)
    {
        String column=null;
        String value=null;
        Enumeration e=request.getParameterNames();
        while(e.hasMoreElements())
        {
            column=(String)e.nextElement();
            if(!"operation".equals(column) && !"chooseXLS".equals(column) && !"usergroupsDefaultValue".equals(column)){
                importProp.put(column,request.getParameter(column));
            }
        }
        // The multi-valued group default is stored in Arrays.toString form, e.g. "[3, 4]", which
        // setUserGroupsInForm strips back into IDs. With no selection it is stored as "".
        if(request.getParameterValues("usergroupsDefaultValue") != null){
            importProp.put("usergroupsDefaultValue",Arrays.toString(request.getParameterValues("usergroupsDefaultValue")));
        }else{
            importProp.put("usergroupsDefaultValue","");
        }
        // Recorded as the text "true" or "false". setSolutionStatusInForm downgrades approved or
        // rejected statuses unless this is "true".
        importProp.put("canTheUserApprove",String.valueOf(request.isUserInRole("SolutionsApprove")));
    }

    /**
     * The cell holds comma-separated group names, matched exactly, so spaces after commas stop a
     * match. Each name found among the map's values is replaced by the key at the same iteration
     * position. Example: with {5=HR, 7=Net} and the cell "Net,HR", the selected IDs are ["7","5"].
     * Unknown names are skipped. Without any usable cell text, the stored default is used.
     */
    private void setUserGroupsInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        String usergroups=prop.getProperty("usergroups");
        String availableGroupsId="";
        String[] userGroupsId=new String[0];
        if(usergroups!=null && !"".equals(usergroups))
        {
            userGroupsId = new String[usergroups.split(",").length];
            userGroupsId=usergroups.split(",");
            TreeMap allUserGroupsTreeMap = null;
            allUserGroupsTreeMap = UserGroupUtil.getInstance().getUserGroupList(null,"Solution");
            for(int i=0;i<userGroupsId.length;i++)
            {
                    if(allUserGroupsTreeMap.containsValue(userGroupsId[i]))
                    {
                        int index=new ArrayList(allUserGroupsTreeMap.values()).indexOf(userGroupsId[i]);
                        if("".equals(availableGroupsId))
                            availableGroupsId=allUserGroupsTreeMap.keySet().toArray()[index].toString();
                        else
                            availableGroupsId=availableGroupsId+","+allUserGroupsTreeMap.keySet().toArray()[index];
                    }
            }
            if(availableGroupsId!=null && !"".equals(availableGroupsId)){
                solForm.setSelectedUserGroupsId(availableGroupsId.split(","));
            }
        }
        else
        {
            if(defaultProp.getProperty("usergroupsDefaultValue") != null && !"".equals(defaultProp.getProperty("usergroupsDefaultValue"))){
                // Example: "[3, 4]" has its brackets cut off and its spaces removed, becoming
                // "3,4", which splits into ["3","4"].
                solForm.setSelectedUserGroupsId(defaultProp.getProperty("usergroupsDefaultValue").substring(1, defaultProp.getProperty("usergroupsDefaultValue").length()-1).replaceAll(" ","").split(","));
            }
        }
    }

    /**
     * Matches the uppercased status text against the uppercased localized status names. If that
     * fails it uses statusDefaultValue unless that is "-1", and otherwise keeps the literal 1. A
     * user without approval rights cannot set Approved or Rejected: these become the default
     * status, or UnApproved if that default is also Approved or Rejected or is absent.
     */
    private void setSolutionStatusInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        String status=prop.getProperty("status").toUpperCase();
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long approvalPendingID= SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");
        Long approvedID=SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        Long unApprovedID=SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
        Long rejectedID=SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
        Map viewList=new HashMap();
        viewList.put(bnd.getString("sdp.purchase.status.approved").toUpperCase(),approvedID);
        viewList.put(bnd.getString("sdp.solution.status.approvalpending").toUpperCase(),approvalPendingID);
        viewList.put(bnd.getString("sdp.solution.status.unapproved").toUpperCase(),unApprovedID);
        viewList.put(bnd.getString("sdp.purchase.status.rejected").toUpperCase(),rejectedID);

        Long statusID=1L;
        if(viewList.containsKey(status))
            statusID=(Long)viewList.get(status);
        else if(defaultProp.getProperty("statusDefaultValue")!=null && !"-1".equals(defaultProp.getProperty("statusDefaultValue")))
            statusID=new Long(defaultProp.getProperty("statusDefaultValue"));
        // Example: a non-approver imports a row with "Approved" and no default ("-1"); the status
        // becomes the UnApproved id.
        if(!"true".equals(defaultProp.get("canTheUserApprove")) && statusID!=null && (statusID.equals(approvedID) || statusID.equals(rejectedID))){
            statusID=(defaultProp.getProperty("statusDefaultValue")!=null && !"-1".equals(defaultProp.getProperty("statusDefaultValue"))) ? new Long(defaultProp.getProperty("statusDefaultValue")) : unApprovedID;
            if(statusID.equals(approvedID) || statusID.equals(rejectedID))
                statusID=unApprovedID;
        }
        solForm.setApprovalStatusID(statusID);
    }

    /**
     * Requires a title and then contents, and throws a localized message for the first one that is
     * missing. Newlines become <br> and carriage returns are dropped, so "a\r\nb" becomes
     * "a\r<br>b" and then "a<br>b". The topic is then set.
     */
    private void setSolutionMandatoryFieldsInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String title=prop.getProperty("SolutionTitle");
        if(title!=null && !"".equals(title)){
            solForm.setTitle(title);
            String contents=prop.getProperty("contents");
            if(contents!=null&&!"".equals(contents))
            {
                contents=StringUtil.getInstance().replaceSomeString(contents,"\n","<br>");
                contents=StringUtil.getInstance().replaceSomeString(contents,"\r","");
                solForm.setDescription(contents);
            }
            else
                throw new Exception(bnd.getString("sdp.solution.content.empty.msg"));
            setTopicInForm(prop,defaultProp,solForm);
        }
        else
           throw new Exception(bnd.getString("sdp.common.titleerrormessage"));

    }

    /**
     * A non-empty topic must appear, uppercased, among the map's values or an exception is thrown.
     * Its ID is then fetched using the cell text as written. An empty cell falls back to
     * topicDefaultValue, taken as a numeric ID, and throws when that is also absent.
     */
    private void setTopicInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String topic=prop.getProperty("topic");
        HashMap allTopics=TopicUtil.getInstance().getTopicDetailsAsHashMAp();
        if(topic!=null && !"".equals(topic)){
            if(!allTopics.containsValue(topic.toUpperCase())){
                throw new Exception(bnd.getString("sdp.solution.topic.notavailable.msg"));
             }
            solForm.setTopic(TopicUtil.getInstance().getTopicID(topic));
        }
        else{
            String defaultTopicID=defaultProp.getProperty("topicDefaultValue");
            if(defaultTopicID!=null && !"".equals(defaultTopicID)){
              solForm.setTopic(new Long(defaultTopicID));
             }
            else
                throw new Exception(bnd.getString("sdp.solution.topic.empty.msg"));
        }
    }

    /**
     * Non-empty date cells are parsed with the "dd MMM yyyy, HH:mm:ss" pattern. Empty cells fall
     * back to defaults, which are stored as millisecond longs in text, and stay unset when no
     * default exists.
     */
    private void setCreatedUpdatedOnInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        String createdon=prop.getProperty("createdon");
        if(!"".equalsIgnoreCase(createdon))
        {
            solForm.setCreatedTime(SDUtil.getDateStringAsLong(createdon,"dd MMM yyyy, HH:mm:ss"));
        }
        else
        {
            if(defaultProp.getProperty("createdonDefaultValue") != null && !"".equals(defaultProp.getProperty("createdonDefaultValue"))){
                solForm.setCreatedTime(new Long(defaultProp.getProperty("createdonDefaultValue")));
            }
        }
        String updatedon=prop.getProperty("updatedon");
        if(!"".equalsIgnoreCase(updatedon))
        {
            solForm.setUpdatedTime(SDUtil.getDateStringAsLong(updatedon,"dd MMM yyyy, HH:mm:ss"));
        }
        else
        {
            if(defaultProp.getProperty("updatedonDefaultValue") != null && !"".equals(defaultProp.getProperty("updatedonDefaultValue"))){
                solForm.setUpdatedTime(new Long(defaultProp.getProperty("updatedonDefaultValue")));
            }
        }
    }

    /**
     * Names in the cells are turned into user IDs through getUserID. The default values are passed
     * to the form unchanged, without that lookup.
     */
    private void setCreatedUpdatedByInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        if(prop.getProperty("createdby")!=null && !"".equals(prop.getProperty("createdby")))
        {
            solForm.setCreatedBy(ServiceDeskUtil.getInstance().getUserID(prop.getProperty("createdby")));
        }
        else
        {
            if(defaultProp.getProperty("createdbyDefaultValue") != null && !"".equals(defaultProp.getProperty("createdbyDefaultValue"))){
                solForm.setCreatedBy(defaultProp.getProperty("createdbyDefaultValue"));
            }
        }
        if(prop.getProperty("updatedby")!=null && !"".equals(prop.getProperty("updatedby")))
        {
            solForm.setLastModifiedBy(ServiceDeskUtil.getInstance().getUserID(prop.getProperty("updatedby")));
        }
        else
        {
            if(defaultProp.getProperty("updatedbyDefaultValue") != null && !"".equals(defaultProp.getProperty("updatedbyDefaultValue"))){
                solForm.setLastModifiedBy(defaultProp.getProperty("updatedbyDefaultValue"));
            }
        }
    }

    /**
     * Blank keywords are stored as null. The solution is public only when the cell equals the
     * localized "yes" or "yes", ignoring case; any other non-empty text leaves it unset. An empty
     * cell uses the default, where "1" means public.
     */
    private void setKeyWordsIsPublicInForm(Properties prop,Properties defaultProp,SolutionForm solForm) throws Exception
    {
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String keywords=null;
        if(prop.getProperty("keywords")!=null && !"".equals(prop.getProperty("keywords")))
        {
            keywords=prop.getProperty("keywords");
        }
        solForm.setKeywords(keywords);
        String isPublic=prop.getProperty("isPublic");
        if(isPublic!=null && !"".equals(isPublic))
        {
            if((bnd.getString("sdp.common.yes.uppercase").equalsIgnoreCase(isPublic)) || ("yes").equalsIgnoreCase(isPublic))
                solForm.setIsPublic(Boolean.TRUE);
        }
        else
        {
            isPublic=defaultProp.getProperty("isPublicDefaultValue");
            if(isPublic!=null && "1".equals(isPublic))
            {
                solForm.setIsPublic(Boolean.TRUE);
            }
        }
    }

    /**
     * Creates or overwrites the current user's failed-record workbook with a single "Failed List"
     * sheet whose row 0 holds the import headers.
     */
    private void createXLSForFailedRecords(ArrayList headers) throws Exception
    {
        File failedRecords=new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList"+HdServiceDeskUtil.getInstance().getUserId()+".xls").toString());
        WritableWorkbook workbook=Workbook.createWorkbook(failedRecords);
        workbook.createSheet("Failed List",0);
        WritableSheet excelSheet=workbook.getSheet(0);
        for(int i=0;i<headers.size();i++){
            Label label= new Label(i,0,headers.get(i).toString());
            excelSheet.addCell(label);
        }
        workbook.write();
        workbook.close();
    }

    /**
     * The first sheet's row 0 is its header row and is skipped. Other sheets are read from row 0,
     * and addSolutionFromXls adjusts its count to match.
     */
    private int iterateFromRow(int sheetNo){
        if(sheetNo>0)
            return 0;
        return 1;
    }

}
