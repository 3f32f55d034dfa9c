/*
 * Turns the server's rotated output logs and a fresh thread dump into HTML pages in the web
 * application's debug folder. Both methods take the server layout from the parent of the working
 * directory. They read files under server/default/log and write pages under the extracted
 * application's debug directory. serverLogParser walks the ten serverout files and passes each to
 * getParsedLogFileContents, which returns that file's stack-trace blocks. threadumpParser dumps
 * thread information, then copies out only running or blocked threads with their frames.
 */
package com.calvodex.servicedesk.action;

import com.adventnet.servicedesk.util.ThreadDumpAction;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.Scanner;
import java.util.Vector;

	public class ParserUtil {
		
		public void serverLogParser() throws Exception{
			
				String rootDir = System.getProperty("user.dir") + File.separator +".."+ File.separator; 
				String logFileDir=rootDir+"server"+File.separator+"default"+File.separator+"log"+File.separator;
			
				// A file that does not exist makes the scanner fail inside
				// getParsedLogFileContents, which then returns an empty vector, so that file is
				// skipped below.
				String files[]={"serverout0.txt","serverout1.txt","serverout2.txt","serverout3.txt","serverout4.txt","serverout5.txt","serverout6.txt","serverout7.txt","serverout8.txt","serverout9.txt"};
				Vector errorContents=null;
				File destFileObj=null;
				String fileName=null;
				FileWriter writer=null;
			try{
				destFileObj =  new File(rootDir+"applications"+File.separator+"extracted"+File.separator+ "AdventNetServiceDesk.eear" + File.separator + "AdventNetServiceDeskWC.ear" + File.separator
						+ "AdventNetServiceDesk.war" + File.separator+"debug"+File.separator+"serverOutLog.html");
				writer= new FileWriter(destFileObj);
				
				for (int i=0;i<files.length;i++){
					fileName=logFileDir+files[i];
					errorContents = getParsedLogFileContents(fileName,files[i]);
					if(errorContents.isEmpty()){
						continue;
					}
					// Element 0 is the block that holds the HTML head and the file heading, so it
					// is written first. The remaining blocks are written from last to first, which
					// puts the file's latest trace at the top.
					writer.write(errorContents.get(0).toString());
					for(int j=errorContents.size()-1;j>0;j--){
						writer.write(errorContents.get(j).toString()+"\n\n");
					}
				}
				// Only one closing body tag is written for the whole page, after every file.
				writer.write("</body></html>");
				writer.flush();
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(writer!=null){
					writer.close();
				}
			}
		}
		
		/**
		 * Splits one log file into blocks. Each block is a run of consecutive stack lines,
		 * preceded by the two ordinary lines that came just before it and closed by a star rule. A
		 * block is closed when the next ordinary line arrives, or at end of file. Returns an empty
		 * vector when the file cannot be opened.
		 */
		public Vector getParsedLogFileContents(String filePath,String fileName){
			Scanner sc = null;
			StringBuilder logTrace = new StringBuilder();
			File logFileObj = null;
			String oneBefore="";
			String twoBefore="";
			Vector<StringBuilder> logTraces = new Vector<StringBuilder>(10,5);
			logTrace.append("<html><head></head><body>");
			try {
				logFileObj = new File(filePath);
				sc = new Scanner(logFileObj);
				logTrace.append("<b>LogTrace of file "+fileName+"</b><br><br>");
				while (sc.hasNextLine()) {
					String currentLine=sc.nextLine();
					// A frame line such as "\tat a.B.c(B.java:5)" has a tab first and "at" at
					// index 1. Any line containing "Exception" also counts as a stack line.
					if(( currentLine.startsWith("\t")&&currentLine.indexOf("at")==1) || (currentLine.indexOf("Exception") != -1)){
						if(oneBefore!=""||twoBefore!=""){
							logTrace.append(oneBefore+"<br>"+twoBefore+"<br>");
						}
						oneBefore="";
						twoBefore="";
						logTrace.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp"+currentLine+"<br>");
					}
					else{
						// Flushes the open block as soon as an ordinary line follows it, including
						// the first block, which carries only the header. The fresh builder is
						// empty, so later ordinary lines do not flush again.
						if(logTrace.length()!=0){
							logTrace.append("*************************************************************************************************************************");
							logTraces.add(logTrace);
							logTrace = new StringBuilder();
						}
						// twoBefore holds the latest ordinary line and oneBefore the one before
						// it, which is why they are emitted in that order.
						oneBefore=twoBefore;
						twoBefore=currentLine;	
					}
				}
				if(logTrace.length()!=0){
					logTrace.append("*************************************************************************************************************************");
					logTraces.add(logTrace);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if(sc!=null){
					sc.close();
				}
			}
			return logTraces;
		}
		
		public void threadumpParser() throws Exception{
			// Thread information is dumped before the dump file below is opened and read.
			ThreadDumpAction.dumpThreadInfo(ManagementFactory.getThreadMXBean());
			String rootDir = System.getProperty("user.dir") + File.separator +".."+ File.separator; 
			String fileDir=rootDir+"server"+File.separator+"default"+File.separator+"log"+File.separator+"threaddump0.txt";//NO I18N
			File threaddumpObj = new File(fileDir);
			Scanner sc = new Scanner(threaddumpObj);
			FileWriter writer=null;
			try{
			
			File destFileObj =  new File(rootDir+"applications"+File.separator+"extracted"+File.separator+ "AdventNetServiceDesk.eear" + File.separator + "AdventNetServiceDeskWC.ear" + File.separator
					+ "AdventNetServiceDesk.war" + File.separator+"debug"+File.separator+"BlockedThreads.html");
			writer= new FileWriter(destFileObj);
			
			StringBuilder data=new StringBuilder();
			
			data.append("<h3>Running and Blocked Threads</h3>");
			// For every line naming the BLOCKED or RUNNABLE state, copies that line, then at most
			// one following non-frame line, then every following line that starts with "at" after
			// trimming.
			while (sc.hasNextLine()) {
				String str = sc.nextLine();
				int blockedIndex = str.indexOf("BLOCKED");
				int runTimeIndex = str.indexOf("RUNNABLE");
				if(blockedIndex!=-1 || runTimeIndex!=-1){
					data.append("<br>"+str);
					String nextStr=sc.nextLine();
					if(!nextStr.trim().startsWith("at")){
						data.append(nextStr+"<br><br>");
						nextStr=sc.nextLine();
					}
					while(nextStr.trim().startsWith("at")){ 
						data.append(nextStr+"<br>");
						nextStr=sc.nextLine();
					}   
				}
			}
			writer.write(data.toString());
	        writer.flush();
			}finally{
				sc.close();
				if(writer!=null){
					writer.close();
				}
			}
		}		
 	 }
