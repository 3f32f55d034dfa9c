/*
 * Builds an in-memory tree of modules from every EntityDefinition row and serves lookups by entity
 * id, API name or API plural name. getModuleHierarchyTree is the entry point: it returns the
 * cached tree, or builds one through the private constructor, which runs initialize once.
 * initialize fills three maps that all point at the same Node objects, and links each node to its
 * parent by PARENT_ID. The tree is cached only when initialize finished without a
 * DataAccessException; otherwise the caller still gets the new, possibly empty, tree, and the next
 * call builds again.
 */
package com.calvodex.servicedesk.utils.tree;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHierarchyTree {
	
	private static final Logger LOGGER = Logger.getLogger(ModuleHierarchyTree.class.getName());
	private static final String MODULE_TREE = "MODULE_TREE";
	/**
	 * Three indexes over one set of nodes; each node is stored in all three, under its ENTITY_ID,
	 * API_NAME and API_PLURAL_NAME.
	 */
	private HashMap<Long, Node<SDModuleDetail>> nodeWithId = new HashMap<Long, Node<SDModuleDetail>>();
	private HashMap<String, Node<SDModuleDetail>> nodeWithName = new HashMap<String, Node<SDModuleDetail>>();
	private HashMap<String, Node<SDModuleDetail>> nodeWithPluralName = new HashMap<String, Node<SDModuleDetail>>();
	/**
	 * Set only after the whole load succeeds; getModuleHierarchyTree reads it to decide whether to
	 * cache the tree.
	 */
	private boolean initialized = false;

	private ModuleHierarchyTree() {
		initialize();
	}

	private void initialize() {
		LOGGER.log(Level.INFO, "Module tree getting initialized.");
		try {
			DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null);
			if(dobj.containsTable("EntityDefinition")) {
				Iterator<Row> entityRows = dobj.getRows("EntityDefinition");
				while (entityRows.hasNext()) {
					Row entityRow = entityRows.next();
					Long id = (Long) entityRow.get("ENTITY_ID");
					String name = (String) entityRow.get("API_NAME");
					String pluralName = (String) entityRow.get("API_PLURAL_NAME");
					// The node may already exist because an earlier row named this id as its
					// parent; reusing it keeps the children already attached to it.
					Node<SDModuleDetail> node = nodeWithId.get(id);
					if (node == null) {
						node = new Node<SDModuleDetail>(new SDModuleDetail(entityRow));
					}
					Long parentId = (Long) entityRow.get("PARENT_ID");
					Node<SDModuleDetail> parentNode = nodeWithId.get(parentId);
					// When the parent's own row comes later in the iteration, it is fetched from
					// the same DataObject and indexed now, so that later row reuses this node
					// through the lookup above. A row with a null PARENT_ID stays a root.
					if (parentNode == null && parentId != null) {
						Row parentModuleRow = dobj.getRow("EntityDefinition", new Criteria(
								Column.getColumn("EntityDefinition", "ENTITY_ID"), parentId, 0));
						parentNode = new Node<SDModuleDetail>(new SDModuleDetail(parentModuleRow));
						nodeWithId.put(parentId, parentNode);
						nodeWithName.put((String) parentModuleRow.get("API_NAME"), parentNode);
						nodeWithPluralName.put((String) parentModuleRow.get("API_PLURAL_NAME"), parentNode);
					}
					if (parentNode != null) {
						parentNode.addChildNode(node);
						node.setParentNode(parentNode);
					}
					// Written after linking, so reused nodes are indexed again; with duplicate
					// names the later row wins in the name maps.
					nodeWithId.put(id, node);
					nodeWithName.put(name, node);
					nodeWithPluralName.put(pluralName, node);
				}
			}
			initialized = true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception arised while intializing the module tree.", e);	
		}
	}
	
	/**
	 * Returns null when no node has this id; the String overload does the same for an unknown
	 * name.
	 */
	public SDModuleDetail getModuleDetail(Long id) {
		Node<SDModuleDetail> node = getModuleNode(id);
		SDModuleDetail module = node!=null?node.getData():null;
		return module;
	}
	
	public SDModuleDetail getModuleDetail(String name, boolean plural) {
		Node<SDModuleDetail> node = getModuleNode(name, plural);
		SDModuleDetail module = node!=null?node.getData():null;
		return module;
	}

	public Node<SDModuleDetail> getModuleNode(Long id) {
		return nodeWithId != null ? nodeWithId.get(id) : null;
	}
	
	public Node<SDModuleDetail> getModuleNode(String name, boolean plural) {
		if(plural) {
			return nodeWithPluralName != null ? nodeWithPluralName.get(name) : null;
		}
		return nodeWithName != null ? nodeWithName.get(name) : null;
	}

	public static ModuleHierarchyTree getModuleHierarchyTree() {
		ModuleHierarchyTree moduleTree = (ModuleHierarchyTree) CacheUtil.getFromCache(MODULE_TREE);
		if(moduleTree == null) {
			try {
				moduleTree = new ModuleHierarchyTree();
				if (moduleTree.initialized) {
					// The cache entry is registered with the EntityDefinition table name; a failed
					// build is not cached, so it is retried on the next call.
					CacheUtil.addToCache(MODULE_TREE, moduleTree, Arrays.asList(new String[] { "EntityDefinition" }));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception arised while getting the module tree.", e);
			}
		}
		return moduleTree;
	}
	
}
