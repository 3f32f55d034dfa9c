/*
 * Provides file-copy and file-naming helpers through one shared instance that keeps its I/O
 * handles in instance fields. copyFile opens streams into those fields, and clearResources, called
 * from each finally block, closes whichever of them are set. The createDirectoryOrFile variants
 * build a path inside a directory: they either create the missing directory or pick a numbered
 * name that no existing file uses. copyToTemporaryLocation builds a per-user folder under
 * Attachments in the working directory, picks a free "name(n)" file name, checks that both paths
 * stay inside their parent, and then copies with copyFile.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class FileGenerator {

    /**
     * Chunk size in bytes for both the input buffer and the copy array.
     */
    private int bufLength = 1024;

    /**
     * The streams are fields rather than locals so clearResources can close whichever one a method
     * opened; the synchronized methods keep calls on the shared instance one at a time.
     */
    private FileOutputStream fileOutputStream = null;
    private BufferedOutputStream bufferedOutputStream = null;
    
    private FileInputStream  fileInputStream = null;            
    private BufferedInputStream bufferedInputStream = null;            
    
    private ByteArrayOutputStream byteArrayOutputStream = null;
    private FileInputStream  inputFileStream = null;
    
    private FileWriter fileWriter = null;

    private InputStream  inputStream = null;                
    private BufferedReader reader = null;
     
    private File fileToBeRead = null;
    private File fileObj = null;
    
    /**
     * Single shared instance, created on the first getInstance call and returned unchanged
     * afterwards.
     */
    private static FileGenerator fileGenerator = null;
    
    private static Logger logger = Logger.getLogger(FileGenerator.class.getName()); 
    
    public static FileGenerator getInstance()
    {
        if(fileGenerator == null)
        {
            fileGenerator = new FileGenerator();
            return fileGenerator;
        }
        return fileGenerator;
    }
    
    
    
    /**
     * Drops both File fields and closes every stream field that is set. An IOException is printed,
     * not thrown. Closing a stream that copyFile already closed has no effect.
     */
    public synchronized void clearResources()
    {
        if(fileObj !=null)
        {
            fileObj=null;
        }
        
        if(fileToBeRead !=null)
        {
            fileToBeRead=null;
        }
        
        try
        {
            if(reader!=null)
            {
                reader.close();
            }
            
            if(inputStream!=null)
            {
                inputStream.close();
            }
            
            if(fileWriter!=null)
            {
                fileWriter.close();
            }
            
            if(inputFileStream!=null)
            {
                inputFileStream.close();
            }
            
            if(byteArrayOutputStream!=null)
            {
                byteArrayOutputStream.close();
            }
            
            if(bufferedInputStream!=null)
            {
                bufferedInputStream.close();
            }
            
            if(fileInputStream!=null)
            {
                fileInputStream.close();
            }
            
            if(fileOutputStream!=null)
            {
                fileOutputStream.close();
            }
            
            if(bufferedOutputStream!=null)
            {
                bufferedOutputStream.close();
            }
        }
        catch(IOException ex)
        {
            System.out.println("IOException while clearin resources ");
            ex.printStackTrace();
            
        }
    }

    /**
     * Copies fromloc to toloc byte for byte, creating or truncating toloc. A failure is printed
     * and rethrown, after clearResources has closed the streams.
     */
    public synchronized void copyFile(String fromloc , String toloc) throws Exception
    {
        System.out.println("fromloc " + fromloc);
        System.out.println("toloc " + toloc);
        
        int bytesRead = 0;
        int bytesCopied = 0;

        try
        {

            fileInputStream = new FileInputStream(fromloc);

            fileOutputStream = new FileOutputStream(toloc);
            
            bufferedInputStream = new BufferedInputStream(fileInputStream, bufLength);

            byte[] buffer = new byte[bufLength];

            // read returns -1 only at end of file, and each pass writes exactly the bytes read, so
            // the short last chunk of a 1324-byte file (300 bytes) is not padded.
            while((bytesRead = bufferedInputStream.read(buffer, 0, bufLength)) != -1)
            {
                fileOutputStream.write(buffer, 0, bytesRead);
                bytesCopied += bytesRead;
            }

            fileOutputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();

            System.out.println("Copied File Successfully");
        }
        catch(Exception e)
        {
            System.out.println("Error in copying file ");
            e.printStackTrace();  
            throw e;           
        }
        finally
        {
           clearResources();
        }
    }


    /**
     * Returns dirName plus fileName, numbered from offset+1 so that it names no existing file;
     * offset -1 returns the plain name even if that file exists. A missing dirName is created and
     * the plain name returned. fileName is appended directly, so dirName must end with a
     * separator.
     */
    public synchronized String createDirectoryOrFile( String dirName, String fileName, int offset )
    {
        String retfile=null;
        try
        {
            fileToBeRead = new File(dirName);

            int offsetLength=offset;
            int fileCount=offset;
            int dotIndex=-1;
            
            if (fileToBeRead.exists())
            {
                // nameStart marks where fileName begins, so dots in the directory part are never
                // taken as the extension dot.
                int nameStart = dirName.length();
                dirName = dirName + fileName;
                String baseName = dirName;

                fileObj = new File(dirName);

                if(offset==-1)
                {
                    return dirName;
                }

                // With offset 5 and "/d/x.txt" taken, the first candidate is "/d/x6.txt", then
                // "/d/x7.txt"; a name without a dot, such as "/d/x", becomes "/d/x6".
                while (fileObj.exists())
                {
                    fileCount += 1;
                    // The first dot in the file name part is used. Each number replaces the last:
                    // "/d/x.txt" becomes "/d/x1.txt", then "/d/x2.txt".
                    if((dotIndex = baseName.indexOf('.', nameStart)) != -1)
                    {
                        String countStr =   "" + fileCount;

                        String prefix   =   baseName.substring(0,dotIndex);

                        offsetLength    =   countStr.length();
                        String counter  =   fileCount + ".";
                        //finally counter stores <count>.

                        String suffix   =   baseName.substring(dotIndex+1);

                        dirName=  prefix + counter + suffix;
                    }
                    else
                    {
                        dirName = baseName + fileCount;
                    }
                    fileObj = new File(dirName);
                }
            }
            else
            {
                // A freshly created directory holds no files, so the plain name is used without a
                // number. If mkdirs fails, only the directory path is returned.
                if (fileToBeRead.mkdirs())
                {
                    dirName = dirName + fileName;
                    
                }
                else
                {
                    logger.log(Level.INFO, "Nothing is done here...");
                }
            }
        }
        catch (Exception e)
        {
            // The catch returns null because its return value is taken before the finally block
            // assigns retfile; that assignment only matters on the normal path.
            logger.log(Level.SEVERE, "Exception in createDirectoryOrFile ");
            e.printStackTrace();
            return retfile;
        }
        finally
        {
            
            retfile = dirName;
            clearResources();
        }
        return retfile;
    }
    
    /**
     * Same search as the offset variant with offset 0, so numbering starts at 1, and there is no
     * -1 shortcut.
     */
    public synchronized String createDirectoryOrFile( String dirName, String fileName)
    {
        String retfile=null;
        try
        {
            fileToBeRead = new File(dirName);

            int offsetLength=0;
            int fileCount=0;
            int dotIndex=-1;
            
            if (fileToBeRead.exists())
            {
                int nameStart = dirName.length();
                dirName = dirName + fileName;
                String baseName = dirName;
                fileObj = new File(dirName);

                while (fileObj.exists())
                {
                    fileCount += 1;
                    if((dotIndex = baseName.indexOf('.', nameStart)) != -1)
                    {
                        String countStr =   "" + fileCount;

                        String prefix   =   baseName.substring(0,dotIndex);

                        offsetLength    =   countStr.length();
                        String counter  =   fileCount + ".";
                        //finally counter stores <count>.

                        String suffix   =   baseName.substring(dotIndex+1);

                        dirName=  prefix + counter + suffix;
                    }
                    else
                    {
                        dirName = baseName + fileCount;
                    }
                    fileObj = new File(dirName);
                }
            }
            else
            {
                if (fileToBeRead.mkdirs())
                {
                    dirName = dirName + fileName;
                }
                else
                {
                    logger.log(Level.INFO, "Could not create file");
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in createDirectoryOrFile ");
            e.printStackTrace();
            return retfile;
        }
        finally
        {
            retfile = dirName;
            clearResources();
        }
        return retfile;
    }
    
    
    /**
     * Relative path Attachments/<module>/<userId>; copyToTemporaryLocation resolves it against the
     * working directory.
     */
    public String getTemporaryPath(Long userId, String module)
    {
        String filSep = System.getProperty("file.separator");  
        return "Attachments"+filSep+module+filSep+userId;
    }
    
    
    

   /**
     * Copy the file from the attachment location to a temporary location
     * @param module
     * @param fromFilePath
     * @param fileName
     * @param userid
     */
    public String copyToTemporaryLocation(String  module, String fromFilePath,String fileName,  Long userid) throws Exception
    {
         
        String filSep = System.getProperty("file.separator");
        String toPath = System.getProperty("user.dir") +filSep+getTemporaryPath(userid,module);
         // The regex matches a dot plus the next character, so the first such pair, for example
         // the leading ".." of "../a.txt", is replaced by the attachment path. quoteReplacement
         // keeps any '$' or '\' in that path literal.
         fromFilePath = fromFilePath.replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath()));
        
        File attachmentsDir = new File(System.getProperty("user.dir") + filSep + "Attachments");
        File mkdir = new File(toPath ); //directory
        // Canonical paths resolve ".." and links, so a module value such as "../.." cannot place
        // the folder outside Attachments. Such a call returns null before anything is created.
        if(!isWithin(attachmentsDir, mkdir)) {
                logger.log(Level.SEVERE, "Temporary path is outside the attachments directory");
                return null;
        }
        mkdir.mkdirs();
        File tempFile = new File(toPath + filSep+  fileName); //file
          
       int attIndex = 0;
       attIndex = fileName.lastIndexOf(".");
       String name = fileName;
       String ext = "";
       // Only the last dot splits the name: "a.tar.gz" gives "a.tar" and ".gz", and a name without
       // a dot gets an empty extension.
       if(attIndex != -1) {
               name = fileName.substring(0,attIndex);
               ext = fileName.substring(attIndex);
       }
  	String fileName1 = fileName;
  	int i = 1;
  	// Free names are tried as name(1)ext, name(2)ext and so on: with "r.pdf" and "r(1).pdf" taken,
  	// the copy goes to "r(2).pdf".
  	while(tempFile.exists()) {
              fileName1 = name+"("+i+")"+ext;
              i++;
              tempFile = new File(toPath + filSep+  fileName1); //file
				   
  		}
  		fileName = fileName1;

        // The final file is checked again because fileName itself may contain separators or "..",
        // which would step out of the per-user folder.
        if(!isWithin(mkdir, tempFile)) {
                logger.log(Level.SEVERE, "Temporary file is outside the temporary directory");
                return null;
        }

        try {
                // A copy failure is printed and turned into a null result, but an IOException from
                // isWithin still propagates to the caller.
                copyFile(fromFilePath,tempFile.getPath());
        }
        catch(Exception e){
                e.printStackTrace();
                return null;
        }
        return tempFile.getPath();
    }

    /**
     * True when target is base itself or lies below it. The separator is appended before the
     * prefix test so "/a/Attachments2" is not taken as inside "/a/Attachments".
     */
    private static boolean isWithin(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
}
