/*
 * Builds two HTML debug pages under the webapps/ROOT/debug directory, found one level above the
 * user directory. serverLogParser reads up to ten serverout logs through getParsedLogFileContents
 * and writes their exception and stack-frame blocks to serverOutLog.html. threadumpParser first
 * triggers thread dumps, then copies RUNNABLE and BLOCKED thread entries with their frames from
 * threaddump0.txt into BlockedThreads.html. Every log line is HTML-encoded before it is written.
 */
package com.calvodex.servicedesk.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.servlet.PerformanceDebug;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.Vector;

/**
 * This class parses server out log and thread dumps to help developers to identify the problem easily.
 *
 */
public class ParserUtil{

	/**
	 * Parses the server output logs and stores the result in serverOutLog.html under /debug folder 
	 * 
	 */
	public void serverLogParser() throws Exception{
		String rootDir= ResourcesUtil.getUserDir()+File.separator+".."+File.separator;
		String logFileDir = rootDir+File.separator+"logs"+File.separator;
		String[] logFiles={"serverout0.txt",
				"serverout1.txt",
				"serverout2.txt",
				"serverout3.txt",
				"serverout4.txt",
				"serverout5.txt",
				"serverout6.txt",
				"serverout7.txt",
				"serverout8.txt",
				"serverout9.txt"};
		File destFileObj = null;
		FileWriter writer = null;
		try
		{
			File files = new File(rootDir+"webapps"+File.separator+"ROOT"+File.separator+"debug");
			if(files.exists()){
				destFileObj = new File(files+File.separator+"serverOutLog.html");
			}else {
				// mkdir creates only the last directory level, so webapps/ROOT must already exist.
				files.mkdir();
				destFileObj = new File(files+File.separator+"serverOutLog.html");
			}
			writer = new FileWriter(destFileObj);
			for(int i=0;i<logFiles.length;i++){
				String fileName = logFileDir+logFiles[i];
				Vector errorContents = getParsedLogFileContents(fileName,logFiles[i]);
				if(errorContents.isEmpty())
				{
					continue;
				}
				writer.write(errorContents.get(0).toString());
				for(int j=errorContents.size()-1;j>0;j--)
				{
					writer.write(errorContents.get(j).toString()+"\n\n");
				}
			}
			writer.write("</body></html>");
			writer.flush();
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if(writer!=null)
			{
				writer.close();
			}
		}
	}
	/**
	 * Helper method for serverLogParser() to parse the content of server out log
	 * return Vector of StringBuilder containing the parsed content of one log file
	 * 
	 */
	public Vector getParsedLogFileContents(String filePath,String fileName)
	{
		Scanner scanner=null;
		StringBuilder builder = new StringBuilder();
		File fileObj=null;
		String nextLine,firstLine="",secondLine="";
		Vector<StringBuilder> logTraces = new Vector<StringBuilder>(10,5);
		builder.append("<html><head></head><body>");
		try
		{
			fileObj = new File(filePath);
			if(fileObj.exists())
			{
				scanner = new Scanner(fileObj);
				builder.append("<b>LogTrace of file "+fileName+"</b><br><br>");
				while(scanner.hasNextLine())
				{
					nextLine = scanner.nextLine();
					// A match is either a stack frame (a line starting with a tab followed by
					// "at") or any line that contains "Exception".
					if((nextLine.startsWith("\t") && nextLine.indexOf("at")==1) || nextLine.indexOf("Exception")!=-1)
					{
						if(firstLine!="" || secondLine!="")
						{
							// The two non-matching lines seen just before the trace are written as
							// context. For example, the lines "A", "B", "C", "java.io.IOException"
							// emit "B" and "C" first, then the exception line.
							builder.append(XSSEncoder.getInstance().encodeHTML(firstLine)+"<br>"+XSSEncoder.getInstance().encodeHTML(secondLine)+"<br>");
						}
						firstLine="";
						secondLine="";
						builder.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp"+XSSEncoder.getInstance().encodeHTML(nextLine)+"<br>");
					}
					else
					{
						// The first non-matching line after matched lines closes the current block
						// with a row of asterisks and starts a new one. Later non-matching lines
						// only move the context window, because the builder is then empty.
						if(builder.length()!=0)
						{
							builder.append("*************************************************************************************************************************");
							logTraces.add(builder);
							builder= new StringBuilder();
						}
						firstLine=secondLine;
						secondLine=nextLine;
					}
				}
				// A file that ends inside a trace still has its last block added here.
				if(builder.length()!=0)
				{
					builder.append("*************************************************************************************************************************");
					logTraces.add(builder);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(scanner!=null)
			{
				scanner.close();
			}
		}
		return logTraces;
	}
	/**
	 * Parses the thread dump and stores the result in BlockedThreads.html under /debug folder 
	 * 
	 */
	public void threadumpParser() throws Exception{
		// The dumps are generated before reading, so threaddump0.txt holds the current thread
		// state.
		PerformanceDebug.generateThreeThreadDumps();
		String rootDir = ResourcesUtil.getUserDir()+File.separator+".."+File.separator;
		String fileDir = rootDir+File.separator+"logs"+File.separator+"threaddump0.txt";
		File fileObj = new File(fileDir);
		// The Scanner is opened outside the try block, so a missing dump file throws
		// FileNotFoundException before any output file is created.
		Scanner scanner = new Scanner(fileObj);
		FileWriter writer = null;
		try {
		// Unlike serverLogParser, this method does not create the debug directory, so the
		// directory must already exist or FileWriter throws.
		File destFileObj = new File(rootDir+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"debug"+File.separator+"BlockedThreads.html");
		writer = new FileWriter(destFileObj);
		StringBuilder builder = new StringBuilder();
		builder.append("<h3>Running and Blocked Threads</h3>");
		while(scanner.hasNextLine()){
			String line = scanner.nextLine();
			if(line.indexOf("BLOCKED") != -1 || line.indexOf("RUNNABLE") != -1)
			{
				builder.append("<br>"+XSSEncoder.getInstance().encodeHTML(line));
				// After a matching header, the next line is read without a hasNextLine check. A
				// file that ends here throws NoSuchElementException. If that line is not a frame,
				// such as a state line, it is written and another line is read.
				String nextLine = scanner.nextLine();
				if(!(nextLine.trim().startsWith("at"))){
					builder.append(XSSEncoder.getInstance().encodeHTML(nextLine)+"<br><br>");
					nextLine = scanner.nextLine();

				}
				// The frame lines are copied until the first line that does not start with "at".
				// That ending line is consumed and is not checked by the outer loop.
				while(nextLine.trim().startsWith("at")){
					builder.append(XSSEncoder.getInstance().encodeHTML(nextLine)+"<br>");
					nextLine = scanner.nextLine();
				}
			}
		}
		writer.write(builder.toString());
		writer.flush();
		} finally {
			scanner.close();
			if(writer!=null)
			{
				writer.close();
			}
		}
	}

}
