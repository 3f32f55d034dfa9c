/*
 * Generic tree node holding one value, a link to its parent and a list of children, with walks
 * down through all descendants and up through all ancestors. Linking is two-sided and manual:
 * addChildNode does not set the child's parent, so callers such as ModuleHierarchyTree call both
 * addChildNode and setParentNode.
 */
package com.calvodex.servicedesk.utils.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Node<T> {

	private T data = null;
	private Node<T> parentNode = null;
	private List<Node<T>> childNodes = new ArrayList<Node<T>>();
	
	public Node(T data) {
		setData(data);
	}
	
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
	
	public T getParentData() {
		return parentNode != null ? parentNode.getData() : null;
	}
	
	public Node<T> getParentNode() {
		return parentNode;
	}

	public void setParentNode(Node<T> parentNode) {
		this.parentNode = parentNode;
	}

	public void addChildNode(Node<T> childNode) {
		childNodes.add(childNode);
	}
	
	/**
	 * Copies only the values of direct children into a new list.
	 */
	public ArrayList<T> getImmediateChildren() {
		ArrayList<T> children = null;
		if (childNodes != null) {
			children = new ArrayList<T>();
			for (Node<T> node : childNodes) {
				children.add(node.getData());
			}
		}
		return children;
	}
	
	public ArrayList<Node<T>> getImmediateChildrenNodes() {
		return (ArrayList<Node<T>>) childNodes;
	}
	
	/**
	 * Depth-first pre-order: each child is followed by all its descendants before the next child,
	 * so A with children B (which has child C) and D gives [B, C, D]. The recursion assumes the
	 * child links form no cycle.
	 */
	public ArrayList<T> getAllChildren() {
		ArrayList<T> children = null;
		if (this.childNodes != null) {
			children = new ArrayList<T>();
			for (Node<T> node : this.childNodes) {
				children.add(node.getData());
				getChildNodes(node, children);
			}
		}
		return children;
	}

	private ArrayList<T> getChildNodes(Node<T> node, ArrayList<T> children) {
		if (node.childNodes != null) {
			for (Node<T> nd : node.childNodes) {
				children.add(nd.getData());
				getChildNodes(nd, children);
			}
		}
		return children;
	}
	
	/**
	 * Walks parent links from the nearest parent up to the root. For root A > B > C, C gives [B,
	 * A], or [A, B] when topToBottom reverses it; a root gives an empty list.
	 */
	public ArrayList<T> getAllParents(boolean topToBottom) {
		ArrayList<T> parentNodeList = new ArrayList<T>();
		getParent(this, parentNodeList);
		if (topToBottom) {
			Collections.reverse(parentNodeList);
		}
		return parentNodeList;
	}

	private void getParent(Node<T> node, ArrayList<T> nodeList) {
		if (node.parentNode != null) {
			nodeList.add(node.parentNode.getData());
			getParent(node.parentNode, nodeList);
		}
	}

}
