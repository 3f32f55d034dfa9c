/*
 * Scheduled task that runs the product's backup script from the user directory with the --trimmed
 * argument and waits for it to finish. The operating system name picks either a shell script or a
 * batch file. While the task waits, two ReadStream threads copy the child's output and error
 * streams to standard output.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleBackup implements Task {
    
    private static Logger logger = Logger.getLogger(ScheduleBackup.class.getName());

    public void executeTask(TaskContext context) {
       
       logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
       try{
             System.out.println("Starting to take backup .... ");
            
            String osName = System.getProperty("os.name");
                        
            String home = ResourcesUtil.getUserDir();

            Process proc=null;
            
            // When os.name does not contain Windows, the .sh file runs through /bin/sh; when it
            // does, the .bat file runs through cmd /c. If os.name is null, neither branch runs,
            // proc stays null and only the messages print. A null environment array makes the
            // child inherit this process's environment.
            if(osName!=null && osName.indexOf("Windows") == -1 ){
                proc = Runtime.getRuntime().exec(new String[]{"/bin/sh", home+File.separator+"backUpData.sh", "--trimmed"}, null);
            }
            else if(osName!=null && osName.indexOf("Windows") >= 0){
                proc = Runtime.getRuntime().exec(new String[]{"cmd", "/c", home+File.separator+"backUpData.bat", "--trimmed"}, null);
            }
            
            if(proc!=null)
            {
              
                // Both streams are drained on their own threads so the child cannot stall on a
                // full pipe buffer while waitFor blocks. Closing its input tells the script that
                // no input will come. The exit code is not read.
                ReadStream error = new ReadStream(proc.getErrorStream());
                ReadStream output = new ReadStream(proc.getInputStream());

                error.start();
                output.start();
                proc.getOutputStream().close();
                proc.waitFor();
                
            }
              
            System.out.println("Backup operation completed");
      }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
        
    }

    public void stopTask() {
      
    }
    
    /**
     * Copies each line of one child stream to standard output until end of stream, then closes the
     * stream.
     */
    class ReadStream extends Thread {

        InputStream inputStream;        

        ReadStream(InputStream inputStream){            
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            try{
                BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
                String line=null;
                while((line=br.readLine())!=null) {
                    System.out.println(line);    
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();  
            }
            finally {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
