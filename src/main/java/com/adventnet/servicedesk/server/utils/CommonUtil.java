package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLNode;

import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the product's small XML data files (conf/buildInfo.xml, conf/rebrandInfo.xml, the
 * architecture files) into XMLNode trees.
 */
public class CommonUtil
{
	private static Logger logger = Logger.getLogger(CommonUtil.class.getName());

	/**
	 * The element named nodeName (the root or the first below it) of the XML at the URL, e.g.
	 * "file:conf/buildInfo.xml"; null when the file cannot be read or has no such element.
	 */
	public static XMLNode getNode(String url, String nodeName)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new URL(url).openStream());
			Element root = doc.getDocumentElement();
			Element element = root.getNodeName().equals(nodeName) ? root : (Element) root.getElementsByTagName(nodeName).item(0);
			return element == null ? null : toXMLNode(element);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot read " + url, e);
			return null;
		}
	}

	private static XMLNode toXMLNode(Element element)
	{
		XMLNode node = new XMLNode(element.getNodeName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			node.getAttributes().put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				node.getChildNodes().add(toXMLNode((Element) children.item(i)));
			}
		}
		return node;
	}

	/**
	 * Puts each child of root under its name with its attributes, e.g. <BUILD number="16040"/>
	 * gives "BUILD" -> {number=16040}. A null root adds nothing.
	 */
	public static void getNodeAsHash(XMLNode root, Hashtable hash)
	{
		if (root == null)
		{
			return;
		}
		for (XMLNode child : root.getChildNodes())
		{
			hash.put(child.getNodeName(), child.getAttributes());
		}
	}
}
