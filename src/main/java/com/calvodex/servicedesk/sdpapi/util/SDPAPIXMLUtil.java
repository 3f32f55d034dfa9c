package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML API's documents. A request names its data as parameters, each with a name and one or
 * more values (&lt;parameter&gt;&lt;name&gt;subject&lt;/name&gt;&lt;value&gt;...&lt;/value&gt;&lt;/parameter&gt;),
 * or as elements named after the field; a query request lists its columns
 * (&lt;returnColumns&gt;&lt;name&gt;...&lt;/name&gt;&lt;/returnColumns&gt;), its criteria
 * (&lt;criteria&gt; with fieldName, comparisionOperator, value... and relOperator), its sort columns
 * (&lt;sortColumn&gt; with fieldName and sortOrder) and its range (&lt;range&gt; with startindex and
 * limit), the elements named as the request's fields are. A response is a result in an operation
 * element; its data are parameters too.
 */
public class SDPAPIXMLUtil
{
	private static SDPAPIXMLUtil instance = null;

	public static synchronized SDPAPIXMLUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SDPAPIXMLUtil();
		}
		return instance;
	}

	/** The API's settings (APISettings: on or off, access restriction, logs, page size, default columns). */
	public DataObject getAPISettings() throws Exception
	{
		return DataAccess.get("APISettings", (Criteria) null);
	}

	public String getResultElement(String status, String message, int statusCode, Long technicianID) throws Exception
	{
		return getResultElement(status, message, statusCode, technicianID, null, null);
	}

	/** The result of an operation; a further element (name and value) is added when a name is given. */
	public String getResultElement(String status, String message, int statusCode, Long technicianID, String name, String value) throws Exception
	{
		XSSEncoder encoder = XSSEncoder.getInstance();
		StringBuffer buff = new StringBuffer("<result>");
		buff.append("<statuscode>").append(statusCode).append("</statuscode>");
		buff.append("<status>").append(encoder.encodeXML(status)).append("</status>");
		buff.append("<message>").append(encoder.encodeXML(message)).append("</message>");
		if (name != null)
		{
			buff.append('<').append(name).append('>').append(encoder.encodeXML(value)).append("</").append(name).append('>');
		}
		return buff.append("</result>").toString();
	}

	/**
	 * The details of an operation as XML: its result (the OPERATIONSTATUS and MESSAGE of the map)
	 * and a Details element of the section with the map's other entries as parameters (a list as
	 * several values; a map, one row of a list keyed by its id, as a record of parameters), in the map's order.
	 */
	public String getDetailsXMLResponse(java.util.LinkedHashMap outputDataHash, String sectionName, String operationName, String requestURL, Long technicianID) throws Exception
	{
		XSSEncoder encoder = XSSEncoder.getInstance();
		String status = outputDataHash.get("OPERATIONSTATUS") == null ? "Success" : String.valueOf(outputDataHash.get("OPERATIONSTATUS"));
		String message = outputDataHash.get("MESSAGE") == null ? "" : String.valueOf(outputDataHash.get("MESSAGE"));
		StringBuffer details = new StringBuffer("<Details module=\"").append(encoder.encodeXML(sectionName)).append("\">");
		for (Object entry : outputDataHash.entrySet())
		{
			String key = String.valueOf(((java.util.Map.Entry) entry).getKey());
			Object value = ((java.util.Map.Entry) entry).getValue();
			if ("OPERATIONSTATUS".equals(key) || "MESSAGE".equals(key))
			{
				continue;
			}
			if (value instanceof java.util.Map)
			{
				StringBuffer record = new StringBuffer();
				for (Object field : ((java.util.Map) value).entrySet())
				{
					Object fieldValue = ((java.util.Map.Entry) field).getValue();
					appendParameterElement(encoder.encodeXML(String.valueOf(((java.util.Map.Entry) field).getKey()).toLowerCase()), encoder.encodeXML(fieldValue == null ? "" : String.valueOf(fieldValue)), record);
				}
				details.append(SDPAPIUtil.getInstance().wrapRecordElement(record.toString()));
			}
			else if (value instanceof ArrayList)
			{
				appendParameterElement(key, (ArrayList) value, details, technicianID);
			}
			else
			{
				appendParameterElement(encoder.encodeXML(key.toLowerCase()), encoder.encodeXML(value == null ? "" : String.valueOf(value)), details);
			}
		}
		details.append("</Details>");
		int statusCode = "Failure".equalsIgnoreCase(status) ? 4000 : 200;
		return wrapOperationElement(getResultElement(status, message, statusCode, technicianID) + details, operationName);
	}

	public String wrapOperationElement(String element, String operationName)
	{
		return "<operation name=\"" + operationName + "\">" + element + "</operation>";
	}

	public String getDocumentAsString(Document doc) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty("indent", "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/** The key and value are already encoded for XML. */
	public void appendParameterElement(String key, String value, StringBuffer buff)
	{
		buff.append("<parameter><name>").append(key).append("</name><value>").append(value).append("</value></parameter>");
	}

	/** As {@link #appendParameterElement(String, String, StringBuffer)}: the value is already the technician's text. */
	public void appendParameterElement(String key, String value, StringBuffer buff, Long technicianID)
	{
		appendParameterElement(key, value, buff);
	}

	/** A parameter of several values, each encoded here. */
	public void appendParameterElement(String key, ArrayList values, StringBuffer buff, Long technicianID) throws Exception
	{
		XSSEncoder encoder = XSSEncoder.getInstance();
		buff.append("<parameter><name>").append(encoder.encodeXML(key.toLowerCase())).append("</name>");
		for (Object value : values)
		{
			buff.append("<value>").append(encoder.encodeXML(String.valueOf(value))).append("</value>");
		}
		buff.append("</parameter>");
	}

	/**
	 * The fields of the first element of the name: its parameters (name in lower case to value;
	 * several values as a list's text, [a, b]) and its other child elements (tag in lower case to
	 * text). Empty when the document or the element is missing.
	 */
	public Properties getElementAsProperties(Document doc, String elementName)
	{
		Properties props = new Properties();
		Element element = doc == null ? null : first(doc.getDocumentElement(), elementName);
		if (element == null)
		{
			return props;
		}
		for (Element child : children(element, null))
		{
			if ("parameter".equals(child.getTagName()))
			{
				ArrayList<String> values = texts(child, "value");
				String name = text(first(child, "name"));
				if (name != null)
				{
					props.put(name.toLowerCase(), values.size() == 1 ? values.get(0) : values.toString());
				}
			}
			else
			{
				props.put(child.getTagName().toLowerCase(), child.getTextContent().trim());
			}
		}
		return props;
	}

	/** The names of the columns the request asks for; empty for all. */
	public ArrayList getReturnColumnList(Document doc)
	{
		Element columns = doc == null ? null : first(doc.getDocumentElement(), "returnColumns");
		return columns == null ? new ArrayList() : texts(columns, "name");
	}

	public ArrayList<XmlCriteria> getCriterias(Document doc)
	{
		ArrayList<XmlCriteria> criterias = new ArrayList<XmlCriteria>();
		if (doc == null)
		{
			return criterias;
		}
		NodeList nodes = doc.getElementsByTagName("criteria");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element) nodes.item(i);
			XmlCriteria criteria = new XmlCriteria();
			criteria.fieldName = text(first(element, "fieldName"));
			criteria.comparisionOperator = text(first(element, "comparisionOperator"));
			criteria.values = texts(element, "value").toArray();
			criteria.relOperator = text(first(element, "relOperator"));
			criterias.add(criteria);
		}
		return criterias;
	}

	public ArrayList<XmlSortColumn> getSortColumnDetails(Document doc)
	{
		ArrayList<XmlSortColumn> columns = new ArrayList<XmlSortColumn>();
		if (doc == null)
		{
			return columns;
		}
		NodeList nodes = doc.getElementsByTagName("sortColumn");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element) nodes.item(i);
			XmlSortColumn column = new XmlSortColumn();
			column.fieldName = text(first(element, "fieldName"));
			String order = text(first(element, "sortOrder"));
			column.sortOrder = order == null ? "asc" : order.toLowerCase();
			columns.add(column);
		}
		return columns;
	}

	/**
	 * The rows asked for: startindex (from 1) and limit; the first page of the API's page size
	 * when the request gives none.
	 */
	public Properties getReturnRangeDetails(Document doc) throws Exception
	{
		Element range = doc == null ? null : first(doc.getDocumentElement(), "range");
		String start = range == null ? null : text(first(range, "startindex"));
		String limit = range == null ? null : text(first(range, "limit"));
		if (limit == null)
		{
			DataObject settings = getAPISettings();
			Object fetchSize = settings.isEmpty() ? null : settings.getFirstRow("APISettings").get("FETCH_SIZE");
			limit = fetchSize == null ? "-1" : fetchSize.toString();
		}
		Properties props = new Properties();
		props.setProperty("startindex", start == null ? "1" : start);
		props.setProperty("limit", limit);
		return props;
	}

	private static Element first(Element parent, String tagName)
	{
		if (parent == null)
		{
			return null;
		}
		if (parent.getTagName().equals(tagName))
		{
			return parent;
		}
		NodeList nodes = parent.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static ArrayList<Element> children(Element parent, String tagName)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName())))
			{
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static ArrayList<String> texts(Element parent, String tagName)
	{
		ArrayList<String> values = new ArrayList<String>();
		for (Element element : children(parent, tagName))
		{
			values.add(element.getTextContent().trim());
		}
		return values;
	}

	private static String text(Element element)
	{
		return element == null ? null : element.getTextContent().trim();
	}
}
