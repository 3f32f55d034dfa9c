// Stand-in for the framework's XML element (com.adventnet.nms.util.XMLNode): a name, its attributes and its
// child elements, as the product's XML readers build them.
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode {
    private final String nodeName;
    private final Hashtable<String, String> attributes = new Hashtable<>();
    private final Vector<XMLNode> childNodes = new Vector<>();

    public XMLNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Hashtable<String, String> getAttributes() {
        return attributes;
    }

    public Vector<XMLNode> getChildNodes() {
        return childNodes;
    }
}
