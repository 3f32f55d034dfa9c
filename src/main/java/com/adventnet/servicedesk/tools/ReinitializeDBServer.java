/*
 * Provides a console tool that reinitializes the database and then resets the reporting reference
 * files. main asks for confirmation and, on yes, calls reinit. reinit runs ReinitializeDB,
 * replaces ZRMEModulesCopy.xml with an empty modules document and copies database_sql_queries.xml
 * from the reference folder into uploadtool/conf. It then rewrites each app_relationships file
 * without its elements marked isbundled="no". Every path is resolved under the server home, which
 * comes from the server.home property or the parent of the user directory.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.mfw.ReinitializeDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReinitializeDBServer{
	private String separator = File.separator;
	
	/**
	 * Loops until the answer is understood: y/yes runs reinit once, n/no quits, and any other
	 * answer asks again. End of input, where readLine returns null, leaves the loop. An exception
	 * from one attempt is printed and the prompt repeats.
	 */
	public static void main (String[] args) throws Exception{
		DataInputStream in = null;
		try{
			Boolean bolYN = true;
			while(bolYN){
				System.out.print("Do you Want to Reinitialize the Database [Y/N or Yes/No]:");
				try{
					in = new DataInputStream(System.in);
					String strYN = in.readLine();
					if(strYN == null){
						break;
					}
					if(strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")){
						new ReinitializeDBServer().reinit(args);
						bolYN = false;
					}else if(strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")){
						bolYN = false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			in.close();
		}
	}

	private void reinit(String[] args) throws Exception{
		String serverHome =System.getProperty("server.home");

		if(serverHome==null) {
			serverHome =ResourcesUtil.getUserDir()+separator+".."; 
		}
		String dsconf="conf"+separator+"Persistence"+separator+"persistence-configurations.xml"; 
		
		// The database reinitialization runs first; the file resets below happen only if it
		// returns without throwing.
		ReinitializeDB.main(args);
		
		removingEntriesInZRMEModules_Copyfile(serverHome);
		//to copy the reference xml file database_sql_queries.xml from reference folder to uploadtool/conf folder
		String source=File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"reference"+File.separator+"database_sql_queries.xml";
		// source and dest are relative paths that start with a separator;
		// copyZRMEModulesReferenceXMlFile prefixes both with serverHome.
		String dest=File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries.xml";
		copyZRMEModulesReferenceXMlFile(serverHome, source, dest);

		// Any failure in this loop, including a missing app_relationships directory, is printed
		// and not rethrown, so reinit still returns normally.
		try{
			String apprelationShipPath = serverHome+this.separator+"app_relationships";
		    File appRelationshipDir = new File(apprelationShipPath);
		    for (File fileEntry : appRelationshipDir.listFiles()) {
		    	File inputFile = new File(apprelationShipPath+separator+fileEntry.getName());
		    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// The builder is obtained through VulnerabilityUtil.applyXXEFix rather than
				// directly from the factory.
				DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
				Document doc = dBuilder.parse(inputFile);
				
		    	Element nodeEle = doc.getDocumentElement();
				NodeList nodes = nodeEle.getChildNodes();
					
				removeDynamicEntriesInXML(nodes,nodeEle);
					
				// Each file is written back to its own path, even when no element was removed.
				convertDocument2XML(doc,(apprelationShipPath+this.separator+fileEntry.getName()));
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/*
	 * Replaces the reference file ZRMEModulesCopy.xml with an empty "modules" document.
	 */
	void removingEntriesInZRMEModules_Copyfile(String serverHome)throws Exception{
		File f = null;
		try{
			String path=serverHome+File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"reference"+File.separator+"ZRMEModulesCopy.xml";
			f=new File(path);
            // delete() returns false for an absent file, so !exists() lets a missing file still be
            // created. If an existing file cannot be deleted, nothing is written and no error is
            // raised.
            if (f.delete() || !f.exists()) {
              	  DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
          	      DocumentBuilder docBuilder;
          		  docBuilder = docFactory.newDocumentBuilder();
          	 	  // root elements
            	  Document doc = docBuilder.newDocument();
            	  Element rootElement = doc.createElement("modules");
            	  doc.appendChild(rootElement);
            	  TransformerFactory transformerFactory = TransformerFactory.newInstance();
            	  Transformer transformer = transformerFactory.newTransformer();
            	  DOMSource source = new DOMSource(doc);
            	  StreamResult result = new StreamResult(new File(path));
            	  // The result is a document holding only an empty modules root element.
            	  transformer.transform(source, result);
            }

}catch(Exception e){
	e.printStackTrace();
	// The failure is rethrown as a generic Exception, which aborts reinit before the copy step.
	throw new Exception("Excpetion in making emtpy file in ZRMEmodules_copy.xml");
}
		
}
	
	
	
	/**
	 * Copies serverHome+source over serverHome+dest byte for byte, and does nothing when the
	 * source does not exist. FileOutputStream truncates dest, and transferFrom from position 0
	 * writes the full source size.
	 */
	public void copyZRMEModulesReferenceXMlFile(String serverHome, String source, String dest)	throws Exception {
		
		
		File backupFile = new File(serverHome+source);
	
		 if(backupFile.exists()) {

			FileChannel fileDest = new FileOutputStream(serverHome+dest).getChannel();
			FileChannel fileSource= new FileInputStream(serverHome+source).getChannel();

			try{

				fileDest.transferFrom(fileSource, 0, fileSource.size());
			}catch(Exception e) {
				e.printStackTrace();
				throw new Exception("Exception in copying the file "+source+" to "+dest);
			}finally{

				fileDest.close();
				fileSource.close();
			}
		

		}	
		
	}
	

	/**
	   * The method removes all nodes which have attributes "isbundled" as "no" from the xml.
	 * @param nodeList nodes to scan
	 * @param moduleElement root element of the document
	 */
	private void removeDynamicEntriesInXML(NodeList nodeList, Element moduleElement) {
		 // Removing a child shifts the live NodeList left, so the index steps back to visit the
		 // sibling that moved into the freed slot.
		 for (int nodeindex = 0; nodeindex < nodeList.getLength(); nodeindex++) {
			 // Node type 1 is ELEMENT_NODE, so text and comment nodes are skipped.
			 if (nodeList.item(nodeindex).getNodeType() == 1) {
				 Element innerEle = (Element) nodeList.item(nodeindex);
				 if ("no".equals(innerEle.getAttribute("isbundled"))) {
					 innerEle.getParentNode().removeChild(innerEle);
					 nodeindex--;
					 if((NodeList)innerEle.getNextSibling() != null){
						 removeDynamicEntriesInXML((NodeList)innerEle.getNextSibling(), moduleElement);
					 }
				 } else {
					 // Elements that are kept are searched recursively, so marked elements are
					 // removed at any depth.
					 removeDynamicEntriesInXML(innerEle.getChildNodes(), moduleElement);
				 }
			 }
		 }
	   }
	
	
	/**
	   * The method used to convert the XML Document(DOM) into XML file.
	 * @param doc DOM representation of app_relationShips file
	 * @param xml_file holds the path to app_relationShips file
	   */
	private void convertDocument2XML(Document doc,String xml_file) throws Exception{
	    	Source source = new DOMSource(doc);
	        Result result = new StreamResult(xml_file);
	        Transformer xformer = TransformerFactory.newInstance().newTransformer();
	        xformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        // INDENT adds line breaks to the output; the indent width is left to the transformer
	        // implementation.
	        xformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        xformer.transform(source, result);
	
	}

	
}
