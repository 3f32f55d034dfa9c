package com.calvodex.servicedesk.reports.utils;

import com.adventnet.iam.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.util.JRStyledText;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLExporter extends JRXmlExporter
{
	private final Document doc;
	private final Element rootElement;
	private ByteArrayOutputStream os;
	// the first page exported (the whole report: JasperReports 6 keeps no page range of the older parameters)
	private final int startPageIndex = 0;

	/**
	 * Creates a new XML exporter.
	 */
	public XMLExporter() throws ParserConfigurationException
	{
		this(DefaultJasperReportsContext.getInstance());
	}

	/**
	 * Creates a new XML exporter.
	 * 
	 * @param context
	 *            the JasperReports context
	 */
	public XMLExporter(JasperReportsContext context) throws ParserConfigurationException
	{
		super(context);

		try {
			doc = SecurityUtil.getDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		rootElement = doc.createElement("report");
		doc.appendChild(rootElement);
	}

	@Override
	public void exportReport()
	{
		try {
			this.os = (ByteArrayOutputStream) this.parameters.get(JRExporterParameter.OUTPUT_STREAM);
			
			if(os!=null){
				List<JRPrintPage> pages = ((JasperPrint)this.parameters.get(JRExporterParameter.JASPER_PRINT)).getPages();
				if (pages != null && pages.size() > 0) {
					int pagesSize = pages.size();
					for (int i = this.startPageIndex; i < pagesSize; i++){
						export(pages.get(i).getElements(), i == this.startPageIndex, i == pages.size()-1);
					}
				}
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Traverse JasperPrint objects and build an XML document of rows.
	 * 
	 * @param elements
	 *            list of elements to traverse
	 * @param isFirstPage
	 *            flag to control JasperReport columns appearing on top of each page
	 * @param isLastPage
	 *            flag to control page output
	 * @throws TransformerException 
	 */
	@SuppressWarnings("unchecked")
	void export(List<JRPrintElement> elements, boolean isFirstPage, boolean isLastPage) throws TransformerException
	{

		int lineNumber = 0;
		HashMap<Integer, String> columnMap = new HashMap<Integer, String>();
		Element newElement;
		int index = 0 ;
		if (!isFirstPage) {
			lineNumber = 2;
		}
		Element rowNode = doc.createElement("row");
		rootElement.appendChild(rowNode);
		for (JRPrintElement element : elements) {
			if (element instanceof JRPrintFrame) {
				JRPrintFrame printFrame = (JRPrintFrame) element;
				export(printFrame.getElements(), false, false);
			} else if (element instanceof JRPrintText) {
				JRStyledText styledText = getStyledText((JRPrintText) element);
				String text = styledText != null ? styledText.getText() : " ";
				if (lineNumber == 2 && !"".equals(text)) {

					String column = columnMap.get(element.getX());

					if (column != null) {
						newElement = doc.createElement(escapeElementName(column));
						newElement.appendChild(doc.createTextNode(text));
						rowNode.appendChild(newElement);
						index++;
						if ( index == columnMap.size() && elements.indexOf(element) != (elements.size()-1) ){
							rowNode = doc.createElement("row");
							rootElement.appendChild(rowNode);
							index = 0 ;
						}
					} else {
						text = text.indexOf(" ") > 0 ? RegExUtils.replaceAll(text, " ", "_") : text;
						columnMap.put(element.getX(), text);	
					}

				} else if ((lineNumber == 1) && isFirstPage) {
					rowNode.appendChild(doc.createTextNode(text));
					rowNode = doc.createElement("row");
					rootElement.appendChild(rowNode);
				}
			} else if (element instanceof JRPrintLine) {
				lineNumber++;
			}
		}

		if (isLastPage) {
			StringWriter writer = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	        transformer.transform(new DOMSource(doc), new StreamResult(writer));
			try{
				this.os.write(writer.toString().getBytes(StandardCharsets.UTF_8));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}



	/**
	 * Converts a column name into an element name by replacing spaces and
	 * other non-alphanumeric characters with their Unicode character names.
	 * 
	 * @param name
	 *            the element name
	 * @return the parsed name
	 */
	public static String escapeElementName(String name)
	{
		// replace spaces with underlines
		name = StringUtils.replace(name, " ", "_");

		// replace symbols (including the underlines) with their names without spaces
		for (char c : name.toCharArray()) {
			if (!Character.isLetterOrDigit(c)) {
				name = StringUtils.replace(name, String.valueOf(c),
						StringUtils.replace(Character.getName(c), " ", ""));
			}
		}
		// element names may not start with a digit
		if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
			name = "_" + name;
		}
		return name;
	}

	@Override
	public String getExporterKey()
	{
		return this.getClass().getName();
	}
}
