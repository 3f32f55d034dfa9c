/*
 * Reads text files into a StringBuffer and parses files whose name ends in ".json" into a
 * JSONObject. A path becomes a File, readFile rejects directories, loadFile joins the lines, and
 * the result is parsed.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.ServiceDeskException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileReaderUtil
{
    
    private static Logger logger = Logger.getLogger(FileReaderUtil.class.getName());
    
    
    /**
     * A null path gives null rather than a File.
     */
    public File getFile(String filePath)
    {
        if (filePath != null)
        {
            return new File(filePath);
        }
        
        return null;
    }
    
    public JSONObject getFileAsJsonObject( String  filePath) throws ServiceDeskException, Exception
    {
        
        File inputFile = getFile(filePath);
        
        return getFileAsJsonObject(inputFile);
        
    }
    
    public JSONObject getFileAsJsonObject( File  inputFile) throws ServiceDeskException, Exception
    {
    
        StringBuffer fileContents = null;
        
        // Only the name suffix is checked, and case-sensitively: "a.JSON" is rejected with
        // ServiceDeskException even if its contents are valid JSON.
        if (inputFile.getName().endsWith(".json"))
        {
            fileContents = readFile(inputFile);
            
            
            return new JSONObject( fileContents.toString() );
        }
        else
        {
            throw  new ServiceDeskException("The mentioned file is not a  json file");
        
        }
       
    }
    
    public StringBuffer readFile(File inputFile ) throws ServiceDeskException, Exception
    {
        StringBuffer fileContents = null;
        
        // A null file yields null; a directory is rejected before any read.
        if(inputFile != null)
        {
            if (inputFile.isDirectory())
            {
                throw  new ServiceDeskException("Improper file name !");
            }
        
            fileContents = loadFile(inputFile);
            
            return fileContents;
        }
        
        return null;
    }

    public StringBuffer loadFile(File inputFile) throws Exception
    {
        BufferedReader br = null ;
        StringBuffer strBuffer = new StringBuffer() ;
        try
        {
            br = new BufferedReader(new FileReader(inputFile));
            String line ="";
            while ((line = br.readLine()) != null)
            {
                // readLine drops line terminators, so lines are joined with nothing between them:
                // "a\nb" reads as "ab". JSON between tokens still parses because those newlines
                // were only whitespace.
                strBuffer.append(line);
            }
        }
        finally
        {
            if(br != null)
            {
                br.close(); // release file lock
            }
        }
        return strBuffer;
    }

}
