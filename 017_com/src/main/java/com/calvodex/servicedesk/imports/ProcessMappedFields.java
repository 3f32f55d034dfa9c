/*
 * Imports an uploaded CSV or Excel file, one data row at a time, into the entity named in
 * inputData. The first line read is the header row, which becomes the columns of the "Failed
 * Records" sheet. Each later non-empty row is turned into an input JSON through the column
 * mappings and passed to ImportData.processEntity. The outcome is written to a Results.xls
 * workbook, either in the Results sheet or in the failed sheet with a reason. Date cells become
 * epoch milliseconds through getDate and getDateTime, which parse with the format from
 * setDateTimeFormat or DATEFORMAT. The method returns an overall status and the record counts.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

public class ProcessMappedFields {

    public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    protected Logger logger = Logger.getLogger(ProcessMappedFields.class.getName());
    protected int importAction = ImportUtil.ADD_OR_UPDATE;
    /**
     * Stays null until setDateTimeFormat is called, and getDateTimeFormat then falls back to
     * DATEFORMAT; set it before importDataFromFile so that every row parses with the same pattern.
     */
    private String selectedDtFormat = null;

    /***
     * Sets the date-time format used to parse date values of the imported file.
     */
    public void setDateTimeFormat( String format )
    {
        selectedDtFormat = format;
    }
    
    
    /**
     * Reads the keys "entity", "file_format", "sheet_no" and "mappings" from inputData. The
     * returned JSON holds "status" and a "message" object with the counts. impHistoryId names the
     * results directory and is passed to processEntity for each row.
     */
    public JSONObject importDataFromFile( InputStream in, JSONObject inputData , Object impHistoryId) throws ExcelException, Exception {
        Entity entity = Entity.getByName(inputData.optString("entity"));
        JSONObject importResult = new JSONObject();
        ImportUtil importUtil = ImportUtil.getInstance();        
        ImportFileReader reader = null;
        // valueOf throws IllegalArgumentException before any file is read when file_format is
        // missing, since optString gives "", or when it is not a FileType name.
        ImportUtil.FileType fileType = ImportUtil.FileType.valueOf( inputData.optString( "file_format" ) );
        int sheetNo = 0;
        if(inputData.has("sheet_no"))
        {
        	sheetNo = Integer.parseInt(inputData.optString("sheet_no"));
        }
        // Maps each field name to its column index, kept as a string; a "mappings" key that is
        // absent makes get throw.
        Properties mappings = convertJsonToColMap((JSONObject) inputData.get("mappings"));
        WritableWorkbook resultsWorkbook = null;
        try {
                reader = importUtil.getReader( in, fileType, sheetNo );
                Vector headers =  new Vector();
                logger.log(Level.INFO, "Before headers...");
                // The header line is read before the loop, so it is never counted in totalEntries.
                headers.addAll(reader.getAllFieldsInLine());
		Vector data=null;

		// Builds the path ../ImportResults/<helpdesk>/Projects/<impHistoryId>, relative to the
		// working directory; mkdirs creates any missing levels.
		File resultsDir = new File(new StringBuffer().append("..").append(File.separator).append("ImportResults").append(File.separator).append(MDHThreadLocal.getHelpdesk()).append(File.separator).append( "Projects" ).append(File.separator).append( impHistoryId ).toString());
		resultsDir.mkdirs(); 
                resultsWorkbook = importUtil.createResultsFile(headers, resultsDir);
		WritableSheet results = resultsWorkbook.getSheet(0);
		WritableSheet failedSheet = resultsWorkbook.getSheet(1);
		boolean deleteFailedRecordsDir = false;
        
                boolean hasmoreRows=true;		
		Long failedRecords=0L,emptyRecords=0L,totalEntries=0L;
                
                while(hasmoreRows) {
		try
		{
		data=null;
		try
		{
			// An EOFException from the reader is the only way the loop ends. Any other read error
			// marks that one row as failed and moves on to the next.
			data = reader.getAllFieldsInLine();
                        logger.log(Level.INFO, "line: "+totalEntries+" :: "+data);
		}
		catch(EOFException eof)
		{
			logger.log(Level.INFO, "Inside eof exception {0}", eof);
			hasmoreRows = false;
			break;
		}
		catch(Exception ettn1)
		{
			// The unreadable row still counts toward the total, and since it has no cells, the
			// failed sheet gets a placeholder text in their place.
			totalEntries++;
			logger.log(Level.INFO, "Inside general exception.  Continuing... {0}", ettn1);
            data = new Vector();
	            data.add("Unable to parse the row "+totalEntries+"from file");
	            importUtil.insertFailedData(data,"exception while fetching data",failedSheet);
	            failedRecords++;
		    continue;
		}
		totalEntries++;
		boolean canAdd = false;
		// A row whose cells are all "" is counted in emptyRecords; it counts neither as a success
		// nor as a failure.
		for(int k=0;k<data.size();k++)
		{
			if(!"".equals(data.get(k)))
			{
				canAdd = true;//no need of adding entire row if all the values are empty
				break;
			}
		}
		if(canAdd)
		{
			try
			{
                        // Creating input json
                        List< Field > fields = EntityFields.getFields(entity);
                        JSONObject inputJSON = new JSONObject();
                        for ( Field field : fields ) {
                            // Collection fields are skipped here. udf_fields is also skipped,
                            // because its mapping is a nested object that is handled in the UDF
                            // loop below.
                            if ( !field.isCollection() ) {
                                String fieldName = field.getName();
                                if ( mappings.containsKey( fieldName ) && !"udf_fields".equals(fieldName) ) {
                                    // A mapping value that is not an integer throws here, and the
                                    // row fails with the "input data construction" reason.
                                    int pos = Integer.parseInt( mappings.getProperty( fieldName ) );
                                    // getString gives null for a column past the row's end. For a
                                    // non-html field, that null reaches the final put, and
                                    // org.json's put with a null value removes the key, so the
                                    // field is left out.
                                    String val =  getString( data, pos );
                                    if(!"".equals(val)) {
                                        // Reference fields are sent as {"name": value}, so the
                                        // target record is looked up by its name rather than by
                                        // its id.
                                        if ( field.getRefEntity() != null && val != null ) {
                                            inputJSON.put( fieldName, new JSONObject().put( "name", val ) );
                                        }
                                        else if ( val != null && "date".equals( field.getType() ) ) {
                                            inputJSON.put( fieldName,  new JSONObject().put( "value", getDate( val, 0L ) ) );
                                        }
                                        else if ( val != null && "datetime".equals( field.getType() ) ) {
                                            // An unusable created_time, such as "-", falls back to
                                            // the current time; other datetime fields fall back to
                                            // 0.
                                            if("created_time".equals(fieldName))
                                            {   
                                                inputJSON.put( fieldName, new JSONObject().put( "value", getDateTime( val, new Date().getTime() ) ) );
                                            }
                                            else
                                            {
                                                inputJSON.put( fieldName, new JSONObject().put( "value", getDateTime( val, 0L ) ) );
                                            }
                                            
                                        }
                                        else {
                                            // HTML is cleaned first, and a value that cleans down
                                            // to "" is dropped rather than sent.
                                            if ( "html".equals(field.getType()) ) {
                                                val = StringUtil.getInstance().getCleanHTML(val);                                              
                                            }
                                            if("".equals(val)){
                                                continue;
                                            }
                                            inputJSON.put( fieldName , val);
                                        }
                                    }
                                }
                            }
                        }                     
        
                        List< Field > udfHolderList = EntityFields.getUDFHolderFields( entity );
                        for( int i = 0; i < udfHolderList.size(); i++ ) {
                            Field udfHolder = udfHolderList.get( i );
                            if( udfHolder != null ) {
                                Map< String, Field > UDFFields = UDFValueHandler.getDynamicFields( udfHolder );
                                // The udf_fields object already in inputJSON is reused, so the
                                // fields of several UDF holders merge into one object.
                                JSONObject udfInputJSON = inputJSON.optJSONObject("udf_fields") != null ? inputJSON.optJSONObject("udf_fields") : new JSONObject();
                                for( Map.Entry< String, Field > entry : UDFFields.entrySet() ){
                                    String fieldName = entry.getKey();
                                    if( (((JSONObject) inputData.get("mappings")).has("udf_fields") ) ) {
                                        JSONObject udfFields = (JSONObject)((JSONObject) inputData.get("mappings")).get("udf_fields");
                                        if( udfFields.has(fieldName) ) {
                                            // Column indexes for UDFs come from the raw
                                            // "mappings.udf_fields" object, not from the flattened
                                            // Properties, and getInt throws when an entry is not
                                            // numeric.
                                            int pos = udfFields.getInt( fieldName );
                                            String val =  getString( data, pos );
                                            if(!"".equals(val)) {
                                                // Any UDF key that contains "date" is parsed as a
                                                // datetime with a fallback of 0; every other key is
                                                // sent as plain text.
                                                if ( val != null && fieldName.contains("date") ) {
                                                    udfInputJSON.put( fieldName, new JSONObject().put( "value", getDateTime( val, 0L ) ) );
                                                }
                                                else{
                                                    udfInputJSON.put( fieldName , val);
                                                }
                                            }
                                        }
                                    }
                                    // The put runs once for each dynamic field, so udf_fields is
                                    // present even when none of its columns are mapped.
                                    inputJSON.put( "udf_fields" , udfInputJSON);
                                }
                                
                            }
                        }
                        ImportData importData = new ImportData(ServiceDeskUtil.getInstance().getUserId(),inputData);
                        try
                        {
                            JSONObject resultObj = importData.processEntity(entity.getName(),inputJSON,mappings,data,impHistoryId);
                            // A row succeeds when the result is non-null and its status is not
                            // "Failed"; it then gets a line in the Results sheet.
                            if(resultObj!=null && !resultObj.optString("status").equals("Failed"))
                            {
                                importUtil.insertResults(results,resultObj);
                            }
                            else
                            {
                                // The failure reason is taken in this order: a non-empty
                                // response_status, then mandatory_field_error, then "Internal
                                // Error".
                                String errorMessage = "Internal Error";
                                if(resultObj != null && resultObj.has("response_status") && !"".equals(resultObj.optString("response_status"))){
                                    errorMessage = resultObj.get("response_status").toString();
                                }
                                else if(resultObj != null && resultObj.has("mandatory_field_error")){
                                    errorMessage = (String) resultObj.get("mandatory_field_error");
                                }
                                importUtil.insertFailedData(data,errorMessage,failedSheet); 
                                failedRecords++;
                            }
                        }
                        catch(Exception ex)
                        {
                            logger.log(Level.SEVERE, "Error trace..",ex);
                            importUtil.insertFailedData(data,"error occurred during processing data",failedSheet);
                            failedRecords++;
                        }			
			
			
			}
			catch( Exception ex ) {
				logger.log(Level.SEVERE, "Error trace..",ex);
				importUtil.insertFailedData(data,"error occurred during input data construction ",failedSheet);
				failedRecords++;
			}
		}
		else
		{
			emptyRecords++;
		}
                    
	}
	catch( Exception ex )
	{
		logger.log(Level.SEVERE, "Error trace..",ex);
		importUtil.insertFailedData(data,"error occurred during input data construction ",failedSheet);
		failedRecords++;
	}
	 

    }
    
    // For example, with 10 rows read, 2 empty and 3 failed, success is 10-2-3 = 5, the status is
    // partial_success and total_records is "8".
    Long successRecords = (totalEntries-emptyRecords-failedRecords);
    
    JSONObject importMessage = new JSONObject();
    
    // An import with no failures reports success even when it added nothing, for instance when
    // every row was empty.
    if((failedRecords>0 && successRecords >0))
    {
    	  importResult.put("status", "partial_success");
    }
    else if(failedRecords>0 )
    {
    	  importResult.put("status", "failure");
    }
    else
    {
       importResult.put("status", "success");
       deleteFailedRecordsDir = true;
    }

    // "results" carries impHistoryId, which is the name of the directory that holds Results.xls.
    importMessage.put("results", impHistoryId);
    importMessage.put("total_records", Long.toString(totalEntries - emptyRecords));
    importMessage.put("success", Long.toString(successRecords));
    importMessage.put("failed", Long.toString(failedRecords));
    importResult.put("message", importMessage);
    
    resultsWorkbook.write();
    } finally {
    if (resultsWorkbook != null) {
        // ImportUtil.close writes the workbook and then closes it, so the sheets filled so far are
        // saved even when an exception cuts the loop short.
        importUtil.close(resultsWorkbook);
    }
    if (reader != null) {
        reader.close();
    }
    }

    return importResult;
}

/**
 * Returns a digit-only string as epoch milliseconds as it stands. Otherwise the string is parsed
 * with the date-only format, and any result at or below 0 is replaced by def.
 */
protected long getDate( String dateStr, long def ) {
    if ( dateStr == null ) {
        return def;
    }
    try{
        return Long.parseLong(dateStr);
    }
    catch( NumberFormatException e ) {}
    long toRet = DateTime.dateInLong(dateStr, getDateTimeFormat( false ));
    if ( toRet <= 0 ) {
        toRet = def;
    }
    return toRet;
}

/**
 * Unlike getDate, this first returns def for blank, "-" and "Not Assigned" values, then parses
 * with the full date-time pattern.
 */
protected long getDateTime( String dateStr, long def ) {

    if ( !isValidValue( dateStr ) ) {
        return def;
    }
    try{
        return Long.parseLong(dateStr);
    }
    catch( NumberFormatException e ) {}

    long toRet = DateTime.dateInLong(dateStr, getDateTimeFormat( true ));
    if ( toRet <= 0 ) {
        toRet = def;
    }
    return toRet;
}

/**
 * With withTime false, the pattern is cut before "HH" and trimmed, so "yyyy-MM-dd HH:mm:ss"
 * becomes "yyyy-MM-dd". A pattern without "HH" is returned whole.
 */
protected String getDateTimeFormat( boolean withTime )
{
    String toRet = (selectedDtFormat != null ?  selectedDtFormat : DATEFORMAT);
    if( !withTime && toRet.indexOf("HH") > -1 ){
        return toRet.substring( 0, toRet.indexOf("HH") ).trim();
    }
    return toRet;
}
protected boolean isValidValue(String str)
{
    return ( str != null && !str.trim().equals("") && !str.equals("-") && !str.equals("Not Assigned" ) );
}

/**
 * Returns null for a negative index or one at or past the row's size, and otherwise returns the
 * cell's toString.
 */
protected String getString(Vector vec, int pos)
{
    if(pos >= 0 && vec.size() > pos)
    {
        String toRet = vec.elementAt( pos ).toString();
        return toRet;
    }
    return null;
}

/**
 * Each value is stringified with String.valueOf, so 3 becomes "3" and a nested object becomes its
 * JSON text. A null mapping gives an empty Properties.
 */
private Properties convertJsonToColMap( JSONObject colMapping ) throws Exception
{
    Properties p = new Properties();
    if(colMapping != null)
    {
        Iterator it = colMapping.keys();
        while (it.hasNext()) 
        {
            String key = it.next().toString();
            p.setProperty(key, String.valueOf(colMapping.get(key)));
        }
    }
    return p;
}
}
